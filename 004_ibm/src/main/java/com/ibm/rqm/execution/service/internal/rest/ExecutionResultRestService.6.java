package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionResultStateHandle;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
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
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * REST service for executionResults.
 *
 */
public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

    public ExecutionResultDTO[] getExecutionResultDTOs(ParamsGetExecResult params) throws TeamRepositoryException {
        return toDTO(getExecutionResult(params), params);
    }

    public ExecutionResultSummaryDTO[] getExecutionResultSummaryDTOs(ParamsGetExecResult params)
            throws TeamRepositoryException {
        // Summaries never include archived results, whatever the caller asked for.
        params.includeArchived = false;
        return toSummaryDTO(getExecutionResult(params), params);
    }

    /**
     * Adds to mapTestCase the test cases for results whose versioned test case is not yet in the
     * map, using two batched fetches: versioned test cases first, then their test cases.
     */
    private void updateTestCaseMap(HashMap<UUID, ITestCase> mapTestCase, IExecutionResult[] results)
            throws TeamRepositoryException {
        HashMap<UUID, IItemHandle> vtcHandles = new HashMap<UUID, IItemHandle>();
        for (IExecutionResult er : results) {
            IVersionedTestCaseHandle vtch = er.getTestCase();
            // Results with no test case are left out, and a handle already in the map is not
            // fetched again.
            if (vtch != null && !mapTestCase.containsKey(vtch.getItemId())) {
                vtcHandles.put(vtch.getItemId(), vtch);
            }
        }
        if (vtcHandles.size() > 0) {
            IItemHandle[] vtchs = vtcHandles.values().toArray(new IItemHandle[vtcHandles.size()]);
            IItem[] vtcs = getItemService().fetchItems(vtchs, IRepositoryItemService.COMPLETE);
            List<IItemHandle> tcHandleList = new ArrayList<IItemHandle>();
            for (IItem item : vtcs) {
                // Items that could not be fetched come back as null and are skipped.
                if (item != null) {
                    IVersionedTestCase vtc = (IVersionedTestCase) item;
                    tcHandleList.add(vtc.getTestCase());
                }
            }
            if (tcHandleList.size() > 0) {
                IItemHandle[] tcHandles = tcHandleList.toArray(new IItemHandle[tcHandleList.size()]);
                IItem[] tcs = getItemService().fetchItems(tcHandles, IRepositoryItemService.COMPLETE);
                // test cases are keyed by the versioned test case id
                for (int i = 0; i < tcs.length; i++) {
                    // Test cases are stored under the versioned test case id, not the test case
                    // id, because summary building looks them up from the result's versioned
                    // handle.
                    mapTestCase.put(vtchs[i].getItemId(), (ITestCase) tcs[i]);
                }
            }
        }
    }

    /**
     * Adds to mapTestScript the execution scripts for results whose versioned script is not yet in
     * the map. Scripts are keyed by the versioned script id.
     */
    private void updateTestScriptMap(HashMap<UUID, IExecutionScript> mapTestScript, IExecutionResult[] results)
            throws TeamRepositoryException {
        HashMap<UUID, IItemHandle> vtsHandles = new HashMap<UUID, IItemHandle>();
        for (IExecutionResult er : results) {
            IVersionedExecutionScriptHandle vtsh = er.getVScript();
            if (vtsh != null) {
                UUID uuid = vtsh.getItemId();
                if (!mapTestScript.containsKey(uuid)) {
                    vtsHandles.put(uuid, vtsh);
                }
            }
        }
        if (vtsHandles.size() > 0) {
            IRepositoryItemService rSvc = getItemService();
            IExecutionScriptService esSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
            IItemHandle[] vtshs = vtsHandles.values().toArray(new IItemHandle[vtsHandles.size()]);
            // Failures are swallowed so that a missing or unreadable script leaves that entry out
            // of the map instead of failing the summary.
            try {
                IItem[] vtss = rSvc.fetchItems(vtshs, IRepositoryItemService.COMPLETE);
                int i = 0;
                for (IItem item : vtss) {
                    try {
                        IVersionedExecutionScript vts = (IVersionedExecutionScript) item;
                        IExecutionScript script = esSvc.getExecutionScript(vts);
                        // The position counter advances only after a script resolves, so it tracks
                        // successful entries.
                        mapTestScript.put(vtshs[i++].getItemId(), script);
                    } catch (Exception e) {
                        // scripts that cannot be resolved are skipped
                    }
                }
            } catch (Exception e) {
                // scripts that cannot be fetched are skipped
            }
        }
    }

    /**
     * Returns the value stored under the execution variable named variableName, or null when the
     * result has no variables or none has that name. The value is read from the medium string
     * extension keyed by the variable's item id.
     */
    private String getExecutionVariableValue(String variableName, IExecutionResult executionResult)
            throws TeamRepositoryException {
        List<IVariableNameHandle> execVarNames = executionResult.getExecutionVariableNames();
        if (execVarNames != null) {
            for (IVariableNameHandle varNameH : execVarNames) {
                // Each variable name is fetched one at a time until a match is found.
                IVariableName varName = ((IExecutionResultService) getService(IExecutionResultService.class))
                        .fetchVariableName(varNameH);
                if (varName.getName().equals(variableName)) {
                    return executionResult.getMediumStringExtension(varNameH.getItemId().getUuidValue());
                }
            }
        }
        return null;
    }

    /**
     * Adds to mapExecutionResultState the states of results whose state is not yet in the map,
     * using one batched fetch keyed by state id.
     */
    private void updateExecutionResultMap(HashMap<UUID, IExecutionResultState> mapExecutionResultState,
            IExecutionResult[] results) throws TeamRepositoryException {
        HashMap<UUID, IItemHandle> ersHandles = new HashMap<UUID, IItemHandle>();
        for (IExecutionResult er : results) {
            IExecutionResultStateHandle ersh = er.getState();
            if (ersh != null) {
                UUID uuid = ersh.getItemId();
                if (!mapExecutionResultState.containsKey(uuid)) {
                    ersHandles.put(uuid, ersh);
                }
            }
        }
        if (ersHandles.size() > 0) {
            IItemHandle[] ershs = ersHandles.values().toArray(new IItemHandle[ersHandles.size()]);
            IItem[] erss = getItemService().fetchItems(ershs, IRepositoryItemService.COMPLETE);
            for (int i = 0; i < erss.length; i++) {
                UUID uuid = ershs[i].getItemId();
                mapExecutionResultState.put(uuid, (IExecutionResultState) erss[i]);
            }
        }
    }

    /**
     * Builds a full DTO for every non-null result, then, for global configurations, adds defects
     * and test items found in the link index.
     */
    @Override
    public ExecutionResultDTO[] toDTO(IExecutionResult[] executionResults, ParamsToExecResultDTO params)
            throws TeamRepositoryException {
        String projectAreaUUID = (params.projectArea != null ? params.projectArea : params.processArea);
        // The multi-stream check runs only when a project or process area id was given; with
        // neither, no link index lookups happen below.
        params.isPLEEnabledInProject = (projectAreaUUID != null ? this.isPLEMultiStreamEnabledInProject(projectAreaUUID)
                : false);
        List<ExecutionResultDTO> dtos = new ArrayList<ExecutionResultDTO>();
        for (IExecutionResult executionResult : executionResults) {
            if (executionResult != null) {
                // When no process area is passed in, the first non-null result supplies it, and
                // that value is kept for the rest of the call, including the project area handle
                // used for OSLC URIs.
                if (params.processArea == null) {
                    params.processArea = executionResult.getProcessArea().getItemId().getUuidValue();
                }
                dtos.add(executionResultToDTO(executionResult, params));
            }
        }
        
        IQualityManagerConfigurationExecutionService qmceSvc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
        // Link index lookups need all of these: at least one result, a multi-stream project and a
        // global configuration URL. A local configuration skips every remote defect and test item
        // link.
        if (executionResults.length > 0 && params.isPLEEnabledInProject && params.gcConfigValue != null && qmceSvc.isGlobalConfigurationURL(params.gcConfigValue)) {
            try {
                IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
            	
				IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(
						IRQMLinkIndexService.class);
				List<String> targetURLsList = new ArrayList<>();
				for (IExecutionResult executionResult : executionResults) {
					if (null != executionResult) {
						// Target URLs are built in the same order as the DTOs so the link results
						// can be matched back by position.
						targetURLsList.add(URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle,
								executionResult).toString());
					}
				}
				String[] targetURLs = targetURLsList.toArray(new String[targetURLsList.size()]);

				// The link index is queried only when the link type is not stored locally; local
				// links are expected to be filled in while each DTO is built.
				if (params.resolveDefects && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
					ILinkIndexService.LinkQueryResults linkResults = rqmLinkIndexService.queryForLinksToTarget(
							targetURLs, params.gcConfigValue, new String[] { "http://open-services.net/ns/cm#affectsTestResult" });

					Map<String, List<TestArtifactWorkItemDTO>> defectsDTOMap = new HashMap<>();
					// Links are grouped by target URL, so one result with several incoming links
					// gets all of them, and a result with no link gets no entry.
					for (ILinkIndexService.LinkTriple remoteLink : linkResults.links) {
						List<TestArtifactWorkItemDTO> defects = defectsDTOMap.get(remoteLink.targetURL);

						if (defects == null) {
							defects = new ArrayList<>();
							defectsDTOMap.put(remoteLink.targetURL, defects);
						}

						WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE
								.createWorkItemDTO();
						// Only the source URL is known from the link index, so the work item DTO
						// carries that URL as its id and nothing else.
						workItemDto.setItemId(remoteLink.sourceURL);

						TestArtifactWorkItemDTO defect = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
								.createTestArtifactWorkItemDTO();
						defect.setWorkItem(workItemDto);

						// Placeholder section to conform to the schema.
						defect.setSection("SECTION NEEDED"); // $NON-NLS-1$
						defects.add(defect);
					}

					// The index into targetURLs is used as the index into dtos, so a URL is paired
					// with the DTO built in the same position; both lists skip null results in the
					// same order.
					for (int i = 0; i < targetURLs.length; ++i) {
						List<TestArtifactWorkItemDTO> defects = defectsDTOMap.get(targetURLs[i]);

						if (defects != null) {
							dtos.get(i).getDefects().addAll(defects);
						}
					}
				}

				// Same grouping as for defects, but for related test result links, which go into
				// the test items list.
				if (params.resolveTestItems && !LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult")) {
					ILinkIndexService.LinkQueryResults linkResults = rqmLinkIndexService.queryForLinksToTarget(
							targetURLs, params.gcConfigValue,
							new String[] { "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult" });
					Map<String, List<TestArtifactWorkItemDTO>> testItemsDTOMap = new HashMap<>();
					for (ILinkIndexService.LinkTriple remoteLink : linkResults.links) {
						List<TestArtifactWorkItemDTO> testItems = testItemsDTOMap.get(remoteLink.targetURL);

						if (testItems == null) {
							testItems = new ArrayList<>();
							testItemsDTOMap.put(remoteLink.targetURL, testItems);
						}

						WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE
								.createWorkItemDTO();
						workItemDto.setItemId(remoteLink.sourceURL);

						TestArtifactWorkItemDTO testItem = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
								.createTestArtifactWorkItemDTO();
						testItem.setWorkItem(workItemDto);

						// Placeholder section to conform to the schema.
						testItem.setSection("SECTION NEEDED");
						testItems.add(testItem);
					}

					for (int i = 0; i < targetURLs.length; ++i) {
						List<TestArtifactWorkItemDTO> testItems = testItemsDTOMap.get(targetURLs[i]);
						if (testItems != null) {
							dtos.get(i).getTestItems().addAll(testItems);
						}
					}
				}
			} catch (TeamRepositoryException teamExp) {
				log.error(teamExp.getMessage());
			}
        }

        return dtos.toArray(new ExecutionResultDTO[dtos.size()]);
    }

    /**
     * Builds minimal DTOs and skips null results; no linked data is resolved.
     */
    @Override
    public ExecutionResultDTO[] toMinimalDTO(IExecutionResult[] executionResults) throws TeamRepositoryException {
        List<ExecutionResultDTO> dtos = new ArrayList<ExecutionResultDTO>();
        for (IExecutionResult executionResult : executionResults) {
            if (executionResult != null) {
                dtos.add(executionResultToMinimalDTO(executionResult));
            }
        }
        return dtos.toArray(new ExecutionResultDTO[dtos.size()]);
    }

    /**
     * Builds summary DTOs after loading test cases, scripts and states in bulk, so each summary is
     * built from the maps without further fetches. A null params uses defaults.
     */
    @Override
    public ExecutionResultSummaryDTO[] toSummaryDTO(IExecutionResult[] executionResults, ParamsToExecResultDTO params)
            throws TeamRepositoryException {
        HashMap<UUID, ITestCase> mapTestCase = new HashMap<UUID, ITestCase>();
        HashMap<UUID, IExecutionScript> mapTestScript = new HashMap<UUID, IExecutionScript>();
        HashMap<UUID, IExecutionResultState> mapExecutionResultState = new HashMap<UUID, IExecutionResultState>();

        List<IExecutionResult> resultList = Arrays.asList(executionResults);
        int nResults = executionResults.length;
        for (int cursor = 0; cursor < nResults;) {
            // Results are processed in chunks of at most 2048 so each batched fetch stays bounded;
            // with 5000 results the chunks are 0-2048, 2048-4096 and 4096-5000. The maps carry
            // over between chunks, so an item fetched in an earlier chunk is not fetched again.
            int toIndex = Math.min((cursor + 2048), nResults);
            IExecutionResult[] resultChunk = resultList.subList(cursor, toIndex)
                    .toArray(new IExecutionResult[toIndex - cursor]);
            cursor = toIndex;

            updateTestCaseMap(mapTestCase, resultChunk);
            updateTestScriptMap(mapTestScript, resultChunk);
            updateExecutionResultMap(mapExecutionResultState, resultChunk);
        }

        if (params == null) {
            params = new ParamsToExecResultDTO();
        }

        List<ExecutionResultSummaryDTO> dtos = new ArrayList<ExecutionResultSummaryDTO>();
        // Unlike toDTO, null results are not skipped here, so the output has one entry per input.
        for (IExecutionResult executionResult : executionResults) {
            ExecutionResultSummaryDTO erDTO = executionResultToSummaryDTO(executionResult, mapTestCase, mapTestScript,
                    mapExecutionResultState, params);
            dtos.add(erDTO);
        }

        log.debug("toSummaryDTO: execution results[" + executionResults.length + "] resolve defects["
                + params.resolveDefects + "] isPLE[" + params.isPLEEnabledInProject + "] gcConfigValue["
                + params.gcConfigValue + "]");

        IQualityManagerConfigurationExecutionService qmceSvc = (IQualityManagerConfigurationExecutionService) getService(
                IQualityManagerConfigurationExecutionService.class);
        if (executionResults.length > 0 && params.isPLEEnabledInProject && params.gcConfigValue != null
                && qmceSvc.isGlobalConfigurationURL(params.gcConfigValue)) {
            try {
                IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
                if (params.resolveDefects
                        && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
                    // Defects are added by the shared helper; linked files below use the
                    // references link type.
                    augmentDTOsWithLinkIndexDefects(this, dtos, projectAreaHandle, params.gcConfigValue);
                }

                if (params.resolveLinkedFiles) {
                    addLinkIndexLinksToDTO(params.processArea, params.gcConfigValue, executionResults, null, dtos,
                            "http://galbenia.net/ns/ccm#References");
                }

				// Test item links are resolved here the same way as in toDTO, matched to summaries
				// by position.
				if (params.resolveTestItems && !LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult")) {
					IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(
							IRQMLinkIndexService.class);
					List<String> targetURLsList = new ArrayList<>();
					for (IExecutionResult executionResult : executionResults) {
						if (null != executionResult) {
							targetURLsList.add(URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle,
									executionResult).toString());
						}
					}
					String[] targetURLs = targetURLsList.toArray(new String[targetURLsList.size()]);
					ILinkIndexService.LinkQueryResults linkResults = rqmLinkIndexService.queryForLinksToTarget(
							targetURLs, params.gcConfigValue,
							new String[] { "http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult" });
					Map<String, List<TestArtifactWorkItemDTO>> testItemsDTOMap = new HashMap<>();
					for (ILinkIndexService.LinkTriple remoteLink : linkResults.links) {
						List<TestArtifactWorkItemDTO> testItems = testItemsDTOMap.get(remoteLink.targetURL);

						if (testItems == null) {
							testItems = new ArrayList<>();
							testItemsDTOMap.put(remoteLink.targetURL, testItems);
						}

						WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE
								.createWorkItemDTO();
						workItemDto.setItemId(remoteLink.sourceURL);

						TestArtifactWorkItemDTO testItem = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
								.createTestArtifactWorkItemDTO();
						testItem.setWorkItem(workItemDto);

						// Placeholder section to conform to the schema.
						testItem.setSection("SECTION NEEDED");
						testItems.add(testItem);
					}

					for (int i = 0; i < targetURLs.length; ++i) {
						List<TestArtifactWorkItemDTO> testItems = testItemsDTOMap.get(targetURLs[i]);
						if (testItems != null) {
							dtos.get(i).getTestItems().addAll(testItems);
						}
					}
				}
            } catch (TeamRepositoryException teamExp) {
                log.error(teamExp.getMessage());
            }
        }
		return dtos.toArray(new ExecutionResultSummaryDTO[dtos.size()]);
	}

}
