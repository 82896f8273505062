package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.BasePagedSearchRestService;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemSummaryDTO;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IHelper;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.rest.IWorkItemRestService;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemSummaryDTO;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.rest.UIItemConverter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TestArtifactRestCommon extends BasePagedSearchRestService {
    public static final String JSON_WORKITEM_ITEM_ID = "workItemItemId";
    public static final String JSON_WORKITEM_URI = "id";
    public static final String JSON_WORKITEM_SUMMARY = "summary";
    public static final String JSON_WORKITEM_SECTION = "section";
    public static final String JSON_WORKITEM_PROVIDER_PROJECT_KEY = "providerProjectKey";
    public static final String JSON_WORKITEM_DUEDATE = "dueDate";
    public static final String JSON_WORKITEM_OWNER = "owner";
    public static final String JSON_WORKITEM_STATE = "state";
    public static final String JSON_WORKITEM_PROJECT_AREA = "projectAreaName";
    public static final String JSON_WORKITEM_IS_NEW = "isNew";
    public static final String JSON_WORKITEM_IS_REMOVED = "isRemoved";
    public static final String JSON_ID = "id";
    public static final String JSON_NAME = "name";
    public static final String JSON_DESCRIPTION = "description";
    public static final String JSON_VALUE = "value";
    public static final String JSON_CONTENT = "content";
    public static final String JSON_ATTRIBUTES = "attributes";
    public static final String JSON_TYPE = "type";
    public static final String JSON_TYPE_RICHTEXT = "richtext";
    public static final String JSON_TYPE_GRID = "grid";
    public static final String JSON_CUSTOMATTRIBUTE_ITEM_ID = "attributeId";
    public static final String JSON_CUSTOMATTRIBUTE_VALUE = "attributeValue";
    public static final String JSON_VSCRIPTITEMID = "vScriptItemId";
    public static final String JSON_CHANNELITEMID = "channelItemId";
    public static final String JSON_ISDEFAULT = "isDefault";
    public static final String JSON_LINK_KEY_URI = "uri";
    public static final String JSON_LINK_KEY_URL = "url";
    public static final String JSON_LINK_KEY_SUMMARY = "summary";
    public static final String JSON_LINK_KEY_TITLE = "title";

    public static final String PRIORITY_UNASSIGN = "literal.priority.101";
    public static final String PRIORITY_LOW = "literal.priority.110";
    public static final String PRIORITY_MEDIUM = "literal.priority.120";
    public static final String PRIORITY_HIGH = "literal.priority.130";

    public static final String SCRIPT_TYPE_ROBOT = "com.ibm.rqm.adapter.robot";
    public static final String SCRIPT_TYPE_FUNCIONAL_TESTER = "com.ibm.rqm.adapter.rft";
    public static final String SCRIPT_TYPE_CMDLINE = "com.ibm.rqm.adapter.commandline";
    public static final String SCRIPT_TYPE_SELENIUM = "com.ibm.rqm.adapter.selenium";
    public static final String SCRIPT_TYPE_PERFORMANCE_TEST = "com.ibm.rqm.adapter.rpt";
    public static final String SCRIPT_TYPE_SERVICE_TEST = "com.ibm.rqm.executionframework.common.scripttype.rst";
    public static final String SCRIPT_TYPE_APPSCAN_TESTER_EDITION = "com.ibm.rqm.adapter.appscan";
    public static final String SCRIPT_TYPE_RATIONAL_TEST_REAL_TIME = "com.ibm.rqm.adapter.testrt";
    public static final String SCRIPT_TYPE_MANUAL = "com.ibm.rqm.planning.common.scripttype.manual";

    public static final String UNASSIGNED_VALUE = "Unassigned";
    private static final String COLON = ":";

    public static final String CURRENT_USER = "_vjrTcMKqEeCaV-WrJug03Q";

    /**
     * Comparator to sort IItemHandle list following an item id ordering list {@link #orderedItemIds}.
     */
    protected class IItemHandleComparator implements Comparator<IItemHandle> {

        private final List<String> orderedItemIds;

        public IItemHandleComparator(List<String> orderedUUIDs) {
            this.orderedItemIds = orderedUUIDs;
        }

        private Integer getIndex(String itemId) {
            // Ids that are missing from the ordering list, and all ids when the list is empty,
            // rank at Integer.MAX_VALUE. They therefore sort after every listed id and compare
            // equal to one another.
            if (!orderedItemIds.isEmpty()) {
                Integer index = Integer.valueOf(orderedItemIds.indexOf(itemId));
                return (index.intValue() > -1) ? index : Integer.MAX_VALUE;
            } else {
                return Integer.MAX_VALUE;
            }

        }

        @Override
        public int compare(IItemHandle o1, IItemHandle o2) {
            // Comparison uses the UUID string of each handle's item id, so the ordering list must
            // hold UUID values.
            Integer o1Index = getIndex(o1.getItemId().getUuidValue());
            Integer o2Index = getIndex(o2.getItemId().getUuidValue());

            return o1Index.compareTo(o2Index);
        }

    }

    public interface ReferenceMapper<R> {
        R map(IItemHandle itemHandle) throws TeamRepositoryException;
    }

    /**
     * Comparator to sort IHelper list following a section id ordering list {@link #orderedIds}.
     */
    public class SectionComparator implements Comparator<IHelper> {

        private final List<String> orderedIds;

        public SectionComparator(List<String> newOrderedIds) {
            this.orderedIds = newOrderedIds;
        }

        /**
         * This works the same as IItemHandleComparator: ids that are unknown, or any id when the
         * list is empty, sort last.
         */
        private Integer getIndex(String sectionId) {
            if (!orderedIds.isEmpty()) {
                Integer index = Integer.valueOf(orderedIds.indexOf(sectionId));
                return (index.intValue() > -1) ? index : Integer.MAX_VALUE;
            } else {
                return Integer.MAX_VALUE;
            }
        }

        @Override
        public int compare(IHelper o1, IHelper o2) {

            String idO1 = null;
            String idO2 = null;

            // Both sides must be the same section kind. Only the type of o1 picks the cast, so
            // mixed kinds fail with a ClassCastException when assertions are disabled.
            assert ((o1 instanceof ISection) && (o2 instanceof ISection)
                    || ((o1 instanceof SectionDTO) && (o2 instanceof SectionDTO))
                    || ((o1 instanceof Section) && (o2 instanceof Section)));

            if (o1 instanceof ISection) {
                idO1 = ((ISection) o1).getId();
                idO2 = ((ISection) o2).getId();
            } else if (o1 instanceof SectionDTO) {
                idO1 = ((SectionDTO) o1).getId();
                idO2 = ((SectionDTO) o2).getId();
            } else {
                idO1 = ((Section) o1).getId();
                idO2 = ((Section) o2).getId();
            }

            Integer o1Index = getIndex(idO1);
            Integer o2Index = getIndex(idO2);

            return o1Index.compareTo(o2Index);
        }

    }

    /*
     * ATTRIBUTES for specific model objects
     */
    private static final String[] TEST_PLAN_MINIMAL = { PlanningPackage.eINSTANCE.getTestPlan_Id().getName(), //$NON-NLS-1$
            PlanningPackage.eINSTANCE.getTestPlan_Name().getName() };

    private static final String[] TEST_CASE_MINIMAL = { PlanningPackage.eINSTANCE.getTestCase_Id().getName(), //$NON-NLS-1$
            PlanningPackage.eINSTANCE.getTestCase_Name().getName() };

    private static final String[] TEST_SCRIPT_MINIMAL = { PlanningPackage.eINSTANCE.getExecutionScript_Id().getName(), //$NON-NLS-1$
            PlanningPackage.eINSTANCE.getExecutionScript_Name().getName() };

    private static final String[] TEST_SUITE_MINIMAL = { PlanningPackage.eINSTANCE.getTestSuite_Id().getName(), //$NON-NLS-1$
            PlanningPackage.eINSTANCE.getTestSuite_Name().getName() };

    public static final String OPERATION_ATTR_WORKFLOW_ACTION = "workflowAction";
    public static final String OPERATION_ATTR_WORKFLOW_TYPE = "workflowType";
    public static final String OPERATION_ATTR_STATE = "state";

    public static final String LINK_TYPE = "linkType";
    public static final String ENCODING_UTF8 = "UTF-8";

    /*
     * Profile for updating WorkItems
     */
    private ItemProfile<IWorkItem> WORKITEM_PROFILE_FOR_UPDATE;

    private HashSet<String> ALL_TYPES;

    private String[] types;

    protected Log log;

    @Override
    protected void activate() {
        super.activate();
        // The update profile is limited to due date, owner, summary, state and project area.
        this.WORKITEM_PROFILE_FOR_UPDATE = ItemProfile.createProfile(IWorkItem.ITEM_TYPE, new String[] {
                IWorkItem.DUE_DATE_PROPERTY, IWorkItem.OWNER_PROPERTY, IWorkItem.SUMMARY_PROPERTY,
                IWorkItem.STATE_PROPERTY, IWorkItem.PROJECT_AREA_PROPERTY });
        this.ALL_TYPES = new HashSet<String>();
        this.types = new String[] { "com.ibm.rqm.planning.linktype.relatedplan",
                "com.ibm.rqm.planning.linktype.relatedcase", "com.ibm.rqm.planning.linktype.relatedscript",
                "com.ibm.rqm.planning.linktype.referencedplan", "com.ibm.rqm.planning.linktype.testedByTestCase",
                "com.ibm.rqm.execution.linktype.relatedsuite", "com.ibm.rqm.process.linktype.testPlanApproval",
                "com.ibm.rqm.process.linktype.testCaseApproval", "com.ibm.rqm.process.linktype.testSuiteApproval",
                "com.ibm.rqm.process.linktype.executionScriptApproval",
                "com.ibm.rqm.process.linktype.suiteResultApproval", "com.ibm.rqm.process.linktype.testcaseResultApproval" };
        // ALL_TYPES holds the same link type ids as the types array, as a set for membership
        // checks.
        for (String type : this.types) {
            ALL_TYPES.add(type);
        }
        this.log = LogFactory.getLog(getClass());
    }

    /**
     * This clears everything activate created, so the fields are null until the next activate.
     */
    protected void deactivate() {
        this.WORKITEM_PROFILE_FOR_UPDATE = null;
        this.ALL_TYPES = null;
        this.types = null;
        this.log = null;
    }

    public static String DEFAULT_PROJECT_AREA_ID = null;

    protected IRepositoryItemService getItemService() {
        return getService(IRepositoryItemService.class);
    }

    protected ILinkService getLinkService() {
        return getService(ILinkService.class);
    }

    protected IWorkItemServer getWorkItemServer() {
        return getService(IWorkItemServer.class);
    }

    protected IWorkItemRestService getWorkItemRestService() {
        return getService(IWorkItemRestService.class);
    }

    // ======================= Categories =========================

    @Override
    protected IField getQueryField(String sortOrderBy, String queryKey) {
        // The parent lookup gets the query key in lower case using Locale.ROOT, so the result does
        // not depend on the server's default locale.
        IField groupField = super.getQueryField(sortOrderBy, queryKey.toLowerCase(Locale.ROOT));
        if (groupField == null) {
            IPagedSearchService pagedService = getPagedSearchService();
            if (pagedService instanceof ICategorizedService) {
                // The category map is keyed by the sort order followed by the lower-cased query
                // key. For example, "asc" plus "Owner" gives "ascowner". A key that is missing
                // from the map makes get return null, which then throws a NullPointerException on
                // getFieldName.
                String key = sortOrderBy + queryKey.toLowerCase(Locale.ROOT);
                groupField = ((ICategorizedService) pagedService).getCategoryQueryFieldMap().get(key).getFieldName();
            }
        }
        return groupField;
    }

    /**
     * Categories that are no longer found are skipped, so the returned array can be shorter than
     * the handle array.
     */
    private ICategory[] fetchCategories(ICategoryHandle[] handles) throws TeamRepositoryException {
        List<ICategoryHandle> fetchedCategories = new ArrayList<ICategoryHandle>();
        for (ICategoryHandle handle : handles) {
            try {
                ICategory category = (ICategory) getItemService().fetchItem(handle, null);
                fetchedCategories.add(category);
            } catch (ItemNotFoundException e) {
                e.printStackTrace();
            }
        }
        return fetchedCategories.toArray(new ICategory[fetchedCategories.size()]);
    }

    protected CategoryDTO[] categoriesToDTO(ICategoryHandle[] categories, ICategoryRestService restService,
            ITestArtifactCommon artifactService, ICategorizedItem categorizedItem, IProjectAreaHandle projectArea)
            throws TeamRepositoryException {

        return categoriesToDTO(categories, restService, artifactService, categorizedItem, projectArea, false);
    }

    protected CategoryDTO[] categoriesToDTO(ICategoryHandle[] categories, ICategoryRestService restService,
            ITestArtifactCommon artifactService, ICategorizedItem categorizedItem, IProjectAreaHandle projectArea,
            boolean isSummary) throws TeamRepositoryException {
        ICategory[] fetchedCategories = fetchCategories(categories);
        CategoryDTO[] categoryDTOs = null;
        // Summary mode and full mode pass different flag combinations to the category REST
        // service. Swapping them changes which category details the DTOs contain.
        if (isSummary) {
            categoryDTOs = restService.toDTO(fetchedCategories, false, false, true);
        } else {
            categoryDTOs = restService.toDTO(fetchedCategories, false, true, false);
        }
        // Sortable flags are only applied when the artifact service, the categorized item and the
        // project area are all present. Without any of them the DTOs are returned unflagged.
        if (artifactService != null && categorizedItem != null && projectArea != null) {
            String sortableCategoryItems = artifactService.getSortableCategories(categorizedItem, projectArea);
            if (sortableCategoryItems != null) {
                // The sortable categories come back as a comma-separated list of item ids. Each id
                // is matched against the DTO ids ignoring case, so a duplicate id just sets the
                // same flag twice.
                String[] sortableCategories = sortableCategoryItems.split(",");
                for (String sortableCategory : sortableCategories) {
                    for (CategoryDTO categoryDTO : categoryDTOs) {
                        if (categoryDTO.getItemId().equalsIgnoreCase(sortableCategory)) {
                            categoryDTO.setSortable(true);
                        }
                    }
                }
                return categoryDTOs;
            }
        }
        return categoryDTOs;
    }

    protected CategoryDTO[] categoriesToDTO(ICategoryHandle[] categories, ICategoryRestService restService,
            ITestArtifactCommon artifactService, ICategorizedItem categorizedItem, IProcessAreaHandle pa)
            throws TeamRepositoryException {
        // The process area is reduced to its project area before the sortable-category lookup.
        IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(pa);
        return categoriesToDTO(categories, restService, artifactService, categorizedItem, projectArea);

    }

    protected TestArtifactWorkItemDTO toWorkItemDTO(IWorkItemHandle workItemHandle) throws TeamRepositoryException {
        // A single handle goes through the batch conversion, and the only element is taken back
        // out.
        TestArtifactWorkItemDTO wi = workItemsToDTOs(new IWorkItemHandle[] { workItemHandle })[0];
        return wi;
    }

    protected TestArtifactWorkItemDTO[] workItemsToDTOs(IWorkItemHandle[] workItemHandles)
            throws TeamRepositoryException {
        List<WorkItemDTO> workItemDTOs = new ArrayList<WorkItemDTO>();
        for (IWorkItemHandle handle : workItemHandles) {
            // Only the ID property is fetched, because the work item REST service looks the item
            // up again by its numeric id.
            IWorkItem wi = (IWorkItem) getItemService().fetchItem(handle, new String[] { IWorkItem.ID_PROPERTY });
            IWorkItemRestService.ParmsGetWorkItem2 getWI = new IWorkItemRestService.ParmsGetWorkItem2();
            getWI.id = Integer.toString(wi.getId());
            // An empty attribute list is passed on purpose instead of null.
            getWI.attributes = new String[0];
            workItemDTOs.add(getWorkItemRestService().getWorkItemDTO2(getWI));
        }
        return toWorkItemDTOs(workItemDTOs.toArray(new WorkItemDTO[workItemDTOs.size()]));

    }

    /**
     * This assumes the client has at least one locale. An empty enumeration would throw
     * NoSuchElementException.
     */
    protected Locale getLocale() {
        // returns the first language from the set of client languages
        return getClientLocales().nextElement();
    }

    protected TestArtifactWorkItemDTO[] toWorkItemDTOs(WorkItemDTO[] workItemDTOs) throws TeamRepositoryException {
        List<TestArtifactWorkItemDTO> dtos = new ArrayList<TestArtifactWorkItemDTO>();
        for (WorkItemDTO workItemDTO : workItemDTOs) {
            TestArtifactWorkItemDTO dto = RestFactory.eINSTANCE.createTestArtifactWorkItemDTO();
            dto.setWorkItem(workItemDTO);
            dtos.add(dto);
        }
        return dtos.toArray(new TestArtifactWorkItemDTO[dtos.size()]);
    }

    /**
     * Convert a IItem:IWorkItem array into a TestArtifactWorkItemSummaryDTO array.
     * 
     * @param workItemHandles the handles to convert
     * @param converter the work item converter
     * @return the prepare WorkItem DTO list
     * @throws TeamRepositoryException
     */
    protected TestArtifactWorkItemSummaryDTO[] toWorkItemSummaryDTOs(IWorkItemHandle[] workItemHandles,
            UIItemConverter converter) throws TeamRepositoryException {
        List<TestArtifactWorkItemSummaryDTO> dto = new ArrayList<TestArtifactWorkItemSummaryDTO>();

        List<IItem> workItems = new ArrayList<IItem>();
        IRepositoryItemService rpSrv = this.getItemService();

        // fetch the work items in chunks of 2048
        int fromIndex = 0;
        int toIndex = 0;
        final List<IWorkItemHandle> handleList = Arrays.asList(workItemHandles);
        // With an empty handle array the loop never runs, and the method returns an empty summary
        // array without calling the item service.
        while (fromIndex < workItemHandles.length) {
            // Handles are fetched in chunks of at most 2048 per fetchItems call. For 5000 handles
            // the ranges are [0,2048), [2048,4096) and [4096,5000), so the last chunk holds 904.
            // The ternary clamps toIndex so subList never passes the array end.
            toIndex = (fromIndex + 2048 > workItemHandles.length) ? workItemHandles.length : fromIndex + 2048;
            List<IWorkItemHandle> subList = handleList.subList(fromIndex, toIndex);
            // The array is sized to the chunk length. For the last chunk of 5000 handles that is
            // 5000 - 4096 = 904, so toArray fills it in place instead of allocating a new one.
            IItemHandle[] subListArray = subList.toArray(new IItemHandle[toIndex - fromIndex]);
            workItems.addAll(Arrays.asList(rpSrv.fetchItems(subListArray, IRepositoryItemService.COMPLETE)));
            fromIndex = toIndex;
        }

        // Results go out in the order the chunks were fetched, so the output order follows the
        // input handle order chunk by chunk.
        for (IItem item : workItems) {
            TestArtifactWorkItemSummaryDTO tDTO = RestFactory.eINSTANCE.createTestArtifactWorkItemSummaryDTO();
            tDTO.setWorkItemSummary(
                    converter.getSummaryDTOforWorkItem((IWorkItem) item, IWorkItem.FULL_PROFILE, false));
            // The section is only copied onto the DTO when the work item carries a value for the
            // authoring section attribute. Otherwise the DTO keeps its default section.
            String workItemSection = getAttributeValue((IWorkItem) item,
                    "com.ibm.team.workitem.workItemType.authoring.section", String.class);
            if (workItemSection != null) {
                tDTO.setSection(workItemSection);
            }
            dto.add(tDTO);
        }
        return dto.toArray(new TestArtifactWorkItemSummaryDTO[dto.size()]);
    }

    protected TestArtifactWorkItemSummaryDTO[] toWorkItemSummaryDTOs(IReference[] references)
            throws TeamRepositoryException {

        List<TestArtifactWorkItemSummaryDTO> dto = new ArrayList<TestArtifactWorkItemSummaryDTO>();
        IRepositoryItemService rSvc = this.getItemService();
        for (IReference ref : references) {
            TestArtifactWorkItemSummaryDTO tDTO = RestFactory.eINSTANCE.createTestArtifactWorkItemSummaryDTO();

            WorkItemSummaryDTO wiSummaryDTO = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE
                    .createWorkItemSummaryDTO();

            // added summary support for requirements URL references
            IURIReference uriRef = (IURIReference) ref;

            String section = null;

            // if the URI is not empty - this is a URI reference
            // else this is a work item reference which needs to first be resolved to get the attributes and its id
            // for the summary
            String summary = uriRef.getURI().toString();
            // A non-empty URI string means the reference points at a URI. Its extra info becomes
            // the description and its comment becomes the section. An empty string falls through
            // to resolving the reference as an item handle.
            if (summary.length() > 0) {
                wiSummaryDTO.setSummary(summary);
                wiSummaryDTO.setDescription(ref.getExtraInfo());
                section = ref.getComment();
            } else {
                IItemHandle wi = (IItemHandle) ref.resolve();
                // A reference that resolves to null, or to an item that no longer exists, still
                // yields a DTO. That DTO has an empty summary and no section.
                if (wi != null && rSvc.itemExists(wi)) { // maybe is a virtual reference
                    IWorkItem iWi = (IWorkItem) rSvc.fetchItem(wi, IRepositoryItemService.COMPLETE);
                    section = getAttributeValue(iWi, "com.ibm.team.workitem.workItemType.authoring.section",
                            String.class);
                    // The summary holds a resource URL built from the numeric work item id, not
                    // the work item's own summary text.
                    wiSummaryDTO.setSummary(getUriString(iWi.getId()));
                    try {
                        URI repo = new URI(getPublicRepositoryURL());
                        IProjectAreaHandle pahWI = iWi.getProjectArea();
                        IProjectArea paWI = (IProjectArea) rSvc.fetchItem(pahWI, new String[] { "name" });
                        // provider project key is "<host>[:<port>]_<project area name>"
                        String hostport = (repo.getPort() > 0) ? new StringBuilder(String.valueOf(repo.getHost()))
                                .append(COLON).append(repo.getPort()).toString() : repo.getHost();
                        // For host "host:9443" and project area "Alpha", the key is
                        // "host:9443_Alpha".
                        String providerProjectKey = new StringBuilder(String.valueOf(hostport)).append("_")
                                .append(paWI.getName()).toString();
                        wiSummaryDTO.setDescription(providerProjectKey);
                    } catch (URISyntaxException e) {
                        // key is left unset if the repository URL cannot be parsed
                    }
                }
            }
            tDTO.setWorkItemSummary(wiSummaryDTO);
            if (section != null) {
                tDTO.setSection(section);
            }

            dto.add(tDTO);
        }
        return dto.toArray(new TestArtifactWorkItemSummaryDTO[dto.size()]);
    }

    private String getUriString(int id) {
        String repoURL = getPublicRepositoryURL();
        StringBuilder uriWI = new StringBuilder(repoURL);
        // The repository URL is appended to directly, so it must already end with a slash for the
        // path to join correctly.
        uriWI.append("resource/itemName/com.ibm.team.workitem.WorkItem/").append(id);
        return uriWI.toString();
    }

}
