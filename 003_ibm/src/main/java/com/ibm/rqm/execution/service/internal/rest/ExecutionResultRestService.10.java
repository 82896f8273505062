package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionPropertyDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.CustomAttributeValueDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.requirement.common.ICalmRequirement;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService
{
    /**
     * Pauses a running execution result. The caller needs execute permission on the execution
     * record's process area, not the result's. The linked request is marked paused and the result
     * is set as the work item's current result.
     */
    @Override
    public ExecutionResultDTO postPauseExecution(ParamsPostStepExecution params) throws TeamRepositoryException
    {
        IPermissionService permSvc = getService(IPermissionService.class);
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        
        IExecutionResultHandle handle = (IExecutionResultHandle)IExecutionResult.ITEM_TYPE.createItemHandle(UUID.valueOf(params.executionResult), null);
        IExecutionResult result = (IExecutionResult)rSvc.fetchItem(handle, null);
        ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)rSvc.fetchItem(result.getExecutionRecord(), null);
        
        // The permission check comes before any state change, so an unauthorised call leaves the
        // result untouched.
        permSvc.assertPermissionProcessAreaHandle(ter.getProcessArea(), "com.ibm.rqm.planning.testcase.execute", "execute");
        
        // The process area is fetched with only its project area property, which is all the
        // request update needs.
        IProcessArea processArea = (IProcessArea)rSvc.fetchItem(result.getProcessArea(), new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        IProjectAreaHandle projectArea = processArea.getProjectArea();
        
        IExecutionResultService resultSvc = getService(IExecutionResultService.class);
        IExecutionResult resultPaused = resultSvc.pauseExecution(result);
        helperUpdateRequest(projectArea,resultPaused,"com.ibm.rqm.executionframework.common.requeststate.paused");
        
        // The work item points at the original handle. The paused result is the same item, so the
        // link stays valid.
        ExecutionRestServiceUtil.setEWICurrentResult(rSvc, ExecutionRestServiceUtil.fetchEWI(rSvc, params.ewiItemId, params.ewiStateId), handle);
        
        // Converts a single result through the array-based converter and returns its only element.
        return toDTO(new IExecutionResult[] {resultPaused}, new ParamsToExecResultDTO())[0];
    }

    /**
     * Mirror of pause: resumes the result and moves the linked request back to the taken state.
     * The same execute permission on the execution record's process area is required.
     */
    @Override
    public ExecutionResultDTO postResumeExecution(ParamsPostStepExecution params) throws TeamRepositoryException
    {
        IPermissionService permSvc = getService(IPermissionService.class);
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        
        IExecutionResultHandle handle = (IExecutionResultHandle)IExecutionResult.ITEM_TYPE.createItemHandle(UUID.valueOf(params.executionResult), null);
        IExecutionResult result = (IExecutionResult)rSvc.fetchItem(handle, null);
        ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)rSvc.fetchItem(result.getExecutionRecord(), null);
        
        IProcessArea processArea = (IProcessArea)rSvc.fetchItem(result.getProcessArea(), new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        IProjectAreaHandle projectArea = processArea.getProjectArea();

        permSvc.assertPermissionProcessAreaHandle(ter.getProcessArea(), "com.ibm.rqm.planning.testcase.execute", "execute");
        
        IExecutionResult resultResumed = getExecutionResultService().resumeExecution(result);
        // Resuming sets the request state to taken, matching the state it had before the pause.
        helperUpdateRequest(projectArea,resultResumed,"com.ibm.rqm.executionframework.common.requeststate.taken");
        
        ExecutionRestServiceUtil.setEWICurrentResult(rSvc, ExecutionRestServiceUtil.fetchEWI(rSvc, params.ewiItemId, params.ewiStateId), handle);
        
        return toDTO(new IExecutionResult[] {resultResumed}, new ParamsToExecResultDTO())[0];
    }

    
    /**
     * Converts each element result with all optional parts included and default params. Each
     * element gets its own row-number set, so the rows are not collected across elements.
     */
    public ExecutionElementResultDTO[] elementResultToDTO(IExecutionElementResult[] element) throws TeamRepositoryException
    {
        List<ExecutionElementResultDTO> dtos = new ArrayList<ExecutionElementResultDTO>();
        
        
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        
        IAttachmentRestService attachService = getService(IAttachmentRestService.class);
        IQueryService qSvc = getService(IQueryService.class);
        
        for(IExecutionElementResult executionElementResult : element)
        {
            Set<Integer> datapoolRowNumberSet = new HashSet<Integer>();
            dtos.add(executionElementResultToDTO(rSvc,attachService,qSvc,null, executionElementResult, datapoolRowNumberSet,true,true,true));
        }
        
        return dtos.toArray(new ExecutionElementResultDTO[dtos.size()]);
    }
    
    /**
     * Builds the REST DTO for one step result. The handle may already be the full item, which
     * avoids a fetch. Null params fall back to default options. Each nonzero datapool row number
     * is added to the caller's set so callers can gather the rows used across steps.
     */
    private ExecutionElementResultDTO executionElementResultToDTO(IRepositoryItemService rSvc,IAttachmentRestService attachService,IQueryService qSvc, ParamsToExecResultDTO params, IExecutionElementResultHandle executionElementResultH,
            Set<Integer> datapoolRowNumberSet, boolean includeStepDescription, boolean includeExpectedResult, boolean includeContributor) throws TeamRepositoryException
    {
        IExecutionElementResult executionElementResult = null;
        if(executionElementResultH instanceof IExecutionElementResult)
            executionElementResult = (IExecutionElementResult)executionElementResultH;
        else
            executionElementResult = (IExecutionElementResult)rSvc.fetchItem(executionElementResultH, null);
        
        if(params == null)
            params = new ParamsToExecResultDTO();
        
        ExecutionElementResultDTO dto = RestFactory.eINSTANCE.createExecutionElementResultDTO();
        
                                                                                        
        if(RestUtils.isParameterSet(executionElementResult.getItemId()))
            dto.setInternalId(executionElementResult.getItemId());
        
        // Row number 0 means the step is not bound to a datapool row, so neither the set nor the
        // DTO gets it.
        if(executionElementResult.getDatapoolRowNumber() != 0)
        {
            datapoolRowNumberSet.add(executionElementResult.getDatapoolRowNumber());
            dto.setDatapoolRow(executionElementResult.getDatapoolRowNumber());
        }
        
        // Result ids that map to no default execution state leave the DTO result unset.
        IExecutionResultStateService.DefaultExecutionState state = IExecutionResultStateService.DefaultExecutionState.getStateById(executionElementResult.getResult());
        if (state != null) {
            SimpleExtensionType stateType = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSimpleExtensionType();
            stateType.setId(state.getId());
            stateType.setName(state.getName());
            dto.setResult(stateType);
        }
       
        dto.setStartTime(executionElementResult.getStartTime());
        
        dto.setEndTime(executionElementResult.getEndTime());
        
        if(includeContributor) {
            IContributorHandle testedByHandle = executionElementResult.getTestedBy();
            if(testedByHandle != null) {
                IContributor testedBy = (IContributor)getItemService().fetchItem(testedByHandle,null);
                dto.setTestedBy(ContributorDTOManager.getInstance().getContributorDTO(testedBy));
            }
        }
        
        // Description and expected result are always converted because they are also scanned for
        // inline images below, even when they are left out of the DTO.
        String description = fromIContent(executionElementResult.getDescription());
        if(includeStepDescription)
            dto.setDescription(description);
        
        // comment2 takes priority. The older comment field is used only when comment2 is null or
        // blank.
        String comment = executionElementResult.getComment2();
        if(comment == null || comment.trim().length() == 0)
            comment = executionElementResult.getComment();
        dto.setComment(comment);
        
        dto.setCompare(executionElementResult.getCompare());
        dto.setKeywordStepType(executionElementResult.getKeywordType().getValue());
        
        String expectedResult = fromIContent(executionElementResult.getExpectedResult());
        if(includeExpectedResult)
            dto.setExpectedResult(expectedResult);
        
        String actualResult = fromIContent(executionElementResult.getActualResult());
        dto.setActualResult(actualResult);
        
        dto.setStepType(executionElementResult.getStepType());
        
        List<IPropertyEntry> localProps = new ArrayList<IPropertyEntry>();
        for(IPropertyEntry prop: executionElementResult.getProperties())
        {
            // Skip rtcdefectView properties; defect links are added from the link service below
            if(prop.getPropertyType() == null || !prop.getPropertyType().equals("rtcdefectView"))
                localProps.add(prop);
        }
        
        // Stored rtcdefectView properties are excluded above because defect properties are rebuilt
        // from live links below. Without that filter, defects would appear twice.
        if(params.resolveProperties)
            dto.getProperties().addAll(toPropertyDTO(localProps));
        
        // Defect links are listed by URI alone when the link index is consulted, which needs PLE
        // enabled, a global configuration value, and the affectsTestResult link type not being
        // local. Otherwise a link is kept only if its source comment supplies a property name.
        boolean consultLinkIndex = params.isPLEEnabledInProject && null!=params.gcConfigValue && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult");
        
        Collection<ILink> links = this.getExecutionResultService().findLinks(executionElementResultH, LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
        
        List<ExecutionPropertyDTO> props  = new ArrayList<ExecutionPropertyDTO>();
        
        for(ILink link : links)
        {
            // Link from defect to step result. The comment defines the property name
            IURIReference sourceRef = (IURIReference) link.getSourceRef();
            
            if(null!=sourceRef){
                String propertyName = sourceRef.getComment();
                URI defectUri = sourceRef.getURI();
                
                // Without a URI there is no property value. Without the index, a missing comment
                // leaves no property name, so such a link is logged and left out rather than
                // emitted half-filled.
                if (null != defectUri && (consultLinkIndex || null != propertyName))
                {
                    String propertyType = "rtcdefectView";
                    String propertyValue = defectUri.toString();
    
                    ExecutionPropertyDTO _dto = RestFactory.eINSTANCE.createExecutionPropertyDTO();
                    // Under the link index the name comes from the index, so the stored comment is
                    // not copied into the DTO.
                    if(!consultLinkIndex)
                        _dto.setPropertyName(propertyName);
                    
                    _dto.setPropertyType(propertyType);
                    _dto.setPropertyValue(propertyValue);
    
                    props.add(_dto);
                }else{
                    log.warn("Ommitting defect link to step result "+executionElementResult.getItemId().getUuidValue()+" with defectUri-> "+(null==defectUri?"null":defectUri)+", Defect Comment ->"+propertyName);
                }
            }
           
        }
        dto.getProperties().addAll(props);
        
        // Step attachments and general attachments are both reported under step attachments.
        dto.getStepAttachments().addAll(toAttachmentDTO(executionElementResult.getStepAttachments(), params.includeArchivedAttachments));
        dto.getStepAttachments().addAll(toAttachmentDTO(executionElementResult.getAttachments(), params.includeArchivedAttachments));
        
        dto.getAttachments();
        
        if (params.resolveInlineImages)
        {
            
            // The caller may pass null services, so they are looked up lazily only when inline
            // images are actually resolved.
            if(null==attachService){
                attachService = getService(IAttachmentRestService.class);
            }
            if(null==qSvc){
                qSvc = getService(IQueryService.class);
            }
            
            
            dto.getInlineImages().addAll(ExecutionRestServiceUtil.getInlineAttachments(rSvc,attachService,qSvc,description));
            dto.getInlineImages().addAll(ExecutionRestServiceUtil.getInlineAttachments(rSvc,attachService,qSvc,expectedResult));
            dto.getInlineImages().addAll(ExecutionRestServiceUtil.getInlineAttachments(rSvc,attachService,qSvc,actualResult));
        }
        
        // Step Requirements
        if(params.resolveStepRequirements)
        {
            // Links already stored for this step result
            List<ILink> existingCalmReqLinks = Util.findLinksFrom("com.ibm.rqm.calmrequirement.linkType.testResultStep" , executionElementResultH, getService(ILinkService.class));
            
            // Links may have been modified in the current transaction; merge those changes.
            IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(executionElementResultH); 
            List<IItemHandle> savedItemHandles = new ArrayList<IItemHandle>(); 
            List<IItemHandle> deletedItemHandles = new ArrayList<IItemHandle>();
            rSvc.itemsModifiedInTxn(ILink.ITEM_TYPE, savedItemHandles, deletedItemHandles);
            for (IItemHandle savedItemHandle : savedItemHandles) {
                ILink newlink = (ILink)rSvc.fetchItem(savedItemHandle, IRepositoryItemService.COMPLETE);
                // Only links whose source is this step result are relevant. Other links changed in
                // the same transaction are ignored.
                if(newlink.getSourceRef().sameDetailsAs(source)) {
                    // Matching is by link item id, so a link that is both stored and re-saved in
                    // this transaction is listed once.
                    if(!containsLink(existingCalmReqLinks, newlink)) {
                        existingCalmReqLinks.add(newlink); // add to list
                    }
                }
            }
            for (IItemHandle deleteItemHandle : deletedItemHandles) {
                ILink removelink = (ILink)rSvc.fetchItem(deleteItemHandle, IRepositoryItemService.COMPLETE);
                // A link deleted in this transaction is dropped from the list when it was found
                // among the stored links.
                if(removelink.getSourceRef().sameDetailsAs(source)) {
                    if(containsLink(existingCalmReqLinks, removelink)) {
                        existingCalmReqLinks.remove(removelink); // remove from list
                    }
                }
            }
            
            // One link-type DTO collects every requirement link of this step, and it is added even
            // when it holds no links.
            TestArtifactLinkTypeDTO linkTypeDTO = linkTypeToDTO(ILinkTypeRegistry.INSTANCE.getLinkType("com.ibm.rqm.calmrequirement.linkType.testResultStep").getTargetEndPointDescriptor());
            for (ILink link : existingCalmReqLinks){
                IReference target = link.getTargetRef();
                
                // Only item references can be fetched as requirements. URI references on this link
                // type are skipped.
                if (target.isItemReference()){
                    IItemReference ref =(IItemReference) link.getTargetRef();
                    IItemHandle handle =   ref.getReferencedItem();
                    try {
                        ICalmRequirement calmRqmt = (ICalmRequirement) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE); 
                        
                        TestArtifactLinkDTO linkDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestArtifactLinkDTO();
                        linkDTO.setUrl(calmRqmt.getCalmLink());
                        linkDTO.setComment(ref.getComment());
                        linkTypeDTO.getLinkDTOs().add(linkDTO);
                    } catch (ItemNotFoundException e) {
                        LogUtils.warning("com.ibm.rqm.execution.service", "RRC_FAILED_GET_DELETED_CALMREQUIREMENTS_WARNING", new Object[0]);
                    }
                }
            }
            dto.getLinkTypeDTOs().add(linkTypeDTO);
        }
        
        
        List<CustomAttributeValueDTO> customAttributeDtos = getElementCustomAttributeValueDTOs(executionElementResult);
        // The custom attribute list is replaced only when there are values, so an empty result
        // leaves the DTO list as it was.
        if(customAttributeDtos != null && customAttributeDtos.size() > 0 )
        {
            dto.getCustomAttributes().clear();
            dto.getCustomAttributes().addAll(customAttributeDtos);
        }
        
        return dto;
    }
 
    /**
     * Checks if collection of links contains the searched link based
     * on the link item id
     */
    private boolean containsLink(List<ILink>links , ILink searchLink){
        for(ILink link : links){
            if(link.sameItemId(searchLink))
                return true;
        }
        return false;
    }
    
    /**
     * Combines the generic custom attribute values with the step's enumerated values. Each
     * enumerated handle is fetched, so the cost is one repository fetch per value.
     */
    protected List<CustomAttributeValueDTO> getElementCustomAttributeValueDTOs(ICustomAttributeItem artifact) throws TeamRepositoryException
    {
        List<CustomAttributeValueDTO> dtos = getCustomAttributeValueDTOs(artifact);
        IExecutionElementResult element = (IExecutionElementResult) artifact;
        List<ICustomAttributeValueHandle> values = element.getEnumeratedCustomAttributeValues();
        
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        
        for (ICustomAttributeValueHandle handle : values) {
            ICustomAttributeValue value = (ICustomAttributeValue)rSvc.fetchItem(handle, null);
            CustomAttributeValueDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createCustomAttributeValueDTO();
            // The DTO identifies the attribute by its UUID string and carries the enumeration
            // value's name as the value.
            dto.setItemId(value.getCustomAttribute().getItemId().getUuidValue());
            dto.setValue(value.getName());
            dtos.add(dto);
        }
        return dtos;
    }
    
}
