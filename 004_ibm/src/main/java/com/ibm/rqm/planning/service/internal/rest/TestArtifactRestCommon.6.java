package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.IStatefulItem;
import com.ibm.rqm.common.service.rest.BasePagedSearchRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.draft.common.IDraftContainer;
import com.ibm.rqm.draft.dto.DraftIemDTO;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IAttachmentsItem;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.IRiskEnabledItem;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ISectionEnabledItem;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsPostArtifactRisk;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.CustomAttributeValueDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.UIItemDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.integration.IAttachmentUtilService;
import com.ibm.rqm.planning.service.internal.process.FormalReviewCommentsEvaluator;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.model.IComment;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TestArtifactRestCommon extends BasePagedSearchRestService {
    /**
     * Build the error message for a failed state change, using the state names where they can be resolved.
     *
     * @param projectArea
     *            the projectArea
     * @param workflowType
     *            the type of workflow ID to resolve
     * @param iManagedItem
     *            the item whose current state is used
     * @param newState
     *            the new state ID
     */
    private String createSetStateErrorMessage(IProjectAreaHandle projectArea, IWorkflowService.WorkflowType workflowType, IManagedItem iManagedItem, String newState) {
        String currentStateName;
        String newStateName;
        // For an item that is not stateful the current state is null and that null is shown in the
        // message.
        String currentStateId = getState(iManagedItem);
        currentStateName = currentStateId;
        newStateName = newState;
        IWorkflowService workflowService = (IWorkflowService) this.getService(IWorkflowService.class);
        try {
            // Each state name is resolved on its own; a failure or unknown id falls back to the
            // raw id, so the message always has both values.
            StateInfo stateInfo = workflowService.getStateInfo(projectArea, workflowType.name(), currentStateId);
            if (stateInfo != null) {
                currentStateName = stateInfo.getName();
            }
        } catch (TeamRepositoryException e) {
            // ignore error and use the id instead
        }
        try {
            StateInfo stateInfo = workflowService.getStateInfo(projectArea, workflowType.name(), newState);
            if (stateInfo != null) {
                newStateName = stateInfo.getName();
            }
        } catch (TeamRepositoryException e) {
            // ignore error and use the id instead
        }

        return LogUtils.getMessage(getComponentId(), "PLANNING_WORKFLOW_SETSTATE_ERROR", new Object[] { currentStateName, newStateName });
    }
    
    protected String getStateName(IProjectAreaHandle projectAreaHandle, IWorkflowService.WorkflowType workflowType, String stateID){
        String stateName = stateID;
        IWorkflowService workflowService = (IWorkflowService) this.getService(IWorkflowService.class);
        try {
            StateInfo stateInfo = workflowService.getStateInfo(projectAreaHandle, workflowType.name(), stateID);
            if (stateInfo != null) {
            	stateName = stateInfo.getName();
            }
        } catch (TeamRepositoryException e) {
            // ignore error and use the id instead
        }
        
        return stateName;
    }
    
    
    protected boolean ownerChanged(IContributorHandle originalOwner, IContributorHandle currentOwner) {
        // A missing owner on either side is compared as the null contributor, so null and the null
        // contributor count as the same owner and no change is reported between them.
        IContributorHandle nullOwner = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null) ;

        IContributorHandle orgOwner = (originalOwner == null) ? nullOwner : originalOwner;

        IContributorHandle curOwner = (currentOwner == null) ? nullOwner : currentOwner;

        return !orgOwner.sameItemId(curOwner);
    }
    
    /**
     * Set the State attribute on the entity.
     *
     * @param item
     *            item whose state will be set
     */
    protected void setState(IManagedItem item, String state) {
        if (item instanceof IStatefulItem) {
            ((IStatefulItem) item).setState(state);
        }
    }
    
    /**
     * Get the "State" attribute for an entity.
     *
     * @param item
     *            item whose state will be got
     */
    protected String getState(IManagedItem item) {
        String result = null;
        if (item instanceof IStatefulItem) {
            result = ((IStatefulItem) item).getState();
        }
        return result;
    }
    
    public void fixupInvalidState(IManagedItem item, IProjectAreaHandle projectAreaHandle, String workflowType) throws TeamRepositoryException {

        String state = getState(item);

        IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);

        // Only a state the workflow rejects is replaced; the item is moved to the workflow's
        // initial state, and a valid state is left untouched.
        if (!workflowService.isValidState(projectAreaHandle, workflowType, state)) {
            StateInfo stateInfo = workflowService.getInitialStateInfo(projectAreaHandle, workflowType);

            setState(item, stateInfo.getId());
        }
    }
    
    /**
     * Returns the action ID to get from the current state to the state specified
     *
     * @param projectAreaHandle
     *            the project area
     * @param item
     *            the item
     * @param state
     *            the new state ID to get to
     * @return the action ID, or null if the state is not found
     *
     * @throws TeamRepositoryException
     */
    protected String findWorkflowAction(IProjectAreaHandle projectAreaHandle, IManagedItem item, String state,
            IWorkflowService.WorkflowType workflowType) throws TeamRepositoryException {

        IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);

        String workflowAction = null;

        try {
            // An unknown state gives a null action instead of an exception; other repository
            // errors still propagate.
            workflowAction = workflowService.findWorkflowActionForTransition(projectAreaHandle, workflowType.name(),
                    getState(item), state);
        } catch (WorkflowStateNotFoundException e) {
            // workflow action will be null, is okay

        }
        return workflowAction;
    }
    
    /**
     * Add custom attribute values to a TestArtifact as part of entity creation.  Accepts a JSON representation of the attributes.
     */
    public void processCustomAttributes(ICustomAttributeItem artifact, String jsonAttributes,
            ICustomAttributeRestService custRestSvc, IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        
        PlanningRestUtil.processCustomAttributes(artifact, jsonAttributes, 
                (IRepositoryItemService) this.getService(IRepositoryItemService.class),
                (IMappingContentService) this.getService(IMappingContentService.class),
                custRestSvc, projectAreaHandle);
    }
    
    
    /**
     * Add custom attribute values to a TestArtifact as part of entity update.  Accepts a JSON representation of the attributes.
     *
     * In a typical REST interface, when you update (PUT) over an entity, the values that were set in the REST DTO are saved in the
     * entity.  
     */
    public void updateCustomAttributes(ICustomAttributeItem artifact, String jsonAttributes,
            ICustomAttributeRestService custAttResrSvc, IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {

        PlanningRestUtil.updateCustomAttributes( artifact, jsonAttributes, 
                (IRepositoryItemService)this.getService(IRepositoryItemService.class),
                (IMappingContentService)this.getService(IMappingContentService.class),
                custAttResrSvc, projectAreaHandle);
    }
    
    
    /**
     * Build the CustomAttributeDTO's for the entity.
     *
     * @param artifact
     *            the entity
     */
    protected List<CustomAttributeValueDTO> getCustomAttributeValueDTOs(ICustomAttributeItem artifact) throws TeamRepositoryException {

        List<CustomAttributeValueDTO> attributeValueDTOs;
        // An artifact that is null or has no custom attributes gives an empty list, never null.
        if( artifact != null && artifact.getCustomAttributes() != null){
            attributeValueDTOs = new ArrayList<CustomAttributeValueDTO>(artifact.getCustomAttributes().size());
            for (ICustomAttributeHandle handle : artifact.getCustomAttributes()) {
                ICustomAttribute attribute = (ICustomAttribute) getItemService().fetchItem(handle, null);
                CustomAttributeValueDTO dto = RestFactory.eINSTANCE.createCustomAttributeValueDTO();
                dto.setItemId(handle.getItemId().getUuidValue());
    
                Object value = getCustomAttributeValue(artifact, attribute);
                // A null value still produces a DTO that carries only the attribute id, so the
                // attribute stays listed.
                if (value != null) {
                    // Timestamps are sent as epoch milliseconds, e.g. a value at
                    // 1970-01-01T00:00:01Z becomes "1000"; other values use toString.
                    if (value instanceof Timestamp) {
                        dto.setValue(String.valueOf(((Timestamp) value).getTime()));
                    } else {
                        dto.setValue(value.toString());
                    }
                }
    
                attributeValueDTOs.add(dto);
            }
    
        }else
            attributeValueDTOs = new ArrayList<CustomAttributeValueDTO>();
 
        return attributeValueDTOs;
    }
    
    public void addAttachments(IAttachmentsItem item, UUID[] attachmentsAdded) throws TeamRepositoryException {
        List<IAttachmentHandle> attachments = item.getAttachments();
        for(UUID itemId : attachmentsAdded) {
            IAttachmentHandle handle = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(itemId, null);
            // Handles are appended to the item's own attachment list; an id that is already
            // present is added again.
            attachments.add(handle);
        }
    }
    
    public void removeAttachments(IAttachmentsItem item, UUID[] attachmentsRemoved) throws TeamRepositoryException {
        List<IAttachmentHandle> attachments = item.getAttachments();
        // The iterator is used so entries can be removed during the walk; the inner break stops
        // after the first matching id, and every handle whose id is listed is removed.
        for(Iterator<IAttachmentHandle> iterator = attachments.iterator(); iterator.hasNext();) {
            IAttachmentHandle handle = iterator.next();
            for(UUID attachment : attachmentsRemoved) {
                if(handle.getItemId().getUuidValue().equals(attachment.getUuidValue())) {
                    iterator.remove();
                    break;
                }
            }
        }
    }
    
    public void archiveAttachments(IAttachmentsItem item) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IAttachmentUtilService attachService = (IAttachmentUtilService) getService(IAttachmentUtilService.class);
        
        List<IAttachmentHandle> attachments = item.getAttachments();
        for(Iterator<IAttachmentHandle> iterator = attachments.iterator(); iterator.hasNext();) {
            IAttachmentHandle handle = iterator.next();
            IAttachment attachment = (IAttachment) rSvc.fetchItem(handle, null);
            // Only attachments that are not yet archived are archived, so a repeated call makes no
            // second archive call.
            if(!attachment.isArchived()) {
                attachService.doArchive(attachment, true);
            }
        }
    }
    
    public void restoreAttachments(IAttachmentsItem item) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IAttachmentUtilService attachService = (IAttachmentUtilService) getService(IAttachmentUtilService.class);
        
        List<IAttachmentHandle> attachments = item.getAttachments();
        for(Iterator<IAttachmentHandle> iterator = attachments.iterator(); iterator.hasNext();) {
            IAttachmentHandle handle = iterator.next();
            IAttachment attachment = (IAttachment) rSvc.fetchItem(handle, null);
            // Only archived attachments are restored, the mirror of archiveAttachments.
            if(attachment.isArchived()) {
                attachService.doArchive(attachment, false);
            }
        }
    }

    /**
     * Resolve the attachments on a managed item
     * @param item any item which can have attachments
     * @return an array of the resolved attachment dtos, taken from the item, its sections and its
     * review comments. This array will not be null.
     * @throws TeamRepositoryException
     */
    protected final UIItemDTO[] resolveAttachments(IAttachmentsItem item, UUID versionableArtifactItemId, boolean includeArchived) throws TeamRepositoryException {
        List<IAttachmentHandle> handles = item.getAttachments();
        List<UIItemDTO> dtos = new ArrayList<UIItemDTO>();

        // Attachments directly on the item come first, then the ones referenced from sections,
        // then the ones from review comments.
        if(!handles.isEmpty()) {
            // add attachments directly on the item
            dtos.addAll(toAttachmentDTO(handles, includeArchived));
        }

        // Add attachments referenced in a section
        if(item instanceof ISectionEnabledItem) {
            dtos.addAll(this.resolveSectionAttachments((ISectionEnabledItem)item, includeArchived));
        }
        
        // Add attachments referenced in the review comments
        if(item instanceof IApprovalItem && versionableArtifactItemId != null) {
            IApprovalItem approval = (IApprovalItem) item;
            IProjectAreaHandle project = ProcessUtil.getProjectAreaHandle((IRepositoryItemService)getService(IRepositoryItemService.class), approval.getProcessArea());
            FormalReviewCommentsEvaluator utils = new FormalReviewCommentsEvaluator((IQueryService) getService(IQueryService.class), getItemService(), project);
            List<IComment> allComments =  utils.getAllArtifactReviewComments(versionableArtifactItemId);
            if(allComments != null && allComments.size() > 0) {
                dtos.addAll(this.resolveApprovalAttachments(allComments));
            }
        }
        
        return dtos.toArray(new UIItemDTO[dtos.size()]);
    }
    
    protected final List<UIItemDTO> resolveSectionAttachments(ISectionEnabledItem item, boolean includeArchived) throws TeamRepositoryException {
        List<UIItemDTO> dtos = new ArrayList<UIItemDTO>();
        for(ISection section : item.getSections()) {
            List<UUID> itemIds = findAttachmentReferencesInContent(this, section.getContent());
            for(UUID itemId : itemIds) {
                IAttachmentHandle attachmentHandle = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(itemId, null);
                try {
                    IAttachment attachment = (IAttachment) getItemService().fetchItem(attachmentHandle, null);
                    // Archived attachments are returned only when includeArchived is set; an
                    // attachment that cannot be fetched is skipped rather than failing the call.
                    if(!attachment.isArchived() || includeArchived) {
                        UIItemDTO dto = toAttachmentDTO(attachment);
                        // The description names the section the attachment was found in, e.g. a
                        // section named "Scope" gives "Scope Section".
                        dto.setDescription(section.getName() + " Section");
                        dtos.add(dto);
                    }
                } catch(TeamRepositoryException e) {
                    // error finding the attachment, we'll ignore but not include it in the client metadata dto
                }
            }
        }
        return dtos;
    }
    
    
    /**
     * Resolve the attachments referenced in review comments
     * @param list of comments found in an approval item
     * @return a list of the resolved attachment dtos. This list will not be null.
     * @throws TeamRepositoryException
     */
    protected final List<UIItemDTO> resolveApprovalAttachments(List<IComment> myList) throws TeamRepositoryException {
        List<UIItemDTO> dtos = new ArrayList<UIItemDTO>();
        
        for(IComment comment: myList) {
            String content = "";
            if(comment.getHTMLContent() != null) {
                content = comment.getHTMLContent().toString();
            }
            
            // Comments with no HTML content, or only blank content, are skipped.
            if(content == null || content.trim().equals("")) {
                continue;
            }
            
            List<UUID> itemIds = findAttachmentReferencesInString(content);
            for(UUID itemId : itemIds) {
                IAttachmentHandle attachmentHandle = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(itemId, null);
                try {
                    IAttachment attachment = (IAttachment) getItemService().fetchItem(attachmentHandle, null);
                    // Unlike section attachments, review comment attachments are returned even
                    // when archived.
                    UIItemDTO dto = toAttachmentDTO(attachment);
                    dto.setDescription(com.ibm.rqm.planning.service.internal.Messages.getClientString("Planning_ApprovalSection_Name"));
                    dtos.add(dto);
                } catch(TeamRepositoryException e) {
                    // error finding the attachment, we'll ignore but not include it in the client metadata dto
                }
            }
        }
        return dtos;
    }
    
    
    /**
     * Helper method to collect the handles of the attachments referenced in the sections of an item
     * @param service An instance of an abstract service so framework service impls are available
     * @param item A section enabled item whose sections may reference attachments
     * @return the attachment handles found in the sections
     * @throws TeamRepositoryException
     */
    public static final List<IAttachmentHandle> findSectionAttachmentHandles(AbstractService service, ISectionEnabledItem item) throws TeamRepositoryException{
        List<IAttachmentHandle> attachmentHandles = new ArrayList<IAttachmentHandle>();
        
        for(ISection section : item.getSections()) {
            List<UUID> itemIds = findAttachmentReferencesInContent(service, section.getContent());
            for(UUID itemId : itemIds) {
                IAttachmentHandle attachmentHandle = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(itemId, null);
                attachmentHandles.add(attachmentHandle);
            }
        }
        
        return attachmentHandles;
    }
    

    /**
     * Helper method to parse the contents of the IContent for attachment references
     * </p>
     * These are of the form href=".../service/com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService/{attachment id}.../"
     * within the html content.  If the service can't be found in the regular IContent, will also check
     * the unescaped xml contents for the href.
     *
     * @param service an instance of abstract service so we can resolve the getService calls
     * @param iContent the IContent to parse
     * @return a list of attachment UUIDs in the content
     * @throws TeamRepositoryException
     */
    public static final List<UUID> findAttachmentReferencesInContent(AbstractService service, IContent iContent) throws TeamRepositoryException {
        String content = CommonUtils.fromIContent((IContentService) service.getService(IContentService.class), 
        (IMappingContentService) service.getService(IMappingContentService.class), iContent);
        List<UUID> attachments = null;

        // Null, empty or blank content yields an empty list, so callers can always iterate the
        // result.
        if (content != null && !content.trim().isEmpty()) {
           attachments = findAttachmentReferencesInString(content);

            // The unescaped text is tried only when the raw content gave no match; when the raw
            // content has any match, references that exist only in the escaped form are not
            // returned.
            if(attachments.isEmpty()){
               String unescapedContent = CommonUtils.unescape(content);
               attachments = findAttachmentReferencesInString(unescapedContent);
            }
        }else{
            attachments = new ArrayList<UUID>();
        }

        return attachments;
    }

    
    public static final List<UUID> findAttachmentReferencesInString(String content) throws TeamRepositoryException {
        List<UUID> itemIds = new ArrayList<UUID>();

        // Null or empty content gives an empty list, never null.
        if (content == null || content.equals("")) {
            return itemIds;
        }

        // Build pattern
        Pattern pattern = Pattern.compile(
            "(href.*?com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService(/).*?(>))+", Pattern.CASE_INSENSITIVE);
        // Build matcher
        Matcher matcher = pattern.matcher(content);
        // Loop
        while (matcher.find()) {
            // Split by space
            String regexMatcher = matcher.group();
            // Quotes are dropped and ">" becomes a space so that the first space-separated chunk
            // ends right after the id, e.g. href="x/IAttachmentRestService/abc"> becomes
            // "href=x/IAttachmentRestService/abc " and the first chunk ends in "abc".
            regexMatcher = regexMatcher.replace("\"", "");
            regexMatcher = regexMatcher.replace(">", " ");
            String[] splitted = regexMatcher.split(" ");
            if (splitted.length >= 1) {
                // Exactly two parts are needed: zero or several occurrences of
                // "IAttachmentRestService/" in the chunk leave no single id and the match is
                // skipped.
                String[] finalChunk = splitted[0].split("IAttachmentRestService/");
                if (finalChunk.length == 2) {
                    UUID itemId = null;
                    try {
                        // Anything after the id that is still in the chunk makes the parse fail,
                        // and that reference is left out.
                        itemId = UUID.valueOf(finalChunk[1]);
                    } catch (IllegalArgumentException ie) {
                        // Don't think about something to do here, this
                        // attachment will not be included in the search.
                    }
                    // Each id appears once, in order of first occurrence, even if the content
                    // links the same attachment several times.
                    if (itemId != null && !itemIds.contains(itemId)) {
                        itemIds.add(itemId);
                    }
                }
            }

        }
        return itemIds;
    }

    
    
     /**
     * Set the risk reference on a IRiskEnabledItem
     *
     * @param riskItem the item to set the risk reference on.  Cannot be null
     * @param riskItemId the item id of the risk
     * @param riskStateId the state id of the risk; required when riskItemId is set
     */

    protected final void updateRiskReference(IRiskEnabledItem riskItem, UUID riskItemId, UUID riskStateId) throws TeamRepositoryException {

        if (RestUtils.isParameterSet(riskItemId)){
            if(RestUtils.isParameterSet(riskStateId)){
                // The handle carries the state id as well, so it refers to that state of the risk,
                // and the same state id is also stored on the item.
                IRiskHandle riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(riskItemId, riskStateId); 
                riskItem.setRisk(riskHandle);
                riskItem.setRiskStateId(riskStateId);
            }else {
                // A risk item id without its state id is rejected; when no risk item id is set,
                // the item's risk reference is left as it is.
                throw new TeamRepositoryException("");
            }
        }
    }
    
    
    
    /**
     * Helper method to create a new IRisk, and associate a community rating on the risk
     * Manually ensures a permission check of whether the caller has edit permission on the process area.
     * Creates a new risk unless a risk Item Id is specified to add a community rating to an existing risk.
     * Returns a working copy of the artifact with the updated risk reference.
     *
     * @param params the process area, artifact item id and optional risk item id, ranking and comment
     * @param itemType the item type of the artifact
     * @param operationId the operation whose permission is checked
     */
    protected IRiskEnabledItem postRiskForRiskItem( ParamsPostArtifactRisk params, IItemType itemType, String operationId) throws TeamRepositoryException {
        
        if(!RestUtils.isParameterSet(params.processArea)){
            throw new TeamRepositoryException("");
        }
        
        if(!RestUtils.isParameterSet(params.artifactItemId)){
            throw new TeamRepositoryException("");
        }

        // Ensure caller has edit permission on the process area and get the item.
        IPermissionService permission = (IPermissionService) getService(IPermissionService.class);
        // The edit permission is checked before any risk is created or rated, so a denied caller
        // leaves no new risk behind.
        permission.assertPermissionProcessArea(params.processArea, operationId, "edit");
        IRiskService riskSvc = (IRiskService) this.getService(IRiskService.class);
        IRiskHandle riskHandle = null;
            
        // Without a risk item id a new risk is created; otherwise the community rating is added to
        // the existing risk.
        if (!RestUtils.isParameterSet(params.riskItemId) ){ // Create a new risk
            riskHandle = riskSvc.createRisk(false);
        }else{ // Use the risk given by its item id
            riskHandle  =   (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(params.riskItemId, null);
        }

        IRisk risk = ((IRiskService) this.getService(IRiskService.class)).addCommunityRating(riskHandle, params.ranking, params.comment, true);
        IItemHandle handle = itemType.createItemHandle(params.artifactItemId, null);
        IRiskEnabledItem riskyItem = (IRiskEnabledItem) getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
        
        // The item is fetched complete and turned into a working copy, so the caller gets an
        // editable copy and must save it for the new risk reference to persist.
        riskyItem = (IRiskEnabledItem) riskyItem.getWorkingCopy();
        // The risk returned by addCommunityRating supplies both ids, so the reference points at
        // the state that holds the new rating.
        updateRiskReference(riskyItem, risk.getItemId(), risk.getStateId());
        
        return riskyItem;
    }
    
    

    public UUID[] parseContributorsUUID(String[] contributor) {
    	UUID[] uuids = null;
    	// With no values the result is null rather than an empty array, so callers must check for
    	// null.
    	if( RestUtils.containsValues(contributor)) {
    		uuids =  new UUID[contributor.length];
    		for (int i=0; i < contributor.length; i++) {
    			// this fixed contributor id is replaced by the authenticated contributor's id
	    		if(contributor[i].equalsIgnoreCase("_vjrTcMKqEeCaV-WrJug03Q") ) {
	    			uuids[i] = getAuthenticatedContributor().getItemId();
	    		} else {
	    			uuids[i] = UUID.valueOf(contributor[i]);
	    		}
    		}
    		return uuids;
    	}
    	return uuids;
    }
    
    
	protected void updateDraftDTO(IDraftContainer draftItem, DraftIemDTO draftDto) throws TeamRepositoryException {
		//the draftItem is a draft item, so set this to true all the time
		draftDto.setDraft(true);
		// Dates are sent as epoch milliseconds in string form.
		draftDto.setDraftLastModified(new Long(draftItem.modified().getTime()).toString());
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// The owner is fetched to give its user id and name; the expiry date is set only when
		// there is one.
		IContributor owner = (IContributor) rSvc.fetchItem(draftItem.getOwner(), null);
		draftDto.setDraftOwnerId(owner.getUserId());
		draftDto.setDraftOwnerName(owner.getName());

		draftDto.setDraftCreatedOn(new Long(draftItem.getCreationDate().getTime()).toString());
		if(draftItem.getExpiryDate() != null)
			draftDto.setExpiryDate(new Long(draftItem.getExpiryDate().getTime()).toString());
	}
	
    protected TestArtifactLinkTypeDTO getLinkTypeDTOByType(IVersionableItem versionable, String linkType) throws TeamRepositoryException {
        // This overload always looks links up with findBySource set to true.
        return getLinkTypeDTOByType(versionable, linkType, true);
    }
    
    protected TestArtifactLinkTypeDTO getLinkTypeDTOByType(IVersionableItem versionable, String linkType, boolean findBySource) throws TeamRepositoryException {
        // The endpoint is taken from the link type registry, so an unregistered link type fails
        // here before any links are read.
        IEndPointDescriptor endpoint = ILinkTypeRegistry.INSTANCE.getLinkType(linkType).getTargetEndPointDescriptor();
        TestArtifactLinkTypeDTO linkTypeDTO = linkTypeToDTO(endpoint);
        linkTypeDTO.setItemType(linkType);
        
        ILinkCollection links = getLinks(versionable, linkType, findBySource);
        for(ILink link : links) {
            linkTypeDTO.getLinkDTOs().add(linkToLinkDTO(link, endpoint.isSource()));
        }
        
        // A link type with no links gives null, not an empty DTO.
        if(linkTypeDTO.getLinkDTOs().isEmpty()) {
            return null;
        } else {
            return linkTypeDTO;
        }
    }
}
