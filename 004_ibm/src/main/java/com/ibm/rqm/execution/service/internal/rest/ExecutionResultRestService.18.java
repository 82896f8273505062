package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestCaseLogsModifiedEventHandler;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.internal.TestCaseLogsModifiedRegistry;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.repo.TeamAreaRepository;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("restriction")
public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService
{
	public static boolean IS_ACTUALSTEPRESULT_MUST = false;

	@Override
	public ExecutionResultSummaryDTO[] postBulkChangeExecutionResultSummaryDTO( final ParamsPostBulkChangeExecResult params) throws TeamRepositoryException {
		final IColumnMappingService columnMapper = (IColumnMappingService) getService ( IColumnMappingService.class );
		final IRepositoryItemService itemSvc = (IRepositoryItemService) getService ( IRepositoryItemService.class );
		final IInternalOslcService internalOslcSvc = ( IInternalOslcService ) getService ( IInternalOslcService.class );
		final ILinkService linkService = ( ILinkService ) getService ( ILinkService.class );
		final IAuditEventService auditService = ( IAuditEventService ) getService ( IAuditEventService.class );
		final IExecutionResultService executionResultSvc = getExecutionResultService();
		final IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService ( IExecutionResultStateService.class );
		final IBuildDefinitionService buildDefSvc =(IBuildDefinitionService )getService(IBuildDefinitionService.class);
		IExecutionResult[] results = runInTransaction(false,new ITransactionRunnable<IExecutionResult[]>()
		{
			public IExecutionResult[] run() throws TeamRepositoryException
			{
				List<IExecutionResult> lstExecResult = new ArrayList<>();
				IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
				IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned( params.teamArea, params.projectArea);
				IProcessArea processArea = teamAreaHandle != null ? TeamAreaRepository.make( getItemService()).read(teamAreaHandle, new String[0]) : null;

				for (UUID resultId : params.resultIds)
				{
					IExecutionResultHandle handle = (IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE, resultId.getUuidValue(), null);
					IExecutionResult executionResult = (IExecutionResult) fetchItem(handle,null);

					// A missing result aborts the whole transaction, so no result of the batch is
					// saved.
					if ( executionResult == null ) 
					{
						throw new ItemNotFoundException(Messages.getClientString( "Execution_Internal_Error"));
					}
					// Edits go to a working copy; the fetched item itself must not be modified.
					executionResult = (IExecutionResult) executionResult.getWorkingCopy();
					
					// With no team area supplied, the process area is taken from the first result
					// and then reused for every later result in the loop, so all results are
					// advised under that same area.
					if ( processArea == null ) 
					{
						processArea = (IProcessArea) getItemService().fetchItem(executionResult.getProcessArea(), 
								new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
					}
					IProjectAreaHandle projectArea = processArea.getProjectArea();
					assertArtifactLock(projectArea, executionResult, params.state, params.isWorkflowStateOnlyModified);
					final List<String> actions = new ArrayList<>();
					final List<String> secondaryActions = new ArrayList<>();
					final List<IProcessArea> secondaryAreas = new ArrayList<>();
					IServerProcess serverProcess = ( ( IProcessServerService ) getService ( IProcessServerService.class ) ).getServerProcess ( processArea );
					final SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters(executionResult);

					actions.add ( "edit" );
					// An invalid workflow state is repaired before a workflow action is looked up,
					// since the action is derived from the current state.
					fixupInvalidState ( executionResult, projectArea, IWorkflowService.WorkflowType.TESTCASERESULT.name ( ) );
					// A null action means no transition is required; then only the "edit" action
					// is checked.
					final String workflowAction = findWorkflowAction(projectArea, executionResult, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT );
					if ( workflowAction != null )
					{
						actions.add ( IWorkflowService.WorkflowType.TESTCASERESULT.actionPath ( workflowAction ) );
						saveParams.addAttribute ( "workflowAction", workflowAction );
					}
					// When the result belongs to a different area than the one the operation runs
					// under, an extra "edit" check is requested on the result's own area, so
					// permission is needed in both areas.
					if ( ! RestUtils.sameUUID ( processArea.getItemId(),executionResult.getProcessArea().getItemId()) )
					{
						secondaryActions.add( "edit" );
						secondaryAreas.add( ProcessAreaRepository.make( getItemService() ).read(executionResult.getProcessArea(),new String[0]));
					}
					saveParams.addAttribute ( "ParamsAdvisor", new ParamsAdvisor ());
					saveParams.addAttribute("state", executionResult.getWorkflowState ( ));
					saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name ( ));
					saveParams.setBulkChange(true);
					try
					{
						serverProcess.adviseAndExecute ( new AdvisableOperation ("com.ibm.rqm.execution.result.save",saveParams,processArea)
						{
							public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException
							{
								IExecutionResult er = saveParams.getItem();
								//here just set the value based on the input
								
								if ( teamAreaHandle != null )
								{
									er.setProcessArea(teamAreaHandle);
								}

								if ( params.categories != null && params.categoryTypeIds != null ) 
								{
									columnMapper.updateCategoriesCollection( er, IColumnMappingService.ArtifactType.EXECUTIONRESULT , projectArea, 
											 params.categoryTypeIds, params.categories, params.sortableCategories);
								}

								if ( params.customAttributesJson != null ) 
								{
									updateCustomAttributes(er, params.customAttributesJson,
										(ICustomAttributeRestService) getService(ICustomAttributeRestService.class),projectArea);	
								}
								
								// The build record and flag are captured before any change so
								// handleResultSaveWithBuildRecordChange can tell whether the build
								// link moved.
								IBuildRecordHandle oldBuildRecord = er.getBuildRecord();
								boolean oldCurrentForBuild = er.isCurrentForBuild();
								/**
								 * not only save buildrecord to table, but also set the build uniquename back to 
								 * object based on build info table.
								 */
								if ( RestUtils.isParameterSet(params.buildRecordItemId) ) {
									IBuildRecordHandle buildRecordH = (IBuildRecordHandle) 
											IBuildRecord.ITEM_TYPE.createItemHandle(params.buildRecordItemId, null);
									ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, buildRecordH,
											er, auditService, internalOslcSvc, linkService,buildDefSvc, true);
								} else if ( params.removeBuildLink ) {
									ExecutionBuildInfoUtil.setExecutionResultBuildRecordURILink(projectArea, itemSvc, null,
											er, auditService, internalOslcSvc, linkService,buildDefSvc, true);
									er.setCurrentForBuild(false);
								}
								IBuildRecordHandle newBuildRecord = er.getBuildRecord();
								// Auto-locking is checked before setState, while er still holds
								// its old workflow state, so the old and requested states can be
								// compared.
								autoLockIfNecessary ( getProcessArea(), er, er.getWorkflowState(),
										params.workflowState,ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked());
								if ( RestUtils.isParameterSet(params.workflowState) ) {
									setState ( projectArea, er, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT,params.isWebUI);
								}
								
								if ( RestUtils.isParameterSet(params.weight) )
								{
									er.setWeight ( params.weight);
								}
								if ( RestUtils.isParameterSet(params.ownerId))
								{
									er.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.ownerId));
								}
								if ( RestUtils.isParameterSet(params.state))
								{
									// The state parameter may be an id or a name; the id is tried
									// first and the name only as a fallback.
									IExecutionResultState resultState = resultStateSvc.findStateById(params.state, projectArea );
									if ( resultState == null ) 
									{
										resultState = resultStateSvc.findStateByName( params.state, projectArea );
									}
									// An unknown state is ignored silently rather than rejected,
									// and the edit-actual-result permission is checked only when a
									// state will really be set.
									if ( resultState != null ) 
									{
										permSvc.assertPermissionProcessAreaHandle(er.getProcessArea(), 
												"com.ibm.rqm.execution.result.save", "editActualResult" );
										
										er.setState(resultState);
									}
								}

								try
								{
									er = handleResultSaveWithBuildRecordChange(er, oldBuildRecord, newBuildRecord, executionResultSvc,
										projectArea, false, oldCurrentForBuild, false, false);
									// Only saved results are collected; a stale save goes to
									// processAndThrowStaleDataException instead and is not added.
									lstExecResult.add(er);
								}
								catch (StaleDataException e)
								{
									processAndThrowStaleDataException(er, e);
								}
								// The saved results are returned through the list, not through the
								// operation report.
								return null;
							}
							public String[] getActions() throws TeamRepositoryException
							{
								return actions.toArray( new String[actions.size()]);
							}
							public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException
							{
								return secondaryActions.toArray( new String[secondaryActions.size()]);
							}
							public IProcessArea[] getSecondaryProcessAreas() {
								
								return secondaryAreas.toArray( new IProcessArea[secondaryAreas.size()]);
							}
						});

					}
					catch(TeamOperationCanceledException e )
					{
						IOperationReport report = e.getReport();
						String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
						throw new TeamRepositoryException(message,e);
					}
				}
				// The array holds the results in the order of params.resultIds.
				return lstExecResult.toArray(new IExecutionResult[lstExecResult.size()]);
			}
		});
		
		return toSummaryDTO(results, params);
	}

	
	/**
	 * Saves the result and keeps the current-for-build flag consistent when the build record changed.
	 *
	 * @param er the result to save
	 * @param oldBuildRecord the build record before the change
	 * @param newBuildRecord the build record after the change
	 * @param executionResultSvc the execution result service
	 * @param projectArea the project area
	 * @param newExecutionResult whether the result is a new one
	 * @param oldCurrentForBuild the current-for-build flag before the change
	 * @param isGenerateTrsEvenetForElementResult whether TRS events are generated for the element results
	 * @param isBuildUniqueName whether the unique name is built on save
	 * @return the saved result
	 * @throws TeamRepositoryException
	 */
	IExecutionResult handleResultSaveWithBuildRecordChange ( IExecutionResult er,
			IBuildRecordHandle oldBuildRecord, 
			IBuildRecordHandle newBuildRecord,
			IExecutionResultService executionResultSvc, IProjectAreaHandle projectArea, boolean newExecutionResult, boolean oldCurrentForBuild,
			boolean isGenerateTrsEvenetForElementResult, boolean isBuildUniqueName) throws TeamRepositoryException {
		/**
		 * if the new build record is not null, it may become the current execution result when
		 * 1.it is a new object
		 * 2.old build record is null
		 * 3.old build record not equal to current build record
		 */
		boolean isCurrentForBuildRequiredToSet = false;
		if  ( newBuildRecord != null ) {
			if ( newExecutionResult ) {
				isCurrentForBuildRequiredToSet = true;
			} else {
				if ( (oldBuildRecord == null) || 
						( (oldBuildRecord != null )  && !oldBuildRecord.sameItemId(newBuildRecord)) ) {
					// The flag is cleared first so the saved result does not keep a stale claim;
					// shouldChangeCurrentResult then decides whether this result replaces the
					// latest other one.
					er.setCurrentForBuild(false);
					//find the latest other result for this build and record to decide which one is current
					List<IItem> currentResults = ((IExecutionResultService) getService(IExecutionResultService.class)).getExecutionResultsByBuildRecordAndTCEROrderByEndTime
							(projectArea, (ITestcaseExecutionRecordHandle) er.getExecutionRecord(), newBuildRecord, er,
							true,  true, false, 1);
					IExecutionResult currentResult = null;;
					if ( currentResults != null && currentResults.size() > 0 ) {
						currentResult = (IExecutionResult ) currentResults.get(0);
					}
					isCurrentForBuildRequiredToSet = ExecutionRestServiceUtil.shouldChangeCurrentResult(er,currentResult);
				}
			}
		}
		if ( isCurrentForBuildRequiredToSet ) {
			er = executionResultSvc.setCurrentForBuildAndSaveResult(er,isGenerateTrsEvenetForElementResult);
		} else {
			er = executionResultSvc.saveWithUniqueName(er,isGenerateTrsEvenetForElementResult,true,isBuildUniqueName);
		}
		//if old build record is not null and its current for build set to true and current new one is changed, then we need to 
		//re-calculate current for build result
		if ( oldCurrentForBuild ) {
			// Nothing is recalculated when only a build record was added (old record null),
			// because no build lost its current result.
			if ( ((oldBuildRecord != null) && (newBuildRecord == null )) ||
				( (oldBuildRecord != null) && (newBuildRecord != null) && !oldBuildRecord.sameItemId(newBuildRecord) )
			   ) {
				executionResultSvc.findAndUpdateCurrentForBuildAndTCER((ITestcaseExecutionRecordHandle) er.getExecutionRecord(),
							oldBuildRecord,er);
			}
		}
		return er;
	}

	/**
	 * Helper method to update (or cancel) the underlying request corresponding to the given result.
	 *
	 * @param projectArea The project area.
	 * @param result      The result to check for an underlying request.
	 * @param state       The new state of the underlying request.
	 * @param variableJson the variable json
	 *
	 * @return IExecutionRequest for the result if any
	 * @throws TeamRepositoryException the team repository exception
	 */
	private IExecutionRequest helperUpdateRequest(IProjectAreaHandle projectArea, IExecutionResult result, String state, String variableJson) throws TeamRepositoryException
	{
		IAdapterRequestService requestSvc = (IAdapterRequestService) getService(IAdapterRequestService.class); 
		IExecutionRequest request = requestSvc. findExecutionRequestByTerResult ( projectArea, result );
		if ( request != null )
		{
			// Only a request that is unfinished (progress below 100) and not cancelled is updated;
			// otherwise nothing is posted and null is returned.
			if ( request.getProgress() < 100 && ! request.getState().equals("com.ibm.rqm.executionframework.common.requeststate.cancelled") ) 
			{
				IAdapterRequestRestService requestRestSvc = (IAdapterRequestRestService) getService ( IAdapterRequestRestService.class );
				IAdapterRequestRestService.ParamsPostRequest requestParam = new IAdapterRequestRestService.ParamsPostRequest ();
				requestParam.id = request.getId();
				// isNew false makes postCreateRequest update the existing request with this id
				// instead of creating one.
				requestParam.isNew = false;
				requestParam.projectAreaItemId = projectArea.getItemId().getUuidValue();
				// Moving to complete also forces progress to 100 so the request no longer counts
				// as unfinished.
				if ( state.equals ( "com.ibm.rqm.executionframework.common.requeststate.complete") )
				{
					requestParam.progress = 100;
				}
				requestParam.state = state;
				if ( RestUtils.isParameterSet(variableJson)  )
				{
					requestParam.variableJson = variableJson;
				}
				return requestRestSvc.postCreateRequest(requestParam);
			}
		}
		return null;
	}

	public Boolean getIsActualStepResultMust() {
		return IS_ACTUALSTEPRESULT_MUST;
	}
	

	/**
	 * Notifies the registered handlers that the points or state of a result were updated.
	 *
	 * @param projectArea the project area
	 * @param resultH the handle of the updated result
	 */
	private void notifyPointOrStateUpdated(IProjectAreaHandle projectArea, IExecutionResultHandle resultH) throws TeamRepositoryException {
		ITestCaseLogsModifiedEventHandler.ParamsTestCaseLogsModified notifyParam = new ITestCaseLogsModifiedEventHandler.ParamsTestCaseLogsModified();
		notifyParam.projectAreaH = projectArea;
		notifyParam.testCaseLogs = new IExecutionResultHandle[]{resultH};
		TestCaseLogsModifiedRegistry.getInstance().notifyHandlers(notifyParam);
	}

	
	/**
	 * Make sure no not run steps left, it is to mark it to corresponding 
	 * results
	 * 
	 * @param result the result
	 * @param resultState the result state
	 * @param steps the step results to check
	 * @param isPointsProvided the pointsProvided
	 * @param projectArea the project area
	 * @param optSvc the option service
	 * @throws TeamRepositoryException if checking process is failed
	 */
	private void makeSureNoNotRunStepsLeft(IExecutionResult result, IExecutionResultState resultState, List<IExecutionElementResultHandle> steps, boolean isPointsProvided, IProjectAreaHandle projectArea, IOptionRestService optSvc) throws TeamRepositoryException {
		int index  = 0;
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IExecutionResultStateService.DefaultExecutionState stepResultType = ExecutionRestServiceUtil.mapResultStateToStepResult(resultState);
		boolean stepUpdated = false;
		for (IExecutionElementResultHandle stepH: steps)
		{
			IExecutionElementResult step = (IExecutionElementResult) stepH.getFullState();
			if ( step == null ) {
				step = (IExecutionElementResult) rSvc.fetchItem(stepH, null);
			}
			// Information elements are never changed; only not-run steps of other types are given
			// the state mapped from the result state.
			if ( "com.ibm.rqm.execution.common.state.notrun".equals(step.getResult()) && ! IManualExecutionScript.INFORMATION_ELEMENT_TYPE.equals(step.getStepType())) {
				
				// When actual step results are required, a not-run step without one fails the
				// whole check; the message gives a 1-based position, so the third step reports 3.
				// Keyword elements are exempt.
				if ( IS_ACTUALSTEPRESULT_MUST && step.getActualResultCD() == null
					&& ! IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(step.getStepType())) {
					throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.30",
							new Object[] { Integer.valueOf(index+1) }));
				}
				step = (IExecutionElementResult) step.getWorkingCopy();
				// Keyword elements pass the check but are never changed themselves.
				if ( ! IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(step.getStepType())) {
					step.setResult(stepResultType.getId());
					try {
						step = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, step);
						// An archived result reports its steps as deleted to TRS, any other result
						// reports them as modified.
						if ( result.isArchived()) {
							((ITrsEventService) getService(ITrsEventService.class)).
								createItemDeletedEvent(step,result.getProcessArea());
						} else {
							((ITrsEventService) getService(ITrsEventService.class)).
								createItemModifiedEvent(step,result.getProcessArea());
						}
					} catch (StaleDataException e) {
						step = (IExecutionElementResult) rSvc.fetchItem(stepH, null).getWorkingCopy();
						step.setResult(stepResultType.getId());
						step = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, step);
						if ( result.isArchived()) {
							((ITrsEventService) getService(ITrsEventService.class)).
								createItemDeletedEvent(step,result.getProcessArea());
						} else {
							((ITrsEventService) getService(ITrsEventService.class)).
								createItemModifiedEvent(step,result.getProcessArea());
						}
					}
					stepUpdated = true;
				}
			}
			// The index counts every step, skipped ones included, so the reported position matches
			// the step's place in the list.
			index++;
		}

		// Points and counts are recalculated only when at least one step changed; the fourth
		// argument is true only when the caller supplied no points.
		if ( stepUpdated ) {
			if ( ! isPointsProvided ) {
				ExecutionRestServiceUtil.fillPointsAndCountsByStep(result,projectArea, result.getWeight(), true, true, rSvc, optSvc);
			} else {
				ExecutionRestServiceUtil.fillPointsAndCountsByStep(result,projectArea, result.getWeight(), false, true, rSvc, optSvc);
			}
		}
	}

}
