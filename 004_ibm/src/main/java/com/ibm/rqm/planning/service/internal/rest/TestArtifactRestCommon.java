/*
 * Shared helpers for REST services that work on test plans, test cases, scripts and suites: they
 * turn repository items, links, sections, work items, attachments, snapshots and signature records
 * into DTOs, and they apply JSON input back onto items and links. Subclasses call these protected
 * helpers from their own request handlers, and most helpers look up framework services through
 * getService on each call instead of caching them. The work item update profile, the set of
 * reported link type ids and the log are built in activate and cleared in deactivate, so any
 * helper that reads them needs the component to be active. A static default project area id is
 * computed once and shared by every instance. The larger flows are section merging and ordering,
 * link-index queries for multi-stream projects, and copying references from a merge source
 * configuration into the current one.
 */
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
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.common.service.util.TestArtifactFactory;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.links.LinkEndpoints;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanSummaryDTO;
import com.ibm.rqm.planning.service.utils.SharedResourceUtil;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.rqm.template.common.IDynamicSection;
import com.ibm.rqm.template.service.internal.rest.TemplateSectionRestService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.ISectionEnabledItem;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.editor.EditorExtensionRegistry;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon.WorkItemData;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.service.internal.Messages;
import com.ibm.rqm.template.common.ISectionHandle;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.expression.IQueryableAttribute;
import com.ibm.team.workitem.common.expression.IQueryableAttributeFactory;
import com.ibm.team.workitem.common.expression.QueryableAttributes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IState;
import com.ibm.team.workitem.common.model.Identifier;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IAuditableServer;
import java.sql.Timestamp;
import java.util.Map;
import org.eclipse.core.runtime.AssertionFailedException;
import org.eclipse.core.runtime.NullProgressMonitor;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.planning.common.ITestCaseHandle;
import com.ibm.rqm.planning.common.IVersionableItemHandle;
import com.ibm.rqm.planning.common.editor.SectionJSONUtil;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotOrigin;
import com.ibm.rqm.template.common.service.ITemplateSectionRestService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import java.io.StringReader;
import java.util.concurrent.Callable;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ISearchResult;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.web.editor.dto.Editor;
import com.ibm.rqm.planning.common.web.rest.dto.SearchResultDTO;
import com.ibm.rqm.planning.common.web.rest.dto.UIItemDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.template.common.model.query.BaseSectionQueryModel;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.rqm.common.service.IStatefulItem;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.draft.common.IDraftContainer;
import com.ibm.rqm.draft.dto.DraftIemDTO;
import com.ibm.rqm.planning.common.IAttachmentsItem;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeItem;
import com.ibm.rqm.planning.common.IRiskEnabledItem;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsPostArtifactRisk;
import com.ibm.rqm.planning.common.web.rest.dto.CustomAttributeValueDTO;
import com.ibm.rqm.planning.service.integration.IAttachmentUtilService;
import com.ibm.rqm.planning.service.internal.process.FormalReviewCommentsEvaluator;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.model.IComment;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.save.ProcessContextParameterWrapper;
import com.ibm.rqm.configmanagement.query.QueryEachNonPLEProject;
import com.ibm.rqm.configmanagement.query.QueryEachNonPLEProjectPlusCurrent;
import com.ibm.rqm.deployment.model.ESignatureRecord;
import com.ibm.rqm.planning.common.IFilterValue;
import com.ibm.rqm.planning.common.IQueryFilter;
import com.ibm.rqm.planning.common.IQueryFilterHandle;
import com.ibm.rqm.planning.common.model.query.BaseVersionableItemQueryModel;
import com.ibm.rqm.planning.common.web.rest.dto.CopiedArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CopiesDTO;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.utils.SavedQueryFiltersToParamsMapper;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.rqm.common.service.IDiffService;
import com.ibm.rqm.common.service.rest.diff.MergingTransactionParameterWrapper;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.planning.common.IArtifactAttribute;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Handle;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.common.service.rest.MergeResultStepWithScriptData;
import com.ibm.rqm.planning.common.service.rest.ScriptStepStepResult;
import com.ibm.rqm.planning.common.web.rest.dto.ESignatureRecordDTO;
import com.ibm.rqm.planning.service.internal.utils.ProcessWorkflowUtil;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import java.util.Collection;

/**
 * Extends the paged search base so that getQueryField can add category fields on top of the fields
 * the base class resolves for sorting and grouping.
 */
public abstract class TestArtifactRestCommon extends BasePagedSearchRestService {
    /**
     * JSON keys for work item entries exchanged with clients; JSON_WORKITEM_URI and JSON_ID both
     * hold "id", so a work item entry and a plain entry use the same key for their identifier.
     */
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

    /**
     * Priority literal identifiers, kept as plain strings so that DTOs and option values can be
     * compared with them directly.
     */
    public static final String PRIORITY_UNASSIGN = "literal.priority.101";
    public static final String PRIORITY_LOW = "literal.priority.110";
    public static final String PRIORITY_MEDIUM = "literal.priority.120";
    public static final String PRIORITY_HIGH = "literal.priority.130";

    /**
     * Script type identifiers, one per adapter kind, plus one for manual scripts.
     */
    public static final String SCRIPT_TYPE_ROBOT = "com.ibm.rqm.adapter.robot";
    public static final String SCRIPT_TYPE_FUNCIONAL_TESTER = "com.ibm.rqm.adapter.rft";
    public static final String SCRIPT_TYPE_CMDLINE = "com.ibm.rqm.adapter.commandline";
    public static final String SCRIPT_TYPE_SELENIUM = "com.ibm.rqm.adapter.selenium";
    public static final String SCRIPT_TYPE_PERFORMANCE_TEST = "com.ibm.rqm.adapter.rpt";
    public static final String SCRIPT_TYPE_SERVICE_TEST = "com.ibm.rqm.executionframework.common.scripttype.rst";
    public static final String SCRIPT_TYPE_APPSCAN_TESTER_EDITION = "com.ibm.rqm.adapter.appscan";
    public static final String SCRIPT_TYPE_RATIONAL_TEST_REAL_TIME = "com.ibm.rqm.adapter.testrt";
    public static final String SCRIPT_TYPE_MANUAL = "com.ibm.rqm.planning.common.scripttype.manual";

    /**
     * The same text that getTeamAreaProcessHandleOrUnassigned compares against case-insensitively
     * to map a team area request onto the project area itself.
     */
    public static final String UNASSIGNED_VALUE = "Unassigned";
    /**
     * Separator placed between host and port when toWorkItemSummaryDTOs builds a provider project
     * key.
     */
    private static final String COLON = ":";

    /**
     * parseContributorsUUID checks each requested contributor against this same literal and
     * replaces a match with the id of the authenticated contributor.
     */
    public static final String CURRENT_USER = "_vjrTcMKqEeCaV-WrJug03Q";

    /**
     * Comparator to sort IItemHandle list following an item id ordering list {@link #orderedItemIds}.
     */
    protected class IItemHandleComparator implements Comparator<IItemHandle> {

        /**
         * The list is kept as given, not copied, so a change to it after construction changes the
         * order this comparator produces.
         */
        private final List<String> orderedItemIds;

        public IItemHandleComparator(List<String> orderedUUIDs) {
            this.orderedItemIds = orderedUUIDs;
        }

        /**
         * Gives the position of the id in the ordering list, or Integer.MAX_VALUE when the id is
         * not listed or the list is empty, so unlisted items sort after every listed one; with
         * order [b, a] the ids map as a to 1, b to 0 and c to MAX_VALUE.
         */
        private Integer getIndex(String itemId) {
            if (!orderedItemIds.isEmpty()) {
                Integer index = Integer.valueOf(orderedItemIds.indexOf(itemId));
                return (index.intValue() > -1) ? index : Integer.MAX_VALUE;
            } else {
                return Integer.MAX_VALUE;
            }

        }

        @Override
        public int compare(IItemHandle o1, IItemHandle o2) {
            // Compares by item UUID only, so two handles to different states of one item compare
            // equal, and two unlisted items also compare equal, which lets a stable sort keep
            // their input order.
            Integer o1Index = getIndex(o1.getItemId().getUuidValue());
            Integer o2Index = getIndex(o2.getItemId().getUuidValue());

            return o1Index.compareTo(o2Index);
        }

    }

    /**
     * Maps each new handle to the element type stored in the caller's collection; the
     * addNewReferences overload without a mapper supplies one that returns the handle itself.
     */
    public interface ReferenceMapper<R> {
        R map(IItemHandle itemHandle) throws TeamRepositoryException;
    }

    /**
     * Comparator to sort IHelper list following a section id ordering list {@link #orderedIds}.
     */
    public class SectionComparator implements Comparator<IHelper> {

        /**
         * Held by reference like the list in IItemHandleComparator; sortSections passes a
         * fixed-size list made from the order string, and sectionsToDTOs passes the first-seen
         * order of ids.
         */
        private final List<String> orderedIds;

        public SectionComparator(List<String> newOrderedIds) {
            this.orderedIds = newOrderedIds;
        }

        /**
         * Same rule as IItemHandleComparator: listed ids sort by their position, and unlisted ids
         * or an empty list give Integer.MAX_VALUE so those sections go last.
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

            // Both arguments must be the same one of the three section types; the branches below
            // choose the type from o1 only and cast o2 the same way, so a list must not mix
            // section types.
            assert ((o1 instanceof ISection) && (o2 instanceof ISection)
                    || ((o1 instanceof SectionDTO) && (o2 instanceof SectionDTO))
                    || ((o1 instanceof Section) && (o2 instanceof Section)));

            // Each section type has its own getId, so the id is read through the concrete type
            // before the two ids are compared by position.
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

            // Ties, including two unlisted sections, return 0, so Collections.sort keeps the
            // relative order of such sections as they were given.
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

    /**
     * Property lists holding only the id and name feature names; setIdentifier fetches the
     * underlying items with these lists so only the two values it copies into the link DTO are
     * loaded.
     */
    private static final String[] TEST_CASE_MINIMAL = { PlanningPackage.eINSTANCE.getTestCase_Id().getName(), //$NON-NLS-1$
            PlanningPackage.eINSTANCE.getTestCase_Name().getName() };

    private static final String[] TEST_SCRIPT_MINIMAL = { PlanningPackage.eINSTANCE.getExecutionScript_Id().getName(), //$NON-NLS-1$
            PlanningPackage.eINSTANCE.getExecutionScript_Name().getName() };

    private static final String[] TEST_SUITE_MINIMAL = { PlanningPackage.eINSTANCE.getTestSuite_Id().getName(), //$NON-NLS-1$
            PlanningPackage.eINSTANCE.getTestSuite_Name().getName() };

    /**
     * Attribute names for workflow operations passed in requests: the action to run, the workflow
     * type and the target state.
     */
    public static final String OPERATION_ATTR_WORKFLOW_ACTION = "workflowAction";
    public static final String OPERATION_ATTR_WORKFLOW_TYPE = "workflowType";
    public static final String OPERATION_ATTR_STATE = "state";

    public static final String LINK_TYPE = "linkType";
    public static final String ENCODING_UTF8 = "UTF-8";

    /*
     * Profile for updating WorkItems
     */
    private ItemProfile<IWorkItem> WORKITEM_PROFILE_FOR_UPDATE;

    /**
     * Link type ids that toSummaryDTOs reports on a work item; activate fills it from types and
     * deactivate sets it to null, so toSummaryDTOs works only while the component is active.
     */
    private HashSet<String> ALL_TYPES;

    private String[] types;

    /**
     * Created in activate and set to null in deactivate; the helpers that log through this field
     * need the component to be active.
     */
    protected Log log;

    /**
     * super.activate runs before any state is built here, so the base class is ready before the
     * update profile, the link type set and the log exist.
     */
    @Override
    protected void activate() {
        super.activate();
        // updateWorkItemFromJSON fetches work items with this profile, so only due date, owner,
        // summary, state and project area are loaded before those same fields are edited and
        // saved.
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
        // Copies the array into a set so toSummaryDTOs can test each found link type with a
        // constant-time contains call.
        for (String type : this.types) {
            ALL_TYPES.add(type);
        }
        this.log = LogFactory.getLog(getClass());
    }

    /**
     * Clears every field that activate builds; a helper that reads them after this point finds
     * null.
     */
    protected void deactivate() {
        this.WORKITEM_PROFILE_FOR_UPDATE = null;
        this.ALL_TYPES = null;
        this.types = null;
        this.log = null;
    }

    /**
     * Public and static, so one value is shared by every instance of every subclass;
     * getDefaultProjectAreaId fills it on first use and nothing in this class clears it again.
     */
    public static String DEFAULT_PROJECT_AREA_ID = null;

    /**
     * These getters look the service up on every call; nothing is cached in fields, so they behave
     * the same before and after activation of this component.
     */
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
        // The base class is asked first with the key lower-cased in Locale.ROOT, so the result
        // does not depend on the server's default locale; only when it knows no field does the
        // category map of a categorized paged search service get consulted.
        IField groupField = super.getQueryField(sortOrderBy, queryKey.toLowerCase(Locale.ROOT));
        if (groupField == null) {
            IPagedSearchService pagedService = getPagedSearchService();
            if (pagedService instanceof ICategorizedService) {
                // The category map key is the sort order text joined directly to the lower-cased
                // query key, so sortOrderBy "x" with queryKey "Cat" looks up "xcat".
                String key = sortOrderBy + queryKey.toLowerCase(Locale.ROOT);
                groupField = ((ICategorizedService) pagedService).getCategoryQueryFieldMap().get(key).getFieldName();
            }
        }
        return groupField;
    }

    /**
     * Fetches each category in its own call; a category that no longer exists has its stack trace
     * printed and is left out, so the result can be shorter than the input while keeping the input
     * order of the rest.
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

    /**
     * Summary mode and full mode pass different flag sets to the category REST service's toDTO;
     * afterwards categories named in the artifact service's sortable list for this item and
     * project area are flagged sortable.
     */
    protected CategoryDTO[] categoriesToDTO(ICategoryHandle[] categories, ICategoryRestService restService,
            ITestArtifactCommon artifactService, ICategorizedItem categorizedItem, IProjectAreaHandle projectArea,
            boolean isSummary) throws TeamRepositoryException {
        ICategory[] fetchedCategories = fetchCategories(categories);
        CategoryDTO[] categoryDTOs = null;
        if (isSummary) {
            categoryDTOs = restService.toDTO(fetchedCategories, false, false, true);
        } else {
            categoryDTOs = restService.toDTO(fetchedCategories, false, true, false);
        }
        // Sortable flags are set only when the artifact service, the item and the project area are
        // all given; with any of them null the DTOs come back unflagged.
        if (artifactService != null && categorizedItem != null && projectArea != null) {
            String sortableCategoryItems = artifactService.getSortableCategories(categorizedItem, projectArea);
            if (sortableCategoryItems != null) {
                // The sortable list is split on commas without trimming and compared
                // case-insensitively, so "A,B" against DTOs A and C flags only A, while "A, B"
                // would look for " B" with a leading space.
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
        // The given process area may be a team area, so the owning project area is read first,
        // since the sortable categories are looked up per project area.
        IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(pa);
        return categoriesToDTO(categories, restService, artifactService, categorizedItem, projectArea);

    }

    /**
     * Single-handle form of workItemsToDTOs; it returns the one element of the array built for
     * this handle.
     */
    protected TestArtifactWorkItemDTO toWorkItemDTO(IWorkItemHandle workItemHandle) throws TeamRepositoryException {
        TestArtifactWorkItemDTO wi = workItemsToDTOs(new IWorkItemHandle[] { workItemHandle })[0];
        return wi;
    }

    /**
     * For each handle only the numeric work item id is fetched, then the work item REST service
     * builds the DTO from that id with an empty attribute list; this costs one fetch and one REST
     * call per handle, and the results keep the input order.
     */
    protected TestArtifactWorkItemDTO[] workItemsToDTOs(IWorkItemHandle[] workItemHandles)
            throws TeamRepositoryException {
        List<WorkItemDTO> workItemDTOs = new ArrayList<WorkItemDTO>();
        for (IWorkItemHandle handle : workItemHandles) {
            IWorkItem wi = (IWorkItem) getItemService().fetchItem(handle, new String[] { IWorkItem.ID_PROPERTY });
            IWorkItemRestService.ParmsGetWorkItem2 getWI = new IWorkItemRestService.ParmsGetWorkItem2();
            getWI.id = Integer.toString(wi.getId());
            getWI.attributes = new String[0];
            workItemDTOs.add(getWorkItemRestService().getWorkItemDTO2(getWI));
        }
        return toWorkItemDTOs(workItemDTOs.toArray(new WorkItemDTO[workItemDTOs.size()]));

    }

    protected Locale getLocale() {
        // returns the first language from the set of client languages
        return getClientLocales().nextElement();
    }

    /**
     * Wraps each work item DTO in a new test artifact work item DTO in the same order; no section
     * is set on the wrappers.
     */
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
        // Fetches all handles completely in bounded batches and then builds one summary DTO per
        // fetched work item, adding the authoring section when the work item defines one.
        List<TestArtifactWorkItemSummaryDTO> dto = new ArrayList<TestArtifactWorkItemSummaryDTO>();

        List<IItem> workItems = new ArrayList<IItem>();
        IRepositoryItemService rpSrv = this.getItemService();

        // fetch the work items in chunks of 2048
        int fromIndex = 0;
        int toIndex = 0;
        final List<IWorkItemHandle> handleList = Arrays.asList(workItemHandles);
        while (fromIndex < workItemHandles.length) {
            // The upper bound is clamped to the array length, so 5000 handles are fetched as 0 to
            // 2048, 2048 to 4096 and 4096 to 5000.
            toIndex = (fromIndex + 2048 > workItemHandles.length) ? workItemHandles.length : fromIndex + 2048;
            List<IWorkItemHandle> subList = handleList.subList(fromIndex, toIndex);
            IItemHandle[] subListArray = subList.toArray(new IItemHandle[toIndex - fromIndex]);
            workItems.addAll(Arrays.asList(rpSrv.fetchItems(subListArray, IRepositoryItemService.COMPLETE)));
            fromIndex = toIndex;
        }

        for (IItem item : workItems) {
            TestArtifactWorkItemSummaryDTO tDTO = RestFactory.eINSTANCE.createTestArtifactWorkItemSummaryDTO();
            tDTO.setWorkItemSummary(
                    converter.getSummaryDTOforWorkItem((IWorkItem) item, IWorkItem.FULL_PROFILE, false));
            // When the work item's type or project defines no authoring section attribute,
            // getAttributeValue returns null and the DTO's section stays unset.
            String workItemSection = getAttributeValue((IWorkItem) item,
                    "com.ibm.team.workitem.workItemType.authoring.section", String.class);
            if (workItemSection != null) {
                tDTO.setSection(workItemSection);
            }
            dto.add(tDTO);
        }
        return dto.toArray(new TestArtifactWorkItemSummaryDTO[dto.size()]);
    }

    /**
     * Every reference is cast to a URI reference; when its URI text is non-empty the URI, extra
     * info and comment become summary, description and section, and an empty URI is treated as a
     * work item reference that is resolved and read.
     */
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
            // The summary field carries the URI itself here, the description carries the
            // reference's extra info, and the section comes from the reference comment.
            if (summary.length() > 0) {
                wiSummaryDTO.setSummary(summary);
                wiSummaryDTO.setDescription(ref.getExtraInfo());
                section = ref.getComment();
            } else {
                // When the reference does not resolve to a handle, or the item does not exist,
                // nothing is filled in and the summary DTO is still added with empty fields.
                IItemHandle wi = (IItemHandle) ref.resolve();
                if (wi != null && rSvc.itemExists(wi)) { // maybe is a virtual reference
                    IWorkItem iWi = (IWorkItem) rSvc.fetchItem(wi, IRepositoryItemService.COMPLETE);
                    section = getAttributeValue(iWi, "com.ibm.team.workitem.workItemType.authoring.section",
                            String.class);
                    // The summary holds the work item's resource URL built by getUriString rather
                    // than its title.
                    wiSummaryDTO.setSummary(getUriString(iWi.getId()));
                    try {
                        URI repo = new URI(getPublicRepositoryURL());
                        IProjectAreaHandle pahWI = iWi.getProjectArea();
                        IProjectArea paWI = (IProjectArea) rSvc.fetchItem(pahWI, new String[] { "name" });
                        // provider project key is "<host>[:<port>]_<project area name>"
                        String hostport = (repo.getPort() > 0) ? new StringBuilder(String.valueOf(repo.getHost()))
                                .append(COLON).append(repo.getPort()).toString() : repo.getHost();
                        // With repository host "h", port 9443 and project area "P" the key is
                        // "h:9443_P"; when the URL has no explicit port, getPort gives -1 and the
                        // key is "h_P".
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

    /**
     * The item path is appended to the public repository URL without adding a separator, so id 42
     * gives the public URL followed directly by
     * resource/itemName/com.ibm.team.workitem.WorkItem/42.
     */
    private String getUriString(int id) {
        String repoURL = getPublicRepositoryURL();
        StringBuilder uriWI = new StringBuilder(repoURL);
        uriWI.append("resource/itemName/com.ibm.team.workitem.WorkItem/").append(id);
        return uriWI.toString();
    }

    /**
     * Copies selected fields of each summary into a fresh DTO keyed by work item item id, then
     * reads every link touching those work items and attaches the links whose type is in
     * ALL_TYPES; duplicate item ids keep only the last DTO, and the result follows HashMap order,
     * not input order.
     */
    protected TestArtifactWorkItemSummaryDTO[] toSummaryDTOs( WorkItemSummaryDTO[] wiSummaryDTOs )
            throws TeamRepositoryException {
        HashMap<UUID, TestArtifactWorkItemSummaryDTO> summaryMap = new HashMap<UUID, TestArtifactWorkItemSummaryDTO>();
        Set<IItemReference> references = new HashSet<IItemReference>();

        for (WorkItemSummaryDTO dto : wiSummaryDTOs) {
            TestArtifactWorkItemSummaryDTO summaryDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestArtifactWorkItemSummaryDTO();

            WorkItemSummaryDTO new_dto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE.createWorkItemSummaryDTO();

            new_dto.setId( dto.getId() );
            new_dto.setSummary( dto.getSummary() );
            new_dto.setTypeName( dto.getTypeName() );
            new_dto.setType2( dto.getType2() );
            new_dto.setStateName( dto.getStateName() );
            new_dto.setModified( dto.getModified() );
            new_dto.setLocationUri( dto.getLocationUri() );

            summaryDTO.setWorkItemSummary( new_dto );

            // A handle with a null state id stands for the current state of the work item, so the
            // link lookup below works on current links.
            IWorkItemHandle wiHandle = (IWorkItemHandle) ( IWorkItem.ITEM_TYPE ).createItemHandle( dto.getWorkItemItemId(),
                    null );

            references.add( IReferenceFactory.INSTANCE.createReferenceToItem( (IWorkItemHandle) wiHandle ) );
            summaryMap.put( dto.getWorkItemItemId(), summaryDTO );
        }

        ILinkService linkSvc = (ILinkService) getService( ILinkService.class );
        ILinkServiceLibrary linkSvcLibrary = (ILinkServiceLibrary) linkSvc.getServiceLibrary( ILinkServiceLibrary.class );
        // findLinks returns the first page only; the loop below follows next pages until none
        // remain so no link is dropped.
        ILinkQueryPage linksPage = linkSvcLibrary.findLinks( references.toArray( new IItemReference[0] ) );

        List<ILink> links = new ArrayList<ILink>();
        links.addAll( linksPage.getLinks() );

        while (linksPage.hasNext()) {
            linksPage = linksPage.next();
            links.addAll( linksPage.getLinks() );
        }

        for (ILink link : links) {
            // Links of other types touching these work items are skipped entirely.
            if (ALL_TYPES.contains( link.getLinkTypeId() )) {
                IEndPointDescriptor endpoint = LinkEndpoints.getEndpoint( link.getLinkType() );
                // When the registry's endpoint for this link type is the source end, the work item
                // sits at the target and the linked artifact is the source, and the reverse
                // otherwise; h is the work item side used to find its summary.
                IWorkItemHandle h = (IWorkItemHandle) ( endpoint.isSource()
                        ? link.getTargetRef().resolve()
                        : link.getSourceRef().resolve() );
                TestArtifactWorkItemSummaryDTO summary = summaryMap.get( h.getItemId() );

                // Reuses an existing link type DTO of the same type id so each link type appears
                // once per summary, with every link of that type collected under it.
                TestArtifactLinkTypeDTO linkTypeDTO = findLinkTypeDTO( summary, endpoint );

                if (linkTypeDTO == null) {
                    linkTypeDTO = linkTypeToDTO( endpoint );
                    summary.getLinkTypeDTOs().add( linkTypeDTO );
                }

                // The opposite end from the work item; its referenced item supplies the item id,
                // number and name shown for the link.
                IItemReference ref = (IItemReference) ( endpoint.isSource()
                        ? link.getSourceRef()
                        : link.getTargetRef() );

                TestArtifactLinkDTO linkDTO = RestFactory.eINSTANCE.createTestArtifactLinkDTO();
                linkDTO.setComment( ref.getComment() );
                linkDTO.setItemId( ref.getReferencedItem().getItemId().getUuidValue() );
                // setIdentifier fetches the linked artifact to fill the numeric id and put its
                // name into the comment, replacing the reference comment set just above.
                setIdentifier( ref.getReferencedItem(), linkDTO );

                linkTypeDTO.getLinkDTOs().add( linkDTO );
            }
        }

        // Values are copied out in map iteration order; callers needing a particular order must
        // sort the array themselves.
        return summaryMap.values().toArray( new TestArtifactWorkItemSummaryDTO[summaryMap.size()] );
    }

    /**
     * Linear search by link type id over the DTOs already attached to the summary; null tells the
     * caller to create one.
     */
    private TestArtifactLinkTypeDTO findLinkTypeDTO( TestArtifactWorkItemSummaryDTO dto, IEndPointDescriptor endpoint ) {
        for (Iterator iterator = dto.getLinkTypeDTOs().iterator(); iterator.hasNext();) {
            TestArtifactLinkTypeDTO linkTypeDTO = (TestArtifactLinkTypeDTO) iterator.next();
            if (endpoint.getLinkType().getLinkTypeId().equals( linkTypeDTO.getId() ))
                return linkTypeDTO;
        }
        return null;
    }

    /**
     * Internal method, protected to help out extensions, to add the LinkIndex links of the
     * given target items to the matching DTOs of a list of resources/DTOs
     * 
     * @param processAreaUUID
     * @param globalConfigURL
     * @param targetItems
     * @param linkEndPointDescriptor
     * @param dtos
     * @param linkType
     */
    protected void addLinkIndexLinksToDTO( String processAreaUUID, String globalConfigURL, IItem[] targetItems,
            IEndPointDescriptor linkEndPointDescriptor, List dtos, String linkType ) {
        // Returns without change when there is no global configuration URL, when the project is
        // not multi-stream, or when the URL is not a global configuration; otherwise it queries
        // the link index and adds one link type DTO per linked target to the DTO at the same
        // index.
        try {
            if (globalConfigURL == null || globalConfigURL.isEmpty()) {
                return;
            }

            // processAreaUUID is turned into a handle typed as a project area, so callers must
            // pass a project area id here.
            IProjectAreaHandle projectAreaHandle = createProjectAreaHandle( processAreaUUID );
            if (!isPLEMultiStreamEnabledInProject( projectAreaHandle )) {
                return;
            }

            IQualityManagerConfigurationExecutionService qmceSvc = (IQualityManagerConfigurationExecutionService) getService( IQualityManagerConfigurationExecutionService.class );
            if (!qmceSvc.isGlobalConfigurationURL( globalConfigURL )) {
                return;
            }

            IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService( IRQMLinkIndexService.class );

            // targetURLs is built index by index from targetItems, and dtos must line up with
            // targetItems the same way, because the results are copied back to dtos.get(i) by that
            // index.
            String[] targetURLs = new String[targetItems.length];

            for (int i = 0; i < targetItems.length; i++) {
                TestArtifact testArtifact = TestArtifactFactory.INSTANCE.createTestArtifact( targetItems[i],
                        getItemService() );
                targetURLs[i] = URLUtil
                        .toOslcURI( getPublicRepositoryURL(), projectAreaHandle,
                                testArtifact.resolveAsVersionableElseItem() )
                        .toString();
            }

            // Results include links stored by the work item side as well as the index's own links,
            // limited to the single given link type.
            ILinkIndexService.LinkQueryResults results = rqmLinkIndexService
                    .queryForLinksToTargetIncludingRTCLinks( projectAreaHandle, targetURLs, globalConfigURL,
                            new String[] { linkType } );

            HashMap<String, TestArtifactLinkTypeDTO> linkTypeDTOs = new HashMap<String, TestArtifactLinkTypeDTO>();
            for (ILinkIndexService.LinkTriple remoteLink : results.links) {

                // Groups links by target URL, so every link pointing at one target ends up in a
                // single link type DTO for that target.
                TestArtifactLinkTypeDTO linkTypeDTO = linkTypeDTOs.get( remoteLink.targetURL );

                if (linkTypeDTO == null) {
                    // The endpoint descriptor gives a fully described link type DTO; without one
                    // only the bare link type id is set.
                    if (linkEndPointDescriptor != null) {
                        linkTypeDTO = linkTypeToDTO( linkEndPointDescriptor );
                    } else {
                        linkTypeDTO = createLinkTypeDTO( linkType );
                    }
                    linkTypeDTOs.put( remoteLink.targetURL, linkTypeDTO );
                }

                // Remote links carry only a source URL, which is used for both the URL and the
                // comment shown to the user.
                TestArtifactLinkDTO linkDTO = RestFactory.eINSTANCE.createTestArtifactLinkDTO();
                linkDTO.setUrl( remoteLink.sourceURL );
                linkDTO.setComment( remoteLink.sourceURL );

                linkTypeDTO.getLinkDTOs().add( linkDTO );
            }

            // Targets with no indexed links have no entry in the map and leave their DTO
            // untouched.
            for (int i = 0; i < targetURLs.length; i++) {
                TestArtifactLinkTypeDTO linkTypeDTO = linkTypeDTOs.get( targetURLs[i] );
                if (linkTypeDTO != null) {

                    EObject dtoObject = (EObject) dtos.get( i );
                    // The feature is found by name through EMF reflection, so any DTO class with a
                    // linkTypeDTOs list works; any other class causes an IllegalArgumentException,
                    // which the catch below does not handle because it only catches
                    // TeamRepositoryException.
                    EStructuralFeature feature = dtoObject.eClass().getEStructuralFeature( "linkTypeDTOs" ); //$NON-NLS-1$
                    if (feature == null) {
                        throw new IllegalArgumentException( "'linkTypeDTOs' is not a property of " + dtoObject ); //$NON-NLS-1$
                    }

                    List<TestArtifactLinkTypeDTO> listOfLinkTypes = (List<TestArtifactLinkTypeDTO>) dtoObject
                            .eGet( feature );
                    listOfLinkTypes.add( linkTypeDTO );
                }
            }
        } catch (TeamRepositoryException teamExp) {
            // Remote Link problem is not fatal to RQM operations.
            getLog().error( teamExp.getMessage() );
        }
    }

    /**
     * Copies display data from the endpoint descriptor; a missing icon or referenced item type
     * becomes an empty string rather than null.
     */
    protected TestArtifactLinkTypeDTO linkTypeToDTO( IEndPointDescriptor endpoint ) throws TeamRepositoryException {
        TestArtifactLinkTypeDTO linkTypeDTO = RestFactory.eINSTANCE.createTestArtifactLinkTypeDTO();
        linkTypeDTO.setDisplayName( endpoint.getDisplayName() );
        linkTypeDTO.setIconUrl( endpoint.getIcon() != null
                ? endpoint.getIcon().toExternalForm()
                : "" ); //$NON-NLS-1$
        linkTypeDTO.setId( endpoint.getLinkType().getLinkTypeId() );
        linkTypeDTO.setIsSingleValued( endpoint.isSingleValued() );
        linkTypeDTO.setIsSource( endpoint.isSource() );

        IItemType itemType = endpoint.getReferencedItemType();
        String itemTypeStr = itemType != null
                ? itemType.getName()
                : ""; //$NON-NLS-1$
        linkTypeDTO.setItemType( itemTypeStr );

        return linkTypeDTO;
    }

    /**
     * Sets only the id, for link types known by id alone; display name, icon and direction stay
     * unset.
     */
    protected TestArtifactLinkTypeDTO createLinkTypeDTO( String linkId ) throws TeamRepositoryException {
        TestArtifactLinkTypeDTO linkTypeDTO = RestFactory.eINSTANCE.createTestArtifactLinkTypeDTO();
        linkTypeDTO.setId( linkId );
        return linkTypeDTO;
    }

    /**
     * Note: There is special processing for the "Custom" or "Dynamic" sections. The overall
     * rules are: 1- If there is at least one Custom section, then all of its duplicates
     * will be returned (excluding the non-Custom duplicates of course) 2- If there are no
     * Custom sections, then the first section occurrence will be returned, excluding its
     * duplicates.
     * 
     * @param sections
     * @return the list of sections
     */
    protected List<SectionDTO> sectionsToDTOs( List<ISection> sections ) throws TeamRepositoryException {
        // This map contains as key section template Id as value a Boolean that indicates
        // if the section is a customized section or not. If true, then it is customized,
        // false otherwise. the key used in the Map is the section Id as it can be setup
        // when a custom section is ready to create.
        HashMap<String, Boolean> validSectionMap = new HashMap<String, Boolean>();

        // Sections that survive the duplicate rules, in input order until the final sort.
        List<SectionDTO> dtoList = new ArrayList<SectionDTO>();

        // This list contains the section ids and they are sorted
        // to keep the right order.
        List<String> sortingOrder = new ArrayList<String>();

        // Trace of the duplicate rules with id X: plain then custom then custom gives the plain
        // one first, then removes it when the first custom arrives, then keeps both custom copies;
        // plain then plain keeps only the first; custom then plain keeps only the custom one.
        for (ISection section : sections) {
            boolean addSection = false;

            // an IDynamicSection only contributes its id to the sorting order
            if (section instanceof IDynamicSection) {
                addSection = true;
            }

            // Every section, dynamic ones included, records its id the first time it is seen, so
            // the final order follows first appearance in the input.
            if (!sortingOrder.contains( section.getId() )) {
                sortingOrder.add( section.getId() );
            }

            if (!addSection) {
                // The template section service decides from id, content, name and description
                // whether this section differs from its template form.
                boolean isCustomized = TemplateSectionRestService.isCustomizedSection( section.getId(),
                        section.getContent(), section.getName(), section.getDescription() );

                // A non-null entry means a section with this id was already kept; the map value
                // says whether that kept section was customized.
                Boolean entry = validSectionMap.get( section.getId() );

                // There is already a section object with that Id, lets see if we want
                // add it or not...
                if (entry != null) {
                    // Customized sections are the only ones we want to add duplicates for
                    if (!isCustomized) {
                        continue;
                    }
                }

                // The current section is a customized section but the section previously
                // added is not, so remove the previous one (thus the below algorithm
                // ensures that we only add duplicate customized sections).
                if (isCustomized && Boolean.FALSE.equals( validSectionMap.get( section.getId() ) )) {

                    // An explicit iterator is used so matching entries can be removed during the
                    // walk without a ConcurrentModificationException.
                    for (Iterator it = dtoList.iterator(); it.hasNext();) {
                        SectionDTO iteratedSection = (SectionDTO) it.next();

                        if (section.getId().equals( iteratedSection.getId() )) {
                            // Only entries of dtoList that test as non-customized are removed here;
                            // a customized entry with the same id is kept.
                            if (!TemplateSectionRestService.isCustomizedSection( iteratedSection.getId(),
                                    iteratedSection.getContent(), iteratedSection.getName(),
                                    iteratedSection.getDescription() )) {
                                it.remove();
                            }
                        }
                    }
                }
                // The map is updated after adding, so the next section with the same id sees
                // whether the latest kept copy was customized.
                dtoList.add( sectionToDTO( section ) );
                validSectionMap.put( section.getId(), isCustomized );
            }
        }

        // Sorts by first-seen id order; sections sharing an id compare equal, so Collections.sort,
        // being stable, keeps them in input order.
        Collections.sort( dtoList, new SectionComparator( sortingOrder ) );

        return dtoList;
    }

    /**
     * Copies id, name, description, content text and properties into a new DTO; content is read
     * through the content services as a string.
     */
    protected SectionDTO sectionToDTO( ISection section ) throws TeamRepositoryException {
        SectionDTO dto = RestFactory.eINSTANCE.createSectionDTO();
        String id = section.getId();
        dto.setId( id );
        dto.setName( section.getName() );
        dto.setDescription( section.getDescription() );

        String content = fromIContent( section.getContent() );

        // Only the plan resources section has its content passed through SharedResourceUtil before
        // it is set on the DTO.
        if ("com.ibm.rqm.planning.editor.section.planResources".equals( id )) { //$NON-NLS-1$
            content = SharedResourceUtil.maybeFixData( content );
        }

        dto.setContent( content );
        List<IPropertyEntry> properties = section.getProperties();

        // Properties are added only when the section has some, so the DTO's list stays empty
        // otherwise.
        if (properties != null && properties.size() > 0) {
            dto.getProperties().addAll( properties );
        }

        return dto;
    }

    /**
     * Converts each plan in input order and logs the total time at debug level; the method label
     * in the log text is fixed.
     */
    protected TestPlanSummaryDTO[] toSummaryDTO( IVersionedTestPlan[] testPlans ) throws TeamRepositoryException {
        String clazz = getClass().getName();
        String method = "toDTO[]"; //$NON-NLS-1$
        long start = System.currentTimeMillis();

        List<TestPlanSummaryDTO> dtos = new ArrayList<TestPlanSummaryDTO>();

        for (IVersionedTestPlan testPlan : testPlans) {
            dtos.add( testPlanToSummaryDTO( testPlan ) );
        }

        // The check keeps the string concatenation from running when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug( clazz + "." + method + ": completed toDTO (for " + dtos.size() + " test plans): " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    + ( System.currentTimeMillis() - start ) + "ms" ); //$NON-NLS-1$
        }

        return dtos.toArray( new TestPlanSummaryDTO[dtos.size()] );
    }

    /**
     * This method create a TestPlanSummaryDTO instance that is a summary of the test plan.
     * It sets the test plan id, name and the flags that indicate if the test plan is
     * archived or purged.
     * 
     * @param versionable
     * @return the summary DTO of the test plan
     */
    protected TestPlanSummaryDTO testPlanToSummaryDTO( IVersionedTestPlan versionable ) throws TeamRepositoryException {
        // Builds the summary from the plan's own state, loading it from the repository when the
        // versioned handle does not carry it.
        IRepositoryItemService rSvc = (IRepositoryItemService) getService( IRepositoryItemService.class );

        TestPlanSummaryDTO dto = RestFactory.eINSTANCE.createTestPlanSummaryDTO();

        // getFullState gives null when the handle holds no loaded plan, which the branch below
        // handles by fetching it.
        ITestPlan testPlan = (ITestPlan) versionable.getTestPlan().getFullState();

        if (testPlan == null) {
            // A snapshot that is not purged is read as of its version state id, so the summary
            // shows the plan as it was when the snapshot was taken; other cases read the current
            // plan.
            if (versionable.isSnapshot() && !versionable.isPurged()) {
                IAuditableHandle testPlanHandle = (IAuditableHandle) ( ITestPlan.ITEM_TYPE ).createItemHandle(
                        versionable.getTestPlan().getItemId(), versionable.getVersionStateId() );
                testPlan = (ITestPlan) rSvc.fetchState( (IAuditableHandle) testPlanHandle, null );
            } else {
                testPlan = (ITestPlan) rSvc.fetchItem( versionable.getTestPlan(), null );
            }
        }

        dto.setVersionableItemId( versionable.getItemId().getUuidValue() );
        dto.setName( testPlan.getName() );
        dto.setId( testPlan.getId() );
        dto.setArchived( versionable.isArchived() );
        dto.setPurged( versionable.isPurged() );

        // Modifier and modification time are reported only for archived or purged plans.
        if (versionable.isArchived() || versionable.isPurged()) {
            IContributorHandle modifiedBy = versionable.getModifiedBy();
            if (modifiedBy != null) {
                // The modifier is fetched with a null property list and turned into a contributor
                // DTO by the shared manager.
                IContributor contributor = (IContributor) rSvc.fetchItem( versionable.getModifiedBy(), null );
                dto.setModifiedBy( ContributorDTOManager.getInstance().getContributorDTO( contributor ) );
            }

            if (versionable.modified() != null) {
                dto.setModified( Long.toString( versionable.modified().getTime() ) );
            }
        }

        return dto;
    }

    /**
     * Fills the link DTO's id and comment from the referenced artifact; the branch order matters,
     * since each versioned handle is checked against its own type before the generic fallback is
     * reached.
     */
    protected void setIdentifier( Object o, TestArtifactLinkDTO linkDTO ) throws TeamRepositoryException {
        IRepositoryItemService rSvc = getItemService();
        // Versioned handles are fetched completely to reach the underlying item, which is then
        // fetched with only its id and name.
        if (o instanceof IVersionedTestPlanHandle) {
            IVersionedTestPlan vItem = (IVersionedTestPlan) rSvc.fetchItem( (IVersionedTestPlanHandle) o,
                    IRepositoryItemService.COMPLETE );

            ITestPlan item = (ITestPlan) rSvc.fetchItem( vItem.getTestPlan(), TEST_PLAN_MINIMAL );
            linkDTO.setId( item.getId() );
            linkDTO.setComment( item.getName() );
        } else if (o instanceof IVersionedTestCaseHandle) {
            IVersionedTestCase vItem = (IVersionedTestCase) rSvc.fetchItem( (IVersionedTestCaseHandle) o,
                    IRepositoryItemService.COMPLETE );

            ITestCase item = (ITestCase) rSvc.fetchItem( vItem.getTestCase(), TEST_CASE_MINIMAL );
            linkDTO.setId( item.getId() );
            linkDTO.setComment( item.getName() );
        } else if (o instanceof IExecutionScriptHandle) {
            // Plain execution scripts have no versioned wrapper, so the minimal properties are
            // fetched directly.
            IExecutionScript item = (IExecutionScript) rSvc.fetchItem( (IExecutionScriptHandle) o, TEST_SCRIPT_MINIMAL );
            linkDTO.setId( item.getId() );
            linkDTO.setComment( item.getName() );
        } else if (o instanceof IVersionedTestSuiteHandle) {
            IVersionedTestSuite vItem = (IVersionedTestSuite) rSvc.fetchItem( (IVersionedTestSuiteHandle) o,
                    IRepositoryItemService.COMPLETE );

            ITestSuite item = (ITestSuite) rSvc.fetchItem( vItem.getTestSuite(), TEST_SUITE_MINIMAL );
            linkDTO.setId( item.getId() );
            linkDTO.setComment( item.getName() );
        } else if (o instanceof IVersionedExecutionScriptHandle) {
            IVersionedExecutionScript vItem = (IVersionedExecutionScript) rSvc.fetchItem(
                    (IVersionedExecutionScriptHandle) o, IRepositoryItemService.COMPLETE );

            IExecutionScript item = (IExecutionScript) rSvc.fetchItem( vItem.getExecutionScript(), TEST_SCRIPT_MINIMAL );
            linkDTO.setId( item.getId() );
            linkDTO.setComment( item.getName() );
        } else if (o instanceof ICategoryHandle) {
            // Categories have no numeric id, so the item UUID is stored instead of an id.
            ICategory item = (ICategory) rSvc.fetchItem( (ICategoryHandle) o, IRepositoryItemService.COMPLETE );
            linkDTO.setItemId( item.getItemId().getUuidValue() );
            linkDTO.setComment( item.getName() );
        } else {
            // Any other item type is read through reflection on getId and getName; any failure,
            // including a missing method or a non-numeric id, is only logged at debug level and
            // leaves the DTO unchanged.
            try {
                IItem item = rSvc.fetchItem( (IItemHandle) o, null );

                // getMethod finds public methods only, including inherited ones, so the item class
                // must expose getId and getName publicly.
                Method getId = item.getClass().getMethod( "getId", new Class[] {} ); //$NON-NLS-1$
                String id = getId.invoke( item, new Object[] {} ).toString();
                Method getName = item.getClass().getMethod( "getName", new Class[] {} ); //$NON-NLS-1$
                String name = getName.invoke( item, new Object[] {} ).toString();

                // The id text must be a decimal integer; otherwise Integer.valueOf throws
                // NumberFormatException, which the catch below absorbs.
                linkDTO.setId( Integer.valueOf( id ) );
                linkDTO.setComment( name );

            } catch (Exception e) {
                log.debug( "setIdentifier: could not determine id of item " + o //$NON-NLS-1$
                        + ( ( o != null ) ? ( (IItemHandle) o ).getItemType() : null ), e );

            }
        }
    }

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
        // Order of the result: added handles first in their given order, then current items not
        // already present, then removals. Current [A, B], added [C, A], removed [B] gives [C, A],
        // then [C, A, B], then [C, A].
        List<IItemHandle> preCommitList = new ArrayList<IItemHandle>();

        // Added ids become handles with no state id, that is, current-state handles.
        if (addedItemUUIDs != null) {
            for (String uuid : addedItemUUIDs) {
                IItemHandle item = getItemHandle(itemType, uuid);
                preCommitList.add(item);
            }
        }

        // Make sure the current list is included after the added items
        for (IItemHandle currentItem : currentArtifactItems) {
            // Membership is tested with CommonUtils.containsHandle so a current item already added
            // through addedItemUUIDs is not listed twice.
            if (!CommonUtils.containsHandle(preCommitList, currentItem)) {
                preCommitList.add(currentItem);
            }
        }

        // Removals run last, so an id both added and removed ends up absent.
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
        // Null or empty input gives null without logging; a malformed item or state UUID is logged
        // at debug level and also gives null instead of throwing.
        if (uuidValue == null || uuidValue.length() == 0) {
            return null;
        }
        try {
            // A null state id makes a handle to the current state of the item.
            UUID itemId = UUID.valueOf(uuidValue);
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
        // Passes a null state id, so the handle refers to the current state.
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
        // Both ids are required; any null or empty one gives null.
        if (itemId == null || itemId.length() == 0 || stateId == null || stateId.length() == 0) {
            return null;
        }
        // Unlike getItemHandle there is no catch here, so a malformed UUID reaches the caller as
        // an IllegalArgumentException.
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
        // Matches by item id only, ignoring state ids, and returns the first match from the array,
        // or null when none matches.
        for (int i = 0; i < handles.length; i++) {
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
        // Both content services are looked up on each call and handed to the shared helper that
        // builds the content.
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
        // The storage hint tells the shared helper to expect few states for the owning item.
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
        // Reads the content back to a string through the same pair of content services used to
        // create it.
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
        // Counterpart of createContentDeferred, reading deferred content back to a string.
        return CommonUtils.fromContentDeferred(getService(IContentService.class), getService(IMappingContentService.class), cd);
    }

    /**
     * 
     * @param jsonString
     * @return A JSONObject instance built from the JSON string given
     */
    @Deprecated
    protected JSONObject toJSONObject(String jsonString) throws TeamRepositoryException {
        // Thin wrapper over JSONUtil for subclasses; parse errors come from JSONUtil.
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

        // Each element must be a JSON object with a non-blank section; one entry without it aborts
        // the whole call, and a repeated section key keeps the last entry.
        JSONArray jsArray = JSONUtil.toJSONArray(jsonString);
        HashMap<String, WorkItemData> workItemMap = new HashMap<String, WorkItemData>();

        for (int i = 0; i < jsArray.size(); i++) {
            JSONObject jsObj = (JSONObject) jsArray.get(i);
            String section = (String) jsObj.get("section");
            // A section of only spaces counts as missing because the value is trimmed before its
            // length is checked.
            if (section == null || section.trim().length() == 0) {
                throw new TeamRepositoryException(Messages.getClientString("Planning_TestArtifactRestCommon_1", new Object[]{"section"}));

            }
            // Each entry's other fields are read by newWorkItemDataFromJSON, so the same field
            // rules apply here.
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
        // Parses the text first; malformed JSON fails in JSONUtil before any field is read.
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
        // Absent keys leave the matching WorkItemData fields at their defaults; only the five
        // listed keys are read.
        Object summaryObj = asJSON.get("summary");
        Object dueDateObj = asJSON.get("dueDate");
        Object ownerObj = asJSON.get("owner");
        Object projAreaObj = asJSON.get("projectAreaName");
        Object stateObj = asJSON.get("state");

        WorkItemData data = new WorkItemData();

        if (summaryObj != null) {
            data.summary = summaryObj.toString();
        }
        // A due date is accepted as a numeric string or a Long of epoch milliseconds; "5000" and
        // 5000L both give Timestamp(5000), while other number types such as Integer are ignored.
        if (dueDateObj != null) {
            if (dueDateObj instanceof String) {
                data.dueDate = new Timestamp(Long.parseLong((String) dueDateObj));

            } else if (dueDateObj instanceof Long) {
                data.dueDate = new Timestamp(((Long) dueDateObj).longValue());
            }
        }
        if (ownerObj != null) {
            // An owner id that is not a valid UUID makes getItemHandle return null, so the owner
            // is then null.
            data.owner = (IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, ownerObj.toString());
        }
        if (projAreaObj != null) {
            // projectAreaName and state are cast to String, so a non-string JSON value causes a
            // ClassCastException.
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

        // workItemItemId is required; the other keys are applied only when present.
        String workItemId = (String) wiJSON.get("workItemItemId");
        if (workItemId == null || workItemId.trim().length() == 0) {
            throw new TeamRepositoryException(Messages.getClientString("Planning_TestArtifactRestCommon_2", new Object[]{"workItemItemId"}));
        }

        IWorkItemHandle handle = (IWorkItemHandle) getItemHandle(IWorkItem.ITEM_TYPE, workItemId);
        // The fetch uses the profile built in activate, then a working copy is taken so the
        // changes can be saved through the work item server.
        IWorkItem workItem = (IWorkItem) getItemService().fetchItem(handle, WORKITEM_PROFILE_FOR_UPDATE.getPropertiesArray()).getWorkingCopy();

        Object summaryObj = wiJSON.get("summary");
        Object dueDateObj = wiJSON.get("dueDate");
        Object ownerItemIdObj = wiJSON.get("owner");
        Object stateObj = wiJSON.get("state");

        // The summary arrives as plain text and is escaped into an XML summary.
        if (summaryObj != null) {
            workItem.setHTMLSummary(XMLString.createFromPlainText(summaryObj.toString()));
        }
        if (dueDateObj != null) {
            // The due date is parsed from the value's text, so both numbers and numeric strings
            // work, and other text throws NumberFormatException.
            workItem.setDueDate(new Timestamp(Long.parseLong(dueDateObj.toString())));
        }
        if (ownerItemIdObj != null) {
            workItem.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE, ownerItemIdObj.toString()));
        }
        if (stateObj != null) {
            // The state text is matched against the string ids of the workflow found for this work
            // item; an id not in that workflow gives null from getState.
            IWorkflowInfo info = getWorkItemServer().findWorkflowInfo(workItem, new NullProgressMonitor());
            Identifier<IState> state = getState(info, stateObj.toString());
            workItem.setState2(state);
        }

        // Saved with null workflow action and null references arguments.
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
        // The lookup comes from the editor extension registry, so it reflects registered editors
        // only and not sections defined in templates.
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
        // True as soon as a JSON section id is not on the item; for a new item, ids defined by its
        // template count as already present. A new item with template sections [a, b] and JSON ids
        // [a, c] returns true on c.
        if (templateItemId == null) {
            throw new IllegalArgumentException("'templateItemId' must not be null.");
        }
        if (!RestUtils.isParameterSet(sectionJsonString)) {
            return false;
        }

        boolean isNewItem = ((IManagedItem) item).isNewItem();
        List<String> ids = new ArrayList<String>();
        // Template ids are fetched only for new items, since only they may hold sections that come
        // from the template.
        if (isNewItem) {
            ids = getTemplateSectionIds(templateItemId);
        }

        JSONArray jsonArray = JSONUtil.toJSONArray(sectionJsonString);
        JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);
        for (JSONObject sectionJSON : jObjects) {
            String sectionId = (String) sectionJSON.get("id");
            ISection section = findSection(item, sectionId);
            if (section == null) {
                if (!isNewItem) {
                    return true;
                }
                // The id belongs to the template, so it is not counted as an addition for a new
                // item.
                if (ids.contains(sectionId)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the template and then each of its sections one at a time; archived sections are
     * skipped and the rest keep template order.
     */
    private List<String> getTemplateSectionIds(UUID templateItemId) throws TeamRepositoryException {
        List<String> ids = new ArrayList<String>();
        ITemplate template = (ITemplate) getService(IRepositoryItemService.class).fetchItem(
                ITemplate.ITEM_TYPE.createItemHandle(templateItemId, null), IRepositoryItemService.COMPLETE);
        for (ISectionHandle sectionHandle : template.getSections()) {
            com.ibm.rqm.template.common.ISection section = (com.ibm.rqm.template.common.ISection) getService(IRepositoryItemService.class).fetchItem(
                    sectionHandle, IRepositoryItemService.COMPLETE);
            // An archived template section does not count as provided by the template.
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
        // Takes a comma-separated id list and returns true when any id is a template section of a
        // new item or is on the item's sections.
        if (!RestUtils.isParameterSet(sectionsRemoved)) {
            return false;
        }

        boolean isNewItem = ((IManagedItem) item).isNewItem();
        List<String> ids = new ArrayList<String>();
        if (isNewItem) {
            ids = getTemplateSectionIds(templateItemId);
        }

        // Ids are split on commas without trimming, so "a, b" looks for " b" with a leading space.
        String[] removedSections = sectionsRemoved.split(",");
        for (String id : removedSections) {
            // For a new item, a template section id counts as removable even when the item does
            // not hold it yet.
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

    /**
     * Returns the first section with an exactly equal id, or null when no section has it.
     */
    protected ISection findSection(ISectionEnabledItem item, String id) throws TeamRepositoryException {
        for (ISection section : item.getSections()) {
            if (section.getId().equals(id)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Linear search over every state id of the workflow by its string identifier; null when none
     * matches.
     */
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

        // When resolve gives null the reference object itself is kept, so the instanceof checks
        // below can recognise a URI reference.
        if (handle == null) {
            handle = link.getSourceRef();
        }

        // Fall back to the target of the link
        if (!(handle instanceof IWorkItemHandle) && !(handle instanceof IURIReference)) {

            // The source end was neither a work item nor a URI, so the same resolution is tried on
            // the target end.
            handle = link.getTargetRef().resolve();

            if (handle == null) {
                handle = link.getTargetRef();
            }
        }

        WorkItemDTO workItemDto = com.ibm.team.workitem.common.internal.web.rest.dto.RestFactory.eINSTANCE.createWorkItemDTO();

        // A URI reference yields summary, number and URI; a work item handle is fetched for the
        // same fields.
        if (handle instanceof IURIReference) {
            IURIReference sourceURI = (IURIReference) handle;

            if (sourceURI != null) {
                workItemDto.setSummary(String.valueOf(sourceURI.getComment()));

                try {
                    String wiId = null;
                    if (sourceURI.getExtraInfo() != null) {
                        // The extra info is read as JSON and its workItemId value parsed as the
                        // number; a missing key turns into the text "null", parseInt fails, and
                        // the id stays unset.
                        Map<String, String> wiProps = Util.readJsonString(sourceURI.getExtraInfo());
                        wiId = String.valueOf(wiProps.get("workItemId"));
                        workItemDto.setId(Integer.parseInt(wiId));
                    }
                } catch (NumberFormatException exception) {
                    // There is no WI ID, so do nothing
                }
                // For URI references the item id field carries the URI text, matching the URL form
                // used for work item handles below.
                workItemDto.setItemId(String.valueOf(sourceURI.getURI().toString()));
            }
        } else if (handle instanceof IWorkItemHandle) {
            // The work item is fetched, and its plain-text summary and number fill the DTO, with
            // its resource URL as the item id.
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
        // A null name returns null; otherwise project areas are queried by exact name.
        IProjectAreaHandle projectArea = null;

        if (projectAreaName != null) {
            BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
            IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

            // The name is passed as the single string argument of the query.
            query.filter(model.name()._eq(query.newStringArg()));
            IItemQueryPage page = ((IQueryService) getService(IQueryService.class)).queryItems(query, new Object[]{projectAreaName}, 1);
            List<IItemHandle> itemHandles = page.getItemHandles();

            // Only a page holding exactly one handle counts as found; any other count is logged as
            // an error and null is returned.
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
        // Looks up the attribute by id in the given area, creating a small-string attribute when
        // none is defined.
        IWorkItemServer workItemService = (IWorkItemServer) getService(IWorkItemServer.class);

        IAttribute attribute = workItemService.findAttribute(area, attributeId, null);
        // When the attribute does not exist it is created with the id used as both its id and its
        // display name.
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
        // Finds the queryable attribute in the work item's own project area; null when the
        // attribute is not defined there.
        IQueryableAttributeFactory factory = QueryableAttributes.getFactory(IWorkItem.ITEM_TYPE);
        IQueryableAttribute queryable = factory.findAttribute(workItem.getProjectArea(), attributeId,
                (IAuditableCommon) getService(IAuditableServer.class), null);
        if (queryable != null) {
            // clazz only sets the static return type; no runtime check is made, so a mismatched
            // type shows up as a ClassCastException where the caller uses the value.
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
        // Sets only name, revision and item id, with no repository calls, unlike the full
        // createSnapshotInfo.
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

        // Working copies are skipped, full snapshot info is built for each snapshot, and input
        // order is kept.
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

    /**
     * @return a SnapshotInfo object to indicate this plan is a snapshot
     * @throws TeamRepositoryException
     */
    protected SnapshotInfo createSnapshotInfo(IVersionableItem versionable) throws TeamRepositoryException {
        // Name, revision and description come from the given item, while the creation date and
        // originator come from its first state in history.
        SnapshotInfo snapshotInfo = RestFactory.eINSTANCE.createSnapshotInfo();

        snapshotInfo.setName(versionable.getName());
        snapshotInfo.setRevision(versionable.getRevision());
        snapshotInfo.setDescription(versionable.getDescription());

        final IRepositoryItemService rSvc = getItemService();

        final IQualityManagerConfigurationService qmConfigSvc = (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);
        final IProcessAreaHandle processArea = versionable.getProcessArea();
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(rSvc, processArea);
        // History is read under the project's primordial stream so the first state can be found
        // regardless of the request's configuration.
        IConfiguration configuration = qmConfigSvc.getPrimordialStream(projectArea);

        // runWithActiveConfiguration runs the fetch with the given configuration active and
        // returns what the callable returns.
        final IVersionableItem firstState = runWithActiveConfiguration(new Callable<IVersionableItem>() {
            @Override
            public IVersionableItem call() throws Exception {
                // fetch the first state to setup the creation date and the origin
                final IAuditableHandle[] statesHandles = rSvc.fetchAllStates(versionable);
                // The last handle is taken as the first state, so fetchAllStates is relied on to
                // list newest first.
                final IVersionableItemHandle firstStateHandle = (IVersionableItemHandle) statesHandles[statesHandles.length - 1];
                if (firstStateHandle.hasStateId()) {
                    return (IVersionableItem) rSvc.fetchState(firstStateHandle, null);
                } else {
                    return (IVersionableItem) rSvc.fetchItem(firstStateHandle, null);
                }
            }
        }, configuration);

        // The first state's modification time serves as the snapshot's creation date.
        snapshotInfo.setCreated(firstState.modified());
        snapshotInfo.setItemId(versionable.getItemId().getUuidValue());

        // The guard checks the given item's modifier, but the originator shown is the contributor
        // who modified the first state.
        if (versionable.getModifiedBy() != null) {
            final IContributor contributor = (IContributor) rSvc.fetchItem(firstState.getModifiedBy(), null);
            snapshotInfo.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(contributor));
        }

        //Fetch the TestCase item that this snapshot was taken of
        if (versionable instanceof IVersionedTestCase) {
            IVersionedTestCase versionedTestCase = (IVersionedTestCase) versionable;
            ITestCaseHandle testcase = versionedTestCase.getTestCase();
            snapshotInfo.setArtifactId(testcase.getItemId().getUuidValue());
        }

        // For plan, case and script origins the origin's id, name and display type are read as of
        // its version state; any other origin type sets only its revision.
        if (versionable.getOriginItem() != null) {
            final IVersionableItem origin = (IVersionableItem) rSvc.fetchItem(versionable.getOriginItem(), null);

            SnapshotOrigin originDTO = RestFactory.eINSTANCE.createSnapshotOrigin();
            originDTO.setRevision(origin.getRevision());

            if (origin instanceof IVersionedTestPlan) {
                final IVersionedTestPlan snapshot = (IVersionedTestPlan) origin;

                // Builds a handle to the underlying plan at the origin's version state id, so the
                // name and number are the ones current when the origin was versioned.
                final IAuditableHandle auditableHandle = (IAuditableHandle) ITestPlan.ITEM_TYPE.createItemHandle(snapshot.getTestPlan().getItemId(),
                        origin.getVersionStateId());

                final ITestPlan testPlan = (ITestPlan) rSvc.fetchState(auditableHandle, null);
                originDTO.setId(testPlan.getId());
                originDTO.setName(testPlan.getName());
                originDTO.setItemType(itemTypeToDisplayType(testPlan.getItemType()));
            } else if (origin instanceof IVersionedTestCase) {
                final IVersionedTestCase snapshot = (IVersionedTestCase) origin;

                final IAuditableHandle auditableHandle = (IAuditableHandle) ITestCase.ITEM_TYPE.createItemHandle(snapshot.getTestCase().getItemId(),
                        origin.getVersionStateId());

                final ITestCase testCase = (ITestCase) rSvc.fetchState(auditableHandle, null);
                originDTO.setId(testCase.getId());
                originDTO.setName(testCase.getName());
                originDTO.setItemType(itemTypeToDisplayType(testCase.getItemType()));
            } else if (origin instanceof IVersionedExecutionScript) {
                final IVersionedExecutionScript snapshot = (IVersionedExecutionScript) origin;

                final IAuditableHandle auditableHandle = (IAuditableHandle) IExecutionScript.ITEM_TYPE.createItemHandle(snapshot.getExecutionScript().getItemId(),
                        origin.getVersionStateId());

                final IExecutionScript script = (IExecutionScript) rSvc.fetchState(auditableHandle, null);
                originDTO.setId(script.getId());
                originDTO.setName(script.getName());
                originDTO.setItemType(itemTypeToDisplayType(script.getItemType()));
            }

            snapshotInfo.setSnapshotOrigin(originDTO);
        }
        return snapshotInfo;
    }

    protected String getSnapshotPostfixName(SnapshotInfo snapshotInfo) {
        // The message receives a space and the snapshot name as its two arguments.
        return Messages.getClientString("Planning_ArtifactSnapshotInfo", new Object[] { " ", snapshotInfo.getName() }); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * processSections calls this before creating a section that neither the editor nor the
     * templates know; this version accepts every call, and a subclass may override it to enforce a
     * check.
     */
    protected void assertNewSectionPermission(IProcessAreaHandle processArea) throws TeamRepositoryException {
        // No permission check is performed here
    }

    /**
     * Throws when the project has the given transition constraint enabled, as read by
     * hasTransitionConstraint.
     */
    protected void assertNoRetiredApprovalConstraint(IProjectAreaHandle projectArea, String constraintId) throws TeamRepositoryException {
        if (hasTransitionConstraint(projectArea, constraintId)) {
            throw new TeamRepositoryException(com.ibm.rqm.planning.service.internal.Messages.getClientString("Planning_TestArtifactRestCommon_4")); //$NON-NLS-1$
        }
    }

    protected boolean isSectionHeaderModified(final IProjectAreaHandle projectArea, List<ISection> existingSections, JSONObject sectionJSON)
            throws TeamRepositoryException {
        // No id in the JSON means nothing can be compared, so the header counts as unchanged.
        String sectionId = RestUtils.getString(sectionJSON, "id"); //$NON-NLS-1$
        boolean isAddingSectionToArtifact = true;
        if (sectionId == null) {
            return false;
        }

        // Template sections with this id are fetched up front because both the existing-section
        // and the new-section paths compare against them.
        ITemplateSectionRestService.GetSectionParms params = new ITemplateSectionRestService.GetSectionParms();
        params.id = sectionId;
        params.processAreaUUID = projectArea.getItemId().getUuidValue();
        ITemplateSectionRestService templateSectionsService = (ITemplateSectionRestService) getService(ITemplateSectionRestService.class);
        final Section[] webEditorSections = templateSectionsService.getSections(params);

        // Check if the ID exists in the sections already on the artifact. If it does not, the section is being added.
        for (ISection section : existingSections) {
            // Path for a section already on the artifact: a missing name or a name that differs
            // case-sensitively counts as modified.
            if (sectionId.equals(section.getId())) {
                isAddingSectionToArtifact = false;

                String newName = RestUtils.getString(sectionJSON, "name"); //$NON-NLS-1$
                String newDescription = RestUtils.getString(sectionJSON, "description"); //$NON-NLS-1$

                // A section JSON without a name counts as modified.
                if (newName == null) {
                    return true;
                }

                if (!newName.equals(section.getName())) {
                    return true;
                }

                String currentSectionDescription = section.getDescription();

                // With no new description, the header is unchanged when some template section
                // matches the new name and the current description case-insensitively; otherwise
                // it is modified only if the current description is non-blank.
                if (!RestUtils.isParameterSet(newDescription)) {
                    for (Section webEditorSection : webEditorSections) {
                        if (isEqualSectionFieldWithJson(webEditorSection.getName(), newName)
                                && isEqualSectionFieldWithJson(webEditorSection.getDescription(), currentSectionDescription)) {
                            return false;
                        }
                    }

                    //Current section description is not the default description
                    if (RestUtils.isParameterSet(currentSectionDescription)) {
                        // The artifact keeps a non-default description that the request would
                        // drop, so this counts as modified.
                        return true;
                    }

                    continue;
                }

                if (!newDescription.equals(currentSectionDescription)) {
                    return true;
                }
            }
        }

        // Compare it with the template sections
        if (isAddingSectionToArtifact) {
            // Path for a section being added: it is unchanged only when a template section has the
            // same name and either no description is given or the descriptions match.
            String newName = RestUtils.getString(sectionJSON, "name"); //$NON-NLS-1$
            String newDescription = RestUtils.getString(sectionJSON, "description"); //$NON-NLS-1$
            RestUtils.getString(sectionJSON, "content"); //$NON-NLS-1$

            // Treat empty strings and null the same for description
            for (Section webEditorSection : webEditorSections) {
                // A template section named "Summary" matches JSON name "summary" with a blank
                // description, giving false, because both comparisons ignore case.
                if (isEqualSectionFieldWithJson(webEditorSection.getName(), newName)
                        && ((!RestUtils.isParameterSet(newDescription)) || (isEqualSectionFieldWithJson(webEditorSection.getDescription(), newDescription)))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * An empty JSON value equals a null section field; every other pair is compared
     * case-insensitively by CommonUtils.equalsIgnoreCase.
     */
    private static boolean isEqualSectionFieldWithJson(String sectionField, String jsonField) {
        //Treat an empty jsonField as null when the section field is null
        if (jsonField != null && jsonField.equalsIgnoreCase("") && sectionField == null) { //$NON-NLS-1$
            jsonField = null;
        }
        return CommonUtils.equalsIgnoreCase(sectionField, jsonField);
    }

    protected boolean isModifyingAnySectionHeader(final IProjectAreaHandle projectArea, String sectionJsonString, ISectionEnabledItem item)
            throws TeamRepositoryException {
        // Checks each JSON section in order and stops at the first one whose header is modified.
        if (RestUtils.isParameterSet(sectionJsonString)) {
            boolean modifyHeaders = false;
            JSONArray jsonArray = JSONUtil.toJSONArray(sectionJsonString);
            JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);
            boolean result = false;
            for (JSONObject sectionJSON : jObjects) {
                // The item's sections are read again for each element, so they reflect the current
                // list.
                result = isSectionHeaderModified(projectArea, item.getSections(), sectionJSON);
                if (result) {
                    modifyHeaders = true;
                    break;
                }
            }
            return modifyHeaders;
        }
        return false;
    }

    protected boolean processSections(String sectionJsonString, String sectionsRemoved, ISectionEnabledItem sectionEnabledItem, String editorId,
            List<String> savedSections, IProcessAreaHandle processContextHandle) throws TeamRepositoryException {
        // Applies each JSON section to the item's live list and then the removals; true when the
        // section count grew or any removal list was given, so edits to existing sections alone
        // give false.
        boolean addedOrRemoved = false;
        if (RestUtils.isParameterSet(sectionJsonString)) {
            JSONArray jsonArray = JSONUtil.toJSONArray(sectionJsonString);
            JSONObject[] jObjects = (JSONObject[]) jsonArray.toArray(new JSONObject[jsonArray.size()]);

            // Counting before and after is how additions are detected, since the per-section
            // helper appends new sections to the same list.
            int startSectionCount = sectionEnabledItem.getSections().size();

            for (JSONObject sectionJSON : jObjects) {
                // Every posted id is recorded in savedSections, whether it was added or only
                // edited.
                savedSections.add((String) sectionJSON.get("id")); //$NON-NLS-1$
                processSections(processContextHandle, sectionEnabledItem.getSections(), sectionJSON, editorId);
            }

            int finishSectionCount = sectionEnabledItem.getSections().size();
            if (startSectionCount < finishSectionCount) {
                addedOrRemoved = true;
            }
        }

        // Removals run after additions, so an id both posted and removed ends up absent; the
        // removed ids are recorded even when no such section was present.
        if (RestUtils.isParameterSet(sectionsRemoved)) {
            String[] removedSections = sectionsRemoved.split(","); //$NON-NLS-1$
            removeSections(sectionEnabledItem, removedSections);
            savedSections.addAll(Arrays.asList(removedSections));
            addedOrRemoved = true;
        }

        return addedOrRemoved;
    }

    protected List<ISection> processSections(IProcessAreaHandle processArea, List<ISection> existingSections, JSONObject sectionJSON, String editorId)
            throws TeamRepositoryException {
        // 1. Look for existing section
        String sectionId = (String) sectionJSON.get("id"); //$NON-NLS-1$
        ISection section = null;

        // A null id never matches, so such a JSON entry is always treated as a new section.
        for (ISection existingSection : existingSections) {
            if (sectionId != null && sectionId.equals(existingSection.getId())) {
                section = existingSection;
                break;
            }
        }

        // The project area is resolved from the process context because the template and editor
        // lookups are per project.
        IProjectAreaHandle project = ProcessUtil.getProjectAreaHandle((IRepositoryItemService) getService(IRepositoryItemService.class), processArea);

        // A missing section is created, and it is appended to existingSections at the end of this
        // method.
        boolean isNewSection = section == null;
        boolean sectionExists = false;

        // 2. Create new section
        if (isNewSection) {
            // Only ids unknown to both the editor registry and the project's templates go through
            // the permission hook.
            sectionExists = doesSectionExist(project, editorId, sectionId);

            // Check permission
            if (!sectionExists) {
                assertNewSectionPermission(processArea);
            }

            // The new section starts from a fresh helper with only its id set; name and content
            // are filled below.
            section = (ISection) ISection.HELPER_TYPE.createHelper();
            section.setId(sectionId);
        }

        // 3. Apply new settings
        String name = (String) sectionJSON.get("name"); //$NON-NLS-1$
        // A given name always wins; without one, only new sections get a default name.
        if (RestUtils.isParameterSet(name)) {
            section.setName(name);
        } else if (isNewSection) {
            // In case none is passed, look for the name in the template sections
            ITemplateSectionRestService.GetSectionParms params = new ITemplateSectionRestService.GetSectionParms();
            params.id = sectionId;
            params.processAreaUUID = project.getItemId().getUuidValue();
            ITemplateSectionRestService templateSectionsService = (ITemplateSectionRestService) getService(ITemplateSectionRestService.class);
            final Section[] webEditorSections = templateSectionsService.getSections(params);
            boolean found = false;
            // The first template section whose id equals this one supplies the name; without a
            // match the id itself becomes the name.
            for (Section existingsection : webEditorSections) {
                if (sectionId.equals(existingsection.getId())) {
                    section.setName(existingsection.getName());
                    found = true;
                    break;
                }
            }

            // No template section has this id, so the section is named after its id.
            if (!found) {
                section.setName(sectionId);
            }
        }

        String description = (String) sectionJSON.get("description"); //$NON-NLS-1$
        // A blank description leaves the existing one in place, so this path cannot clear a
        // description.
        if (RestUtils.isParameterSet(description)) {
            section.setDescription(description);
        }

        // Properties are taken from propertiesJsonString when present, otherwise from properties,
        // parsed from its string form.
        if (sectionJSON.get("propertiesJsonString") != null || sectionJSON.get("properties") != null) { //$NON-NLS-1$ //$NON-NLS-2$
            JSONArray propertiesArray = null;
            if (sectionJSON.get("propertiesJsonString") != null) { //$NON-NLS-1$
                propertiesArray = JSONUtil.toJSONArray((String) sectionJSON.get("propertiesJsonString")); //$NON-NLS-1$
            } else {
                propertiesArray = JSONUtil.toJSONArray(sectionJSON.get("properties").toString()); //$NON-NLS-1$
            }
            // An empty array leaves existing properties untouched, while a non-empty array
            // replaces them all.
            if (propertiesArray.size() > 0) {
                section.getProperties().clear();

                JSONObject[] properties = (JSONObject[]) propertiesArray.toArray(new JSONObject[propertiesArray.size()]);
                for (JSONObject property : properties) {
                    final String key = (String) property.get("key"); //$NON-NLS-1$
                    final String value = (String) property.get("value"); //$NON-NLS-1$
                    final String propertyType = (String) property.get("propertyType"); //$NON-NLS-1$
                    // Entries missing key, value or property type are dropped without error.
                    if (key != null && value != null && propertyType != null) {
                        final IPropertyEntry propertyEntry = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
                        propertyEntry.setKey(key);
                        propertyEntry.setValue(value);
                        propertyEntry.setPropertyType(propertyType);
                        section.getProperties().add(propertyEntry);
                    }
                }
            }
        }

        // Section data given as a list of typed attributes
        JSONArray attributeArray = (JSONArray) sectionJSON.get("attributes"); //$NON-NLS-1$
        // With a non-empty attributes array, only these attributes set content and extensions, and
        // the section JSON is not demarshalled.
        if (attributeArray != null && attributeArray.size() > 0) {
            JSONObject[] attributes = (JSONObject[]) attributeArray.toArray(new JSONObject[attributeArray.size()]);
            for (JSONObject attribute : attributes) {
                final String type = (String) attribute.get("type"); //$NON-NLS-1$
                final String attributeName = (String) attribute.get("name"); //$NON-NLS-1$
                final Object value = attribute.get("value"); //$NON-NLS-1$
                // Rich text and grid values both replace the whole content as xhtml, so the last
                // such attribute in the array wins; string values of other types are ignored.
                if (value != null && value instanceof String) {
                    final String strValue = ((String) value).trim();
                    if ("richtext".equals(type)) { //$NON-NLS-1$
                        final IContent content = createIContent(strValue, "application/xhtml+xml"); //$NON-NLS-1$
                        section.setContent(content);
                    } else if ("grid".equals(type)) { //$NON-NLS-1$
                        final IContent content = createIContent(strValue, "application/xhtml+xml"); //$NON-NLS-1$
                        section.setContent(content);
                    }
                } else if (value instanceof Boolean) {
                    // Boolean and Integer values are stored in the extension maps under the
                    // attribute name; other value types are ignored.
                    section.getBooleanExtensions().put(attributeName, value);
                } else if (value instanceof Integer) {
                    section.getIntExtensions().put(attributeName, value);
                }
            }
        } else {
            // Otherwise read the extensions and content from the section JSON itself.
            final ISection demarshalledSection = SectionJSONUtil.jsonToSection(sectionJSON);
            // putAll merges into the existing extension maps, so keys absent from the JSON keep
            // their old values, while the content is replaced outright.
            if (demarshalledSection != null) {
                section.getBooleanExtensions().putAll(demarshalledSection.getBooleanExtensions());
                section.getSmallStringExtensions().putAll(demarshalledSection.getSmallStringExtensions());
                section.getMediumStringExtensions().putAll(demarshalledSection.getMediumStringExtensions());
                section.getLargeSringExtensions().putAll(demarshalledSection.getLargeSringExtensions());
                section.getIntExtensions().putAll(demarshalledSection.getIntExtensions());
                // Just set up the new section with the content that has come in.
                section.setContent(demarshalledSection.getContent());
            }
        }

        // Only a newly created section is appended; an existing section was edited in place.
        if (isNewSection) {
            existingSections.add(section);
        }
        return existingSections;
    }

    protected boolean hasTransitionConstraint(IProjectAreaHandle projectAreaItemId, String constraintId) throws TeamRepositoryException {

        // Reads the project option holding artifact state transition constraints.
        IOptionRestService.GetOptionParameters params = new IOptionRestService.GetOptionParameters();
        params.projectAreaItemId = projectAreaItemId.getItemId();
        params.category = IOptionRestService.ProjectCategory.ARTIFACT_STATE_TRANSITION_CONSTRAINTS.name();

        IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);

        // The option is read outside the try, so a failure in this call reaches the caller, while
        // a null option fails inside and gives false.
        IOption option = optSvc.getProjectOption(params);
        try {
            // The option value is a JSON object whose "constrains" key, spelled as in the stored
            // data, holds an array of entries with id and state.
            JSONObject optionConstraint = JSONObject.parse(new StringReader(option.getValue()));
            Object[] constraints = JSONArray.parse(new StringReader(optionConstraint.get("constrains").toString())).toArray(); //$NON-NLS-1$

            // True for the first entry whose id matches case-insensitively and whose state text is
            // "true" in any case; any parse error or missing key gives false.
            for (Object constraint : constraints) {
                JSONObject jsonConstraint = (JSONObject) constraint;
                if (jsonConstraint.get("id").toString().equalsIgnoreCase(constraintId) //$NON-NLS-1$
                        && jsonConstraint.get("state").toString().equalsIgnoreCase("true")) { //$NON-NLS-1$ //$NON-NLS-2$
                    return true;
                }

            }
        } catch (Exception e) {
            // can ignore the error
            return false;
        }
        return false;
    }

    /**
     * Returns the translated name, or the raw name when the message bundle has no entry for it.
     */
    private String getSectionName(ISection section) {
        String name = section.getName();
        return getTranslatedSectionName(name);
    }

    protected String getTranslatedSectionName(String sectionName) {
        // The section name is used as a message key; a result wrapped in exclamation marks is
        // treated as no entry, so the name itself is returned.
        String name = com.ibm.rqm.planning.service.internal.Messages.getClientString(sectionName);
        // never found a match in the bundle, just use the section name id
        if (name.startsWith("!") && name.endsWith("!")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            // Falls back to the raw name, so "Foo" with no bundle entry stays "Foo".
            name = sectionName;
        }

        return name;
    }

    protected boolean sortSections(List<ISection> sections, String sectionsOrder) {
        // A copy of the original order is kept so the sort's effect can be measured afterwards.
        List<ISection> originalSections = new ArrayList<ISection>(sections.size());
        originalSections.addAll(sections);

        List<String> order = Arrays.asList(sectionsOrder.split(","));
        // Sorts the live list in place, so sections must be an EList; ids missing from the order
        // string go after every listed one.
        ECollections.sort((EList) sections, new SectionComparator(order));

        // Make sure it really moved them and reordered them differently
        for (int i = 0; i < originalSections.size(); i++) {
            // Compares by identity position by position; true when any slot now holds a different
            // section object.
            if (originalSections.get(i) != sections.get(i)) {
                return true;
            }
        }

        return false;
    }

    protected List<ISection> removeSections(ISectionEnabledItem sectionEnabledItem, String[] sectionIds) {
        // Works on the item's live section list, so the item itself changes.
        List<ISection> sections = sectionEnabledItem.getSections();
        return removeSections(sections, sectionIds);
    }

    protected List<ISection> removeSections(List<ISection> sections, String[] sectionIds) {
        // For each id only the first section with that id is removed, so further duplicates of
        // that id stay.
        for (String sectionId : sectionIds) {
            for (ISection section : sections) {
                if (section.getId().equals(sectionId)) {
                    sections.remove(section);
                    // Leaves the inner loop right after the removal so the list is not iterated
                    // further after it changed, which would risk a
                    // ConcurrentModificationException.
                    break; // fetch next section id
                }
            }
        }
        return sections;
    }

	protected boolean doesSectionExist(IProjectAreaHandle project, String editorId, String sectionId) throws TeamRepositoryException {
		// An id is known when the editor registers it, or, for a templated editor, when the
		// project has a template section with that id allowed for the editor; an unknown editor
		// gives false.
		Editor editor = EditorExtensionRegistry.getInstance().getEditorDTO(editorId);
		if (editor != null && !editor.getSections().isEmpty()) {
			for(Object element : editor.getSections()) {
				Section s = (Section) element;
				if(s.getId().equals(sectionId)) {
					return true;
				}
			}
		}
		// Templated editors can take sections defined in project templates, so the repository is
		// queried by project area, allowed editor id and section id.
		if (editor != null && editor.isIsTemplated()) {
			BaseSectionQueryModel.SectionQueryModel model = BaseSectionQueryModel.SectionQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			IPredicate p = model.projectArea()._eq(query.newItemHandleArg());
			p = p._and(model.editorsAllowed().id()._eq(query.newStringArg()));
			p = p._and(model.id()._eq(query.newStringArg()));
			query.filter(p);
			// The page size only has to be positive, since any result at all means the section
			// exists.
			IItemQueryPage page = getService(IQueryService.class).queryItems(query, new Object[] { project, editorId, sectionId }, 512);
			if (page.getResultSize() > 0) {
				return true;
			}
		}
		return false;
	}

	protected IItem getUnknownItemTypeItem(IItemHandle itemHandle)
			throws TeamRepositoryException {
		// Never assigned or used below.
		TeamRepositoryException e = null;
		try {
			// The handle is tried first as given; the version type fallback below runs only when
			// that item is not found.
			return getUnknownItemTypeItem2(itemHandle);
		} catch (ItemNotFoundException e1) {
			// Plain plan, case, suite and manual or remote script handles are retried as their
			// versioned types with the same item and state ids.
			if (itemHandle.getItemType().equals(ITestCase.ITEM_TYPE)) {
				return  getUnknownItemTypeItem2(getVersionedHandle(itemHandle, IVersionedTestCase.ITEM_TYPE));
			}
			if (itemHandle.getItemType().equals(IRemoteExecutionScript.ITEM_TYPE)) {
				return getUnknownItemTypeItem2(getVersionedHandle(itemHandle, IVersionedExecutionScript.ITEM_TYPE));
			}
			if (itemHandle.getItemType().equals(IManualExecutionScript.ITEM_TYPE)) {
				return getUnknownItemTypeItem2(getVersionedHandle(itemHandle, IVersionedExecutionScript.ITEM_TYPE));
			}
			if (itemHandle.getItemType().equals(ITestPlan.ITEM_TYPE)) {
				return getUnknownItemTypeItem2(getVersionedHandle(itemHandle, IVersionedTestPlan.ITEM_TYPE));
			}
			if (itemHandle.getItemType().equals(ITestSuite.ITEM_TYPE)) {
				return getUnknownItemTypeItem2(getVersionedHandle(itemHandle, IVersionedTestSuite.ITEM_TYPE));
			}
			// Other item types have no versioned counterpart, so the original not-found error is
			// rethrown.
			throw e1;
		}
	}
	
	private IItemHandle getVersionedHandle(IItemHandle h, IItemType t) {
		// Keeps the state id, so a state-specific handle stays state-specific after the type
		// change.
		return t.createItemHandle(h.getItemId(), h.getStateId());
	}

	private IItem getUnknownItemTypeItem2(IItemHandle itemHandle) throws TeamRepositoryException {
		// No state id means the current item is fetched; with a state id that state is fetched,
		// falling back to the current item when the state is not found.
		if (itemHandle.getStateId() == null) {
			return getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
		}
		try {
			// The cast requires an auditable handle, since only auditable items have retrievable
			// states.
			return getItemService().fetchState((IAuditableHandle) itemHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			return getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
		}
	}

	protected static String itemTypeToDisplayType(IItemType itemType) {
		// Test plans and test cases get fixed English labels; every other type returns its raw
		// type name.
		String name = itemType.getName();
		if (itemType.equals(ITestPlan.ITEM_TYPE)) {
			return "Test Plan";
		} else if (itemType.equals(ITestCase.ITEM_TYPE)) {
			return "Test Case";
		}
		return name;
	}

	protected String getDefaultProjectAreaId() throws TeamRepositoryException {
		// Picks the first project area not named "Samples" (ignoring case); if every area is a
		// sample, the last sample id seen is used; with none at all the field stays null and the
		// search reruns on the next call.
		if (DEFAULT_PROJECT_AREA_ID == null) {
			IProjectArea[] projectAreas = getService(IProcessRestService.class).getProjectAreas();
			assert(projectAreas.length > 0);
			String sampleProjectAreaId = null;
			// [Samples, A, B] gives A, and [Samples] gives the Samples area.
			for (IProjectArea projectArea : projectAreas) {
				String projectAreaName = projectArea.getName();
				if (!("Samples".equalsIgnoreCase(projectAreaName))) {
					DEFAULT_PROJECT_AREA_ID = projectArea.getItemId().getUuidValue();
					break;
				} else {
					// Overwritten for each sample area met before a non-sample one, so the last
					// one seen is kept.
					sampleProjectAreaId = projectArea.getItemId().getUuidValue();
				}
			}
			// A sample area is used only when no other area exists.
			if (DEFAULT_PROJECT_AREA_ID == null && sampleProjectAreaId != null) {
				DEFAULT_PROJECT_AREA_ID = sampleProjectAreaId;
			} else if (DEFAULT_PROJECT_AREA_ID == null) {
				if (log.isWarnEnabled()) {
					log.warn("could not find a default project area");
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("using default project area "+ DEFAULT_PROJECT_AREA_ID);
			}
		}
		return DEFAULT_PROJECT_AREA_ID;
	}
 // not static as it uses instance data and services
	
	/**
	 * 
	 * @param projectArea
	 * @return true if PLE multi stream enabled in the given project area
	 * @throws TeamRepositoryException
	 */
	protected boolean isPLEMultiStreamEnabledInProject(String projectArea) throws TeamRepositoryException{
		// Null returns false; other text must be a valid UUID or createProjectAreaHandle throws
		// IllegalArgumentException.
		if (projectArea == null)
			return false;
		IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(projectArea);
		ISettingsService settingsService = (ISettingsService) getService(ISettingsService.class);
		//Get the multi stream enabled value for the project
		return settingsService.isPLEMultiStreamEnabled(projectAreaHandle);
		
	}
	
	protected boolean isPLEMultiStreamEnabledInProject(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException{
		if (projectAreaHandle == null)
			return false;
		// Same check for callers that already hold a handle; null also gives false.
		ISettingsService settingsService = (ISettingsService) getService(ISettingsService.class);
		return settingsService.isPLEMultiStreamEnabled(projectAreaHandle);
	
	}
	
	/**
	 * Create a project area handle with an given UUID.
	 * 
	 * @param processAreaUUID
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static IProjectAreaHandle createProjectAreaHandle(
			String processAreaUUID) throws TeamRepositoryException {

		// Parses the text as a UUID, so malformed text throws IllegalArgumentException.
		return createProjectAreaHandle(UUID.valueOf(processAreaUUID));
	}
	
	public static IProjectAreaHandle createProjectAreaHandle(
			UUID processAreaUUID) throws TeamRepositoryException {
		// The handle is typed as a project area with no state id, whatever kind of area the UUID
		// names.
		return (IProjectAreaHandle) IProjectArea.ITEM_TYPE
				.createItemHandle(processAreaUUID, null);
	}
	
	protected boolean isJazzAdmin() throws TeamRepositoryException {
		// Checks the named administrator role for the user of the current request context.
		return TeamServiceContext.getCurrent().isUserInRole(
				"JazzAdmins");
	}

	protected SearchResultDTO toSearchResultDTO(ISearchResult result) throws TeamRepositoryException {
		// Copies paging and status fields only; the result items themselves are not converted
		// here.
		SearchResultDTO dto = RestFactory.eINSTANCE.createSearchResultDTO();
		dto.setSize(result.getSize());
		dto.setTotalSize(result.getTotalSize());
		dto.setStatus(result.getStatus());
		dto.setMessage(result.getMessage());
		dto.setCurrentPage(result.getCurrentPage());
		dto.setTotalPages(result.getTotalPages());
		dto.setQueryToken(result.getQueryToken());
		return dto;
	}

	/**
	 * Gets all the items from the result of the query.
	 * @param page
	 * @return fills a list with all the resources output by the query
	 */
	public List<IItem> getAllItemsForPages(IItemQueryPage page) throws TeamRepositoryException {
		// The list is sized from the reported result count; each page's handles are fetched
		// completely before moving to the next.
		List<IItem> results = new ArrayList<IItem>(page.getResultSize());
		IRepositoryItemService rSvc = getItemService();
		IQueryService qSvc = getService(IQueryService.class);
		while (true) {
			// Fetches every handle on the current page in one call.
			for (IItem item : rSvc.fetchItems(page.handlesAsArray(), IRepositoryItemService.COMPLETE)) {
				results.add(item);
			}
			if (!page.hasNext()) {
				return results;
			}
			// Next pages are requested through the query token with Integer.MAX_VALUE as page
			// size, so the remaining results arrive in one page.
			page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
	}

	protected List<IItemHandle> getAllItemHandlesForPages(IItemQueryPage page) throws TeamRepositoryException {
		IQueryService qSvc = getService(IQueryService.class);
		// Collects handles only, without fetching items, following pages the same way.
		List<IItemHandle> results = new ArrayList<IItemHandle>(page.getResultSize());
		while (true) {
			final List<IItemHandle> handles = page.getItemHandles();
			results.addAll(handles);
			if (!page.hasNext()) {
				return results;
			}
			page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
	}


	/**
	 * Queries and gets all the items associated with the query.
	 * @param <T>
	 * @param query
	 * @return fills a list with all the resources output by the query
	 */
	public <T> List<T> getAllItems(IItemQuery query) throws TeamRepositoryException
	{
		List<T> items = null;
	    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
	    // The query runs with empty parameters, so it must have no arguments; the first page holds
	    // up to 2048 results.
	    IItemQueryPage page = getService(IQueryService.class)
				.queryItems(query, IQueryService.EMPTY_PARAMETERS, 2048);
		items = getAllItemsForPages(page, itemService, getService(IQueryService.class));
		return items;
	}

	private <T> List<T> getAllItemsForPages(IItemQueryPage page,
			IRepositoryItemService rSvc, IQueryService qSvc)
			throws TeamRepositoryException {
		// Items are cast to T without a check, so the caller's element type must match what the
		// query returns.
		List<T> results = new ArrayList<T>(page.getResultSize());
		while (true) {
			for (Object item : rSvc.fetchItems(page.handlesAsArray(), IRepositoryItemService.COMPLETE)) {
				results.add((T) item);
			}
			if (!page.hasNext()) {
				return results;
			}
			page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
	}

	protected IItem[] fetchItemsBulk(IItemHandle handles[]) throws TeamRepositoryException {
		// Fetches every property for each item.
		return fetchItemsBulk(handles, IRepositoryItemService.COMPLETE);
	}

	protected IItem[] fetchItemsBulk(IItemHandle[] handles, String[] properties) throws TeamRepositoryException {
	    // A null property list falls back to fetching everything.
	    properties = ((properties != null) ? properties : IRepositoryItemService.COMPLETE);
		List<IItem> itemList = new ArrayList<IItem>();
		IRepositoryItemService rpSrv = getItemService();
		List<IItemHandle> handleList = Arrays.asList(handles);
		// fetch in chunks of 2048 handles
		for (int cursor = 0; cursor < handles.length; cursor += 2048) {
			// Clamped like toWorkItemSummaryDTOs: 5000 handles go as 0 to 2048, 2048 to 4096 and
			// 4096 to 5000; an empty array gives an empty result.
			int toIndex = (cursor + 2048 > handles.length) ? handles.length : cursor + 2048;
			IItemHandle[] handleChunk = handleList.subList(cursor, toIndex).toArray(new IItemHandle[toIndex - cursor]);
		    itemList.addAll(Arrays.asList(rpSrv.fetchItems(handleChunk, properties)));
		}
		return itemList.toArray(new IItem[itemList.size()]);
	}

	protected void createUriLink(final String linkTypeId,
								 final IItem targetItem,
								 final String wiUri,
								 final String sectionId,
								 String providerProjectKey,
	                             final IAuditEventService auditEventSvc,
	                             final String gcConfigValue,
	                             final String processArea,
	                             final String remoteLinkType)
		throws TeamRepositoryException
	{
		assert (linkTypeId != null);
		assert (wiUri != null);
		// Creates a link from the work item URI to the target item and logs history on the target;
		// for multi-stream projects it also caches a link-index event.
		IReference source;
		String comment = sectionId;

		try {
			// The section id becomes the reference comment and the provider project key its extra
			// info, the same fields toWorkItemSummaryDTOs reads back; a malformed URI returns with
			// no link and no error.
			source = IReferenceFactory.INSTANCE.createReferenceFromURI(new URI(wiUri), comment, providerProjectKey);
		} catch (URISyntaxException e) {
			return;
		}
		//in case of PLE check if data sharing is on and then create the link index event
		if (isPLEMultiStreamEnabledInProject(processArea) && gcConfigValue != null && !LinkIndexUtil.isLocalLinkType(remoteLinkType)) {
			// A link-created event is cached only for multi-stream projects with a configuration
			// value and a link type that is not local.
			IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(processArea);
			
			//create URI for the target item
			String targetURL = URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle, targetItem).toString();

			// link index update
			ILinkIndexService.LinkUpdateEvent linkUpdateEvent = new ILinkIndexService.LinkUpdateEvent(wiUri,
					remoteLinkType, targetURL, gcConfigValue,
					ILinkIndexService.LinkUpdateEvent.EventType.LINK_CREATED);
			// The event is cached rather than written directly.
			IRQMLinkIndexService rqmLinkIndexService = ((IRQMLinkIndexService) getService(IRQMLinkIndexService.class));
			rqmLinkIndexService
					.cacheLinkUpdateEvents(new ILinkIndexService.LinkUpdateEvent[] { linkUpdateEvent });
		}

		// The link is saved in the current transaction even when no index event was cached.
		IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(targetItem);
		ILink link = ILinkFactory.INSTANCE.createLink(linkTypeId, source, target);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		linkService.saveAuditableLinkInTxn(link);
		// History events are recorded only for auditable targets.
		if (targetItem.isAuditable())
		{
			auditEventSvc.createEvent(targetItem, Messages.getClientString("History_WorkItemCreated", new Object[] {wiUri})); //$NON-NLS-1$
		}
	}
	
	protected void removeUriLink(final String linkTypeId,
								 final IItem targetItem,
								 final String wiUri,
								 final String sectionId,
								 String providerProjectKey,
	                             final IAuditEventService auditEventSvc,
	                             final String gcConfigValue,
	                             final String processArea,
	                             final String remoteLinkType)
		throws TeamRepositoryException
	{
		// Deletes the links of this type from wiUri to the target whose comment equals the section
		// id; link-index cleanup happens only for the last such link.
		ILinkServiceLibrary linkService = (ILinkServiceLibrary) (((ILinkService)getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class));
		IReferenceFactory factory = linkService.referenceFactory();
		// Links are found by target and link type, then filtered by source URI below.
		ILinkQueryPage page = linkService.findLinksByTarget(linkTypeId, factory.createReferenceToItem(targetItem));
		Iterator linkIterator = page.getAllLinksFromHereOn().iterator();
		int linkCount = 0;
		while(linkIterator.hasNext())
		{
			ILink link = (ILink)linkIterator.next();
			// Every source of this link type is cast to a URI reference, so item-sourced links of
			// the same type would not fit this cast.
			IURIReference uriReference = (IURIReference)link.getSourceRef();
			// linkCount counts all links from this URI to the target, whatever their section,
			// before any deletion.
			if(uriReference.getURI().toString().equals(wiUri))
			{
			    linkCount++;
				// Only the link stored for this section is deleted; the same work item linked from
				// other sections keeps those links.
				if(uriReference.getComment().toString().equals(sectionId))
				{
					linkService.deleteLink(link);
					if (targetItem.isAuditable())
					{
						auditEventSvc.createEvent(targetItem, Messages.getClientString("History_WorkItemRemoved", new Object[] {wiUri})); //$NON-NLS-1$
					}
				}
			}
		}
		//If there are no more links of the provided type, then remove the link index from the db
		if (linkCount == 1 && (isPLEMultiStreamEnabledInProject(processArea))
				&& gcConfigValue != null
				&& !LinkIndexUtil.isLocalLinkType(remoteLinkType)) {
			// Reached only when exactly one link from this URI existed, that is, the one just
			// removed; a work item linked from two sections gives a count of 2 and no index event.
			IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(processArea);
			
			//create URI for the target item
			String targetURL = URLUtil.toOslcURI(getPublicRepositoryURL(), projectAreaHandle, targetItem).toString();
			
			// link index update
			ILinkIndexService.LinkUpdateEvent linkUpdateEvent = new ILinkIndexService.LinkUpdateEvent(wiUri,
					remoteLinkType, targetURL, gcConfigValue,
					ILinkIndexService.LinkUpdateEvent.EventType.LINK_DELETED);
			IRQMLinkIndexService rqmLinkIndexService = ((IRQMLinkIndexService) getService(IRQMLinkIndexService.class));
			rqmLinkIndexService
					.cacheLinkUpdateEvents(new ILinkIndexService.LinkUpdateEvent[] { linkUpdateEvent });
		}
	}

	/**
	 * Converts the attachments to DTOs; archived ones are skipped unless includeArchived is set.
	 */
	protected final List<UIItemDTO> toAttachmentDTO(List<IAttachmentHandle> attachments,
			boolean includeArchived)
	throws TeamRepositoryException
	{
		// Converts each attachment in list order; archived ones are skipped unless includeArchived
		// is set.
		List<UIItemDTO> uIItems = new ArrayList<UIItemDTO>();
		if (attachments.size() > 0) {
			for (IAttachmentHandle attHandle : attachments) {
				// Handles that already carry their full state are used as they are; others are
				// fetched completely.
				IAttachment attachment = (IAttachment) ensureFullState(attHandle);
				if (attachment.isArchived() && !includeArchived) {
					continue;
				}
				uIItems.add(toAttachmentDTO(attachment));
			}
			return uIItems;
		}
		return uIItems;
	}

	private final UIItemDTO toAttachmentDTO(IAttachment attachment) throws TeamRepositoryException {
		// Copies id, name, description and custom field; the numeric id is sent as decimal text.
		UIItemDTO _dto = RestFactory.eINSTANCE.createUIItemDTO();
		_dto.setItemId(attachment.getItemId().getUuidValue());
		_dto.setName(attachment.getName());
		_dto.setDescription(attachment.getDescription());
		_dto.setCustomField(attachment.getCustomField());
		_dto.setId(Integer.valueOf(attachment.getId()).toString());
		// Size is set only when content exists, otherwise the DTO's default size stays.
		if (attachment.getContent() != null) {
			_dto.setSize(attachment.getContent().getRawLength());
		}
		return _dto;
	}
	
	public void autoLockIfNecessary(IProcessAreaHandle processAreaHandle,
			IManagedItem item, String originalState, String newState,
			EStructuralFeature lockedFeature) throws TeamRepositoryException {
		// Reads the process area with an empty property list before handing the lock decision to
		// AutoLockUtil.
		IProcessArea processArea = makeProcessAreaRepository().read(
				processAreaHandle, new String[0]);
		IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class);

		AutoLockUtil.autoLockIfNecessary(processArea, processServerService,
				item, originalState, newState, lockedFeature);
	}

	/**
	 * Answers a version of the handle that has <code>hasFullState() == true</code>.  If the given handle
	 * is not in the full state, the handle is resolved and the result is returned.  If the given handle was
	 * already a full state handle, returns the handle unchanged.
	 */
	protected final IItem ensureFullState(IItemHandle handle) throws TeamRepositoryException {
		if (!handle.hasFullState()) {
			return getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		}
		else {
			return (IItem) handle;
		}
	}

	protected final void setState(IProjectAreaHandle projectAreaHandle, IManagedItem item, String state, IWorkflowService.WorkflowType workflowType, boolean isWebUI)
	throws TeamRepositoryException
	{
		// New items always get the workflow's initial state first, so a requested state is
		// validated against that initial state.
		IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
		// Trace for a new item with state "s2": the initial state is set, then a web UI request
		// validates the move from initial to s2, then s2 is set.
		if (item.isNewItem()) {
			StateInfo stateInfo = workflowService.getInitialStateInfo(projectAreaHandle, workflowType.name());
			setState(item, stateInfo.getId());
		}
		if (RestUtils.isParameterSet(state)) {

			// Only web UI requests are validated; other callers may set any state.
			boolean isValid = isWebUI ? workflowService.validateState(projectAreaHandle, workflowType.name(),
					getState(item), state) : true;

			// An invalid transition throws with a message naming the current and requested states.
			if (!isValid) {
				String message = createSetStateErrorMessage(projectAreaHandle, workflowType, item, state);
				throw new TeamRepositoryException(message);
			}
			setState(item, state);
		}
	}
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
        // Each lookup falls back to the raw id when the workflow service fails or knows no such
        // state.
        String currentStateId = getState(iManagedItem);
        currentStateName = currentStateId;
        newStateName = newState;
        IWorkflowService workflowService = (IWorkflowService) this.getService(IWorkflowService.class);
        try {
            // Errors here are swallowed so that building the message never hides the original
            // state error.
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
        // Returns the state's display name, or the id itself when the lookup fails or finds
        // nothing.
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
        // Null owners are treated as the null contributor, so null and an explicit unassigned
        // owner count as the same owner.
        IContributorHandle nullOwner = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null) ;

        IContributorHandle orgOwner = (originalOwner == null) ? nullOwner : originalOwner;

        IContributorHandle curOwner = (currentOwner == null) ? nullOwner : currentOwner;

        // Compares item ids only, so two handles to different states of one contributor are
        // unchanged.
        return !orgOwner.sameItemId(curOwner);
    }
    
    /**
     * Set the State attribute on the entity.
     *
     * @param item
     *            item whose state will be set
     */
    protected void setState(IManagedItem item, String state) {
        // Items that carry no state are left as they are.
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
        // Items that carry no state give null.
        if (item instanceof IStatefulItem) {
            result = ((IStatefulItem) item).getState();
        }
        return result;
    }
    
    public void fixupInvalidState(IManagedItem item, IProjectAreaHandle projectAreaHandle, String workflowType) throws TeamRepositoryException {

        // Resets the item to the workflow's initial state when its current state is not valid
        // there.
        String state = getState(item);

        IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);

        // Validity is decided by the workflow service for this project and workflow type,
        // including how it treats a null state.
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

        // Stays null when the workflow service finds no transition, since the not-found error is
        // swallowed.
        String workflowAction = null;

        try {
            // The transition is looked up from the item's current state to the requested one.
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
        
        // Hands the work to PlanningRestUtil with the repository and mapping content services.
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

        // Same delegation as processCustomAttributes, for updates of existing entities.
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
        // One DTO per custom attribute handle in list order, with one fetch each; a null artifact
        // or attribute list gives an empty list.
        if( artifact != null && artifact.getCustomAttributes() != null){
            attributeValueDTOs = new ArrayList<CustomAttributeValueDTO>(artifact.getCustomAttributes().size());
            for (ICustomAttributeHandle handle : artifact.getCustomAttributes()) {
                ICustomAttribute attribute = (ICustomAttribute) getItemService().fetchItem(handle, null);
                CustomAttributeValueDTO dto = RestFactory.eINSTANCE.createCustomAttributeValueDTO();
                dto.setItemId(handle.getItemId().getUuidValue());
    
                Object value = getCustomAttributeValue(artifact, attribute);
                if (value != null) {
                    // Timestamps are sent as epoch milliseconds and other values as their text; a
                    // null value leaves the DTO's value unset.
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
        // Appends a current-state handle for each id to the item's live list.
        for(UUID itemId : attachmentsAdded) {
            IAttachmentHandle handle = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(itemId, null);
            attachments.add(handle);
        }
    }
    
    public void removeAttachments(IAttachmentsItem item, UUID[] attachmentsRemoved) throws TeamRepositoryException {
        List<IAttachmentHandle> attachments = item.getAttachments();
        // An explicit iterator allows removal during the walk; ids are compared by UUID text.
        for(Iterator<IAttachmentHandle> iterator = attachments.iterator(); iterator.hasNext();) {
            IAttachmentHandle handle = iterator.next();
            for(UUID attachment : attachmentsRemoved) {
                // break moves on to the next attachment once this one has been removed.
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
        
        // Each attachment is fetched and archived unless it already is; the item's attachment list
        // itself is not changed.
        List<IAttachmentHandle> attachments = item.getAttachments();
        for(Iterator<IAttachmentHandle> iterator = attachments.iterator(); iterator.hasNext();) {
            IAttachmentHandle handle = iterator.next();
            IAttachment attachment = (IAttachment) rSvc.fetchItem(handle, null);
            // doArchive is given true here and false in restoreAttachments.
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
            // Only archived attachments are restored.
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
        // Results come in three groups: direct attachments, then those referenced in section
        // content, then those referenced in review comments; one attachment can appear in more
        // than one group.
        List<IAttachmentHandle> handles = item.getAttachments();
        List<UIItemDTO> dtos = new ArrayList<UIItemDTO>();

        if(!handles.isEmpty()) {
            // add attachments directly on the item
            dtos.addAll(toAttachmentDTO(handles, includeArchived));
        }

        // Add attachments referenced in a section
        if(item instanceof ISectionEnabledItem) {
            // Section references are resolved by scanning each section's content.
            dtos.addAll(this.resolveSectionAttachments((ISectionEnabledItem)item, includeArchived));
        }
        
        // Add attachments referenced in the review comments
        if(item instanceof IApprovalItem && versionableArtifactItemId != null) {
            // Review comment attachments are gathered only when the item takes part in approvals
            // and a versionable artifact id is given.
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
            // Finds attachment ids referenced in the section's content.
            List<UUID> itemIds = findAttachmentReferencesInContent(this, section.getContent());
            for(UUID itemId : itemIds) {
                IAttachmentHandle attachmentHandle = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(itemId, null);
                try {
                    IAttachment attachment = (IAttachment) getItemService().fetchItem(attachmentHandle, null);
                    if(!attachment.isArchived() || includeArchived) {
                        UIItemDTO dto = toAttachmentDTO(attachment);
                        // The description shows which section referenced the attachment, as the
                        // section name followed by " Section".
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
        
        // Comments without content are skipped; archived attachments are not filtered on this
        // path.
        for(IComment comment: myList) {
            String content = "";
            if(comment.getHTMLContent() != null) {
                content = comment.getHTMLContent().toString();
            }
            
            // The check treats blank text the same as missing content.
            if(content == null || content.trim().equals("")) {
                continue;
            }
            
            List<UUID> itemIds = findAttachmentReferencesInString(content);
            for(UUID itemId : itemIds) {
                IAttachmentHandle attachmentHandle = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(itemId, null);
                try {
                    // An attachment that cannot be fetched is left out rather than failing the
                    // whole call.
                    IAttachment attachment = (IAttachment) getItemService().fetchItem(attachmentHandle, null);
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
        // Builds current-state handles only, with no fetch or existence check; an attachment
        // referenced in two sections appears twice.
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
        // The content is read as text through the content services of the given service.
        String content = CommonUtils.fromIContent((IContentService) service.getService(IContentService.class), 
        (IMappingContentService) service.getService(IMappingContentService.class), iContent);
        List<UUID> attachments = null;

        if (content != null && !content.trim().isEmpty()) {
           attachments = findAttachmentReferencesInString(content);

            // The unescaped form is scanned only when the raw text yields no references.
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

        // Null or empty text gives an empty list.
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
            // Quotes are removed and '>' becomes a space, so the first space-separated token is
            // the href text up to the attachment id.
            regexMatcher = regexMatcher.replace("\"", "");
            regexMatcher = regexMatcher.replace(">", " ");
            String[] splitted = regexMatcher.split(" ");
            // Trace: the match href="x/IAttachmentRestService/id1"> becomes
            // href=x/IAttachmentRestService/id1 followed by a space; the split gives [href=x/,
            // id1], and id1 is parsed as a UUID.
            if (splitted.length >= 1) {
                String[] finalChunk = splitted[0].split("IAttachmentRestService/");
                // Exactly two parts are required; an id followed by further path text fails to
                // parse as a UUID and is skipped.
                if (finalChunk.length == 2) {
                    UUID itemId = null;
                    try {
                        itemId = UUID.valueOf(finalChunk[1]);
                    } catch (IllegalArgumentException ie) {
                        // Don't think about something to do here, this
                        // attachment will not be included in the search.
                    }
                    // Duplicates are skipped, and ids keep the order they first appear in.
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

        // With no risk id nothing changes; a risk id needs a state id, and both are stored on the
        // item.
        if (RestUtils.isParameterSet(riskItemId)){
            if(RestUtils.isParameterSet(riskStateId)){
                IRiskHandle riskHandle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(riskItemId, riskStateId); 
                riskItem.setRisk(riskHandle);
                riskItem.setRiskStateId(riskStateId);
            }else {
                // A risk id without a state id throws with an empty message.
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
        
        // Process area and artifact id are required; each missing one throws with an empty
        // message.
        if(!RestUtils.isParameterSet(params.processArea)){
            throw new TeamRepositoryException("");
        }
        
        if(!RestUtils.isParameterSet(params.artifactItemId)){
            throw new TeamRepositoryException("");
        }

        // Ensure caller has edit permission on the process area and get the item.
        IPermissionService permission = (IPermissionService) getService(IPermissionService.class);
        // Checks edit permission for the operation in the process area before any risk is created
        // or rated.
        permission.assertPermissionProcessArea(params.processArea, operationId, "edit");
        IRiskService riskSvc = (IRiskService) this.getService(IRiskService.class);
        IRiskHandle riskHandle = null;
            
        // Without a risk id a new risk is created; otherwise the existing risk is addressed by its
        // current state.
        if (!RestUtils.isParameterSet(params.riskItemId) ){ // Create a new risk
            riskHandle = riskSvc.createRisk(false);
        }else{ // Use the risk given by its item id
            riskHandle  =   (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(params.riskItemId, null);
        }

        // The rated risk returned here supplies the item and state id stored on the artifact.
        IRisk risk = ((IRiskService) this.getService(IRiskService.class)).addCommunityRating(riskHandle, params.ranking, params.comment, true);
        IItemHandle handle = itemType.createItemHandle(params.artifactItemId, null);
        IRiskEnabledItem riskyItem = (IRiskEnabledItem) getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
        
        // The artifact is fetched completely and a working copy is taken; nothing saves it here,
        // so the returned copy holds the new reference.
        riskyItem = (IRiskEnabledItem) riskyItem.getWorkingCopy();
        updateRiskReference(riskyItem, risk.getItemId(), risk.getStateId());
        
        return riskyItem;
    }
    
    

    public UUID[] parseContributorsUUID(String[] contributor) {
    	UUID[] uuids = null;
    	// Returns null when the array has no values; otherwise one UUID per entry in the same
    	// order.
    	if( RestUtils.containsValues(contributor)) {
    		uuids =  new UUID[contributor.length];
    		for (int i=0; i < contributor.length; i++) {
    			// this fixed contributor id is replaced by the authenticated contributor's id
	    		if(contributor[i].equalsIgnoreCase("_vjrTcMKqEeCaV-WrJug03Q") ) {
	    			// Other entries must be valid UUIDs; a malformed one throws
	    			// IllegalArgumentException.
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
		// Times are sent as epoch milliseconds in text form.
		draftDto.setDraftLastModified(new Long(draftItem.modified().getTime()).toString());
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IContributor owner = (IContributor) rSvc.fetchItem(draftItem.getOwner(), null);
		draftDto.setDraftOwnerId(owner.getUserId());
		draftDto.setDraftOwnerName(owner.getName());

		draftDto.setDraftCreatedOn(new Long(draftItem.getCreationDate().getTime()).toString());
		// An expiry date is reported only when the draft has one.
		if(draftItem.getExpiryDate() != null)
			draftDto.setExpiryDate(new Long(draftItem.getExpiryDate().getTime()).toString());
	}
	
    protected TestArtifactLinkTypeDTO getLinkTypeDTOByType(IVersionableItem versionable, String linkType) throws TeamRepositoryException {
        return getLinkTypeDTOByType(versionable, linkType, true);
    }
    
    protected TestArtifactLinkTypeDTO getLinkTypeDTOByType(IVersionableItem versionable, String linkType, boolean findBySource) throws TeamRepositoryException {
        // Display data comes from the link type's target endpoint descriptor, whichever direction
        // is searched.
        IEndPointDescriptor endpoint = ILinkTypeRegistry.INSTANCE.getLinkType(linkType).getTargetEndPointDescriptor();
        TestArtifactLinkTypeDTO linkTypeDTO = linkTypeToDTO(endpoint);
        // The item type field is overwritten with the link type id, replacing the referenced item
        // type set by linkTypeToDTO.
        linkTypeDTO.setItemType(linkType);
        
        // Finds links where the versionable is the source, or the target when findBySource is
        // false.
        ILinkCollection links = getLinks(versionable, linkType, findBySource);
        for(ILink link : links) {
            linkTypeDTO.getLinkDTOs().add(linkToLinkDTO(link, endpoint.isSource()));
        }
        
        // Null, not an empty DTO, signals that no links of this type exist.
        if(linkTypeDTO.getLinkDTOs().isEmpty()) {
            return null;
        } else {
            return linkTypeDTO;
        }
    }

	protected void addCopiedArtifactsToDTO(IItem currentItem, final CopiesDTO dto) //Add links from this TestArtifact to any copied artifacts.
			throws TeamRepositoryException {

		// Sends copied-to and copied-from links into the CopiesDTO.
		addCopiedArtifactsToDTO(
			currentItem,
			new SetCopyInfoOnDTO() {

				@Override
				public void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs) {
					dto.getCopiedToArtifacts().addAll(linkDTOs);
				}

				@Override
				public void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO) {
					dto.setCopiedFromArtifact(linkDTO);
				}

				// Left empty, so the CopiesDTO receives no root copy link.
				@Override
				public void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO)
				{

				}

			});
	}

	public List<CopiedArtifactLinkDTO> getCopiedArtifactLinks (IItem currentItem, boolean copiedTo) throws TeamRepositoryException{
		List<TestArtifact> copies = null;
		// Copied-to looks for items copied from this one; otherwise the single source is looked up
		// only when this item records one.
		if(copiedTo) {
			copies = getVersionableCopiesTo(currentItem);
		}
		else{
			// No recorded source leaves copies null, which createCopiedLinkDTOs turns into a null
			// result.
			if(getCopiedFrom(currentItem)!=null) {
				copies = getVersionableCopiesFrom(currentItem);
			}
		}
		return createCopiedLinkDTOs(copies);
	}


	public List<CopiedArtifactLinkDTO> getCopiedRootArtifactLinks(IItem currentItem) throws TeamRepositoryException{
		List<TestArtifact> copies = null;
		copies = getVersionableCopiesRoot(currentItem);
		return createCopiedLinkDTOs(copies);
	}
	List<CopiedArtifactLinkDTO> createCopiedLinkDTOs(List<TestArtifact> copies) throws TeamRepositoryException {
		List<CopiedArtifactLinkDTO> copiedLinks = null;
		// Returns null for null or empty input, and callers test for null before using the result.
		if(copies != null){

			// The list is allocated only for a non-empty input, so addCopyLinkDTO always gets a
			// non-null list.
			if (copies.size() > 0) {
				copiedLinks = new ArrayList<CopiedArtifactLinkDTO>(copies.size());
			}

			for (TestArtifact copy : copies) {
				if (copy != null) {
					addCopyLinkDTO(copiedLinks, copy);
				}
			}
		}
		return copiedLinks;
	}

	private QueryEachNonPLEProject createQueryEachNonPLEProject(IProjectAreaHandle projectAreaHandle) {
		// Builds the query object the copy lookups use, tied to the item's project area and the
		// configuration services.
		return new QueryEachNonPLEProjectPlusCurrent((IQueryService) getService(IQueryService.class),
				(IRepositoryItemService) getService(IRepositoryItemService.class),
				(IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class),
				(ISettingsService) getService(ISettingsService.class),
				(IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class),
				projectAreaHandle);
	}

	List<TestArtifact> getVersionableCopiesFrom(IItem currentItem) throws TeamRepositoryException {

		List<TestArtifact> copies = new ArrayList<TestArtifact>();
		TestArtifact testArtifact = null;
		// An item that cannot be found yields an empty list rather than an error.
		try {
			IProjectAreaHandle projectArea = makeProcessAreaRepository().
					readProjectAreaProperty(getProcessArea(currentItem));

			QueryEachNonPLEProject query = createQueryEachNonPLEProject(projectArea);
			testArtifact = query.findItem(getCopiedFrom(currentItem));
		}
		catch (ItemNotFoundException exception) {}

		// Archived sources are left out, so the list holds at most one artifact.
		if (testArtifact != null && !testArtifact.isArchived()) {
			copies.add(testArtifact);
		}

		return copies;
	}


	protected IItemHandle getCopiedFrom(IItem currentItem) {
		// Non-versionable items have no recorded source, so null is returned.
		if (currentItem instanceof IVersionableItem) {
			return ((IVersionableItem)currentItem).getCopiedFrom();
		}

		return null;
	}

	protected IItemHandle getCopiedRoot(IItem currentItem) {
		if (currentItem instanceof IVersionableItem) {
			return ((IVersionableItem)currentItem).getCopiedRoot();
		}
		return null;
	}

	protected IProcessAreaHandle getProcessArea(IItem currentItem) {
		if (currentItem instanceof IVersionableItem) {
			return ((IVersionableItem)currentItem).getProcessArea();
		}

		return null;
	}

	protected IItemQuery getCopiedFromQuery() {
		// Takes two item handle arguments in order, the project area and then the source item, and
		// excludes archived items and snapshots.
		BaseVersionableItemQueryModel.VersionableItemQueryModel model = BaseVersionableItemQueryModel.VersionableItemQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model); //Create a new query for VersionableItems.
		// Copies are matched on their process area's project area together with the source item.
		query.filter(model.processArea().projectArea()._eq(query.newItemHandleArg()) // Filter by project area and...
			._and(model.copiedFrom()._eq(query.newItemHandleArg()) // ...copiedFrom equal to the given item
			._and(model.archived()._isFalse())
			._and(model.snapshot()._isFalse())));
		return query;
	}

	protected boolean isValidCopiedRootArtifact(TestArtifact testArtifact){

	//Checking it exists and is not archived
		if(testArtifact != null && testArtifact.versionableItem() != null && !testArtifact.isArchived()){

			// Valid only when the artifact exists, has a versionable item and is not archived.
			return true;
		}
		return false;
	}

	List<TestArtifact> getVersionableCopiesTo(IItem currentItem) throws TeamRepositoryException {

		IProjectAreaHandle projectArea = makeProcessAreaRepository().
			readProjectAreaProperty(getProcessArea(currentItem));

 		QueryEachNonPLEProject query = createQueryEachNonPLEProject(projectArea);

		// The query object runs the copied-from query with the current item as its source.
		return query.findItems(getCopiedFromQuery(), currentItem);
	}

	List<TestArtifact> getVersionableCopiesRoot(IItem currentItem) throws TeamRepositoryException {

		List<TestArtifact> copies = new ArrayList<TestArtifact>();

		// Only items that record a root copy source are looked up; an item not found yields an
		// empty list.
		if(currentItem != null && getCopiedRoot(currentItem) != null){
			TestArtifact testArtifact = null;

			try {
				IProjectAreaHandle projectArea = makeProcessAreaRepository().
					readProjectAreaProperty(getProcessArea(currentItem));

				QueryEachNonPLEProject query = createQueryEachNonPLEProject(projectArea);
				testArtifact = query.findItem(getCopiedRoot(currentItem));
			}
			catch (ItemNotFoundException exception){}

			// At most one root artifact is returned, and only a valid one.
			if(isValidCopiedRootArtifact(testArtifact)){

				copies.add(testArtifact);
			}
		}

		return copies;
	}

	void addCopyLinkDTO(List<CopiedArtifactLinkDTO> copiedLinks, TestArtifact copy) throws TeamRepositoryException {
		CopiedArtifactLinkDTO linkDTO = RestFactory.eINSTANCE.createCopiedArtifactLinkDTO();

		try
		{
			// Fields start from the plain item and are overwritten with the versionable item's
			// values when one exists.
			IItem copyItem = copy.item();
			IProjectAreaHandle projectArea = copy.getProjectArea();

			linkDTO.setItemId(copyItem.getItemId().getUuidValue());
			linkDTO.setName(getItemName(copyItem));
			linkDTO.setId(getId(copyItem));

			// The versionable item adds its revision and replaces the item id, name and id.
			if(copy.versionableItem() != null && copy.versionableItem() instanceof IVersionableItem){
				IVersionableItem versionableItem = (IVersionableItem)copy.versionableItem();

				linkDTO.setItemId(versionableItem.getItemId().getUuidValue());
				linkDTO.setName(getItemName(versionableItem));
				linkDTO.setId(getId(versionableItem));
				linkDTO.setRevision(versionableItem.getRevision());
			}

			// Project area name and id come from the copy's project area.
			linkDTO.setProjectAreaName(makeProjectAreaRepository().
				readNameProperty(projectArea));

			linkDTO.setProjectAreaItemId(projectArea.getItemId().getUuidValue());

			IConfigurationHandle configuration = copy.getConfiguration();

			if (configuration != null)
			{
				linkDTO.setConfigurationId(configuration.getItemId().getUuidValue());
			}
		}
		catch (PermissionDeniedException exception)
		{
			// A permission error still adds the DTO, flagged as not allowed, with whatever fields
			// were set before the error.
			linkDTO.setNotAllowed(true);
		}

		// Added in every case, including after a permission error.
		copiedLinks.add(linkDTO);
	}

	protected abstract class SetCopyInfoOnDTO {
		/**
		 * Callbacks for the three kinds of copy links; addCopiedArtifactsToDTO calls each one only
		 * with non-empty results.
		 */
		public abstract void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs);
		public abstract void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO);
		public abstract void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO);

		/**
		 * Whether the copied-to artifact links are resolved and handed to the handler.
		 * True by default.
		 */
		public boolean resolveCopiedToReferences() {
			return true;
		}
	}

	protected void addCopiedArtifactsToDTO(IItem artifact, final SetCopyInfoOnDTO handler) //Add links from this TestArtifact to any copied artifacts.
			throws TeamRepositoryException {

		// A handler that returns false from resolveCopiedToReferences skips the copied-to query
		// entirely.
		if (handler.resolveCopiedToReferences()) {
			List<CopiedArtifactLinkDTO> copiedToDTOs = getCopiedArtifactLinks(artifact, true);

			if (copiedToDTOs != null && copiedToDTOs.size() > 0) {
				handler.addCopiedToArtifacts(copiedToDTOs);
			}
		}

		// Only the first copied-from link is handed on, since an item records at most one source.
		List<CopiedArtifactLinkDTO> copiedFromDTOs = getCopiedArtifactLinks(artifact, false);

		if (copiedFromDTOs != null && copiedFromDTOs.size() > 0) {
			handler.addCopiedFromArtifact(copiedFromDTOs.get(0));
		}
		
		// Only the first root link is handed on.
		List<CopiedArtifactLinkDTO> copiedRoot = getCopiedRootArtifactLinks(artifact);
		
		if (copiedRoot != null && copiedRoot.size() > 0) {
			handler.addCopiedRootArtifact(copiedRoot.get(0));
		}
	}

	private ILinkCollection getLinks(IVersionableItem versionable, String linkType, boolean findBySource) throws TeamRepositoryException {
		ILinkService linkService = getLinkService();
		// The reference points at the versionable item's handle.
		IItemReference reference = IReferenceFactory.INSTANCE
				.createReferenceToItem(versionable.getItemHandle());

		ILinkServiceLibrary linkServiceLibary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);

		ILinkQueryPage resultPage = null;
		// Links are searched by source or by target according to findBySource.
		if(findBySource) {
			resultPage = linkServiceLibary.findLinksBySource(linkType, reference);
		}
		else {
			resultPage = linkServiceLibary.findLinksByTarget(linkType, reference);
		}

		// Collects every link from this page onward.
		ILinkCollection links = resultPage.getAllLinksFromHereOn();

		return links;
	}

	protected String getItemName(IItemHandle handle) throws TeamRepositoryException {
		// Defaults to the UUID text; subclasses can override it to return a display name.
		return handle.getItemId().getUuidValue();
	}

	protected int getId(IItemHandle handle) throws TeamRepositoryException {
		// Defaults to -1; subclasses can override it to return the artifact's number.
		return -1;
	}

	protected TestArtifactLinkDTO linkToLinkDTO(ILink link, boolean isSource) {

		// The end shown is chosen by the caller's isSource flag.
		IReference ref = isSource ? link.getSourceRef() : link.getTargetRef();
		
		TestArtifactLinkDTO linkDTO = RestFactory.eINSTANCE
				.createTestArtifactLinkDTO();
	
		
		// Item references set comment, reference URI and the link's own item id, not the
		// referenced item's id; URI references set comment and URI; any other reference gives an
		// empty DTO.
		if(ref.isItemReference()){
			linkDTO.setComment(ref.getComment());
			linkDTO.setUrl(ref.createURI().toString());
			linkDTO.setItemId(link.getItemId().getUuidValue());
		}else if(ref.isURIReference()){
			IURIReference uriRef = (IURIReference) ref;
			linkDTO.setComment(uriRef.getComment());
			linkDTO.setUrl(uriRef.getURI().toString());
		}
		
		return linkDTO;
	}

	public IPagedSearchRestService.PagedSearchParamWrapper toPagedSearchParam(UUID queryFilterItemId) throws TeamRepositoryException {

		// Fetches the saved query filter by id and maps its stored values to paged search
		// parameters.
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IQueryFilterHandle queryFilterH = (IQueryFilterHandle) IQueryFilter.ITEM_TYPE.createItemHandle(queryFilterItemId, null);
		IQueryFilter queryFilter = (IQueryFilter)rSvc.fetchItem(queryFilterH, null);
		List<IFilterValue<?>> filterValues = queryFilter.getValues();
		// The mapper is given the log for its own reporting.
		return SavedQueryFiltersToParamsMapper.mapToPagedSearchParams(filterValues, log);
	}

	protected int getIntValue(String textValue, int defaultValue){
		// "12" gives 12; non-numeric text or null gives the default, since Integer.valueOf throws
		// NumberFormatException for both.
		int val = defaultValue;
		try{
		val = Integer.valueOf(textValue).intValue();
		}catch(NumberFormatException ex){
			val = defaultValue;
		}
		return val;
	}

	protected String toTeamAreaUUID(IProcessAreaHandle handle) throws TeamRepositoryException {
		return ProcessUtil.toTeamAreaUUID(
				(IRepositoryItemService) getService(IRepositoryItemService.class), handle);
	}

	protected String[] getTeamAreaData(IProcessAreaHandle handle) throws TeamRepositoryException {
		return ProcessUtil.getTeamAreaData(
				(IRepositoryItemService) getService(IRepositoryItemService.class), handle);
	}

	protected IProcessAreaHandle[] getTeamAreasProcessHandles(String[] teamAreas, String projectArea) throws TeamRepositoryException {
		// Null or empty input gives null, not an empty array.
		IProcessAreaHandle[] teamAreasHandles = null;

		// One handle per entry in order; an empty string gives a null entry.
		if(teamAreas != null && teamAreas.length != 0){
			List<IProcessAreaHandle> teamAreaHandles = new ArrayList<IProcessAreaHandle>();

			for(String teamArea : teamAreas){
				IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(teamArea, projectArea);
				teamAreaHandles.add(teamAreaHandle);
			}

			teamAreasHandles = teamAreaHandles.toArray(new IProcessAreaHandle[teamAreaHandles.size()]);
		}
		return teamAreasHandles;
	}

	protected IProcessAreaHandle getTeamAreaProcessHandleOrUnassigned(String teamArea,
			String projectArea) throws TeamRepositoryException {
		IProcessAreaHandle teamAreaHandle = null;

		// Null or empty text gives null.
		if(teamArea != null && !teamArea.equals("")){
			/*
			 * Special case for the Unassigned team area: a handle is built from
			 * the project area id instead of a team area id.
			 */
			if(teamArea.equalsIgnoreCase("Unassigned")) {
				// The project area id must be a valid UUID here, since the handle is built from
				// it.
				UUID projectAreaUUID = UUID.valueOf(projectArea);
				teamAreaHandle = (IProcessAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaUUID, null);
			}
			else {
				// Any other entry must be a team area UUID.
				teamAreaHandle = getTeamAreaProcessAreaHandle(UUID.valueOf(teamArea));
			}
		}

		return teamAreaHandle;
	}

	protected IProcessAreaHandle getTeamAreaProcessAreaHandle(UUID teamArea) throws TeamRepositoryException {
		if(teamArea == null){
			return null;
		}
		// The handle is resolved through a process context built from the team area alone.
		ProcessContextParameterWrapper params = new ProcessContextParameterWrapper();
		params.teamArea = teamArea.getUuidValue();
		return ProcessUtil.getProcessContextHandle(params);
	}
	protected IItem getFullState(IItemHandle handle) throws TeamRepositoryException {
		IItem item = null;
		// Same as ensureFullState: fetches completely only when the handle lacks its state.
		if(!handle.hasFullState()){
			item = (IItem) getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		}
		else{
			item = (IItem) handle;
		}
		return item;
	}

	protected IContributor getOwnerByHandleOrUnnasignedWhenNull(IContributorHandle ownerHandle) throws TeamRepositoryException {

		// A null owner is replaced by the null contributor so a contributor is always fetched.
		if(ownerHandle==null){

			ownerHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
		}

		return (IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ownerHandle, null);
	}

	protected void addLinksFromItemToURI(IItemHandle handle, JSONArray uriJson, String linkType) throws TeamRepositoryException{
			// Null or empty arrays do nothing; each entry links the item to one URI.
			if(uriJson != null && uriJson.size() > 0){
				for (Object object : uriJson) {
					JSONObject link = (JSONObject)object;
					// "uri" is preferred over "url" and "summary" over "title"; an entry with
					// neither key of a pair throws NullPointerException.
					String uri = link.get("uri") != null ? link.get("uri").toString() : link.get("url").toString();
					String summary = link.get("summary") != null ? link.get("summary").toString() : link.get("title").toString();
					ILinkService linkService = (ILinkService) getService(ILinkService.class);
					ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
					IURIReference target = null;
					try {
						// A malformed URI is logged and skipped, so the other entries still get
						// links.
						target = (IURIReference) linkServiceLibrary.referenceFactory().createReferenceFromURI(new URI(uri), summary);
					} catch (URISyntaxException e) {
						log.error("Could not create URI reference for "+uri+" because of malformed syntax");
						continue;
					}
					// The source reference to the item carries an empty comment.
					IItemReference source = IReferenceFactory.INSTANCE
					.createReferenceToItem(handle, "");
					ILink newLink = ILinkFactory.INSTANCE.createLink(linkType, source, target);
					linkService.saveAuditableLinkInTxn(newLink);
				}
			}

	}

	protected boolean getProjectPreferenceValue(IOptionRestService optSvc, UUID projectAreaUUID, String category, String preferenceStr) throws TeamRepositoryException
	{
		// Defaults to false when the option, its value or the key is missing.
		boolean rtn = false;

		IOptionRestService.GetOptionParameters optParams = new IOptionRestService.GetOptionParameters();
		optParams.projectAreaItemId = projectAreaUUID;
		optParams.category = category;;

		IOption opt = optSvc.getProjectOption(optParams);

		if(opt != null) {
			String jsonPrefValue = opt.getValue();
			if(jsonPrefValue!=null && jsonPrefValue.length()>0) {
				// The option value must be a JSON object; the named key is read from it.
				JSONObject prefJSONArray = JSONUtil.toJSONObject(jsonPrefValue);
				Object preference = prefJSONArray.get(preferenceStr);
				if (preference != null){
					// Boolean.valueOf on the value's text gives true only for "true" in any case.
					rtn = Boolean.valueOf(preference.toString());
				}
			}
		}

		return rtn;
	}

	protected ESignatureRecord createESignatureRecord(ApprovalESignatureRecordsInfo eSignRecordinfo) {
		// Uses the signed time recorded in the info object.
		return createESignatureRecord(eSignRecordinfo.getEsignAction(), eSignRecordinfo.getEsignComment(), eSignRecordinfo.getEsignReason(),
				eSignRecordinfo.getSigned());
	}


	protected ESignatureRecord createESignatureRecord(String action, String esignComment, String esignInfo) {
		// -1 means sign now.
		return createESignatureRecord(action, esignComment, esignInfo, -1);
	}

	protected ESignatureRecord createESignatureRecord(String action, String esignComment, String esignInfo, long signed) {
		ESignatureRecord eSignRecord = (ESignatureRecord) ESignatureRecord.HELPER_TYPE.createHelper();
		// Any value below zero falls back to the current time, not only -1.
		signed = signed > -1 ? signed : System.currentTimeMillis();
		eSignRecord.setSigned(new Timestamp(signed));

		// The signer is always the authenticated contributor of the current request.
		eSignRecord.setSigner(getAuthenticatedContributor());

		eSignRecord.setAction(action);
		eSignRecord.setComment(esignComment);
		eSignRecord.setReason(esignInfo);
		return eSignRecord;
	}

    protected List<ESignatureRecordDTO> getESignatureRecordsDTOs(List<ESignatureRecord> records) throws TeamRepositoryException {
        // Records are inserted so the list stays newest first.
        ArrayList<ESignatureRecordDTO> eSignRecordDTOs = new ArrayList<ESignatureRecordDTO>(records.size());
        for (ESignatureRecord record : records) {
            ESignatureRecordDTO dto = RestFactory.eINSTANCE.createESignatureRecordDTO();
            dto.setOperation(record.getAction());
            if(record.getSigner() != null){
                // A record without a signer leaves the DTO's signer unset.
                IContributor contributor = (IContributor)getItemService().fetchItem(record.getSigner(), null);
                dto.setSigner(ContributorDTOManager.getInstance().getContributorDTO(contributor));
            }            
            if(record.getSigned() != null){
                dto.setSigned(Long.toString(record.getSigned().getTime()));
            }
            dto.setComment(record.getComment());
            dto.setReason(record.getReason());

            // keeps the newest records first
            sortedAdding(eSignRecordDTOs, dto);
        }
        return eSignRecordDTOs;
    }

    private void acceptScriptElementsIfNeeded(IItemHandle referrer, ScriptElementCommand[] commands,
            IProjectAreaHandle projectArea, MergingTransactionParameterWrapper mergingParams) throws TeamRepositoryException {
        // Only update commands name existing elements; their handles are collected for the
        // configuration check below.
        List<IItemHandle> handles = new ArrayList<IItemHandle>(commands.length);

        for (ScriptElementCommand command : commands) {
            // Other commands are left out of the copy step.
            if (command.isUpdateCommand()) {
                IExecutionElement2Handle handle = (IExecutionElement2Handle) IExecutionElement2.ITEM_TYPE.createItemHandle(command.itemId, null);
                handles.add(handle);
            }
        }

        // Elements not visible in the current configuration are copied from the merge source,
        // without their references.
        handles = getHandlesNotInCurrentConfig(handles, getItemService());
        if (!handles.isEmpty()) {
            acceptItems(referrer, handles, projectArea, mergingParams, getItemService(), getService(IDiffService.class), false);
        }
    }

    protected List<IExecutionElement2> processScriptElementCommand(String elementsJsonString,
            boolean isWebUI,
            IVersionedExecutionScript vScript,
            IManualExecutionScript script,
            IProjectAreaHandle projArea,
            List<String> auditEvents,
            MergingTransactionParameterWrapper mergingParams,
            MergeResultStepWithScriptData resultMergeData) throws TeamRepositoryException {

        // Keywords are fetched before the commands are applied, for the check that follows.
        IKeyword[] keywords = getService(IExecutionScriptService.class).findAllKeywordsAssociatedWithScript(false, projArea, vScript);

        // Step 2: Load the elements from JSON and apply them to the versioned script.
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);

        List<ICustomAttribute> em = new ArrayList<ICustomAttribute>();
        List<ISection> sections = script.getManualScriptSections();
        //Get the required, not archived cust attrs of the manual test script section and pass them to createMultiple2()
        for (ISection section : sections) {
            // Only the manual test script section supplies the required custom attributes.
            if (section.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")) {
                List<IArtifactAttribute> attributes = section.getArtifactAttributes();
                for (IArtifactAttribute attribute : attributes) {
                    ICustomAttributeHandle handle = attribute.getCustomAttribute();
                    if (handle != null) {
                        ICustomAttribute customAttr = ((ICustomAttribute) rSvc.fetchItem(handle, null));
                        if (customAttr.isRequired() && !customAttr.isArchived()) {
                            em.add(customAttr);
                        }
                    }
                }
            }
        }

        // Builds commands from the element JSON, passing the required, non-archived custom
        // attributes to createMultiple2.
        ScriptElementCommand[] commands = ScriptElementCommand.createMultiple2(getService(IManualExecutionScriptService.class),
                getService(IExecutionElement2Service.class),
                projArea,
                elementsJsonString,
                em,
                getService(IContentService.class),
                getService(IMappingContentService.class),
                rSvc,
                getService(ICustomAttributeValueRestService.class),
                getService(IOptionRestService.class),
                getService(ICustomAttributeRestService.class),
                getService(ITrsEventService.class));

        // Elements edited in another configuration are brought into this one before the commands
        // modify them.
        acceptScriptElementsIfNeeded(vScript, commands, projArea, mergingParams);

        // Step 3: apply the commands and order the elements.
        List<IExecutionElement2> scriptElement2s = new ArrayList<IExecutionElement2>();
        // Web UI requests carry new indexes and the elements are sorted by them; other clients
        // keep the command order.
        if (isWebUI) {
            // WebUI: sort the elements by the new index of each command.
            Map<UUID, Integer> indexMap = new HashMap<UUID, Integer>();

            for (ScriptElementCommand command : commands) {
                scriptElement2s.add(command.modify2(vScript, auditEvents));
                // Index per element item id, used by the sort below.
                indexMap.put(command.itemId, command.newIndex);
                // Step to step-result pairs are collected only when the caller passed a collector.
                if ((command.stepResultItemId != null) && (resultMergeData != null)) {
                    ScriptStepStepResult data = new ScriptStepStepResult(command.itemId, command.stepResultItemId);
                    resultMergeData.getScriptStepStepResultList().add(data);
                }
            }
            // The keyword check runs after the commands have been applied and throws when the
            // script has associated keywords and also uses keywords.
            if (keywords != null && keywords.length > 0 && script.getUsedKeywords().size() > 0) {
                throw new TeamRepositoryException(
                        com.ibm.rqm.keyword.service.rest.internal.Messages.getClientString("KeywordRestService.2",
                                new Object[] { script.getName() }));
            }
            // Sorts the modified elements by each command's new index.
            Collections.sort(scriptElement2s, new ScriptElementCommand.ElementComparator2(indexMap));
            return scriptElement2s;
        } else {
            // Other clients: keep the order of the commands.

            for (ScriptElementCommand command : commands) {
                // Same steps as the web UI path, without indexes or step result pairs.
                scriptElement2s.add(command.modify2(vScript, auditEvents));
            }
            if (keywords != null && keywords.length > 0 && script.getUsedKeywords().size() > 0) {
                throw new TeamRepositoryException(
                        com.ibm.rqm.keyword.service.rest.internal.Messages.getClientString("KeywordRestService.2",
                                new Object[] { script.getName() }));
            }
            // Only this path adds a general audit entry.
            if (auditEvents != null) {
                auditEvents.add(Messages.getServerString("Planning_ManualExecutionScriptRestService_Audit_9"));
            }
            return scriptElement2s;
        }
    }

    public static void sortedAdding(ArrayList<ESignatureRecordDTO> eSignRecordDTOs,
                        ESignatureRecordDTO newDto) {
                // Inserts before the first record signed earlier than the new one; equal times go
                // after the existing records.
                int pos = 0;
                for(pos = 0;pos < eSignRecordDTOs.size();pos++){
                    ESignatureRecordDTO dto = eSignRecordDTOs.get(pos);
                    // Trace: for [300, 100] a new 200 stops at position 1, giving [300, 200, 100];
                    // a new 300 also stops at 1, after the existing 300.
                    if(Long.valueOf(newDto.getSigned()) > Long.valueOf(dto.getSigned())){
                    	break;
                    }
                }
                // A new record older than every existing one is appended at the end.
                eSignRecordDTOs.add(pos,newDto);
        }

    protected void assertArtifactLock(IProjectAreaHandle projectArea, IItem item,
            String workflowStateId, boolean isWorkflowStateOnlyModified)  throws TeamRepositoryException {
        // The workflow type is chosen from the item type.
        IWorkflowService.WorkflowType workflowType = ProcessWorkflowUtil.getWorkflowForItemType(item.getItemType());
        try {
            // A locked item may still be changed only when the lock override rule allows it.
            AutoLockUtil.assertItemNotLocked(item,
                    getService(IRepositoryItemService.class));
        } catch (TeamRepositoryException e) {
            StateInfo stateInfo = getService(IWorkflowService.class).getStateInfo(projectArea,
                    workflowType.name(),
                    workflowStateId);
            // The lock error is rethrown when the target state is unknown or the override rule
            // says no.
            if (stateInfo == null || !isOverrideLock(isWorkflowStateOnlyModified, stateInfo.getGroupInfo().getCategory())) {
                throw e;
            }
        }
    }

    protected boolean isOverrideLock(boolean isWorkflowStateOnlyModified, String category) {
        // Overrides only when the sole change is the workflow state and the target state's group
        // category is PUBLISHED.
        if (isWorkflowStateOnlyModified && IWorkflowService.StateGroupCategory.PUBLISHED.equals(category)) {
            return true;
        } else {
            return false;
        }
    }

    protected <T> void addNewReferences(IItemHandle referrer, List<T> collection, String[] uuids, IItemType itemType,
            ReferenceMapper<T> mapper, MergingTransactionParameterWrapper mergingParams,
            IProjectAreaHandle projectAreaHandle, IRepositoryItemService itemService, IDiffService diffService) throws TeamRepositoryException {
        // The map links each handle to the element added for it, so the additions can be taken out
        // again below.
        List<IItemHandle> handles = new ArrayList<IItemHandle>(uuids.length);
        Map<IItemHandle, T> map = new HashMap<IItemHandle, T>();

        for (String uuid : uuids) {
            IItemHandle handle = getItemHandle(itemType, uuid);
            handles.add(handle);

            // Every mapped element is added before any merge check.
            T t = mapper.map(handle);
            collection.add(t);

            map.put(handle, t);
        }

        // Only merges from another configuration need the copy or rollback step.
        if (mergingParams.mergedFromConfigItemId != null) {
            if (log.isDebugEnabled()) {
                log.debug("TestArtifactRestCommon.addNewReferences for " + referrer.getItemType().getName()
                        + ": " + referrer.getItemId());
            }

            // Computed before the copy check, although only the copy path uses it.
            List<IItemHandle> notInCurrentConfig = getHandlesNotInCurrentConfig(handles,
                    getItemService());

            // When references are not to be copied, every element just added is removed again, the
            // first equal occurrence each time.
            if (!mergingParams.copyReferences) {
                for (IItemHandle handle : handles) {
                    T t = map.get(handle);
                    collection.remove(t);
                }
                return;
            }

            // Only handles missing from the current configuration are copied from the merge
            // source.
            acceptItems(referrer, notInCurrentConfig, projectAreaHandle, mergingParams, itemService, diffService, true);
        }
    }

    protected <T> void addNewReferences(IItemHandle referrer, List<T> collection, String[] uuids, IItemType itemType,
            MergingTransactionParameterWrapper mergingParams, IProjectAreaHandle projectAreaHandle,
            IRepositoryItemService itemService, IDiffService diffService) throws TeamRepositoryException {
        // Identity mapper: the collection stores the handles themselves.
        ReferenceMapper<T> mapper = new ReferenceMapper<T>() {
            @Override
            @SuppressWarnings("unchecked")
            public T map(IItemHandle handle) throws TeamRepositoryException {
                return (T) handle;
            }
        };

        addNewReferences(referrer, collection, uuids, itemType, mapper, mergingParams, projectAreaHandle,
                itemService, diffService);
    }

    protected void addNewReferences(IItemHandle referrer, MergingTransactionParameterWrapper mergingParams,
            IProjectAreaHandle projectArea, IRepositoryItemService itemService,
            IDiffService diffService) throws TeamRepositoryException {
        // The indirect references come from the merging parameters.
        acceptItems(referrer, mergingParams.getIndirectReferences(itemService), projectArea, mergingParams, itemService, diffService, true);
    }

    protected List<IItemHandle> getHandlesNotInCurrentConfig(List<IItemHandle> handles,
            IRepositoryItemService repositoryItemService) throws TeamRepositoryException {
        // Keeps input order; handles for which itemExists gives false in the current request
        // context are returned.
        List<IItemHandle> notInCurrentConfig = new ArrayList<IItemHandle>(handles.size());

        for (IItemHandle handle : handles) {
            // itemExists runs once per handle, so each call costs one repository check.
            if (!repositoryItemService.itemExists(handle)) {
                notInCurrentConfig.add(handle);
            }
        }

        return notInCurrentConfig;
    }

    protected void acceptItems(IItemHandle referrer, List<IItemHandle> handles,
            IProjectAreaHandle projectAreaHandle,
            MergingTransactionParameterWrapper mergingParams,
            IRepositoryItemService itemService, IDiffService diffService,
            boolean copyReferences)
            throws TeamRepositoryException {
        // The merge source configuration is fetched completely by its item id.
        IConfigurationHandle sourceHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(mergingParams.mergedFromConfigItemId, null);
        IConfiguration source = (IConfiguration) itemService.fetchItem(sourceHandle,
                IRepositoryItemService.COMPLETE);

        // Copies from the source configuration into the current request's configuration, scoped by
        // the parent scoping item.
        diffService.copyItems(referrer,
                handles,
                projectAreaHandle,
                mergingParams.getParentScopingItem(),
                source,
                TeamServiceContext.getCurrent().getConfiguration(),
                copyReferences);
    }

    protected void setPredecessorConfiguration(IItemHandle handle, UUID configItemId, IRepositoryItemService itemService,
            IConfigurationAwareRepositoryItemService configAwareItemService) throws TeamRepositoryException {
        // The handle must be both auditable and configuration-aware; otherwise
        // IllegalArgumentException is thrown.
        if (handle.isAuditable() && handle.isConfigurationAware()) {
            IConfigurationHandle configHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(configItemId, null);
            IConfiguration config = (IConfiguration) itemService.fetchItem(configHandle, IRepositoryItemService.COMPLETE);
            configAwareItemService.setPredecessorConfiguration((IConfigurationAwareItemHandle) handle, config);
        } else {
            throw new IllegalArgumentException("handle must be IAuditableHandle and IConfigurationAwareItemHandle");
        }
    }

    private ProcessAreaRepository makeProcessAreaRepository() {
        // A new repository object is made on each call from the current item service.
        return ProcessAreaRepository.make(getItemService());
    }

    private ProjectAreaRepository makeProjectAreaRepository() {
        return ProjectAreaRepository.make(getItemService());
    }

    /**
     * Get the custom attribute value for the given custom attribute item.
     */
    protected Object getCustomAttributeValue(ICustomAttributeItem artifact, ICustomAttribute attribute) throws TeamRepositoryException {
        Object value = artifact.getValue(attribute);

        if (value != null && attribute.getType().getValue() == 7) {
            // values of attribute type 7 have their content rewritten by the mapping content service
            value = getService(IMappingContentService.class).rewriteContent(value.toString(), null, true);
        }
        return value;
    }

    protected List<IReference> resolveLinksInLinkIndexService(Collection<ILink> links,
            String linkType, String targetUrl, String processArea, String gcConfigValue) throws TeamRepositoryException {
        List<IReference> sourceRefs = new ArrayList<IReference>();
        // Without a multi-stream project, without a configuration value, or for a local link type,
        // every link's source is returned.
        if (!isPLEMultiStreamEnabledInProject(processArea) || gcConfigValue == null
                || LinkIndexUtil.isLocalLinkType(linkType)) {

            for (ILink link : links) {
                sourceRefs.add(link.getSourceRef());
            }

        } else {
            IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(IRQMLinkIndexService.class);
            String[] targetURLs = { targetUrl };
            IQualityManagerConfigurationExecutionService qmceSvc = getService(IQualityManagerConfigurationExecutionService.class);
            // A configuration value that is not a global configuration URL gives an empty result.
            if (qmceSvc.isGlobalConfigurationURL(gcConfigValue)) {
                ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(targetURLs,
                        gcConfigValue, new String[] { linkType });
                Set<String> sourceURLs = new HashSet<String>();
                // Collects the source URLs the index knows for links of this type to the target.
                for (ILinkIndexService.LinkTriple remoteLink : results.links) {
                    sourceURLs.add(remoteLink.sourceURL);
                }

                for (ILink link : links) {
                    IReference reference = link.getSourceRef();
                    // Only URI-sourced links whose URI appears in the index results are kept;
                    // item-sourced links are dropped on this path.
                    if (reference.isURIReference()) {
                        IURIReference uriReference = (IURIReference) reference;
                        String uri = uriReference.getURI().toString();
                        if (sourceURLs.contains(uri)) {
                            sourceRefs.add(link.getSourceRef());
                        }
                    }
                }
            }
        }
        return sourceRefs;
    }
}
