package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.integration.common.LockException;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.planning.service.internal.utils.ProcessWorkflowUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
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
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.IProgressMonitor;

public class ExecutionResultRestService extends TestArtifactCountRestCommon
		implements IExecutionResultRestService {

	/**
	 * Converts each element of the JSON array, in order, into an element result; an empty array
	 * yields an empty array.
	 */
	private IExecutionElementResult[] fromJSONString(IRepositoryItemService rSvc, final String jsonString,
													 boolean saveElements, IExecutionResult executionResult) throws TeamRepositoryException {
		JSONArray jsArray = JSONUtil.toJSONArray(jsonString);
		List<IExecutionElementResult> elements = new ArrayList<IExecutionElementResult>();
		ListIterator<JSONObject> jsIt = jsArray.listIterator();

		while (jsIt.hasNext()) {
			elements.add(fromJSONObject(rSvc, jsIt.next(), saveElements, executionResult));
		}

		return elements.toArray(new IExecutionElementResult[elements.size()]);
	}

	private IPropertyEntry fromJSONPropObject(JSONObject asJSON) throws TeamRepositoryException {

		// Accepts either propertyName/propertyValue or the plain key/value names; the prefixed
		// form takes precedence when both are present.
		String name = asJSON.get("propertyName") != null ? asJSON.get("propertyName").toString() : null;
		if (name == null) {
			Object key = asJSON.get("key");
			name = key != null ? key.toString() : null;
		}
		String value = asJSON.get("propertyValue") != null ? asJSON.get("propertyValue")
				.toString() : null;
		if (value == null) {
			Object plainValue = asJSON.get("value");
			value = plainValue != null ? plainValue.toString() : null;
		}
		String type = asJSON.get("propertyType") != null ? asJSON.get("propertyType")
				.toString() : null;
		// This fallback reads the same propertyType field again, so type stays null when that
		// field is missing; type is not required.
		if (type == null)
			type = asJSON.get("propertyType") != null ? asJSON.get("propertyType").toString()
					: null;

		// Name and value must be non-empty, otherwise the entry is rejected with an error naming
		// the missing field.
		if (name == null || name.length() == 0)
			throw new TeamRepositoryException(Messages.getClientString(
					"Execution_RestService_Common_5", new Object[] { "propertyName" }));
		if (value == null || value.length() == 0)
			throw new TeamRepositoryException(Messages.getClientString(
					"Execution_RestService_Common_5", new Object[] { "propertyValue" }));

		IPropertyEntry propertyEntry = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
		propertyEntry.setKey(name);
		propertyEntry.setValue(value);
		propertyEntry.setPropertyType(type);

		return propertyEntry;
	}

	/**
	 * Parses a JSON array of property objects; any entry lacking a name or value fails the whole
	 * list.
	 */
	private List<IPropertyEntry> fromJSONStringToProperties(final String jsonString)
			throws TeamRepositoryException {
		JSONArray jsArray = JSONUtil.toJSONArray(jsonString);
		List<IPropertyEntry> props = new ArrayList<IPropertyEntry>();
		ListIterator<JSONObject> jsIt = jsArray.listIterator();

		while (jsIt.hasNext()) {
			IPropertyEntry prop = fromJSONPropObject(jsIt.next());
			props.add(prop);
		}

		return props;
	}

	// archive
	@Override
	public int postArchiveER(final IExecutionResultRestService.ParamsArchive params)
			throws TeamRepositoryException {

		final IRepositoryItemService rSvc = getItemService();
		final IAttachmentRestService attachmentService = (IAttachmentRestService) getService(IAttachmentRestService.class);
		final IAuditEventService auditEventService = (IAuditEventService) getService(IAuditEventService.class);
		final IContentService contentService = (IContentService) getService(IContentService.class);
		final IQueryService queryService = (IQueryService) getService(IQueryService.class);
		final IQualityManagerConfigurationExecutionService qualityManagerConfigurationExecutionService = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);

		// Check that the request is valid
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processArea = (IProcessArea) rSvc.fetchItem(processAreaHandle,
				new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
		final IProjectAreaHandle projectArea = processArea.getProjectArea();

		// The active configuration and component are fetched only for this debug message; a
		// failure to fetch the configuration is ignored so logging never affects the request.
		if (log.isDebugEnabled()) {
			UUID configurationUuid = null;
			UUID componentUuid = null;
			IConfigurationHandle configurationHandle = qualityManagerConfigurationExecutionService
					.getActiveConfiguration();
			if (configurationHandle != null) {
				configurationUuid = configurationHandle.getItemId();
				try {
					IConfiguration configuration = (IConfiguration) rSvc.fetchItem(
							configurationHandle, IRepositoryItemService.COMPLETE);
					IComponentHandle componentHandle = configuration.getComponent();
					if (componentHandle != null)
						componentUuid = componentHandle.getItemId();
				} catch (TeamRepositoryException e) {
				}
			}
			log.debug(new StringBuilder()
					.append(params.archive ? "Archiving" : "Unarchiving")
					.append(" the following com.ibm.rqm.execution.common.IExecutionResult")
					.append((RestUtils.isParameterSet(params.uuids) && params.uuids.length == 1) ? ""
							: "s").append(" in project area ")
					.append(StringUtils.serialize(projectArea.getItemId())).append(" (component: ")
					.append(StringUtils.serialize(componentUuid)).append(", configuration: ")
					.append(StringUtils.serialize(configurationUuid)).append("): ")
					.append((!RestUtils.isParameterSet(params.uuid_er) || RestUtils
							.isParameterSet(params.uuids)) ?
							// multiple

							new StringBuilder().append(StringUtils.serialize(params.uuids))
									.append(" (states: ")
									.append(StringUtils.serialize(params.stateIds)).append(")")
									.toString() :

							// single
							new StringBuilder().append(StringUtils.serialize(params.uuid_er))
									.append(" (state: ")
									.append(StringUtils.serialize(params.resultStateId))
									.append(")").toString()).toString());
		}

		// Check permission
		IPermissionService permSvc = (IPermissionService) getService(IPermissionService.class);
		// Archiving and unarchiving both need the archive action of the execution result save
		// operation in the request's process area.
		permSvc.assertPermissionProcessAreaHandle(processAreaHandle,
				"com.ibm.rqm.execution.result.save", "archive");

		// Get all uuids and/or handles in parameter (single or multiple uuid)
		boolean multiple = RestUtils.isParameterSet(params.uuids);
		// A one-element array lets the transaction runnables increment a shared counter, since
		// captured locals must be effectively final.
		final int[] modifiedArray = { 0 };

		int nUuids = multiple ? params.uuids.length : 1;
		final IItemHandle[] handles = new IItemHandle[nUuids];
		// The uuids list wins over uuid_er whenever it is set; uuid_er alone is used only when
		// uuids is absent.
		if (!RestUtils.isParameterSet(params.uuid_er) || multiple) {
			// State ids are applied only when their count matches the uuids count exactly;
			// otherwise every handle is built with a null state id. For example, three uuids with
			// two state ids gives no state ids at all.
			boolean hasStateIds = params.stateIds != null
					&& params.stateIds.length == params.uuids.length;
			for (int i = 0; i < nUuids; i++) {
				String uuid = params.uuids[i];
				String stateId = hasStateIds ? params.stateIds[i] : null;
				handles[i] = getItemHandle(IExecutionResult.ITEM_TYPE, uuid, stateId);
			}
		} else { // single uuid
			String uuid = params.uuid_er;
			String stateId = params.resultStateId;
			handles[0] = getItemHandle(IExecutionResult.ITEM_TYPE, uuid, stateId);
		}

		// Retrieve the items
		final IExecutionResultService erSvc = getExecutionResultService();
		final ITestcaseExecutionRecordService ewiService = (ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class);
		final ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
		IItem[] items = fetchItemsBulk(handles);

		// Each result is archived in its own transaction, so a failure on one item stops the loop
		// but leaves earlier items already saved.
		for (int i = 0; i < items.length; i++) {
			final IItem item = items[i];
			transactionService.runInTransaction(false, new ITransactionRunnable<IExecutionResult>() {

				@Override
				public IExecutionResult run() throws TeamRepositoryException {

					IExecutionResult er = (IExecutionResult) item;

					IProcessArea erProcessArea = (IProcessArea) getItemService().fetchItem(
							er.getProcessArea(),
							new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea()
									.getName() });

					// The execution result must belong to the project area named in the request; a
					// mismatch fails the whole transaction for this item before anything is
					// changed.
					if (!erProcessArea.getProjectArea().getItemId().getUuidValue()
							.equals(params.projectArea))
						throw new TeamRepositoryException(Messages
								.getClientString("Execution_RestService_Common_6"));

					// Items already in the requested archived state are skipped without a lock
					// check or save, so they do not count toward the returned number of modified
					// results.
					if (params.archive != er.isArchived()) {

						// Check lock before changing the archived flag
						AutoLockUtil.assertItemNotLocked(er, rSvc);

						// Counted before the advisors and save run, so a later failure in this
						// transaction still leaves the counter raised for this item.
						modifiedArray[0]++;

						// Update item
						er = (IExecutionResult) er.getWorkingCopy();

						// Resolve the result review work item, if any
						TestArtifactCommon.resolveReviewWorkItem(ExecutionResultRestService.this,
								er, "com.ibm.rqm.process.linktype.testcaseResultApproval");

						// When archiving, run the save operation advisors with the archive action
						if (params.archive) {
							SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
							String state = er.getWorkflowState();
							IProjectAreaHandle projectAreaHandle = erProcessArea.getProjectArea();
							// A result whose workflow state is no longer defined for the project
							// would be rejected by the advisors, so the initial state of the test
							// case result workflow is passed instead; the item's own state is not
							// changed here.
							if (!((IWorkflowService) getService(IWorkflowService.class))
									.isValidState(projectAreaHandle,
											IWorkflowService.WorkflowType.TESTCASERESULT.name(), state)) {
								// state no longer valid, reset it to initial state
								StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class))
										.getInitialStateInfo(projectAreaHandle,
												IWorkflowService.WorkflowType.TESTCASERESULT.name());
								state = stateInfo.getId();
							}
							saveParams.addAttribute("state", state);
							saveParams.addAttribute("workflowType",
									IWorkflowService.WorkflowType.TESTCASERESULT.name());

							IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class))
									.getServerProcess(erProcessArea);
							final List<String> actions = new ArrayList<String>();
							actions.add("archive");
							try {
								// The operation body does nothing; the call exists only so that
								// preconditions configured for the save operation can veto the
								// archive action.
								serverProcess.adviseAndExecute(
										new AdvisableOperation(
												"com.ibm.rqm.execution.result.save",
												saveParams, erProcessArea) {
											@Override
											public IOperationReport run(
													IBehaviorConfiguration configuration,
													IProgressMonitor monitor)
													throws TeamRepositoryException {
												return null;
											}

											@Override
											public String[] getActions()
													throws TeamRepositoryException {
												return actions.toArray(new String[actions.size()]);
											}
										});
							} catch (TeamOperationCanceledException e) {
								IOperationReport report = e.getReport();
								String message = ProcessUtil
										.getDetailedErrorMessageFromOperationReport(report);
								throw new TeamRepositoryException(message, e);
							}
						}

						er.setArchived(params.archive);

						// Save
						try {
							// If the execution state is In Progress, cancel the execution request
							// and update the status to 'Inconclusive'
							if (params.archive && (er.getState() != null)) {
								IExecutionResultState state = (IExecutionResultState) getItemService()
										.fetchItem(er.getState(), IRepositoryItemService.COMPLETE);
								if (state != null
										&& IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS
												.getId().equals((state.getId()))) {

									IProcessArea stateProcessArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class))
											.fetchItem(
													er.getProcessArea(),
													new String[] { ProcessPackage.eINSTANCE
															.getProcessArea_ProjectArea().getName() });

									IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class))
											.findExecutionRequestByTerResult(
													stateProcessArea.getProjectArea(), er);
									if (request != null) {
										ITestcaseExecutionRecordRestService.ParametersCancelExecution cancelParams = new ITestcaseExecutionRecordRestService.ParametersCancelExecution();

										// Check team area if context is team area
										UUID processAreaItemId = stateProcessArea.getItemId();
										if (ProcessUtil.isTeamArea(rSvc, processAreaItemId)) {
											cancelParams.teamArea = processAreaItemId
													.getUuidValue();
										}

										cancelParams.projectArea = stateProcessArea
												.getProjectArea().getItemId().getUuidValue();
										cancelParams.resultItemId = er.getItemId();
										// The result state is set here instead of by the cancel
										// call, so it can be saved together with the archived flag
										// in one save.
										cancelParams.updateResultState = false;
										int updatedRequests = postCancelExecution(cancelParams);
										// The state becomes Inconclusive only if at least one
										// request was actually cancelled; if none was, the In
										// Progress state is kept.
										if (updatedRequests > 0) {
											IExecutionResultState inconclusiveResultState = ((IExecutionResultStateService) getService(IExecutionResultStateService.class))
													.findStateById(
															IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE
																	.getId(), projectArea);
											er.setState(inconclusiveResultState);
										}
									}
								}
							}

							// Archived flag, state and working copy changes are persisted in a
							// single save inside the current transaction.
							IItemHandle erSavedHandle = rSvc.saveItemInTxn(er);

							if (params.archive) {
								((IAuditEventService) getService(IAuditEventService.class))
										.createItemArchivedEvent(erSavedHandle, er.getName());
								ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);
								IProcessAreaHandle processAreaHandle = er.getProcessArea();
								trsEventService.createItemArchivedEvent(erSavedHandle,
										processAreaHandle);
								erSvc.createStepResultsEvent(er, true);
							}

							// If an execution record points at this result as its current one, it
							// is moved to the next latest result, or cleared when no other result
							// exists and a current result is still set.
							ITestcaseExecutionRecord ewi = ewiService
									.findExecutionWorkitemsWithCurrentResult(er, true, projectArea);
							if (ewi != null) {
								IExecutionResult erLatest = erSvc.findNextLatestResultInTER(ewi,
										er, projectArea);
								if (erLatest != null) {
									ewi = (ITestcaseExecutionRecord) ewi.getWorkingCopy();
									ewi.setCurrentResult(erLatest);
									ewiService.saveEWI(ewi);
								} else if (ewi
										.getCurrentResult((IRepositoryItemService) getService(IRepositoryItemService.class)) != null) {
									ewi = (ITestcaseExecutionRecord) ewi.getWorkingCopy();
									ewi.setCurrentResult(null);
									ewiService.saveEWI(ewi);
								}
							}

						} catch (StaleDataException e) {
							// The result was modified concurrently
							processAndThrowStaleDataException(er, e);
						}
					}
					return null;
				}
			}); // end runInTransaction
		} // end for

		return modifiedArray[0];
	}

	protected void assertArtifactLock(IProjectAreaHandle projectArea,
			IExecutionResult executionResult, String workflowStateId,
			boolean isWorkflowStateOnlyModified) throws TeamRepositoryException {

		IWorkflowService.WorkflowType workflowType = ProcessWorkflowUtil.getWorkflowForItemType(executionResult
				.getItemType());
		// Check if the artifact is locked
		boolean locked = getExecutionResultService().isLocked(executionResult, projectArea);
		// A locked result may still be changed when the target workflow state's group category
		// allows overriding the lock for this kind of modification.
		if (locked) {
			StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class))
					.getStateInfo(projectArea, workflowType.name(), workflowStateId);
			if (stateInfo != null
					&& isOverrideLock(isWorkflowStateOnlyModified, stateInfo.getGroupInfo()
							.getCategory())) {
				return;
			}

			LockException le = new LockException();
			// Get last modified user
			IContributorHandle lockingUser = executionResult.getModifiedBy();
			if (lockingUser != null) {
				// Get contributor to display full name if possible
				IContributor lockedBy = (IContributor) getItemService().fetchItem(lockingUser,
						IRepositoryItemService.COMPLETE);
				throw new TeamRepositoryException(
						com.ibm.rqm.process.deployment.internal.Messages.getClientString(
								"Planning_ArtifactLockedBy",
								new Object[] { lockedBy.getName() }), le);
			} else {
				throw new TeamRepositoryException(
						com.ibm.rqm.process.deployment.internal.Messages
								.getClientString("Planning_ArtifactLocked"), le);
			}
		}
	}

	private void archiveStepOwnedAttachments(IRepositoryItemService rSvc,
			IAttachmentRestService attachmentSvc, IAuditEventService auditSvc,
			IContentService contentSvc, IQueryService querySvc, IExecutionResult erWorkingCopy)
			throws TeamRepositoryException {
		// Archives the content of every attachment owned by the result's steps, then records one
		// audit event on the result giving the number of attachments archived, even when that
		// number is zero.
		Collection<IAttachmentHandle> attachmentHandles = findStepOwnedAttachments(rSvc,
				attachmentSvc, contentSvc, querySvc, erWorkingCopy).values();
		for (IAttachmentHandle attachmentHandle : attachmentHandles) {
			IAttachment attachment = (IAttachment) rSvc.fetchItem(attachmentHandle,
					IRepositoryItemService.COMPLETE);
			// Update item
			IAttachment workingCopy = (IAttachment) attachment.getWorkingCopy();
			// Call API to archive attachment content
			attachmentSvc.archive(workingCopy);
		}
		// Create an audit trail event for the execution result
		auditSvc.createItemArchivedEvent(erWorkingCopy, Messages.getClientString(
				"ExecutionResultRestService.5", new Object[] { attachmentHandles.size() }));
	}

}
