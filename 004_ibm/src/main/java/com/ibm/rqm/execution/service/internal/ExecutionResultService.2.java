package com.ibm.rqm.execution.service.internal;

import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.common.notification.event.BaseEvent;
import com.ibm.rqm.common.notification.event.EventTrigger;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.ItemsVisitor;
import com.ibm.rqm.configmanagement.service.IStreamCreationParticipant;
import com.ibm.rqm.event.EventBus;
import com.ibm.rqm.event.EventService;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.event.TcerExecStateModifiedEvent;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService.DefaultExecutionState;
import com.ibm.rqm.execution.service.ExecutionFrameworkConstants;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.service.internal.IIdGeneratorService;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import org.eclipse.core.runtime.NullProgressMonitor;

@SuppressWarnings("nls")
public class ExecutionResultService extends TestArtifactCommon 
                    implements IExecutionResultService, ICategorizedService, ICustomAttributeService, 
                                IIdGeneratorService, ExecutionFrameworkConstants, IStreamCreationParticipant {

    private ExecutionResultQueryFactory queryFactory;
    private IItemQuery clonedResultQueryByOriginState;
    private void postNotifyExecStateChangedEvent( IExecutionResult executionResult, IExecutionResultState prevState ) {
        EventBus eventBus = getService( EventService.class ).eventBus( executionResult.getProcessArea() );
        IExecutionRecordHandle erHandle = executionResult.getExecutionRecord();
        // Archived results never produce a notification.
        if ( !executionResult.isArchived() ) {
            TcerExecStateModifiedEvent event = new TcerExecStateModifiedEvent();
            try {
                IRepositoryItemService repoSvc = (IRepositoryItemService) getService( IRepositoryItemService.class );
                IExecutionRecord eRecord = (IExecutionRecord) repoSvc.fetchItem( erHandle, null );
                IExecutionResultState currState = null;
                if( executionResult.getState() != null ) {
                    currState = (IExecutionResultState) repoSvc.fetchItem( executionResult.getState(), null );
                }
                
                // The project area is read from the execution record's process area, not the
                // result's, and it scopes the event and the multi-stream check.
                ProcessAreaRepository processRepository = ProcessAreaRepository.make( repoSvc );
                IProjectAreaHandle projectAreaHandle = processRepository.readProjectAreaProperty(eRecord.getProcessArea());
                IConfiguration configuration = getTeamServiceContext().getConfiguration();
                boolean isCompleted = isExecutionCompleted( currState );
                String prevStateName = null;
                prevStateName = prevState != null ? prevState.getName() : null;
                List<EventTrigger> triggers = null;
                // With no current state the trigger list stays null, so the event is still posted
                // but carries no triggers.
                if( currState != null ) {
                    triggers = new ArrayList<EventTrigger>();
                    if( prevState != null ) {
                        // Re-saving a result whose state id is unchanged posts no event at all, so
                        // only real transitions notify. This check runs only when both states are
                        // known.
                        if ( currState.getId().equals( prevState.getId() ) ) {
                            return;
                        }
                    }

                    if ( isCompleted ) {
                        triggers.add( EventTrigger.EXECUTION_COMPLETED );
                        // Severity order decides failure: any completed state whose severity is
                        // above PASSED also raises EXECUTION_FAILED, alongside
                        // EXECUTION_COMPLETED.
                        if ( currState.getSeverity() > DefaultExecutionState.PASSED.getSeverity() ) {
                            triggers.add( EventTrigger.EXECUTION_FAILED );
                        }
                    } else if ( currState.getSeverity() == DefaultExecutionState.IN_PROGRESS.getSeverity() ) {
                        triggers.add( EventTrigger.EXECUTION_STARTED );
                    } else if ( currState.getSeverity() == DefaultExecutionState.PAUSED.getSeverity() ) {
                        triggers.add( EventTrigger.EXECUTION_PAUSED );
                    }
                }
                BaseEvent.initialize( event, this, projectAreaHandle, configuration, eRecord, triggers, getClientLocales() );
    
                event.webId = String.valueOf( eRecord.getId() );
                event.title = eRecord.getName();
                event.creatorItemId = eRecord.getOriginator() != null 
                        ? eRecord.getOriginator().getItemId().getUuidValue() : null;
                event.ownerItemId = eRecord.getOwner() != null
                        ? eRecord.getOwner().getItemId().getUuidValue() : null;
                event.executionState = currState != null ? currState.getName() : null;
                event.previousExecutionState = prevStateName;
                event.isCompleted = String.valueOf( isCompleted );
                event.setModifiedTimeByItem( executionResult );
                if ( isCompleted ) {
                    ISettingsService setSvc = getService( ISettingsService.class );
                    boolean projectIsPLEEnabled = setSvc.isPLEMultiStreamEnabled( projectAreaHandle );
                    event.executionResultUrl = BaseEvent.getItemUrl( executionResult.getItemHandle(),
                            getPublicRepositoryURL(), configuration, projectIsPLEEnabled );
                    // Run time is wall time minus paused time. For example, start 1000, end 61000
                    // and paused 20000 give "40000".
                    event.totalRunTime = String.valueOf( executionResult.getEndTime() - executionResult.getStartTime() - executionResult.getPausedDuration() );
                    IBuildRecordHandle buildRecordHandle = executionResult.getBuildRecord();
                    String buildRecordName = null;
                    // The build record name is fetched only for completed results that have one.
                    // Otherwise the event's name stays null.
                    if(buildRecordHandle != null) {
                        IBuildRecord buildRecord = (IBuildRecord) repoSvc.fetchItem( buildRecordHandle, new String[]{IBuildRecord.NAME_PROPERTY});
                        buildRecordName = buildRecord.getName();
                    }
                    event.buildRecordName = buildRecordName;
                }
                eventBus.post( event );
            } catch ( TeamRepositoryException e ) {
                log.error( "Unable to post a notification event", e );
                return;
            }
    
        }
    }
    
    /**
     * A state counts as completed when it is neither in progress nor paused. Any other default or
     * custom state, such as passed or blocked, is treated as finished. A null state is never
     * completed.
     */
    private boolean isExecutionCompleted( IExecutionResultState state ) {
        return state != null && 
               !state.getId().equals( DefaultExecutionState.IN_PROGRESS.getId() ) &&
               !state.getId().equals( DefaultExecutionState.PAUSED.getId() ) ;
    }
    /**
     * Finds the clone of a result whose external id was derived from the origin id and the given
     * item. When several clones match, the first is returned; when none match, null is returned.
     */
    public IExecutionResult findExecutionResultCloneByOriginState( String originExternalId, IItem item ) throws TeamRepositoryException{
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The lookup key must be built the same way as when the snapshot clone was created, or the
        // clone will not be found.
        String externalId = SnapshotUtil.createSnapshotExternalId( originExternalId, item, rSvc );
        IItemQueryPage page = getQueryService()
                .queryItems(clonedResultQueryByOriginState, new Object[] {externalId}, Integer.MAX_VALUE);
        List<IItem> results = getAllItemsForPages(page);
        if (results.size() > 0){
            return (IExecutionResult) results.get(0);
        }
        
        return null;
    }
    private IExecutionResultState getExecutionState( DefaultExecutionState state, IProjectAreaHandle projectArea ) throws TeamRepositoryException{
        return getService( IExecutionResultStateService.class ).findStateById( state.getId(), projectArea );
    }
    
    private IItem fetchItem( IItemHandle handle ) throws TeamRepositoryException {             
    	IItem item = getService(IRepositoryItemService.class).fetchItem(handle, null);
    	return item;
    }

    /**
     * Returns the step results whose result equals the given state id. An empty array is returned
     * when the result has no steps or the id is not a known default state.
     */
    public IExecutionElementResult[] findExecutionElementResultsForState(IExecutionResult result, String stateId) throws TeamRepositoryException {
    	List<IExecutionElementResultHandle> resultElements = result.getStepResults();
 	   	
 	   	final List<IExecutionElementResult> matchElements = new ArrayList<IExecutionElementResult>();
 	   	
 	   	IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
 	   	if ((resultElements != null) && (!resultElements.isEmpty())){
 	   		//get resolved state
 	   		final DefaultExecutionState resolvedState = DefaultExecutionState.getStateById(stateId);
	 	   	ItemsVisitor iv = new ItemsVisitor(){
				public void processItems(IItem[] items) throws TeamRepositoryException {
					for (IItem step : items){
						IExecutionElementResult element = (IExecutionElementResult)step;
						// The step result is compared by state id. A step with a null result would
						// throw here.
						if (element.getResult().equals(resolvedState.getId()))
							matchElements.add(element);
					}
				}
	 	   	};
	 	   	
	 	   	// For an unknown state id nothing is fetched, since resolvedState would be null inside
	 	   	// the visitor.
	 	   	if (resolvedState != null)
	 	   		iv.fetchAndProcess(resultElements.toArray(new IExecutionElementResultHandle[resultElements.size()]), rSvc);
 	   	}
 	   	
 	   	return matchElements.toArray(new IExecutionElementResult[matchElements.size()]);
 	}
	
public IExecutionResult pauseExecution( IExecutionResult executionResult ) throws TeamRepositoryException {
    return setState( executionResult, DefaultExecutionState.PAUSED.getId() );
}

public IExecutionResult resumeExecution( IExecutionResult executionResult ) throws TeamRepositoryException {
    return setState( executionResult, DefaultExecutionState.IN_PROGRESS.getId() );
}

/**
 * Pausing and resuming only swap the state handle on a working copy. Saving goes through the
 * build-aware save with false as its flag.
 */
private IExecutionResult setState( IExecutionResult executionResult, String execResultTypeId ) 
																				throws TeamRepositoryException {
	IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class) ;
	IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
	// Only the project area property is fetched, which is enough to resolve the state within that
	// project.
	IProcessArea processArea = (IProcessArea) rSvc.fetchItem( executionResult.getProcessArea(),
										new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() } );
	IProjectAreaHandle projectArea = processArea.getProjectArea();
	IExecutionResultStateHandle resultStateHandle = resultStateSvc.findStateById( execResultTypeId, projectArea ) ;
	IExecutionResult result = (IExecutionResult) executionResult.getWorkingCopy();
	result.setState( resultStateHandle );
	return setCurrentForBuildAndSaveResult( result, false );
}

/**
 * The query selects the highest result id, giving the id generator its starting point.
 */
protected IDataQuery getMaxIdQuery() {
    BaseExecutionResultQueryModel.ExecutionResultQueryModel model = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
    IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
    query.select( query.max(model.id()) );
    return query;
}

/**
 * Links a defect to the result once. If a link to the same work item already exists, it returns
 * without creating a second link or an audit entry.
 */
public void linkDefect(IExecutionResultHandle handle, int defectId) throws TeamRepositoryException {
	IExecutionResult execResult = 
		(IExecutionResult)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
	
	IWorkItemServer workItemServer = (IWorkItemServer)this.getService(IWorkItemServer.class);
	IWorkItem wi = workItemServer.findWorkItemById(defectId, IWorkItem.SMALL_PROFILE, new NullProgressMonitor());
	// The result is the target end of these links, so the defect is read from the source
	// reference.
	Collection<ILink> links = findLinks(handle, LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET); 
	for (Iterator<ILink> iterator = links.iterator(); iterator.hasNext();) {
		ILink link = iterator.next();
		Object resolved = link.getSourceRef().resolve();
		if (resolved instanceof IItemHandle) {
			IItemHandle _handle = (IItemHandle)resolved;
			if (_handle.getItemId().equals(wi.getItemId()))
				return;
		}
	}
	createLink("com.ibm.rqm.execution.linktype.eresultrelatedtodefect", execResult, wi, com.ibm.rqm.execution.service.internal.rest.Messages.getClientString("Execution_Execution_Result")); 
	IAuditEventService auditEventService = (IAuditEventService)this.getService(IAuditEventService.class);
	// The audit entry names the defect by its work item id, for example "Defect 42 added.".
	auditEventService.createEvent(execResult, new StringBuilder("Defect ").append(wi.getId()).append(" added.").toString());
}

/**
 * Removes at most one link between this defect and the result, then records an audit entry. If no
 * matching link exists, nothing happens.
 */
public void removeDefect(IExecutionResultHandle handle, int defectId) throws TeamRepositoryException {		
	IWorkItemServer workItemServer = (IWorkItemServer)this.getService(IWorkItemServer.class);
	IWorkItem wi = workItemServer.findWorkItemById(defectId, IWorkItem.SMALL_PROFILE, new NullProgressMonitor());
	
	Collection<ILink> links = findLinks(wi.getItemHandle(), LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(), ITestArtifactCommon.EndpointType.SOURCE);
	
	for (Iterator<ILink> iterator = links.iterator(); iterator.hasNext();) {
		ILink link = iterator.next();
		Object item = link.getTargetRef().resolve();
		// Link targets that do not resolve to an execution result are skipped.
		if (!(item instanceof IExecutionResultHandle))
			continue;
		IExecutionResultHandle result = (IExecutionResultHandle)item;
		// Handles are matched by UUID value, because the resolved handle and the argument may be
		// different objects.
		if (result.getItemId().getUuidValue().equals(handle.getItemId().getUuidValue())) {
			ILinkService linkService = (ILinkService)this.getService(ILinkService.class);
			linkService.deleteAuditableLink(link);
			IAuditEventService auditEventService = (IAuditEventService)this.getService(IAuditEventService.class);
			auditEventService.createEvent(result, new StringBuilder("Defect ").append(wi.getId()).append(" removed.").toString());	
			break;
		}
	}
}

    /**
     * Results are read across all pages, so the whole project's results end up in memory.
     */
    public IExecutionResult[] findAllExecutionResults(boolean archived, IProjectAreaHandle projectArea)
                                                                            throws TeamRepositoryException {

        IItemQueryPage page = getQueryService().queryItems(
                                                           queryFactory
                                                           .createAllExecResultQuery(archived),
                                                           new Object[] { projectArea },
                                                           Integer.MAX_VALUE);

        List<IItem> results = getAllItemsForPages(page);
        return results.toArray(new IExecutionResult[results.size()]);
    }

    /**
     * Newest-modified first. Without shouldIncludeArchived, only unarchived results match; with
     * it, archived and unarchived both do.
     */
    public IExecutionResultHandle[] findAllExecutionResultHandlesSortDesc(boolean shouldIncludeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {

        BaseExecutionResultQueryModel.ExecutionResultQueryModel model = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        IPredicate predicate = model.processArea().projectArea()._eq(query.newItemHandleArg());
        if ( !shouldIncludeArchived ) {
            predicate = predicate._and(model.archived()._eq(false));
        }
        query.orderByDsc(model.modified());
        query.filter(predicate);
        // The page size of 512 only sets how many rows come back per round trip; all pages are
        // still collected.
        IItemQueryPage queryPage = getQueryService().queryItems(query, new Object[]{projectArea}, 512);

        List<IItemHandle> handleList = getAllItemHandlesForPages(queryPage);
        IExecutionResultHandle[] results =  handleList.toArray(new IExecutionResultHandle[handleList.size()]);

        return results;
    }

    public IExecutionResult[] findAllExecutionResultsSortDesc(boolean archived,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {

        IItemQueryPage page = getQueryService().queryItems(
                queryFactory
                .createAllExecResultQuerySortDesc(archived),
                new Object[] { projectArea },
                Integer.MAX_VALUE);

        List<IItem> results = getAllItemsForPages(page);
        return results.toArray(new IExecutionResult[results.size()]);
    }

    public IExecutionResult[] findAllExecutionResultsByName( String name, boolean archived, IProjectAreaHandle projectArea )
            throws TeamRepositoryException {

        // A null name is rejected rather than being matched against results.
        if (name != null) {
            IItemQueryPage page = getQueryService().queryItems( queryFactory
                                                                .createAllExecResultQueryByName(archived),
                                                                new Object[] { projectArea, name },
                                                                1000);

            List<IItem> results = getAllItemsForPages(page);
            return results.toArray(new IExecutionResult[results.size()]);
        }

        throw new IllegalArgumentException("Name must not be null");
    }
    
    public IExecutionResultHandle[] findAllExecutionResultHandlesByMachine( LabResourceHandle adapterHandle, boolean archived, IProjectAreaHandle projectArea ) throws TeamRepositoryException {

        if (adapterHandle != null){
            IItemQueryPage page = getQueryService().queryItems( 
                    queryFactory.createAllExecResultQueryByMachine( archived ),
                    new Object[] { projectArea, adapterHandle },
                    1000
            );
            
            List<IItemHandle> results = getAllItemHandlesForPages(page);
            return results.toArray(new IExecutionResultHandle[results.size()]);                        
        }
        
        // A null adapter handle is reported as a failed query, not as an illegal argument.
        throw new TeamRepositoryException("query for all results on specific adapter has failed" );
    }

    public IExecutionResult[] findAllExecutionResultsByOwner( IContributorHandle owner, boolean archived, IProjectAreaHandle projectArea )
            throws TeamRepositoryException {

        if (owner != null) {
            Object[] parmValues = new Object[] { projectArea, owner };

            IItemQueryPage page = getQueryService()
                    .queryItems(
                                queryFactory.createAllExecResultQueryByOwner(archived),
                                parmValues,
                                1000);

            List<IItem> results = getAllItemsForPages(page);
            return results.toArray(new IExecutionResult[results.size()]);
        }

        throw new IllegalArgumentException("Owner must not be null");
    }

    public IExecutionResult[] findAllExecutionResultsByState( String state, boolean archived, IProjectAreaHandle projectArea )
            throws TeamRepositoryException {

        if (state != null) {
            IItemQueryPage page = getQueryService()
                    .queryItems(
                                queryFactory.createAllExecResultQueryByState(archived),
                                new Object[] { projectArea, state },
                                1000);

            List<IItem> results = getAllItemsForPages(page);
            return results.toArray(new IExecutionResult[results.size()]);
        }

        throw new IllegalArgumentException("State must not be null");
    }

    public IExecutionResult[] findAllExecutionResultsByTime(long startTime, long endTime, boolean archived, IProjectAreaHandle projectArea )
                                                                                                throws TeamRepositoryException {

        // Equal start and end times are allowed; only a reversed range is rejected.
        if (startTime > endTime)
            throw new TeamRepositoryException("Start time should not be greater than the end time for the query to find Test Results in a given time period");

        IItemQueryPage page = getQueryService().queryItems( 
                                                           queryFactory.createAllExecResultQueryByTime(archived),
                                                           new Object[] { projectArea, startTime, endTime },
                                                           1000);

        List<IItem> results = getAllItemsForPages(page);
        return results.toArray(new IExecutionResult[results.size()]);
    }

    /**
     * Returns the first match for the external id, or null when none exists or externalId is null.
     */
    public IExecutionResult findExecutionResultWithExternalId( String externalId, boolean archived, boolean includeCloneForSnapshot,
            IProjectAreaHandle projectArea ) throws TeamRepositoryException {

        if (externalId != null) {
            IItemQueryPage page = getQueryService()
                    .queryItems(
                                queryFactory.createExecResultByExternalIdQuery(archived, includeCloneForSnapshot),
                                new Object[] { projectArea, externalId },
                                1000);

            List<IItem> results = getAllItemsForPages(page);

            if (results.size() > 0)
                return (IExecutionResult) results.get(0);
        }
        return null;
    }

    /**
     * Lists handles of other results with the same external id in every configuration of the
     * project, excluding the item with excludeItemId.
     */
    public IItemHandle[] findDuplicateExecutionResultsWithExternalIdInAllConfigurations( IProjectAreaHandle projectArea, UUID excludeItemId, String externalId, boolean includeArchived )
                                                                                                                            throws TeamRepositoryException {
        Object[] parmValues = new Object[] { projectArea, externalId, excludeItemId };
        IItemQueryPage page = getQueryService().queryItems( queryFactory.createDuplicateExecutionResultsByExternalIdQuery_allConfigurations( includeArchived ),
                                                                                                                                parmValues, 512);

        List<IItemHandle> results = getAllItemHandlesForPages(page);

        return results.toArray(new IItemHandle[results.size()]);
    }

    public IExecutionResult findExecutionResultWithId( int id, boolean archived, IProjectAreaHandle projectArea ) throws TeamRepositoryException {

        // Id 0 is treated as no id and returns null without querying.
        if (id != 0) {
            IItemQueryPage page = getQueryService()
                    .queryItems(
                                queryFactory.createExecResultByIdQuesry(archived),
                                new Object[] { projectArea, id },
                                1000);

            List<IItem> results = getAllItemsForPages(page);

            if (results.size() > 0) 
                return (IExecutionResult) results.get(0);
        }

        return null;
    }
}
