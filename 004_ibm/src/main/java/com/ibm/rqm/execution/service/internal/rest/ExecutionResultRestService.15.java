package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.integration.common.LockException;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.planning.service.internal.utils.ProcessWorkflowUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.service.util.StringUtils;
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
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings("restriction")
public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {
	@Override
	public int postArchiveER(final IExecutionResultRestService.ParamsArchive params) throws TeamRepositoryException {
		final IRepositoryItemService rSvc = getItemService();
		final IQualityManagerConfigurationExecutionService qualityManagerConfigurationExecutionService = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		final IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		final IProcessArea processArea = (IProcessArea) rSvc.fetchItem(processAreaHandle, new String[]{
				ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()
		});
		final IProjectAreaHandle projectArea = processArea.getProjectArea();
		// The built-in admin skips both the permission assertion and the process advice run during
		// archiving.
		final boolean isInternalAdmin = Contributor.ADMIN_UUID.equals(getAuthenticatedContributor().getItemId());

		if (log.isDebugEnabled()) {
			// get the currently active configuration and component
			UUID configurationUuid = null;
			UUID componentUuid = null;
			final IConfigurationHandle configurationHandle = qualityManagerConfigurationExecutionService.getActiveConfiguration();
			if (configurationHandle != null) {
				configurationUuid = configurationHandle.getItemId();
				try {
					// get the component from the active configuration
					final IConfiguration configuration = (IConfiguration) rSvc.fetchItem(configurationHandle,
							IRepositoryItemService.COMPLETE);
					final IComponentHandle componentHandle = configuration.getComponent();
					if (componentHandle != null) {
						componentUuid = componentHandle.getItemId();
					}
				} catch (TeamRepositoryException e) {
					// skip
				}
			}

			// note: this can be fairly expensive, use the log level plus
			// "isDebugEnabled" wrapping
			log.debug(new StringBuilder().append(params.archive ? "Archiving" : "Unarchiving")
					.append(" the following ").append(IExecutionResult.class.getName())
					.append(RestUtils.isParameterSet(params.uuids) && params.uuids.length == 1 ? "" : "s")
					.append(" in project area ").append(StringUtils.serialize(projectArea.getItemId())).append(" (")
					.append("component: ").append(StringUtils.serialize(componentUuid)).append(", ")
					.append("configuration: ").append(StringUtils.serialize(configurationUuid)).append("): ")
					.append(RestUtils.isParameterSet(params.uuid_er) && !RestUtils.isParameterSet(params.uuids)
							? new StringBuilder().append(StringUtils.serialize(params.uuid_er)).append(" (")
							.append("state: ").append(StringUtils.serialize(params.resultStateId)).append(")")
							.toString()
							: new StringBuilder().append(StringUtils.serialize(params.uuids)).append(" (")
							.append("states: ").append(StringUtils.serialize(params.stateIds)).append(")")
							.toString())
					.toString());
		}

		final IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		if (!isInternalAdmin) {
			permSvc.assertPermissionProcessAreaHandle(processAreaHandle, "com.ibm.rqm.execution.result.save", "archive");
		}

		boolean multiple = RestUtils.isParameterSet(params.uuids);
		// A one-element array so the anonymous transaction runnables can increment the count; a
		// plain local would have to be final.
		final int[] modifiedArray = new int[1];
		int nUuids = multiple ? params.uuids.length : 1;
		IItemHandle[] handles = new IItemHandle[nUuids];
		// The uuids list takes precedence; uuid_er is used only when no uuids are given.
		if (!RestUtils.isParameterSet(params.uuid_er) || multiple) {
			// State ids are paired with uuids by index, and only when both arrays have the same
			// length; otherwise every handle is built without a state id.
			final boolean hasStateIds = params.stateIds != null && params.stateIds.length == params.uuids.length;
			for (int i = 0; i < nUuids; i++) {
				String uuid = params.uuids[i];
				String stateId = hasStateIds ? params.stateIds[i] : null;
				handles[i] = getItemHandle(IExecutionResult.ITEM_TYPE, uuid, stateId);
			}
		} else {
			String uuid = params.uuid_er;
			String stateId = params.resultStateId;
			handles[0] = getItemHandle(IExecutionResult.ITEM_TYPE, uuid, stateId);
		}

		final IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(rSvc).readProjectAreaProperty(
				processAreaHandle);
		final IExecutionResultService erSvc = getExecutionResultService();
		final ITestcaseExecutionRecordService ewiService = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
		final ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
		final ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);

		// Each fetched result is processed in its own transaction, so a failure on one item stops
		// the loop but leaves earlier items committed.
		IItem[] items = fetchItemsBulk(handles);
		for (int i = 0; i < items.length; i++) {
			final IItem item = items[i];
			transactionService.runInTransaction(false, new ITransactionRunnable<IExecutionResult>() {
				@Override
				public IExecutionResult run() throws TeamRepositoryException {
					IExecutionResult tcr = (IExecutionResult) item;
					// make sure the item belongs to the project area
					IProcessArea erProcessArea = (IProcessArea) getItemService().fetchItem(tcr.getProcessArea(),
							new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
					// Rejects any result whose project area differs from the one in the request,
					// even though the permission check was done on the request's process context.
					if (!erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea)) {
						throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_6"));
					}

					if (params.archive != tcr.isArchived()) {
						// Only results whose archived flag will change are lock-checked and
						// counted; the count rises before the save, so a later exception still
						// leaves it incremented within this call.
						AutoLockUtil.assertItemNotLocked(tcr, rSvc);

						modifiedArray[0]++;

						IExecutionResult er = (IExecutionResult) tcr.getWorkingCopy();
						TestArtifactCommon.resolveReviewWorkItem(ExecutionResultRestService.this, er,
								"com.ibm.rqm.process.linktype.testcaseResultApproval");

						if (params.archive) {
							// transition artifact to valid state
							SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
							// An archived result must carry a valid workflow state; an unknown
							// state falls back to the workflow's initial state.
							String state = er.getWorkflowState();
							IProjectAreaHandle projectAreaHandle = erProcessArea.getProjectArea();
							if (!((IWorkflowService) getService(IWorkflowService.class)).isValidState(
									projectAreaHandle, IWorkflowService.WorkflowType.TESTCASERESULT.name(), state)) {
								StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class))
										.getInitialStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTCASERESULT.name());
								state = stateInfo.getId();
							}
							saveParams.addAttribute("state", state);
							saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name());

							IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
									.getServerProcess(erProcessArea);
							final List<String> actions = new ArrayList<String>();
							actions.add("archive");
							try {
								if (!isInternalAdmin) {
									// The operation itself does nothing; it is run only so that
									// process advisors can veto the archive action.
									serverProcess.adviseAndExecute(new AdvisableOperation(
											"com.ibm.rqm.execution.result.save", saveParams,
											erProcessArea) {
										public IOperationReport run(IBehaviorConfiguration configuration,
												IProgressMonitor monitor) throws TeamRepositoryException {
											return null;
										}

										public String[] getActions() throws TeamRepositoryException {
											return actions.toArray(new String[actions.size()]);
										}
									});
								}
							} catch (TeamOperationCanceledException e) {
								// A veto surfaces as a canceled operation; its report is turned
								// into a readable message.
								IOperationReport report = e.getReport();
								String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
								throw new TeamRepositoryException(message, e);
							}
						}

						er.setArchived(params.archive);

						try {
							// Change the execution state to Inconclusive, if the State is In Progress when archiving.
							// Only those within an execution request.
							if (params.archive && er.getState() != null) {
								IExecutionResultState state = (IExecutionResultState) getItemService().fetchItem(
										er.getState(), IRepositoryItemService.COMPLETE);
								if (state != null
										&& IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(state.getId())) {
									IProcessArea stateProcessArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class))
											.fetchItem(er.getProcessArea(), new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
									IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class))
											.findExecutionRequestByTerResult(stateProcessArea.getProjectArea(), er);
									if (request != null) {
										// cancel the execution requests
										// related to this result
										ITestcaseExecutionRecordRestService.ParametersCancelExecution cancelParams = new ITestcaseExecutionRecordRestService.ParametersCancelExecution();
										UUID processAreaItemId = stateProcessArea.getItemId();
										if (ProcessUtil.isTeamArea(rSvc, processAreaItemId)) {
											cancelParams.teamArea = processAreaItemId
													.getUuidValue();
										}
										cancelParams.projectArea = stateProcessArea
												.getProjectArea().getItemId().getUuidValue();
										cancelParams.resultItemId = er.getItemId();
										// The result's state is set here instead, so the cancel
										// call must not update it as well.
										cancelParams.updateResultState = false;
										int updatedRequests = postCancelExecution(cancelParams);
										if (updatedRequests > 0) {
											// Change the state
											IExecutionResultState inconclusiveResultState = ((IExecutionResultStateService) ExecutionResultRestService.this
													.getService(IExecutionResultStateService.class)).findStateById(IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE
													.getId(), projectArea);
											er.setState(inconclusiveResultState);
										}
									}
								}
							}

							IItemHandle erSavedHandle = null;
							final IBuildRecordHandle buildRecH = er.getBuildRecord();
							boolean needToSetCurrentForBuildRecord = false;
							if (buildRecH != null) {
								// Archiving the current-for-build result clears its flag here;
								// another result is promoted after the save.
								if (params.archive && er.isCurrentForBuild()) {
									er.setCurrentForBuild(false);
									needToSetCurrentForBuildRecord = true;
								}
								// The bucket lock key joins the execution record uuid with the
								// build record uuid, so saves for the same record and build are
								// serialized.
								String bucketLockString = new StringBuilder().append(er.getExecutionRecord().getItemId().getUuidValue())
										.append(buildRecH.getItemId().getUuidValue()).toString();
								erSavedHandle = (IItemHandle) ((IBucketLockService) getService(IBucketLockService.class)).runInTransactionS(
										new ITransactionRunnable<IExecutionResultHandle>() {
											@Override
											public IExecutionResultHandle run() throws TeamRepositoryException {
												// Inside the lock only unarchiving does work: it
												// decides whether the restored result should become
												// current for its build again.
												if (!params.archive) {
													List<IItem> currentResults = ((IExecutionResultService) getService(IExecutionResultService.class)).getExecutionResultsByBuildRecordAndTCEROrderByEndTime(
															projectArea,
															(ITestcaseExecutionRecordHandle) er.getExecutionRecord(),
															buildRecH, er, true, true, false, Integer.MAX_VALUE);
													IExecutionResult currentResult = null;
													if (currentResults != null
															&& currentResults.size() > 0) {
														currentResult = (IExecutionResult) currentResults
																.get(0);
													}
													boolean isCurrentForBuildRequiredToSet = ExecutionRestServiceUtil
															.shouldChangeCurrentResult(er,
																	currentResult);
													if (isCurrentForBuildRequiredToSet) {
														er.setCurrentForBuild(true);
														// clear the current-for-build flag on the other results
														for (IItem executionResult : currentResults) {
															IExecutionResult currentForBuild = (IExecutionResult) executionResult
																	.getWorkingCopy();
															currentForBuild.setCurrentForBuild(false);
															TransactionUtils.saveItem(rSvc, currentForBuild);
	
															if (currentForBuild.isArchived()) {
																trsEventService.createItemDeletedEvent(
																		currentForBuild, processArea);
															} else {
																trsEventService.createItemModifiedEvent(
																		currentForBuild, processArea);
															}
														}
														// A non-null return here means the result was
														// already saved, so the save below is skipped.
														return (IExecutionResult) rSvc.saveItemInTxn(er);
													}
												}
	
												return null;
											}
										},
										projectAreaHandle,
										IExecutionResult.ITEM_TYPE.getName(),
										bucketLockString);
							}

							// Covers archiving, results without a build record, and unarchived
							// results that do not become current.
							if (erSavedHandle == null) {
								erSavedHandle = rSvc.saveItemInTxn(er);
							}

							// Runs after the save so the archived result is no longer a candidate
							// when a new current-for-build result is chosen.
							if (needToSetCurrentForBuildRecord) {
								((IExecutionResultService) getService(IExecutionResultService.class))
										.findAndUpdateCurrentForBuildAndTCER(
												(ITestcaseExecutionRecordHandle) er.getExecutionRecord(),
												buildRecH, er);
							}

							if (params.archive) {
								((IAuditEventService) getService(IAuditEventService.class)).createItemArchivedEvent(
										erSavedHandle, er.getName());
								IProcessAreaHandle processAreaHandle =  er.getProcessArea();
								trsEventService.createItemArchivedEvent(erSavedHandle, processAreaHandle);
								erSvc.createStepResultsEvent(er, true);
							}

							// get the execution record whose current result is this result
							ITestcaseExecutionRecord ewi = ewiService.findExecutionWorkitemsWithCurrentResult(er,
									true, projectArea);
							if (ewi != null) {
								// If this result was the execution record's current result, the
								// next latest result takes its place.
								IExecutionResult erLatest = erSvc.findNextLatestResultInTER(ewi, er, projectArea);
								IOptionRestService optSvc = (IOptionRestService) ExecutionResultRestService.this
										.getService(IOptionRestService.class);
								if (erLatest != null) {
									// point the execution record to the next latest result
									ewi = ((ITestcaseExecutionRecord) ewi.getWorkingCopy());
									ewi.setCurrentResult(erLatest);
									if (ExecutionRestServiceUtil.isAutomaticallyCalculateTimeSpentAfterTCERExecution(
											projectArea.getItemId(), optSvc)) {
										ewi.setTimeSpent(ExecutionRestServiceUtil.calculateTimeSpent(erLatest, rSvc));
									}
									ewiService.saveEWI(ewi);
								} else {
									if (ewi.getCurrentResult((IRepositoryItemService) ExecutionResultRestService.this
											.getService(IRepositoryItemService.class)) != null) {
										// no other result left, clear the current result
										ewi = ((ITestcaseExecutionRecord) ewi.getWorkingCopy());
										ewi.setCurrentResult(null);
										if (ExecutionRestServiceUtil
												.isAutomaticallyCalculateTimeSpentAfterTCERExecution(
														projectArea.getItemId(), optSvc)) {
											// With no result left, -1 is stored as the time spent
											// when automatic calculation is on.
											ewi.setTimeSpent(-1L);
										}
										ewiService.saveEWI(ewi);
									}
								}
							}
						} catch (StaleDataException e) {
							// A concurrent modification during save is reported through the shared
							// stale-data handling.
							processAndThrowStaleDataException(er, e);
						}
					}
					return null;
				}
			});
		}

		return modifiedArray[0];
	}

	/**
	 * Throws a {@link TeamRepositoryException} caused by a {@link LockException} if the
	 * {@link IExecutionResult} is locked, unless the target workflow state overrides the lock.
	 *
	 * @param projectArea project area to check lock on
	 * @param executionResult execution result to check lock on
	 * @param workflowStateId workflow state id for the save request
	 * @param isWorkflowStateOnlyModified flag for whether only state is being modified
	 * @throws TeamRepositoryException
	 */
	protected void assertArtifactLock(IProjectAreaHandle projectArea, IExecutionResult executionResult,
			String workflowStateId, boolean isWorkflowStateOnlyModified) throws TeamRepositoryException {
		final IWorkflowService.WorkflowType workflowType = ProcessWorkflowUtil.getWorkflowForItemType(executionResult.getItemType());

		boolean locked = getExecutionResultService().isLocked(executionResult, projectArea);

		if (locked) {
			StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getStateInfo(projectArea,
					workflowType.name(), workflowStateId);
			if (stateInfo != null && isOverrideLock(isWorkflowStateOnlyModified, stateInfo.getGroupInfo().getCategory())) {
				return;
			}

			LockException le = new LockException();

			IContributorHandle lockingUser = executionResult.getModifiedBy();

			if (lockingUser != null) {
				IContributor lockedBy = (IContributor) getItemService().fetchItem(lockingUser,
						IRepositoryItemService.COMPLETE);
				throw new TeamRepositoryException(com.ibm.rqm.process.deployment.internal.Messages.getClientString(
						"Planning_ArtifactLockedBy", new Object[] { lockedBy.getName() }), le);
			} else {
				throw new TeamRepositoryException(com.ibm.rqm.process.deployment.internal.Messages.getClientString(
						"Planning_ArtifactLocked"), le);
			}
		}
	}
}
