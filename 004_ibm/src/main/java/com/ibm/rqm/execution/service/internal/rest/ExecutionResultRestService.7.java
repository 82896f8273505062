package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

    /**
     * Returns a map from each execution result to the defects that link to it through the link
     * index. The map is empty when the configuration is not a global configuration or nothing
     * links in.
     */
    public static Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> findLinkIndexDefects(AbstractService service,
            IExecutionResultHandle[] executionResults, IProjectAreaHandle projectAreaHandle, String gcConfigValue)
            throws TeamRepositoryException {
        Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> returnValue = new HashMap<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>>();

        IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) service.getService(IRQMLinkIndexService.class);
        IQualityManagerConfigurationExecutionService qmceSvc = (IQualityManagerConfigurationExecutionService) service
                .getService(IQualityManagerConfigurationExecutionService.class);
        // Link index defects are only looked up for global configurations
        if (qmceSvc.isGlobalConfigurationURL(gcConfigValue)) {

            // Each result is converted to its public OSLC URI because the link index stores
            // targets as URLs, not item handles.
            String[] targetURLs = new String[executionResults.length];
            for (int i = 0; i < executionResults.length; i++) {
                targetURLs[i] = URLUtil.toOslcURI(service.getPublicRepositoryURL(), projectAreaHandle, executionResults[i])
                        .toString();
            }

            // Only links of the affectsTestResult type from OSLC change management are queried, so
            // other link types to the same result are ignored.
            ILinkIndexService.LinkQueryResults linkQueryResults = rqmLinkIndexService.queryForLinksToTarget(targetURLs, gcConfigValue,
                    new String[] { "http://open-services.net/ns/cm#affectsTestResult" });

            Map<String, Collection<TestArtifactWorkItemDTO>> linkDTOs = new HashMap<String, Collection<TestArtifactWorkItemDTO>>();
            // Groups links by target URL so several defects affecting one result share a single
            // collection.
            for (ILinkIndexService.LinkTriple remoteLink : linkQueryResults.links) {
                Collection<TestArtifactWorkItemDTO> targetLinks = linkDTOs.get(remoteLink.targetURL);
                if (targetLinks == null) {
                    targetLinks = new ArrayList<TestArtifactWorkItemDTO>();
                    linkDTOs.put(remoteLink.targetURL, targetLinks);
                }

                WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE
                        .createWorkItemDTO();
                // The work item DTO carries only the source URL as its item id; no other work item
                // fields are filled in.
                workItemDto.setItemId(remoteLink.sourceURL);
                TestArtifactWorkItemDTO result = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE
                        .createTestArtifactWorkItemDTO();
                result.setWorkItem(workItemDto);
                result.setSection("SECTION NEEDED");
                targetLinks.add(result);
            }

            // Results are matched back by position, so targetURLs[i] must stay aligned with
            // executionResults[i]; an execution result with no incoming links gets no map entry at
            // all.
            for (int i = 0; i < targetURLs.length; i++) {
                if (linkDTOs.containsKey(targetURLs[i])) {
                    returnValue.put(executionResults[i], linkDTOs.get(targetURLs[i]));
                }
            }
        }
        return returnValue;
    }

    public static void augmentDTOsWithLinkIndexDefects(AbstractService service, List<ExecutionResultSummaryDTO> dtos,
            IProjectAreaHandle projectAreaHandle, String gcConfigValue) throws TeamRepositoryException {

        // Handles are built in list order so index i refers to the same result in dtos and
        // executionResults. An item id that is not a valid UUID string fails here, before any
        // query.
        IExecutionResultHandle[] executionResults = new IExecutionResultHandle[dtos.size()];
        for (int i = 0; i < dtos.size(); i++) {
            ExecutionResultSummaryDTO dto = dtos.get(i);
            UUID itemId = UUID.valueOf(dto.getItemId());
            executionResults[i] = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(itemId, null);
        }

        Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> results = findLinkIndexDefects(service,
                executionResults, projectAreaHandle, gcConfigValue);

        // DTOs without linked defects are left unchanged, including their defect count.
        for (int i = 0; i < executionResults.length; i++) {
            Collection<TestArtifactWorkItemDTO> links = results.get(executionResults[i]);
            if (links != null) {
                ExecutionResultSummaryDTO dto = dtos.get(i);
                // Defects are appended to any already on the DTO, and the count is recomputed from
                // the merged list rather than from the links alone.
                dto.getDefects().addAll(links);
                dto.setDefectCount(dto.getDefects().size());
            }
        }
    }

}
