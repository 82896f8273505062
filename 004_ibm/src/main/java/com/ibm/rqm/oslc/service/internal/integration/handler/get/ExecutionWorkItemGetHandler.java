/*
 * Serves read requests for execution work items, which are test case execution records, and turns
 * each record into an Executionworkitem binding object for XML output. On activation it registers
 * predicate bindings that map request filter paths onto the record query model, and runPagedQuery
 * applies them to build a paged item query. When output is not abbreviated, handlePrefetch first
 * loads batches of related item summaries into per-type maps, and marshal reads them back through
 * uri.getCachedItem before fetching items one by one. The overrides of createInfo,
 * getSelectionElements and getPredicate pick the columns and filters of each prefetch by property
 * name. The IFields argument decides which elements marshal fills; a null value selects all of
 * them.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.get;

import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.configmanagement.query.QueryEachNonPLEProjectPlusCurrent;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel.ExecutionResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.internal.ContentFetcher;
import com.ibm.rqm.integration.common.IFields;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IURIHandler;
import com.ibm.rqm.integration.common.ItemInfo;
import com.ibm.rqm.integration.handler.AbstractGetHandler;
import com.ibm.rqm.integration.service.ArtifactLink;
import com.ibm.rqm.integration.service.FieldSelections;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.JaxbUtils;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.fields.binding.DateTimePredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ExtensionValuePredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.IPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ItemIdPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ItemIdsPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ManyItemsCompoundPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ManyItemsFilterPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.SingleItemPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.StringPredicateBinding;
import com.ibm.rqm.integration.service.fields.deserialzier.ContributorIdDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.IntegrationServiceUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ItemNameUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ItemOidUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.LinkEndpointCalmUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.LinkEndpointCmUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ProjectAreaAliasDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.QueriedStringDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.QueriedStringsCompoundDeserializer;
import com.ibm.rqm.oslc.xml.build.ExecutionWorkItemBuildManager;
import com.ibm.rqm.oslc.xml.build.JaxbPojoBuildManagerFactory;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestCaseHandle;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.model.VersionedTestCase;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel.CategoryQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel.ManyCategoryQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseCustomAttributeQueryModel.ManyCustomAttributeQueryModel;
import com.ibm.rqm.planning.common.service.IColumnMappingService.ArtifactType;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.integration.RemoteLinkLabelResolver;
import com.ibm.rqm.planning.service.integration.jaxb.CategoryJaxbUtils;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.integration.IRiskRestHandler;
import com.ibm.rqm.xml.bind.AbstractExecutionworkitem;
import com.ibm.rqm.xml.bind.Creator;
import com.ibm.rqm.xml.bind.CustomAttributes;
import com.ibm.rqm.xml.bind.Executionworkitem;
import com.ibm.rqm.xml.bind.Risk;
import com.ibm.rqm.xml.bind.executionworkitem.Priority;
import com.ibm.rqm.xml.bind.jazz.process.TeamArea;
import com.ibm.rqm.xml.factory.Executionworkitems;
import com.ibm.rqm.xml.factory.Identifiers;
import com.ibm.team.interop.common.service.IInteropService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel.ContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel.WorkItemQueryModel;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 *
 * REST handler for getting execution work items
 *
 */
public class ExecutionWorkItemGetHandler extends
		AbstractGetHandler<Executionworkitem> {

	/**
	 * Rel value set on blocking-defect links built from link-index triples and from URI
	 * references. Work item links built in the other branches carry no rel.
	 */
	private static final String EXECUTION_WORK_ITEM_DEFECT_REL = "blockedBy"; //$NON-NLS-1$

	private HashMap<String, IPredicateBinding> predicateBindingMap = null;
	
	/**
	 * Looks the service up on each call rather than holding it in a field.
	 */
	private ISettingsService getSettingsService() {
		return (ISettingsService) getService(ISettingsService.class);
	}

	/**
	 * Prefetch property keys this class handles itself. EXECUTIONRESULT selects the current result
	 * of each record from the record query model. EXECUTIONRESULTS selects rows straight from the
	 * execution result query model. createInfo, getSelectionElements and getPredicate check for
	 * these keys before handing any other key to the parent class.
	 */
	private static final String PROPERTY_EXECUTIONRESULT = "ExecutionWorkItemExecutionResult"; //$NON-NLS-1$
	private static final String PROPERTY_EXECUTIONRESULTS = "ExecutionWorkItemExecutionResults"; //$NON-NLS-1$

	/**
	 * Set in activate and used only in marshal, to build the copied-from and copied-root elements.
	 */
	private JaxbPojoBuildManagerFactory buildManagerFactory;

	/**
	 * The parent activates first so that getService works when the predicate map is built. That
	 * build also calls getItemType and runs service lookups.
	 */
	@Override
	protected void activate() {
		super.activate();

		buildManagerFactory = JaxbPojoBuildManagerFactory.INSTANCE;

		intializePredicateBindingMap();
	}

	/**
	 * Clears this class's fields before the parent deactivates, the reverse of the order in
	 * activate.
	 */
	@Override
	protected void deactivate() {

		predicateBindingMap = null;
		buildManagerFactory = null;

		super.deactivate();
	}

	/**
	 * Returns null before activate or after deactivate, so callers must not assume a map.
	 */
	protected HashMap<String, IPredicateBinding> getPredicateBindingMap() {
		return predicateBindingMap;
	}

	
	/**
	 * Builds three parameterised category queries for the category filters, then fills a new
	 * binding map. Every category query accepts categories whose type is scoped to this handler's
	 * item type, or scoped "Global" with a global-scope name equal to the ArtifactType for that
	 * item type.
	 */
	private void intializePredicateBindingMap() {

		// Root of the execution record model; every binding below points at one of its attributes.
		TestcaseExecutionRecordQueryModel selectionModel = TestcaseExecutionRecordQueryModel.ROOT;
		
		IIntegrationService integrationSvc = getService(IIntegrationService.class);
		ILinkService linkSvc = getService(ILinkService.class);
		IInteropService interopSvc = getService(IInteropService.class);
		IContributorService contributorSvc = getService(IContributorService.class);
		IProjectAliasService projectAliasSvc = getService(IProjectAliasService.class);
		IQueryService queryService = getService(IQueryService.class);

		CategoryQueryModel categoryModel = CategoryQueryModel.ROOT;
		
		// Finds categories by category-type name, passed as the single string argument. distinct()
		// drops duplicate rows that the joins to the category type can produce.
		IItemQuery categoryTypeQuery = IItemQuery.FACTORY.newInstance(categoryModel);
		categoryTypeQuery.filter(categoryModel.categoryType().name()._eq(categoryTypeQuery.newStringArg()).
				_and(categoryModel.categoryType().scope()._eq(getItemType().getName()).
								_or( categoryModel.categoryType().scope()._eq("Global").//$NON-NLS-1$
										_and(categoryModel.categoryType().globalScope().name()._eq(ArtifactType.getType(getItemType().getName()).name())))));
		categoryTypeQuery.distinct();
		
		// Same scope rule as the type query, but matches on the category's own name.
		IItemQuery categoryQuery = IItemQuery.FACTORY.newInstance(categoryModel);
		categoryQuery.filter(categoryModel.name()._eq(categoryQuery.newStringArg()).
				_and(categoryModel.categoryType().scope()._eq(getItemType().getName()).
								_or( categoryModel.categoryType().scope()._eq("Global").//$NON-NLS-1$
										_and(categoryModel.categoryType().globalScope().name()._eq(ArtifactType.getType(getItemType().getName()).name())))));
		categoryQuery.distinct();
		
		// Takes two string arguments in this order: the category name, then the category type
		// name. The compound deserializer for "category/@value" pairs it with the single-argument
		// query.
		IItemQuery subcategoryQuery = IItemQuery.FACTORY.newInstance(categoryModel);

		subcategoryQuery.filter(categoryModel.name()._eq(subcategoryQuery.newStringArg()).
				_and(categoryModel.categoryType().name()._eq(subcategoryQuery.newStringArg())).
				_and(categoryModel.categoryType().scope()._eq(getItemType().getName()).
				_or( categoryModel.categoryType().scope()._eq("Global").//$NON-NLS-1$
						_and(categoryModel.categoryType().globalScope().name()._eq(ArtifactType.getType(getItemType().getName()).name())))));
		
		subcategoryQuery.distinct();
		// A fresh map on each call replaces any map left from an earlier activation.
		predicateBindingMap = new HashMap<String, IPredicateBinding>();
		
		predicateBindingMap.put("title", new StringPredicateBinding( //$NON-NLS-1$
				selectionModel.name()));
		// Two ways to filter by project area: by alias through the project alias service, or by
		// href through an item-id URI deserializer.
		predicateBindingMap.put("projectArea/@alias", new SingleItemPredicateBinding( //$NON-NLS-1$
				selectionModel.processArea().projectArea(), new ProjectAreaAliasDeserializer(projectAliasSvc)));
		predicateBindingMap.put("projectArea/@href", new SingleItemPredicateBinding( //$NON-NLS-1$
				selectionModel.processArea().projectArea(), new ItemOidUriDeserializer()));
		// Each of creator and owner has two keys. The plain key takes a contributor id. The
		// "/@resource" key takes a URI whose name part is handed to the same contributor-id
		// deserializer.
		predicateBindingMap.put("creator", new SingleItemPredicateBinding( //$NON-NLS-1$
				selectionModel.originator(), new ContributorIdDeserializer(contributorSvc)));
		predicateBindingMap.put("creator/@resource", new SingleItemPredicateBinding( //$NON-NLS-1$
				selectionModel.originator(), new ItemNameUriDeserializer(new ContributorIdDeserializer(contributorSvc))));
		predicateBindingMap.put("owner", new SingleItemPredicateBinding( //$NON-NLS-1$
				selectionModel.owner(), new ContributorIdDeserializer(contributorSvc)));
		predicateBindingMap.put("owner/@resource", new SingleItemPredicateBinding( //$NON-NLS-1$
				selectionModel.owner(), new ItemNameUriDeserializer(new ContributorIdDeserializer(contributorSvc))));
		// "updated" filters on the record's modified date, the same value that marshal writes into
		// the updated element.
		predicateBindingMap.put("creationDate", new DateTimePredicateBinding( //$NON-NLS-1$
				selectionModel.creationDate()));
		predicateBindingMap.put("updated", new DateTimePredicateBinding( //$NON-NLS-1$
				selectionModel.modified()));
		// These href filters resolve an integration service URI to a single item and match it
		// against the record's own reference.
		predicateBindingMap.put("configuration/@href", new SingleItemPredicateBinding( //$NON-NLS-1$
				selectionModel.configuration(), new IntegrationServiceUriDeserializer(integrationSvc)));
		predicateBindingMap.put("testphase/@href", new SingleItemPredicateBinding( //$NON-NLS-1$
				selectionModel.phase(), new IntegrationServiceUriDeserializer(integrationSvc)));
		predicateBindingMap.put("testplan/@href", new SingleItemPredicateBinding( //$NON-NLS-1$
				selectionModel.testPlan(), new IntegrationServiceUriDeserializer(integrationSvc)));
		predicateBindingMap.put("testcase/@href", new SingleItemPredicateBinding( //$NON-NLS-1$
				selectionModel.testCase(), new IntegrationServiceUriDeserializer(integrationSvc)));
		// Resolves each defect URI to the records linked to it through the blocking-defect link
		// type, and then matches on the record item id.
		predicateBindingMap.put("blockingdefects/@href", new ItemIdsPredicateBinding( //$NON-NLS-1$
				selectionModel.itemId(), new LinkEndpointCmUriDeserializer(linkSvc, interopSvc,
						new String[] {"com.ibm.rqm.execution.linktype.ewiblockingdefect"}))); //$NON-NLS-1$
		// "@term" filters through the category-type query and "@value" through the compound name
		// queries. Both test the record's category collection.
		predicateBindingMap.put("category/@term", new ManyItemsFilterPredicateBinding( //$NON-NLS-1$
				selectionModel.collections(), new QueriedStringDeserializer(queryService, categoryTypeQuery)));
		predicateBindingMap.put("category/@value", new ManyItemsCompoundPredicateBinding( //$NON-NLS-1$
				selectionModel.collections(), new QueriedStringsCompoundDeserializer(queryService, 
						categoryQuery, subcategoryQuery)));
		predicateBindingMap.put("customAttributes/customAttribute/name", new StringPredicateBinding( //$NON-NLS-1$
				selectionModel.customAttributes().name()));
		// A custom attribute value is tested against four extension kinds: string, medium string,
		// int and timestamp.
		predicateBindingMap.put("customAttributes/customAttribute/value", new ExtensionValuePredicateBinding( //$NON-NLS-1$
						selectionModel.stringExtensions().value(),
						selectionModel.mediumStringExtensions().value(),
						selectionModel.intExtensions().value(),
						selectionModel.timestampExtensions().value()));
		// Deployment URIs become record item ids through the runs-on-deployment link type, using
		// the CALM-style link endpoint deserializer.
		predicateBindingMap.put("runsOnDeployment/@href", new ItemIdsPredicateBinding( //$NON-NLS-1$
				selectionModel.itemId(), new LinkEndpointCalmUriDeserializer(linkSvc, 
						new String[] {"com.ibm.rqm.execution.linktype.runsondeployment"}))); //$NON-NLS-1$
		// Copied-from and copied-root filters compare the item id of the referenced record, not a
		// handle.
		predicateBindingMap.put("copiedFrom/@href", new ItemIdPredicateBinding( //$NON-NLS-1$
				selectionModel.copiedFrom().itemId(), new IntegrationServiceUriDeserializer(integrationSvc)));
		predicateBindingMap.put("copiedRoot/@href", new ItemIdPredicateBinding( //$NON-NLS-1$
				selectionModel.copiedRoot().itemId(), new IntegrationServiceUriDeserializer(integrationSvc)));
	}

	
	/**
	 * For abbreviated output it returns an immutable empty map, so callers must not add to it.
	 * Otherwise it runs one prefetch per property and keys each result map by the item type that
	 * marshal later reads from the cache.
	 */
	protected Map<IItemType, Map<UUID, ItemInfo>> handlePrefetch(List<IItemHandle> handles, 
			boolean abbreviate) throws TeamRepositoryException {

		if (!abbreviate) {
        	Map<IItemType, Map<UUID, ItemInfo>> cacheMap = new HashMap<IItemType, Map<UUID,ItemInfo>>();

        	// Prefetch creator and owner
        	Map<UUID, ItemInfo>  contributorMap = prefetch(handles, TestcaseExecutionRecordQueryModel.ROOT, "Creator"); //$NON-NLS-1$
        	// Creator and owner share one contributor map. A contributor who is both creator and
        	// owner keeps the single entry put last, from the "Owner" prefetch.
        	contributorMap.putAll(prefetch(handles, TestcaseExecutionRecordQueryModel.ROOT, "Owner")); //$NON-NLS-1$
        	cacheMap.put(IContributor.ITEM_TYPE, contributorMap);         

        	// Prefetch categories
        	cacheMap.put(ICategory.ITEM_TYPE, prefetch(handles, TestcaseExecutionRecordQueryModel.ROOT, "Category")); //$NON-NLS-1$

        	// prefetch versioned test cases
        	cacheMap.put(IVersionedTestCase.ITEM_TYPE, prefetch(handles, TestcaseExecutionRecordQueryModel.ROOT, "Case")); //$NON-NLS-1$

        	// prefetch versioned test plans
        	cacheMap.put(IVersionedTestPlan.ITEM_TYPE, prefetch(handles, TestcaseExecutionRecordQueryModel.ROOT, "Plan")); //$NON-NLS-1$

        	//prefetch versioned test scripts
        	cacheMap.put(IVersionedExecutionScript.ITEM_TYPE, prefetch(handles, TestcaseExecutionRecordQueryModel.ROOT, "Script")); //$NON-NLS-1$

        	// Uses the class's own property key, so createInfo and getSelectionElements route this
        	// prefetch to the current-result columns and predicate.
        	cacheMap.put(IExecutionResult.ITEM_TYPE, prefetch(handles, TestcaseExecutionRecordQueryModel.ROOT, PROPERTY_EXECUTIONRESULT));

        	//prefetch customattributes
        	cacheMap.put(ICustomAttribute.ITEM_TYPE, prefetch(handles, TestcaseExecutionRecordQueryModel.ROOT, "CustomAttributes")); //$NON-NLS-1$

        	//prefetch customattributesvalue
        	cacheMap.put(CUSTOMATTRIBUTEVALUE_ITEMTYPE, prefetch(handles, TestcaseExecutionRecordQueryModel.ROOT, "CustomAttributeValue")); //$NON-NLS-1$
			return cacheMap;
		} 

		return Collections.emptyMap();
	}

	/**
	 * An OSLC links request gets an OSLC URI for the item. Any other request resolves a resource
	 * URI from the record's external id, or from a built id when none is set. For example, with
	 * resource type "executionworkitem", a blank external id and record id 42, the id becomes
	 * getIRIPrefix() + "executionworkitem:42".
	 */
	protected String resolveIdentifierProperty(IIntegrationServiceURI uri, IItem item)
			throws TeamRepositoryException {
		if( uri.isOslcLinksRequest())
		{
			//oslc links request
			return createOslcURI(uri.getProjectAreaHandle(),(IItem) item).toString();
		}
		else
		{
			ITestcaseExecutionRecord record = (ITestcaseExecutionRecord) item;

			String externalId = record.getExternalId();
	
			// Trimming makes an external id of only spaces count as missing.
			if( externalId == null || externalId.trim().isEmpty() ) {
				externalId = getIRIPrefix() + uri.getResourceType() + ":" + record.getId(); //$NON-NLS-1$
			}
	
			return uri.resolve(uri.getResourceType(), externalId).toString(true);
		}

	}

	/**
	 * Fills the binding object in a fixed order. The identifier, title, description and updated
	 * elements are built even for abbreviated output. All linked elements are built only when
	 * abbreviate is false. Component, custom attributes and runsOnDeployment come after that
	 * block, so they are also built for abbreviated output. Every linked element first tries the
	 * request's prefetch cache and fetches from the repository only on a miss.
	 */
	@Override
	protected Executionworkitem marshal(IItemHandle item, IIntegrationServiceURI uri,
			 boolean abbreviate, IFields fields) throws TeamRepositoryException {

		long start = System.currentTimeMillis();
		
		IRepositoryItemService itemSvc = getService(IRepositoryItemService.class);
		IProcessServerService processSvc = getService(IProcessServerService.class);
		IIntegrationService integrationSvc = getService(IIntegrationService.class);
		IExecutionResultService executionResultService = getService(IExecutionResultService.class);
		IQueryService queryService = getService(IQueryService.class);
		IConfigurationAwareRepositoryItemService configReadService = getService(IConfigurationAwareRepositoryItemService.class);
		ISettingsService settingsService = getSettingsService();
		IQualityManagerConfigurationService qmService = getService(IQualityManagerConfigurationService.class);

		// Only the exact metadata value "UUID" switches on the extra id attributes that carry item
		// UUIDs on linked elements.
		boolean includeVegaId = "UUID".equals(uri.getMetadata()); //$NON-NLS-1$

		// The handle may already carry full state. If it does not, the record is fetched here so
		// every later step can read its attributes.
		ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) item.getFullState();

		if (ewi == null) {
			ewi = RepositoryUtils.fetchItem(itemSvc, item);
		}

		// Detail timing is only logged when enabled. Here it covers just the fetch of the record.
		if (PerfLog.isDetailEnabled()) {
			PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_fetch", System.currentTimeMillis() - start); //$NON-NLS-1$
		}
		
		Executionworkitem jaxbEWI = new Executionworkitem();

		// identifier
		if (fields == null || fields.select("identifier")) { //$NON-NLS-1$
			// A null fields argument selects every element. Each later block repeats this test
			// with its own element name.
			jaxbEWI.setIdentifier(resolveIdentifierProperty(uri, ewi));
		}

		// title
		if (fields == null || fields.select("title")) { //$NON-NLS-1$
			jaxbEWI.setTitle(ewi.getName());
		}

		// description
		if (fields == null || fields.select("description")) { //$NON-NLS-1$
			jaxbEWI.setDescription(ewi.getSummary());
		}

		// updated
		if (fields == null || fields.select("updated")) { //$NON-NLS-1$
			// The updated element comes from the record's modified date and is left out when that
			// date is null. The ETL flag is passed into the date conversion.
			Date creationDate = ewi.modified();
			if (creationDate != null) {
				XMLGregorianCalendar date2 = Util.getGregorianCalendar(creationDate, uri.isEtlMode());
				jaxbEWI.setUpdated(date2);
			}
		}

		// Everything in this block is skipped for abbreviated output, including all linked
		// artifacts.
		if (!abbreviate) {
			
			
			// The build manager wraps jaxbEWI, so the setters it runs inside the callables write
			// into the same object this method returns.
			final ExecutionWorkItemBuildManager buildManager = buildManagerFactory.newExecutionWorkItemBuildManager(jaxbEWI, 
					fields, integrationSvc);
			
			// findItem searches the non-PLE projects plus the request's project area. It returns
			// null when the referenced record is not found, and then the element is left out.
			QueryEachNonPLEProjectPlusCurrent query = new QueryEachNonPLEProjectPlusCurrent(queryService,
				itemSvc, configReadService, settingsService, qmService, uri.getProjectAreaHandle());

			final ITestcaseExecutionRecord testcaseExecutionRecord = ewi;			
			final TestArtifact artifactCopiedFrom = query.findItem(testcaseExecutionRecord.getCopiedFrom());
			if (artifactCopiedFrom != null) {
				// Resolves the copied-from record under that artifact's own configuration. A
				// PermissionDeniedException leaves the element out and logs a warning. Other
				// exceptions thrown inside the callable are not caught here.
				runWithActiveConfiguration(new Callable() {
					
					@Override
					public Object call() throws Exception {
						try {
							buildManager.setCopiedFrom((ITestcaseExecutionRecord) artifactCopiedFrom.resolveAsVersionableElseItem(), 
									artifactCopiedFrom.getProjectArea());
						}
						catch (PermissionDeniedException e) {
							// ignore property
							getLog().warn("Permission denied for copied from artifact: " +
									testcaseExecutionRecord.getCopiedFrom() + " referenced by artifact: " +
									testcaseExecutionRecord, e); //$NON-NLS-1$
						}
						return null;
					}
				}, artifactCopiedFrom.getConfiguration());
			}
			// Same steps as copied-from, for the root of the copy chain.
			final TestArtifact artifactCopiedRoot = query.findItem(testcaseExecutionRecord.getCopiedRoot());
			if (artifactCopiedRoot != null) {
				runWithActiveConfiguration(new Callable() {
					
					@Override
					public Object call() throws Exception {
						try {
							buildManager.setCopiedRoot((ITestcaseExecutionRecord) artifactCopiedRoot.resolveAsVersionableElseItem(), 
									artifactCopiedRoot.getProjectArea());
						}
						catch (PermissionDeniedException e) {
							// ignore property
							getLog().warn("Permission denied for copied root artifact: " +
									testcaseExecutionRecord.getCopiedRoot() + " referenced by artifact: " +
									testcaseExecutionRecord, e); //$NON-NLS-1$
						}
						
						return null;
					}
				}, artifactCopiedRoot.getConfiguration());
			}
			
			
			// webId
			if (fields == null || fields.select("webId")) { //$NON-NLS-1$
				// webId is the record's numeric id, not its UUID or external id.
				jaxbEWI.setWebId(ewi.getId());
			}

			// creationDate
			if (fields == null || fields.select("creationDate")) { //$NON-NLS-1$
				Date creationDate = ewi.getCreationDate();
				if (creationDate != null) {
					jaxbEWI.setCreationDate(Util.getGregorianCalendar(creationDate, uri.isEtlMode()));
				}
			}

			// creator
			if (fields == null || fields.select("creator")) { //$NON-NLS-1$
				// The creator comes from the prefetched contributor info when present. Otherwise
				// the full contributor is fetched. When that fetch returns null, no creator
				// element is written.
				IContributorHandle creatorHandle = ewi.getOriginator();
				if (creatorHandle != null) {
					ContributorInfo creatorInfo = uri.getCachedItem(creatorHandle);
					if(creatorInfo != null) {
						Creator creator = new Creator();
						creator.setContent(creatorInfo.userId);
						creator.setName(creatorInfo.name);
						// The contributor URI can be null; the resource attribute is then set to
						// null, not omitted by skipping the creator.
						java.net.URI cUri = JaxbUtils.getContributorUri(getService(IServerDescriptionService.class), creatorHandle, creatorInfo.userId);
						creator.setResource((cUri == null ? null : cUri.toString()));
						jaxbEWI.setCreator(creator);
					} else {
						IContributor creator = RepositoryUtils.fetchItem(itemSvc, creatorHandle);
						if (creator != null) {
							Creator jazzCreator = new Creator();
							jazzCreator.setResource(getContributorURI(creator));
							jazzCreator.setContent(creator.getUserId());
							jazzCreator.setName(creator.getName()); //Comes from the whole state of the item
							jaxbEWI.setCreator(jazzCreator);
						}
					}
				}
			}

			// owner
			if (fields == null || fields.select("owner")) { //$NON-NLS-1$
				// The owner is built by utilGetJazzUser, which gets the request URI for cache
				// lookups.
				jaxbEWI.setOwner(utilGetJazzUser(uri, itemSvc, ewi.getOwner()));
			}

			// frequency
			if (fields == null || fields.select("frequency")) { //$NON-NLS-1$
					jaxbEWI.setFrequency(ewi.getFrequency());
			}

			// legacydata
			if (fields == null || fields.select("legacydata")) { //$NON-NLS-1$
				// Legacy data and notes are read through ContentFetcher only when the record holds
				// content. The second fetch argument differs between the two calls.
				IContent legacydata = ewi.getLegacyData();
				boolean hasLegacyData = legacydata != null;
				if (hasLegacyData) {
					jaxbEWI.setLegacydata(new ContentFetcher(getService(IContentService.class)).fetch(legacydata, false));
				}
			}

			// notes
			if (fields == null || fields.select("notes")) { //$NON-NLS-1$
				IContent notes = ewi.getNotes();
				boolean hasNotes = notes != null;
				if (hasNotes) {
					jaxbEWI.setNotes(new ContentFetcher(getService(IContentService.class)).fetch(notes, true));
				}
			}

			// priority
			if (fields == null || fields.select("priority")) { //$NON-NLS-1$
				// Priority has both its literal value and a resource URI computed for the
				// request's project area.
				Priority jaxPriorityContent = new Priority();
				jaxPriorityContent.setContent(ewi.getExecutionPriority());
				jaxPriorityContent.setResource(com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils.computePriorityResource(ewi.getExecutionPriority(), 
						uri.getProjectAreaHandle(), integrationSvc));
				jaxbEWI.setPriority(jaxPriorityContent);
			}

			// estimate
			if (fields == null || fields.select("estimate")) { //$NON-NLS-1$
				// Values below zero mean no estimate and leave the element out. An estimate of 0
				// is still written.
				long est = ewi.getEstimate();
				if (est > -1) {
					jaxbEWI.setEstimate(est);
				}
			}

			// timeSpent
			if (fields == null || fields.select("timeSpent")) { //$NON-NLS-1$
				// Same sentinel rule as estimate: -1 or lower leaves timeSpent out.
				long timeSpent = ewi.getTimeSpent();
				if (timeSpent > -1) {
					jaxbEWI.setTimeSpent(timeSpent);
				}
			}

			// regression
			if (fields == null || fields.select("regression")) { //$NON-NLS-1$
					jaxbEWI.setRegression(ewi.isRegression());
			}

			// tags
			if (fields == null || fields.select("tags")) { //$NON-NLS-1$
					jaxbEWI.setTags(ewi.getTags());
			}

			// weight
			if (fields == null || fields.select("weight")) { //$NON-NLS-1$
					jaxbEWI.setWeight(ewi.getWeight());
			}

			// category
			if (fields == null || fields.select("category")) { //$NON-NLS-1$
				// Each non-null category handle is turned into a term/value pair. valueUUID is
				// taken from the handle itself, so it is available even when the info comes from
				// the cache.
				ICategoryHandle[] cats = ewi.getCollections().toArray(new ICategoryHandle[ewi.getCollections().size()]);
				String valueUUID;
				for (ICategoryHandle catH : cats) {
					if(catH != null) {
						valueUUID = catH.getItemId().getUuidValue();  // get UUID value
						CatInfo cat = uri.getCachedItem(catH);
						if(cat == null) {
							ICategory category = RepositoryUtils.fetchItem(itemSvc, catH);
							// On a cache miss both the category and its type are fetched. The loop
							// skips this category through continue when either one is archived.
							ICategoryType categoryType = RepositoryUtils.fetchItem(itemSvc, category.getCategoryType(), IRepositoryItemService.COMPLETE);
							if (category.isArchived() || categoryType.isArchived()) {
								// don't return archived items
								continue;
							}
							// The fourth argument is the category type's archived flag, which the
							// check below reads as cat.isArchived.
							cat = new CatInfo(category.getName(), categoryType.getName(), categoryType.getItemId().getUuidValue(), categoryType.isArchived(),
									category.getExternalId(), category.getExternalURI());
						}
						// Cached entries come from the prefetch and can carry an archived flag, so
						// they are filtered here, not by the continue above.
						if(cat != null && !cat.isArchived) {
							AbstractExecutionworkitem.Category featureContent = new AbstractExecutionworkitem.Category();
							featureContent.setTerm(cat.typeName);
							featureContent.setValue(cat.name);
							// The href comes from CategoryJaxbUtils.resolveCategoryType, which
							// uses the cached info, the request URI and the IRI prefix.
							featureContent.setHref(CategoryJaxbUtils.resolveCategoryType(cat, uri, getIRIPrefix()).toString());
							if(includeVegaId) {
								featureContent.setTermUUID(cat.typeUUID);
								featureContent.setValueUUID(valueUUID);
							}
							jaxbEWI.getCategory().add(featureContent);
						}
					}
				}
			}

			// testCase and Risk
			boolean selectTestCase = (fields == null || fields.select("testcase")); //$NON-NLS-1$
			// One test case lookup serves both the testcase element and the risk element, so
			// selecting either one triggers it.
			boolean selectRisk     = (fields == null || fields.select("risk")); //$NON-NLS-1$

			if (selectTestCase || selectRisk) {
				CaseInfo caseInfo = null;
				long startTC = System.currentTimeMillis();
				// With no test case, neither a testcase element nor a risk element is written.
				IVersionedTestCaseHandle tch = ewi.getTestCase();
				if (tch != null) {
					
					caseInfo = uri.getCachedItem(tch);
					if(caseInfo == null) {
						IVersionedTestCase vtc = RepositoryUtils.fetchItem(itemSvc, tch);
						// For a snapshot, the test case is read at the versioned item's version
						// state, and its revision is kept for the href. A non-snapshot gets info
						// only when it is not archived and the request is not for OSLC links. The
						// risk item id is recorded only when risk is selected.
						if(vtc.isSnapshot()) {
							ITestCaseHandle stc = (ITestCaseHandle) ITestCase.ITEM_TYPE.createItemHandle(vtc.getTestCase().getItemId(), vtc.getVersionStateId());
							ITestCase tc = (ITestCase) itemSvc.fetchState(stc, null);
							caseInfo = new CaseInfo(vtc.getItemId(), tc.getId(), tc.getExternalId(), vtc.getRevision(), vtc.isSnapshot());
						} else if (!vtc.isArchived() && ! uri.isOslcLinksRequest()) {
							ITestCase testcase;
							testcase = RepositoryUtils.fetchItem(itemSvc, vtc.getTestCase(), null);
							IRiskHandle riskh = vtc.getRisk();
							if(selectRisk && riskh != null)
							{
								//createInfo for cache
								caseInfo = new CaseInfo(vtc.getItemId(), testcase.getId(), testcase.getExternalId(),riskh.getItemId());
							}
							else
							{
								caseInfo = new CaseInfo(vtc.getItemId(), testcase.getId(), testcase.getExternalId());
							}
						}
					}

					// In OSLC links mode the element is written even when no info was built. It
					// then points at the versioned test case item with no state id.
					if (uri.isOslcLinksRequest() || caseInfo != null) {
							AbstractExecutionworkitem.Testcase linkTestCase = new AbstractExecutionworkitem.Testcase();
						if (uri.isOslcLinksRequest()) {
							// OSLC links request
							IItemHandle vtcHandle = VersionedTestCase.ITEM_TYPE.createItemHandle(tch.getItemId(), null);
							URI oslcURI = createOslcURI(uri.getProjectAreaHandle(), vtcHandle);
							linkTestCase.setHref(oslcURI.toString());
						} else {
							// Falls back to a built id when the external id is null or blank. For
							// example, test case id 17 gives getIRIPrefix() + "testcase:17",
							// resolved as "testcase/" followed by that id.
							String externalId = caseInfo.externalId;
							if (externalId == null || externalId.trim().length() == 0) {

								externalId = getIRIPrefix() + "testcase" + ":" + caseInfo.id; //$NON-NLS-1$

							}

							IIntegrationServiceURI vtcURI = uri.resolveHref("testcase" + "/" + externalId); //$NON-NLS-1$ //$NON-NLS-2$

							// Only snapshot links carry a revision parameter, so they point at the
							// captured version and not the current one.
							if (caseInfo.isSnapshot) {
								vtcURI.setRevision(String.valueOf(caseInfo.revision));
							}

							linkTestCase.setHref(vtcURI.toString());
						}

						if (includeVegaId) {
							linkTestCase.setId(tch.getItemId().getUuidValue());
						}

						jaxbEWI.setTestcase(linkTestCase);
					}
					// risk
					if (selectRisk) {
						// When the cache or the test case lookup above gave a risk id, only the
						// risk state id attribute is fetched. Otherwise the full versioned test
						// case is fetched to find both values. The risk handle carries that state
						// id, so doGET reads the risk as it was at that state.
						long startRSK = System.currentTimeMillis();
						IVersionedTestCase vtc = null;
						UUID riskId = null;
						UUID riskStateId = null;
						if (caseInfo != null && caseInfo.riskItemId != null) {
							riskId = caseInfo.riskItemId;
							// only the riskStateId is still needed
							vtc = (IVersionedTestCase) RepositoryUtils.fetchItem(itemSvc, tch, new String[]{
									PlanningPackage.eINSTANCE.getVersionedTestCase_RiskStateId().getName()});

							riskStateId = vtc.getRiskStateId();
						} else {
							vtc = (IVersionedTestCase) RepositoryUtils.fetchItem(itemSvc, tch);
							IRiskHandle riskHandle = vtc.getRisk();
							if (riskHandle != null) {
								riskId = vtc.getRisk().getItemId();
								riskStateId = vtc.getRiskStateId();
							}
						}
						// A null result from doGET leaves the risk element out.
						if (riskId != null) {
							IRiskRestHandler riskHandler = getService(IRiskRestHandler.class);
							IRiskHandle handle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(riskId, riskStateId);
							Risk jaxbRisk = (Risk) riskHandler.doGET(handle);
							if (jaxbRisk != null) {
								jaxbEWI.setRisk(jaxbRisk);
							}
						}
						if (PerfLog.isDetailEnabled()) {
							PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_risk", System.currentTimeMillis() - startRSK); //$NON-NLS-1$
						}
					}
				}

				// This timing covers the test case lookup and the risk lookup together.
				if (PerfLog.isDetailEnabled()) {
					PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_testcase", System.currentTimeMillis() - startTC); //$NON-NLS-1$
				}
			}

			// testPlan
			if (fields == null || fields.select("testplan")) { //$NON-NLS-1$
				long startP = System.currentTimeMillis();
				// Test plans follow the test case pattern: cache first, then snapshot state or the
				// current non-archived plan.
				IVersionedTestPlanHandle tph = ewi.getTestPlan();
				if (tph != null) {
					ItemInfo planInfo = uri.getCachedItem(tph);
					if(planInfo == null) {
						IVersionedTestPlan vtp = RepositoryUtils.fetchItem(itemSvc, tph);
						// A snapshot plan is read at its version state id, and the revision and
						// snapshot flag are kept for the href.
						if(vtp.isSnapshot()) {
							ITestPlanHandle stp = (ITestPlanHandle) ITestPlan.ITEM_TYPE.createItemHandle(vtp.getTestPlan().getItemId(), vtp.getVersionStateId());
							ITestPlan tp = (ITestPlan) itemSvc.fetchState(stp, null);
							planInfo = new ItemInfo(vtp.getItemId(), tp.getId(), tp.getExternalId(), vtp.getRevision(), vtp.isSnapshot());						
						} else if (!vtp.isArchived() && ! uri.isOslcLinksRequest()) {
							ITestPlanHandle tp = vtp.getTestPlan();
							ITestPlan tpi = RepositoryUtils.fetchItem(itemSvc, tp);
							planInfo = new ItemInfo(vtp.getItemId(), tpi.getId(), tpi.getExternalId());						
						}
					}
					if (uri.isOslcLinksRequest() || planInfo != null) {
							AbstractExecutionworkitem.Testplan testplan = new AbstractExecutionworkitem.Testplan();
						if (uri.isOslcLinksRequest()) {
							URI oslcUrl = createOslcURI(uri.getProjectAreaHandle(), tph);
							testplan.setHref(oslcUrl.toString());
						} else {
							String externalId = planInfo.externalId;
						
							// Only a null or empty external id triggers the fallback here; unlike
							// the test case branch, there is no trim.
							if (externalId == null || externalId.length() == 0) {

								externalId = getIRIPrefix() + "testplan" + ":" + planInfo.id; //$NON-NLS-1$
							}

							IIntegrationServiceURI iUri = uri.resolveHref("testplan" + "/" + externalId); //$NON-NLS-1$ //$NON-NLS-2$

							if (planInfo.isSnapshot) {
								iUri.setRevision(String.valueOf(planInfo.revision));
							}

							testplan.setHref(iUri.toString());
						}						
						// The id is the versioned plan handle's UUID, not the UUID of the
						// underlying plan.
						if (includeVegaId) {
							testplan.setId(tph.getItemId().getUuidValue());

								}
						jaxbEWI.setTestplan(testplan);
					}
				}

				if (PerfLog.isDetailEnabled()) {
					PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_plan", System.currentTimeMillis() - startP); //$NON-NLS-1$
				}
			}

			// testScript
			boolean selectTestScript = (fields == null || fields.select("testscript")); //$NON-NLS-1$
			// The script's type decides which element is written. A manual script can only produce
			// testscript and any other script only remotescript, so selecting just one of the two
			// can write nothing.
			boolean selectRemoteTestScript = (fields == null || fields.select("remotescript")); //$NON-NLS-1$
			if (selectTestScript || selectRemoteTestScript) {
				long startSC = System.currentTimeMillis();
				// The record's default versioned script is the only script linked.
				IVersionedExecutionScriptHandle tsh = ewi.getVDefaultScript();
				if (tsh != null) {
					ScriptInfo scriptInfo = uri.getCachedItem(tsh);
					// An archived versioned script gets no info on a cache miss, so no script
					// element is written.
					if(scriptInfo == null) {
						IVersionedExecutionScript vts = RepositoryUtils.fetchItem(itemSvc, tsh);
						if (!vts.isArchived()) {
							IExecutionScript ts = null;
							// A snapshot script is read at its version state id through a
							// manual-script handle. A current script is fetched complete.
							if(vts.isSnapshot()) {
								IExecutionScriptHandle sscr = (IExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(
										vts.getExecutionScript().getItemId(), vts.getVersionStateId());
								ts = (IExecutionScript) itemSvc.fetchState(sscr, null);
							} else {
								ts = RepositoryUtils.fetchItem(itemSvc, vts.getExecutionScript(), IRepositoryItemService.COMPLETE);
							}
							// Manual means the script type equals the manual script type id
							// exactly. A null type counts as not manual.
							boolean isManual = (ts.getScriptType()  != null && "com.ibm.rqm.planning.common.scripttype.manual".equals(ts.getScriptType())); //$NON-NLS-1$
							scriptInfo = new ScriptInfo(ts.getItemId(), ts.getId(), ts.getExternalId(), vts.getRevision(), vts.isSnapshot(), isManual);
						}
					}
					if(scriptInfo != null) {
						// Manual and non-manual scripts share the href steps and differ only in
						// resource name and element class.
						if( scriptInfo.isManual)
						{
							//manual script
							if(selectTestScript){
								
								String scriptHref = null;
								if( uri.isOslcLinksRequest())
								{
									//oslc links request
									URI oslcUrl = createOslcURI(uri.getProjectAreaHandle(), tsh);
									scriptHref = oslcUrl.toString();
								}
								else
								{
									String externalId = scriptInfo.externalId;
								
									if (externalId == null || externalId.length() == 0) {
		
										
										// For example, script id 8 with no external id gives
										// getIRIPrefix() + "testscript:8".
										externalId = getIRIPrefix() + "testscript" + ":" + scriptInfo.id; //$NON-NLS-1$
									}
		
									IIntegrationServiceURI iUri = uri.resolveHref("testscript" + "/" + externalId); //$NON-NLS-1$ //$NON-NLS-2$
		
									if (scriptInfo.isSnapshot) {
										iUri.setRevision(String.valueOf(scriptInfo.revision));
									}
									
									scriptHref = iUri.toString();
								}
								
								AbstractExecutionworkitem.Testscript testscript = new AbstractExecutionworkitem.Testscript();
								if (includeVegaId) {
									testscript.setId(tsh.getItemId().getUuidValue());
								}
								testscript.setHref(scriptHref);
								jaxbEWI.setTestscript(testscript);
								
							}
						}
						else
						{
							//remote script
							if(selectRemoteTestScript){
								
								String scriptHref = null;
								if( uri.isOslcLinksRequest())
								{
									//oslc links request
									URI oslcUrl = createOslcURI(uri.getProjectAreaHandle(), tsh);
									scriptHref = oslcUrl.toString();
								}
								else
								{
									String externalId = scriptInfo.externalId;
								
									if (externalId == null || externalId.length() == 0) {
		
										
										// Same fallback as above under the "remotescript" name,
										// for example getIRIPrefix() + "remotescript:8".
										externalId = getIRIPrefix() + "remotescript" + ":" + scriptInfo.id; //$NON-NLS-1$
									}
		
									IIntegrationServiceURI iUri = uri.resolveHref("remotescript" + "/" + externalId); //$NON-NLS-1$ //$NON-NLS-2$
		
									if (scriptInfo.isSnapshot) {
										iUri.setRevision(String.valueOf(scriptInfo.revision));
									}
		
									
									scriptHref = iUri.toString();
								}

								
								AbstractExecutionworkitem.Remotescript remotescript = new AbstractExecutionworkitem.Remotescript();
								if (includeVegaId) {
									remotescript.setId(tsh.getItemId().getUuidValue());
								}
								remotescript.setHref(scriptHref);
								jaxbEWI.setRemotescript(remotescript);
								
							}
							
						}
					}
				}

				if (PerfLog.isDetailEnabled()) {
					PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_testscript", System.currentTimeMillis() - startSC); //$NON-NLS-1$
				}
			}


			// testPhase
			boolean selectTestPhase = (fields == null || fields.select("testphase")); //$NON-NLS-1$
			// Both phase elements need the test phase, so either selection triggers the lookup.
			boolean selectPhase = (fields == null || fields.select("phase")); //$NON-NLS-1$
			if (selectTestPhase || selectPhase) {
				long startPH = System.currentTimeMillis();
				ITestPhaseHandle tph = ewi.getPhase();
				// A phase handle that no longer exists writes neither element. The state is read
				// through a helper, because the handle can point at a snapshot.
				if (tph != null && itemSvc.itemExists(tph)) {
					// get full state as handle may be a snapshot
					ITestPhase iteration = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(ewi, itemSvc);
					// The testphase href uses the phase's external id, or a built "testphase:<id>"
					// id when none is set.
					if (selectTestPhase) {
						String externalId = iteration.getExternalId();
						if (externalId == null || externalId.length() == 0) {

							externalId = getIRIPrefix() + "testphase" + ":" + iteration.getId(); //$NON-NLS-1$
						}

						IIntegrationServiceURI iUri = uri.resolveHref("testphase" + "/" + externalId); //$NON-NLS-1$ //$NON-NLS-2$

						AbstractExecutionworkitem.Testphase testphase = new AbstractExecutionworkitem.Testphase();
						testphase.setHref(iUri.toString());

						if (includeVegaId) {
							testphase.setId(iteration.getItemId().getUuidValue());
						}
						jaxbEWI.setTestphase(testphase);
					}
					// The phase element only carries an id, so it is written only when UUID
					// metadata was asked for.
					if (includeVegaId && selectPhase) {
						AbstractExecutionworkitem.Phase phase = new AbstractExecutionworkitem.Phase();
						phase.setId(iteration.getItemId().getUuidValue());
						jaxbEWI.setPhase(phase);
					}
				}

				if (PerfLog.isDetailEnabled()) {
					PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_phase", System.currentTimeMillis() - startPH); //$NON-NLS-1$
				}
			}

			// consider snapshots on PDF page
			boolean includeCloneForSnapshot = uri.isPdfMode();

			// lastPassedExecutionResult
			if (fields == null || fields.select("lastpassedexecutionresult")) { //$NON-NLS-1$

				// Finds the record's last result in the PASSED state. Archived results count only
				// when the request includes archived items, and snapshot clones count only in PDF
				// mode.
				long startTime = System.currentTimeMillis();

				IExecutionResultHandle executionResult = executionResultService.findLastExecutionResultInTCERWithStateId(
							(ITestcaseExecutionRecordHandle) ewi.getItemHandle(),
							uri.isIncludeArchived(), includeCloneForSnapshot, uri.getProjectAreaHandle(), IExecutionResultStateService.DefaultExecutionState.PASSED.getId());

				if (executionResult != null) {
					
					// A cached entry is used when present; otherwise the result is fetched, and a
					// null fetch leaves the element out.
					ItemInfo executionResultItemInfo = (ItemInfo) uri.getCachedItem(executionResult);

					if (executionResultItemInfo == null) {
						IExecutionResult executionResultItem = RepositoryUtils.fetchItem(itemSvc, executionResult);

						if (executionResultItem != null)
							executionResultItemInfo = new ItemInfo(executionResultItem.getItemId(), executionResultItem.getId(), executionResultItem.getExternalId());
					}

					if (executionResultItemInfo != null) 
					{
						AbstractExecutionworkitem.Lastpassedexecutionresult lastPassedExecutionResult = new AbstractExecutionworkitem.Lastpassedexecutionresult();
						if (uri.isOslcLinksRequest()) {
							lastPassedExecutionResult.setHref(createOslcURI(uri.getProjectAreaHandle(), executionResult).toString());
						} else {
							String externalId = executionResultItemInfo.externalId;
							// Same fallback as the identifier: a blank external id becomes
							// getIRIPrefix() + "executionresult:<id>".
							if ( externalId == null || externalId.trim().isEmpty()) {
								externalId = getIRIPrefix() + "executionresult" + ":" + executionResultItemInfo.id;  //$NON-NLS-1$
							}
							IIntegrationServiceURI iUri = uri.resolveHref("executionresult" + "/" + externalId);
							lastPassedExecutionResult.setHref(iUri.toString());
						}
						jaxbEWI.setLastpassedexecutionresult(lastPassedExecutionResult);
					}
				}

				if (PerfLog.isDetailEnabled()) {
					PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_lastpassedexecutionresult", System.currentTimeMillis() - startTime); //$NON-NLS-1$
				}
			}

			// lastFailedExecutionResult
			if (fields == null || fields.select("lastfailedexecutionresult")) { //$NON-NLS-1$

				// Same as the passed result, but with the FAILED state id.
				long startTime = System.currentTimeMillis();

				IExecutionResultHandle executionResult = executionResultService.findLastExecutionResultInTCERWithStateId(
							(ITestcaseExecutionRecordHandle) ewi.getItemHandle(),
							uri.isIncludeArchived(), includeCloneForSnapshot, uri.getProjectAreaHandle(), IExecutionResultStateService.DefaultExecutionState.FAILED.getId());

				if (executionResult != null) {
					
					ItemInfo executionResultItemInfo = (ItemInfo) uri.getCachedItem(executionResult);

					if (executionResultItemInfo == null) {
						IExecutionResult executionResultItem = RepositoryUtils.fetchItem(itemSvc, executionResult);

						if (executionResultItem != null)
							executionResultItemInfo = new ItemInfo(executionResultItem.getItemId(), executionResultItem.getId(), executionResultItem.getExternalId());
					}

					if (executionResultItemInfo != null) 
					{
						AbstractExecutionworkitem.Lastfailedexecutionresult lastFailedExecutionResult = new AbstractExecutionworkitem.Lastfailedexecutionresult();
						if (uri.isOslcLinksRequest()) {
							lastFailedExecutionResult.setHref(createOslcURI(uri.getProjectAreaHandle(), executionResult).toString());
						} else {
							String externalId = executionResultItemInfo.externalId;
							if ( externalId == null || externalId.trim().isEmpty()) {
								externalId = getIRIPrefix() + "executionresult" + ":" + executionResultItemInfo.id;  //$NON-NLS-1$
							}
							IIntegrationServiceURI iUri = uri.resolveHref("executionresult" + "/" + externalId);
							lastFailedExecutionResult.setHref(iUri.toString());
						}
						jaxbEWI.setLastfailedexecutionresult(lastFailedExecutionResult);
					}
				}

				if (PerfLog.isDetailEnabled()) {
					PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_lastfailedexecutionresult", System.currentTimeMillis() - startTime); //$NON-NLS-1$
				}
			}

			// currentexecutionresult
			if (fields == null || fields.select("currentexecutionresult")) { //$NON-NLS-1$
				// The current result is found through the record itself, with the item service
				// passed in.
				long startCR = System.currentTimeMillis();
				IExecutionResultHandle currentResultHandle = ewi.getCurrentResult(itemSvc);
				if (currentResultHandle != null) {
					
					ItemInfo resultInfo = uri.getCachedItem(currentResultHandle);
					if(resultInfo == null)
					{
						IExecutionResult executionResult = RepositoryUtils.fetchItem(itemSvc, currentResultHandle);
						// On a cache miss, an archived result is kept only when it is a clone for
						// a snapshot. The fourth constructor argument stores that flag as
						// isSnapshot.
						if (!executionResult.isArchived() || executionResult.isClonedForSnapshot()) 
						{
							resultInfo = new ItemInfo(executionResult.getItemId(), executionResult.getId(), executionResult.getExternalId(), executionResult.isClonedForSnapshot());
						}						
					}

					if (resultInfo != null) {
						AbstractExecutionworkitem.Currentexecutionresult linkCER = new AbstractExecutionworkitem.Currentexecutionresult();
						// OSLC=true
						if (uri.isOslcLinksRequest()) {
							URI oslcURI = createOslcURI(uri.getProjectAreaHandle(),currentResultHandle);
							linkCER.setHref(oslcURI.toString());
						} else {
							String externalId = resultInfo.externalId;
							if (externalId == null || externalId.length() == 0) {
								externalId = getIRIPrefix() + "executionresult" + ":" + resultInfo.id; //$NON-NLS-1$
							}
							IIntegrationServiceURI iUri = uri.resolveHref("executionresult" + "/" + externalId); //$NON-NLS-1$ //$NON-NLS-2$
							// A link to a snapshot clone adds includeArchived=true, since the
							// clone is archived.
							if( resultInfo.isSnapshot) {
								iUri.setParameter("includeArchived","true");//For snapshot execution result, includeArchived=true is required //$NON-NLS-1$ //$NON-NLS-2$
							}
							linkCER.setHref(iUri.toString(true));
						}
						if (includeVegaId) {
							linkCER.setId(resultInfo.itemId.getUuidValue());
						}

						jaxbEWI.setCurrentexecutionresult(linkCER);
					}
				}
				if (PerfLog.isDetailEnabled()) {
					PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_currentResult", System.currentTimeMillis() - startCR); //$NON-NLS-1$
				}
			}
			
			// lastrollupresult
			if (fields == null || fields.select("lastrollupresult")) { //$NON-NLS-1$
				long startCR = System.currentTimeMillis();
				// Same steps as the current result. The only difference is that no UUID id is
				// added to this element.
				IExecutionResultHandle latestRollupResultHandle = ewi.getLastRollupResult(itemSvc);
				if (latestRollupResultHandle != null) {
					ItemInfo resultInfo = uri.getCachedItem(latestRollupResultHandle);
					if(resultInfo == null)
					{
						IExecutionResult executionResult = RepositoryUtils.fetchItem(itemSvc, latestRollupResultHandle);
						if (!executionResult.isArchived() || executionResult.isClonedForSnapshot()) 
						{
							resultInfo = new ItemInfo(executionResult.getItemId(), executionResult.getId(), executionResult.getExternalId(), executionResult.isClonedForSnapshot());
						}						
					}

					if (resultInfo != null) {
						AbstractExecutionworkitem.Lastrollupresult linkCER = new AbstractExecutionworkitem.Lastrollupresult();
						// OSLC=true
						if (uri.isOslcLinksRequest()) {
							URI oslcURI = createOslcURI(uri.getProjectAreaHandle(), latestRollupResultHandle);
							linkCER.setHref(oslcURI.toString());
						} else {
							String externalId = resultInfo.externalId;
							if (externalId == null || externalId.length() == 0) {
								externalId = getIRIPrefix() + "executionresult" + ":" + resultInfo.id; //$NON-NLS-1$
							}
							IIntegrationServiceURI iUri = uri.resolveHref("executionresult" + "/" + externalId); //$NON-NLS-1$ //$NON-NLS-2$
							if( resultInfo.isSnapshot) {
								iUri.setParameter("includeArchived","true");//For snapshot execution result, includeArchived=true is required //$NON-NLS-1$ //$NON-NLS-2$
							}
							linkCER.setHref(iUri.toString(true));
						}
						
						jaxbEWI.setLastrollupresult(linkCER);
					}
				}
				if (PerfLog.isDetailEnabled()) {
					PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_latestRollupResult", System.currentTimeMillis() - startCR); //$NON-NLS-1$
				}
			}

			// executionresult
			if (fields == null || fields.select("executionresult")) { //$NON-NLS-1$
				// Collects all result handles of the record and prefetches their ids in one batch.
				// The batch predicate keeps only results that are not archived.
				long startAR = System.currentTimeMillis();

				IExecutionResultHandle[] erhs = executionResultService.findExecutionResultWithTestcaseExecutionRecord((ITestcaseExecutionRecordHandle) ewi.getItemHandle(),
						false, uri.getProjectAreaHandle());

				List<IItemHandle> relHandles = new ArrayList<IItemHandle>();
				for (IExecutionResultHandle erh : erhs) {
					relHandles.add(erh);
				}
				Map<UUID, ItemInfo> resultMap = prefetch(relHandles, ExecutionResultQueryModel.ROOT, PROPERTY_EXECUTIONRESULTS);

				// Null handles are skipped. A result missing from the batch map is fetched on its
				// own and still linked.
				for (IExecutionResultHandle erh : erhs) {
					if (erh != null) {

						ItemInfo resultInfo = resultMap.get(erh.getItemId());
						if(resultInfo == null)
						{
							IExecutionResult executionResult = RepositoryUtils.fetchItem(itemSvc, erh);
							resultInfo = new ItemInfo(executionResult.getItemId(), executionResult.getId(), executionResult.getExternalId());
						}
						AbstractExecutionworkitem.Executionresult linkER = new AbstractExecutionworkitem.Executionresult();

						// OSLC=true
						if (uri.isOslcLinksRequest()) {
							URI oslcURI = createOslcURI(uri.getProjectAreaHandle(),erh);
							linkER.setHref(oslcURI.toString());
						} else {
							String externalId = resultInfo.externalId;
							if (externalId == null || externalId.length() == 0) {
								externalId = getIRIPrefix() + "executionresult" + ":" + resultInfo.id; //$NON-NLS-1$
							}

							IIntegrationServiceURI iUri = uri.resolveHref("executionresult" + "/" + externalId); //$NON-NLS-1$ //$NON-NLS-2$
							linkER.setHref(iUri.toString());
						}

						if (includeVegaId) {
							linkER.setId(resultInfo.itemId.getUuidValue());
						}

						jaxbEWI.getExecutionresult().add(linkER);
					}
				}
				if (PerfLog.isDetailEnabled()) {
					PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_allresults", System.currentTimeMillis() - startAR); //$NON-NLS-1$
				}
			}

			// blkDefects
			if (fields == null || fields.select("blockingdefects")) { //$NON-NLS-1$
				long startDEF = System.currentTimeMillis();

				// The link index is used only for a CALM links request, when PLE multi-stream is
				// on for the project area and the blocks-test-execution-record link type is not
				// local. Every other case reads the local link store.
				boolean isPLEMultiStreamEnabled = settingsService.isPLEMultiStreamEnabled(uri.getProjectAreaHandle());
				boolean isRRCCMDefectLabelResolved = uri.isCalmLinksRequest() && isPLEMultiStreamEnabled;

				if(isRRCCMDefectLabelResolved && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#blocksTestExecutionRecord")) //$NON-NLS-1$
				{
					log.info("Project is opted in, trying to getting oslc_cm:blocksTestExecutionRecord defect links from link index"); //$NON-NLS-1$
					RemoteLinkLabelResolver labelResolver = new RemoteLinkLabelResolver(getService(IAuthenticatingClientService.class), uri.getGlobalConfigurationContext());
					// Each link-index triple gives an href from its source URL, a label from the
					// remote label resolver, and the blockedBy rel.
					ILinkIndexService.LinkTriple[] remoteLinks = getLinksFromLinkIndex(ewi.getItemHandle(), 
							uri, "http://open-services.net/ns/cm#blocksTestExecutionRecord"); //$NON-NLS-1$
					for (ILinkIndexService.LinkTriple remoteLink : remoteLinks) {
						AbstractExecutionworkitem.Blockingdefects linkBDefect = new AbstractExecutionworkitem.Blockingdefects();
						linkBDefect.setHref(remoteLink.sourceURL);
						linkBDefect.setSummary(labelResolver.resolveLabelIfEnabled(uri, remoteLink.sourceURL));
						linkBDefect.setRel(EXECUTION_WORK_ITEM_DEFECT_REL);
						jaxbEWI.getBlockingdefects().add(linkBDefect);
					}					
				}
				else
				{
					// including local CM workitems
					
					ILinkService linkSvc = getService(ILinkService.class);

					// Local links point from a defect to this record, so the defect is each link's
					// source.
					Collection<ILink> defectLinks = Util.findLinksTo("com.ibm.rqm.execution.linktype.ewiblockingdefect", ewi, linkSvc); //$NON-NLS-1$

					List<IItemHandle> wiHandles = new ArrayList<IItemHandle>();

					for (ILink defectLink : defectLinks) {
						ArtifactLink link = new ArtifactLink();
						link.setRelation("blockingdefect"); //$NON-NLS-1$
						IReference sourceReference = defectLink.getSourceRef();
						// Only item references are resolved to a handle; other references leave
						// sourceHandle null. The later null check on sourceHandle only guards
						// the last branch.
						IItemHandle sourceHandle = (sourceReference != null && sourceReference.isItemReference()) ? (IItemHandle) sourceReference.resolve() : null;
						AbstractExecutionworkitem.Blockingdefects linkBDefect = new AbstractExecutionworkitem.Blockingdefects();
						// A URI reference in CALM mode gives an href and an HTML-unescaped comment
						// as the summary.
						if(uri.isCalmLinksRequest() && sourceReference != null && sourceReference.isURIReference()){
							IURIReference uriRef =  (IURIReference) sourceReference;
							Object href = uriRef.getURI();
							if (href != null) {
								linkBDefect.setHref(href.toString());
							}
							Object summary = uriRef.getComment();
							if (summary != null) {
								linkBDefect.setSummary(StringEscapeUtils.unescapeHtml4(summary.toString()));					
							}
							linkBDefect.setRel(EXECUTION_WORK_ITEM_DEFECT_REL);
							jaxbEWI.getBlockingdefects().add(linkBDefect);
						}else if (uri.isCalmLinksRequest() && sourceHandle.getItemType()== IWorkItem.ITEM_TYPE) {
							IWorkItem workitem = RepositoryUtils
									.fetchItem(getService(IRepositoryItemService.class),
									sourceHandle, null);
							Location loc = Location.namedLocation(workitem,
									getPublicRepositoryURL());
							linkBDefect.setHref(loc.toString());
							jaxbEWI.getBlockingdefects().add(linkBDefect);
						}
						else if( sourceHandle != null && sourceHandle.getItemType()== IWorkItem.ITEM_TYPE )
						{
							// create a workItem resource out of it
							wiHandles.add(sourceHandle);
						}
					}

					// Work items seen outside CALM mode are gathered and linked after one batch
					// prefetch, not fetched one per link.
					if( wiHandles != null && ! wiHandles.isEmpty() ) {

						Map<UUID, ItemInfo> wiMap = prefetch(wiHandles, WorkItemQueryModel.ROOT, "Workitem"); //$NON-NLS-1$

						for( IItemHandle wiHandle: wiHandles ) {

							if( wiHandle == null ) continue;

							WorkitemInfo wiInfo = (WorkitemInfo) wiMap.get(wiHandle.getItemId().getUuidValue());

							// On a map miss the work item is fetched and only its numeric id is
							// kept.
							if(wiInfo == null)
							{
								IWorkItem wiState = RepositoryUtils.fetchItem(getService(IRepositoryItemService.class), wiHandle, null);
								wiInfo = new WorkitemInfo(wiState.getId());
							}	
							if (wiInfo != null)
							{
								AbstractExecutionworkitem.Blockingdefects linkBDefect = new AbstractExecutionworkitem.Blockingdefects();
								// For example, work item 123 gives getIRIPrefix() +
								// "workItem:123", resolved as "workItem/" followed by that id.
								String externalId = getIRIPrefix() + "workItem" + ":" + Integer.valueOf(wiInfo.id).toString(); //$NON-NLS-1$
								IIntegrationServiceURI iUri = uri.resolveHref("workItem" + "/" + externalId); //$NON-NLS-1$ //$NON-NLS-2$

								linkBDefect.setHref(iUri.toString());                            

								if (includeVegaId) {
									linkBDefect.setId(wiHandle.getItemId().getUuidValue());
								}

								jaxbEWI.getBlockingdefects().add(linkBDefect);
							}
						}
					}
				}
				
					


				if (PerfLog.isDetailEnabled()) {
					PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_blkDefects", System.currentTimeMillis() - startDEF); //$NON-NLS-1$
				}
			}

			// configuration
			if (fields == null || fields.select("configuration")) { //$NON-NLS-1$

				// The configuration's external id comes from the registered "configuration" GET
				// handler. A link is written only when RestUtils.isParameterSet accepts that id.
				IItemHandle confH = ewi.getConfiguration();
				if (confH != null) {

					IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
					IURIHandler<?> handler = integrationService.getHandler("configuration", //$NON-NLS-1$
							"GET"); //$NON-NLS-1$
					String externalId = handler.getExternalId(confH,false);

					if (RestUtils.isParameterSet(externalId)) {
						AbstractExecutionworkitem.Configuration linkBConf = new AbstractExecutionworkitem.Configuration();

						IIntegrationServiceURI iUri = uri.resolveHref("configuration" + "/" + externalId); //$NON-NLS-1$ //$NON-NLS-2$
						linkBConf.setHref(iUri.toString());

						if (includeVegaId) {
							linkBConf.setId(confH.getItemId().getUuidValue());
						}

						jaxbEWI.setConfiguration(linkBConf);
					}
				}
			}


			// team-area
			if(fields == null || fields.select("team-area")) { //$NON-NLS-1$
				// Only a team area gives this element. A record owned directly by a project area
				// gets none.
				if( ewi.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE ) {
					TeamArea teamArea = new TeamArea();
					String procUri = processSvc.getURIForProcessArea(ewi.getProcessArea());
					teamArea.setUrl(procUri);
					jaxbEWI.setTeamArea(teamArea);
				}
			}
		}

		// FieldSelections combines the field selection with the PLE flag to decide on the
		// component element. The component comes from the current team service context's
		// configuration, not from the record. Its URI is an OSLC configuration URI in links mode
		// and a resolved "component" REST URI otherwise.
		boolean isPleEnabled = settingsService.isPLEMultiStreamEnabled(uri.getProjectAreaHandle());
		FieldSelections fieldSelection = FieldSelections.make(fields, isPleEnabled);
		if(fieldSelection.shouldIncludeComponent()) {
				Identifiers.Factory factory = uri.isOslcLinksRequest() ? Identifiers.OslcConfigFactory.make(getPublicRepositoryURL()) :
					Identifiers.ReportableRestFactory.make(uri.resolve("component").toString()); //$NON-NLS-1$
			IComponentHandle component = getTeamServiceContext().getConfiguration().getComponent();
			URI component_href = factory.makeUri(component);
			AbstractExecutionworkitem.Component componentPojo = Executionworkitems.Components.make(component_href);
			jaxbEWI.setComponent(componentPojo);
		}
		
		// customAttributes
		// This field describes existing custom attributes for this execution workitem
		//   e.g (<customAttribute name="color" value="red" />)
				if (fields == null || fields.select("customAttributes")) { //$NON-NLS-1$
					// Uses the prefetched custom attribute maps when the request's cache holds
					// them, and otherwise queries the record's custom attributes directly. The
					// element is set only when at least one attribute is returned.
					long startAttrib = System.currentTimeMillis();

					CustomAttributes cAttributes = null;

					Map<UUID, ItemInfo> customAttributesMap = uri.getPrefetchCache().get(ICustomAttribute.ITEM_TYPE);
					Map<UUID, ItemInfo> customAttributeValueMap = uri.getPrefetchCache().get(CUSTOMATTRIBUTEVALUE_ITEMTYPE);

					if (customAttributesMap != null) {
						cAttributes = com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils.getJaxbCustomAttributesByPrefetch(itemSvc, getService(IMappingContentService.class), customAttributesMap,customAttributeValueMap, ewi, uri, getIRIPrefix());
					} else {
						cAttributes = com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils.getJaxbCustomAttributes(itemSvc,  getService(IMappingContentService.class), ewi, uri, getIRIPrefix());
					}

					if(cAttributes.getCustomAttribute().size() > 0)
						jaxbEWI.setCustomAttributes(cAttributes);

					if (PerfLog.isDetailEnabled()) {
						PerfLog.logDetail(uri.getResourceType(), "ExecutionWorkItemGetHandler.marshal_buildJaxbFull_customAttributes", System.currentTimeMillis() - startAttrib); //$NON-NLS-1$
					}
				}

				// runsOnDeployment
				// This field describes links to the deployment the execution workitem is run on.
				//   e.g (<target rdf:resource="calm deployment URI"/>)
				if (fields == null || fields.select("runsOnDeployment")) { //$NON-NLS-1$
					// Built even for abbreviated output, because it lies outside the abbreviate
					// block.
					addRunsOnDeploymentLinks(uri, jaxbEWI, ewi);
				}

		return jaxbEWI;
	}

	/**
	 * Writes one runsOnDeployment element from the first runs-on-deployment link leaving the
	 * record. The target reference is cast to a URI reference, so it must be one. Its URI gives
	 * the href, and its HTML-unescaped comment gives the summary.
	 */
	private void addRunsOnDeploymentLinks(IIntegrationServiceURI uri, Executionworkitem jaxbEWI, ITestcaseExecutionRecord ewi) 
				throws TeamRepositoryException {
		ILinkService linkSvc = getService(ILinkService.class);
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		Collection<ILink> runsOnLinks = Util.findLinksFrom(rSvc, "com.ibm.rqm.execution.linktype.runsondeployment", ewi, linkSvc); //$NON-NLS-1$

		// With no such link, no element is written.
		if (runsOnLinks.size() == 0)
			return;

		ILink[] links = runsOnLinks.toArray(new ILink[]{});
		IReference runsOnReference = links[0].getTargetRef();

		AbstractExecutionworkitem.RunsOnDeployment runsOnDep = new AbstractExecutionworkitem.RunsOnDeployment();
		IURIReference uriRef =  (IURIReference) runsOnReference;
		Object href = uriRef.getURI();
		if (href != null) {
			runsOnDep.setHref(href.toString());
		}
		Object summary = uriRef.getComment();
		if (summary != null) {
			// The comment text is HTML-unescaped, so entities such as &amp; appear as plain
			// characters in the summary.
			runsOnDep.setSummary(StringEscapeUtils.unescapeHtml4(summary.toString()));					
		}
		jaxbEWI.setRunsOnDeployment(runsOnDep);
	}

	/**
	 * Routes the two execution result property keys to a plain three-column reader. Every other
	 * key goes to the parent.
	 */
	@Override
	protected Map<UUID, ItemInfo> createInfo(IQueryModel queryModel, IQueryService queryService, IDataQueryPage page, String property) throws TeamRepositoryException {
		if (property.equals(PROPERTY_EXECUTIONRESULT) || property.equals(PROPERTY_EXECUTIONRESULTS)) {
			return createExecutionWorkItemPropInfo(queryModel, queryService, page);
		}
		else {
			return super.createInfo(queryModel, queryService, page, property);
		}
	}

	/**
	 * Reads columns 0, 1 and 2 of each row as UUID, numeric id and external id. That is the
	 * selection order set for both result properties. It then follows the page token until hasNext
	 * is false, asking for 512 rows per further page. A repeated UUID overwrites the earlier
	 * entry.
	 */
	private Map<UUID, ItemInfo> createExecutionWorkItemPropInfo(IQueryModel queryModel, IQueryService queryService, IDataQueryPage page) throws TeamRepositoryException {

		Map<UUID, ItemInfo> itemMap = new HashMap<UUID, ItemInfo>();
		IDataQueryPage dPage = page;
		while (true) {
			for (int i = 0; i < dPage.getSize(); i++) {
				IDataRow row = dPage.getRow(i);

				UUID uuid = row.getUUID(0);
				int id = row.getInt(1);
				String externalId = row.getString(2);
				itemMap.put(uuid, new ItemInfo(uuid, id, externalId));
			}
			if (dPage.hasNext()) {
				dPage = (IDataQueryPage) queryService.fetchPage(dPage.getToken(), dPage.getNextStartPosition(), 
						512);
			} else {
				break;
			}
		}

		return itemMap;
	}

	/**
	 * Picks the selection columns for the two result properties; any other property uses the
	 * parent's choice.
	 */
	@Override
	protected ISelectionElement[] getSelectionElements(IQueryModel queryModel, String property) {
		if (property.equals(PROPERTY_EXECUTIONRESULT)) {
			return getExecutionWorkItemResultSelectionElements(queryModel);
		}
		else if (property.equals(PROPERTY_EXECUTIONRESULTS)) {
			return getExecutionWorkItemResultsSelectionElements(queryModel);
		}
		else {
			return super.getSelectionElements(queryModel, property);
		}

	}

	/**
	 * Selects the values marshal otherwise reads from a fetched category and its type: names, the
	 * type UUID, the archived flags, external id and URI.
	 */
	protected ISelectionElement[] getCategorySelectionElements(IQueryModel queryModel) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;
			ManyCategoryQueryModel catModel = selectionModel.collections();

			return new ISelectionElement[] {catModel.itemId(), catModel.name(), catModel.categoryType().name(),
					catModel.categoryType().itemId(), catModel.archived(), catModel.categoryType().archived(),
					catModel.externalId(), catModel.externalURI()};
		}
		// Any other query model has no category selection, so null is returned.
		return null;
	}

	/**
	 * Selects the versioned test case id, the test case's numeric and external ids, and the risk
	 * item id. These are the four values that the four-argument CaseInfo in marshal also takes.
	 */
	protected ISelectionElement[] getCaseSelectionElements(IQueryModel queryModel) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;
			
			return new ISelectionElement[] {selectionModel.testCase().itemId(), 
					selectionModel.testCase().testCase().id(), 
					selectionModel.testCase().testCase().externalId(),
					selectionModel.testCase().risk().itemId()};
		}
		return null;
	}

	/**
	 * Selects the versioned plan id plus the plan's numeric and external ids.
	 */
	protected ISelectionElement[] getPlanSelectionElements(IQueryModel queryModel) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;

			return new ISelectionElement[] {selectionModel.testPlan().itemId(), 
					selectionModel.testPlan().testPlan().id(), 
					selectionModel.testPlan().testPlan().externalId()};
		}
		return null;
	}

	/**
	 * Selects the values a ScriptInfo needs: script ids, script type, revision and snapshot flag
	 * of the default versioned script.
	 */
	protected ISelectionElement[] getScriptSelectionElements(IQueryModel queryModel) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;

			return new ISelectionElement[] {selectionModel.vDefaultScript().itemId(), 
					selectionModel.vDefaultScript().executionScript().id(), 
					selectionModel.vDefaultScript().executionScript().externalId(),
					selectionModel.vDefaultScript().executionScript().scriptType(),
					selectionModel.vDefaultScript().revision(),
					selectionModel.vDefaultScript().snapshot()};
		}
		return null;
	}

	/**
	 * Three columns in the order createExecutionWorkItemPropInfo reads them: item id, id, external
	 * id of the current result.
	 */
	private ISelectionElement[] getExecutionWorkItemResultSelectionElements(IQueryModel queryModel) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;

			return new ISelectionElement[] {selectionModel.currentResult().itemId(),
					selectionModel.currentResult().id(),
					selectionModel.currentResult().externalId()};
		}
		return null;
	}

	/**
	 * The same three columns, taken directly from the execution result model.
	 */
	private ISelectionElement[] getExecutionWorkItemResultsSelectionElements(IQueryModel queryModel) {
		if (queryModel instanceof ExecutionResultQueryModel) {
			ExecutionResultQueryModel selectionModel = (ExecutionResultQueryModel) queryModel;

			return new ISelectionElement[] {selectionModel.itemId(),
					selectionModel.id(),
					selectionModel.externalId()};
		}
		return null;
	}

	/**
	 * Selects id, identifier, name, required flag and external URI of each custom attribute on the
	 * record.
	 */
	protected ISelectionElement[] getCustomAttributesSelectionElements(IQueryModel queryModel) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;
			ManyCustomAttributeQueryModel attributeModel = selectionModel.customAttributes();
			return new ISelectionElement[] {attributeModel.itemId(), attributeModel.identifier(), attributeModel.name(), attributeModel.required(),
					attributeModel.externalURI()};
		}
		return null;
	}

	/**
	 * Selects key and value pairs for each extension kind, plus the record item id. Large string
	 * extensions contribute only their key.
	 */
	protected ISelectionElement[] getCustomAttributeValueSelectionElements(IQueryModel queryModel) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;

			return new ISelectionElement[] {selectionModel.stringExtensions().key(), selectionModel.stringExtensions().value(),
					selectionModel.mediumStringExtensions().key(), selectionModel.mediumStringExtensions().value(),
					selectionModel.intExtensions().key(), selectionModel.intExtensions().value(),
					selectionModel.timestampExtensions().key(), selectionModel.timestampExtensions().value(),
					selectionModel.bigDecimalExtensions().key(), selectionModel.bigDecimalExtensions().value(),
					selectionModel.booleanExtensions().key(), selectionModel.booleanExtensions().value(),
					selectionModel.largeStringExtensions().key(),
					selectionModel.longExtensions().key(), selectionModel.longExtensions().value(),
					selectionModel.itemId()
			};
		}
		return null;
	}

	/**
	 * Picks the filter for the two result properties and hands every other property to the parent.
	 */
	@Override
	protected IPredicate getPredicate(List<IItemHandle> handles, IQueryModel queryModel, IDataQuery query,
			String property, List<Object> predicateAttributes) {
		if (property.equals(PROPERTY_EXECUTIONRESULT)) {
			return getExecutionWorkItemResultPredicate(handles, query, queryModel, predicateAttributes);
		}
		else if (property.equals(PROPERTY_EXECUTIONRESULTS)) {
			return getExecutionWorkItemResultsPredicate(handles, query, queryModel, predicateAttributes);
		}
		else {
			return super.getPredicate(handles, queryModel, query, property, predicateAttributes);
		}
	}

	/**
	 * Keeps non-archived records in the handle list whose test case is also not archived. The
	 * in-list helper appends its bound values to predicateAttributes. Records missing from the
	 * prefetch fall back to single fetches in marshal.
	 */
	protected IPredicate getCasePredicate(List<IItemHandle> handles, IDataQuery query,
			IQueryModel queryModel, List<Object> predicateAttributes) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;

			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(selectionModel.itemId(), handles, predicateAttributes, query);
			return selectionModel.archived()._isFalse()._and(inListPredicate)._and(selectionModel.testCase().archived()._isFalse());
		}
		return null;
	}

	/**
	 * Same rule as the case predicate, with the test plan's archived flag.
	 */
	protected IPredicate getPlanPredicate(List<IItemHandle> handles, IDataQuery query,
			IQueryModel queryModel, List<Object> predicateAttributes) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;

			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(selectionModel.itemId(), handles, predicateAttributes, query);
			return selectionModel.archived()._isFalse()._and(inListPredicate)._and(selectionModel.testPlan().archived()._isFalse());
		}
		return null;
	}

	/**
	 * Same rule, with the default script's archived flag.
	 */
	protected IPredicate getScriptPredicate(List<IItemHandle> handles, IDataQuery query,
			IQueryModel queryModel, List<Object> predicateAttributes) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;

			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(selectionModel.itemId(), handles, predicateAttributes, query);
			return selectionModel.archived()._isFalse()._and(inListPredicate)._and(selectionModel.vDefaultScript().archived()._isFalse());
		}
		return null;
	}

	/**
	 * Keeps non-archived records in the list whose current result is not archived.
	 */
	private IPredicate getExecutionWorkItemResultPredicate(List<IItemHandle> handles, IDataQuery query,
			IQueryModel queryModel, List<Object> predicateAttributes) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;

			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(selectionModel.itemId(), handles, predicateAttributes, query);
			return selectionModel.archived()._isFalse()._and(inListPredicate)._and(selectionModel.currentResult().archived()._isFalse());
		}
		return null;
	}

	/**
	 * Keeps non-archived results whose ids are in the handle list.
	 */
	private IPredicate getExecutionWorkItemResultsPredicate(List<IItemHandle> handles, IDataQuery query,
			IQueryModel queryModel, List<Object> predicateAttributes) {
		if (queryModel instanceof ExecutionResultQueryModel) {
			ExecutionResultQueryModel selectionModel = (ExecutionResultQueryModel) queryModel;

			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(selectionModel.itemId(), handles, predicateAttributes, query);
			return selectionModel.archived()._isFalse()._and(inListPredicate);
		}
		return null;
	}

	/**
	 * Adds the two archived checks only when the parent returns a predicate; a null from the
	 * parent is passed through.
	 */
	@Override
	protected IPredicate getCustomAttributesPredicate(List<IItemHandle> handles, IDataQuery query,
			IQueryModel queryModel, List<Object> predicateAttributes) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			IPredicate predicate = super.getCustomAttributesPredicate(handles, query, queryModel, predicateAttributes);
			if (predicate != null) {
				TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;
				predicate = predicate._and(selectionModel.archived()._isFalse())._and(selectionModel.customAttributes().archived()._isFalse());
			}
			return predicate;
		}
		return null;
	}

	/**
	 * Keeps non-archived records in the list that have at least one extension key of any of the
	 * eight kinds. All the or-terms are nested inside the final and.
	 */
	protected IPredicate getCustomAttributeValuePredicate(List<IItemHandle> handles, IDataQuery query, IQueryModel queryModel,
			List<Object> predicateAttributes) {
		IPredicate predicate = null;
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			TestcaseExecutionRecordQueryModel selectionModel = (TestcaseExecutionRecordQueryModel) queryModel;

			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(selectionModel.itemId(), handles, predicateAttributes, query);

			predicate = selectionModel.archived()._isFalse()._and(inListPredicate)._and(
					selectionModel.stringExtensions().key()._isNull()._not()._or(
							selectionModel.mediumStringExtensions().key()._isNull()._not())._or(
							selectionModel.intExtensions().key()._isNull()._not())._or(
							selectionModel.timestampExtensions().key()._isNull()._not())._or(
							selectionModel.bigDecimalExtensions().key()._isNull()._not())._or(
							selectionModel.booleanExtensions().key()._isNull()._not())._or(
							selectionModel.largeStringExtensions().key()._isNull()._not())._or(
							selectionModel.longExtensions().key()._isNull()._not())
					);
		}

		return predicate;
	}

	/**
	 * Builds the paged list query. A null project area filter returns the empty page at once. Then
	 * the snapshot and archived filters, modifiedSince, sorting and the request's field filters
	 * are added in turn. For example, includeArchived true with includeSnapshot false excludes
	 * clones only, while includeSnapshot true applies neither filter.
	 */
	public IQueryPage runPagedQuery(IIntegrationServiceURI iuri, Map<String, String> headers,
			int pgsize, boolean includeArchived, boolean includeSnapshot, IFields fields)
			throws TeamRepositoryException {


		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = TestcaseExecutionRecordQueryModel.ROOT;

		IItemQuery query = IItemQuery.FACTORY.newInstance(model);

		List<Object> parameters = new ArrayList<Object>();

		// parameters gathers bound values in the same order that their arguments are created on
		// the query; each later step appends to it.
		IPredicate predicate = resolveProjectAreasFilter(iuri, query, parameters, model.processArea().projectArea());

		if( predicate == null ) {
			return IItemQueryPage.EMPTY_RESULT;
		}

		//do not return clones by default
		if (!includeSnapshot) {
			predicate = predicate._and(model.clonedForSnapshot()._isFalse());
		}

		if (!includeArchived && !includeSnapshot) {
			predicate = predicate._and(model.archived()._isFalse());
		}

		// Add support for modifiedSince parameter
		String date_str = headers.get("modifiedSince"); //$NON-NLS-1$
		// Keeps records modified strictly after the given date. The value is added right after its
		// argument is created so positions stay aligned. A parse failure is logged and rethrown.
		if( date_str != null ) {
			try {
				Timestamp modifiedDate = new Timestamp((Util.parseDate(date_str)).getTime());
				predicate = predicate._and(model.modified()._gt(query.newDateTimeArg()));
				parameters.add(modifiedDate);
			} catch (IllegalArgumentException e) {
				log.warn("Cannot parse modifiedSince request parameter: " + date_str, e); //$NON-NLS-1$
				throw e;
			}
		}


		// Sorting is set up before the field filters are added.
		sortQueryResults(iuri, query, model, model.processArea().projectArea());

		predicate = resolveFieldsFilter(iuri, fields, query, predicate, parameters);

		query.filter(predicate);
		query.distinct();

		// The query runs with the bound values in collection order and returns pages of at most
		// pgsize items.
		IItemQueryPage queryPage = ((IQueryService)getService(IQueryService.class)).queryItems(query, parameters.toArray(), pgsize);

		return queryPage;
	}

	/**
	 * For example, a record with id 42 gives "&subAction=viewEwi&id=42".
	 */
	public String getSubactionURLPart(IItemHandle itemHandle)
			throws TeamRepositoryException {
		ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) itemHandle.getFullState();
		if(ewi == null) {
			ewi = RepositoryUtils.fetchItem(getService(IRepositoryItemService.class), itemHandle);
		}

		StringBuilder sb = new StringBuilder();
		sb.append("&subAction=viewEwi&id="); //$NON-NLS-1$
		sb.append(ewi.getId());

		return sb.toString();
	}


	public IItemHandle getItem(IIntegrationServiceURI iuri)
			throws TeamRepositoryException {
		// Looks a record up by internal id when the URI has one, and otherwise by its external id.
		// The lookup is always limited to the URI's project area, includes snapshot clones in PDF
		// mode, and returns the first match or null.
		ParametersGetExecWorkItem details = new  ParametersGetExecWorkItem();

		String externalId = iuri.getId();

		if( iuri.hasInternalId() ) {
			details.id = iuri.getInternalId();
		} else {
			details.externalId = externalId;
		}

		details.projectArea = iuri.getProjectArea().getItemId().getUuidValue();
		details.includeCloneForSnapshot = iuri.isPdfMode();
		details.includeArchived = iuri.isIncludeArchived();

		ITestcaseExecutionRecord[] ewi = getService(ITestcaseExecutionRecordRestService.class).getWorkItem(details);

		if(ewi!= null && ewi.length>0){
			return (IItemHandle) ewi[0];
		}
		return null;
	}

	/**
	 * The item must be an execution record; any other type fails the cast.
	 */
	public boolean isArchived(IItem item) {
		ITestcaseExecutionRecord ewiItem = (ITestcaseExecutionRecord) item;
		return ewiItem.isArchived();
	}

	/**
	 * Also sets the category query scope in intializePredicateBindingMap.
	 */
	public IItemType getItemType() {
		return ITestcaseExecutionRecord.ITEM_TYPE;
	}

	/**
	 * Selects the record id and its project area id for each handle. The in-list helper appends
	 * its bound values to queryArgs, which the caller must pass when the query runs.
	 */
	protected IDataQuery buildProjectMapDataQuery(
			List<? extends IItemHandle> itemHandles, List<Object> queryArgs)
					throws TeamRepositoryException {
		TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);
		query.select(queryModel.itemId());
		query.select(queryModel.processArea().projectArea().itemId());
		IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), itemHandles, queryArgs, query);
		query.filter(predicate);

		return query;
	}

	/**
	 * Narrows the model to the record's originator before handing it to the parent, so creator
	 * columns come from that contributor.
	 */
	@Override
	protected ISelectionElement[] getCreatorSelectionElements(IQueryModel queryModel) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			ContributorQueryModel contributorModel = ((TestcaseExecutionRecordQueryModel)queryModel).originator();
			return super.getCreatorSelectionElements(contributorModel);
		}
		return null;
	}


	/**
	 * Same narrowing as the creator case, using the owner contributor.
	 */
	@Override
	protected ISelectionElement[] getOwnerSelectionElements(IQueryModel queryModel) {
		if (queryModel instanceof TestcaseExecutionRecordQueryModel) {
			ContributorQueryModel contributorModel = ((TestcaseExecutionRecordQueryModel)queryModel).owner();
			return super.getOwnerSelectionElements(contributorModel);
		}
		return null;
	}
}
