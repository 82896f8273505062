/*
 * Shared groundwork for the services that store test artifacts. It provides id generation,
 * authoring work-item creation, link creation, lookup and copying, content storage and cloning,
 * full-text indexing, and paged item fetching. It also builds query predicates and sort orders for
 * categories, custom attributes, team areas and links, and enforces name uniqueness. activate()
 * must run before the id generator, the two static work-item queries or the log are used, and
 * deactivate() tears all three down again. Several helpers cast this service to
 * ICategorizedService or ICustomAttributeService, so they work only in subclasses that implement
 * those interfaces. Hooks such as getQueryModelNameField, getProjectAreaQueryModel,
 * doesAnotherArtifactExistWithThisName and getCrossArtifactStateExtensions throw until a subclass
 * overrides them.
 */
package com.ibm.rqm.planning.service.internal;

import com.ibm.rqm.common.IQualityApproval;
import com.ibm.rqm.common.links.QMBacklinkUpdater;
import com.ibm.rqm.common.service.BasePagedSearchService;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.IOSLCItem;
import com.ibm.rqm.common.service.IQualityApprovalService;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.IStatefulItem;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.MultiValuedMap;
import com.ibm.rqm.common.service.util.PagedQueryUtil;
import com.ibm.rqm.deployment.model.ESignatureRecord;
import com.ibm.rqm.draft.common.IDraftItem;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.IRiskEnabledItem;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.VersionableItem;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionableItemQueryModel;
import com.ibm.rqm.planning.common.service.IArtifactNameUniquenessConfigService;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.ArtifactPriorityDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.process.FormalReviewPendingTasksEvaluator;
import com.ibm.rqm.planning.service.internal.process.FormalReviewStateEvaluator;
import com.ibm.rqm.planning.service.internal.utils.ApprovalAuditEventsInfo;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.internal.utils.AutoLockUtil;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.team.calm.foundation.server.IHttpService;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.service.IFullTextService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel;
import com.ibm.team.links.internal.links.query.BaseReferenceQueryModel;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseIntExtensionEntryQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.model.query.BaseItemQueryModel;
import com.ibm.team.repository.common.model.query.BaseMediumStringExtensionEntryQueryModel;
import com.ibm.team.repository.common.model.query.BaseStringExtensionEntryQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStateExtensions;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.internal.util.StreamUtils;
import com.ibm.team.workitem.common.model.IApprovalDescriptor;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.workflow.IWorkflowInfo;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The two query fields below are static, so every subclass instance shares them. Whichever
 * instance ran activate() last set them, and a deactivate() on any instance clears them for all.
 */
public abstract class TestArtifactCommon extends BasePagedSearchService implements ITestArtifactCommon {

	/**
	 * Takes two item-handle arguments in this order: the work item owner, then the project area.
	 * findLinkedItemHandlesByQueryDefinition passes {contributor, projectArea} in that same order.
	 */
	protected static IItemQuery ALL_AUTHORING_WORKITEMS_BY_OWNER_QUERY;		// see activate()
	/**
	 * Takes two item-handle arguments in order: the approver whose approval is still pending, then
	 * the project area.
	 */
	protected static IItemQuery ALL_WORKITEMS_WITH_PENDING_APPROVAL_BY_OWNER_QUERY;		// see activate()

	/**
	 * Work item query definition that uses a provided artifact owner and returns all work items of
	 * type authoring found in the selected project area.
	 */
	protected static IItemQuery createAllAuthoringWorkItemsByOwnerQuery() {
		BaseWorkItemQueryModel.WorkItemQueryModel queryModel = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		// The filter is owner = first argument AND type = "authoring" AND project area = second
		// argument. The argument order comes from the order of the newItemHandleArg() calls, so
		// callers must pass parameters in that order.
		query.filter(queryModel.owner()._eq(query.newItemHandleArg())._and(queryModel.workItemType()._eq("authoring"))
				._and(queryModel.projectArea()._eq(query.newItemHandleArg())));
		return query;
	}

	/**
	 * Work item query definition that uses a provided artifact approver and returns all
	 * work items found in the selected project area that are pending approval by a provided user.
	 */
	protected static IItemQuery createAllWorkItemsWithPendingApprovalByApproverQuery() {
		BaseWorkItemQueryModel.WorkItemQueryModel queryModel = BaseWorkItemQueryModel.WorkItemQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		// An approval matches only when the approver equals the first argument and its state
		// identifier is the pending state; the project area is the second argument.
		query.filter(queryModel.internalApprovals().approver()._eq(query.newItemHandleArg())._and(
				queryModel.internalApprovals().stateIdentifier()._eq(APPROVAL_PENDING_STATE))
				._and(queryModel.projectArea()._eq(query.newItemHandleArg())));
		// A work item can hold several approvals. distinct() makes each matching work item appear
		// once, even when more than one of its approvals meets the filter.
		query.distinct();
		return query;
	}

	/**
	 * Approval state identifiers as stored on work item approvals. The pending value is compared
	 * inside the approval query above.
	 */
	public static final String APPROVAL_PENDING_STATE = "com.ibm.team.workitem.approvalState.pending";
	public static final String APPROVAL_APPROVED_STATE = "com.ibm.team.workitem.approvalState.approved";
	public static final String APPROVAL_REJECTED_STATE = "com.ibm.team.workitem.approvalState.rejected";
	/**
	 * Suffix on a field or column name that points to the parent artifact's category instead of
	 * the artifact's own. getCategoryTypeForField and getCategoryField strip it, so
	 * "ComponentparentCategory" is looked up as "Component".
	 */
	public static final String PARENT_CATEGORY = "parentCategory";

	/**
	 * Iteration id that getAllTimeLinesCurrentIterationIds returns when no timeline of the project
	 * has a current iteration, so its result is never empty.
	 */
	public static final String NULL_CURRENT_ITERATION = "_aLvboG2HEeGYu71KDZqhlw";

	/**
	 * Message key that getUniquessNameContraintErrorMessage passes to LogUtils, both for the log
	 * entry and for the client-facing exception text.
	 */
	private static final String NAME_UNIQUENESS_ERROR = "NAME_UNIQUENESS_ERROR";  //$NON-NLS-1$

	/**
	 * Set from the runtime class in activate() and cleared in deactivate(), so logging helpers
	 * work only while the service is active.
	 */
	protected Log log;

	/**
	 * Created in activate() only when the concrete service implements IIdGeneratorService.
	 * computeId dereferences it without a check, so computeId needs such a service that has been
	 * activated.
	 */
	private IdGenerator g_idGenerator = null;

	/**
	 * This class never assigns it. computeSnapshotId relies on a subclass having set it
	 * beforehand.
	 */
	protected IdGenerator g_snapshotIdGenerator = null;

	protected abstract IDataQuery getMaxIdQuery();

	/**
	 * Order matters here: the superclass activates first, then the id generator, the shared
	 * queries and finally the log are built. Any code that logs is therefore usable only after
	 * this method returns.
	 */
	@Override
	protected void activate() {
		super.activate();

		// create the g_idGenerator
		if (this instanceof IIdGeneratorService) {
			IIdGeneratorService idGeneratorSvc = (IIdGeneratorService) this;
			ISingleItemQueryModel singleQM = idGeneratorSvc.getISingleItemQueryModel();
			g_idGenerator = new IdGenerator(idGeneratorSvc.getCacheService(), singleQM, "id"); //$NON-NLS-1$
		}

		ALL_AUTHORING_WORKITEMS_BY_OWNER_QUERY = createAllAuthoringWorkItemsByOwnerQuery();
		ALL_WORKITEMS_WITH_PENDING_APPROVAL_BY_OWNER_QUERY = createAllWorkItemsWithPendingApprovalByApproverQuery();

		log = LogFactory.getLog(getClass());
	}

	@Override
	protected void deactivate() {
		// Destroys the generator and nulls the shared queries and the log before the superclass
		// deactivates. After this, computeId, findLinkedItemsByWorkItemOwner and the logging paths
		// cannot be used until activate() runs again.
		if (g_idGenerator != null) {
			g_idGenerator.destroy();
			g_idGenerator = null;
		}
		ALL_AUTHORING_WORKITEMS_BY_OWNER_QUERY = null;
		ALL_WORKITEMS_WITH_PENDING_APPROVAL_BY_OWNER_QUERY = null;
		log = null;
		super.deactivate();
	}

	public int computeId() throws TeamRepositoryException {
		// Asks the generator for the next numeric id, giving it the query service so it can
		// consult the stored data.
		return g_idGenerator.getNextId((IQueryService)getService(IQueryService.class));
	}

	public int computeSnapshotId() throws TeamRepositoryException {
		// Same as computeId but uses the snapshot generator, which a subclass must have assigned.
		return g_snapshotIdGenerator.getNextId((IQueryService)getService(IQueryService.class));
	}

	protected List<Number> toList(IDataQueryPage page) {
		List<Number> list = new ArrayList<Number>();
		// Reads column 0 of every row and stores a null cell as 0. For example, rows holding 5,
		// null and 7 produce [5, 0, 7], so the list length always equals the page size.
		for (int i = 0; i < page.getSize(); i++) {
			Number n = (Number) page.getRow(i).getObject(0);
			list.add(n != null? n: new Integer(0));
		}
		return list;
	}

	/**
	 * Returns the first instance of project area found in the repository with a name equal to
	 * <code>projectAreaName</code>
	 */
	protected IProjectArea getProjectAreaByName(String projectAreaName) throws TeamRepositoryException {
		// A null name skips the query and returns null. Otherwise the query asks for a page of one
		// result, and the first matching project area is fetched in full; with no match the method
		// returns null.
		if (projectAreaName != null) {
			// OK, find the appropriate project area
			BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;

			IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			query.filter(model.name()._eq(query.newStringArg()));

			IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(query, new Object[] {projectAreaName}, 1);

			List<IItemHandle> itemHandles = page.getItemHandles();
			if (itemHandles.size() > 0) {
				return (IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(itemHandles.get(0), null);
			}
		}
		return null;
	}

	/**
	 * Creates a link based on the supplied link type ID, from the work item <code>workItem</code>
	 * to <code>handle</code>.
	 */
	public void createLink(String linkTypeId, IItemHandle handle, IWorkItem workItem, String comment) throws TeamRepositoryException {
		assert linkTypeId!=null;
		assert workItem!=null;

		// The work item is the source and the given handle the target; the comment travels on the
		// target reference. The link is saved inside the current transaction, and only then is
		// generateWorkItemEvent called.
		IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(workItem);
		IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(handle, comment);
		ILink link = ILinkFactory.INSTANCE.createLink(linkTypeId, source, target);

		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		linkService.saveAuditableLinkInTxn(link);

		generateWorkItemEvent(handle, workItem);
	}
	/**
	 * Empty by default; subclasses override it to react after createLink has saved a link from a
	 * work item.
	 */
	protected void generateWorkItemEvent(IItemHandle handle, IWorkItem workItem) throws TeamRepositoryException{}

	/**
	 * Returning null means the artifact has no parent category. getCategoryTypeForField and
	 * getCategoryField test for null before using the parent variants.
	 */
	public IColumnMappingService.ArtifactType getParentCategoryArtifactType(){
		return null;
	}

	/**
	 * Pairs with getParentCategoryArtifactType; getCategoryField passes this model to the column
	 * mapping service when resolving a parent-category column.
	 */
	public ISingleItemQueryModel getParentCateogryQueryModel(){
		return null;
	}

	/**
	 * Create a link of link type <code>linkTypeId</code> between
	 * <code>srcHandle</code> and <code>targetHandle</code>.
	 */
	public void createAuditableLink(String linkTypeId, IItemHandle srcHandle, IItemHandle targetHandle) throws TeamRepositoryException {
		assert linkTypeId!=null;
		assert srcHandle!=null;
		assert targetHandle!=null;

		// Both ends are plain item references with no comment, and the link is saved inside the
		// current transaction.
		IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(srcHandle);
		IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(targetHandle);
		ILink link = ILinkFactory.INSTANCE.createLink(linkTypeId, source, target);

		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		linkService.saveAuditableLinkInTxn(link);
	}

	public void createAuditableLink(String linkTypeId, IReference sourceReference, IItemHandle targetHandle) throws TeamRepositoryException {
		assert linkTypeId!=null;
		assert targetHandle!=null;
		assert sourceReference!=null;

		// Unlike the overload above, references come from the link service library's factory
		// rather than the static factory. The asserts only run when assertions are enabled, so a
		// null reference may still reach the code.
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
		IReferenceFactory factory = linkServiceLibrary.referenceFactory();

		IItemReference target = factory.createReferenceToItem(targetHandle);

		IReference source = null;
		// Recreate item references from the resolved handle; other references are used as they are
		if (sourceReference != null && sourceReference.isItemReference()) {
			// An item reference is rebuilt from its resolved handle; a URI or other reference is
			// reused as is. cloneLinks relies on this to copy incoming links whose sources are not
			// repository items.
			IItemHandle sourceHandle = (IItemHandle) sourceReference.resolve();
			source = factory.createReferenceToItem(sourceHandle);
		} else {
			source = sourceReference;
		}
		ILink link = ILinkFactory.INSTANCE.createLink(linkTypeId, source, target);

		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		linkService.saveAuditableLinkInTxn(link);
	}

	/**
	 * Creates a new authoring work item in a specific project area, as specified in
	 * <code>data.projectAreaName</code>.
	 */
	public IWorkItem createWorkItem(String summary, String description, String section, WorkItemData data) throws TeamRepositoryException {
		assert data.projectAreaName!=null;

		// OK, find the project area
		IProjectArea area = getProjectAreaByName(data.projectAreaName);

		IWorkItemServer workItemService = (IWorkItemServer)getService(IWorkItemServer.class);
		IWorkItemType workItemType = workItemService.findWorkItemType(area, "authoring", null); //$NON-NLS-1$
		IWorkItem workItem = workItemService.createWorkItem2(workItemType);
		// A summary in data wins over the summary parameter. Both texts are escaped as plain text
		// into XML strings.
		workItem.setHTMLSummary(XMLString.createFromPlainText(data.summary != null ? data.summary : summary));
		workItem.setHTMLDescription(XMLString.createFromPlainText(description));
		// With no owner in data, the authenticated contributor owns the new work item. A due date
		// is set only when one is given.
		workItem.setOwner(data.owner != null ? data.owner : getAuthenticatedContributor());
		if (data.dueDate != null) {
			workItem.setDueDate(data.dueDate);
		}

		// getAttribute creates this section attribute as a small string when the project area
		// lacks it, so the setValue call below always has an attribute to write to.
		IAttribute sectionAttribute = getAttribute(area, "com.ibm.team.workitem.workItemType.authoring.section");
		workItem.addCustomAttribute(sectionAttribute);
		workItem.setValue(sectionAttribute, section);


		// The category is the one named after the project area, created on first use by
		// getDefaultCategory. The work item is saved before it is returned.
		workItem.setCategory(getDefaultCategory(area, workItemService));
		workItemService.saveWorkItem2(workItem, null, null);

		return workItem;
	}

	public void autoLockIfNecessary(IProcessArea processArea, IManagedItem item, String originalState, String newState, EStructuralFeature lockedFeature) throws TeamRepositoryException {
		// Delegates to AutoLockUtil together with the process server service. The original and new
		// state values let it decide whether the state change should lock the given feature.
		AutoLockUtil.autoLockIfNecessary(processArea, (IProcessServerService) getService(IProcessServerService.class), item, originalState, newState, lockedFeature);
	}

	protected IAttribute getAttribute(IProjectAreaHandle area, String attributeId) throws TeamRepositoryException {
		// Looks the attribute up by id in the project area; if it is missing, creates it with type
		// "smallString", using the id as its display name as well.
		IWorkItemServer workItemService = (IWorkItemServer)getService(IWorkItemServer.class);
		IAttribute attribute = workItemService.findAttribute(area, attributeId, null);
		if (attribute == null) {
			attribute = workItemService.createAttribute(area, attributeId, "smallString", attributeId, null); //$NON-NLS-1$
		}
		return attribute;
	}

	public static ICategory getDefaultCategory(IProjectArea area, IWorkItemServer workItemService) throws TeamRepositoryException {
		ICategory category;
		// Scans the categories of the default profile for one whose name equals the project area
		// name. For an area "Alpha" that has categories "Alpha" and "Beta", it returns "Alpha".
		// Only when none matches is a new category with that name created and saved.
		List<ICategory> categories = workItemService.findCategories(area, ICategory.DEFAULT_PROFILE, null);
		for (ICategory cat : categories) {
			if (cat.getName().equals(area.getName())) {
				return cat;
			}
		}

		category = workItemService.createCategory(area, area.getName(), null);
		workItemService.saveCategory(category, null);
		return category;
	}

	/**
	 * Create an IContent of the expected content-type and char-encoding.
	 * <p>
	 * XHTML content types are stored through the mapping content service, without changing <code>content</code>.
	 */
	protected IContent createIContentObject(String content, String contentType) throws TeamRepositoryException {
		// A null content type falls back to plain text. The text is then encoded as UTF-8 bytes.
		if (contentType == null) {
			// When no content-type is specified, default it to plain-text
			contentType = "text/plain";  //$NON-NLS-1$
		}
		try {
			InputStream inputStream = new ByteArrayInputStream(content.getBytes("UTF-8"));  //$NON-NLS-1$
			// Computing the hash reads the stream to the end. reset() rewinds the
			// ByteArrayInputStream to its start (its default mark is 0), so the store call below
			// reads every byte again.
			HashCode hashCode = HashCode.createHashCode(inputStream);
			inputStream.reset();
			// XHTML goes through the mapping content service, everything else through
			// IContentService. The length passed is the UTF-8 byte count, not the character count;
			// "é" counts as 2. A null predecessor id makes it new content.
			if(CommonUtils.isXHTMLContentType(contentType)) {
				return ((IMappingContentService)getService(IMappingContentService.class)).storeContent(inputStream,
						content.getBytes("UTF-8").length, contentType, "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, null, hashCode); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			} else {
				return ((IContentService)getService(IContentService.class)).storeContent3(contentType, "UTF-8",
						LineDelimiter.LINE_DELIMITER_NONE, inputStream, content.getBytes("UTF-8").length, null, hashCode); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			}
		} catch (IOException i) {
			throw new TeamRepositoryException(i);
		}
	}

	/**
	 * Save the specified predecessor content with new content.
	 * <p>
	 * XHTML content types are stored through the mapping content service, without changing <code>content</code>.
	 */
	protected IContent createIContentObject(String content, IContent predecessorContent) throws TeamRepositoryException {
		try {
			// The predecessor supplies encoding, content type, line delimiter and content id. The
			// new bytes are therefore stored as a successor of that content, in the same format.
			InputStream inputStream = new ByteArrayInputStream(content.getBytes(predecessorContent.getCharacterEncoding()));
			HashCode hashCode = HashCode.createHashCode(inputStream);
			// Rewinds after hashing for the same reason as the overload above. The byte length is
			// computed again in the predecessor's encoding.
			inputStream.reset();
			if(CommonUtils.isXHTMLContentType(predecessorContent.getContentType())) {
				return ((IMappingContentService)getService(IMappingContentService.class)).storeContent(inputStream,
						content.getBytes(predecessorContent.getCharacterEncoding()).length, predecessorContent.getContentType(),
						predecessorContent.getCharacterEncoding(), predecessorContent.getLineDelimiter(), predecessorContent.getContentId(), hashCode);
			} else {
				return ((IContentService)getService(IContentService.class)).storeContent3(predecessorContent.getContentType(),
						predecessorContent.getCharacterEncoding(), predecessorContent.getLineDelimiter(), inputStream,
						content.getBytes(predecessorContent.getCharacterEncoding()).length, predecessorContent.getContentId(), hashCode);
			}
		} catch (IOException i) {
			throw new TeamRepositoryException(i);
		}
	}

	protected IContributorHandle getDefaultOwner() {
		// Builds an unfetched contributor handle around the work item model's null contributor id.
		// It is a placeholder owner, not a real user.
		return (IContributorHandle) com.ibm.team.repository.common.IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
	}

	protected void index(IInformationArtifact artifact) throws TeamRepositoryException {
		// Wraps the single artifact in a list because the full-text service indexes collections,
		// and runs the indexing inside a transaction.
		final List<IInformationArtifact> list = new ArrayList<IInformationArtifact>();
		list.add(artifact);

		ITransactionService xSvc = (ITransactionService)getService(ITransactionService.class);
		xSvc.runInTransaction(true, new ITransactionRunnable<Object>() {
			@Override
			public Object run() throws TeamRepositoryException {
				((IFullTextService)getService(IFullTextService.class)).index(list, true);
				return null;
			}

		});
	}

	protected void indexAsync(IInformationArtifact artifact) throws TeamRepositoryException {
		ITransactionService xSvc = (ITransactionService)getService(ITransactionService.class);
		final IInformationArtifact finalArtifact = artifact;
		// Indexing does not run here. The transaction only queues the named deployment task to run
		// after the current outermost transaction, passing the artifact wrapped as an asynchronous
		// parameter.
		xSvc.runInTransaction(true, new ITransactionRunnable<Object>() {
			@Override
			public Object run() throws TeamRepositoryException {
				ITransactionService ixSvc = (ITransactionService)getService(ITransactionService.class);
				ixSvc.executeTaskAfterCurrentOutermostTransaction("com.ibm.rqm.process.deployment", "InformationArtifactCreationTask", //$NON-NLS-1$ //$NON-NLS-2$
						new EObject[] { (EObject) CommonUtils.createAsyncParam(finalArtifact) });
				return null;
			}
		});
	}

	/*
	 * Ensure that all items referenced in paged query are returned.
	 */
	public List<IItem> getAllItemsForPages(IItemQueryPage page) throws TeamRepositoryException {
		// Fetches complete items for every page of the query result.
		return getAllItemsForPages(page, IRepositoryItemService.COMPLETE);
	}

	/*
	 * Ensure that all items referenced in paged query are returned.  Return specified properties of items.
	 */
	protected List<IItem> getAllItemsForPages(IItemQueryPage page, String[] property) throws TeamRepositoryException {

		// The list is pre-sized to the total result size reported by the first page.
		List<IItem> results = new ArrayList<IItem>(page.getResultSize());

		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IQueryService qSvc = (IQueryService) getService(IQueryService.class); // Get next page.

		while (true) {
			// Items are fetched one page at a time. Null entries in the fetch result are dropped,
			// so the returned list can be shorter than the number of handles.
			IItem[] items = rSvc.fetchItems(page.handlesAsArray(), property);
			for (IItem item : items) {
				if (item != null) {
					results.add(item);
				}
			}
			if (!page.hasNext()) {
				break; // Done with all fetches.
			}
			// Get the next page.
			page = (IItemQueryPage)qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
		return results;
	}
	/*
	 * Ensure that item handles referenced in paged query are all returned.
	 */
	public List<IItemHandle> getAllItemHandlesForPages(IItemQueryPage page) throws TeamRepositoryException {

		IQueryService qSvc = (IQueryService) getService(IQueryService.class); // for getting next page.

		// Same page walk as getAllItemsForPages, but it only collects handles and fetches no
		// items.
		List<IItemHandle> results = new ArrayList<IItemHandle>(page.getResultSize());

		while (true) {
			List<IItemHandle> handles = page.getItemHandles();
			results.addAll(handles);
			if (!page.hasNext()) {
				break; // Done with all fetches.
			}
			// Get the next page.
			page = (IItemQueryPage)qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
		}
		return results;
	}

	//Method to fetch items in bulk when handles number is high
	protected IItem[] fetchItemsBulk(IItemHandle[] handles) throws TeamRepositoryException {
		// Fetches complete items.
		return fetchItemsBulk(handles, IRepositoryItemService.COMPLETE);
	}

	//Method to fetch items in bulk when handles number is high, add properties argument
	protected IItem[] fetchItemsBulk(IItemHandle[] handles, String[] properties) throws TeamRepositoryException {
		// Handles are fetched in chunks of at most 2048. For 5000 handles the chunks are [0,2048),
		// [2048,4096) and [4096,5000), three fetch calls in all. A null property list means
		// complete items.
		final int BULK_SIZE = 2048;
		properties = properties != null ? properties : IRepositoryItemService.COMPLETE;
		// fetch the items in chunks of BULK_SIZE handles
		List<IItem> itemList = new ArrayList<IItem>();
		IRepositoryItemService rpSrv = (IRepositoryItemService)getService(IRepositoryItemService.class);

		List<IItemHandle> handleList = Arrays.asList(handles);
			for (int cursor=0; cursor < handles.length; cursor = cursor + BULK_SIZE) {
				//to fetch 2048 items if exists else fetch remaining items
				int toIndex = (cursor+BULK_SIZE) > handles.length? handles.length : (cursor + BULK_SIZE);
				IItemHandle[] handleChunk = handleList.subList(cursor, toIndex).toArray(new IItemHandle[toIndex-cursor]);
				// Fetch results are appended in chunk order, so the returned array lines up index
				// by index with the input handles.
				itemList.addAll(Arrays.asList(rpSrv.fetchItems(handleChunk, properties)));
			}
		return itemList.toArray(new IItem[itemList.size()]);
	}

	public IQueryService getQueryService() {
		return (IQueryService) getService(IQueryService.class);
	}

	/**
	 * This method fill details of newly Snapshot
	 *
	 * @param snapshot
	 * @param name
	 * @param description
	 * @param origin
	 * @param stateId
	 * @param fromVersionable
	 */
	protected void setSnapshotDetails(IVersionableItem snapshot, UUID stateId, String name, String description, IVersionableItem origin, IVersionableItem fromVersionable) {
		// The cast requires the concrete VersionableItem model class. The copy provenance comes
		// from fromVersionable, not from origin, so the snapshot keeps the lineage of the version
		// it was taken from.
		VersionableItem item = (VersionableItem) snapshot;
		item.setVersionStateId(stateId);
		item.setName(name);
		item.setDescription(description);
		item.setOriginItem(origin);
		item.setCopiedFrom(fromVersionable.getCopiedFrom());
		item.setCopiedRoot(fromVersionable.getCopiedRoot());
	}

	/**
	 * validates existing item's state information and sets it to the initial state when it is missing
	 *
	 * @param item
	 *            : test artifact item
	 * @param processAreaHandle
	 *            : used to get initial state data from state transition info
	 * @param wkfSvc
	 *            : workflow-service for using state information parser.
	 * @throws TeamRepositoryException
	 */
	protected final void validateState(IStatefulItem item, IProjectAreaHandle processAreaHandle, IWorkflowService wkfSvc, String workflowType)
			throws TeamRepositoryException {

		// Initial state check.
		String state = item.getState();
		// Only a null or whitespace-only state is replaced. Any existing state is kept as it is,
		// even if the workflow does not know it.
		boolean createState = state == null || state.trim().length() == 0;
		if (createState) {
			// The initial state comes from the workflow configuration of the given process area
			// for the given workflow type.
			StateInfo initialState = wkfSvc.getInitialStateInfo(processAreaHandle, workflowType);
			item.setState(initialState.getId());
		}
	}

	/**
	 *
	 * @param itemType
	 *            : TestCase/TestPlan , state-type dependent on item-type.
	 * @param itemId
	 * @param stateId
	 * @return IItemHandle to specific type of item set in state based on data sent
	 *         by request, or null if either id is missing.
	 */
	protected IItemHandle getStateHandle(IItemType itemType, String itemId, String stateId) {
		UUID _itemId;
		UUID _stateId;

		// Both ids must be non-null and non-empty. Otherwise the method returns null rather than a
		// handle to the current state.
		if ((itemId != null && itemId.length() != 0) && (stateId != null && stateId.length() != 0)) {
			_itemId = UUID.valueOf(itemId);
			_stateId = UUID.valueOf(stateId);
			return itemType.createItemHandle(_itemId, _stateId);
		} else {
			return null;
		}
	}

	/**
	 * Finds a <code>type</code> of links to or from the given <code>handle</code>.
	 */
	public Collection<ILink> findLinks(IItemHandle item, ILinkType linkType, EndpointType findBy) throws TeamRepositoryException {
		// Merges links already committed with link changes made earlier in the current
		// transaction, which the repository reports separately.
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IReference reference = linkServiceLibrary.referenceFactory().createReferenceToItem(item);

		// We'll only need to call this once to walk through all residual results.
		ILinkCollection allLinks = null;
		// TARGET searches links pointing at the item and SOURCE links starting from it. Any other
		// value, including null and ALL, searches both directions.
		if (findBy == EndpointType.TARGET) {
			allLinks = linkServiceLibrary.findLinksByTarget(reference).getAllLinksFromHereOn();
		} else if (findBy == EndpointType.SOURCE) {
			allLinks = linkServiceLibrary.findLinksBySource(reference).getAllLinksFromHereOn();
		} else {
			allLinks = linkServiceLibrary.findLinks(reference).getAllLinksFromHereOn();
		}
		Collection<ILink> allLinksCollection = allLinks;

		// Only a non-empty result is narrowed to the requested link type id. A null or empty
		// result becomes an empty set so the merge below can add to it.
		if (allLinks != null && allLinks.size() > 0) {
			if (linkType != null) {
				// Find all links from the current item to the target one of the given type only
				allLinksCollection = allLinks.getLinksById(linkType.getLinkTypeId());
			}
		} else {
			allLinksCollection = new HashSet<ILink>();
		}
		// Copied into a mutable set because the collection from the link service is changed below.
		Set<ILink> mutableAllLinks = new HashSet<ILink>(allLinksCollection);

		// Walk across any transaction local link changes that may be additive.
		List<IItemHandle> linksSaved = new ArrayList<IItemHandle>();
		List<IItemHandle> linksDeleted = new ArrayList<IItemHandle>();
		// Collects handles of links saved and deleted in the current transaction so the committed
		// result can be adjusted to match.
		rSvc.itemsModifiedInTxn(ILink.ITEM_TYPE, linksSaved, linksDeleted);

		for (IItemHandle linkItem : linksDeleted) {
			mutableAllLinks.remove(linkItem);
		}

		// Each link saved in this transaction is fetched in full. It is added when its type
		// matches (or no type is given) and the requested end is an item reference whose item id
		// equals the searched item's id. Links saved earlier in the same transaction are therefore
		// included.
		for (IItemHandle linkItem : linksSaved) {
			ILinkHandle linkHandle = (ILinkHandle) linkItem;
			ILink link = (ILink) rSvc.fetchItem(linkHandle, IRepositoryItemService.COMPLETE);
			// If we are matching the given link type
			if (linkType == null || link.getLinkType().equals(linkType)) {
				// Check if the target link is the item that we look after
				if (findBy == EndpointType.TARGET || findBy == EndpointType.ALL) {
					if (link.getTargetRef().isItemReference()) {
						IItemReference itemRef = (IItemReference) link.getTargetRef();
						if (itemRef.getReferencedItem().getItemId().equals(item.getItemId())) {
							mutableAllLinks.add(link);
						}
					}
				}

				// Check if the source link is the item that we look after
				if (findBy == EndpointType.SOURCE || findBy == EndpointType.ALL) {
					if (link.getSourceRef().isItemReference()) {
						IItemReference itemRef = (IItemReference) link.getSourceRef();
						if (itemRef.getReferencedItem().getItemId().equals(item.getItemId())) {
							mutableAllLinks.add(link);
						}
					}
				}
			}
		}
		return mutableAllLinks;
	}

	private IReference[] getReferences(ILinkServiceLibrary linkServiceLibrary, IItemHandle[] items) {
		// Builds one item reference per handle, in input order, for the bulk link queries.
		IReferenceFactory refFactory = linkServiceLibrary.referenceFactory();
		IReference[] references = new IReference[items.length];

		for (int i = 0; i < items.length; i++) {
			references[i] = refFactory.createReferenceToItem(items[i]);
		}

		return references;
	}

	/**
	 * Find the requested links for the input array of items.
	 */
	protected Collection<ILink> findLinks(IItemHandle[] items, ILinkType linkType, EndpointType findBy) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);

		// Create references for all the items given as parameters
		IReference[] references = getReferences(linkServiceLibrary, items);

		// The link type is dereferenced without a check, so this overload needs a non-null type.
		// Only TARGET and SOURCE are served; any other endpoint value leaves the result null.
		String[] linkIds = new String[] { linkType.getLinkTypeId() };

		ILinkCollection allLinks = null;
		if (findBy == EndpointType.TARGET) {
			allLinks = linkServiceLibrary.findLinksByTarget(linkIds, references).getAllLinksFromHereOn();
		}
		else if (findBy == EndpointType.SOURCE) {
			allLinks = linkServiceLibrary.findLinksBySource(linkIds, references).getAllLinksFromHereOn();
		}

		return allLinks;
	}

	/**
	 * Find all links of the given type for the given reference.
	 *
	 * @param linkType
	 *            The link type.
	 * @param reference
	 *            The reference to the planning item.
	 * @return Page of {@link ILink}s.
	 * @throws TeamRepositoryException
	 */
	public ILinkQueryPage findLinksToWI(String linkType, IReference reference) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		// Returns the first page only; the caller must page through the rest itself.
		return linkServiceLibrary.findLinks(linkType, reference);
	}


	protected List<IItemHandle> getMyPendingApprovalLinkedItems(IItemType itemType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IContributorHandle me = getAuthenticatedContributor();
		// Both evaluators share the repository item and query services. The pending-tasks
		// evaluator asks the state evaluator about review state and lists the artifacts of the
		// given type awaiting the current user's review.
		FormalReviewStateEvaluator stateEvaluator = new FormalReviewStateEvaluator((IRepositoryItemService) getService(IRepositoryItemService.class), (IQueryService) getService(IQueryService.class));
		FormalReviewPendingTasksEvaluator pendingTasksEvaluator =
				new FormalReviewPendingTasksEvaluator((IRepositoryItemService) getService(IRepositoryItemService.class), (IQueryService) getService(IQueryService.class), stateEvaluator);
		return pendingTasksEvaluator.getListOfArtifactsWithPendingReviewsByItemType(me, itemType, projectArea);
	}

	protected List<IItemHandle> findLinkedItemsByWorkItemOwner(IContributorHandle contributor, String linkType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		// Runs the static authoring-by-owner query, so activate() must have run. It returns the
		// link targets of all matching work items, flattened from the multimap.
		return findLinkedItemHandlesByQueryDefinition(contributor, linkType, ALL_AUTHORING_WORKITEMS_BY_OWNER_QUERY, projectArea).values();
	}

	private MultiValuedMap findLinkedItemHandlesByQueryDefinition(IContributorHandle contributor, String linkType, IItemQuery queryDefinition, IProjectAreaHandle projectArea)
			throws TeamRepositoryException {

		// The parameter order {contributor, projectArea} matches the order of the two handle
		// arguments in the query definitions built above.
		IItemQueryPage page = getQueryService().queryItems(queryDefinition, new Object[] {contributor, projectArea}, Integer.MAX_VALUE);

		// Walks every result page so that no owned work item is missed.
		List<IItemHandle> wiResults = getAllItemHandlesForPages(page);

		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);

		// Holds a multimap of <LinkedWorkItemHandle>:<LinkTargetHandle>.
		MultiValuedMap itemList = new MultiValuedMap();

		// For each work item, get all the links of the given type and gather their targets.
		for (IItemHandle wi : wiResults) {
			IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(wi);
			// Only outgoing links of the given type are searched, and all of their pages are
			// loaded at once.
			ILinkQueryPage resultPage = linkServiceLibrary.findLinksBySource(linkType, source);

			// Retrieve all pages at once into the current ILinkCollection.
			ILinkCollection links = resultPage.getAllLinksFromHereOn();
			for (ILink link : links) {
				// The resolved target is stored under its work item, so one work item can map to
				// several targets.
				itemList.put(wi, link.getTargetRef().resolve());
			}
		}
		return itemList;
	}

	protected void deleteAuditableLinks(IItemHandle itemHandle) throws TeamRepositoryException {
		// Null type and null endpoint make findLinks return every link touching the item in either
		// direction, including links saved in this transaction.
		deleteAuditableLinks(itemHandle, null, null);
	}

	public void deleteAuditableLinks(IItemHandle itemHandle, ILinkType linkType, EndpointType findBy) throws TeamRepositoryException {

		// Deletes whatever findLinks returns, so links created earlier in the same transaction are
		// removed as well.
		Collection<ILink> linksResult = findLinks(itemHandle, linkType, findBy);

		ILink[] links = linksResult.toArray(new ILink[linksResult.size()]);
		((ILinkService) getService(ILinkService.class)).deleteAuditableLinks(links);
	}

	public void deleteAuditableLink(IItemHandle source, IItemHandle target, ILinkType linkType) throws TeamRepositoryException {
		// Searches incoming links of the type on the target and deletes the first one whose source
		// item id equals the given source. At most one link is removed, even if duplicates exist.
		Collection<ILink> linksResult = findLinks(target, linkType, EndpointType.TARGET);
		ILink[] links = linksResult.toArray(new ILink[linksResult.size()]);
		for (int i = 0; i < links.length; i++) {
			// The cast assumes the link's source is an item reference.
			IItemHandle resolve = (IItemHandle)links[i].getSourceRef().resolve();
			if(source.getItemId().getUuidValue().equals(resolve.getItemId().getUuidValue())) {
				((ILinkService) getService(ILinkService.class)).deleteAuditableLink(links[i]);
				break;
			}
		}
	}

	protected <T extends IItem> void relinkSnapshotAsSource(T head, T snapshot, String comment, String linkType) throws TeamRepositoryException {
		// Finds the head's outgoing links of the given type. Each is recreated with the snapshot
		// as source, carrying the comment, and pointing to the same target. The head's own links
		// stay in place.
		IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(head);
		ILink[] links = (ILink[]) ((ILinkService) getService(ILinkService.class)).findAuditableLinksByNamesBySource(new String[] {linkType}, source);

		// Add old links as new links on the snapshot
		List<ILink> newLinks = new ArrayList<ILink>();
		for (ILink link : links) {
			IReference reference = link.getTargetRef();
			source = IReferenceFactory.INSTANCE.createReferenceToItem(snapshot, comment);
			ILink newLink = ILinkFactory.INSTANCE.createLink(linkType, source, reference);
			newLinks.add(newLink);
		}
		((ILinkService) getService(ILinkService.class)).saveAuditableLinks(newLinks.toArray(new ILink[newLinks.size()]));
	}

	protected <T extends IItem> void relinkSnapshotAsTarget(T head, T snapshot, String comment, String linkType) throws TeamRepositoryException {
		// Mirror of relinkSnapshotAsSource for incoming links: each source that pointed at the
		// head also points at the snapshot afterwards.
		IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(head);

		ILink[] links = (ILink[]) ((ILinkService) getService(ILinkService.class)).findAuditableLinksByNamesByTarget(new String[] {linkType}, target);

		// Add old links as new links on the snapshot
		List<ILink> newLinks = new ArrayList<ILink>();
		for (ILink link : links) {
			IReference reference = link.getSourceRef();
			target = IReferenceFactory.INSTANCE.createReferenceToItem(snapshot, comment);
			ILink newLink = ILinkFactory.INSTANCE.createLink(linkType, reference, target);
			newLinks.add(newLink);
		}
		((ILinkService) getService(ILinkService.class)).saveAuditableLinks(newLinks.toArray(new ILink[newLinks.size()]));
	}

	public static void resolveReviewWorkItem(AbstractService service, IItem workingCopy, String linkTypeStr) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService)service.getService(ILinkService.class);
		IRepositoryItemService repoService = (IRepositoryItemService)service.getService(IRepositoryItemService.class);
		IWorkItemServer workItemServer = (IWorkItemServer)service.getService(IWorkItemServer.class);
		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		// Loads every link pointing at the working copy, across all pages. With none, the method
		// returns before resolving the link type.
		ILinkCollection allLinks = linkServiceLibrary.findLinksByTarget(linkServiceLibrary.referenceFactory().createReferenceToItem(workingCopy)).getAllLinksFromHereOn();
		if((allLinks == null || allLinks.size() <= 0)) {
			return;
		}
		ILinkType linkType = ILinkTypeRegistry.INSTANCE.getLinkType(linkTypeStr);
        // Narrows the links to the named link type and copies them, because links can be deleted
        // while the loop runs.
        ArrayList<ILink> iLinkList = new ArrayList<ILink>(allLinks.getLinksById(linkType.getLinkTypeId()));
        IWorkItemHandle workItemHandle = null;
        for (ILink newLink : iLinkList) {
            workItemHandle = (IWorkItemHandle)newLink.getSourceRef().resolve();
            try {
                // A working copy of each source work item is fetched so it can be modified and
                // saved.
                IWorkItem workItem = (IWorkItem)repoService.fetchItem(workItemHandle, null).getWorkingCopy();
                // Work items whose state identifier is "review.s3" are left alone. Every other one
                // has the due dates on its approvals cleared and is saved with the resolve action.
                if (!workItem.getState2().getStringIdentifier().equals("review.s3")) {
                List<IApprovalDescriptor> descriptors = workItem.getApprovals().getDescriptors();
                for (IApprovalDescriptor descriptor : descriptors) {
                    if (descriptor.getDueDate() != null) {
                    descriptor.setDueDate(null);
                    }
                }
                workItemServer.saveWorkItem2(workItem, null, "com.ibm.team.workitem.eclipseWayWorkflow.action.resolve");
                }
            } catch (ItemNotFoundException e) {
                linkServiceLibrary.deleteLink(newLink);
            }
        }
	}

	protected IItemHandle findIn(IItemHandle[] handles, IItemHandle handle) {
		// Matches on item id only, so the returned element may carry a different state id than the
		// handle passed in. Returns null when no element matches.
		for (int i = 0; i < handles.length; i++) {
			if(handle.getItemId().equals(handles[i].getItemId())) {
				return handles[i];
			}
		}
		return null;
	}

	protected boolean containsHandle(IItemHandle[] handles, IItemHandle handle) {
		// Like findIn but returns only whether a match exists; state ids are ignored.
		for (IItemHandle h : handles) {
			if(h.getItemId().equals(handle.getItemId())) {
				return true;
			}
		}
		return false;
	}

	protected boolean containsHandle(List<IItemHandle> handles, IItemHandle handle) {
		// List variant of the check above, with the same item-id comparison.
		for (IItemHandle h : handles) {
			if(h.getItemId().equals(handle.getItemId())) {
				return true;
			}
		}
		return false;
	}

    public Integer[] getAllNotClosedWorkItems(IItemHandle handle, String linkType) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);

		ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		IReference reference = linkServiceLibrary.referenceFactory().createReferenceToItem(handle);
		// Searches links of the type that point at the handle and loads all their pages.
		ILinkQueryPage queryPage = linkServiceLibrary.findLinksByTarget(linkType, reference);

		// Gather all the items on the page
		HashSet<Integer> result = new HashSet<Integer>();

		Collection<ILink> planLinks = queryPage.getAllLinksFromHereOn();

		for (ILink link : planLinks) {
			// Each source is resolved to a work item, fetched, and its workflow looked up to
			// classify the current state.
			IWorkItemHandle wiHandle = (IWorkItemHandle)link.getSourceRef().resolve();
			IWorkItem wi = (IWorkItem)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(wiHandle, null);
			IWorkflowInfo info = ((IWorkItemServer)getService(IWorkItemServer.class)).findWorkflowInfo(wi, null);
			info.getStateGroup(wi.getState2());
			// Keeps only authoring work items whose state group differs from 2. The set removes
			// duplicate ids when several links come from one work item.
			if (wi.getWorkItemType().equals("authoring") && info.getStateGroup(wi.getState2()) != 2) {
				result.add(wi.getId());
			}
		}
		return result.toArray(new Integer[result.size()]);
	}

    public String[] getAllNotClosedWorkItems2(IItemHandle handle, String linkType) throws TeamRepositoryException {
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		// Gather all the items on the page
		HashSet<String> result = new HashSet<String>();
		// Collects the distinct source URIs of the links. Because isReferencedWiNotClosed accepts
		// every reference, the result holds every distinct URI.
		IURIReference[] uriReferences = getRelatedWorkItemReferences(handle, linkType, linkService);

		for (IURIReference wiReference : uriReferences) {
			if (isReferencedWiNotClosed(wiReference)) {
				result.add(wiReference.getURI().toString());
			}
		}
		return result.toArray(new String[result.size()]);
	}

	private boolean isReferencedWiNotClosed(IURIReference wiReference) {
		// Referenced work items are currently always treated as not closed.
		return true;
	}

	public static IURIReference[] getRelatedWorkItemReferences(IItemHandle handle, String linkType, ILinkService linkService) throws TeamRepositoryException {
		 ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
		 IReference reference = linkServiceLibrary.referenceFactory().createReferenceToItem(handle);
		 // Every source reference is cast to IURIReference, so the links of this type must have
		 // URI sources; any other kind makes the cast throw.
		 ILinkQueryPage queryPage = linkServiceLibrary.findLinksByTarget(linkType, reference);

		 // A set, so several links from the same source contribute one entry.
		 Set<IURIReference> wiReferences = new HashSet<IURIReference>();
		 Collection<ILink> planLinks = queryPage.getAllLinksFromHereOn();
		 for (ILink link : planLinks) {
			 IURIReference wiReference = (IURIReference)link.getSourceRef();
			 wiReferences.add(wiReference);
		 }
		 return wiReferences.toArray(new IURIReference[wiReferences.size()]);
	}

	public static IPredicate addPredicateWithComparator(IQuery searchQuery, ArrayList<Object> queryParamList, INumericField field, String comparator, long value, String comparatorName) throws TeamRepositoryException {
		IPredicate predicate = null;
		// Every recognised comparator adds one long query argument and appends the value to
		// queryParamList in the same step, keeping arguments and parameters aligned. For example,
		// ">=" with 5 gives field >= ? and adds 5.
		switch (NumericComparator.fromOperator(comparator)) {
		case EQUAL:
			predicate = field._eq(searchQuery.newLongArg());
			queryParamList.add(value);
			break;
		case LESS_THAN:
			predicate = field._lt(searchQuery.newLongArg());
			queryParamList.add(value);
			break;
		case GREATER_THAN:
			predicate = field._gt(searchQuery.newLongArg());
			queryParamList.add(value);
			break;
		case GREATER_THAN_OR_EQUAL_TO:
			predicate = field._gtOrEq(searchQuery.newLongArg());
			queryParamList.add(value);
			break;
		case LESS_THAN_OR_EQUAL_TO:
			predicate = field._ltOrEq(searchQuery.newLongArg());
			queryParamList.add(value);
			break;
		default:
			// The error message names both the rejected comparator text and the field it was meant
			// for.
			throw new TeamRepositoryException(com.ibm.rqm.process.deployment.internal.Messages.getClientString("Planning_InvalidNumericComparator", new Object[] { comparator, comparatorName })); //$NON-NLS-1$
		}
		return predicate;
	}

	/**
	 * Updates the link comments.
	 *
	 * @param item : item whose associated links comments are modified
	 *
	 * @param newComment : link comment
	 *
	 * @throws TeamRepositoryException
	 */
	protected void updateLinkComments(IItem item, String newComment) throws TeamRepositoryException {

		// Rebuilds every link where the item is source or target so the item's end carries the new
		// comment. The other end keeps its reference and the link type stays the same.
		IItemReference itemRef = IReferenceFactory.INSTANCE.createReferenceToItem(item);

		List<ILink> oldLinks = new ArrayList<ILink>();
		List<ILink> newLinks = new ArrayList<ILink>();

		ILink[] sourceLinks = (ILink[]) ((ILinkService) getService(ILinkService.class)).findAuditableLinksBySource(itemRef);
		for (ILink link : sourceLinks) {
			oldLinks.add(link);
			// The item reference is rebuilt with the comment each time; the target reference of
			// the old link is reused.
			IItemReference source = IReferenceFactory.INSTANCE.createReferenceToItem(item, newComment);
			ILink newLink = ILinkFactory.INSTANCE.createLink(link.getLinkTypeId(), source, link.getTargetRef());
			newLinks.add(newLink);
		}

		ILink[] targetLinks = (ILink[]) ((ILinkService) getService(ILinkService.class)).findAuditableLinksByTarget(itemRef);
		for (ILink link : targetLinks) {
			oldLinks.add(link);
			IItemReference target = IReferenceFactory.INSTANCE.createReferenceToItem(item, newComment);
			// For incoming links the old source is reused and only the item's target end gets the
			// new comment.
			ILink newLink = ILinkFactory.INSTANCE.createLink(link.getLinkTypeId(), link.getSourceRef(), target);
			newLinks.add(newLink);
		}
		((ILinkService) getService(ILinkService.class)).saveAuditableLinks(newLinks.toArray(new ILink[newLinks.size()]));
		((ILinkService) getService(ILinkService.class)).deleteAuditableLinks(oldLinks.toArray(new ILink[oldLinks.size()]));
	}

	/**
	 * Appends the category criteria to the supplied predicate.
	 */
	protected final IPredicate appendCategoryPredicate(IProjectAreaHandle projectArea, IPredicate searchPredicate, //
			IQuery searchQuery, ArrayList<Object> queryParamList, //
			ISingleItemQueryModel auditableQryModel, //
			BaseCategoryQueryModel.ManyCategoryQueryModel collectionsQryModel, IColumnMappingService.ArtifactType artifactType, //
			String[] categories) throws TeamRepositoryException {

		// No categories leaves the predicate unchanged.
		if ((categories == null) || (categories.length == 0)) {
			return searchPredicate;
		}

		for (String category : categories) {
			// A value containing "{" is parsed as the nested JSON filter; anything else must use
			// the "types:values" form. Each value narrows the predicate further with AND.
			if (category.contains("{")) { //$NON-NLS-1$
				// Complex JSON-formatted category filter.
				JSONObject jsObject = JSONUtil.toJSONObject(category);
				// A JSON filter that yields no predicate, for example an empty object, leaves the
				// search predicate as it was.
				IPredicate complexCategoryPredicate = createComplexCategoryPredicate(projectArea, searchQuery, queryParamList, auditableQryModel, collectionsQryModel, artifactType, jsObject);
				if (complexCategoryPredicate != null) {
					searchPredicate = searchPredicate._and(complexCategoryPredicate);
				}
			} else {
				// Simple categories delimited set of filter parameters
				searchPredicate = createSimpleCategoryPredicate(projectArea, searchPredicate, searchQuery,
						queryParamList, auditableQryModel, collectionsQryModel, artifactType, category);
			}
		}
		return searchPredicate;
	}

	/**
	 * Creates a predicate to filter findall based on a JSON category filter param.
	 */
	private IPredicate createComplexCategoryPredicate(
			IProjectAreaHandle projectArea,
			IQuery searchQuery,
			ArrayList<Object> queryParamList, //
			ISingleItemQueryModel auditableQryModel, //
			BaseCategoryQueryModel.ManyCategoryQueryModel collectionsQryModel, //
			IColumnMappingService.ArtifactType artifactType, //
			JSONObject categoryTypeJSONObject)
					throws TeamRepositoryException {
		final String EXCLUDE_STR = "exclude"; //$NON-NLS-1$
		// Expected JSON shape: keys are category type UUIDs. Each value is an object whose keys
		// are category UUIDs (each mapping to a nested object of the same shape), the key
		// "exclude", or an unassigned marker. Values of one type are ORed, the result is negated
		// when "exclude" is present, and types are ANDed. For example, {T1:{C1:{},C2:{}},
		// T2:{exclude:{},C3:{}}} becomes (C1 OR C2) AND NOT(C3).
		Set<Object> keys = categoryTypeJSONObject.keySet();
		Iterator<Object> iterator = keys.iterator();
		IPredicate allTypesPredicate = null;
		while(iterator.hasNext()){

			String categoryType = iterator.next().toString();
			UUID categoryTypeItemId = UUID.valueOf(categoryType);
			Object rawValues = categoryTypeJSONObject.get(categoryType);

			JSONObject valuesJSONObject = JSONUtil.toJSONObject(rawValues.toString());
			Set<Object> valueSet = valuesJSONObject.keySet();
			Iterator<Object> valuesIterator = valueSet.iterator();
			IPredicate allValuesPredicate = null;
			boolean isExclude = false;

			while(valuesIterator.hasNext()){
				String categoryValue = valuesIterator.next().toString();
				IPredicate valuePredicate = null;
				// "exclude" is only a flag and adds no predicate of its own, so a type object
				// holding only "exclude" contributes nothing.
				if(categoryValue.equals(EXCLUDE_STR)){
					isExclude = true;
				}else if (RestUtils.isUnassignedValue(categoryValue, true)) {
					// Category not specified - try sorting category fields for an 'Unassigned' category type
					valuePredicate = getUnassignedValidationPredicate(projectArea, artifactType, auditableQryModel,
							categoryTypeItemId);

				}else{
					Object rawSubTypes = valuesJSONObject.get(categoryValue);
					JSONObject subTypes = JSONUtil.toJSONObject(rawSubTypes.toString());
					ICategoryHandle catHandle = (ICategoryHandle) com.ibm.rqm.planning.common.ICategory.ITEM_TYPE.createItemHandle(UUID.valueOf(categoryValue), null);
					// The item-handle argument and the parameter appended next must stay paired.
					// Each chosen category adds exactly one parameter, in the order the JSON keys
					// are visited.
					valuePredicate =  collectionsQryModel._contains(searchQuery.newItemHandleArg());
					queryParamList.add(catHandle);
					if(subTypes.size() > 0){
						// A non-empty nested object is filtered recursively with the same rules
						// and ANDed to the parent category's condition. Parameters for the
						// children follow the parent's.
						IPredicate internalSubTypesPredicate = createComplexCategoryPredicate(projectArea, searchQuery, queryParamList, auditableQryModel, collectionsQryModel, artifactType, subTypes);
						valuePredicate = valuePredicate._and(internalSubTypesPredicate);
					}
				}

				if(valuePredicate != null){
					if(allValuesPredicate == null){
						allValuesPredicate = valuePredicate;
					}else{
						allValuesPredicate = allValuesPredicate._or(valuePredicate);
					}
				}
			}

			// A type whose values produced nothing is skipped. If no type produced anything, the
			// method returns null and the caller keeps its predicate.
			if(allValuesPredicate != null){
				if(isExclude){
					allValuesPredicate = allValuesPredicate._not();
				}
				if(allTypesPredicate == null){
					allTypesPredicate = allValuesPredicate;
				}else{
					allTypesPredicate = allTypesPredicate._and(allValuesPredicate);
				}
			}

		}

		return allTypesPredicate;
	}

	private IPredicate getUnassignedValidationPredicate(IProjectAreaHandle projectArea, IColumnMappingService.ArtifactType artifactType, ISingleItemQueryModel auditableQryModel, UUID categoryTypeItemId)
			throws TeamRepositoryException {
		IPredicate appendPred = null;
		IColumnMappingService mapSvc = (IColumnMappingService) getService(IColumnMappingService.class);
		ICategoryTypeHandle catTypeHandle = (ICategoryTypeHandle) ICategoryType.ITEM_TYPE.createItemHandle(categoryTypeItemId, null);
		// The column mapping service supplies the sort field that holds this category type's value
		// on the artifact. Testing it for null means "no category of this type assigned".
		IField catTypeNameField = mapSvc.getCategorySortFieldByType(projectArea, artifactType, auditableQryModel, catTypeHandle);
		if (catTypeNameField != null) {
			appendPred = catTypeNameField._isNull();
		}
		return appendPred;
	}

	private IPredicate createSimpleCategoryPredicate(
			IProjectAreaHandle projectArea,
			IPredicate searchPredicate,
			IQuery searchQuery,
			ArrayList<Object> queryParamList,//
			ISingleItemQueryModel auditableQryModel,//
			BaseCategoryQueryModel.ManyCategoryQueryModel collectionsQryModel,
			IColumnMappingService.ArtifactType artifactType,
			String category)
					throws TeamRepositoryException {
		// Simple categories delimited set of filter parameters
		String[] typeAndValues = category.split(":", 2); //$NON-NLS-1$
		if(typeAndValues.length < 2) {
			// E.g. category=888d069b-b0d6-4ccd-ab04-78858594785d:cat/eazy0=Ign0veAt0arex1
			// must contain ":" to allow server to parse "category types" and their "category values".
			throw new TeamRepositoryException(Messages.getClientString("Planning_CategoriesParamFormatError", new Object[] {category})); //$NON-NLS-1$
		}
		// Category types and values are each "," delimited
		String categoryTypesDelimitedSet = typeAndValues[0];
		// Both halves are comma separated. Every type is combined with every value: for
		// "T1,T2:C1,C2" the result is (C1 OR C2) AND (C1 OR C2), and four handle parameters are
		// added, one per type and value pair.
		String[] categoryTypes = categoryTypesDelimitedSet.split(","); //$NON-NLS-1$

		String categoryDelimitedSet = typeAndValues[1];
		String[] categoryValues = categoryDelimitedSet.split(","); //$NON-NLS-1$

		for (String categoryType : categoryTypes) {
			UUID categoryTypeItemId = UUID.valueOf(categoryType);
			// Create AND predicate for current category type.
			// Create OR predicate within AND predicate, for all provided categories (values)
			// for current category type.
			IPredicate categoryOr = null;
			for (String categoryValue : categoryValues) {
				IPredicate appendPred = null;
				// The unassigned test depends on the category type, so it differs per type. A
				// plain category value produces the same contains condition under every type.
				if (RestUtils.isUnassignedValue(categoryValue, true)) {
					// Category not specified - try sorting category fields for an 'Unassigned' category type
					appendPred = getUnassignedValidationPredicate(projectArea, artifactType, auditableQryModel, categoryTypeItemId);
				} else {
					ICategoryHandle catHandle = (ICategoryHandle) com.ibm.rqm.planning.common.ICategory.ITEM_TYPE.createItemHandle(UUID.valueOf(categoryValue), null);
					appendPred = collectionsQryModel._contains(searchQuery.newItemHandleArg());
					// Parameter appended together with its item-handle argument so the two lists
					// stay in step.
					queryParamList.add(catHandle);
				}

				if (appendPred != null){
					categoryOr = categoryOr == null ? appendPred : categoryOr._or(appendPred);
				}
			}
			// A type that produced no condition, such as only unassigned values without a sort
			// field, leaves the predicate unchanged.
			if (categoryOr != null){
				searchPredicate = searchPredicate._and(categoryOr);
			}
		}
		return searchPredicate;
	}

	/**
	 * Builds and returns query predicate to filter query based on provided custom attribute
	 * parameters.
	 *
	 * @param projectArea
	 * @param searchPredicate previous query predicate. Custom attribute filters will be
	 *                        appended to this predicate.
	 * @param customAttrParams
	 * @return The predicate to be used with this artifact finder.
	 */
	protected final IPredicate appendCustomAttributePredicate(IProjectAreaHandle projectArea, IPredicate searchPredicate, //
			ParamsCustomAttributes customAttrParams) throws TeamRepositoryException {
		// Uses the service's own item scope, so the concrete service must implement
		// ICustomAttributeService or the cast throws.
		return appendCustomAttributePredicate(projectArea, searchPredicate, customAttrParams,
				((ICustomAttributeService)this).getItemScope());
	}

	/**
	 * Builds and returns query predicate to filter query based on provided custom attribute
	 * parameters.
	 *
	 * @param projectArea
	 * @param searchPredicate prev query predicate. Custom attribute filters will be
	 *                        appended to this predicate.
	 * @param customAttrParams
	 * @param scope is the ItemScope to be used, overriding the
	 *              {@link ICustomAttributeService#getItemScope()} setting.
	 * @return The predicate to be used with this artifact finder.
	 */
	protected final IPredicate appendCustomAttributePredicate(IProjectAreaHandle projectArea, IPredicate searchPredicate, //
			ParamsCustomAttributes customAttrParams, ItemScope scope) throws TeamRepositoryException {

		// Each filter list is applied in turn and ANDed to the predicate. Unlike the category
		// helpers, these predicates take their values inline instead of through queryParamList.
		if(customAttrParams == null) {
			// No filters provided, return given predicate.
			return searchPredicate;
		}
		// Append custom attribute filters to existing predicate, based on filter type.
		for(ParamsCustomAttributes.CustomAttributeStringFilter filter: customAttrParams.getStringFilters()) {
			boolean applied = false;
			// An attribute that cannot be fetched comes back null from getCustomAttributeByUUID
			// instead of throwing.
			ICustomAttribute attribute = getCustomAttributeByUUID(projectArea, filter.customAttributeUUID);
			if(attribute != null && attribute.getScope() == scope) {
				if(attribute.getType() == CustomAttributeType.SMALL_STRING_LITERAL) {
					// The value is wrapped in "%" so it matches as a case-insensitive substring:
					// "abc" becomes "%abc%". Only small and medium string attributes are handled;
					// other types fall through to the error log.
					searchPredicate = searchPredicate._and(customAttrParams.stringExtensions()._ignoreCaseLike(attribute.getIdentifier(), "%" + filter.valueFilter + "%")); //$NON-NLS-1$ //$NON-NLS-2$
					applied = true;
				}
				else if (attribute.getType() == CustomAttributeType.MEDIUM_STRING_LITERAL) {
					searchPredicate = searchPredicate._and(customAttrParams.mediumStringExtensions()._ignoreCaseLike(attribute.getIdentifier(), "%" + filter.valueFilter + "%")); //$NON-NLS-1$ //$NON-NLS-2$
					applied = true;
				}
			}
			// An error is logged when a filter could not be applied and its attribute is either
			// missing or in the requested scope. Attributes belonging to another scope are skipped
			// without a log entry.
			if(!applied && (attribute == null || attribute.getScope() == scope)) {
				log.error(com.ibm.rqm.process.deployment.internal.Messages.getClientString("Planning_CustomAttributeFilterError", new Object[] {filter})); //$NON-NLS-1$
			}
		}
		for(ParamsCustomAttributes.CustomAttributeIntFilter filter: customAttrParams.getIntFilters()) {
			boolean applied = false;
			ICustomAttribute attribute = getCustomAttributeByUUID(projectArea, filter.customAttributeUUID);
			if(attribute != null && attribute.getScope() == scope) {
				NumericComparator comparator = NumericComparator.fromOperator(filter.comparator);
				// An unrecognised comparator yields null, leaves the filter unapplied and leads to
				// the error log below.
				applied = comparator != null;
				if (applied) switch(comparator) {
				case EQUAL:
					searchPredicate = searchPredicate._and(customAttrParams.intExtensions()._eqKeyValue(attribute.getIdentifier(), filter.valueFilter));
					break;
				case LESS_THAN:
					searchPredicate = searchPredicate._and(customAttrParams.intExtensions()._ltKeyValue(attribute.getIdentifier(), filter.valueFilter));
					break;
				case GREATER_THAN:
					searchPredicate = searchPredicate._and(customAttrParams.intExtensions()._gtKeyValue(attribute.getIdentifier(), filter.valueFilter));
					break;
				case GREATER_THAN_OR_EQUAL_TO:
					searchPredicate = searchPredicate._and(customAttrParams.intExtensions()._gtOrEqKeyValue(attribute.getIdentifier(), filter.valueFilter));
					break;
				case LESS_THAN_OR_EQUAL_TO:
					searchPredicate = searchPredicate._and(customAttrParams.intExtensions()._ltOrEqKeyValue(attribute.getIdentifier(), filter.valueFilter));
					break;
				default:
					applied = false;
					break;
				}
			}
			if(!applied && (attribute == null || attribute.getScope() == scope)) {
				log.error(com.ibm.rqm.process.deployment.internal.Messages.getClientString("Planning_CustomAttributeFilterError", new Object[] {filter})); //$NON-NLS-1$
			}
		}
		for(ParamsCustomAttributes.CustomAttributeTimeFilter filter: customAttrParams.getTimeFilters()) {
			boolean applied = false;
			ICustomAttribute attribute = getCustomAttributeByUUID(projectArea, filter.customAttributeUUID);
			if(attribute != null && attribute.getScope() == scope) {
				// The range is half-open: values at or after fromFilter are kept, and values
				// before toFilter only when an upper bound is given. From 1 to 10 keeps 1 and 9
				// but not 10.
				searchPredicate = searchPredicate._and(customAttrParams.timestampExtensions()._gtOrEqKeyValue(attribute.getIdentifier(), filter.fromFilter));
				if(filter.toFilter != null) {
					searchPredicate = searchPredicate._and(customAttrParams.timestampExtensions()._ltKeyValue(attribute.getIdentifier(), filter.toFilter));
				}
				applied = true;
			}
			if(!applied && (attribute == null || attribute.getScope() == scope)) {
				log.error(com.ibm.rqm.process.deployment.internal.Messages.getClientString("Planning_CustomAttributeFilterError", new Object[] {filter})); //$NON-NLS-1$
			}
		}
		return searchPredicate;
	}

	/**
	 * Appends text filters based on custom attribute types/values.
	 */
	protected final IPredicate appendCustomAttributeTextPredicate(
			IQuery query,
			List<Object> queryParams,
			IProjectAreaHandle projectArea,
			IPredicate textPredicate,
			IStringInputArg textArg, String textFilter, Integer intVal, Float floatVal, Boolean boolVal) {

		// Services without custom attributes get the text predicate back untouched.
		if (!(this instanceof ICustomAttributeService)) {
			return textPredicate;
		}
		if (projectArea == null) {
			log.error(com.ibm.rqm.process.deployment.internal.Messages.getClientString("Planning_CustomAttributeTextFilterError_1")); //$NON-NLS-1$
			return textPredicate;
		}
		try {
			ICustomAttributeService attribArtifactSvc = (ICustomAttributeService)this;

			// Get all custom attributes available for this project area.
			ICustomAttributeRestService.ParamsGetCustomAttributes params =
					new ICustomAttributeRestService.ParamsGetCustomAttributes();
			// Loads every custom attribute of this project area in the service's scope, only to
			// learn which value types are present.
			params.processAreaUUID = projectArea.getItemId();
			params.scope = attribArtifactSvc.getItemScope().getName();
			ICustomAttribute[] attributes =
					((ICustomAttributeRestService) getService(ICustomAttributeRestService.class))
					.getCustomAttributes(params);
			boolean hasString = false;
			boolean hasMediumString = false;
			boolean hasInteger = false;
			for(ICustomAttribute attribute : attributes) {
				if(attribute.getType() == CustomAttributeType.SMALL_STRING_LITERAL) {
					hasString = true;
				}
				else if(attribute.getType() == CustomAttributeType.MEDIUM_STRING_LITERAL) {
					hasMediumString = true;
				}
				else if(attribute.getType() == CustomAttributeType.INTEGER_LITERAL && intVal != null) {
					hasInteger = true;
				}
			}
			// Append query predicates based on available custom attribute types.
			if(hasString) {
				BaseStringExtensionEntryQueryModel.ManyStringExtensionEntryQueryModel stringExtensions =
						(BaseStringExtensionEntryQueryModel.ManyStringExtensionEntryQueryModel)
						attribArtifactSvc.getStateExtensionsQueryModel(CustomAttributeType.SMALL_STRING_LITERAL);
				// Each present string type adds an OR branch matching the same text argument
				// case-insensitively, with '!' as the escape character in the pattern.
				textPredicate = textPredicate._or(stringExtensions.value()._ignoreCaseLike(textArg, '!'));
			}
			if(hasMediumString) {
				BaseMediumStringExtensionEntryQueryModel.ManyMediumStringExtensionEntryQueryModel mediumStringExtensions =
						(BaseMediumStringExtensionEntryQueryModel.ManyMediumStringExtensionEntryQueryModel)
						attribArtifactSvc.getStateExtensionsQueryModel(CustomAttributeType.MEDIUM_STRING_LITERAL);
				textPredicate = textPredicate._or(mediumStringExtensions.value()._ignoreCaseLike(textArg, '!'));
			}
			if(hasInteger) {
				BaseIntExtensionEntryQueryModel.ManyIntExtensionEntryQueryModel intExtensions =
						(BaseIntExtensionEntryQueryModel.ManyIntExtensionEntryQueryModel)
						attribArtifactSvc.getStateExtensionsQueryModel(CustomAttributeType.INTEGER_LITERAL);
				textPredicate = textPredicate._or(intExtensions.value()._eq(query.newIntegerArg()));
				// The integer argument and its parameter are added together so the parameter list
				// stays aligned with the arguments.
				queryParams.add(intVal);
			}
		}
		catch(Exception e) {
			// Any failure is logged and the predicate built up to that point is returned, so a
			// search still runs, possibly without some custom attribute branches.
			log.error(com.ibm.rqm.process.deployment.internal.Messages.getClientString("Planning_CustomAttributeTextFilterError_2"), e); //$NON-NLS-1$
		}
		return textPredicate;
	}

	/**
	 * @return the CustomAttribute that matches <code>customAttributeUUID</code>,
	 *         or null if not found.
	 */
	private ICustomAttribute getCustomAttributeByUUID(
			IProjectAreaHandle projectArea,
			UUID customAttributeUUID) {
		try {
			// Fetches the attribute by item id with no property list. Any repository failure, such
			// as a missing item, is swallowed and null is returned.
			ICustomAttributeHandle customAttributeHandle = (ICustomAttributeHandle)
					ICustomAttribute.ITEM_TYPE.createItemHandle(customAttributeUUID, null);
			return (ICustomAttribute)
			((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(customAttributeHandle, null);
		}
		catch (TeamRepositoryException te) {
			// Suppress this exception, return null
		}
		return null;
	}

	/**
	 * @return The state key/identifier for the <code>value</code>, that may
	 *         have the localized name added.
	 */
	protected String getStateKeyByLocalizedValuePart(
			IProjectAreaHandle projectAreaHandle,
			IWorkflowService wkfSvc,
			IWorkflowService.WorkflowType workflowType,
			String value) throws TeamRepositoryException {
		String key = null;
		// A null value returns null without calling the workflow service. Otherwise the state is
		// looked up by its name within the given workflow type, and its id is returned when found.
		if (value != null) {
			StateInfo stateInfo = wkfSvc.getStateInfoByName(projectAreaHandle, workflowType.name(), value, false);
			if (stateInfo != null) {
				key = stateInfo.getId();
			}
		}
		return key;
	}


	/**
	 * Find the priority identifier for the priority name
	 *
	 * @param value
	 *            The priority name
	 * @param projectArea
	 *            The project area
	 * @param pSvc
	 *            The priority service
	 * @return The priority's key/identifier for the <code>value</code>, or null if not found
	 */
	protected String getPriorityKeyByName(String value, String projectArea, IArtifactPriorityConfigRestService pSvc) {
		String key = null;
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea = projectArea;
		param.name = value;
		// Asks the priority service to return null instead of failing when no priority carries the
		// name. Any remaining TeamRepositoryException also ends in a null key.
		param.isNullReturnSupported = true;
		ArtifactPriorityDTO priority = null;
		try {
			priority = pSvc.getArtifactPriority(param);
			if(priority != null) {
				key = priority.getId();
			}
		} catch (TeamRepositoryException e) {
			// silently return null if we cannot find the priority
		}
		return key;
	}

	/**
	 * Sets the creation date=current system time.
	 */
	public static void setCreationDate(IOSLCItem item) {
		// Uses the server clock at the moment of the call.
		item.setCreationDate(new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * Returns the CategoryType itemID for the internal column or {@code null} if
	 * it is simply a field to look up.
	 *
	 * @param field
	 * @param projectArea
	 * @return
	 * @throws TeamRepositoryException
	 */
	public String getCategoryTypeForField(String field, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		// A name present in the query field map (compared in lower case) is an ordinary column,
		// not a category type, so null is returned.
		if (getQueryFieldMap().get(field.toLowerCase(Locale.ROOT)) != null){
			return null;
		}
		ICategoryTypeRestService.ParamsGetCategoryTypes params = new ICategoryTypeRestService.ParamsGetCategoryTypes();
		params.processAreaUUID = projectArea.getItemId().getUuidValue();
		IColumnMappingService.ArtifactType artifactType = null;
		// A field without the parentCategory suffix is looked up as a category type of this
		// artifact, so the service must implement ICategorizedService. With the suffix, the prefix
		// is looked up under the parent artifact type.
		if(!field.endsWith(PARENT_CATEGORY)){
			artifactType = ((ICategorizedService)this).getCategoryArtifactType();
			params.name = field;
		} else if(getParentCategoryArtifactType() != null){
			artifactType = getParentCategoryArtifactType();
			params.name = field.substring(0, field.indexOf(PARENT_CATEGORY));
		}
		params.itemType = artifactType.toString();
		ICategoryType[] categoryTypes = ((ICategoryTypeRestService) getService(ICategoryTypeRestService.class)).getCategoryTypes(params);
		// An id is returned only when exactly one category type has the name; none or several give
		// null.
		if(categoryTypes != null && categoryTypes.length == 1){
			return categoryTypes[0].getItemId().getUuidValue();
		}
		return null;
	}

	/**
	 * Returns the Category itemID matching the name and category type, or {@code null} unless
	 * exactly one category matches.
	 *
	 * @param name
	 * @param typeItemId
	 * @param projectArea
	 * @return
	 * @throws TeamRepositoryException
	 */
	public String getCategory(String name, String typeItemId, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		ICategoryRestService.ParamsGetCategories params = new ICategoryRestService.ParamsGetCategories();
		params.processAreaUUID = projectArea.getItemId().getUuidValue();
		params.name = name;
		params.typeItemId = typeItemId;
		com.ibm.rqm.planning.common.ICategory[] categories = ((ICategoryRestService) getService(ICategoryRestService.class)).getCategories(params);
		// Like getCategoryTypeForField, null is returned unless exactly one category matches the
		// name and type.
		if(categories != null && categories.length == 1){
			return categories[0].getItemId().getUuidValue();
		}
		return null;
	}

	/**
	 * Get the count field for the artifact's column name. Return null if none is found.
	 *
	 * @param countColumn
	 * @param projectArea
	 * @return
	 * @throws TeamRepositoryException
	 */
	public IField getCountField(String countColumn, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		// Ordinary columns are found in the query field map by lower-cased name. Only when that
		// fails does a categorized service try the category columns.
		IField countField = (IField) getQueryFieldMap().get(countColumn.toLowerCase(Locale.ROOT));
		if(countField == null && this instanceof ICategorizedService){
			countField = getCategoryField((ICategorizedService)this, countColumn, projectArea);
		}

		return countField;
	}

	/**
	 * Get the field associated with a column name that has to do with categories.
	 *
	 * @param categorizedService
	 * @param column
	 * @param projectArea
	 * @return
	 * @throws TeamRepositoryException
	 */
	protected IField getCategoryField(ICategorizedService categorizedService, String column, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IField categoryNameField = null;
		String categoryColumnName = column;
		if(this instanceof ICategorizedService){
			// The cache key is the project area UUID followed by the lower-cased column, so the
			// same column name is kept apart per project area.
			ICategorizedService.SortingCategoryFields sortingFields = (ICategorizedService.SortingCategoryFields) categorizedService.getCategoryQueryFieldMap().get(projectArea.getItemId().getUuidValue() + column.toLowerCase(Locale.ROOT));
			if(sortingFields == null){
				// A parentCategory column resolves through the parent artifact type and query
				// model, and only when the service defines a parent type. Any other column
				// resolves through this service's own category type and model.
				if(column.endsWith(PARENT_CATEGORY)){
					if(getParentCategoryArtifactType() != null){
						int index = column.indexOf(PARENT_CATEGORY);
						categoryColumnName = column.substring(0, index);
						categoryNameField = ((IColumnMappingService)getService(IColumnMappingService.class)).getCategorySortField(projectArea,
								getParentCategoryArtifactType(), getParentCateogryQueryModel(), categoryColumnName);
					}
				} else {
					categoryNameField = ((IColumnMappingService)getService(IColumnMappingService.class)).getCategorySortField(projectArea,
							((ICategorizedService)this).getCategoryArtifactType(), ((ICategorizedService)this).getCateogryQueryModel(), categoryColumnName);
				}
				if(categoryNameField != null){
					categorizedService.getCategoryQueryFieldMap().put(projectArea.getItemId().getUuidValue() + column.toLowerCase(Locale.ROOT), sortingFields);
				}
			}
		}
		return categoryNameField;
	}

	/**
	 * Get the sorted query
	 *
	 * @param sortColumns
	 * @param query
	 * @param projectArea
	 * @return
	 * @throws TeamRepositoryException
	 */
	public IQuery sortQuery(LinkedHashMap<String, PagedQueryUtil.SortAttributes> sortColumns, IQuery query, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		// Columns are applied in the map's insertion order, each added as one more ORDER BY term.
		for(String sortColumn : sortColumns.keySet()){
			IField sortField = (IField) getQueryFieldMap().get(sortColumn.toLowerCase(Locale.ROOT));
			if(sortField != null){
				query = setOrderBy(query, sortField, sortColumns.get(sortColumn).getSortOrder(), sortColumn);
			} else if(sortField == null && this instanceof ICustomAttributeService) {
				PagedQueryUtil.SortAttributes sortAttributes = sortColumns.get(sortColumn);
				boolean useModelStateExtensions = false;
				// Take the full CustomAttribute path since need to get the CustomAttribute anyways
				ICustomAttributeRestService.ParamsGetCustomAttributes params = new ICustomAttributeRestService.ParamsGetCustomAttributes();
				params.processAreaUUID = projectArea.getItemId();
				params.name = sortColumn;
				// A scope given in the sort attributes selects cross-artifact extensions for that
				// scope. Without one, the service's default scope is used with its own model
				// extensions.
				if(sortAttributes != null && sortAttributes.getScope() != null){
					params.scope = ItemScope.get(sortAttributes.getScope()).getName();
				}
				if (params.scope == null) {
					useModelStateExtensions = true;
					// Default itemScope
					params.scope = ((ICustomAttributeService)this).getItemScope().getName();
				}
				ICustomAttribute attribute = ((ICustomAttributeRestService) getService(ICustomAttributeRestService.class)).getCustomAttribute(params);
				if(attribute != null){
					IStateExtensions stateExtensions = null;
					if(useModelStateExtensions){
						// With an explicit scope, getCrossArtifactStateExtensions is called, so a
						// subclass that accepts scoped sorting must override it.
						stateExtensions = ((ICustomAttributeService)this).getStateExtensionsQueryModel(attribute.getType());
					} else {
						stateExtensions = ((ICustomAttributeService)this).getCrossArtifactStateExtensions(attribute.getScope(), attribute.getType());
					}
		            if (stateExtensions != null){
			            if(sortAttributes.getSortOrder().compareTo(PagedQueryUtil.SORT_ORDER.ASCENDING) == 0){
			            	// String attributes are sorted with locale-aware collation and all
			            	// other types with plain ordering, in the requested direction.
			            	if(attribute.getType() == CustomAttributeType.SMALL_STRING_LITERAL
			            			|| attribute.getType() == CustomAttributeType.MEDIUM_STRING_LITERAL){
			            		query.orderByAscUsingLocale(stateExtensions, attribute.getIdentifier());
			            	} else {
			            		query.orderByAsc(stateExtensions, attribute.getIdentifier());
			            	}
			            } else {
			            	if(attribute.getType() == CustomAttributeType.SMALL_STRING_LITERAL
			            			|| attribute.getType() == CustomAttributeType.MEDIUM_STRING_LITERAL){
			            		query.orderByDscUsingLocale(stateExtensions, attribute.getIdentifier());
			            	} else {
			            		query.orderByDsc(stateExtensions, attribute.getIdentifier());
			            	}
			            }
		            }

            		// Once a custom attribute is found, the category fallback below is skipped for
            		// this column, even if no state extensions were available.
            		continue;
				}
			}
			// Reached when the column is neither an ordinary field nor a custom attribute. A
			// categorized service then tries the category sort field; if that also fails, the
			// column is ignored.
			if(sortField == null && this instanceof ICategorizedService){
				sortField = getCategoryField((ICategorizedService)this, sortColumn, projectArea);
				if(sortField != null) {
					query = setOrderBy(query, sortField, sortColumns.get(sortColumn).getSortOrder(), sortColumn);
				}
			}
		}

		return query;
	}

	/**
	 * sets order by sort field on the query
	 * @param query
	 * @param sortField
	 * @param sortOrder
	 * @param sortColumn
	 * @return query
	 */
	private IQuery setOrderBy(IQuery query, IField sortField, PagedQueryUtil.SORT_ORDER sortOrder, String sortColumn) {
		if(sortField != null){
			// Any order other than ASCENDING is treated as descending. String fields use
			// locale-aware ordering, the same rule used for custom attributes.
			if(sortOrder.compareTo(PagedQueryUtil.SORT_ORDER.ASCENDING) == 0){
				if(sortField instanceof IStringField) {
					query.orderByAscUsingLocale((IStringField)sortField);
				} else {
					query.orderByAsc(sortField);
				}
			} else {
				if(sortField instanceof IStringField) {
					query.orderByDscUsingLocale((IStringField)sortField);
				} else {
					query.orderByDsc(sortField);
				}
			}
		} else {
			// A missing field only logs at debug level; the query is returned without a new order
			// term.
			log.debug("Unable to perform sort for column: " + sortColumn); //$NON-NLS-1$
		}

		return query;
	}

	/**
	 * Gets the cross artifact state extensions. <br>
	 * <br>
	 * <i>Throws unless overridden.</i>
	 */
	public IStateExtensions getCrossArtifactStateExtensions(ItemScope itemScope, CustomAttributeType type) {
		throw new UnsupportedOperationException("Override getCrossArtifactStateExtensions"); //$NON-NLS-1$
	}

	/**
	 * Ensure that a risk reference carries a state: fails if neither the item nor the risk
	 * handle has one, and copies the risk handle's state id when present.
	 */
	protected final void ensureRiskState(IRiskEnabledItem riskItem) throws TeamRepositoryException {
		IRiskHandle risk = riskItem.getRisk();
		if (risk != null) {
			// Failure needs both a missing stored state id and a handle without a state. If the
			// stored id exists and the handle has no state, the stored id is kept.
			if (riskItem.getRiskStateId() == null && !risk.hasStateId()) {
				throw new TeamRepositoryException(
						com.ibm.rqm.process.deployment.internal.Messages.getClientString("Planning_InvalidRiskReference")); //$NON-NLS-1$
			}
			// A state on the risk handle replaces any state id already stored on the item.
			if (risk.hasStateId()) {
				riskItem.setRiskStateId(risk.getStateId());
			}
		}
	}

	/**
	 * Add the risk reference from the head to the snapshot
	 */
	protected final void addRiskToSnapshot(IRiskEnabledItem head, IRiskEnabledItem snapshot) {
		IRiskHandle risk = head.getRisk();
		// Without a risk on the head, the snapshot is left untouched; any risk it already holds is
		// not cleared.
		if (risk != null) {
			snapshot.setRisk(risk);
			snapshot.setRiskStateId(head.getRiskStateId());
		}
	}
	
	/**
	 *  Gets the sortable category fields associated to the artifact
	 * 
	 * @param destination
	 * @param projectArea
	 * @return the sortable category fields
	 * @throws TeamRepositoryException
	 */
	public final String getSortableCategories(ICategorizedItem destination, IProjectAreaHandle projectArea)
			throws TeamRepositoryException {
		String sortFields = null;
		// Returns null for services that are not categorized. Otherwise the column mapping service
		// lists every category column of the destination for this artifact type.
		if (this instanceof ICategorizedService) {
			sortFields = ((IColumnMappingService) getService(IColumnMappingService.class))
				.getAllCategoryColumns(destination, ((ICategorizedService) this).getCategoryArtifactType(), projectArea);
		}
		return sortFields;
	}

	/***
	 *
	 * @param list
	 *            : list of artifacts for full text indexing
	 * @throws TeamRepositoryException
	 */
	protected void indexArtifacts(final List<IInformationArtifact> list) throws TeamRepositoryException {
		// Runs indexing inside this service's own transaction. The qualified
		// TestArtifactCommon.this reaches the enclosing service from the anonymous runnable.
		this.runInTransaction(true, new ITransactionRunnable<Object>() {
			@Override
			public Object run() throws TeamRepositoryException {
				((IFullTextService) TestArtifactCommon.this.getService(IFullTextService.class)).index(list, true);
				return null;
			}
		});
	}

	protected IContent storeDraftItem(IDraftItem draft) throws TeamRepositoryException {
		ByteArrayOutputStream contentOut = new ByteArrayOutputStream();
		// Uses the migration marshaller and writes the draft fully into memory before storing it.
		Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.MIGRATION_LITERAL);
		try {
			marshaller.marshalObjectToOutputStream(draft, contentOut);
			// The marshalled bytes are decoded as UTF-8.
			// createIContentObject then re-encodes the result as UTF-8.
			return createIContentObject(contentOut.toString("UTF-8"), "application/unknown"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (MarshallingException marshallingException) {
			throw new TeamRepositoryException(marshallingException);
		} catch (IOException ioException) {
			throw new TeamRepositoryException(ioException);
		} finally {
			// The in-memory stream is closed quietly on every path, including the failure paths.
			StreamUtils.silentClose(contentOut);
			contentOut = null;
		}
	}

	/**
	 * Gets all IDs of current iterations associated with the time lines of the
	 * project, or the empty iteration ID if none set.
	 */
	protected List<UUID> getAllTimeLinesCurrentIterationIds(IProjectArea projectArea, IRepositoryItemService repositoryItemSvc) throws TeamRepositoryException {
		// Each timeline of the project is fetched in full to read its current iteration. A
		// timeline without one is skipped.
		IDevelopmentLineHandle[]    projectTimelines        = projectArea.getDevelopmentLines();
		List<UUID>                  allCurrentIterations    = new ArrayList<UUID>();

		if (projectTimelines != null) {
			for (IDevelopmentLineHandle projectTimeline : projectTimelines) {
				IDevelopmentLine    developmentLine     =
					(IDevelopmentLine)repositoryItemSvc.fetchItem((IDevelopmentLineHandle)projectTimeline, IRepositoryItemService.COMPLETE);
				IIterationHandle        currentIteration    = developmentLine.getCurrentIteration();

				if (null != currentIteration) {
					allCurrentIterations.add(currentIteration.getItemId());
				}
			}
		}
		// When no timeline has a current iteration, the list holds only NULL_CURRENT_ITERATION, so
		// callers always receive at least one id.
		if (allCurrentIterations.size() == 0) {
			allCurrentIterations.add(UUID.valueOf(TestArtifactCommon.NULL_CURRENT_ITERATION));
		}
		return allCurrentIterations;
	}
	
	/**
	 * Convenience method to build predicate with team area param values for provided model
	 *
	 * @param queryModel
	 * @param searchQuery
	 * @param teamAreas
	 * @param paramsList is the ordered list of query params, extended by the result.
	 * @return IPredicate with or(s) on the provided team areas
	 */
	protected IPredicate getTeamAreasPredicate(BaseVersionableItemQueryModel queryModel, IQuery searchQuery, IProcessAreaHandle[] teamAreas, ArrayList<Object> paramsList) {
		// Delegates with the versionable item's process area field as the compared field.
		return getTeamAreasPredicate(queryModel.processArea(), searchQuery, teamAreas, paramsList);
	}

	/**
	 * Convenience method to build predicate with team area param values for provided model
	 *
	 * @param processAreaQueryModel
	 * @param searchQuery
	 * @param teamAreas
	 * @param paramsList is the ordered list of query params, extended by the result.
	 * @return IPredicate with or(s) on the provided team areas
	 */
	protected IPredicate getTeamAreasPredicate(BaseProcessAreaQueryModel.ProcessAreaQueryModel processAreaQueryModel, IQuery searchQuery,
			IProcessAreaHandle[] teamAreas, ArrayList<Object> paramsList) {

		// Builds one equality test per team area, joined with OR, and appends each area to
		// paramsList in the same order as its argument. Three areas give a=? OR a=? OR a=? and
		// three new parameters.
		if (teamAreas != null && teamAreas.length > 0) {
			IPredicate teamAreasPredicate = null;
			for(IProcessAreaHandle teamArea : teamAreas) {
				IPredicate singlePredicate = processAreaQueryModel._eq(searchQuery.newItemHandleArg());
				if(teamAreasPredicate == null) {
					teamAreasPredicate = singlePredicate;
				}
				else {
					teamAreasPredicate = teamAreasPredicate._or(singlePredicate);
				}
				paramsList.add(teamArea);
			}

			// Return the predicate filtering the entities according to team area selection
			return teamAreasPredicate;
		}
		// With no team areas the method returns null, not an always-true predicate, so callers
		// must check before combining it.
		return null;
	}

	protected ESignatureRecord createESignatureRecord(String action, String esignComment, String esignInfo, long signed) {
		ESignatureRecord eSignRecord = (ESignatureRecord) ESignatureRecord.HELPER_TYPE.createHelper();
		// Any negative time means "now"; 0 or any later value is used as given. For example, -1
		// becomes the current time, while 0 stays at the epoch.
		signed = signed > -1L ? signed : System.currentTimeMillis();
		eSignRecord.setSigned(new Timestamp(signed));
		// The signer is always the authenticated contributor of the current request.
		eSignRecord.setSigner(getAuthenticatedContributor());
		eSignRecord.setAction(action);
		eSignRecord.setComment(esignComment);
		eSignRecord.setReason(esignInfo);
		return eSignRecord;
	}

	protected IPredicate createLinkCommentTextPredicate(String linkName, BaseItemHandleQueryModel.ItemHandleQueryModel itemHandleQueryModel, EndpointType itemReferenceEndpointType, IStringInputArg linkCommentPattern) {
		BaseAuditableLinkQueryModel.AuditableLinkQueryModel auditableLinksQueryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
		BaseReferenceQueryModel.ReferenceQueryModel itemReferenceQueryModel = null;
		BaseReferenceQueryModel.ReferenceQueryModel linkReferenceQueryModel = null;
		// For SOURCE the item sits on the link's source end and the comment is read from the
		// target end. For any other value, including null, the roles are swapped.
		if (EndpointType.SOURCE.equals(itemReferenceEndpointType)) {
			itemReferenceQueryModel = auditableLinksQueryModel.sourceRef();
			linkReferenceQueryModel = auditableLinksQueryModel.targetRef();
		} else {
			linkReferenceQueryModel = auditableLinksQueryModel.sourceRef();
			itemReferenceQueryModel = auditableLinksQueryModel.targetRef();
		}
		// True when at least one link with the given name joins the item, by item id, to an end
		// whose comment matches the pattern case-insensitively, with '!' as escape.
		IPredicate linkCommentTextPredicate =
				itemHandleQueryModel
				._exists(
						auditableLinksQueryModel,
						itemHandleQueryModel.itemId(),
						itemReferenceQueryModel.referencedItem().itemId(),
						auditableLinksQueryModel.name()._eq(linkName)._and(linkReferenceQueryModel.comment()._ignoreCaseLike(linkCommentPattern, '!')));
		return linkCommentTextPredicate;
	}

	protected IPredicate createOSLCLinkPredicate(String oslcLinkExist, BaseItemQueryModel queryModel, IItemQueryModel iItemQueryModel, IPredicate searchPredicate, String linkType, EndpointType findBy) throws TeamRepositoryException {

		// A null flag leaves the predicate unchanged. findBy is compared with equals on itself, so
		// it must not be null when a flag is given.
		if (oslcLinkExist == null) {
			return searchPredicate;
		}
		BaseAuditableLinkQueryModel.AuditableLinkQueryModel linksQueryModel = BaseAuditableLinkQueryModel.AuditableLinkQueryModel.ROOT;
		BaseReferenceQueryModel.ReferenceQueryModel referenceQueryModel = findBy.equals(EndpointType.SOURCE)  ? linksQueryModel.sourceRef() : linksQueryModel.targetRef();
		IPredicate hasLinkPredicate  = iItemQueryModel._exists(linksQueryModel, queryModel.itemId(), referenceQueryModel.referencedItem().itemId(), linksQueryModel.name()._eq(linkType));

		// "no" negates the test to keep artifacts without such a link. Any other non-null value
		// keeps only artifacts that have one.
		if (oslcLinkExist.equals("no")) { //$NON-NLS-1$
			hasLinkPredicate = hasLinkPredicate._not();
		}
		searchPredicate = searchPredicate._and(hasLinkPredicate);
		return searchPredicate;
	}

	/**
	 * Returns the user-id value of the authenticated contributor.
	 *
	 * @return {@code String} of the authenticated user-id if service fetch
	 *         succeeds. Else, returns {@code null}.
	 */
	protected String getAuthenticatedContributorId() throws TeamRepositoryException {
		// Fetches the complete contributor record of the current user just to read its user id.
		IContributor user = (IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(
				getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
		return (user != null) ? user.getUserId() : null;
	}

    public String getCurrentDateTime() {
   		Locale locale = Locale.getDefault();

		DateFormat dateFormat = DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM, DateFormat.MEDIUM, locale);

		// For Arabic locales, the date's number format uses Arabic-Indic digits, starting from
		// zero digit U+0660.
		if("ar".equals(locale.getLanguage())) { //$NON-NLS-1$
			NumberFormat nf = NumberFormat.getInstance();
			if(nf instanceof DecimalFormat) {
				DecimalFormatSymbols dfs = ((DecimalFormat)nf).getDecimalFormatSymbols();
				dfs.setZeroDigit('\u0660');
				((DecimalFormat) nf).setDecimalFormatSymbols(dfs);
				dateFormat.setNumberFormat(nf);
			}
		}
		Date date = new Date();
		StringBuilder dateText = new StringBuilder(dateFormat.format(date));
		dateText.append(" "); //$NON-NLS-1$
		// Appends the default time zone's long name in US English, such as "Coordinated Universal
		// Time", whatever the date locale is.
		dateText.append(dateFormat.getTimeZone().getDisplayName(Locale.US));
		return dateText.toString();
    }

	/**
	 * Checks the name uniqueness constraint. If the preference is set, and
	 * another artifact exist with this name, an error is thrown if
	 * <code>buildUniqueName</code> is false.
	 *
	 * @param projectAreaHandle
	 * @param artifact
	 * @param newName
	 * @param buildUniqueName
	 * @return
	 * @throws TeamRepositoryException
	 */
	public String nameUniquenessConstraint(IProjectAreaHandle projectAreaHandle, IItem artifact, String newName, boolean buildUniqueName) throws TeamRepositoryException {
		// A null name is passed through without any checks.
		if (newName == null) {
			return null;
		}
		IArtifactNameUniquenessConfigService nameUService = (IArtifactNameUniquenessConfigService) getService(IArtifactNameUniquenessConfigService.class);
		// The check runs only when the uniqueness preference is active for this item type and
		// another artifact already uses the name. Otherwise the name is returned unchanged.
		if (NameUniquenessUtils.activeUniquessNameContraint(nameUService, projectAreaHandle, artifact.getItemType().getName()) && doesAnotherArtifactExistWithThisName(projectAreaHandle, artifact, newName)) {
			if (!buildUniqueName) {
				// With buildUniqueName false the caller gets an error. With true, a variant of the
				// name that is free in the project area is generated from this service's query
				// models.
				throw new TeamRepositoryException(getUniquessNameContraintErrorMessage(artifact, newName));
			}

			return NameUniquenessUtils.generateUniqueName(getQueryModel(), getProjectAreaQueryModel(), getQueryModelNameField(),
					(IServerQueryService) getService(IServerQueryService.class),
					(IRepositoryItemService) getService(IRepositoryItemService.class), projectAreaHandle, newName, artifact.getItemType());
		}
		return newName;
	}

	public String generateUniqueName(IProjectAreaHandle projectAreaHandle, IItemType itemType, String newName) throws TeamRepositoryException {
		// Unlike nameUniquenessConstraint, this does not test for a collision first: whenever the
		// constraint is active and the name is non-null, a generated name is returned.
		if ((newName != null && NameUniquenessUtils.activeUniquessNameContraint((IArtifactNameUniquenessConfigService) getService(IArtifactNameUniquenessConfigService.class),
				projectAreaHandle, itemType.getName()))) {
			return NameUniquenessUtils.generateUniqueName(getQueryModel(), getProjectAreaQueryModel(), getQueryModelNameField(),
					(IServerQueryService) getService(IServerQueryService.class),
					(IRepositoryItemService) getService(IRepositoryItemService.class), projectAreaHandle, newName, itemType);
		}
		return newName;
	}

	public int processUniqueId(IProjectAreaHandle projectAreaHandle, IItemType itemType, String newName) throws TeamRepositoryException {
		// Returns -1 when the name is null or the uniqueness constraint is inactive. Otherwise it
		// returns the next free number for that name from NameUniquenessUtils.
		if ((newName != null && NameUniquenessUtils.activeUniquessNameContraint((IArtifactNameUniquenessConfigService) getService(IArtifactNameUniquenessConfigService.class),
				projectAreaHandle, itemType.getName()))) {
			return NameUniquenessUtils.getNextId(getQueryModel(), getProjectAreaQueryModel(), getQueryModelNameField(),
					(IServerQueryService) getService(IServerQueryService.class),
					(IRepositoryItemService) getService(IRepositoryItemService.class), projectAreaHandle, newName, itemType);
		}
		return -1;
	}

	protected List<String> resolveSavedArtifactNames(IProjectAreaHandle projectAreaHandle, IItemType itemType) throws TeamRepositoryException {
		// Reports the names of artifacts of this type that the current transaction has saved,
		// which committed queries may not show yet.
		TestArtifactsInSaveTransactionResolver resolver = new TestArtifactsInSaveTransactionResolver((IRepositoryItemService) getService(IRepositoryItemService.class), itemType);
		return resolver.resolveSavedArtifactNames();
	}

	/**
	 * The uniqueness helpers above need this hook and the next two; the defaults throw until a
	 * subclass overrides them.
	 */
	protected IStringField getQueryModelNameField() {
		throw new UnsupportedOperationException("Override getQueryModelNameField"); //$NON-NLS-1$
	}

	protected ISingleItemQueryModel getProjectAreaQueryModel() {
		throw new UnsupportedOperationException("Override getProjectAreaQueryModel"); //$NON-NLS-1$
	}

	protected boolean doesAnotherArtifactExistWithThisName(IProjectAreaHandle projectAreaHandle, IItem item, String newName) throws TeamRepositoryException {
		throw new UnsupportedOperationException("Override doesAnotherArtifactExistWithThisName"); //$NON-NLS-1$
	}

	private String getUniquessNameContraintErrorMessage(IItem artifact, String name) throws TeamRepositoryException {
		// Uses a localized label for the item type when the messages define one, logs the error,
		// then throws the client-localized message. The exception therefore comes from here rather
		// than from the caller's throw.
		String type = getDisplayableType(artifact.getItemType().getName());
		LogUtils.error("com.ibm.rqm.planning.service", NAME_UNIQUENESS_ERROR, new Object[] { type, name }); //$NON-NLS-1$
		throw new TeamRepositoryException(LogUtils.getMessage("com.ibm.rqm.planning.service", NAME_UNIQUENESS_ERROR, getClientLocales(), new Object[] { type, name })); //$NON-NLS-1$
	}

	public static String getDisplayableType(String type) {
		// Falls back to the raw type name when no message key exists for it.
		return com.ibm.rqm.process.deployment.internal.Messages.hasKey(type) ? com.ibm.rqm.process.deployment.internal.Messages.getClientString(type) : type;
	}

	/**
	 * Performs a snapshot of the quality approval of the head artifact
	 *
	 * @param head the head version of an artifact (e.g., Test Case)
	 * @param snapshot is the related artifact snapshot.
	 * @throws TeamRepositoryException
	 */
	protected void snapshotQualityApproval(IItem head, IItem snapshot) throws TeamRepositoryException {
		// Create 'version' of Quality Approval declaration:
		IQualityApproval qualityApproval = ((IQualityApprovalService)getService(IQualityApprovalService.class)).findQualityApproval(head);
		if(qualityApproval != null){
			((ISnapshotMapService)getService(ISnapshotMapService.class)).createSnapshotMap(snapshot, qualityApproval);
		}
	}

	protected void updateBackLinks(ILinkService linkService, IHttpService httpService, IItem item, IProjectAreaHandle projectAreaHandle, boolean isArchived, String... linkTypes) throws TeamRepositoryException {
		try {
			// Finds links of the given types at either end of the item, then drops the discovery
			// links to the requirements tool, whose backlinks are not maintained from here.
			ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByEndpoint(linkTypes, IReferenceFactory.INSTANCE.createReferenceToItem(item));
			List<ILink> linksForBacklinkUpdate = DoorsRMPropertyUtil.removeLinkDiscoveryRmLinks(Arrays.asList(links), httpService);

			QMBacklinkUpdater.LinkNameResolver backlinkNameResolver = new QMBacklinkUpdater.LinkNameResolver(this);
			QMBacklinkUpdater backlinkUpdater = new QMBacklinkUpdater(httpService.getHttpClient(true), projectAreaHandle, getPublicRepositoryURL(), backlinkNameResolver, false);
			Map<IItemHandle, IStatus> statusMap = null;
			// For an archived item the links go in the second argument of updateBacklinks;
			// otherwise they go in the first. The returned map holds one status per affected item.
			if (isArchived) {
				statusMap = backlinkUpdater.updateBacklinks(null, linksForBacklinkUpdate);
			} else {
				statusMap = backlinkUpdater.updateBacklinks(linksForBacklinkUpdate, null);
			}

			boolean errorLogged = false;
			if ((statusMap != null && !statusMap.isEmpty())) {
				for (Iterator iterator = statusMap.keySet().iterator(); iterator.hasNext();) {
					IItemHandle itemHandle = (IItemHandle) iterator.next();
					IStatus status = statusMap.get(itemHandle);
					if (!status.isOK()) {
						// For each failed status the link's display name is resolved, falling back
						// to the item UUID if resolution throws, and a delete or restore error is
						// logged.
						String linkName = null;
						try {
							linkName = backlinkNameResolver.getLinkName(itemHandle);
						} catch (Throwable t) {
							linkName = itemHandle.getItemId().getUuidValue();
						}
						if (isArchived) {
							LogUtils.error("com.ibm.rqm.planning.service", status.getException(), "ARTIFACT_DELETE_BACKLINK_ITEM_ERROR", new Object[] {linkName, status.getMessage()}); //$NON-NLS-1$ //$NON-NLS-2$
						} else {
							LogUtils.error("com.ibm.rqm.planning.service", status.getException(), "ARTIFACT_RESTORE_BACKLINK_ITEM_ERROR", new Object[] {linkName, status.getMessage()}); //$NON-NLS-1$ //$NON-NLS-2$
						}
						errorLogged = true;
					}
				}
			}
			// Per-item failures are all logged first, then a single overall exception is raised.
			if (errorLogged) {
				if (isArchived) {
					throw new TeamRepositoryException(LogUtils.getMessage("com.ibm.rqm.planning.service", "ARTIFACT_DELETE_BACKLINK_ERROR", getClientLocales(), new Object[] {})); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					throw new TeamRepositoryException(LogUtils.getMessage("com.ibm.rqm.planning.service", "ARTIFACT_RESTORE_BACKLINK_ERROR", getClientLocales(), new Object[] {})); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}catch (Throwable t) {
			if(isArchived){
				LogUtils.error("com.ibm.rqm.planning.service", t, "ARTIFACT_DELETE_BACKLINK_ERROR", new Object[] {}); //$NON-NLS-1$ //$NON-NLS-2$
				throw new TeamRepositoryException(LogUtils.getMessage("com.ibm.rqm.planning.service", "ARTIFACT_DELETE_BACKLINK_ERROR", getClientLocales(), new Object[] {})); //$NON-NLS-1$ //$NON-NLS-2$
			}else{
				LogUtils.error("com.ibm.rqm.planning.service", t, "ARTIFACT_RESTORE_BACKLINK_ERROR", new Object[] {}); //$NON-NLS-1$ //$NON-NLS-2$
				throw new TeamRepositoryException(LogUtils.getMessage("com.ibm.rqm.planning.service", "ARTIFACT_RESTORE_BACKLINK_ERROR", getClientLocales(), new Object[] {})); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	public EObject cloneAllContent(EObject eObject) throws TeamRepositoryException {
		EList eAllReferences = eObject.eClass().getEAllReferences();
		for (int i = 0; i < eAllReferences.size(); i++) {
			EReference reference = (EReference) eAllReferences.get(i);
			EClass targetClass = ItemUtil.getTargetClassIfFacade(reference);
			// Only single-valued references whose target class is repository content are copied.
			// Many-valued content references keep pointing at the original blobs.
			if(targetClass == RepositoryPackage.eINSTANCE.getContent() && !reference.isMany()) {
				Object value = eObject.eGet(reference);
				if(value != null) {
					// The object is changed in place, and the same instance is returned.
					eObject.eSet(reference, cloneConent((IContent)value));
				}
			}
		}
		return eObject;
	}

	public IContent cloneConent(IContent content) throws TeamRepositoryException {
		if(content != null) {
			ByteArrayOutputStream oStream = new ByteArrayOutputStream();
			((IContentService)getService(IContentService.class)).retrieveContent(content, oStream);
			ByteArrayInputStream iStream = new ByteArrayInputStream(oStream.toByteArray());
			return ((IContentService)getService(IContentService.class)).storeContent3(content.getContentType(),
					content.getCharacterEncoding(), content.getLineDelimiter(), iStream, oStream.size(), null, content.getRawHashCode());
		}
		return null;
	}

	public void cloneLinks(IItem item, IItem clonedItem, IEndPointDescriptor endPoint, String linkType) throws TeamRepositoryException {
		// Recreate the incoming links of the item on the cloned item
		Collection<ILink> links = findLinks(item, endPoint.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
		for (ILink link : links) {
			IReference sourceRef = link.getSourceRef();
			createAuditableLink(linkType, sourceRef, clonedItem.getItemHandle());
		}
	}

	public static void createAuditEvents(IAuditEventService adtSvc, IItem savedItem, boolean isWebUI) throws TeamRepositoryException {

		// Without recorded approval audit information the method returns at once, and nothing is
		// cleared.
		ApprovalAuditEventsInfo auditInfo = ApprovalAuditEventsInfo.getInfo();
		if (auditInfo == null) {
			return;
		}
		// The stored audit messages become events only for web UI saves. The signature checks
		// below run in both cases.
		if (isWebUI) {
			for (String eventMsg : auditInfo.getAuditEvents()) {
				adtSvc.createEvent(savedItem, eventMsg);
			}
		}

		// Check if signature was requested. If so, create e-signature events
		ApprovalESignatureRecordsInfo esignInfo = auditInfo.getEsignInfo();
		// Signature events are written only when a password was supplied. The reason and the
		// comment each become their own event when set.
		if(esignInfo != null && RestUtils.isParameterSet(esignInfo.getEsignPassword())){
			if(RestUtils.isParameterSet(esignInfo.getEsignReason())) {
				adtSvc.createSignatureEvent(savedItem, esignInfo.getEsignReason());
			}
			if(RestUtils.isParameterSet(esignInfo.getEsignComment())) {
				adtSvc.createSignatureEvent(savedItem, esignInfo.getEsignComment());
			}
		}

		// Clears the recorded info after use so a later save does not reuse it. If an event call
		// throws first, it stays set.
		ApprovalAuditEventsInfo.unSet();
	}

	/**
	 * Helper, to ease numeric query comparisons.
	 */
	public enum NumericComparator {
		EQUAL("=", "eq"), //$NON-NLS-1$ //$NON-NLS-2$
		GREATER_THAN(">", "gt"), //$NON-NLS-1$ //$NON-NLS-2$
		GREATER_THAN_OR_EQUAL_TO(">=", "gte"), //$NON-NLS-1$ //$NON-NLS-2$
		LESS_THAN("<", "lt"), //$NON-NLS-1$ //$NON-NLS-2$
		LESS_THAN_OR_EQUAL_TO("<=", "lte"); //$NON-NLS-1$ //$NON-NLS-2$

		private String operator;
		private String abbreviation;

		private NumericComparator(String op, String abbrev) {
			this.operator = op;
			this.abbreviation = abbrev;
		}
		public String getOperator() {
			return this.operator;
		}

		public String getAbbreviation() {
			return this.abbreviation;
		}

		public static NumericComparator fromOperator(String op) {
			for (NumericComparator comp : NumericComparator.values()) {
				// The match ignores surrounding spaces and case, so " >= " gives
				// GREATER_THAN_OR_EQUAL_TO. A null or unknown operator gives null.
				if ((op != null) && (comp.getOperator().trim().toLowerCase(Locale.ROOT).equals(op.trim().toLowerCase(Locale.ROOT)))) {
					return comp;
				}
			}
			return null;
		}

		public static NumericComparator fromAbbreviation(String abbrev) {
			for (NumericComparator comp : NumericComparator.values()) {
				// Same lookup by short name: "GTE" or " gte " gives GREATER_THAN_OR_EQUAL_TO, and
				// anything unknown gives null.
				if ((abbrev != null) && (comp.getAbbreviation().trim().toLowerCase(Locale.ROOT).equals(abbrev.trim().toLowerCase(Locale.ROOT)))) {
					return comp;
				}
			}
			return null;
		}
	}
}
