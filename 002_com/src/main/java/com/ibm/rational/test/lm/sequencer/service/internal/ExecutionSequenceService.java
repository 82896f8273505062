/*
 * Server-side service that stores execution sequences, starts their runs, advances a run one step
 * at a time, and answers queries about sequences, their results and build records. A run begins in
 * startExecutionSequenceForBuild, which saves an execution sequence result with one step result
 * per step, a running-sequence item holding the current step index, and a change event for the
 * first step. Each later step report arrives through executeSequenceStepUpdateCallback, which
 * updates that result and then either emits the event for the next step or rolls up the final
 * status and deletes the running sequence. Queries are built on the repository query models and
 * paged through the query service, and many of them drop archived items. Saving a sequence also
 * refreshes its full-text index entry, and forEachIndexableArtifact feeds the non-archived
 * sequences of the current project area to an indexer, while the field map, text predicate and
 * filter predicate work on the build record model.
 */
package com.ibm.rational.test.lm.sequencer.service.internal;

import com.ibm.rational.test.lm.sequencer.common.IBuildSchedule;
import com.ibm.rational.test.lm.sequencer.common.IExecutionSequence;
import com.ibm.rational.test.lm.sequencer.common.IExecutionSequenceResult;
import com.ibm.rational.test.lm.sequencer.common.IRunningSequence;
import com.ibm.rational.test.lm.sequencer.common.IStep;
import com.ibm.rational.test.lm.sequencer.common.IStepResult;
import com.ibm.rational.test.lm.sequencer.common.model.ExecutionSequence;
import com.ibm.rational.test.lm.sequencer.common.model.query.BaseBuildScheduleQueryModel;
import com.ibm.rational.test.lm.sequencer.common.model.query.BaseExecutionSequenceQueryModel;
import com.ibm.rational.test.lm.sequencer.common.model.query.BaseExecutionSequenceResultQueryModel;
import com.ibm.rational.test.lm.sequencer.common.model.query.BaseJobSchedulerQueryModel;
import com.ibm.rational.test.lm.sequencer.extend.IStepExecution.StepResultEnum;
import com.ibm.rational.test.lm.sequencer.service.IExecutionSequenceService;
import com.ibm.rational.test.lm.sequencer.service.IJobSchedulerService;
import com.ibm.rational.test.lm.sequencer.service.rest.ExecutionSequenceRestService;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildDefinitionHandle;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
import com.ibm.rqm.buildintegration.common.model.query.BaseBuildRecordQueryModel;
import com.ibm.rqm.common.ItemHandleWithConfiguration;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RestUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.process.migration.IFulltextArtifactService;
import com.ibm.rqm.service.util.LogUtil;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.workitem.common.internal.model.DefaultModel;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Service lookup, logging, transactions, id computation and configuration switching (getService,
 * getLog, runInTransaction, computeId, runWithActiveConfiguration) are inherited through the
 * superclass chain rather than defined here.
 */
public class ExecutionSequenceService extends SequencerServiceCommon implements IExecutionSequenceService {

    /**
     * Supplies a data query whose single selected column is the largest id over every execution
     * sequence item; it carries no filter, so the maximum is not scoped to a project area here,
     * and the superclass decides how it is used.
     */
    @Override
    protected IDataQuery getMaxIdQuery(){
        BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel model = BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel.ROOT;
        IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(model);
        query.select(query.max(model.id()));
        return query;
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.test.lm.sequencer.service.IExecutionSequenceService#startExecutionSequence(com.ibm.rational.test.lm.sequencer.common.IExecutionSequence)
     */
    @Override
    public boolean startExecutionSequence(IExecutionSequence sequence) throws TeamRepositoryException{
        // Starting without a build record passes null, so the run is not tied to a build, no build
        // record id goes into the step event, and the log uses the message without a build name.
        return startExecutionSequenceForBuild(sequence, null);
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.test.lm.sequencer.service.IExecutionSequenceService#startExecutionSequenceForBuild(com.ibm.rational.test.lm.sequencer.common.IExecutionSequence, com.ibm.rqm.buildintegration.common.IBuildRecordHandle)
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean startExecutionSequenceForBuild(IExecutionSequence sequence, IBuildRecordHandle buildRecord) throws TeamRepositoryException {
        // log the sequence start
        IChangeEventService changeService = (IChangeEventService) getService(IChangeEventService.class);
        // Only the log message differs between the two branches; with a build record, its name is
        // fetched and placed into the message next to the sequence name.
        if (buildRecord == null) {
            if (ExecutionSequenceRestService.ENABLE_SEQUENCE_LOGEVENT) {
                String message = MessageFormat.format(Messages.ExecutionSequenceService_0,
                                                      sequence.getName());
                CommonUtils.createLogEvent(changeService, sequence, sequence.getProjectArea(), getAuthenticatedContributor(),
                                           "com.ibm.rational.test.lm.sequencer.event.sequencelog", message);
                LogUtil.debug(getLog(), message);
            }
        } else {
            IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            // Fetches just the name property of the build record, which is all the message needs.
            IBuildRecord buildRecordName = (IBuildRecord)rSvc.fetchItem(buildRecord, new String[] {IBuildRecord.NAME_PROPERTY});

            if (ExecutionSequenceRestService.ENABLE_SEQUENCE_LOGEVENT) {
                String message = MessageFormat.format(Messages.ExecutionSequenceService_1,
                                                      sequence.getName(), buildRecordName.getName());
                CommonUtils.createLogEvent(changeService, sequence, sequence.getProjectArea(), getAuthenticatedContributor(),
                                           "com.ibm.rational.test.lm.sequencer.event.sequencelog", message);
                LogUtil.debug(getLog(), message);
            }

        }

        // Repository service used for all saves below; it is looked up again here because the
        // earlier lookup belongs to the else branch only.
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // save assigns a new numeric id and returns the stored copy, and the reassignment makes
        // the rest of the method, including the steps read and the references set on the result
        // and running sequence, use that stored copy.
        if (sequence.isNewItem()) {
            // a new sequence must be saved before results can refer to it
            sequence = save(sequence);
        }
        List<IStep> steps = sequence.getSteps();
        // One timestamp serves both branches: it is the start time of a normal run, and both the
        // start and the end time of the error result recorded for a sequence with no steps.
        Timestamp startTime = new Timestamp(System.currentTimeMillis());

        // Normal path: a sequence with at least one step gets a result, a running sequence and a
        // change event for step one, and the method then returns true.
        if (steps.size() > 0) {
            IStep step = steps.get(0);
            // The result starts IN_PROGRESS and points back to the sequence; its overall status is
            // replaced by the rolled-up value only when the callback finishes the last step or
            // stops on cancellation.
            IExecutionSequenceResult result = (IExecutionSequenceResult) IExecutionSequenceResult.ITEM_TYPE.createItem();
            result.setStartTime(startTime);
            result.setResult(StepResultEnum.IN_PROGRESS.name());
            result.setExecutionSequence(sequence);

            if (buildRecord != null) {
                result.setAssociatedBuildRecord(buildRecord);
            }

            // populate the stepResults list stored in ExecutionSequenceResult
            // all steps are initialized as type NOTSTARTED
            for (IStep currentStep : steps) {
                // Step results are helpers held inside the result item and lined up by index with
                // the steps, so step n of the sequence is recorded at index n of getStepResults;
                // the callback depends on this alignment.
                IStepResult stepResult = (IStepResult) IStepResult.HELPER_TYPE.createHelper();
                stepResult.setResult(StepResultEnum.NOTSTARTED.name());
                stepResult.setStepType(currentStep.getStepType());
                result.getStepResults().add(stepResult);
            }

            // mark the first step as in progress
            ((IStepResult)result.getStepResults().get(0)).setResult(StepResultEnum.IN_PROGRESS.name());

            // The result is saved before the running sequence is built, since the running sequence
            // stores a reference to it.
            rSvc.saveItemInTxn(result);
            // create the initial RunningExecutionSequence for the
            // step execution complete callback to be able to update
            IRunningSequence runningSequence = (IRunningSequence) IRunningSequence.ITEM_TYPE.createItem();
            // Step numbers in the running sequence are zero-based; the callback adds one to get
            // the one-based number of the step that just reported.
            runningSequence.setCurrentStepNumber(0);
            // Records the configuration active in the current service context; the callback later
            // re-enters that configuration, and it returns early if none was stored.
            runningSequence.setConfiguration(getTeamServiceContext().getConfiguration());
            runningSequence.setCurrentStepStatus(IExecutionSequenceService.State.NOT_STARTED.toString());
            runningSequence.setExecutionSequence(sequence);
            runningSequence.setExecutionSequenceResult(result);
            // Keeps the saved copy returned by TransactionUtils.saveItem so the event below refers
            // to the stored item and its item id.
            runningSequence = (IRunningSequence)TransactionUtils.saveItem(rSvc, runningSequence);

            // submit the step execution task as a change event
            IChangeEvent event = IChangeEvent.FACTORY.newInstance(runningSequence);
            // Category and string extensions form what the consumer of step execution events
            // reads: which running sequence to update, the step type and external task id of step
            // one, and context such as owner, test cell, channel and build record.
            event.setCategory("com.ibm.rational.test.lm.sequencer.step.execute");
            event.setAuthor(getAuthenticatedContributor());
            event.setProcessArea(sequence.getProjectArea());
            event.setItem(runningSequence);
            event.setOwnerNamespace("com.ibm.rational.test.lm.sequencer");
            event.setStringExtension("runningExecutionSequenceId", runningSequence.getItemId().getUuidValue());
            event.setStringExtension("eventType", step.getStepType());
            event.setStringExtension("executionTaskId", step.getExternalStepId());
            event.setStringExtension("sequenceName", sequence.getName());
            // stepNo is one-based, so the first step is sent as "1" while the running sequence
            // stores 0.
            event.setStringExtension("stepNo", String.valueOf(1));
            IContributorHandle owner = sequence.getOwner();

            // The owner is passed on only when it is set and is not the null contributor
            // placeholder id.
            if (owner != null && !owner.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID)) {
                event.setStringExtension("ownerItemId", sequence.getOwner().getItemId().getUuidValue());
            }

            // Passes the log-event switch as the text "true" or "false", so the consumer can
            // decide whether to write sequence log events itself.
            event.setStringExtension("logEvents", String.valueOf(ExecutionSequenceRestService.ENABLE_SEQUENCE_LOGEVENT));
            if (sequence.getTestCellId() != null) {
                event.setStringExtension("testcellId", sequence.getTestCellId().getUuidValue());
            }
            if (sequence.getChannelId() != null) {
                event.setStringExtension("channelId", sequence.getChannelId().getUuidValue());
            }
            if (buildRecord != null) {
                event.setStringExtension("buildRecordItemId", buildRecord.getItemId().getUuidValue());
            }
            ((IChangeEventService) getService(IChangeEventService.class)).save(event);

            // This log message is written only after the step event has been saved.
            if (ExecutionSequenceRestService.ENABLE_SEQUENCE_LOGEVENT) {
                String message = MessageFormat.format(Messages.ExecutionSequenceService_2,
                                                      sequence.getName());
                CommonUtils.createLogEvent(changeService, sequence, sequence.getProjectArea(), getAuthenticatedContributor(),
                                           "com.ibm.rational.test.lm.sequencer.event.sequencelog", message);
                LogUtil.debug(getLog(), message);
            }

            // Returns true once the step event is saved; failures surface as
            // TeamRepositoryException rather than as false.
            return true;
        } else {
            // the sequence does not have any step, so consider as error and do not try to run the steps
            String message = MessageFormat.format(Messages.ExecutionSequenceService_3,
                                                  sequence.getName());
            // The warning goes to the server log regardless of the log-event switch, while the
            // sequence log event is written only when the switch is on.
            getLog().warn(message);
            if (ExecutionSequenceRestService.ENABLE_SEQUENCE_LOGEVENT) {
                CommonUtils.createLogEvent(changeService, sequence, sequence.getProjectArea(), getAuthenticatedContributor(),
                                           "com.ibm.rational.test.lm.sequencer.event.sequencelog", message);
            }
            // An ERROR result with equal start and end times records the empty run; no running
            // sequence or change event is created, and the method still returns true.
            IExecutionSequenceResult result = (IExecutionSequenceResult) IExecutionSequenceResult.ITEM_TYPE.createItem();
            result.setStartTime(startTime);
            result.setEndTime(startTime);
            result.setResult(StepResultEnum.ERROR.name());
            result.setExecutionSequence(sequence);
            rSvc.saveItemInTxn(result);
            return true;
        }
    }

    /**
     * Lists the results of every sequence in the project area; appendExcludePredicateResult drops
     * archived results.
     */
    @SuppressWarnings("unchecked")
    @Override
    public IExecutionSequenceResult[] getAllExecutionSequenceResults(IProjectAreaHandle pa, boolean includeArchive) throws TeamRepositoryException {
        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel model = BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Filters on the project area of the owning sequence, reached through the
        // executionSequence reference; the handle argument is bound to pa in queryItems.
        IPredicate predicate = model.executionSequence().projectArea()._eq(query.newItemHandleArg());
        query.filter(appendExcludePredicateResult(predicate, includeArchive));
        // Page size is 1000; the first page and the services go to Util.getAllItemsForPages, and
        // the item list it returns is copied into a typed array.
        IItemQueryPage page = qSvc.queryItems(query, new Object[]{pa}, 1000);
        List<IItem> results = com.ibm.rational.test.lm.sequencer.service.internal.Util.getAllItemsForPages(page, rSvc, qSvc);
        return results.toArray(new IExecutionSequenceResult[results.size()]);
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.test.lm.sequencer.service.IExecutionSequenceService#getAllExecutionSequenceResultsForUser(com.ibm.team.process.common.IProjectAreaHandle, boolean, com.ibm.team.repository.common.IContributorHandle, boolean)
     */
    @SuppressWarnings("unchecked")
    @Override
    public IExecutionSequenceResult[] getAllExecutionSequenceResultsForUser(IProjectAreaHandle pa, boolean includeArchive, IContributorHandle user, boolean latestResult) throws TeamRepositoryException {
        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel model = BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.executionSequence().projectArea()._eq(query.newItemHandleArg());
        // Adds the sequence owner; arguments bind by position, so pa and user are passed in the
        // order the two handle arguments were created.
        predicate = predicate._and(model.executionSequence().owner()._eq(query.newItemHandleArg()));
        query.filter(appendExcludePredicateResult(predicate, includeArchive));

        // With latestResult the query sorts by modification time, newest first, and keeps one row,
        // so the caller gets the most recently modified result.
        if(latestResult) {
            query.orderByDsc(model.modified());
            query.setResultLimit(1);
        }
        IItemQueryPage page = qSvc.queryItems(query, new Object[]{pa, user}, 1000);
        List<IItem> results = com.ibm.rational.test.lm.sequencer.service.internal.Util.getAllItemsForPages(page, rSvc, qSvc);
        // With latestResult the answer is a one-element array when a row matched and an empty
        // array when none did; without it every match is returned.
        if (latestResult) {
            if (results.size() > 0) {
               IExecutionSequenceResult result = results.size() > 0 ? (IExecutionSequenceResult) results.get(0) : null;

               return new IExecutionSequenceResult[] {result};
            } else {
               return new IExecutionSequenceResult[0];
            }
        } else {
           return results.toArray(new IExecutionSequenceResult[results.size()]);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.test.lm.sequencer.service.IExecutionSequenceService#getAllExecutionSequenceResultsForSequence(com.ibm.team.process.common.IProjectAreaHandle, boolean, int, boolean)
     */
    @SuppressWarnings("unchecked")
    @Override
    public IExecutionSequenceResult[] getAllExecutionSequenceResultsForSequence(IProjectAreaHandle pa, boolean includeArchive, int sequenceId, boolean latestResult) throws TeamRepositoryException {
        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel model = BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.executionSequence().projectArea()._eq(query.newItemHandleArg());
        // Matches the numeric id of the sequence, bound from sequenceId, not its item UUID.
        predicate = predicate._and(model.executionSequence().id()._eq(query.newIntegerArg()));
        query.filter(appendExcludePredicateResult(predicate, includeArchive));
        // Unlike the user and build variants, the latest result here is chosen by end time,
        // descending, rather than by modification time.
        if(latestResult) {
           query.orderByDsc(model.endTime());
           query.setResultLimit(1);
        }
        IItemQueryPage page = qSvc.queryItems(query, new Object[]{pa, sequenceId}, 1000);
        List<IItem> results = com.ibm.rational.test.lm.sequencer.service.internal.Util.getAllItemsForPages(page, rSvc, qSvc);
        if (latestResult) {
           if (results.size() > 0) {
              IExecutionSequenceResult result = results.size() > 0 ? (IExecutionSequenceResult) results.get(0) : null;

              return new IExecutionSequenceResult[] {result};
           } else {
              return new IExecutionSequenceResult[0];
           }
        } else {
           return results.toArray(new IExecutionSequenceResult[results.size()]);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public IExecutionSequenceResult[] getAllExecutionSequenceResultsByBuildRecord(IProjectAreaHandle projectArea,
                                                                                  boolean includeArchive,
                                                                                  int buildId,
                                                                                  boolean latestResult)
    throws TeamRepositoryException {
       IQueryService qSvc = (IQueryService) getService(IQueryService.class);
       IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

       BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel model = BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel.ROOT;
       IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
       IPredicate predicate = model.executionSequence().projectArea()._eq(query.newItemHandleArg());
       // Follows the associatedBuildRecord reference and compares its numeric id with buildId,
       // bound as the second parameter.
       predicate = predicate._and(model.associatedBuildRecord().id()._eq(query.newIntegerArg()));
       predicate = appendExcludePredicateResult(predicate, includeArchive);
       query.filter(predicate);
       if(latestResult) {
          // When latestResult is set, only the newest result by modification time is kept.
          query.orderByDsc(model.modified());
          query.setResultLimit(1);
       }
       IItemQueryPage page = qSvc.queryItems(query, new Object[]{projectArea, buildId}, 1000);
       List<IItem> results = com.ibm.rational.test.lm.sequencer.service.internal.Util.getAllItemsForPages(page, rSvc, qSvc);
       if (latestResult) {
          if (results.size() > 0) {
              IExecutionSequenceResult result = results.size() > 0 ? (IExecutionSequenceResult) results.get(0) : null;

              return new IExecutionSequenceResult[] {result};
           } else {
              return new IExecutionSequenceResult[0];
           }
       } else {
          return results.toArray(new IExecutionSequenceResult[results.size()]);
       }
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.test.lm.sequencer.service.IExecutionSequenceService#getAllBVTExecutionSequenceResultsByBuildUuid(com.ibm.team.process.common.IProjectAreaHandle, boolean, com.ibm.team.repository.common.UUID, boolean)
     */
    @SuppressWarnings("unchecked")
    @Override
    public IExecutionSequenceResult[] getAllBVTExecutionSequenceResultsByBuildUuid(IProjectAreaHandle projectArea,
                                                                                  boolean includeArchive,
                                                                                  UUID buildUUID,
                                                                                  boolean latestResult)
    throws TeamRepositoryException {
       IQueryService qSvc = (IQueryService) getService(IQueryService.class);
       IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
       BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel model = BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel.ROOT;
       IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
       IPredicate predicate = model.executionSequence().projectArea()._eq(query.newItemHandleArg());

       // Here the sequence itself is also tested: when includeArchive is false, results whose
       // execution sequence is archived are dropped, and the result's own archived flag is
       // filtered afterwards by appendExcludePredicateResult.
       if (!includeArchive) {
          IPredicate excludeArchivedPredicate = model.executionSequence().archived()._eq(includeArchive);
          predicate = predicate._and(excludeArchivedPredicate);
       }

       // Matches the build record by item UUID instead of numeric id; the argument is bound from
       // buildUUID as the second parameter.
       predicate = predicate._and(model.associatedBuildRecord().itemId()._eq(query.newUUIDArg()));
       predicate = appendExcludePredicateResult(predicate, includeArchive);
       query.filter(predicate);

       if(latestResult) {
          query.orderByDsc(model.modified());
          query.setResultLimit(1);
       }

       IItemQueryPage page = qSvc.queryItems(query, new Object[]{projectArea, buildUUID}, 1000);
       List<IItem> results = com.ibm.rational.test.lm.sequencer.service.internal.Util.getAllItemsForPages(page, rSvc, qSvc);

       if (latestResult) {
          if (results.size() > 0) {
              IExecutionSequenceResult result = results.size() > 0 ? (IExecutionSequenceResult) results.get(0) : null;

              return new IExecutionSequenceResult[] {result};
           } else {
              return new IExecutionSequenceResult[0];
           }
       } else {
          return results.toArray(new IExecutionSequenceResult[results.size()]);
       }
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.test.lm.sequencer.service.IExecutionSequenceService#getExecutionSequenceResultByInternalId(com.ibm.team.process.common.IProjectAreaHandle, java.lang.String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public IExecutionSequenceResult getExecutionSequenceResultByInternalId(IProjectAreaHandle projectArea, String internalId) throws TeamRepositoryException {
        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel model = BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.executionSequence().projectArea()._eq(query.newItemHandleArg());
        predicate = predicate._and(model.internalId()._eq(query.newStringArg()));
        // No archived filter is added for this lookup, unlike the list queries above.
        query.filter(predicate);
        IItemQueryPage page = qSvc.queryItems(query, new Object[]{projectArea, internalId}, 1000);
        List<IItem> results = com.ibm.rational.test.lm.sequencer.service.internal.Util.getAllItemsForPages(page, rSvc, qSvc);
        // Exactly one match is required; zero matches or several matches both give null.
        if (results.size() == 1) {
            return (IExecutionSequenceResult) results.get(0);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.test.lm.sequencer.service.IExecutionSequenceService#getAllExecutionSequencesForUser(com.ibm.team.process.common.IProjectAreaHandle, boolean, com.ibm.team.repository.common.IContributorHandle)
     */
    @SuppressWarnings("unchecked")
    @Override
    public IExecutionSequence[] getAllExecutionSequencesForUser(IProjectAreaHandle pa, boolean includeArchive, IContributorHandle user) throws TeamRepositoryException {
        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);


        BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel model = BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        // Sequence queries filter on the sequence's own projectArea and owner, and
        // appendExcludePredicate then drops archived sequences.
        IPredicate predicate = model.projectArea()._eq(query.newItemHandleArg());
        predicate = predicate._and(model.owner()._eq(query.newItemHandleArg()));
        query.filter(appendExcludePredicate(predicate, includeArchive));
        IItemQueryPage page = qSvc.queryItems(query, new Object[]{pa, user}, 1000);
        List<IItem> sequences = Util.getAllItemsForPages(page, rSvc, qSvc);
        return sequences.toArray(new IExecutionSequence[sequences.size()]);
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.test.lm.sequencer.service.IExecutionSequenceService#getExecutionSequenceById(com.ibm.team.process.common.IProjectAreaHandle, boolean, int)
     */
    @SuppressWarnings("unchecked")
    @Override
    public IExecutionSequence getExecutionSequenceById(IProjectAreaHandle projectArea, boolean includeArchive, int id) throws TeamRepositoryException {
        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel model = BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        IPredicate predicate = model.projectArea()._eq(query.newItemHandleArg());
        // id is the numeric sequence id, not the item UUID; the method returns null unless exactly
        // one sequence matches.
        predicate = predicate._and(model.id()._eq(query.newIntegerArg()));
        query.filter(appendExcludePredicate(predicate, includeArchive));
        IItemQueryPage page = qSvc.queryItems(query, new Object[]{projectArea, id}, 1000);
        List<IItem> sequences = Util.getAllItemsForPages(page, rSvc, qSvc);
        if (sequences.size() == 1) {
            return (IExecutionSequence) sequences.get(0);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.test.lm.sequencer.service.IExecutionSequenceService#getExecutionSequenceByInternalId(com.ibm.team.process.common.IProjectAreaHandle, boolean, java.lang.String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public IExecutionSequence getExecutionSequenceByInternalId(IProjectAreaHandle projectArea, boolean includeArchive, String internalId)
        throws TeamRepositoryException {
        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel model = BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        IPredicate predicate = model.projectArea()._eq(query.newItemHandleArg());
        predicate = predicate._and(model.internalId()._eq(query.newStringArg()));
        query.filter(appendExcludePredicate(predicate, includeArchive));
        IItemQueryPage page = qSvc.queryItems(query, new Object[]{projectArea, internalId}, 1000);
        List<IItem> sequences = Util.getAllItemsForPages(page, rSvc, qSvc);
        // Returns the single matching sequence, and null when none or more than one match the
        // internal id.
        if (sequences.size() == 1) {
            return (IExecutionSequence) sequences.get(0);
        }
        return null;
    }
    @SuppressWarnings("unchecked")
    @Override
    public IExecutionSequence save(IExecutionSequence workingCopy) throws TeamRepositoryException {
        // New sequences get their numeric id before the transaction starts; existing sequences
        // keep theirs.
        if (workingCopy.isNewItem()) {
            int id = computeId();
            workingCopy.setId(id);
        }
        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The save and the full-text update run inside one transaction runnable, and the stored
        // copy returned by saveItem is what gets indexed and returned to the caller.
        return (IExecutionSequence)runInTransaction(false, new ITransactionRunnable<IExecutionSequence>() {
            @Override
            public IExecutionSequence run() throws TeamRepositoryException {
                IExecutionSequence current = (IExecutionSequence)TransactionUtils.saveItem(rSvc, workingCopy);
                ExecutionSequenceInformationArtifact infoArtifact = new ExecutionSequenceInformationArtifact(current, rSvc);
                IFullTextService ftSvc = (IFullTextService)getService(IFullTextService.class);
                // Archived sequences have their index entry removed so full-text search no longer
                // lists them; other sequences are indexed again from the saved state.
                if (current.isArchived()) {
                    infoArtifact.deleteIndex(ftSvc);
                } else {
                    ArrayList<IInformationArtifact> artifacts = new ArrayList<IInformationArtifact>(1);
                    artifacts.add(infoArtifact);
                    ftSvc.index(artifacts, true);
                }
                return current;
            }
        });
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.test.lm.sequencer.service.IExecutionSequenceService#executeSequenceStepUpdateCallback(com.ibm.rational.test.lm.sequencer.common.IRunningSequence, java.lang.String, com.ibm.rational.test.lm.sequencer.extend.IStepExecution.StepResultEnum, java.lang.String, java.lang.String)
     */
    @Override
    public void executeSequenceStepUpdateCallback(final IRunningSequence runningSequence, final String stepType, final StepResultEnum stepResultValue,
                                                  final String stepLogId, final String stepResultMessage)
    throws TeamRepositoryException {


        // A running sequence with no stored configuration handle makes the callback return without
        // updating anything.
        IConfigurationHandle configurationHandle = runningSequence.getConfiguration();

        if (configurationHandle == null) {
            return;
        }

        IConfiguration configuration = null;

        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Fetches the complete configuration item so runWithActiveConfiguration can make it
        // current while the update runs.
        configuration = (IConfiguration) (rSvc.fetchItem(configurationHandle, IRepositoryItemService.COMPLETE));

        // The update runs inside the configuration that was active when the run started, as stored
        // by startExecutionSequenceForBuild.
        runWithActiveConfiguration(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                doExecuteSequenceStepUpdateCallback(runningSequence, stepType, stepResultValue, stepLogId, stepResultMessage);
                return null;
            }
        }, configuration);
    }

    /**
     * Applies one step report to the run: the report is written into the step result of the
     * current step; an IN_PROGRESS report stops there, while any other value either hands off to
     * the next step or closes the run, and the result and sequence are turned into working copies
     * before they are changed.
     */
    private void doExecuteSequenceStepUpdateCallback(IRunningSequence runningSequence, String stepType, StepResultEnum stepResultValue,
                                                     String stepLogId, String stepResultMessage)
     throws TeamRepositoryException {

        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IExecutionSequenceResult result = (IExecutionSequenceResult) rSvc.fetchItem(runningSequence.getExecutionSequenceResult(),
                                                                                    null).getWorkingCopy();
        // The stored step number is zero-based, so adding one gives the one-based number of the
        // reporting step; for example a stored 0 gives 1, and the step result at index 0 is
        // updated.
        int currentStepNum = runningSequence.getCurrentStepNumber() + 1;
        // IN_PROGRESS marks an intermediate report; every other value, CANCELLED included, ends
        // the current step.
        boolean isUpdateEvent = StepResultEnum.IN_PROGRESS.equals(stepResultValue);

        IStepResult stepResult = (IStepResult)result.getStepResults().get(currentStepNum - 1);

        stepResult.setResult(stepResultValue.name());
        // The reported step type overwrites the one copied from the step at start, and stepLogId
        // is stored as the external result id.
        stepResult.setStepType(stepType);
        stepResult.setExternalResultId(stepLogId);

        // Messages accumulate: a new message is appended after a newline to any earlier one and
        // the combined text is trimmed by trimToMediumString, so "Started" followed by "Done"
        // becomes "Started\nDone"; an unset new message leaves the old one untouched.
        if (RestUtils.isParameterSet(stepResultMessage)) {
            String previousMessage = stepResult.getResultMessage();
            if (!RestUtils.isParameterSet(previousMessage)) {
                stepResult.setResultMessage(com.ibm.rqm.integration.service.Util.trimToMediumString(stepResultMessage));
            } else {
                stepResult.setResultMessage(com.ibm.rqm.integration.service.Util.trimToMediumString(previousMessage + "\n" + stepResultMessage));
            }
        }

        // Only the result is saved; the running sequence keeps its step number, so the next report
        // targets the same step.
        if (isUpdateEvent) {
            // intermediate run result, so just update the execution sequence result
            rSvc.saveItemInTxn(result);
            return;
        }

        // A CANCELLED report ends the run even if later steps remain.
        boolean isCanceled = StepResultEnum.CANCELLED.equals(stepResultValue);
        IChangeEventService changeService = (IChangeEventService)getService(IChangeEventService.class);
        // get the next step
        IExecutionSequence exeSequence = (IExecutionSequence) rSvc.fetchItem(runningSequence.getExecutionSequence(), null).getWorkingCopy();

        // Worked example with three steps: a report for stored step 0 gives currentStepNum 1, and
        // 1 < 3 starts the step at index 1; a report for stored step 2 gives 3, which is not below
        // 3, so the run finishes.
        if (currentStepNum < exeSequence.getSteps().size() && !isCanceled) {
            ((IStepResult)result.getStepResults().get(currentStepNum)).setResult(StepResultEnum.IN_PROGRESS.name());
            // The running sequence passed in is replaced by a working copy before its step number
            // and status are changed and saved.
            runningSequence = (IRunningSequence)runningSequence.getWorkingCopy();
            // currentStepNum now serves as the zero-based index of the next step, which is what
            // the running sequence stores.
            runningSequence.setCurrentStepNumber(currentStepNum);
            runningSequence.setCurrentStepStatus(IExecutionSequenceService.State.NOT_STARTED.toString());
            rSvc.saveItemInTxn(runningSequence);
            IStep currentStep = (IStep) exeSequence.getSteps().get(currentStepNum);
            // This event mirrors the one sent for step one, but takes the build record from the
            // stored result instead of from a parameter.
            IChangeEvent event = IChangeEvent.FACTORY.newInstance(runningSequence);
            event.setCategory("com.ibm.rational.test.lm.sequencer.step.execute");
            event.setAuthor(getAuthenticatedContributor());
            event.setProcessArea(exeSequence.getProjectArea());
            event.setItem(runningSequence);
            event.setOwnerNamespace("com.ibm.rational.test.lm.sequencer");
            event.setStringExtension("runningExecutionSequenceId", runningSequence.getItemId().getUuidValue());
            event.setStringExtension("eventType", currentStep.getStepType());
            event.setStringExtension("executionTaskId", currentStep.getExternalStepId());
            IContributorHandle owner = exeSequence.getOwner();

            if (owner != null && !owner.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID)) {
                event.setStringExtension("ownerItemId", exeSequence.getOwner().getItemId().getUuidValue());
            }
            IBuildRecordHandle associatedBuildRecordH = result.getAssociatedBuildRecord();

            if (associatedBuildRecordH != null) {
                event.setStringExtension("buildRecordItemId", associatedBuildRecordH.getItemId().getUuidValue());
            }
            if (exeSequence.getTestCellId() != null) {
                event.setStringExtension("testcellId", exeSequence.getTestCellId().getUuidValue());
            }
            if (exeSequence.getChannelId() != null) {
               event.setStringExtension("channelId", exeSequence.getChannelId().getUuidValue());
            }
            event.setStringExtension("sequenceName", exeSequence.getName());
            // One-based number of the next step, so a stored index of 1 is sent as "2".
            event.setStringExtension("stepNo", String.valueOf(currentStepNum + 1));
            event.setStringExtension("logEvents", String.valueOf(ExecutionSequenceRestService.ENABLE_SEQUENCE_LOGEVENT));
            changeService.save(event);
            if (ExecutionSequenceRestService.ENABLE_SEQUENCE_LOGEVENT) {
                String message = MessageFormat.format(Messages.ExecutionSequenceService_4, exeSequence.getName(),
                                                      currentStepNum + 1);
                CommonUtils.createLogEvent(changeService, exeSequence, exeSequence.getProjectArea(), getAuthenticatedContributor(),
                                           "com.ibm.rational.test.lm.sequencer.event.sequencelog", message);
                LogUtil.debug(getLog(), message);
            }
        } else {
            // the sequence is finished, so remove the running sequence
            // the completed run status is collected in the execution sequence result
            // roll up results for status
            result.setResult(rollupResult(result));
            // At the finish the end time is set, and the sequence log event below is written even
            // when the log-event switch is off, unlike the other log events in this class.
            result.setEndTime(new Timestamp(System.currentTimeMillis()));
            String message = MessageFormat.format(Messages.ExecutionSequenceService_5, exeSequence.getName(), result.getResult());
            CommonUtils.createLogEvent(changeService, exeSequence, exeSequence.getProjectArea(), getAuthenticatedContributor(),
                                       "com.ibm.rational.test.lm.sequencer.event.sequencelog", message);
            getLog().debug(message);
            // Deleting the running sequence removes the per-run state; the finished status lives
            // on in the result saved next.
            rSvc.deleteItem(runningSequence);
        }
        // Reached on both non-intermediate paths: for a continuing run the result carries the next
        // step's IN_PROGRESS mark, for a finished run the rolled-up status and end time.
        rSvc.saveItemInTxn(result);
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.test.lm.sequencer.service.IExecutionSequenceService#getAllExecutionSequenceByBuildDef(com.ibm.team.process.common.IProjectAreaHandle, boolean, boolean, com.ibm.rqm.buildintegration.common.IBuildDefinitionHandle, boolean)
     */
    @SuppressWarnings("unchecked")
    @Override
    public IExecutionSequence[] getAllExecutionSequenceByBuildDef(IProjectAreaHandle projectArea, boolean includeArchive, boolean includePaused, IBuildDefinitionHandle buildDefH, boolean onlyRunOnFailedBuild) throws TeamRepositoryException {
        // A null build definition yields an empty array before any query runs.
        if (buildDefH == null) {
            return new IExecutionSequence[0];
        }

        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // parameters collects query arguments in the order their placeholders are created;
        // updateQueryByBuildDef appends its own, so projectArea goes in first to line up with the
        // first handle argument.
        final ArrayList<Object> parameters = new ArrayList<Object>();

        IJobSchedulerService jobSvc = (IJobSchedulerService)getService(IJobSchedulerService.class);
        BaseJobSchedulerQueryModel.JobSchedulerQueryModel jobQueryModel = BaseJobSchedulerQueryModel.JobSchedulerQueryModel.ROOT;
        IDataQuery jobQuery = (IDataQuery)IDataQuery.FACTORY.newInstance(jobQueryModel);

        IPredicate jobPredicate = jobQueryModel.projectArea()._eq(jobQuery.newItemHandleArg())._and(jobQueryModel.schedule()._isTypeOf(IBuildSchedule.ITEM_TYPE));
        parameters.add(projectArea);

        // Build schedules for the definition come from the job scheduler service, narrowed by
        // onlyRunOnFailedBuild; with none there is nothing to match, so an empty array is
        // returned.
        IBuildSchedule[] buildSchedules = jobSvc.findBuildSchedulesByBuildDef(buildDefH, onlyRunOnFailedBuild);
        // return an empty list if there is no build schedule
        if (buildSchedules == null || buildSchedules.length == 0) {
            return new IExecutionSequence[0];
        }
        // get all the JobModel that have a BuildSchedule associated with any of the listed buildSchedules
        jobPredicate = jobPredicate._and(JobSchedulerService.updateQueryByBuildDef(qSvc, jobQuery, buildSchedules, parameters));

        // filter out the archived item if needed
        if (!includeArchive) {
            jobPredicate = jobPredicate._and(jobQueryModel.archived()._isFalse());
        }

        if (!includePaused) {
            jobPredicate = jobPredicate._and(jobQueryModel.paused()._isFalse());
        }

        jobQuery.filter(jobPredicate);
        // Only the job item id column is selected; these ids are used as execution sequence item
        // ids in the second query.
        jobQuery.select(jobQueryModel.job().JobItemId());
        // The loop reads the rows of the page returned here, requested with a page size of 512,
        // into a UUID array.
        IDataQueryPage jobPage = qSvc.queryData(jobQuery, parameters.toArray(), 512);
        UUID[] uuids = new UUID[jobPage.getResultSize()];
        for (int index = 0; index < jobPage.getResultSize(); index ++) {
           uuids[index] = (UUID)jobPage.getRow(index).getUUID(0);
        }

        BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel model = BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel.ROOT;
        IItemQuery query2 = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.projectArea()._eq(query2.newItemHandleArg());
        ArrayList<Object> params = new ArrayList<Object>();
        params.add(projectArea);
        // Restricts sequences to the collected item ids through a bound in-list predicate, which
        // adds its values to params after projectArea; the archived filter is added last.
        IPredicate tmpPred = CommonUtils.getBoundInListUUIDPredicate(model.itemId(), uuids, params, query2);
        predicate = predicate._and(tmpPred);
        query2.filter(appendExcludePredicate(predicate, includeArchive));
        IItemQueryPage page = qSvc.queryItems(query2, params.toArray(), 1000);
        List<IItem> sequences = Util.getAllItemsForPages(page, rSvc, qSvc);
        return sequences.toArray(new IExecutionSequence[sequences.size()]);
    }

    /**
     * Returns, for each build-schedule job of the definition, a handle to the execution sequence
     * paired with the configuration the job belongs to, without fetching the sequences themselves.
     */
    @Override
    public ItemHandleWithConfiguration[] getAllExecutionSequenceWithConfigurationByBuildDef(IProjectAreaHandle projectArea, boolean includeArchive,
                                                                                    boolean includePaused, IBuildDefinitionHandle buildDefH, boolean onlyRunOnFailedBuild)
                                                                                    throws TeamRepositoryException {
        if (buildDefH == null) {
            return new ItemHandleWithConfiguration[0];
        }

        IQueryService qSvc = (IQueryService) getService(IQueryService.class);
        final ArrayList<Object> parameters = new ArrayList<Object>();

        // create a JobScheduler query joined with its build schedule
        BaseJobSchedulerQueryModel.JobSchedulerQueryModel jobSchedulerQueryModel = BaseJobSchedulerQueryModel.JobSchedulerQueryModel.ROOT;
        BaseBuildScheduleQueryModel.BuildScheduleQueryModel buildScheduleQueryModel = BaseBuildScheduleQueryModel.BuildScheduleQueryModel.ROOT;

        IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(jobSchedulerQueryModel);

        IPredicate predicate = jobSchedulerQueryModel.projectArea()._eq(query.newItemHandleArg())._and(jobSchedulerQueryModel.schedule()._isTypeOf(IBuildSchedule.ITEM_TYPE));
        parameters.add(projectArea);
        // The schedule reference is followed into the build schedule model so its associated build
        // definition can be compared with buildDefH, bound as the second parameter.
        predicate = predicate._and( ((BaseBuildScheduleQueryModel.BuildScheduleQueryModel)jobSchedulerQueryModel.schedule()._target(buildScheduleQueryModel)).associatedBuildDef()
                                 ._eq(query.newItemHandleArg()));

        parameters.add(buildDefH);

        // When onlyRunOnFailedBuild is false no runOnFailedBuild filter is added, so schedules of
        // both kinds match.
        if(onlyRunOnFailedBuild) {
            predicate = predicate._and( ((BaseBuildScheduleQueryModel.BuildScheduleQueryModel)jobSchedulerQueryModel.schedule()._target(buildScheduleQueryModel)).runOnFailedBuild()._isTrue());
        }

        // filter out the archived item if needed
        if (!includeArchive) {
            predicate = predicate._and(jobSchedulerQueryModel.archived()._isFalse());
        }

        if (!includePaused) {
            predicate = predicate._and(jobSchedulerQueryModel.paused()._isFalse());
        }

        query.filter(predicate);
        query.select(jobSchedulerQueryModel.job().JobItemId());
        // Column 0 is the job item id and column 1 the configuration item id, read in the loop
        // below.
        query.select(jobSchedulerQueryModel.configuration().itemId());

        IDataQueryPage jobPage = qSvc.queryData(query, parameters.toArray(), 512);

        ItemHandleWithConfiguration[] itemHandleWithConfigs = new ItemHandleWithConfiguration[jobPage.getResultSize()];
        for (int index = 0; index < jobPage.getResultSize(); index ++) {
            // The sequence handle is built from the job item id with a null state id.
            IItemHandle itemHandle = ExecutionSequence.ITEM_TYPE.createItemHandle(jobPage.getRow(index).getUUID(0), null);
            IConfigurationHandle configurationHandle = null;

            // When the configuration column holds no UUID, the primordial stream of the project
            // area is used instead.
            if (jobPage.getRow(index).getObject(1) instanceof UUID) {
                configurationHandle = (IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(jobPage.getRow(index).getUUID(1), null);
            } else {
                configurationHandle = ((IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class)).getPrimordialStream(projectArea);
            }

            itemHandleWithConfigs[index] = new ItemHandleWithConfiguration(itemHandle, configurationHandle);
        }

        return itemHandleWithConfigs;
    }

    /**
     * Adds archived == false on the execution sequence model to the given predicate; the sequence
     * lookups by user, id, internal id and build definition use it.
     */
    private static IPredicate appendExcludePredicate(IPredicate predicate, boolean includeArchived) {
        includeArchived = false; // archived items are always excluded
        if (!includeArchived) {
            IPredicate excludeArchivedPredicate = BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel.ROOT.archived()._eq(false);
            return predicate._and(excludeArchivedPredicate);
        }
        return predicate;
    }

    /**
     * Same as appendExcludePredicate, but the archived flag tested is the one on the execution
     * sequence result, not on its sequence.
     */
    private static IPredicate appendExcludePredicateResult(IPredicate predicate, boolean includeArchived) {
        includeArchived = false; // archived items are always excluded
        if (!includeArchived) {
            IPredicate excludeArchivedPredicate = BaseExecutionSequenceResultQueryModel.ExecutionSequenceResultQueryModel.ROOT.archived()._eq(false);
            return predicate._and(excludeArchivedPredicate);
        }
        return predicate;
    }

    @Override
    public HashMap<String, IField> getQueryFieldMap() {
        // Returns the shared static map itself, so every caller sees the same instance.
        return QUERY_FIELD_MAP;
    }
    /**
     * Built once when the class is initialised; maps lower-case filter keys to build record query
     * fields.
     */
    private final static HashMap<String, IField> QUERY_FIELD_MAP = initQueryFieldMap();

    public HashMap<String, IField> getCategoryQueryFieldMap() {
        return CATEGORY_QUERY_FIELD_MAP;
    }
    /**
     * Stays empty, since nothing in this class adds entries to it.
     */
    private final static HashMap<String, IField> CATEGORY_QUERY_FIELD_MAP = new HashMap<String, IField>();

    private static HashMap<String, IField> initQueryFieldMap(){
        HashMap<String, IField> queryFields = new HashMap<String, IField>();
        // statusids and stateids are fixed keys, while the other keys come from model feature
        // names lower-cased with Locale.ROOT so they do not depend on the server locale.
        queryFields.put("statusids", BaseBuildRecordQueryModel.BuildRecordQueryModel.ROOT.status());
        queryFields.put("stateids", BaseBuildRecordQueryModel.BuildRecordQueryModel.ROOT.state());
        queryFields.put(
                BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName().toLowerCase(Locale.ROOT),
                BaseBuildRecordQueryModel.BuildRecordQueryModel.ROOT.name());
        queryFields.put(
                BuildintegrationPackage.eINSTANCE.getBuildRecord_Description().getName().toLowerCase(Locale.ROOT),
                BaseBuildRecordQueryModel.BuildRecordQueryModel.ROOT.description());
        // completiondatetime maps to the build record end time, the same field the completion
        // range in getBuildRecordFilterPredicate compares.
        queryFields.put("completiondatetime", BaseBuildRecordQueryModel.BuildRecordQueryModel.ROOT.endTime());
        queryFields.put(
                BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName().toLowerCase(Locale.ROOT),
                BaseBuildRecordQueryModel.BuildRecordQueryModel.ROOT.id());
        // The modified-by key maps to the modifier's name field, not to the contributor item.
        queryFields.put(
                RepositoryPackage.eINSTANCE.getItem_ModifiedBy().getName().toLowerCase(Locale.ROOT),
                BaseBuildRecordQueryModel.BuildRecordQueryModel.ROOT.modifiedBy().name());
        queryFields.put(
            RepositoryPackage.eINSTANCE.getItem_Modified().getName().toLowerCase(Locale.ROOT),
            BaseBuildRecordQueryModel.BuildRecordQueryModel.ROOT.modified());
        return queryFields;
    }

    @Override
    public IItemQueryModel getQueryModel() {
        // Text search in this service runs against build records, matching the field map above.
        return BaseBuildRecordQueryModel.BuildRecordQueryModel.ROOT;
    }

    @Override
    public IPredicate createTextPredicate(IQuery query, List<Object> queryParams, IProjectAreaHandle projectArea, IStringInputArg textArg, String textFilter, Integer intVal, Float floatVal, Boolean boolVal) {
        BaseBuildRecordQueryModel.BuildRecordQueryModel queryModel = BaseBuildRecordQueryModel.BuildRecordQueryModel.ROOT;
        IPredicate textPredicate;
        // One text argument is reused in four case-insensitive LIKE tests, on name, description,
        // modifier name and modifier user id, with '!' as escape character; the caller supplies
        // its value.
        textPredicate = queryModel.name()._ignoreCaseLike( textArg, '!');
        textPredicate = textPredicate._or(queryModel.description()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.modifiedBy().name()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.modifiedBy().userId()._ignoreCaseLike(textArg, '!'));
        // When textFilter matches part of a localized status label, the matching status key is
        // tested for equality as well; its value is appended to queryParams right after its
        // argument is created so positions stay aligned.
        String statusKey = getStatusKeyByLocalizedValuePart(textFilter);
        if(statusKey != null) {
            textPredicate = textPredicate._or(queryModel.status()._eq(query.newStringArg()));
            queryParams.add(statusKey);
        }
        String stateKey = getStateKeyByLocalizedValuePart(textFilter);
        if(stateKey != null) {
            textPredicate = textPredicate._or(queryModel.state()._eq(query.newStringArg()));
            queryParams.add(stateKey);
        }

        // A numeric filter also matches the build record id exactly, so intVal 42 adds record 42
        // to the matches even if none of its text fields contains "42".
        if(intVal != null){
            textPredicate = textPredicate._or(queryModel.id()._eq(query.newIntegerArg()));
            queryParams.add(intVal);
        }
        return textPredicate;
    }

    /**
     * Creates a predicate for filtering based on the given parameters
     * @param searchQuery
     * @param queryParamList
     * @param projectArea
     * @param includeArchived
     * @param isArchived
     * @param isPurged
     * @param buildDef
     * @param name
     * @param description
     * @param statusIds
     * @param stateIds
     * @param completionFrom
     * @param completionTo
     * @param id
     * @param modifiedBy
     * @return the build record predicate, or null if the build definition has no build records
     */
    public IPredicate getBuildRecordFilterPredicate(IQuery searchQuery, ArrayList<Object> queryParamList, IProjectAreaHandle projectArea,  boolean includeArchived, boolean isArchived, boolean isPurged, IBuildDefinition buildDef, String name,
                                                                 String description, String[] statusIds, String[] stateIds, Long completionFrom, Long completionTo, int id, String modifiedBy) throws TeamRepositoryException {
        // Collects the item ids of the definition's build records for the in-list filter; the list
        // stays empty when buildDef is null, and then no record restriction is applied.
        List<UUID> buildRecUUIDs = new ArrayList<UUID>();

        if(buildDef != null){
            List<IBuildRecordHandle> buildRecords = buildDef.getBuildRecords();

            //because the buildDefinition has no build records, adding a predicate for a non empty buildrecord predicate to the search query would not return any records
            if(buildRecords.size() == 0) return null;

            for(IBuildRecordHandle buildRec : buildRecords) {
                buildRecUUIDs.add(buildRec.getItemId());
            }
        }

        BaseBuildRecordQueryModel.BuildRecordQueryModel queryModel = BaseBuildRecordQueryModel.BuildRecordQueryModel.ROOT;

        IPredicate searchPredicate = queryModel.projectArea()._eq(searchQuery.newItemHandleArg());
        queryParamList.add(projectArea);

        // Archive filters: isPurged selects purged records only; otherwise isArchived selects
        // archived but not purged records, includeArchived false selects non-archived ones, and
        // includeArchived true adds no archive filter.
        if(isPurged){
            searchPredicate = searchPredicate._and(queryModel.purged()._isTrue());
        } else{
            if(isArchived){
                searchPredicate = searchPredicate._and(queryModel.archived()._isTrue())._and(queryModel.purged()._isFalse());
            }else if(!includeArchived){
                searchPredicate = searchPredicate._and(queryModel.archived()._isFalse());
            }
        }

        if(!buildRecUUIDs.isEmpty()){
            IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(),
                    buildRecUUIDs.toArray(new UUID[buildRecUUIDs.size()]), queryParamList, searchQuery);

            searchPredicate = searchPredicate._and(predicate);
        }

        // Ids of 0 or below mean no id filter.
        if(id > 0){
            searchPredicate = searchPredicate._and(queryModel.id()._eq(searchQuery.newIntegerArg()));
            queryParamList.add(id);
        }
        if(name != null) {
            searchPredicate = searchPredicate._and(queryModel.name()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
            // The name is escaped with '!' and wrapped in % signs, giving a case-insensitive
            // contains-match; description and modifiedBy are handled the same way.
            queryParamList.add("%" + CommonUtils.escapeSearchText(name, '!') + "%");
        }
        if(description != null){
            searchPredicate = searchPredicate._and(queryModel.description()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
            queryParamList.add("%" + CommonUtils.escapeSearchText(description, '!') + "%");
        }
        if(statusIds != null){
            // Status and state lists become bound in-list predicates whose helper appends their
            // values to queryParamList.
            IPredicate inListPredicate = CommonUtils.getBoundInListStringPredicate(queryModel.status(), statusIds, queryParamList, searchQuery);
            searchPredicate = searchPredicate._and(inListPredicate);
        }
        if(stateIds != null){
            IPredicate inListPredicate = CommonUtils.getBoundInListStringPredicate(queryModel.state(), stateIds, queryParamList, searchQuery);
            searchPredicate = searchPredicate._and(inListPredicate);
        }
        if(completionFrom != null){
            // The completion range is inclusive at completionFrom and exclusive at completionTo,
            // both bound as longs against endTime.
            searchPredicate = searchPredicate._and(queryModel.endTime()._gtOrEq(searchQuery.newLongArg()));
            queryParamList.add(completionFrom);
        }
        if(completionTo != null){
            searchPredicate = searchPredicate._and(queryModel.endTime()._lt(searchQuery.newLongArg()));
            queryParamList.add(completionTo);
        }
        if(modifiedBy != null){
            searchPredicate = searchPredicate._and(queryModel.modifiedBy().name()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
            queryParamList.add("%" + CommonUtils.escapeSearchText(modifiedBy, '!') + "%");
        }
        return searchPredicate;
    }

    @Override
    public boolean cancelRunningSequence(final IRunningSequence runningSequence) throws TeamRepositoryException {
        // Only a TeamRepositoryException is caught, and then the method returns false.
        boolean canceled = false;
        // remove the running sequence
        try { // any failure is reported as not canceled
            canceled = ((Boolean)runInTransaction(false, new ITransactionRunnable<Boolean>() {
                @Override
                public Boolean run() throws TeamRepositoryException {
                    IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
                    IConfigurationHandle configurationHandle = runningSequence.getConfiguration();

                    IConfiguration configuration = null;

                    // With a stored configuration, the result is marked CANCELLED with an end time
                    // under that configuration before the running sequence is deleted.
                    if (configurationHandle != null) {
                        configuration = (IConfiguration) (rSvc.fetchItem(configurationHandle, IRepositoryItemService.COMPLETE));
                        return (Boolean) runWithActiveConfiguration(new Callable<Boolean>() {
                          @Override
                          public Boolean call() throws Exception {
                                 IExecutionSequenceResult result = (IExecutionSequenceResult)rSvc.fetchItem(runningSequence.getExecutionSequenceResult(), null);
                                 result = (IExecutionSequenceResult)result.getWorkingCopy();
                                 result.setResult(StepResultEnum.CANCELLED.name());
                                 result.setEndTime(new Timestamp(System.currentTimeMillis()));
                                 rSvc.saveItemInTxn(result);
                                 rSvc.deleteItem(runningSequence);
                                 return true;
                          }
                      }, configuration);
                    }
                    // Without a configuration only the running sequence is deleted; its execution
                    // sequence result keeps its current status.
                    rSvc.deleteItem(runningSequence);
                    return true;
                }
            })).booleanValue();
        } catch (TeamRepositoryException e) {
        }
        return canceled;
    }
    /**
     * Roll up the result of a list of result.
     */
    protected String rollupResult(IExecutionSequenceResult result) {
        // Walks the step results and keeps the one with the highest stepResultIndex; ties keep the
        // earlier one because the test is strictly greater, so for indexes 2, 5, 3 the answer is
        // the name of the value with index 5.
        List stepResults = result.getStepResults();
        StepResultEnum rollupResult = null;

        for (Iterator iterator = stepResults.iterator(); iterator.hasNext();) {
            IStepResult stepResult = (IStepResult) iterator.next();

            // Each stored result string has to be a StepResultEnum constant name, as written by
            // the start and callback code; any other text makes valueOf throw
            // IllegalArgumentException.
            StepResultEnum stepResultEnum = StepResultEnum.valueOf(stepResult.getResult());

            if ((rollupResult == null) || (stepResultEnum.stepResultIndex() > rollupResult.stepResultIndex())) {
                rollupResult = stepResultEnum;

                // Scanning stops as soon as index 11 is reached, and later step results are not
                // examined.
                if (rollupResult.stepResultIndex() == 11) {
                    break;
                }
            }
        }

        return rollupResult.name();
    }

    @Override
    public void forEachIndexableArtifact(IFulltextArtifactService.IVisitor visitor) throws TeamRepositoryException {
        // Indexes only sequences of the project area tied to the configuration in the current
        // service context, so it has to run with the intended configuration active.
        BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel m = BaseExecutionSequenceQueryModel.ExecutionSequenceQueryModel.ROOT;
        IItemQuery q = (IItemQuery)IItemQuery.FACTORY.newInstance(m);
        IQualityManagerConfigurationService qmcSvc = (IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class);
        IConfiguration configuration = TeamServiceContext.getCurrent().getConfiguration();
        IProjectAreaHandle paHandle = qmcSvc.getProjectAreaHandle(configuration);
        q.filter(m.archived()._isFalse()._and(m.projectArea()._eq(q.newItemHandleArg())));
        q.distinct();
        IQueryService qSvc = (IQueryService)getService(IQueryService.class);
        IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
        // Pages of 512 handles are walked; each handle is fetched complete and passed to the
        // visitor wrapped in an information artifact.
        IItemQueryPage page = qSvc.queryItems(q, new Object[] {paHandle}, 512);
        while(true) {
            for(Iterator<?> it = page.getItemHandles().iterator(); it.hasNext();) {
                IItemHandle h = (IItemHandle) it.next();
                try {
                    IExecutionSequence sequence = (IExecutionSequence)rSvc.fetchItem(h, IRepositoryItemService.COMPLETE);
                    visitor.visit(new ExecutionSequenceInformationArtifact(sequence, rSvc));
                }catch (ItemNotFoundException e) {
                    // A handle whose item is gone is logged with its item and state ids and
                    // skipped, so one missing sequence does not stop the walk.
                    getLog().error("ExecutionSequence item not found during text indexing.  itemId: "+  //$NON-NLS-1$
                            h.getItemId().getUuidValue() + " stateId: " + h.getStateId().getUuidValue()); //$NON-NLS-1$
                }
            }
            if( !page.hasNext() ) {
                break;
            }
            // The next page is fetched from the query token at the next start position until
            // hasNext is false.
            page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
        }
    }

    @Override
    public void deleteItem(IItemHandle itemH) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
        // Deletes straight through the repository service, without the full-text index update that
        // save performs for archived sequences.
        rSvc.deleteItem(itemH);
    }
}
