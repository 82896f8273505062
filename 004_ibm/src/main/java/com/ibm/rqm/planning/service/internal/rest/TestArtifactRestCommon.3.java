package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.BasePagedSearchRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ISectionEnabledItem;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.editor.EditorExtensionRegistry;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon.WorkItemData;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.planning.service.internal.Messages;
import com.ibm.rqm.template.common.ISectionHandle;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.NullProgressMonitor;

public abstract class TestArtifactRestCommon extends BasePagedSearchRestService {
    /**
     * WorkItem profile used by {@link TestArtifactRestCommon#updateWorkItemFromJSON(JSONObject)}.
     */
    private ItemProfile<IWorkItem> WORKITEM_PROFILE_FOR_UPDATE;

    protected Log log;

    /**
     * This method builds a list that should contain all the handles of the current artifact as well
     * the added ones and a list of removed handles
     * 
     * @param currentArtifactItems
     * @param addedItemUUIDs
     * @param removedItemUUIDs
     * @param itemType
     * @return
     */
    protected List<IItemHandle> buildPreCommitItemList(List<? extends IItemHandle> currentArtifactItems, String[] addedItemUUIDs,
            String[] removedItemUUIDs, IItemType itemType) {
        // Order of the result: added handles first, in request order, then current handles not
        // already present; removals are applied last, so a UUID in both the added and removed
        // arrays ends up absent.
        List<IItemHandle> preCommitList = new ArrayList<IItemHandle>();

        if (addedItemUUIDs != null) {
            for (String uuid : addedItemUUIDs) {
                // An empty or malformed UUID yields a null handle, which is still added to the
                // list.
                IItemHandle item = getItemHandle(itemType, uuid);
                preCommitList.add(item);
            }
        }

        // Make sure the current list is included after the added items
        for (IItemHandle currentItem : currentArtifactItems) {
            // De-duplication is by handle, so a current item that was also sent as added keeps its
            // position among the added items instead of appearing twice.
            if (!CommonUtils.containsHandle(preCommitList, currentItem)) {
                preCommitList.add(currentItem);
            }
        }

        if (removedItemUUIDs != null) {
            for (String uuid : removedItemUUIDs) {
                IItemHandle item = getItemHandle(itemType, uuid);
                CommonUtils.removeHandle(preCommitList, item);
            }
        }

        return preCommitList;
    }

    /**
     * Gets the item handle of an artifact from the string values of its item and state IDs.
     * 
     * @param itemType
     *            The type of the artifact whose handle we're creating
     * @param uuidValue
     *            The item id's value
     * @param stateUUID
     *            The state id's value
     * @return an item handle for the specified type
     */
    protected IItemHandle getItemHandle(IItemType itemType, String uuidValue, String stateUUID) {
        if (uuidValue == null || uuidValue.length() == 0) {
            return null;
        }
        try {
            // A malformed UUID is logged at debug level and turns into a null handle rather than
            // an exception, so callers must handle null.
            UUID itemId = UUID.valueOf(uuidValue);
            // A null state id makes a handle to the latest state of the item.
            UUID stateId = stateUUID == null ? null : UUID.valueOf(stateUUID);
            return itemType.createItemHandle(itemId, stateId);
        } catch (IllegalArgumentException e) {
            log.debug("getItemHandle: could not get item handle for illegal UUID " + uuidValue);
        }
        return null;

    }

    /**
     * Gets the item handle of an artifact from the string value of its item ID. Assumes the latest
     * revision is to be used.
     * 
     * @param itemType
     *            The type of the artifact whose handle we're creating
     * @param uuidValue
     *            The item id's value
     * @return an item handle for the specified type
     */
    protected IItemHandle getItemHandle(IItemType itemType, String uuidValue) {
        return getItemHandle(itemType, uuidValue, null);
    }

    /**
     * Gets the state handle of an artifact from the string value of its item and state IDs.
     * 
     * @param itemType
     *            The type of the artifact whose state handle we're creating
     * @param itemId
     *            The item id's value
     * @param stateId
     *            The state id's value
     * @return an item handle for the specified type
     */
    protected IItemHandle getStateHandle(IItemType itemType, String itemId, String stateId) {
        if (itemId == null || itemId.length() == 0 || stateId == null || stateId.length() == 0) {
            return null;
        }
        // Unlike getItemHandle, a malformed id here propagates IllegalArgumentException to the
        // caller.
        UUID _itemId = UUID.valueOf(itemId);
        UUID _stateId = UUID.valueOf(stateId);

        return itemType.createItemHandle(_itemId, _stateId);
    }

    /**
     * @param handles
     * @param handle
     *            The item to look for
     * @return The matched item
     * 
     */
    protected IItemHandle findIn(IItemHandle[] handles, IItemHandle handle) {
        for (int i = 0; i < handles.length; i++) {
            // Matching is by item id only, so a handle to any state of the item matches and the
            // stored handle, with its own state, is returned.
            if (handle.getItemId().equals(handles[i].getItemId())) {
                return handles[i];
            }
        }
        return null;
    }

    /**
     * Instantiate an {@link IContent} instance from an html string and a content type.
     * 
     * @param content
     * @param contentType
     * @return
     * @throws TeamRepositoryException
     */
    protected IContent createIContent(String content, String contentType) throws TeamRepositoryException {
        return CommonUtils.createIContent(getService(IContentService.class), getService(IMappingContentService.class), content, contentType);
    }

    /**
     * See {@link CommonUtils#createContentDeferred}
     * 
     * @param content
     * @param contentType
     * @return
     * @throws TeamRepositoryException
     */
    protected CommonUtils.ContentDeferred createContentDeferred(String content, String contentType) throws TeamRepositoryException {
        return CommonUtils.createContentDeferred(getService(IContentService.class), getService(IMappingContentService.class), content,
                contentType, CommonUtils.ContentStorageHint.FEW_STATES_FOR_ITEM);
    }

    /**
     * Instantiate an {@link IContent} instance from an html string and a content type.
     * 
     * @param content
     * @param contentType
     * @return
     * @throws TeamRepositoryException
     */
    protected IContent createIContentObject(String content, String contentType) throws TeamRepositoryException {
        return CommonUtils.createIContentObject(getService(IContentService.class), getService(IMappingContentService.class), content, contentType);
    }

    /**
     * Create a string from an IContent object.
     * 
     * @param content
     * @return
     * @throws TeamRepositoryException
     */
    @Deprecated
    protected String fromIContent(IContent content) throws TeamRepositoryException {
        return CommonUtils.fromIContent(getService(IContentService.class), getService(IMappingContentService.class), content);
    }

    /**
     * Create a string from a ContentDeferred object.
     * 
     * @param cd
     * @return
     * @throws TeamRepositoryException
     */
    protected String fromContentDeferred(CommonUtils.ContentDeferred cd) throws TeamRepositoryException {
        return CommonUtils.fromContentDeferred(getService(IContentService.class), getService(IMappingContentService.class), cd);
    }

    /**
     * 
     * @param jsonString
     * @return A JSONObject instance built from the JSON string given
     */
    @Deprecated
    protected JSONObject toJSONObject(String jsonString) throws TeamRepositoryException {
        return JSONUtil.toJSONObject(jsonString);
    }

    @Deprecated
    protected static JSONArray toJSONArray(String jsonString) throws TeamRepositoryException {
        return JSONUtil.toJSONArray(jsonString);
    }

    /**
     * The expected format for the jsonString is a string representation of a JSON array whose
     * objects each carry a "section" identifier along with the WorkItem data.
     * 
     * @param jsonString
     * @return A HashMap containing the WorkItem data mapped to its section identifier.
     * @throws TeamRepositoryException
     *             if an entry has no section identifier
     */
    protected HashMap<String, WorkItemData> workItemDataMapFromJSON(String jsonString) throws TeamRepositoryException {

        JSONArray jsArray = JSONUtil.toJSONArray(jsonString);
        HashMap<String, WorkItemData> workItemMap = new HashMap<String, WorkItemData>();

        // Entries sharing a section identifier overwrite each other; the last one in the array
        // wins.
        for (int i = 0; i < jsArray.size(); i++) {
            JSONObject jsObj = (JSONObject) jsArray.get(i);
            String section = (String) jsObj.get("section");
            if (section == null || section.trim().length() == 0) {
                throw new TeamRepositoryException(Messages.getClientString("Planning_TestArtifactRestCommon_1", new Object[]{"section"}));

            }
            workItemMap.put(section, newWorkItemDataFromJSON(jsObj));
        }
        return workItemMap;

    }

    /**
     * Returns a new instance of {@link WorkItemData} containing the information set in the jsonData
     * String
     * <p>
     * The succeeding format is expected on the jsonData String:<br>
     * {"summary": "", "dueDate": 0, "owner": "", "projectAreaName": "", "state": ""}
     * 
     * @param jsonString
     * @return The {@link WorkItemData}
     * @throws TeamRepositoryException
     */
    protected WorkItemData newWorkItemDataFromJSON(String jsonString) throws TeamRepositoryException {
        return newWorkItemDataFromJSON(JSONUtil.toJSONObject(jsonString));
    }

    /**
     * Returns a new instance of {@link WorkItemData} containing the information set in the
     * jsonData JSONObject
     * 
     * @param asJSON
     * @return The {@link WorkItemData}
     * @throws TeamRepositoryException
     */
    protected WorkItemData newWorkItemDataFromJSON(JSONObject asJSON) throws TeamRepositoryException {
        Object summaryObj = asJSON.get("summary");
        Object dueDateObj = asJSON.get("dueDate");
        Object ownerObj = asJSON.get("owner");
        Object projAreaObj = asJSON.get("projectAreaName");
        Object stateObj = asJSON.get("state");

        WorkItemData data = new WorkItemData();

        if (summaryObj != null) {
            data.summary = summaryObj.toString();
        }
        if (dueDateObj != null) {
            // The due date is milliseconds since the epoch and may come as a string or a long,
            // e.g. "1000" and 1000 both give one second after the epoch; other numeric types are
            // ignored, and a non-numeric string throws NumberFormatException.
            if (dueDateObj instanceof String) {
                data.dueDate = new Timestamp(Long.parseLong((String) dueDateObj));

            } else if (dueDateObj instanceof Long) {
                data.dueDate = new Timestamp(((Long) dueDateObj).longValue());
            }
        }
        if (ownerObj != null) {
            data.owner = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, ownerObj.toString());
        }
        if (projAreaObj != null) {
            // These casts throw ClassCastException if the JSON carries a non-string value.
            data.projectAreaName = (String) projAreaObj;
        }
        if (stateObj != null) {
            data.state = (String) stateObj;
        }
        return data;

    }

    /**
     * Updates the data of an already saved {@link IWorkItem} using the data present in the json
     * 
     * @param wiJSON
     *            The {@link JSONObject} containing following workItem data:
     *            {"summary": "xxx", "dueDate": 1234, "owner": "<itemId of the contributor>",
     *            "workItemItemId": "itemId", "state": "..."}
     * @throws TeamRepositoryException
     */
    protected void updateWorkItemFromJSON(JSONObject wiJSON) throws TeamRepositoryException {

        String workItemId = (String) wiJSON.get("workItemItemId");
        if (workItemId == null || workItemId.trim().length() == 0) {
            throw new TeamRepositoryException(Messages.getClientString("Planning_TestArtifactRestCommon_2", new Object[]{"workItemItemId"}));
        }

        IWorkItemHandle handle = (IWorkItemHandle) getItemHandle(IWorkItem.ITEM_TYPE, workItemId);
        // The fetched item is immutable, so a working copy is taken before any setter is called.
        IWorkItem workItem = (IWorkItem) getItemService().fetchItem(handle, WORKITEM_PROFILE_FOR_UPDATE.getPropertiesArray()).getWorkingCopy();

        Object summaryObj = wiJSON.get("summary");
        Object dueDateObj = wiJSON.get("dueDate");
        Object ownerItemIdObj = wiJSON.get("owner");
        Object stateObj = wiJSON.get("state");

        if (summaryObj != null) {
            workItem.setHTMLSummary(XMLString.createFromPlainText(summaryObj.toString()));
        }
        if (dueDateObj != null) {
            // Any value is converted through its string form, so both numeric and string due dates
            // are accepted.
            workItem.setDueDate(new Timestamp(Long.parseLong(dueDateObj.toString())));
        }
        if (ownerItemIdObj != null) {
            workItem.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, ownerItemIdObj.toString()));
        }
        if (stateObj != null) {
            // State names are resolved against the work item's own workflow; an unknown name
            // yields a null state identifier, which is passed to setState2 unchanged.
            IWorkflowInfo info = getWorkItemServer().findWorkflowInfo(workItem, new NullProgressMonitor());
            Identifier<IState> state = getState(info, stateObj.toString());
            workItem.setState2(state);
        }

        // Only the fields present in the JSON were changed; absent keys leave the saved values as
        // they were.
        getWorkItemServer().saveWorkItem2(workItem, null, null);
    }

    /**
     * Return the {@link Section} DTO registered for the given editor and section
     * 
     * @param editorId
     * @param sectionId
     * @return The section DTO
     */
    protected Section getSection(String editorId, String sectionId) {
        return EditorExtensionRegistry.getInstance().getSectionDTO(editorId, sectionId);
    }

    /**
     * 
     * @param templateItemId
     *            The identifier of the template used on the test case. This must not be null.
     * @param sectionJsonString
     * @param item
     * @return true if the sectionJsonString added sections to the item.
     * @throws TeamRepositoryException
     */
    protected boolean isSectionAdded(UUID templateItemId, String sectionJsonString, ISectionEnabledItem item) throws TeamRepositoryException {
        if (templateItemId == null) {
            throw new IllegalArgumentException("'templateItemId' must not be null.");
        }
        if (!RestUtils.isParameterSet(sectionJsonString)) {
            return false;
        }

        // A new item has no sections yet, so its sections are taken to be the template's
        // non-archived sections; for an existing item only its own sections count.
        boolean isNewItem = ((IManagedItem) item).isNewItem();
        List<String> ids = new ArrayList<String>();
        if (isNewItem) {
            ids = getTemplateSectionIds(templateItemId);
        }

        JSONArray jsonArray = JSONUtil.toJSONArray(sectionJsonString);
        JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);
        for (JSONObject sectionJSON : jObjects) {
            String sectionId = (String) sectionJSON.get("id");
            ISection section = findSection(item, sectionId);
            if (section == null) {
                // For an existing item any id it lacks is an addition; for a new item an id is an
                // addition only when the template does not already provide it.
                if (!isNewItem) {
                    return true;
                }
                if (ids.contains(sectionId)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    private List<String> getTemplateSectionIds(UUID templateItemId) throws TeamRepositoryException {
        List<String> ids = new ArrayList<String>();
        ITemplate template = (ITemplate) getService(IRepositoryItemService.class).fetchItem(
                ITemplate.ITEM_TYPE.createItemHandle(templateItemId, null), IRepositoryItemService.COMPLETE);
        for (ISectionHandle sectionHandle : template.getSections()) {
            com.ibm.rqm.template.common.ISection section = (com.ibm.rqm.template.common.ISection) getService(IRepositoryItemService.class).fetchItem(
                    sectionHandle, IRepositoryItemService.COMPLETE);
            // Archived template sections are left out, so an id that refers only to one of them
            // counts as an added section.
            if (section.isArchived()) {
                continue;
            }
            ids.add(section.getId());
        }
        return ids;
    }

    /**
     * 
     * @param templateItemId
     * @param sectionsRemoved
     * @param item
     * @return true if at least one section of the item will be removed
     */
    protected boolean isSectionRemoved(UUID templateItemId, String sectionsRemoved, ISectionEnabledItem item) throws TeamRepositoryException {
        if (!RestUtils.isParameterSet(sectionsRemoved)) {
            return false;
        }

        boolean isNewItem = ((IManagedItem) item).isNewItem();
        List<String> ids = new ArrayList<String>();
        if (isNewItem) {
            ids = getTemplateSectionIds(templateItemId);
        }

        // The parameter is a comma-separated list of section ids; ids are compared as given, with
        // no trimming.
        String[] removedSections = sectionsRemoved.split(",");
        for (String id : removedSections) {
            // For a new item, a template section counts as removed even though the item does not
            // carry it yet.
            if (isNewItem && ids.contains(id)) {
                return true;
            }
            for (ISection section : item.getSections()) {
                if (id.equals(section.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected ISection findSection(ISectionEnabledItem item, String id) throws TeamRepositoryException {
        for (ISection section : item.getSections()) {
            if (section.getId().equals(id)) {
                return section;
            }
        }
        return null;
    }

    private Identifier<IState> getState(IWorkflowInfo info, String stateString) {
        Identifier[] ids = info.getAllStateIds();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].getStringIdentifier().equals(stateString)) {
                return ids[i];
            }
        }
        return null;

    }

    /**
     * Returns a new instance of {@link TestArtifactWorkItemDTO} representing a related work item.
     * 
     * @param link
     *            The link from which to fetch the {@link TestArtifactWorkItemDTO} fields.
     * @return The new instance of {@link TestArtifactWorkItemDTO}, or null if the link references
     *         neither a work item handle nor a URI reference
     */
    protected TestArtifactWorkItemDTO createTestArtifactWorkItemDTO(ILink link) throws TeamRepositoryException {
        //Check for a URIreference link
        Object handle = link.getSourceRef().resolve();

        // If the reference cannot be resolved to an item, the reference itself is kept so a URI
        // reference can still be handled below.
        if (handle == null) {
            handle = link.getSourceRef();
        }

        // Fall back to the target of the link
        if (!(handle instanceof IWorkItemHandle) && !(handle instanceof IURIReference)) {

            handle = link.getTargetRef().resolve();

            if (handle == null) {
                handle = link.getTargetRef();
            }
        }

        WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE.createWorkItemDTO();

        if (handle instanceof IURIReference) {
            IURIReference sourceURI = (IURIReference) handle;

            if (sourceURI != null) {
                workItemDto.setSummary(String.valueOf(sourceURI.getComment()));

                try {
                    // Extra info is read as a JSON map; a missing or non-numeric "workItemId"
                    // leaves the DTO id unset, because String.valueOf turns a missing value into
                    // "null", which fails to parse.
                    String wiId = null;
                    if (sourceURI.getExtraInfo() != null) {
                        Map<String, String> wiProps = Util.readJsonString(sourceURI.getExtraInfo());
                        wiId = String.valueOf(wiProps.get("workItemId"));
                        workItemDto.setId(Integer.parseInt(wiId));
                    }
                } catch (NumberFormatException exception) {
                    // There is no WI ID, so do nothing
                }
                workItemDto.setItemId(String.valueOf(sourceURI.getURI().toString()));
            }
        } else if (handle instanceof IWorkItemHandle) {
            IWorkItemHandle wiHandle = (IWorkItemHandle) handle;
            IWorkItem wi = (IWorkItem) getItemService().fetchItem(wiHandle, null);
            workItemDto.setSummary(wi.getHTMLSummary().getPlainText());
            workItemDto.setId(wi.getId());
            workItemDto.setItemId(getUriString(wi.getId()));
        } else {
            // other kinds of references are ignored
            return null;
        }

        // Add The Test Artifact DTO
        TestArtifactWorkItemDTO result = RestFactory.eINSTANCE.createTestArtifactWorkItemDTO();
        result.setWorkItem(workItemDto);

        // Placeholder for the section that should show the associated WI
        result.setSection("SECTION NEEDED");
        return result;
    }

    /**
     * Finds the ProjectArea with the given name
     * 
     * @param projectAreaName
     *            The project area name to look for
     * @return The project area whose name matched the supplied name, or null if none or more than
     *         one was found
     */
    protected IProjectAreaHandle getProjectAreaByName(String projectAreaName) throws TeamRepositoryException {
        IProjectAreaHandle projectArea = null;

        if (projectAreaName != null) {
            BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

            query.filter(model.name()._eq(query.newStringArg()));
            // At most one result is fetched, so the size check below can only see zero or one;
            // zero is logged as an error and null is returned.
            IItemQueryPage page = ((IQueryService) getService(IQueryService.class)).queryItems(query, new Object[]{projectAreaName}, 1);
            List<IItemHandle> itemHandles = page.getItemHandles();

            if (itemHandles.size() == 1) {
                projectArea = (IProjectAreaHandle) itemHandles.get(0);
            } else {
                log.error(itemHandles.size() + " project areas found with same name " + projectAreaName);
            }
        }

        return projectArea;
    }

    /**
     * Gets an attribute given its id value and the project area in which it's defined
     * 
     * @param attributeId
     *            The attribute's id value
     * @param area
     *            The area to which the attribute is associated
     * 
     * @return The instance of IAttribute associated with the given attribute id value; if it's not
     *         defined for this area, a new small string attribute is created.
     */
    protected IAttribute getAttribute(String attributeId, IProjectAreaHandle area) throws TeamRepositoryException {
        IWorkItemServer workItemService = (IWorkItemServer) getService(IWorkItemServer.class);

        IAttribute attribute = workItemService.findAttribute(area, attributeId, null);
        // A missing attribute is created in the project area as a small string attribute, using
        // the id as its name as well, so this call may change the project area's configuration.
        if (attribute == null) {
            // Try and create it
            attribute = workItemService.createAttribute(area, attributeId, "smallString", attributeId, null);
        }

        return attribute;
    }

    /**
     * Returns the typed value of the given attribute on a given work item using the supplied string
     * id for the attribute.
     * 
     * @param <T>
     *            typed result expected.
     * @param workItem
     *            The work item to retrieve the attribute on.
     * @param attributeId
     *            The string id for the requested attribute.
     * @param clazz
     *            The {@link Class} expected from request.
     * @return The requested attribute value on {@link IWorkItem} or <null> if no such attribute
     *         defined for the particular workitem type and project or the value is absent.
     * @throws TeamRepositoryException
     */
    protected <T> T getAttributeValue(IWorkItem workItem, String attributeId, Class<T> clazz) throws TeamRepositoryException {
        IQueryableAttributeFactory factory = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
        IQueryableAttribute queryable = factory.findAttribute(workItem.getProjectArea(), attributeId,
                (IAuditableCommon) getService(IAuditableServer.class), null);
        if (queryable != null) {
            try {
                @SuppressWarnings("unchecked")
                T value = (T) queryable.getValue(workItem, null, null);
                return value;
            } catch (AssertionFailedException e) {
                // The attribute is not available for the work item
                log.debug(e);
                return null;
            }
        }
        return null;
    }

    protected SnapshotInfo createMinimalSnapshotInfo(IVersionableItem versionable) throws TeamRepositoryException {
        SnapshotInfo snapshotInfo = RestFactory.eINSTANCE.createSnapshotInfo();
        snapshotInfo.setName(versionable.getName());
        snapshotInfo.setRevision(versionable.getRevision());
        snapshotInfo.setItemId(versionable.getItemId().getUuidValue());
        return snapshotInfo;
    }

    /**
     * Builds a list of {@link SnapshotInfo} objects given a list of {@link IVersionableItem}s. Only
     * the items that are snapshots are included.
     * 
     * @param snapshots
     * @return A list of {@link SnapshotInfo} objects describing the snapshots in the list
     * 
     * @throws TeamRepositoryException
     */
    protected SnapshotInfo[] createSnapshotInfo(IVersionableItem[] snapshots) throws TeamRepositoryException {

        List<SnapshotInfo> snapshotInfoList = new ArrayList<SnapshotInfo>();

        for (IVersionableItem snapshot : snapshots) {
            // Working copies are skipped
            if (snapshot.isSnapshot()) {
                SnapshotInfo snapInfo = createSnapshotInfo(snapshot);
                snapshotInfoList.add(snapInfo);
            }
        }

        return snapshotInfoList.toArray(new SnapshotInfo[snapshotInfoList.size()]);
    }
}
