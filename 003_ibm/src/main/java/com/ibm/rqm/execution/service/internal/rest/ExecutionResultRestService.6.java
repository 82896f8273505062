package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * The REST service for the ExecutionResult Artifact.
 * 
 *
 */
@SuppressWarnings("restriction")
public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

	/**
	 * Fills mapTestScript with the execution script for each versioned script referenced by the
	 * results, keyed by the versioned script ID.
	 */
	private void updateTestScriptMap(HashMap<UUID, IExecutionScript> mapTestScript,
			IExecutionResult[] results) throws TeamRepositoryException {
		
		IExecutionResult executionResult;
		IVersionedExecutionScriptHandle vtsh;
		IVersionedExecutionScript vts;
		IExecutionScript testScript;

		HashMap<UUID, IItemHandle> vtsHandles = new HashMap<UUID, IItemHandle>();
		for (IExecutionResult result : results) {
		    executionResult = result;
		    vtsh = executionResult.getVScript();
			if (vtsh != null) {
				UUID uuid = vtsh.getItemId();
				// Already-mapped scripts are not fetched again, and the HashMap keeps one handle
				// per ID even when several results share a script.
				if (mapTestScript.containsKey(uuid) == false)
					vtsHandles.put(uuid, vtsh);
			}
		}

		if (vtsHandles.size() > 0) {
			IRepositoryItemService rSvc = getItemService();
			IExecutionScriptService testScriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);

			try {
				IItemHandle[] vtshs = vtsHandles.values().toArray(new IItemHandle[vtsHandles.size()]);
				IItem[] vtss = rSvc.fetchItems(vtshs, IRepositoryItemService.COMPLETE);

				for (int i = 0; i < vtss.length; i++) {
					try {
					    vts = (IVersionedExecutionScript) vtss[i];
						testScript = testScriptSvc.getExecutionScript(vts);
						// Fetched item i is stored under the ID of handle i, so the two arrays are
						// read at the same index.
						mapTestScript.put(vtshs[i].getItemId(), testScript);
					} catch (Exception e) {
						// scripts that cannot be resolved are left out of the map
						continue;
					}
				}
			} catch (Exception e) {
				// If the whole fetch fails, no scripts from this call are added, and results that
				// use them are summarized without a script.
				;
			}
		}
	}	

	/**
	 * Returns the value stored under the execution variable with this name, or null when the
	 * result has no variables or none match.
	 */
	private String getExecutionVariableValue(String variableName, IExecutionResult executionResult) throws TeamRepositoryException {
		List<IVariableNameHandle> execVarNames = executionResult.getExecutionVariableNames();

		if (execVarNames != null) {
			Iterator<IVariableNameHandle> iterVarNames = execVarNames.iterator();
			while (iterVarNames.hasNext()) {
				IVariableNameHandle varNameH = iterVarNames.next();
				IExecutionResultService execSvc = getService(IExecutionResultService.class);
				IVariableName varName = execSvc.fetchVariableName(varNameH);
				if (varName.getName().equals(variableName)) {
					// The value is kept as a medium string extension keyed by the variable name's
					// UUID, not by its display name.
					return executionResult.getMediumStringExtension(varNameH.getItemId().getUuidValue());
				}
			}
		}
		
		return null;
	}

	/**
	 * Fills mapExecutionResultState with the state item for each distinct state referenced by the
	 * results, fetching only states not yet in the map.
	 */
	private void updateExecutionResultMap(HashMap<UUID, IExecutionResultState> mapExecutionResultState, IExecutionResult[] results) throws TeamRepositoryException {

		HashMap<UUID, IItemHandle> stateHandles = new HashMap<UUID, IItemHandle>();
		for (IExecutionResult result : results) {
			IExecutionResultStateHandle stateHandle = result.getState();
			if (stateHandle != null) {
				UUID uuid = stateHandle.getItemId();
				if (mapExecutionResultState.containsKey(uuid) == false)
					stateHandles.put(uuid, stateHandle);
			}
		}

		if (stateHandles.size() > 0) {
			IItemHandle stateHandleArray[] = stateHandles.values().toArray(new IItemHandle[stateHandles.size()]);
			IRepositoryItemService rSvc = getItemService();
			IItem stateItems[] = rSvc.fetchItems(stateHandleArray, IRepositoryItemService.COMPLETE);
			for (int i = 0; i < stateItems.length; i++) {
				UUID uuid = stateHandleArray[i].getItemId();
				// State item i is stored under the ID of handle i, so the two arrays are read at
				// the same index.
				mapExecutionResultState.put(uuid, (IExecutionResultState)stateItems[i]);
			}

		}
	}

	/*
	 * 
	 * Converts each non-null IExecutionResult into an ExecutionResultDTO and, when requested
	 * in a PLE-enabled project with a configuration, adds the defect links found in the LinkIndex.
	 * */
	@Override
	public ExecutionResultDTO[] toDTO(IExecutionResult[] executionResults, ParamsToExecResultDTO params) throws TeamRepositoryException {

		// The project area is preferred, and the process area is used when no project area is
		// given; with neither, the PLE check is skipped and treated as disabled.
		String projectAreaUUID = params.projectArea != null ? params.projectArea : params.processArea;

		// This writes the PLE flag back into the caller's params, so the same object carries the
		// result to later steps and to anyone holding it.
		params.isPLEEnabledInProject = projectAreaUUID != null && this.isPLEMultiStreamEnabledInProject(projectAreaUUID);
		
		List<ExecutionResultDTO> dtos = new ArrayList<ExecutionResultDTO>();
		
		for (IExecutionResult executionResult : executionResults) {
			if (executionResult != null) {
				if (params.processArea == null) {
					// Only the first non-null result fills in a missing process area; every later
					// result and the project area handle built below reuse that value.
					params.processArea = executionResult.getProcessArea().getItemId().getUuidValue();
				}
			
				ExecutionResultDTO dto = executionResultToDTO(executionResult,  params);				
				dtos.add(dto);
			}
		}

		/* augment the DTO with any defect links from LinkIndex */
		if (params.resolveDefects) {
			// The link index is only queried for PLE projects that have a configuration and where
			// affectsTestResult is not stored as a local link; otherwise the DTOs are returned
			// without defects.
			if (params.isPLEEnabledInProject && params.gcConfigValue != null
					&& !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
				try {
					IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
					IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(IRQMLinkIndexService.class);
					List<String> targetURLsList = new ArrayList<String>();
					
					for (IExecutionResult executionResult : executionResults) {
						if (executionResult != null) {
							// Null results are skipped here exactly as in the DTO loop above, so
							// targetURLs[i] and dtos.get(i) refer to the same execution result.
							targetURLsList.add(URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle, executionResult).toString());
						}
					}
						
					String[] targetURLs = targetURLsList.toArray(new String[targetURLsList.size()]);
					
					ILinkIndexService.LinkQueryResults linkQueryResults = rqmLinkIndexService.queryForLinksToTarget(targetURLs, params.gcConfigValue,
							new String[] { "http://open-services.net/ns/cm#affectsTestResult" });

					Map<String, List<TestArtifactWorkItemDTO>> defectsDTOMap = new HashMap<String, List<TestArtifactWorkItemDTO>>();
					// Links are grouped by target URL so that one result with several defects gets
					// all of them, in query order.
					for (ILinkIndexService.LinkTriple remoteLink : linkQueryResults.links) {
						List<TestArtifactWorkItemDTO> defects = defectsDTOMap.get(remoteLink.targetURL);
						if (defects == null) {
							defects = new ArrayList<TestArtifactWorkItemDTO>();
							defectsDTOMap.put(remoteLink.targetURL, defects);
						}
						WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE
								.createWorkItemDTO();
						workItemDto.setItemId(remoteLink.sourceURL);
						TestArtifactWorkItemDTO defect = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
								.createTestArtifactWorkItemDTO();
						defect.setWorkItem(workItemDto);
						defect.setSection("SECTION NEEDED");
						defects.add(defect);
					}
					// at this point the order of the targetURIs list corresponds to the order of the array executionResults, so use the index of the 
					// target uri to get its corresponding exec result and create and add the collection of Defects
					for (int index = 0; index < targetURLs.length; index++) {
						// Targets with no affectsTestResult link have no map entry and their DTO
						// keeps its existing defects.
						List<TestArtifactWorkItemDTO> defects = defectsDTOMap.get(targetURLs[index]);
						if (defects != null) {
							dtos.get(index).getDefects().addAll(defects);
						}
					}
									
				} catch (TeamRepositoryException teamExp) {
					// A link index failure is logged and the DTOs built so far are still returned,
					// just without the added defects.
					log.error(teamExp.getMessage());
				}
			}
		}

		return dtos.toArray(new ExecutionResultDTO[dtos.size()]);
	}
	

	/*
	 * 
	 * Converts each non-null IExecutionResult into a minimal ExecutionResultDTO.
	 * 
	 * */
	@Override
	public ExecutionResultDTO[] toMinimalDTO(	
			IExecutionResult[] executionResults) throws TeamRepositoryException {
		List<ExecutionResultDTO> dtos = new ArrayList<ExecutionResultDTO>();
				
		for (IExecutionResult executionResult : executionResults) {
			if (executionResult != null) {				
				ExecutionResultDTO dto = executionResultToMinimalDTO(executionResult);				
				dtos.add(dto);
			}
		}
		return dtos.toArray(new ExecutionResultDTO[dtos.size()]);
	}
	
	@Override
	public ExecutionResultSummaryDTO[] toSummaryDTO(IExecutionResult[] executionResults, ParamsToExecResultDTO params) throws TeamRepositoryException {
		
		HashMap<UUID, ITestCase> mapTestCase = new HashMap<UUID, ITestCase>();
		HashMap<UUID, IExecutionScript> mapTestScript = new HashMap<UUID, IExecutionScript>();
		HashMap<UUID, IExecutionResultState> mapExecutionResultState = new HashMap<UUID, IExecutionResultState>();

		// chunk the actual updates of the maps to deal with updates to any one map which, all by itself, can exceed the max number of
		// objects for selects (e.g. 2048).
		final int MAX_ARRAY_SIZE = 2048;
		// Results are processed in chunks of at most 2048, so no single fetch gets more handles
		// than that; for 5000 results the chunks are 0-2048, 2048-4096 and 4096-5000.
		List<IExecutionResult> resultList = Arrays.asList(executionResults);
		int startIndex = 0;
		final int nResults = executionResults.length;
		while (startIndex < nResults) {
			int endIndex = Math.min(startIndex + MAX_ARRAY_SIZE, nResults);
			IExecutionResult[] resultChunk = resultList.subList(startIndex, endIndex).toArray(new IExecutionResult[endIndex
							- startIndex]);
			// Each update skips IDs already in its map, so items shared across chunks are fetched
			// once.
			updateTestCaseMap(mapTestCase, resultChunk);
			updateTestScriptMap(mapTestScript, resultChunk);
			updateExecutionResultMap(mapExecutionResultState, resultChunk);
			startIndex = endIndex;
		}
    
	    // Params are defaulted only after the maps are built, because the lookups above do not use
	    // them.
	    if (params == null){
	    	params = new ParamsToExecResultDTO();
	    }
	    
		List<ExecutionResultSummaryDTO> dtos = new ArrayList<ExecutionResultSummaryDTO>();
		for (IExecutionResult executionResult : executionResults) {
			// The summary DTOs keep the order of executionResults, which the link-index steps
			// below depend on.
			ExecutionResultSummaryDTO dto = executionResultToSummaryDTO(executionResult, mapTestCase, mapTestScript, mapExecutionResultState, params);
			dtos.add(dto);
		}
		
		log.debug("toSummaryDTO: execution results[" + executionResults.length + "] " + 
				"resolve defects[" + params.resolveDefects + "] isPLE[" + params.isPLEEnabledInProject + "] gcConfigValue[" + params.gcConfigValue + "]");
		
		// Defects and linked files come from the link index only for non-empty PLE projects with a
		// configuration where affectsTestResult is not a local link type.
		if (executionResults.length > 0 && params.isPLEEnabledInProject && params.gcConfigValue != null
				&& !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
			try {
				IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
				if (params.resolveDefects) { 
					augmentDTOsWithLinkIndexDefects(this, dtos, projectAreaHandle, params.gcConfigValue);
				}
				if (params.resolveLinkedFiles) {
					addLinkIndexLinksToDTO(params.processArea, params.gcConfigValue, executionResults, 
							null, dtos, "http://galbenia.net/ns/ccm#References");
				}
			} catch (TeamRepositoryException teamExp) {
				log.error(teamExp.getMessage());
			}
		}

		return dtos.toArray(new ExecutionResultSummaryDTO[dtos.size()]);
	}
	
	/**
	 * Returns, for each handle that has at least one affectsTestResult link in the given
	 * configuration, the defects pointing at it; handles with no links are absent from the map.
	 */
	public static Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> findLinkIndexDefects(
			AbstractService service, IExecutionResultHandle[] executionResults, 
			IProjectAreaHandle projectAreaHandle, String gcConfigValue) 
					throws TeamRepositoryException {
		IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) service.getService(IRQMLinkIndexService.class);
		String[] targetURLs = new String[executionResults.length];
		for (int i = 0; i < executionResults.length; i++) {
			// targetURLs[i] is built from executionResults[i], so the index maps a URL back to its
			// handle below.
			targetURLs[i] = URLUtil.toOslcURI(service.getPublicRepositoryURL(), projectAreaHandle, executionResults[i]).toString();
		}
		ILinkIndexService.LinkQueryResults linkQueryResults = rqmLinkIndexService
				.queryForLinksToTarget(targetURLs, gcConfigValue, new String[] { "http://open-services.net/ns/cm#affectsTestResult" });
		Map<String, Collection<TestArtifactWorkItemDTO>> linkDTOs = new HashMap<String, Collection<TestArtifactWorkItemDTO>>();
		for (ILinkIndexService.LinkTriple remoteLink : linkQueryResults.links) {
			Collection<TestArtifactWorkItemDTO> resultLinks = linkDTOs.get(remoteLink.targetURL);
			if (resultLinks == null) {
				resultLinks = new ArrayList<TestArtifactWorkItemDTO>();
				linkDTOs.put(remoteLink.targetURL, resultLinks);
			}
			WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE.createWorkItemDTO();
			workItemDto.setItemId(remoteLink.sourceURL);
			TestArtifactWorkItemDTO result = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestArtifactWorkItemDTO();
			result.setWorkItem(workItemDto);
			// The section is a fixed placeholder; only the work item URL comes from the link.
			result.setSection("SECTION NEEDED");
			resultLinks.add(result);
		}
		
		// at this point the order of the targetURIs list corresponds to the order of the array executionResults, so use the index of the 
		// target uri to get its corresponding exec result and create the map 
		Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> returnValue = new HashMap<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>>();
		for (int i = 0; i < targetURLs.length; i++) {
			// Only targets that actually had links are added, so a missing key means no defects.
			if (linkDTOs.containsKey(targetURLs[i])) {
				returnValue.put(executionResults[i], linkDTOs.get(targetURLs[i]));
			}
		}
		
		return returnValue;
		
	}
	
	public static void augmentDTOsWithLinkIndexDefects(AbstractService service, List<ExecutionResultSummaryDTO> dtos,
			IProjectAreaHandle projectAreaHandle, String gcConfigValue) throws TeamRepositoryException {
		IExecutionResultHandle[] executionResults = new IExecutionResultHandle[dtos.size()];
		for(int i = 0; i < dtos.size(); i++) {
			ExecutionResultSummaryDTO dto = dtos.get(i);
			// The DTO item ID is parsed as a UUID, so each DTO must carry a UUID-formatted item ID
			// or this throws.
			UUID itemId = UUID.valueOf(dto.getItemId());
			// The handle is created without a state ID; it only has to identify the result when
			// its OSLC URI is built.
			executionResults[i] = (IExecutionResultHandle) 
					com.ibm.rqm.execution.common.IExecutionResult.ITEM_TYPE.createItemHandle(itemId, null);
		}
		
		Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> defectsByResult = findLinkIndexDefects(service, executionResults, projectAreaHandle, gcConfigValue);

		// executionResults[i] was built from dtos.get(i), so the index pairs each handle with its
		// DTO.
		for (int i = 0; i < executionResults.length; ++i) {
			Collection<TestArtifactWorkItemDTO> links = defectsByResult.get(executionResults[i]);
			if (links != null) {
				final ExecutionResultSummaryDTO dto = dtos.get(i);
				dto.getDefects().addAll(links);
				// The count is recomputed from the whole defect list, so defects already on the
				// DTO are included.
				dto.setDefectCount(dto.getDefects().size());
			}
		}
	}
}
