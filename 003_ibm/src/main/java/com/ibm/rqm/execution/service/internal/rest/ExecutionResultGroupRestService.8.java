package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultGroupQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.web.rest.dto.AdapterRequestDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupDTO;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;

public class ExecutionResultGroupRestService extends ExecutionArtifactRestCommon implements IExecutionResultGroupRestService {

	public ExecutionResultGroupDTO postLockERG(final ParamsLock params) throws TeamRepositoryException {
		
		if (! RestUtils.isParameterSet(params.versionableItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[]{"versionableItemId"})); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		final List actions = new ArrayList();
		actions.add(params.lock ? "lock" : "unlock"); //$NON-NLS-1$ //$NON-NLS-2$
		
		final SaveOperationParameters<IExecutionResultGroup> saveParams = new SaveOperationParameters<IExecutionResultGroup>();
		
		saveParams.addAttribute("esignPassword", params.esignPassword); //$NON-NLS-1$
		saveParams.addAttribute("esignComment", params.esignComment); //$NON-NLS-1$
		saveParams.addAttribute("esignReason", params.esignReason); //$NON-NLS-1$
		
		final IRepositoryItemService itemSvc = getItemService();
		final IExecutionResultGroup ERG = (IExecutionResultGroup)itemSvc.fetchItem(getItemHandle(IExecutionResultGroup.ITEM_TYPE,
				params.versionableItemId), IRepositoryItemService.COMPLETE);
		
		IProcessAreaHandle processAreaHnadle = ERG.getProcessArea();
		// Reads the process area owning this result group, so the save is advised against that
		// area's process and not the caller's.
		IProcessArea processArea = ProcessAreaRepository.make(this.getItemService()).read(processAreaHnadle);
		final IServerProcess serverProcess = ((IProcessServerService)getService(IProcessServerService.class)).getServerProcess(processArea);

		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITERESULT.name()); //$NON-NLS-1$

		saveParams.addAttribute("state", ERG.getWorkflowState()); //$NON-NLS-1$

		saveParams.setItem(ERG);

		try {
			// The lock runs as an advisable "testsuitelog.save" operation so that preconditions
			// such as an e-signature check can veto it; a veto arrives as
			// TeamOperationCanceledException.
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.testsuitelog.save", saveParams, processArea) { //$NON-NLS-1$
				@Override
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
						throws TeamRepositoryException {

					// Locking an already locked group skips the save and returns the fetched item
					// unchanged. Unlocking is not short-circuited, so unlocking an unlocked group
					// still saves a new state.
					if (params.lock && ERG.isLocked()) {
						saveParams.setItem(ERG);
						return null;
					}
						
					final IExecutionResultGroup workingCopy = (IExecutionResultGroup)ERG.getWorkingCopy();
	
					workingCopy.setLocked(params.lock);
					
					// A signature record is added only when a password was supplied; a comment or
					// reason given without a password is not recorded as a signature.
					if (RestUtils.isParameterSet(params.esignPassword)) {
						workingCopy.addESignatureRecord(createESignatureRecord(params.esignAction, params.esignComment, params.esignReason));
					}
					
					// Audit events below are attached to the saved state returned here, not to the
					// working copy.
					final IExecutionResultGroup current = ((IExecutionResultGroupService)getService(IExecutionResultGroupService.class)).save(workingCopy);
					
					if (RestUtils.isParameterSet(params.esignPassword)) {
						if (RestUtils.isParameterSet(params.esignReason)) {
							((IAuditEventService)getService(IAuditEventService.class)).createSignatureEvent(current, params.esignReason);
						}
						if (RestUtils.isParameterSet(params.esignComment)) {
							((IAuditEventService)getService(IAuditEventService.class)).createSignatureEvent(current, params.esignComment);
						}
					}
	
					if (RestUtils.isParameterSet(params.comment)) {
						((IAuditEventService)getService(IAuditEventService.class)).createEvent(current, params.comment);
					}
	
					// The operation's result is passed out through saveParams, because run()
					// returns no value to the caller.
					saveParams.setItem(current);
	
					return null;
				}
	
				@Override
				public String[] getActions() throws TeamRepositoryException {
					return (String[])actions.toArray(new String[actions.size()]);
				}
			});
		} catch (TeamOperationCanceledException e) {
			// Turns a process veto into a TeamRepositoryException carrying the detailed report
			// message, so callers see a single exception type.
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}
		
		// After a veto the code above has already thrown, so this is the item that run() stored:
		// either the saved state or, for a group that was already locked, the fetched one.
		IExecutionResultGroup current = (IExecutionResultGroup) saveParams.getItem();
		
		return executionResultGroupToDTO(current, params);
	}

	/**
	 * Archived groups are excluded unless the caller asks for them; the original predicate is
	 * returned untouched when includeArchived is true.
	 */
	protected static IPredicate appendExcludePredicate(IPredicate predicate, boolean includeArchived) {
		if (!includeArchived) {
			IPredicate excludeArchivedPredicate = BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT.archived()._eq(false);
			return predicate._and(excludeArchivedPredicate);
		}
		return predicate;
	}
	
	/**
	 * Always throws. Given an exception, its message must name the current item and state ids, or
	 * the original exception is rethrown as is. With no exception, the ids come from the item and
	 * a new StaleDataException is built whose message names the last modifier and how long ago the
	 * change was made.
	 */
	private void processStaleDataException(IExecutionResultGroup item, StaleDataException e) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		UUID itemId, stateId;
		if (e != null) {
			itemId = parseItemId(e.getMessage());
			stateId = parseStateId(e.getMessage());
			// Without both ids the last modifier cannot be looked up, so the original exception is
			// passed on unchanged.
			if (itemId == null || stateId == null)
				throw e;
		} else {
			itemId = item.getItemId();
			stateId = CommonUtils.resolveStateId(item, rSvc);
		}
		/* get the mod time, and the contributor name */		
		IItemHandle itemHandle = item.getItemType().createItemHandle(itemId, stateId);
		IAuditable auditable = (IAuditable)rSvc.fetchState((IAuditableHandle)itemHandle, new String[] {IManagedItem.MODIFIED_BY_PROPERTY, IManagedItem.MODIFIED_PROPERTY});
		IContributor contributor = (IContributor)rSvc.fetchItem(auditable.getModifiedBy(), new String[] {IContributor.NAME_PROPERTY});
		String relativeTime = getRelativeTime(auditable.modified());
		
		String errMsg = Messages.getClientString("Execution_RestService_Common_4",  //$NON-NLS-1$
				new Object[]{
					contributor.getName(),
					relativeTime
				}
			);
		// An exception passed in keeps its own message; errMsg is used only when there is none.
		if (e == null) {
			e = new StaleDataException(errMsg);
		}
		
		throw new TeamRepositoryException(e);
	}
	
	private static enum ItemIdType {
		itemId,
		stateId
	}
	
	private static UUID parseStateId(String message) {
		return getResult(message, ItemIdType.stateId);
	}
	
	private static UUID parseItemId(String message) {
		return getResult(message, ItemIdType.itemId);
	}
	
	private static UUID getResult(String message, ItemIdType type) {
		// Captures the text inside "[UUID ...]" that follows the given id name after the word
		// "Current", up to the next "], ". The lazy ".*?" takes the first such match. Returns null
		// when no match is found.
		Pattern p = Pattern.compile("Current.*?" + type.name() + ":\\s\\[UUID\\s(.*?)\\],\\s"); //$NON-NLS-1$ //$NON-NLS-2$
		Matcher m = p.matcher(message);
		if (m.find()) {
			String uuid = m.group(1);
			return UUID.valueOf(uuid);
		} 
		return null;
	}
	/**
	 * Creates a relative time string.  If the amount of time elapsed is less than 1 min,
	 * a dedicated message is used.  If the amount of time is 1 minute exactly, another
	 * message is used (to allow proper pluralization)
	 * @param date date of the modification
	 * @return relative time string.
	 */
	private static String getRelativeTime(Date date) {
		long modified = date.getTime();
		long current = System.currentTimeMillis();
		
		// Integer division rounds down to whole minutes, so 59 seconds gives 0 and 119 seconds
		// gives 1.
		long minElapsed = (current - modified) / (60 * 1000);
		if (minElapsed == 0) {
			return Messages.getClientString("Execution_RestService_Common_1"); //$NON-NLS-1$
		} else if (minElapsed == 1) {
			return Messages.getClientString("Execution_RestService_Common_2"); //$NON-NLS-1$
		} else {
			return Messages.getClientString("Execution_RestService_Common_3", new Object[] {Long.valueOf(minElapsed)}); //$NON-NLS-1$
		}
	}
	
	public ITestExecutionSuiteElement[] fromJSONStringToSuiteElements(
			String suiteElementsJsonString, IProjectAreaHandle projectArea)
			throws TeamRepositoryException {
		
		JSONArray jsArray = (JSONArray) JSONUtil
				.toJSONArray(suiteElementsJsonString);
		List<ITestExecutionSuiteElement> testSuiteElements = new ArrayList<ITestExecutionSuiteElement>();
		// Elements whose execution record cannot be found come back as null and are dropped, so
		// the result may be shorter than the JSON array.
		for (Iterator iterator = jsArray.iterator(); iterator.hasNext();) {
			JSONObject testSuiteElement = (JSONObject) iterator.next();
			ITestExecutionSuiteElement element = testSuiteElementFromJSONObject(
					testSuiteElement, projectArea);
			if (element != null) {
				testSuiteElements.add(element);
			}
			

		}
		return testSuiteElements
				.toArray(new ITestExecutionSuiteElement[testSuiteElements.size()]);
		
	}

	/**
	 * Constructor for a test suite element from a JSON object, that was parsed
	 * from the JSON string that described a suite element.
	 * @param asJSON The JSON object that was parsed in from a JSON string that described the test suite element
	 * @param projectArea The project area
	 * @return Returns the suite element or null if not element was created from the JSON object
	 * @throws TeamRepositoryException
	 */
	private ITestExecutionSuiteElement testSuiteElementFromJSONObject(
			JSONObject asJSON, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		
		String adapterId = asJSON.get("adapterId") != null? asJSON.get("adapterId") //$NON-NLS-1$ //$NON-NLS-2$  
				.toString() : null;
		String elementIndex = asJSON.get("index") != null? asJSON.get("index") //$NON-NLS-1$  //$NON-NLS-2$
				.toString() : null;
		String execWorkItem = asJSON.get("workItemid") != null? (String) asJSON.get("workItemid") //$NON-NLS-1$ //$NON-NLS-2$
				.toString() : null;
		String scriptid = asJSON.get("testScriptId") != null? (String) asJSON.get("testScriptId") //$NON-NLS-1$  //$NON-NLS-2$
				.toString() : null;
		String execWorkItemExternalId = (asJSON.get("workItemExternalId")) != null? (String) asJSON.get("workItemExternalId") //$NON-NLS-1$  //$NON-NLS-2$
				.toString() : null;
		String scriptExternalId = (asJSON.get("testScriptExternalId")) != null? (String) asJSON.get("testScriptExternalId") //$NON-NLS-1$  //$NON-NLS-2$
				.toString() : null;
		
	
		// Either a work item id or an external work item id must be non-empty. Other fields may be
		// missing.
		if (!(execWorkItem != null &&  execWorkItem.length() != 0 || execWorkItemExternalId != null && execWorkItemExternalId.length() != 0) ) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_5",  //$NON-NLS-1$
					new Object[]{"workItemid"})); //$NON-NLS-1$
		}

		
		ITestExecutionSuiteElement env = (ITestExecutionSuiteElement) ITestExecutionSuiteElement.HELPER_TYPE.createHelper();
		
		if (RestUtils.isParameterSet(adapterId)) {
			// A non-numeric adapterId or index makes Integer parsing throw NumberFormatException.
			env.setAdapterId(Integer.valueOf(adapterId));
		}
		
		if (RestUtils.isParameterSet(elementIndex)) {
			env.setIndex(Integer.parseInt(elementIndex));
		}
		
		ITestcaseExecutionRecord ter = null;
		// The internal work item id is used first; the external id is consulted only when no
		// internal id is set.
		if (RestUtils.isParameterSet(execWorkItem)) {
			ter = ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class)).findExecutionWorkitemWithId(Integer.valueOf(execWorkItem), false, projectArea);
			env.setExecutionRecord(ter);
		} else {
			if (RestUtils.isParameterSet(execWorkItemExternalId)) {
				ter = ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class)).findExecutionWorkitemWithExternalId(execWorkItemExternalId, false, false, projectArea);
				env.setExecutionRecord(ter);
			}			
		}
		
		// The execution record was not found, so null is returned and the element is skipped by
		// the caller.
		if (ter == null) {
			 // Internal Error - the ER was not found in the DB
			return null;
		}
		
		
		if (RestUtils.isParameterSet(scriptid)) {
			IVersionedExecutionScript vScript = null;
			
		
			try {
				// testScriptId may be either a UUID or a numeric script id. If UUID parsing fails
				// with IllegalArgumentException, the value is looked up again as a numeric id.
				IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle)IVersionedExecutionScript.ITEM_TYPE.createItemHandle(UUID.valueOf(scriptid), null);
				vScript = (IVersionedExecutionScript) getItemService().fetchItem(vScriptHandle, null);
			}
			catch (IllegalArgumentException e) {
				vScript = ((IExecutionScriptService) getService(IExecutionScriptService.class)).findExecutionScriptWithIdAsVersionable(Integer.valueOf(scriptid), false, projectArea);
			}
			env.setVScript(vScript);
			
		} else if (RestUtils.isParameterSet(scriptExternalId)) {
			IVersionedExecutionScript[] scripts = ((IExecutionScriptService) getService(IExecutionScriptService.class)).findAllExecutionScriptByExternalId(scriptExternalId, false, projectArea);
			// When several scripts share the external id, only the first is used.
			env.setVScript(scripts[0]);
		}
		
		return env;
		
	}
	

	public AdapterRequestDTO[] getRequestUpdates(
			ParamsGetRequestUpdates params) throws TeamRepositoryException {
		
		Map<String,Boolean> evenSmallerCriteria = getMapFromJson(params.requestJsonString);
			

		if (RestUtils.isParameterSet(params.ergItemId)) {
			IExecutionResultGroupHandle ergHandle = (IExecutionResultGroupHandle) getItemHandle(IExecutionResultGroup.ITEM_TYPE, params.ergItemId, null);
			if (ergHandle != null) {
				IExecutionResultGroup erg = (IExecutionResultGroup) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ergHandle, IExecutionResultGroup.ELEMENT_PROFILE);
				List<IExecutionRequestHandle> requests = new ArrayList<IExecutionRequestHandle>(erg.getElements().size());
				Map<String,Integer> requestElementIndexMap = new HashMap<String,Integer>(requests.size());
				for (Iterator iterator = erg.getElements().iterator(); iterator.hasNext();) {
					ITestExecutionSuiteElement type = (ITestExecutionSuiteElement) iterator.next();
					if (type.getRequest() != null) {
						IExecutionRequestHandle requestHandle = type.getRequest();
						requests.add(requestHandle);
						// Maps each request's UUID to the index of its suite element, so the
						// returned DTOs, whose order may differ, can be matched back to elements.
						requestElementIndexMap.put(requestHandle.getItemId().getUuidValue(), type.getIndex()); 
					}
				}
				AdapterRequestDTO[] requestDTOs = ((IAdapterRequestRestService) getService(IAdapterRequestRestService.class)).getMinimalRequestDTO(requests.toArray(new IExecutionRequestHandle[requests.size()]), evenSmallerCriteria);
				
				// fill in elementIndex
				int lastElemIndex = 0;
				int haltIndex = 0;
				for (int i = 0; i < requestDTOs.length; i++) {
					Integer elementIndex = requestElementIndexMap.get(requestDTOs[i].getInternalId().getUuidValue());
					if (elementIndex != null) {
						requestDTOs[i].setSuiteElementIndex(elementIndex);
						// haltIndex ends at the DTO whose element index is highest. Index 0 never
						// wins, so if every index is 0 or below, haltIndex stays at 0. Example:
						// indexes 2, 5, 3 give haltIndex 1.
						if (elementIndex > lastElemIndex) {
							lastElemIndex = elementIndex;
							haltIndex = i;
						}
					}
				}
				
				// populate haltOnFailure
				if (erg.isHaltOnFailure() && haltIndex < requestDTOs.length) {
					requestDTOs[haltIndex].setHaltOnFailure(true);
				}
				
				return requestDTOs;
				
			}
		}
		
		return null;
	}

	
	@Override
	public void setPlanAndPhase(IExecutionResultGroup executionGroup) throws TeamRepositoryException {
		// A group that already has a test plan is left alone, so this method runs at most once per
		// group.
		if (executionGroup.getVTestPlan() != null) { //has this already been set
			return;
		}
		List<ITestExecutionSuiteElement> ergElements = executionGroup.getElements();
		IVersionedTestPlanHandle vTestPlanH = null;
		ITestPhaseHandle testPhaseH = null;
		for (ITestExecutionSuiteElement element : ergElements) {
		
			IExecutionRecordHandle eRecordH = element.getExecutionRecord();
			IExecutionRecord eRecord = (IExecutionRecord)getItemService().fetchItem(eRecordH, null);
			if (vTestPlanH == null) {
				// The first element's plan and phase are taken as the candidate, and every later
				// element is compared against them.
				vTestPlanH = eRecord.getTestPlan(); //first guess !
				testPhaseH = eRecord.getPhase();
			}
			
			// If any element has no plan, or a different plan, both plan and phase are left unset.
			if (eRecord.getTestPlan() == null || ! eRecord.getTestPlan().getItemId().equals(vTestPlanH.getItemId())) {
				vTestPlanH = null;
				testPhaseH = null;
				break; // test plans differ
			}
			
			// A missing phase on any element clears the phase but keeps the plan. Later elements
			// cannot set it again, because a null phase is never replaced.
			if (eRecord.getPhase() == null) {
				testPhaseH = null;
				continue;
			}
			
			if (testPhaseH != null && ! testPhaseH.getItemId().equals(eRecord.getPhase().getItemId())) {
				testPhaseH = null;
			}
			
		}
		
		if (vTestPlanH != null) {
			executionGroup.setVTestPlan(vTestPlanH);
			executionGroup.setPhase(testPhaseH);
			// The historical test plan is recorded only for new items, so an existing group keeps
			// the value it already has.
			if (executionGroup.isNewItem()) {
				IVersionedTestPlan vTestPlan = (IVersionedTestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestPlanH, null);
				ITestPlan testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(vTestPlan.getTestPlan(), null);
				executionGroup.setHistoricalTestPlan(testPlan);
			}
		}
			
		
		
		
	}

	/**
	 * Never throws on bad JSON. Parse errors are logged and an empty or partial map is returned.
	 * Values become true only for the text "true", ignoring case.
	 */
	private Map<String,Boolean> getMapFromJson(String jsonString) throws TeamRepositoryException {
	
		Map<String, Boolean> map = new HashMap<String, Boolean>();
		try {
			if (RestUtils.isParameterSet(jsonString)) {
				JSONObject object = JSONUtil.toJSONObject(jsonString);
				Set<String>keys = object.keySet();
				Collection<String>values = object.values();
				
				Iterator<String> keyIterator = keys.iterator();
				Iterator<String> valueIterator = values.iterator();
				
				// Keys and values are paired by walking both iterators in step, which relies on
				// keySet() and values() iterating in the same order.
				while (keyIterator.hasNext() && valueIterator.hasNext()) {
					String key = keyIterator.next().toString();
					Boolean value = Boolean.valueOf(valueIterator.next().toString());
					map.put(key, value);
				}
			}
		}
		catch (Exception e) {
			// fall through
			LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_GROUP_JSON_ERROR", new Object[] {jsonString}); //$NON-NLS-1$ //$NON-NLS-2$
			
		}
	
		
		
		return map;
	}
	
	public IExecutionResultGroupService getExecutionResultGroupService() {
		return (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
	}

	public IPagedSearchService getPagedSearchService() {
		return getExecutionResultGroupService();
	}

	public ICountSearchService getCountSearchService() {
		return getExecutionResultGroupService();
	}
}
