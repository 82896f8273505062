package com.ibm.rqm.execution.service.internal;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.util.ChildrenQueryItems;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.configmanagement.service.IStreamCreationParticipant;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel.ExecutionResultQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.service.ExecutionFrameworkConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.IColumnMappingService.ArtifactType;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.service.internal.IIdGeneratorService;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.emf.ecore.EObject;

public class ExecutionResultService extends TestArtifactCommon implements IExecutionResultService, ICategorizedService, ICustomAttributeService, IIdGeneratorService, ExecutionFrameworkConstants, IStreamCreationParticipant
{
	private ExecutionResultQueryFactory queryFactory;

	
	@Override
	public IVariableName fetchVariableName(IVariableNameHandle varNameHandle) throws TeamRepositoryException {
		return (IVariableName)((IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class)).fetchItemFromAnyConfiguration(varNameHandle);
	}
		
	@Override
	public void createStepResultsEvent(IExecutionResult result, boolean isArchived) throws TeamRepositoryException {
		if (result != null) {
			IConfiguration configuration = TeamServiceContext.getCurrent().getConfiguration();
			IExecutionResult resultItem = (IExecutionResult) getRepositoryItemService().fetchItem(result, IRepositoryItemService.COMPLETE);
			// This is true when the predecessor state is shared with a configuration other than
			// the current one.
			boolean previousStateInOtherConfigurations = isPreviousStateInOtherConfigurations(result, resultItem.getPredecessorState().getStateId(), configuration);
			
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			ITrsEventService trsEventService = (ITrsEventService)getService(ITrsEventService.class);

			// Archiving is skipped when the previous state lives in other configurations, because
			// those configurations still use the step results. Modification events are always
			// emitted.
			if (!previousStateInOtherConfigurations || !isArchived) {
				IProcessAreaHandle processAreaHandle = result.getProcessArea();

				List<IExecutionElementResultHandle> stepResults = result.getStepResults();
				if (stepResults != null && !stepResults.isEmpty()) {
					for (IExecutionElementResultHandle stepResultH : stepResults) {
						IExecutionElementResult stepResult = (IExecutionElementResult) rSvc.fetchItem(stepResultH, IRepositoryItemService.COMPLETE);
						// Each step result is re-saved as a new state, so the TRS event refers to
						// a fresh handle rather than the old state.
						IItemHandle handle = rSvc.saveItemInTxn(stepResult.getWorkingCopy());
						if (isArchived) {
							trsEventService.createItemArchivedEvent(handle, processAreaHandle);
						} else {
							trsEventService.createItemModifiedEvent(handle, processAreaHandle);
						}
					}
				}
			}
		}
	}
	
	@Override
	public IExecutionResult setCurrentForBuildAndSaveResult(IExecutionResult executionResult, final boolean isGenerateTrsEvenetForElementResult) 
			throws TeamRepositoryException {
		final IBuildRecordHandle buildRecH = executionResult.getBuildRecord();
		
		//If there is no build record or executionResult is already current in build
		if (buildRecH == null || executionResult.isCurrentForBuild()) {
			if (!executionResult.isWorkingCopy()) {
				return executionResult;
			}  else {
				return save(executionResult, isGenerateTrsEvenetForElementResult);
			}
		}
		
		// If there is a build record and it's not current
		// we have to look for other execution results current for the build record
		// and unset them.
		// The bucket lock on the execution record and build record serializes these updates.
		
		final IRepositoryItemService rSvc = getRepositoryItemService();
		final IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(rSvc).readProjectAreaProperty(executionResult.getProcessArea());
		// The lock key is the execution record UUID directly followed by the build record UUID, so
		// every update to the same record/build pair serializes on one bucket, while other pairs
		// run in parallel.
		final String bucketLockString = new StringBuilder().append(executionResult.getExecutionRecord().getItemId().getUuidValue()).append(buildRecH.getItemId().getUuidValue()).toString();
		return ((IBucketLockService)getService(IBucketLockService.class)).runInTransactionSWithRetry(new ITransactionRunnable<IExecutionResult>() {
			@Override
			public IExecutionResult run() throws TeamRepositoryException {
				// This lists every other result currently flagged for the build, excluding
				// executionResult itself, so that exactly one result ends up current after the
				// loop below.
				List<IItem> results = getExecutionResultsByBuildRecordAndTCEROrderByEndTime(projectAreaHandle, (ITestcaseExecutionRecordHandle) executionResult.getExecutionRecord(),
						buildRecH, executionResult, true, true, false, Integer.MAX_VALUE);

				if (results != null && results.size() > 0) {

					// More than one current result breaks the one-current-per-build rule. It is
					// only logged, and all of them are still cleared below.
					if (results.size() > 1) {
						IBuildRecord rec = (IBuildRecord)rSvc.fetchItem(buildRecH, null); 
						ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord)rSvc.fetchItem(executionResult.getExecutionRecord(), null);
						log.error(new StringBuilder().append("More than 1 result is current for build for tcer ").append(tcer.getId()).append(" : ").append(tcer.getName()).append(" for build ").append(rec.getName()).toString());
					}
					
					for (IItem item : results) {
						IExecutionResult er = (IExecutionResult) item.getWorkingCopy();
						er.setCurrentForBuild(false);
						// Cleared results are saved without step-result TRS events. Only the newly
						// current result honours the caller's flag.
						save(er, false);
					}
				}
				// A result passed in as a stored item is turned into a working copy before the
				// flag is set, since stored items cannot be modified.
				IExecutionResult result = executionResult;
				if (!executionResult.isWorkingCopy()) {
					result = (IExecutionResult) executionResult.getWorkingCopy();
				}
				result.setCurrentForBuild(true);
				result = save(result, isGenerateTrsEvenetForElementResult);
				
				return result;
			}
		}, projectAreaHandle, IExecutionResult.ITEM_TYPE.getName(), bucketLockString); //$NON-NLS-1$
	}

	@Override
	public void findAndUpdateCurrentForBuildAndTCER(final ITestcaseExecutionRecordHandle tcerH, final IBuildRecordHandle buildRecH, final IExecutionResult skipResult) throws TeamRepositoryException {
		if (buildRecH == null || tcerH == null) {
			return;
		}
		final IRepositoryItemService rSvc = getRepositoryItemService();
		
		ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) rSvc.fetchItem(tcerH, null);
		final IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(rSvc).readProjectAreaProperty(tcer.getProcessArea());
		
		// This must build the same key as setCurrentForBuildAndSaveResult, record UUID then build
		// UUID, or the two paths would not exclude each other.
		final String bucketLockString = new StringBuilder().append(tcer.getItemId().getUuidValue()).append(buildRecH.getItemId().getUuidValue()).toString();
		((IBucketLockService)getService(IBucketLockService.class)).runInTransactionS(new ITransactionRunnable<Boolean>() {
			@Override
			public Boolean run() throws TeamRepositoryException {
				// Every result now flagged current is fetched, with no limit, so that all of them,
				// including duplicates, can be cleared.
				List<IItem> currentResults = getExecutionResultsByBuildRecordAndTCEROrderByEndTime(projectAreaHandle, tcerH, buildRecH, skipResult,
						true, true, false, Integer.MAX_VALUE);
				
				// Only the single most recent result for the record/build pair is fetched,
				// regardless of its current flag, as the candidate to become current.
				List<IItem> results = getExecutionResultsByBuildRecordAndTCEROrderByEndTime(projectAreaHandle, tcerH, buildRecH, skipResult,
						false, false, false, 1);
	

				List<IItem> inProgressResults = getInProgressExecutionResultsByBuildRecordAndTCEROrderByStartTime(projectAreaHandle, tcerH, buildRecH, skipResult,
						false, 1);

				IExecutionResult inProgressResult = null;
				if (inProgressResults != null && inProgressResults.size() > 0) {
					inProgressResult = (IExecutionResult) inProgressResults.get(0);
				}
				IExecutionResult completedResult = null;
				if (results != null && results.size() > 0) {
					completedResult = (IExecutionResult) results.get(0);
				}
				
				IExecutionResult er = completedResult;
				if (er == null) {
					er = inProgressResult;
				} else if (inProgressResult != null) {
					// A completed result that ended before an in-progress one started is older, so
					// the in-progress result wins. If the times are equal, the completed result is
					// kept.
					if (er.getEndTime() < inProgressResult.getStartTime()) {
						er = inProgressResult; //the inprogressResult should be chosen
					}
				}
				
				if (er != null) {
					
					IExecutionResult currentEr = null;
					if (currentResults != null && currentResults.size() > 0) {

						if (currentResults.size() > 1) {
							IBuildRecord rec = (IBuildRecord)rSvc.fetchItem(buildRecH, null);
							log.error(new StringBuilder().append("More than 1 result is current for build for tcer ").append(tcer.getId()).append(" : ").append(tcer.getName()).append(" for build ").append(rec.getName()).toString());
						}
						
						currentEr = (IExecutionResult) currentResults.get(0);
					}
					
					// Nothing is saved when the chosen result is already the current one. This
					// avoids spurious audit events and timestamp bumps.
					if (currentEr == null || !currentEr.sameItemId(er)) {

						IAuditEventService auditEventService = (IAuditEventService) getService(IAuditEventService.class);
						String auditMessage = CommonUtils.getAutomaticallyUpdatedMessage();
						
						if (currentResults != null && currentResults.size() > 0) {
							for (IItem currentResult : currentResults) {
								// The chosen result is skipped here because it is saved once below
								// with the flag set to true. Saving it here as false would create
								// an extra state and audit event.
								if (!currentResult.sameItemId(er)) {
									doSaveAndCreateAuditEvent((IExecutionResult)currentResult, false, auditMessage, auditEventService);
								}
							}
						}
						
						doSaveAndCreateAuditEvent(er, true, auditMessage, auditEventService);
					}
				}
				return true;
			}
		}, projectAreaHandle, IExecutionResult.ITEM_TYPE.getName(), bucketLockString); //$NON-NLS-1$
	}
	
	private void doSaveAndCreateAuditEvent(IExecutionResult er, boolean currentForBuild, String auditMessage, IAuditEventService auditEventService) throws TeamRepositoryException {
		
		//update modified date 1 millisecond later
		Timestamp oneMillisecondLater = new Timestamp(er.modified().getTime() + 1);
		
		IExecutionResult working = (IExecutionResult) er.getWorkingCopy();
		working.setRequestedModified(oneMillisecondLater);
		working.setCurrentForBuild(currentForBuild);
		IExecutionResult newResult = save(working, false);
		auditEventService.createEvent(newResult, auditMessage);		
	}

	@Override
	public List<IItem> getExecutionResultsByBuildRecordAndTCEROrderByEndTime(IProjectAreaHandle projectAreaHandle, 
			ITestcaseExecutionRecordHandle terH, IBuildRecordHandle buildRecH, IExecutionResult skipResult,
			boolean includeCurrentInBuildQuery,
			boolean isCurrentInBuild,
			boolean includeArchived,
			int maxSize) throws TeamRepositoryException {
		List<Object> params = new ArrayList();
		IItemQuery itemQuery  = queryFactory.createExecutionResultsByBuildRecordQuery(projectAreaHandle, terH, buildRecH, skipResult, includeCurrentInBuildQuery, isCurrentInBuild, includeArchived, maxSize, params);
		// maxSize caps both the query and the page size. Integer.MAX_VALUE is used where every
		// match is needed.
		IItemQueryPage pg = getQueryService().queryItems(itemQuery, params.toArray(), maxSize);	
		List<IItem> results = getAllItemsForPages(pg);
		return results;
	}
	
	List<IItem> getInProgressExecutionResultsByBuildRecordAndTCEROrderByStartTime(IProjectAreaHandle projectAreaHandle, 
			ITestcaseExecutionRecordHandle terH, IBuildRecordHandle buildRecH, IExecutionResult skipResult,
			boolean includeArchived,
			int maxSize) throws TeamRepositoryException {
		
		List<Object> params = new ArrayList();
		IItemQuery itemQuery  = queryFactory.createInprogressExecutionResultsByBuildRecordQuery(projectAreaHandle, terH, buildRecH, skipResult,  
				false, 
				maxSize, params);
		
		IItemQueryPage pg = getQueryService().queryItems(itemQuery, params.toArray(), maxSize);	
		List<IItem> results = getAllItemsForPages(pg);
		return results;
	}
	
	public IExecutionResult cloneResult(IExecutionResult er) throws TeamRepositoryException {

		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		// The new variable, property and section ids prevent the copy from sharing internal
		// identifiers with the original.
		IExecutionResult clonedResult = (IExecutionResult) SnapshotUtil.clone(er, false, rSvc, false);
		clonedResult.setVTestPlan(er.getVTestPlan());
		ExecutionRestServiceUtil.setPhaseStateReference(clonedResult, rSvc);
		clonedResult.setTestCase(er.getTestCase());
		clonedResult.setExecutionRecord(er.getExecutionRecord());

		snapshotQualityApproval(er, clonedResult);
				
		// give the variable values new internal ids
		for (IVariableValue varVal : clonedResult.getVariableMap().values()) {
			((Helper) varVal).setInternalId(UUID.generate());
		}
		
		for (IPropertyEntry propEntry : clonedResult.getProperties()) {
			propEntry.setInternalId(UUID.generate());
		}
		clonedResult.setVScript(er.getVScript()); // reuses the original test script

		cloneAllContent((EObject) clonedResult);
		List<ISection> sections = clonedResult.getSections();
		for (ISection section : sections) {
			cloneAllContent((EObject) section);
		}

		IExecutionElementResult clonedResultElement = null;
		
		// The snapshot clone still lists the original step result handles. They are cleared so
		// that only freshly cloned elements are attached.
		if (clonedResult.getStepResults() != null && !clonedResult.getStepResults().isEmpty()) {
			clonedResult.getStepResults().clear();
		}
		
		//clone step result
		for (IExecutionElementResultHandle elrh : er.getStepResults()) {
			IExecutionElementResult resultElement = (IExecutionElementResult) rSvc.fetchItem(elrh, IRepositoryItemService.COMPLETE);
			clonedResultElement = cloneExecutionElementResult(resultElement);
			clonedResult.getStepResults().add(clonedResultElement);
		}
		// The clone must be saved before its links are copied.
		save(clonedResult, true);
		
		// copy the links
		cloneLinks(er, clonedResult, LinkEndpoints.RESULT_RELATEDTO_DEFECT, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect"); 

		return clonedResult;
	}
	
	@Override
	public IExecutionElementResult cloneExecutionElementResult(
			IExecutionElementResult resultElement) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		IExecutionElementResult clonedResultElement = (IExecutionElementResult) SnapshotUtil.clone(resultElement, false, rSvc, false);
		cloneAllContent((EObject) clonedResultElement);

		for (IPropertyEntry propEntry : clonedResultElement.getProperties()) {
			propEntry.setInternalId(UUID.generate());
		}
		
		// The element is saved before its links are copied, so the links point to a persisted
		// item.
		clonedResultElement = (IExecutionElementResult)TransactionUtils.saveItem(rSvc, clonedResultElement);
		cloneLinks(resultElement, clonedResultElement, LinkEndpoints.RESULT_RELATEDTO_DEFECT, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect"); 
		cloneLinks(resultElement, clonedResultElement, LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT, "com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult"); 

		return clonedResultElement;
	}
	
	public ArtifactType getParentCategoryArtifactType(String parentScope) {
		// Any scope other than the execution record, including null, falls back to the test case.
		if (ArtifactType.TESTCASEEXECUTIONECORD.ccName().equals(parentScope)) {
			return ArtifactType.TESTCASEEXECUTIONECORD;
		}
		
		return ArtifactType.TESTCASE;
	}

	public ISingleItemQueryModel getParentCategoryQueryModel(String parentScope) {
		if (ArtifactType.TESTCASEEXECUTIONECORD.ccName().equals(parentScope)) {
			return ExecutionResultQueryModel.ROOT.executionRecord();
		}
		
		return ExecutionResultQueryModel.ROOT.testCase().testCase();
	}

	private boolean isPreviousStateInOtherConfigurations(IItemHandle itemHandle, UUID previousStateId, IConfiguration configuration) throws TeamRepositoryException {
		// Handles that are not configuration aware have no per-configuration states and are
		// treated as not shared.
		if (itemHandle instanceof IConfigurationAwareItemHandle) {
			IConfigurationAwareItemHandle previousConfigItemHandle = (IConfigurationAwareItemHandle) itemHandle.getItemType().createItemHandle(itemHandle.getItemId(), previousStateId);
			IConfigurationAwareRepositoryItemService configItemService = (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class);
			List<IConfigurationHandle> configurations = configItemService.getConfigurationsContainingState(previousConfigItemHandle, true);
			// A state counts as shared if it appears in two or more configurations, or in exactly
			// one that is not the given configuration.
			if (configurations.size() > 1 || (configurations.size() == 1 && !configurations.get(0).getItemId().equals(configuration.getItemId()))) {
				return true;
			}
		}
		return false;
	}

	// Query constraints, created on first use of this holder class
	private static class HelperSingletons {
		private static ChildrenQueryItems inListTestScriptConstraint = new ChildrenQueryItems(ExecutionResultQueryModel.ROOT.vScript(), ExecutionResultQueryModel.ROOT.vScript().itemId());
		private static ChildrenQueryItems inListCopiedFromConstraint = new ChildrenQueryItems(ExecutionResultQueryModel.ROOT.copiedFrom(), ExecutionResultQueryModel.ROOT.copiedFrom().itemId());
		private static ChildrenQueryItems inListCopiedRootConstraint = new ChildrenQueryItems(ExecutionResultQueryModel.ROOT.copiedRoot(), ExecutionResultQueryModel.ROOT.copiedRoot().itemId());
	}

}
