package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestExecutionSuiteScriptElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.utils.ArtifactExternalIdConstraint;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * REST-side service that applies the parameters of a suite result request to an execution result
 * group and saves it.
 */
public class ExecutionResultGroupRestService extends ExecutionArtifactRestCommon implements IExecutionResultGroupRestService {

	/**
	 * Applies every set field of params to a working copy of the group and saves it once at the
	 * end. Creation-only fields (creator, suite execution record, originator, external id,
	 * inherited weight, default categories) are applied only when params.newExecutionResult is
	 * true. Any thrown TeamRepositoryException aborts before the save, so nothing is persisted.
	 */
	private IExecutionResultGroup modifyERG(IExecutionResultGroup executionResultGroup,
			ParamsPostExecResultGroup params) throws TeamRepositoryException {
		if (log.isTraceEnabled()) {
			log.trace("ENTRY:" + ExecutionResultGroupRestService.class + "modifyERG(" + executionResultGroup.getId() //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
					+ ", " + params + ", " + params.projectArea + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// All edits below go to this working copy, and the saved copy returned by the service
		// replaces it near the end.
		executionResultGroup = (IExecutionResultGroup) executionResultGroup.getWorkingCopy();

		ProcessAreaRepository repo = ProcessAreaRepository.make(getItemService());
		IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		IProjectAreaHandle projectArea = repo.readProjectAreaProperty(processContextHandle);
		// The group's current project area, compared against params.projectArea to allow a process
		// area change within the same project.
		IProjectAreaHandle ergProjectArea = repo.readProjectAreaProperty(executionResultGroup.getProcessArea());

		// Set the process area
		if (params.updateTeamArea && ((RestUtils.isParameterSet(params.teamArea)
				&& !RestUtils.sameUUID(executionResultGroup.getProcessArea().getItemId(),
						processContextHandle.getItemId().getUuidValue()))
				|| (!RestUtils.sameUUID(executionResultGroup.getProcessArea().getItemId(),
						processContextHandle.getItemId().getUuidValue())
					&& ergProjectArea.getItemId().getUuidValue().equals(params.projectArea)))) {
			// a team area is given and differs from the current one,
			// or the process context differs within the same project area
			executionResultGroup.setProcessArea(processContextHandle);
		}

		// Captured before setArchived so that an archived event is recorded only on a transition
		// from unarchived to archived.
		boolean wasUnarchived = !executionResultGroup.isArchived();
		executionResultGroup.setArchived(params.archive);

		ITestSuiteExecutionRecord tserWorkingCopy = null;

		// Set the fields only settable on creation
		// * Creator
		// * Test suite execution record
		// * Originator
		if (params.newExecutionResult) {
			if (RestUtils.isParameterSet(params.creatorId)) {
				executionResultGroup
						.setCreator((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.creatorId));
			} else {
				executionResultGroup.setCreator(getAuthenticatedContributor());
			}

			if (!RestUtils.isParameterSet(params.testSuiteItemId)) {
				throw new TeamRepositoryException(
						Messages.getClientString("TSERRS_SUITENOTPROVIDED")); //$NON-NLS-1$
			}

			// The suite execution record is required on creation and is fetched complete so the
			// group can point at it.
			ITestSuiteExecutionRecordHandle tserH = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE
					.createItemHandle(params.testSuiteItemId, null);

			tserWorkingCopy = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserH, IRepositoryItemService.COMPLETE)
					.getWorkingCopy();

			if (tserWorkingCopy == null) {
				throw new TeamRepositoryException(
						Messages.getClientString("Execution_TestSuiteExecutionRecordNotFound")); //$NON-NLS-1$
			}

			executionResultGroup.setExecutionRecord(tserWorkingCopy);
			executionResultGroup.setOriginator(getAuthenticatedContributor());
		}

		// The workflow state before any change, passed to autoLockIfNecessary to decide on locking
		// from the transition.
		String originalState = executionResultGroup.getWorkflowState();
		// Set the owner
		if (RestUtils.isParameterSet(params.ownerId)) {
			executionResultGroup.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, params.ownerId));
		} else if (executionResultGroup.getOwner() == null) {
			executionResultGroup.setOwner(getAuthenticatedContributor());
		}

		// A given element list fully replaces the existing elements; a list that is not set leaves
		// them untouched.
		if (RestUtils.isParameterSet(params.suiteElementsJsonString)) {
			ITestExecutionSuiteElement[] elements = fromJSONStringToSuiteElements(params.suiteElementsJsonString,
					projectArea);

			// Now we'll add the elements
			executionResultGroup.getElements().clear();
			executionResultGroup.getElements().addAll(Arrays.asList(elements));
		}

		if (RestUtils.isParameterSet(params.scriptElementJsonString)) {
			JSONArray jsArray = JSONUtil.toJSONArray(params.scriptElementJsonString);

			ITestExecutionSuiteScriptElement scriptElement = executionResultGroup.getScriptExecutionElement();
			if (scriptElement == null) {
				scriptElement = (ITestExecutionSuiteScriptElement) ITestExecutionSuiteScriptElement.HELPER_TYPE
						.createHelper();
				executionResultGroup.setScriptExecutionElement(scriptElement);
			}

			// When the array holds several entries, each overwrites the same single script
			// element, so the last entry's adapter and script win.
			for (Iterator<?> iterator = jsArray.iterator(); iterator.hasNext();) {
				JSONObject asJSON = (JSONObject) iterator.next();

				String adapterId = asJSON.get("adapterId") != null ? asJSON.get("adapterId").toString() : null; //$NON-NLS-1$ //$NON-NLS-2$
				String scriptid = asJSON.get("testScriptId") != null ? asJSON.get("testScriptId").toString() : null; //$NON-NLS-1$ //$NON-NLS-2$
				String scriptExternalId = asJSON.get("testScriptExternalId") != null //$NON-NLS-1$
						? asJSON.get("testScriptExternalId").toString() : null; //$NON-NLS-1$

				// Each entry needs a script id or an external id; an empty string counts as
				// missing.
				if (((scriptid == null) || (scriptid.length() == 0))
						&& ((scriptExternalId == null) || (scriptExternalId.length() == 0))) {
					throw new TeamRepositoryException(Messages.getClientString(
							"Execution_RestService_Common_5", new Object[] { "testScriptId" })); //$NON-NLS-1$ //$NON-NLS-2$
				}

				if (RestUtils.isParameterSet(adapterId)) {
					scriptElement.setAdapterId(Integer.valueOf(adapterId));
				}

				// The script id is tried first as a UUID; if UUID.valueOf rejects it, it is read
				// as a numeric id, and a non-numeric value then fails in Integer.valueOf.
				if (RestUtils.isParameterSet(scriptid)) {
					IVersionedExecutionScript vScript = null;
					try {
						IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE
								.createItemHandle(UUID.valueOf(scriptid), null);

						vScript = (IVersionedExecutionScript) getItemService().fetchItem(vScriptHandle, null);

					} catch (IllegalArgumentException e1) {
						// Not a UUID?  Assume it's an ID.

						vScript = ((IExecutionScriptService) getService(IExecutionScriptService.class))
								.findExecutionScriptWithIdAsVersionable(Integer.valueOf(scriptid), false, projectArea);
					}
					scriptElement.setVScript(vScript);
				} else if (RestUtils.isParameterSet(scriptExternalId)) {
					// Lookup by external id takes the first match, so an empty result array ends
					// in an ArrayIndexOutOfBoundsException.
					IVersionedExecutionScript[] scripts = ((IExecutionScriptService) getService(IExecutionScriptService.class))
							.findAllExecutionScriptByExternalId(scriptExternalId, false, projectArea);
					scriptElement.setVScript(scripts[0]);
				}
			}
		}

		if (executionResultGroup.getVTestPlan() == null) {
			// Set plan and phase when no plan is set yet
			setPlanAndPhase(executionResultGroup);
		}

		if (params.isSerialExecution != null) {
			executionResultGroup.setSequentialExecution(params.isSerialExecution);
		}
		// Pass-variables and halt-on-failure are only applied while sequential execution is on,
		// checked after any change to the serial flag just above.
		if (params.isPassVariables != null && executionResultGroup.isSequentialExecution()) {
			executionResultGroup.setPassVariables(params.isPassVariables);
		}
		if (params.isHaltOnFailure != null && executionResultGroup.isSequentialExecution()) {
			executionResultGroup.setHaltOnFailure(params.isHaltOnFailure);
		}
		if (params.startTime != null) {
			executionResultGroup.setStartTime(params.startTime);
		}
		if (RestUtils.isParameterSet(params.name)) {
			String trimmed = Util.trimToSmallString(params.name);
			// The name is trimmed to the small-string limit, and set only when it differs, to
			// avoid a spurious change.
			if (!trimmed.equals(executionResultGroup.getName())) {
				executionResultGroup.setName(trimmed);
			}
		}

		// external id can only be set on creation
		if (params.newExecutionResult && RestUtils.isParameterSet(params.externalId)) {

			// Captured for the anonymous constraint so the group's own item is excluded from the
			// duplicate search.
			final UUID itemId = executionResultGroup.getItemId();

			// set the external id
			ArtifactExternalIdConstraint ExecutionResultGroupExternalIdConstraint = new ArtifactExternalIdConstraint(
					rSvc, (ITransactionService) getService(ITransactionService.class),
					executionResultGroup.getItemType()) {
				@Override
				public String getExternalId(IItemHandle handle) throws TeamRepositoryException {
					IExecutionResultGroup duplicatedExecutionResultGroup = (IExecutionResultGroup) rSvc
							.fetchItem(handle, IRepositoryItemService.COMPLETE);

					return duplicatedExecutionResultGroup.getExternalId();
				}

				@Override
				public IItemHandle[] findInRepository(boolean includeArchived) throws TeamRepositoryException {
					return getExecutionResultGroupService().findDuplicateExecutionResultGroupsWithExternalIdInAllConfigurations(
							projectArea, itemId, params.externalId, false);
				}
			};

			// Throws when another group in any configuration of the project already holds the
			// external id, and otherwise returns the id to store.
			String externalId = ExecutionResultGroupExternalIdConstraint.assertExternalId(params.externalId);
			executionResultGroup.setExternalId(externalId);
		}

		// Repair an invalid workflow state before the requested state is applied
		fixupInvalidState(executionResultGroup, projectArea, IWorkflowService.WorkflowType.TESTSUITERESULT.name());

		if (params.workflowState != null) {
			setState(projectArea, executionResultGroup, params.workflowState,
					IWorkflowService.WorkflowType.TESTSUITERESULT, params.isWebUI);
		}

		autoLockIfNecessary(processContextHandle, executionResultGroup, originalState, params.workflowState,
				ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked());

		// An explicit weight wins; otherwise a new group copies the weight of the suite execution
		// record given by testSuiteItemId.
		if (params.weight != null) {
			executionResultGroup.setWeight(params.weight);
		} else if (params.newExecutionResult) {
			// Inherit the weight from the TSER

			ITestSuiteExecutionRecordHandle tserH = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE
					.createItemHandle(params.testSuiteItemId, null);

			ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserH,
					IRepositoryItemService.COMPLETE);

			executionResultGroup.setWeight(tser.getWeight());
		}

		// Set points
		boolean pointsProvided = ExecutionRestServiceUtil.validateAndSetPoints(executionResultGroup, params.pointsPassed,
				params.pointsFailed, params.pointsAttempted, params.pointsBlocked, params.pointsInconclusive,
				params.pointsPermFailed, params.pointsDeferred);

		if (params.customAttributesJson != null) {
			processCustomAttributes(executionResultGroup, params.customAttributesJson);
		}

		Map<String, IVariableValue> varMap = new HashMap<String, IVariableValue>();
		if (params.variableJson != null) {
			// With appendVariableMap false the incoming variables replace the existing ones; with
			// it true they are merged.
			ExecutionVariableUtil.fromJsonToVariableMap(!params.appendVariableMap, varMap, params.variableJson);

			ExecutionRestServiceUtil.updateVariablesInResult(executionResultGroup, !params.appendVariableMap, varMap,
					(IExecutionResultService) getService(IExecutionResultService.class), getItemService());
		}

		if (RestUtils.isParameterSet(params.addExecutionRequests)) {
			// Use the alternate field to find a suite element to match the request being added
			if (params.addRequestIndex != null && (params.addRequestIndex.length == params.addExecutionRequests.length)) {
				List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();

				int index = 0;
				// Each request is paired by position with the same position in addRequestIndex and
				// then matched to the element with that index, not by list position.
				for (int requestIndex : params.addRequestIndex) {
					IExecutionRequestHandle executionRequestHandle = (IExecutionRequestHandle) IExecutionRequest.ITEM_TYPE
							.createItemHandle(params.addExecutionRequests[index++], null);

					ITestExecutionSuiteElement element = helperFindElementForIndex(elements, requestIndex);
					if (element == null) {
						throw new TeamRepositoryException("Test Suite Result " //$NON-NLS-1$
								+ executionResultGroup.getName() + " does not contains step for index " + requestIndex //$NON-NLS-1$
								+ " , to add Step's execution request"); //$NON-NLS-1$
					}

					element.setRequest(executionRequestHandle);
				}
			}
			// Otherwise assign the requests in order to the elements that have none yet
			else {
				List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();

				int i = 0;

				// Elements that already have a request are skipped without consuming an entry, so
				// the i-th request goes to the i-th element still without one. Surplus requests
				// are ignored, and a null entry consumes its slot unassigned.
				for (ITestExecutionSuiteElement element : elements) {

					IExecutionRequestHandle requesttHandle = null;
					if (element.getRequest() != null) {
						continue;
					}

					if (params.addExecutionRequests != null && (i < params.addExecutionRequests.length)
							&& params.addExecutionRequests[i] != null) {
						requesttHandle = (IExecutionRequestHandle) IExecutionRequest.ITEM_TYPE
								.createItemHandle(params.addExecutionRequests[i], null);
						element.setRequest(requesttHandle);
					}
					i++;
				}
			}
		}

		// Add elements to match the results being added
		if (RestUtils.isParameterSet(params.addResultItemIds)) {
			UUID[] uuids = params.addResultItemIds;

			// Use the alternate field to find a suite element to match the result being added
			if (params.addResultIndex != null && (params.addResultIndex.length == params.addResultItemIds.length)) {
				List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();

				int index = 0;
				for (int resultIndex : params.addResultIndex) {
					IExecutionResultHandle resultHandle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE
							.createItemHandle(params.addResultItemIds[index++], null);

					ITestExecutionSuiteElement element = helperFindElementForIndex(elements, resultIndex);
					if (element == null) {
						throw new TeamRepositoryException("Test Suite Result " //$NON-NLS-1$
								+ executionResultGroup.getName() + " does not contains step for index " + resultIndex //$NON-NLS-1$
								+ " , to add Step's result"); //$NON-NLS-1$
					}

					element.setTaskResult(resultHandle);
				}
			} else if (params.addRequestIds != null && (params.addRequestIds.length == params.addResultItemIds.length)) {
				List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();

				int index = 0;
				for (int requestId : params.addRequestIds) {
					IExecutionResultHandle resultHandle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE
							.createItemHandle(params.addResultItemIds[index++], null);

					ITestExecutionSuiteElement element = helperFindElementForRequest(elements, requestId);
					if (element == null) {
						throw new TeamRepositoryException("Test Suite Result " //$NON-NLS-1$
								+ executionResultGroup.getName() + " does not contains step for request "
								+ requestId + " , to add Step's result"); //$NON-NLS-1$
					}

					element.setTaskResult(resultHandle);
				}
			} else {
				// Each result is fetched to learn its test case execution record, and is placed on
				// an element for that record.
				for (UUID resultItemId : uuids) {

					IExecutionResultHandle resultHandle = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE
							.createItemHandle(resultItemId, null);

					IExecutionResult result = (IExecutionResult) rSvc.fetchItem(resultHandle, null);
					ITestcaseExecutionRecordHandle terHandle = (ITestcaseExecutionRecordHandle) result.getExecutionRecord();

					List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();

					int rememberedIndex = -1;
					for (ITestExecutionSuiteElement element : elements) {

						IExecutionRecordHandle eRecord = element.getExecutionRecord();
						if (eRecord == null) {
							continue;
						}

						// The first matching element with no result takes the new one, and a match
						// already holding this result ends the search unchanged. If every match
						// holds another result, the last match is overwritten.
						if (eRecord.getItemId().equals(terHandle.getItemId())) {
							IExecutionTaskResultHandle existingResultH = element.getTaskResult();
							if (existingResultH == null) {
								element.setTaskResult(resultHandle);
								rememberedIndex = -1;
								break;
							} else if (existingResultH.sameItemId(resultHandle)) {
								rememberedIndex = -1;
								break;
							}
							rememberedIndex = element.getIndex();
						}
					}

					if (rememberedIndex != -1) {
						// This uses element.getIndex() as a list position, which assumes element
						// indexes equal their positions in the list.
						elements.get(rememberedIndex).setTaskResult(resultHandle);
					}
				}
			}
		}

		if (params.addReservationIndex != null && params.addReservationIndex.length > 0) {
			// we expect the same number of indexes and reservations
			List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();
			int index = 0;

			// addReservations is read in step with addReservationIndex, so it must be at least as
			// long as the index array.
			for (int reservationIndex : params.addReservationIndex) {
				ITestExecutionSuiteElement element = helperFindElementForIndex(elements, reservationIndex);

				if (element == null) {
					throw new TeamRepositoryException("Test Suite Result " //$NON-NLS-1$
							+ executionResultGroup.getName() + " does not contains step for index " + reservationIndex //$NON-NLS-1$
							+ " , to add Step's reservation"); //$NON-NLS-1$
				}

				UUID reservationUUID = params.addReservations[index++];

				ExecutionRestServiceUtil.addReservationsToTestExecutionSuiteElement(element, reservationUUID);
			}
		}

		// Update the end time
		IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
		// An end time of 0 means not ended yet, and only then does the rollup decide whether this
		// update ends the group.
		if (executionResultGroup.getEndTime() == 0) { // we were not ended before
			ExecutionRestServiceUtil.rollupStatePointsAndEndTimeForSuiteResult(rSvc, resultStateSvc,
					executionResultGroup, !pointsProvided); // not provided

			// A group that ends in this update gets an explicit end time if given, and has its
			// requests prepared for scrap only once.
			if (executionResultGroup.getEndTime() != 0) { // ended by this update
				if (params.endTime != null) {
					// an explicitly requested end time overrides the rolled up one
					executionResultGroup.setEndTime(params.endTime);
				}

				// The suite result is complete, prepare its requests for scrap
				prepareRequestsforScrap(executionResultGroup);
			}
		} else { // already ended
			if (params.endTime != null) {
				executionResultGroup.setEndTime(params.endTime);
			}

			// An already ended group is rolled up again only on request, and may then recompute
			// its end time after the explicit one was set.
			if (params.updateSuitePointAndVerdict) {
				// Roll up state and points again on request
				ExecutionRestServiceUtil.rollupStatePointsAndEndTimeForSuiteResult(rSvc, resultStateSvc,
						executionResultGroup, !pointsProvided); // not provided
			}
		}

		if (RestUtils.isParameterSet(params.state)) {
			// Pausing stamps the pause start. Leaving PAUSED adds the elapsed pause to the total
			// and clears the stamp. Example: duration 5000, paused at 10000, now 13000 gives 8000.
			// The getState check runs before setState so it sees the old state.
			if (params.state.equals(IExecutionResultStateService.DefaultExecutionState.PAUSED.getId())) {
				executionResultGroup.setPausedAtTime(System.currentTimeMillis());
			} else if (executionResultGroup.getState().equalsIgnoreCase(
					IExecutionResultStateService.DefaultExecutionState.PAUSED.getId())) {
				long lastPaused = executionResultGroup.getPausedAtTime();
				long curTime = System.currentTimeMillis();
				if (lastPaused > 0 && curTime > lastPaused) { // reset the paused at time
					long totalPausedTime = executionResultGroup.getPausedDuration() + (curTime - executionResultGroup.getPausedAtTime());
					executionResultGroup.setPausedDuration(totalPausedTime);
					executionResultGroup.setPausedAtTime(0);
				}
			}
			executionResultGroup.setState(params.state);
			// Any state other than IN_PROGRESS clears the pausing flag.
			if(!params.state.equals(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId())) {
				executionResultGroup.setPausing(false);
			}
		}

		// Removals run before additions, so a channel in both lists ends up present.
		if (RestUtils.isParameterSet(params.removeChannelItemIds)) {
			removeChannels(executionResultGroup, params.removeChannelItemIds);
		}
		if (RestUtils.isParameterSet(params.addChannelItemIds)) {
			addChannels(executionResultGroup, params.addChannelItemIds);
		}
		
		// The e-signature info is held outside the params. It is attached before the audit events
		// are created and then cleared with unSet, so it does not leak into a later request.
		ApprovalESignatureRecordsInfo eSignRecordinfo = ApprovalESignatureRecordsInfo.getInfo();
		if(eSignRecordinfo!=null) {
			executionResultGroup.addESignatureRecord(createESignatureRecord(eSignRecordinfo));
		}
		
		IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
		TestArtifactCommon.createAuditEvents(auditService, executionResultGroup, params.isWebUI);
		
		ApprovalESignatureRecordsInfo.unSet();
		
		IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);

		ILinkService linkService = (ILinkService) getService(ILinkService.class);

		IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(IBuildDefinitionService.class);

		// Set or remove the build record link
		if (RestUtils.isParameterSet(params.buildRecordItemId)) {
			IBuildRecordHandle buildRecordH = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE
					.createItemHandle(params.buildRecordItemId, null);
			ExecutionBuildInfoUtil.setExecutionResultGroupBuildRecordURILink(projectArea, rSvc, buildRecordH,
					executionResultGroup, auditService, internalOslcSvc, linkService, buildDefSvc,
					true);

			if (params.updateBuildInfoInER) {
				updateBuildRecordInER(executionResultGroup, buildRecordH);
			}
		} else if (params.removeBuildLink) {
			ExecutionBuildInfoUtil.setExecutionResultGroupBuildRecordURILink(projectArea, rSvc, null,
					executionResultGroup, auditService, internalOslcSvc, linkService, buildDefSvc, true);

			if (params.updateBuildInfoInER) {
				updateBuildRecordInER(executionResultGroup, null);
			}
		}

		IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);
		// Given categories replace the collection. Otherwise a new group gets defaults, and
		// required categories are checked except during execution updates.
		if (RestUtils.isParameterSet(params.categories)) {
			columnMapper.replaceCategoriesCollection(executionResultGroup,
					IColumnMappingService.ArtifactType.EXECUTIONRESULTGROUP, projectArea, params.categories,
					params.sortableCategories);
		} else {
			if (params.newExecutionResult) {
				columnMapper.setDefaultCategories(executionResultGroup,
						IColumnMappingService.ArtifactType.EXECUTIONRESULTGROUP, projectArea);
			}

			if (!params.isExecution) {
				columnMapper.assertRequiredCategoriesAreSet(executionResultGroup,
						IColumnMappingService.ArtifactType.EXECUTIONRESULTGROUP, projectArea);
			}
		}

		if (params.testCellItemId != null) {
			ResourceCollectionHandle testcellH = (ResourceCollectionHandle) ModeledItemTypes.COLLECTION_ITEM_TYPE
					.createItemHandle(params.testCellItemId, null);
			executionResultGroup.setTestCell(testcellH);
		}

		// finally save it all
		IExecutionResultGroupService ergSvc = (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
		// The saved copy replaces the working copy, so the archive check below sees the persisted
		// state.
		executionResultGroup = ergSvc.save(executionResultGroup);

		if (log.isTraceEnabled()) {
			log.trace("EXIT:" + ExecutionResultGroupRestService.class + "modifyERG()"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// record the archiving once the saved group is archived
		if (wasUnarchived && executionResultGroup.isArchived()) {
			((IAuditEventService) getService(IAuditEventService.class)).createItemArchivedEvent(executionResultGroup
					, executionResultGroup.getId() + " (" + executionResultGroup.getName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		return executionResultGroup;
	}
}
