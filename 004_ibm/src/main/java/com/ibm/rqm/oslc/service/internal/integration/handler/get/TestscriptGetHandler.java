/*
 * Answers GET requests for manual test scripts: it finds a versioned script by internal id,
 * external id, revision or draft, runs filtered paged queries over versioned scripts, and turns
 * one script into a Testscript XML object. activate builds the map from request field paths to
 * query predicate bindings that the query path reads, and deactivate clears it, so activate must
 * run before any marshal or query. marshal fills each element only when fields is null or selects
 * it. It uses handlePrefetch caches, extractSteps for steps, keywords and attachments, and link
 * lookups for work items, change requests and step requirements.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.get;

import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.StateHandle;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.configmanagement.query.QueryEachNonPLEProjectPlusCurrent;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.service.rest.IDatapoolRestService;
import com.ibm.rqm.deployment.model.query.BaseExecutionVariableQueryModel;
import com.ibm.rqm.deployment.model.query.BaseExecutionVariableValueQueryModel;
import com.ibm.rqm.execution.service.integration.jaxb.util.TestscriptStepUtils;
import com.ibm.rqm.integration.common.IFields;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IRichTextProducer;
import com.ibm.rqm.integration.common.IStyleSheetEnabled;
import com.ibm.rqm.integration.common.IURIHandler;
import com.ibm.rqm.integration.common.IntegrationServiceURIException;
import com.ibm.rqm.integration.common.ItemInfo;
import com.ibm.rqm.integration.handler.AbstractGetHandler;
import com.ibm.rqm.integration.service.FieldSelections;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
import com.ibm.rqm.integration.service.JaxbUtils;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.fields.binding.BooleanPredicateBinding;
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
import com.ibm.rqm.integration.service.fields.deserialzier.ProjectAreaAliasDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.QueriedStringDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.QueriedStringsCompoundDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ReferencingIntegrationServiceUriDeserializer;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.IKeywordHandle;
import com.ibm.rqm.keyword.common.model.query.BaseKeywordQueryModel;
import com.ibm.rqm.oslc.internal.util.StringUtils;
import com.ibm.rqm.oslc.xml.build.JaxbPojoBuildManagerFactory;
import com.ibm.rqm.oslc.xml.build.TestScriptBuildManager;
import com.ibm.rqm.planning.common.IArtifactAttribute;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICustomAttributeHandle;
import com.ibm.rqm.planning.common.ICustomAttributeValue;
import com.ibm.rqm.planning.common.ICustomAttributeValueHandle;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteria;
import com.ibm.rqm.planning.common.IDatapoolRecordSelectionCriteriaHandle;
import com.ibm.rqm.planning.common.IDatapoolVariableHandle;
import com.ibm.rqm.planning.common.IExecutionElement;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Helper;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.IManualExecutionScriptStepLookup;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRichTextCustomAttributeValue;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.links.LinkEndpoints;
import com.ibm.rqm.planning.common.model.CustomAttribute;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.query.BaseAttachmentQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionedExecutionScriptQueryModel;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptStepLookupService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.integration.RemoteLinkLabelResolver;
import com.ibm.rqm.planning.service.integration.jaxb.CategoryJaxbUtils;
import com.ibm.rqm.planning.service.integration.jaxb.CustomAttributeJaxbUtils;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.planning.service.utils.ExecutionVariableUtil;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.requirement.common.ICalmRequirement;
import com.ibm.rqm.requirement.common.model.query.BaseCalmRequirementQueryModel;
import com.ibm.rqm.requirement.service.integration.AbstractProcessEnableGetHandler;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.xml.bind.Approvals;
import com.ibm.rqm.xml.bind.ArtifactAttributes;
import com.ibm.rqm.xml.bind.Creator;
import com.ibm.rqm.xml.bind.CustomAttributes;
import com.ibm.rqm.xml.bind.Esignatures;
import com.ibm.rqm.xml.bind.File;
import com.ibm.rqm.xml.bind.Recordselectioncriteria;
import com.ibm.rqm.xml.bind.RelatedChangeRequest;
import com.ibm.rqm.xml.bind.Sections;
import com.ibm.rqm.xml.bind.Snapshot;
import com.ibm.rqm.xml.bind.State;
import com.ibm.rqm.xml.bind.Step;
import com.ibm.rqm.xml.bind.Testscript;
import com.ibm.rqm.xml.bind.jazz.process.TeamArea;
import com.ibm.rqm.xml.bind.stylesheet.Stylesheet;
import com.ibm.rqm.xml.factory.Identifiers;
import com.ibm.rqm.xml.factory.Testscripts;
import com.ibm.rqm.xml.service.IJAXBContextService;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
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
import com.ibm.team.workitem.common.internal.model.query.BaseWorkItemQueryModel;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestscriptGetHandler
  extends AbstractProcessEnableGetHandler<Testscript>
  implements IRichTextProducer<IVersionedExecutionScriptHandle>, IStyleSheetEnabled
{
  /**
   * Set to the shared factory in activate and cleared in deactivate; marshal dereferences it when
   * creating the build manager, so marshal is only usable while the handler is active.
   */
  private JaxbPojoBuildManagerFactory buildManagerFactory;
  private HashMap<String, IPredicateBinding> predicateBindingMap = null;
  
  /**
   * The superclass is activated first, then the factory is installed and the binding map built;
   * building the map looks up several services through getService.
   */
  protected void activate()
  {
    super.activate();
    this.buildManagerFactory = JaxbPojoBuildManagerFactory.INSTANCE;
    intializePredicateBindingMap();
  }
  
  /**
   * Runs in the reverse order of activate: this handler's own state is dropped before the
   * superclass is deactivated.
   */
  protected void deactivate()
  {
    this.buildManagerFactory = null;
    this.predicateBindingMap = null;
    super.deactivate();
  }
  
  private ISettingsService getSettingsService()
  {
    return (ISettingsService)getService(ISettingsService.class);
  }
  
  /**
   * Returns the live map rather than a copy; it is null whenever the handler is not active.
   */
  protected HashMap<String, IPredicateBinding> getPredicateBindingMap()
  {
    return this.predicateBindingMap;
  }
  
  /**
   * Builds three category lookup queries and then the full binding map. The queries are created
   * once here and reused for every request that filters on categories.
   */
  private void intializePredicateBindingMap()
  {
    BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel executionScriptQueryModel = 
      BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;
    
    IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
    IRepositoryItemService repositoryItemService = 
      (IRepositoryItemService)getService(IRepositoryItemService.class);
    IContributorService contributorService = (IContributorService)getService(IContributorService.class);
    IProjectAliasService projectAliasService = 
      (IProjectAliasService)getService(IProjectAliasService.class);
    IQueryService queryService = (IQueryService)getService(IQueryService.class);
    
    BaseCategoryQueryModel.CategoryQueryModel categoryQueryModel = BaseCategoryQueryModel.CategoryQueryModel.ROOT;
    // Finds categories whose category type has the given name, taken from the single string
    // argument. The type's scope must equal the manual script item type name, or be "Global" with
    // a global scope whose name equals the artifact type mapped from that item type name. This
    // query backs the "category/@term" filter.
    IItemQuery categoryTypeItemQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(categoryQueryModel);
    categoryTypeItemQuery.filter(categoryQueryModel
      .categoryType().name()._eq(categoryTypeItemQuery.newStringArg())
      ._and(categoryQueryModel.categoryType().scope()._eq(IManualExecutionScript.ITEM_TYPE.getName())
      ._or(categoryQueryModel.categoryType().scope()._eq("Global")
      ._and(categoryQueryModel.categoryType().globalScope().name()
      ._eq(IColumnMappingService.ArtifactType.getType(IManualExecutionScript.ITEM_TYPE.getName()).name())))));
    // distinct keeps a category from appearing more than once in the result.
    categoryTypeItemQuery.distinct();
    
    // Uses the same scope rule as the term query but matches on the category's own name, so a
    // filter value names a category rather than a category type.
    IItemQuery categoryItemQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(categoryQueryModel);
    categoryItemQuery.filter(categoryQueryModel
      .name()._eq(categoryItemQuery.newStringArg())
      ._and(categoryQueryModel.categoryType().scope()._eq(IManualExecutionScript.ITEM_TYPE.getName())
      ._or(categoryQueryModel.categoryType().scope()._eq("Global")
      ._and(categoryQueryModel.categoryType().globalScope().name()
      ._eq(IColumnMappingService.ArtifactType.getType(IManualExecutionScript.ITEM_TYPE.getName()).name())))));
    categoryItemQuery.distinct();
    
    // Takes two string arguments in this order: category name, then category type name, with the
    // same scope rule. It is handed to the compound deserializer together with the one-argument
    // categoryItemQuery for the "category/@value" filter.
    IItemQuery compoundCategoryItemQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(categoryQueryModel);
    compoundCategoryItemQuery.filter(categoryQueryModel
      .name()._eq(compoundCategoryItemQuery.newStringArg())
      ._and(categoryQueryModel.categoryType().name()._eq(compoundCategoryItemQuery.newStringArg()))
      ._and(categoryQueryModel.categoryType().scope()._eq(IManualExecutionScript.ITEM_TYPE.getName())
      ._or(categoryQueryModel.categoryType().scope()._eq("Global")
      ._and(categoryQueryModel.categoryType().globalScope().name()
      ._eq(IColumnMappingService.ArtifactType.getType(IManualExecutionScript.ITEM_TYPE.getName()).name())))));
    compoundCategoryItemQuery.distinct();
    
    // Keys are the exact paths clients use in field filters. Each binding pairs a query model
    // attribute with a deserializer that parses the filter value, so a new filterable field needs
    // both an attribute and a parser here.
    this.predicateBindingMap = new HashMap();
    this.predicateBindingMap.put("title", 
      new StringPredicateBinding(executionScriptQueryModel.executionScript().name()));
    // Both project area keys bind to the same projectArea attribute. The alias form resolves the
    // value through the project alias service, and the href form reads the item id out of a URI.
    this.predicateBindingMap.put("projectArea/@alias", 
      new SingleItemPredicateBinding(executionScriptQueryModel
      .executionScript().processArea().projectArea(), new ProjectAreaAliasDeserializer(projectAliasService)));
    this.predicateBindingMap.put("projectArea/@href", 
      new SingleItemPredicateBinding(executionScriptQueryModel
      .executionScript().processArea().projectArea(), new ItemOidUriDeserializer()));
    // Both contributor fields have two forms. The plain key takes a user id, and the "/@resource"
    // key wraps the same contributor-id deserializer in ItemNameUriDeserializer so the value can
    // be given as a URI.
    this.predicateBindingMap.put("creator", 
      new SingleItemPredicateBinding(executionScriptQueryModel
      .executionScript().originator(), new ContributorIdDeserializer(contributorService)));
    this.predicateBindingMap.put("creator/@resource", 
      new SingleItemPredicateBinding(executionScriptQueryModel
      .executionScript().originator(), new ItemNameUriDeserializer(new ContributorIdDeserializer(contributorService))));
    this.predicateBindingMap.put("owner", 
      new SingleItemPredicateBinding(executionScriptQueryModel
      .executionScript().owner(), new ContributorIdDeserializer(contributorService)));
    this.predicateBindingMap.put("owner/@resource", 
      new SingleItemPredicateBinding(executionScriptQueryModel
      .executionScript().owner(), new ItemNameUriDeserializer(new ContributorIdDeserializer(contributorService))));
    // creationDate is read from the execution script, but "updated" below binds to the versioned
    // item's own modified time.
    this.predicateBindingMap.put("creationDate", 
      new DateTimePredicateBinding(executionScriptQueryModel
      .executionScript().creationDate()));
    this.predicateBindingMap.put("updated", new DateTimePredicateBinding(executionScriptQueryModel.modified()));
    this.predicateBindingMap.put("state", new StringPredicateBinding(executionScriptQueryModel.executionScript().state()));
    this.predicateBindingMap.put("locked", 
      new BooleanPredicateBinding(executionScriptQueryModel.executionScript().locked()));
    // Test case and test suite filters constrain the script's item id. The referencing
    // deserializer follows the named properties on the referring item: "vScripts" for a test case,
    // and "steps" then "vScript" for a test suite.
    this.predicateBindingMap.put("testcase/@href", new ItemIdsPredicateBinding(executionScriptQueryModel
      .itemId(), new ReferencingIntegrationServiceUriDeserializer(integrationService, repositoryItemService, new String[] { "vScripts" })));
    this.predicateBindingMap.put("testsuite/@href", new ItemIdsPredicateBinding(executionScriptQueryModel
      .itemId(), new ReferencingIntegrationServiceUriDeserializer(integrationService, repositoryItemService, new String[] { "steps", "vScript" })));
    // The term filter keeps scripts having any collection that matches the queried categories. The
    // value filter uses the compound deserializer, which can run either the name-only query or the
    // name-and-type query.
    this.predicateBindingMap.put("category/@term", new ManyItemsFilterPredicateBinding(executionScriptQueryModel
      .executionScript().collections(), new QueriedStringDeserializer(queryService, categoryTypeItemQuery)));
    this.predicateBindingMap.put("category/@value", new ManyItemsCompoundPredicateBinding(executionScriptQueryModel
      .executionScript().collections(), new QueriedStringsCompoundDeserializer(queryService, categoryItemQuery, compoundCategoryItemQuery)));
    this.predicateBindingMap.put("customAttributes/customAttribute/name", 
      new StringPredicateBinding(executionScriptQueryModel
      .executionScript().customAttributes().name()));
    // A custom attribute value is compared against all four extension stores (string, medium
    // string, int and timestamp), since the attribute's type is not known when the filter is
    // parsed.
    this.predicateBindingMap.put("customAttributes/customAttribute/value", 
      new ExtensionValuePredicateBinding(executionScriptQueryModel
      .executionScript().stringExtensions().value(), 
      executionScriptQueryModel
      .executionScript().mediumStringExtensions().value(), 
      executionScriptQueryModel
      .executionScript().intExtensions().value(), 
      executionScriptQueryModel
      .executionScript().timestampExtensions().value()));
    // These compare the item id of the versioned script's copiedFrom or copiedRoot reference with
    // the item id parsed from an integration service URI.
    this.predicateBindingMap.put("copiedFrom/@href", 
      new ItemIdPredicateBinding(executionScriptQueryModel
      .copiedFrom().itemId(), new IntegrationServiceUriDeserializer(integrationService)));
    this.predicateBindingMap.put("copiedRoot/@href", 
      new ItemIdPredicateBinding(executionScriptQueryModel
      .copiedRoot().itemId(), new IntegrationServiceUriDeserializer(integrationService)));
  }
  
  /**
   * Abbreviated responses skip prefetching and get an empty immutable map. Otherwise one batch
   * lookup per name runs over all handles, and the results are grouped by the item type they
   * describe.
   */
  protected Map<IItemType, Map<UUID, ItemInfo>> handlePrefetch(List<IItemHandle> handles, boolean abbreviate)
    throws TeamRepositoryException
  {
    if (!abbreviate)
    {
      Map<IItemType, Map<UUID, ItemInfo>> cacheMap = new HashMap();
      
      Map<UUID, ItemInfo> contributorMap = prefetch(handles, 
        BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT, "Creator");
      // Owner results are merged into the creator map, because both are contributors keyed by
      // UUID; a UUID found by both lookups keeps the owner lookup's entry.
      contributorMap.putAll(prefetch(handles, 
        BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT, "Owner"));
      cacheMap.put(IContributor.ITEM_TYPE, contributorMap);
      
      cacheMap.put(ICategory.ITEM_TYPE, 
        prefetch(handles, BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT, "Category"));
      
      cacheMap.put(IExecutionVariable.ITEM_TYPE, 
        prefetch(handles, BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT, "ExecutionVariable"));
      cacheMap.put(IExecutionVariableValue.ITEM_TYPE, 
        prefetch(handles, BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT, "ExecutionVariableValue"));
      return cacheMap;
    }
    return Collections.emptyMap();
  }
  
  /**
   * Links requests get the URI built by createOslcURI, which skips the script lookup. Otherwise
   * the item must be a versioned manual script. In draft mode its script is read from the item
   * itself; otherwise the execution script service resolves it by handle. The text then comes from
   * buildIdentifier. A non-manual script fails the cast with ClassCastException.
   */
  protected String resolveIdentifierProperty(IIntegrationServiceURI uri, IItem item)
    throws TeamRepositoryException
  {
    if (uri.isOslcLinksRequest()) {
      return createOslcURI(uri.getProjectAreaHandle(), item).toString();
    }
    IVersionedExecutionScript versionedExecutionScript = (IVersionedExecutionScript)item;
    IManualExecutionScript executionScript = null;
    if (uri.isDraft()) {
      executionScript = (IManualExecutionScript)versionedExecutionScript.getExecutionScript();
    } else {
      executionScript = 
        (IManualExecutionScript)((IExecutionScriptService)getService(IExecutionScriptService.class))
        .getExecutionScriptByHandle(versionedExecutionScript);
    }
    return buildIdentifier(uri, executionScript, versionedExecutionScript);
  }
  
  /**
   * Builds the Testscript object for one versioned script. A null fields means every element is
   * wanted; otherwise each element is filled only when fields.select accepts its name. When
   * abbreviate is true, only the copied links, file links and the header elements before the
   * full-response block are produced.
   */
  protected com.ibm.rqm.xml.bind.Testscript marshal(IItemHandle item, IIntegrationServiceURI uri, boolean abbreviate, IFields fields)
    throws TeamRepositoryException
  {
    IExecutionScriptService scriptService = (IExecutionScriptService)getService(IExecutionScriptService.class);
    IRepositoryItemService itemService = (IRepositoryItemService)super.getService(IRepositoryItemService.class);
    
    IProcessServerService processSvc = (IProcessServerService)getService(IProcessServerService.class);
    IWorkflowService workflowService = (IWorkflowService)getService(IWorkflowService.class);
    IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
    IManualExecutionScriptService mSvc = (IManualExecutionScriptService)getService(IManualExecutionScriptService.class);
    
    IVersionedExecutionScript vScript = null;IExecutionScript script = null;
    Object executionScript;
    // A draft request passes in the versioned script itself, carrying its execution script inline,
    // so nothing is fetched.
    if (uri.isDraft())
    {
      vScript = (IVersionedExecutionScript)item;
      executionScript = (IManualExecutionScript)vScript.getExecutionScript();
    }
    else
    {
      IVersionedExecutionScriptHandle vScriptHandle = (IVersionedExecutionScriptHandle)item;
      // The handle's full state is used when present; only when it is absent is the versioned
      // script fetched. The execution script always comes from the service by handle.
      vScript = (IVersionedExecutionScript)vScriptHandle.getFullState();
      if (vScript == null) {
        vScript = (IVersionedExecutionScript)RepositoryUtils.fetchItem(itemService, vScriptHandle);
      }
      executionScript = scriptService.getExecutionScriptByHandle(vScriptHandle);
    }
    long startB;
    if (PerfLog.isDetailEnabled())
    {
      long start = System.currentTimeMillis();
      long end = System.currentTimeMillis();
      PerfLog.logDetail(uri.getResourceType(), 
        "TestscriptGetHandler.marshal_fetch", 
        end - start);
    }
    // startB is set again at the start of the manual-script branch when detail logging is on, and
    // the marshal_jaxb timing reads it only under that same check.
    startB = 0L;
    
    // The build manager owns the Testscript object. The copied-from and copied-root setters must
    // run on it before getJaxbPojo is read below.
    final TestScriptBuildManager buildManager = this.buildManagerFactory.newTestScriptBuildManager(fields, integrationService);
    if (!abbreviate)
    {
      // This helper is bound to the request's project area and locates the artifacts named by the
      // versioned script's copiedFrom and copiedRoot references. findItem can return null, and
      // each copy branch below is then skipped.
      final QueryEachNonPLEProjectPlusCurrent eachNonPLEProject = new QueryEachNonPLEProjectPlusCurrent(
        (IQueryService)getService(IQueryService.class), 
        (IRepositoryItemService)getService(IRepositoryItemService.class), 
        (IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class), 
        getSettingsService(), 
        (IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class), 
        uri.getProjectAreaHandle());
      final TestArtifact artifactCopiedFrom = eachNonPLEProject.findItem(vScript.getCopiedFrom());
      final TestArtifact artifactCopiedRoot = eachNonPLEProject.findItem(vScript.getCopiedRoot());
      
      // A final alias of vScript for the anonymous callables, which use it only in their warning
      // messages.
      final IVersionableItem currentItem = vScript;
      if (artifactCopiedFrom != null) {
        // The setter runs through runWithActiveConfiguration with the configuration that findItem
        // reported for the copied-from artifact. Only a permission denial is caught; the
        // copied-from link is then left unset and a warning names both items.
        runWithActiveConfiguration(new Callable<String>()
        {
          public String call()
            throws Exception
          {
            try
            {
              buildManager.setCopiedFrom((IVersionedExecutionScriptHandle)artifactCopiedFrom.versionableItem(), 
                artifactCopiedFrom.getProjectArea());
            }
            catch (PermissionDeniedException e)
            {
              TestscriptGetHandler.this.getLog().warn("Permission denied for copied from artifact: " + currentItem.getCopiedFrom() + " referenced by artifact: " + currentItem, e);
            }
            return null;
          }
        }, artifactCopiedFrom.getConfiguration());
      }
      if (artifactCopiedRoot != null) {
        // Same pattern as the copied-from case, for the copied-root artifact and its
        // configuration; a permission denial leaves copied-root unset.
        runWithActiveConfiguration(new Callable<String>()
        {
          public String call()
            throws Exception
          {
            try
            {
              buildManager.setCopiedRoot((IVersionedExecutionScriptHandle)artifactCopiedRoot.versionableItem(), 
                artifactCopiedRoot.getProjectArea());
            }
            catch (PermissionDeniedException e)
            {
              TestscriptGetHandler.this.getLog().warn("Permission denied for copied root artifact: " + currentItem.getCopiedRoot() + " referenced by artifact: " + currentItem, e);
            }
            return null;
          }
        }, artifactCopiedRoot.getConfiguration());
      }
    }
    // Read after both copy setters so the object already carries those links.
    com.ibm.rqm.xml.bind.Testscript testscriptJaxb = (com.ibm.rqm.xml.bind.Testscript)buildManager.getJaxbPojo();
    
    // Computed once here and reused by the related change request section to pick between link
    // index and local links.
    boolean isPLEMultiStreamEnabled = getSettingsService()
      .isPLEMultiStreamEnabled(uri.getProjectAreaHandle());
    // File entries need three things together: the file field selected (or no field selection), a
    // links request, and the multi-stream setting on. Each link index triple of the implements
    // link type becomes a File with the source URL as href, a resolved label as summary, and the
    // same link type as rel.
    if (((fields == null) || (fields.select("file"))) && (uri.isCalmLinksRequest()) && (isPLEMultiStreamEnabled))
    {
      RemoteLinkLabelResolver labelResolver = new RemoteLinkLabelResolver(
        (IAuthenticatingClientService)getService(IAuthenticatingClientService.class), uri
        .getGlobalConfigurationContext());
      ILinkIndexService.LinkTriple[] remoteLinks = 
        getLinksFromLinkIndex(vScript, uri, "http://galbenia.net/ns/ccm#Implements");
      ILinkIndexService.LinkTriple[] triples = remoteLinks;
      int length = remoteLinks.length;
      for (int i = 0; i < length; i++)
      {
        ILinkIndexService.LinkTriple remoteLink = triples[i];
        File file = new File();
        file.setHref(remoteLink.sourceURL);
        // resolveLabelIfEnabled may return a label or not depending on the resolver's settings;
        // the summary takes whatever it returns.
        file.setSummary(labelResolver.resolveLabelIfEnabled(uri, remoteLink.sourceURL));
        file.setRel("http://galbenia.net/ns/ccm#Implements");
        testscriptJaxb.getFile().add(file);
      }
    }
    // A script that is not manual ends here, so only the copied links and file links are set for
    // it.
    if ((executionScript instanceof IManualExecutionScript))
    {
      if (PerfLog.isDetailEnabled()) {
        startB = System.currentTimeMillis();
      }
      IManualExecutionScript testscriptJazz = (IManualExecutionScript)executionScript;
      if ((fields == null) || (fields.select("identifier"))) {
        // Uses the same rules as any other identifier request: the links-request URI, or the
        // external-id based identifier with a revision for snapshots.
        testscriptJaxb.setIdentifier(resolveIdentifierProperty(uri, vScript));
      }
      if (PerfLog.isDetailEnabled())
      {
        long startI = System.currentTimeMillis();
        long endI = System.currentTimeMillis();
        PerfLog.logDetail(uri.getResourceType(), 
          "TestscriptGetHandler.marshal_identifier", 
          endI - startI);
      }
      if ((fields == null) || (fields.select("updated")))
      {
        // A null modified date leaves updated unset. The ETL mode flag is passed into every
        // calendar conversion in this method.
        Date modified = vScript.modified();
        if (modified != null) {
          testscriptJaxb.setUpdated(Util.getGregorianCalendar(modified, uri.isEtlMode()));
        }
      }
      if ((fields == null) || (fields.select("title"))) {
        testscriptJaxb.setTitle(testscriptJazz.getName());
      }
      if ((fields == null) || (fields.select("description"))) {
        testscriptJaxb.setDescription(testscriptJazz.getDescription());
      }
      // The template is looked up whether or not the template field is selected, because the
      // artifact attributes section below falls back to the template's sections.
      ITemplate template = mSvc.getTemplateFromScript(testscriptJazz);
      if ((fields == null) || (fields.select("template"))) {
        if (null != template)
        {
          long startTime = System.currentTimeMillis();
          // The href is resolved relative to the request URI; for example, a template id of 12
          // resolves "template/manualtestscript/12".
          IIntegrationServiceURI templateUri = 
            uri.resolveHref(new StringBuilder().append("template/manualtestscript/").append(template.getId()).toString());
          
          com.ibm.rqm.xml.bind.Testscript.Template jaxbTemplate = new com.ibm.rqm.xml.bind.Testscript.Template();
          jaxbTemplate.setHref(templateUri.toString());
          testscriptJaxb.setTemplate(jaxbTemplate);
          if (PerfLog.isDetailEnabled())
          {
            long endTime = System.currentTimeMillis();
            PerfLog.logDetail(uri.getResourceType(), 
              "TestscriptGetHandler.marshal_buildJaxbFull_template", 
              endTime - startTime);
          }
        }
        else
        {
          // When the template field is selected but no template resolves, only a warning is logged
          // and the template element is omitted.
          this.log.warn("no template resolved for manual test script " + testscriptJazz.getName());
        }
      }
      ISettingsService ss = getSettingsService();
      
      boolean serviceConfigValue = ss
        .isPLEMultiStreamEnabled(uri.getProjectAreaHandle());
      // FieldSelections combines the field selection with the multi-stream setting to decide
      // whether the component element is wanted.
      FieldSelections selections = FieldSelections.make(fields, serviceConfigValue);
      if (selections.shouldIncludeComponent())
      {
        Identifiers.Factory factory;
        
        // Links requests build component URIs from the public repository URL, while other requests
        // build them from the request URI resolved to "component". The component comes from the
        // current service context's configuration, not from the script.
        if (uri.isOslcLinksRequest()) {
          factory = Identifiers.OslcConfigFactory.make(getPublicRepositoryURL());
        } else {
          factory = Identifiers.ReportableRestFactory.make(uri
            .resolve("component").toString());
        }
        IComponentHandle component = getTeamServiceContext().getConfiguration().getComponent();
        java.net.URI componentHref = factory.makeUri(component);
        Testscript.Component pojo = Testscripts.Components.make(componentHref);
        testscriptJaxb.setComponent(pojo);
      }
      // Everything from here on is written only for full, non-abbreviated responses.
      if (!abbreviate)
      {
        // The snapshot element appears only for snapshot versions. Its title, description,
        // revision and updated time come from the versioned item, not the live script.
        if (((fields == null) || (fields.select("snapshot"))) && 
          (vScript.isSnapshot()))
        {
          Snapshot snapshot = new Snapshot();
          snapshot.setTitle(vScript.getName());
          snapshot.setDescription(vScript.getDescription());
          snapshot.setRevision(vScript.getRevision());
          snapshot.setUpdated(Util.getGregorianCalendar(vScript.modified(), uri.isEtlMode()));
          testscriptJaxb.setSnapshot(snapshot);
        }
        if ((fields == null) || (fields.select("webId"))) {
          testscriptJaxb.setWebId(testscriptJazz.getId());
        }
        if ((fields == null) || (fields.select("scriptStepCount"))) {
          testscriptJaxb.setScriptStepCount(vScript.getScriptStepCount());
        }
        // Steps are skipped when the request asks for no steps, even if the steps field is
        // selected.
        if (((fields == null) || (fields.select("steps"))) && (!uri.isNoSteps()))
        {
          long startS = System.currentTimeMillis();
          testscriptJaxb.setSteps(extractSteps(uri, testscriptJazz));
          if (PerfLog.isDetailEnabled())
          {
            long endS = System.currentTimeMillis();
            PerfLog.logDetail(uri.getResourceType(), 
              "TestscriptGetHandler.marshal_steps", 
              endS - startS);
          }
        }
        if ((fields == null) || (fields.select("artifactAttributes")))
        {
          // The script's own sections are used. When it has none, whether null or empty, the
          // template's sections are used instead. Only the section with the manual test script id
          // produces attributes, and each matching section replaces any ArtifactAttributes element
          // set earlier.
          List<ISection> sections = testscriptJazz.getManualScriptSections();
          if ((sections == null) || (sections.size() == 0)) {
            sections = mSvc.getSectionFromScriptTemplate(template);
          }
          if (sections != null) {
            for (ISection section : sections) {
              if (section.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual"))
              {
                com.ibm.rqm.xml.bind.ArtifactAttributes jaxbAttributes = new com.ibm.rqm.xml.bind.ArtifactAttributes();
                testscriptJaxb.setArtifactAttributes(jaxbAttributes);
                List<ArtifactAttributes.ArtifactAttribute> jaxbAttribList = jaxbAttributes.getArtifactAttribute();
                List<IArtifactAttribute> attributes = section.getArtifactAttributes();
                for (IArtifactAttribute attrib : attributes)
                {
                  ArtifactAttributes.ArtifactAttribute jaxbAttrib = new ArtifactAttributes.ArtifactAttribute();
                  // An attribute carries either a predefined id or a custom attribute handle. Only
                  // the custom case needs a fetch and can be skipped for being archived.
                  if (attrib.getPredefinedAttributeId() != null)
                  {
                    jaxbAttrib.setPredefinedAttributeId(attrib.getPredefinedAttributeId());
                  }
                  else
                  {
                    ICustomAttributeHandle customAtribHandle = attrib.getCustomAttribute();
                    // One repository fetch is made per custom attribute. An archived attribute is
                    // left out entirely rather than marked as archived.
                    CustomAttribute attribute = (CustomAttribute)itemService
                      .fetchItem(customAtribHandle, null);
                    if (attribute.isArchived()) {
                      continue;
                    }
                    String identifier = attribute.getIdentifier();
                    String name = attribute.getName();
                    String type = attribute.getType().getName();
                    boolean required = attribute.isRequired();
                    String description = attribute.getDescription();
                    String externalURI = attribute.getExternalURI();
                    
                    ArtifactAttributes.ArtifactAttribute.CustomAttribute jaxbCustomAttribute = new ArtifactAttributes.ArtifactAttribute.CustomAttribute();
                    jaxbCustomAttribute.setIdentifier(identifier);
                    jaxbCustomAttribute.setName(name);
                    jaxbCustomAttribute.setType(type);
                    jaxbCustomAttribute.setRequired(required);
                    
                    jaxbCustomAttribute.setHref(CustomAttributeJaxbUtils.resolveCustomAttributeUri(
                      attribute, uri, getURIPrefix()).toString());
                    // Blank or whitespace-only descriptions and external URIs are left out, so
                    // they never appear as empty elements.
                    if ((description != null) && (description.trim().length() > 0)) {
                      jaxbCustomAttribute.setDescription(description);
                    }
                    if ((externalURI != null) && (externalURI.trim().length() > 0)) {
                      jaxbCustomAttribute.setExternalURI(externalURI);
                    }
                    jaxbAttrib.setCustomAttribute(jaxbCustomAttribute);
                  }
                  jaxbAttribList.add(jaxbAttrib);
                }
              }
            }
          }
        }
        if ((fields == null) || (fields.select("state")))
        {
          com.ibm.rqm.xml.bind.State state = new com.ibm.rqm.xml.bind.State();
          // Workflow state info is looked up by project area, the test script workflow type and
          // the raw state id. When found, the resource points to the workflow state process
          // resource named by workflow id and state id. The content always holds the raw state
          // string.
          StateInfo stateInfo = workflowService.getStateInfo(uri
            .getProjectAreaHandle(), IWorkflowService.WorkflowType.TESTSCRIPT.name(), testscriptJazz
            .getState());
          if (stateInfo != null)
          {
            String resourceURI = integrationService.createProcessResourceURI(uri
              .getProjectAreaHandle(), 
              IntegrationFrameworkConstants.ProcessResourceType.workflowstate, 
              new String[] { stateInfo.getWorkflowId(), stateInfo.getId() });
            state.setResource(resourceURI);
          }
          state.setContent(testscriptJazz.getState());
          testscriptJaxb.setState(state);
        }
        if ((fields == null) || (fields.select("scripttype"))) {
          testscriptJaxb.setScripttype(testscriptJazz.getScriptType());
        }
        // Boolean.valueOf is true only for the text "true" in any case, so a missing or other
        // "aliases" parameter leaves aliases out.
        if (((fields == null) || (fields.select("alias"))) && 
          (Boolean.valueOf(uri.getParameter("aliases")).booleanValue())) {
          testscriptJaxb.getAlias().add(createAlias(testscriptJazz.getItemId()));
        }
        if ((fields == null) || (fields.select("variables")))
        {
          // Both the declared execution variables and the script's name-to-value map are passed to
          // the superclass helper, which builds the variables element.
          List<IArtifactExecutionVariable> aevList = testscriptJazz.getExecutionVariables();
          Map<String, IVariableValue> variableMap = 
            testscriptJazz.getVariableMap();
          testscriptJaxb.setVariables(getJaxbVariableList(aevList, 
            variableMap, itemService, uri));
        }
        // At most one criterion is written. The first datapool linked to the script must be the
        // criterion's own datapool, and one of that datapool's columns must be the criterion's
        // variable; the first matching column ends the loop. If any check fails, the list stays
        // empty.
        if ((fields == null) || (fields.select("recordselectioncriteria")))
        {
          IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
          Recordselectioncriteria jaxbrsCriteria = new Recordselectioncriteria();
          IDatapoolRecordSelectionCriteriaHandle drsHandle = testscriptJazz.getDatapoolRecordSelectionCriteria();
          if (drsHandle != null)
          {
            IDatapoolRecordSelectionCriteria query = (IDatapoolRecordSelectionCriteria)RepositoryUtils.fetchItem(rSvc, drsHandle);
            
            IDatapoolRestService.ParamsGetDatapool datapoolGetParams = new IDatapoolRestService.ParamsGetDatapool();
            // The link is looked up by the execution script's item id, not the versioned item's.
            datapoolGetParams.linkedTestScriptUUID = 
              ((IExecutionScript)executionScript).getItemId().getUuidValue();
            long startF = System.currentTimeMillis();
            IDatapool[] datapools = 
              ((IDatapoolRestService)getService(IDatapoolRestService.class)).getDatapools(datapoolGetParams);
            if (PerfLog.isDetailEnabled()) {
              PerfLog.logDetail(uri.getResourceType(), 
                "TestscriptGetHandler.extractDatapool_fetch", 
                System.currentTimeMillis() - startF);
            }
            if ((datapools != null) && (datapools.length > 0))
            {
              IDatapool datapool = datapools[0];
              
              String datapoolItemId = datapool.getItemId().getUuidValue();
              String drsDatapoolItemId = 
                query.getDatapool().getItemId().getUuidValue();
              if ((datapoolItemId != null) && (drsDatapoolItemId != null) && 
                (datapoolItemId.equals(drsDatapoolItemId)))
              {
                List<IDatapoolVariableHandle> dpColumns = datapool.getVariables();
                for (int i = 0; i < dpColumns.size(); i++) {
                  if (dpColumns.get(i).getItemId().getUuidValue()
                    .equals(query.getDatapoolVariable().
                    getItemId().getUuidValue()))
                  {
                    jaxbrsCriteria.setColumnName(PlanningRestUtil.getDatapoolvariableName(rSvc, query
                      .getDatapoolVariable()));
                    jaxbrsCriteria.setValue(query.getValue());
                    
                    testscriptJaxb.getRecordselectioncriteria().add(jaxbrsCriteria);
                    break;
                  }
                }
              }
            }
          }
        }
        if ((fields == null) || (fields.select("includeBuiltInVars"))) {
          testscriptJaxb.setIncludeBuiltInVars(testscriptJazz.isIncludeBuiltInVars());
        }
        if ((fields == null) || (fields.select("datapool"))) {
          // extractDatapool looks up the linked datapools a second time, independently of the
          // record selection criteria section.
          testscriptJaxb.setDatapool(extractDatapool(uri, (IExecutionScriptHandle)executionScript));
        }
        if (PerfLog.isDetailEnabled())
        {
          long startD = System.currentTimeMillis();
          long endD = System.currentTimeMillis();
          PerfLog.logDetail(uri.getResourceType(), 
            "TestscriptGetHandler.marshal_datapool", 
            endD - startD);
        }
        if ((fields == null) || (fields.select("creator")))
        {
          // A cached ContributorInfo is used when the request has one for this contributor, and
          // its resource URI comes from JaxbUtils. Otherwise the contributor is fetched, and its
          // resource comes from getContributorURI. A fetch that returns null leaves creator unset.
          IContributorHandle originatorHandle = testscriptJazz.getOriginator();
          if (originatorHandle != null)
          {
            AbstractGetHandler.ContributorInfo originatorInfo = 
              (AbstractGetHandler.ContributorInfo)uri.getCachedItem(originatorHandle);
            if (originatorInfo != null)
            {
              Creator creator = new Creator();
              creator.setContent(originatorInfo.userId);
              creator.setName(originatorInfo.name);
              URI contributorUri = JaxbUtils.getContributorUri((IServerDescriptionService)getService(IServerDescriptionService.class), 
                originatorHandle, originatorInfo.userId);
              creator.setResource(contributorUri == null ? null : contributorUri.toString());
              testscriptJaxb.setCreator(creator);
            }
            else
            {
              IContributor originatorContributor = (IContributor)RepositoryUtils.fetchItem(itemService, 
                originatorHandle);
              if (originatorContributor != null)
              {
                Creator creator = new Creator();
                creator.setResource(getContributorURI(originatorContributor));
                creator.setContent(originatorContributor.getUserId());
                creator.setName(originatorContributor.getName());
                testscriptJaxb.setCreator(creator);
              }
            }
          }
        }
        if ((fields == null) || (fields.select("owner"))) {
          // The owner element is produced by the superclass helper, which takes the request and
          // the script's owner handle.
          testscriptJaxb.setOwner(utilGetJazzUser(uri, itemService, testscriptJazz.getOwner()));
        }
        if ((fields == null) || (fields.select("locked"))) {
          testscriptJaxb.setLocked(testscriptJazz.isLocked());
        }
        if ((fields == null) || (fields.select("approvals")))
        {
          IApprovalService approvalService = (IApprovalService)getService(IApprovalService.class);
          // The approvals helper receives the execution script's owner, and a null result leaves
          // approvals unset.
          Approvals jaxbApprovals = 
            getJaxbApprovals(itemService, approvalService, vScript, uri, ((IExecutionScript)executionScript)
            .getOwner());
          if (jaxbApprovals != null) {
            testscriptJaxb.setApprovals(jaxbApprovals);
          }
        }
        if ((fields == null) || (fields.select("creationDate")))
        {
          Date creationDate = testscriptJazz.getCreationDate();
          if (creationDate != null) {
            testscriptJaxb.setCreationDate(Util.getGregorianCalendar(creationDate, uri
              .isEtlMode()));
          }
        }
        if ((fields == null) || (fields.select("customAttributes"))) {
          // The custom attributes element is set only when it holds at least one attribute, so
          // scripts without values show none.
          CustomAttributes cAttributes = 
            com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils.getJaxbCustomAttributes(itemService, 
            (IMappingContentService)getService(IMappingContentService.class), testscriptJazz, uri, 
            getIRIPrefix());
          if (cAttributes.getCustomAttribute().size() > 0) {
            testscriptJaxb.setCustomAttributes(cAttributes);
          }
        }
        if ((fields == null) || (fields.select("category")))
        {
          long startCat = System.currentTimeMillis();
          
          // With "UUID" metadata, each category also carries its type UUID and value UUID.
          boolean includeVegaId = "UUID".equals(uri.getMetadata());
          
          // A cached CatInfo is used when present. Otherwise the category and its type are
          // fetched, and a CatInfo is built only when neither is archived, so that path never
          // yields an archived entry. Cached entries marked archived are skipped below.
          ICategoryHandle[] categoryHandles = 
            (ICategoryHandle[])testscriptJazz.getCollections().toArray(
            new ICategoryHandle[testscriptJazz.getCollections().size()]);
          ICategoryHandle[] handles = categoryHandles;
          int length = categoryHandles.length;
          for (int i = 0; i < length; i++)
          {
            ICategoryHandle categoryHandle = handles[i];
            if (categoryHandle != null)
            {
              String valueUUID = categoryHandle.getItemId().getUuidValue();
              
              AbstractGetHandler.CatInfo cat = (AbstractGetHandler.CatInfo)uri.getCachedItem(categoryHandle);
              if (cat == null)
              {
                ICategory category = (ICategory)RepositoryUtils.fetchItem(itemService, categoryHandle);
                ICategoryType type = (ICategoryType)RepositoryUtils.fetchItem(itemService, 
                  category.getCategoryType(), IRepositoryItemService.COMPLETE);
                if ((!category.isArchived()) && (!type.isArchived())) {
                  cat = new AbstractGetHandler.CatInfo(category.getName(), type.getName(), type
                    .getItemId().getUuidValue(), (category.isArchived()) || (type.isArchived()), category
                    .getExternalId(), category.getExternalURI());
                }
              }
              if ((cat != null) && (!cat.isArchived))
              {
                Testscript.Category jaxbCategory = new Testscript.Category();
                jaxbCategory.setTerm(cat.typeName);
                jaxbCategory.setValue(cat.name);
                // The href is derived from the category info through CategoryJaxbUtils with the
                // IRI prefix.
                jaxbCategory.setHref(CategoryJaxbUtils.resolveCategoryType(cat, uri, 
                  getIRIPrefix()).toString());
                if (includeVegaId)
                {
                  jaxbCategory.setTermUUID(cat.typeUUID);
                  jaxbCategory.setValueUUID(valueUUID);
                }
                testscriptJaxb.getCategory().add(jaxbCategory);
              }
            }
          }
          if (PerfLog.isDetailEnabled())
          {
            long endCat = System.currentTimeMillis();
            PerfLog.logDetail(uri.getResourceType(), 
              "TestscriptGetHandler.marshal_buildJaxbFull_cat", 
              endCat - startCat);
          }
        }
        // The work item handler must be registered, or the whole marshal fails with
        // TeamRepositoryException. Related-script links that target this script are scanned. Item
        // references to work items are collected for a batch lookup. URI references are kept only
        // for links requests, and anything else is only traced.
        if ((fields == null) || (fields.select("workitem")))
        {
          long startWorkItemTime = System.currentTimeMillis();
          if (vScript != null)
          {
            IURIHandler workitemHandler = ((IIntegrationService)getService(IIntegrationService.class))
              .getHandler("workitem", "GET");
            if (workitemHandler == null) {
              throw new TeamRepositoryException("required URI Handler not found ");
            }
            List<com.ibm.rqm.xml.bind.Testscript.Workitem> workitems = testscriptJaxb
              .getWorkitem();
            Collection<ILink> testScriptLinkCollection = scriptService.findLinks(vScript, 
              LinkEndpoints.RELATED_SCRIPT.getLinkType(), 
              ITestArtifactCommon.EndpointType.TARGET);
            List<IItemHandle> wiHandles = new ArrayList();
            for (ILink testScriptLink : testScriptLinkCollection)
            {
              IReference workItemReference = testScriptLink.getSourceRef();
              if (workItemReference.isItemReference())
              {
                IItemHandle workItemHandle = (IItemHandle)workItemReference.resolve();
                if (workItemHandle.getItemType() == IWorkItem.ITEM_TYPE) {
                  wiHandles.add(workItemHandle);
                }
              }
              else if ((uri.isCalmLinksRequest()) && (workItemReference.isURIReference()))
              {
                Testscript.Workitem jaxbWorkItem = 
                  new Testscript.Workitem();
                jaxbWorkItem.setHref(workItemReference.createURI().toString());
                // The link comment is stored HTML-escaped, so it is unescaped before it becomes
                // the summary.
                jaxbWorkItem.setSummary(StringEscapeUtils.unescapeHtml4(workItemReference.getComment()));
                jaxbWorkItem.setRel("trackedBy");
                workitems.add(jaxbWorkItem);
              }
              else if (this.log.isTraceEnabled())
              {
                this.log.trace("workitem for link " + testScriptLink.getLinkTypeId() + " is not included in the response due to missing calmlinks parameter");
              }
            }
            if ((wiHandles != null) && (!wiHandles.isEmpty()))
            {
              // When the prefetch has the work item, its href is built from the id. For example,
              // id 42 resolves "workitem/" followed by the IRI prefix and "workitem:42". Otherwise
              // the item is fetched and linked through its named location on the public repository
              // URL. A failed fetch is logged and that work item skipped.
              Map<UUID, ItemInfo> wiMap = 
                prefetch(wiHandles, 
                BaseWorkItemQueryModel.WorkItemQueryModel.ROOT, "Workitem");
              for (IItemHandle wiHandle : wiHandles)
              {
                if (wiHandle != null)
                {
                  Testscript.Workitem jaxbWorkItem = 
                    new Testscript.Workitem();
                  
                  AbstractGetHandler.WorkitemInfo wiInfo = (AbstractGetHandler.WorkitemInfo)wiMap.get(wiHandle.getItemId());
                  if (wiInfo != null)
                  {
                    String id = getIRIPrefix() + "workitem:" + wiInfo.id;
                    IIntegrationServiceURI workitemUri = uri.resolveHref(
                      "workitem/" + id);
                    jaxbWorkItem.setHref(workitemUri.toString());
                    workitems.add(jaxbWorkItem);
                  }
                  else if (wiHandle.getItemType() == IWorkItem.ITEM_TYPE) {
                    try
                    {
                      IWorkItem workitem = (IWorkItem)RepositoryUtils.fetchItem(
                        (IRepositoryItemService)getService(IRepositoryItemService.class), 
                        wiHandle, null);
                      jaxbWorkItem.setHref(Location.namedLocation(workitem, 
                        getPublicRepositoryURL()).toString());
                      workitems.add(jaxbWorkItem);
                    }
                    catch (TeamRepositoryException e)
                    {
                      this.log.error("An error was caught tring to access the workitem external id.  This work item will be skipped.", 
                        e);
                    }
                  }
                }
              }
            }
            if (PerfLog.isDetailEnabled())
            {
              long endWorkItemTime = System.currentTimeMillis();
              PerfLog.logDetail(uri.getResourceType(), 
                "TestscriptGetHandler.marshal_buildJaxbFull_workitems", 
                endWorkItemTime - startWorkItemTime);
            }
          }
        }
        // Because of how this condition is grouped, a null fields includes change requests for any
        // request, while a non-null selection includes them only for links requests.
        if ((fields == null) || ((fields.select("relatedChangeRequest")) && 
          (uri.isCalmLinksRequest())))
        {
          long startWI = System.currentTimeMillis();
          List<RelatedChangeRequest> relatedChangeRequestList = 
            testscriptJaxb.getRelatedChangeRequest();
          if (vScript != null) {
            // With multi-stream on and a non-local link type, change requests come from link index
            // triples, with labels resolved for the request. Otherwise local links of the related
            // change request type are read from the script, and only URI targets become entries.
            if ((isPLEMultiStreamEnabled) && 
              (!LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#relatedTestScript")))
            {
              RemoteLinkLabelResolver labelResolver = new RemoteLinkLabelResolver(
                (IAuthenticatingClientService)getService(IAuthenticatingClientService.class));
              ILinkIndexService.LinkTriple[] remoteLinks = 
                getLinksFromLinkIndex(vScript.getItemHandle(), uri, "http://open-services.net/ns/cm#relatedTestScript");
              ILinkIndexService.LinkTriple[] triples = remoteLinks;
              int length = remoteLinks.length;
              for (int i = 0; i < length; i++)
              {
                ILinkIndexService.LinkTriple remoteLink = triples[i];
                RelatedChangeRequest relatedChangeRequest = new RelatedChangeRequest();
                relatedChangeRequest.setHref(remoteLink.sourceURL);
                relatedChangeRequest.setSummary(labelResolver.resolveLabelIfEnabled(uri, remoteLink.sourceURL));
                relatedChangeRequest.setRel("trackedBy");
                relatedChangeRequestList.add(relatedChangeRequest);
              }
            }
            else
            {
              ILinkService linkSvc = (ILinkService)getService(ILinkService.class);
              Collection<ILink> links = Util.findLinksFrom(itemService, 
                "com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest", vScript, 
                linkSvc);
              for (ILink link : links)
              {
                IReference targetRef = link.getTargetRef();
                RelatedChangeRequest relatedChangeRequest = new RelatedChangeRequest();
                if (targetRef.isURIReference())
                {
                  java.net.URI targetURI = targetRef.createURI();
                  String comment = targetRef.getComment();
                  relatedChangeRequest.setHref(targetURI.toString());
                  relatedChangeRequest.setSummary(StringEscapeUtils.unescapeHtml4(comment));
                  relatedChangeRequest.setRel("trackedBy");
                  relatedChangeRequestList.add(relatedChangeRequest);
                }
                else if (this.log.isTraceEnabled())
                {
                  this.log.trace("related change request for link " + link.getLinkTypeId() + " is not included in the response due to missing calmlinks parameter");
                }
              }
            }
          }
          if (PerfLog.isDetailEnabled())
          {
            long endWorkItemTime = System.currentTimeMillis();
            PerfLog.logDetail(uri.getResourceType(), 
              "TestscriptGetHandler.marshal_buildJaxbFull_relatedChangeRequest", 
              endWorkItemTime - startWI);
          }
        }
        // Requirements are attached per step. The three lists are filled only for links requests
        // and stay empty otherwise, so this block then does nothing but log its timing.
        if ((!uri.isDraft()) && ((fields == null) || (fields.select("steps"))))
        {
          long startRequirementTime = System.currentTimeMillis();
          
          // parallel lists: requirement, owning step and link target share an index
          List<IItemHandle> reqHandles = new ArrayList();
          List<Step> stepList = new ArrayList();
          List<IReference> targetList = new ArrayList();
          if ((uri.isCalmLinksRequest()) && (vScript != null))
          {
            IManualExecutionScript manualScript = (IManualExecutionScript)((IExecutionScriptService)getService(IExecutionScriptService.class))
              .getExecutionScript(vScript);
            
            // The steps already on the response are reused when present. Otherwise they are built
            // again here with extractSteps.
            List<Step> jaxbSteps = null;
            if (testscriptJaxb.getSteps() != null)
            {
              jaxbSteps = testscriptJaxb.getSteps().getStep();
            }
            else
            {
              Testscript.Steps steps = extractSteps(uri, testscriptJazz);
              jaxbSteps = steps.getStep();
            }
            List<IExecutionElement2> elements = getElements(manualScript);
            
            ILinkServiceLibrary linkService = (ILinkServiceLibrary)((ILinkService)getService(ILinkService.class))
              .getServiceLibrary(ILinkServiceLibrary.class);
            // A revision above zero marks a snapshot. Snapshot steps are matched by a state handle
            // made from the element's state id, with the snapshot link type. Live steps use the
            // element's item handle with the live link type.
            boolean isSnapshot = vScript.getRevision() > 0;
            for (Step jaxbStep : jaxbSteps) {
              for (int i = 0; i < elements.size(); i++)
              {
                IExecutionElement2 element = elements.get(i);
                // Steps and elements are matched by the step id, which extractSteps sets from the
                // element's item id UUID.
                if (jaxbStep.getId().equals(element.getItemId().getUuidValue()))
                {
                  List<ILink> existingCalmReqLinks = null;
                  if (!isSnapshot)
                  {
                    IItemHandle stepItemHandle = IExecutionElement2.ITEM_TYPE
                      .createItemHandle(element.getItemId(), null);
                    
                    existingCalmReqLinks = Util.findLinksFrom(itemService, 
                      "com.ibm.rqm.calmrequirement.linkType.testStep", stepItemHandle, linkService);
                  }
                  else
                  {
                    StateHandle fakeItemHandle = new StateHandle(element.getStateId(), IExecutionElement2.ITEM_TYPE);
                    existingCalmReqLinks = Util.findLinksFrom(itemService, 
                      "com.ibm.rqm.calmrequirement.linkType.testStep.for.snapshot", fakeItemHandle, linkService);
                  }
                  for (ILink link : existingCalmReqLinks)
                  {
                    IReference target = link.getTargetRef();
                    // Only item-reference targets are resolved. A requirement that cannot be found
                    // is skipped, with a debug message naming the script, and never reaches the
                    // lists.
                    if (!target.isURIReference())
                    {
                      IItemHandle requirementHandle = (IItemHandle)link.getTargetRef().resolve();
                      
                      ICalmRequirement calmReq = null;
                      try
                      {
                        calmReq = (ICalmRequirement)itemService.fetchItem(requirementHandle, IRepositoryItemService.COMPLETE);
                      }
                      catch (ItemNotFoundException e) {}
                      if (calmReq == null) {
                        if (this.log.isDebugEnabled())
                        {
                          String s = CommonUtils.getMissingCalmRequirementMessage(vScript
                            .getProcessArea(), vScript.getItemType(), manualScript
                            .getName(), manualScript.getId(), itemService);
                          
                          this.log.debug(s);
                        }
                      }
                      else
                      {
                        reqHandles.add(calmReq);
                        stepList.add(jaxbStep);
                        targetList.add(target);
                      }
                    }
                  }
                  // each element matches one step only
                  elements.remove(i);
                  break;
                }
              }
            }
          }
          if ((reqHandles != null) && (!reqHandles.isEmpty()))
          {
            // Requirements found in the batch lookup use the cached link. The others are fetched
            // again and kept only when their project area equals the request's. Each entry's
            // summary is the link comment unescaped, and the shared index ties it to the right
            // step.
            Map<UUID, ItemInfo> calmReqMap = 
              prefetch(reqHandles, 
              BaseCalmRequirementQueryModel.CalmRequirementQueryModel.ROOT, "CalmRequirement");
            for (int index = 0; index < reqHandles.size(); index++) {
              IItemHandle reqHandle = reqHandles.get(index);
              if (reqHandle != null)
              {
                Step.Requirement requirement = new Step.Requirement();
                requirement.setSummary(
                  StringEscapeUtils.unescapeHtml4(targetList.get(index).getComment()));
                
                AbstractGetHandler.CalmReqInfo reqInfo = (AbstractGetHandler.CalmReqInfo)calmReqMap.get(reqHandle.getItemId());
                if (reqInfo != null)
                {
                  requirement.setHref(reqInfo.calmLink);
                  stepList.get(index).getRequirement().add(requirement);
                }
                else
                {
                  ICalmRequirement calmReq = null;
                  try
                  {
                    calmReq = (ICalmRequirement)itemService.fetchItem(reqHandle, IRepositoryItemService.COMPLETE);
                  }
                  catch (ItemNotFoundException e) {}
                  if (calmReq == null) {
                    if (this.log.isDebugEnabled())
                    {
                      String s = CommonUtils.getMissingCalmRequirementMessage(vScript
                        .getProcessArea(), vScript.getItemType(), ((IExecutionScript)executionScript)
                        .getName(), ((IExecutionScript)executionScript).getId(), itemService);
                      
                      this.log.debug(s);
                    }
                  }
                  else
                  {
                    IProjectAreaHandle projectArea = uri.getProjectArea();
                    if (calmReq.getProjectArea().getItemId().equals(projectArea.getItemId()))
                    {
                      requirement.setHref(calmReq.getCalmLink());
                      stepList.get(index).getRequirement().add(requirement);
                    }
                  }
                }
              }
            }
          }
          if (PerfLog.isDetailEnabled())
          {
            long endRequirementTime = System.currentTimeMillis();
            PerfLog.logDetail(uri.getResourceType(), 
              "TestscriptGetHandler.marshal_buildJaxbFull_requirement", 
              endRequirementTime - startRequirementTime);
          }
        }
        // The team area element is written only when the script's process area is a team area and
        // not the project area itself.
        if (((fields == null) || (fields.select("team-area"))) && ((
          (IExecutionScript)executionScript).getProcessArea().getItemType() == 
          ITeamArea.ITEM_TYPE))
        {
          TeamArea teamArea = new TeamArea();
          String teamAreaUri = 
            processSvc.getURIForProcessArea(((IExecutionScript)executionScript).getProcessArea());
          teamArea.setUrl(teamAreaUri);
          testscriptJaxb.setTeamArea(teamArea);
        }
        if ((fields == null) || (fields.select("esignatures")))
        {
          // Signatures are attached only when the helper returns a non-empty list.
          com.ibm.rqm.xml.bind.Esignatures sign = 
            utilGetEsignatureElements(uri, itemService, 
            ((IExecutionScript)executionScript).getESignatureRecords());
          if ((sign != null) && (sign.getEsignature() != null) && (sign.getEsignature().size() > 0)) {
            testscriptJaxb.setEsignatures(sign);
          }
        }
        if (PerfLog.isDetailEnabled())
        {
          long endB = System.currentTimeMillis();
          PerfLog.logDetail(uri.getResourceType(), 
            "TestscriptGetHandler.marshal_jaxb", 
            endB - startB);
        }
      }
    }
    return testscriptJaxb;
  }
  
  /**
   * Each of these four overrides narrows the versioned script model to the nested model reached
   * through executionScript and hands that to the superclass. Any other model gets null.
   */
  protected ISelectionElement[] getExecutionVariableValueSelectionElements(IQueryModel model)
  {
    if ((model instanceof BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel))
    {
      BaseExecutionVariableValueQueryModel.ExecutionVariableValueQueryModel valueModel = 
        ((BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel)model)
        .executionScript().executionVariables().executionVariableValue();
      return super.getExecutionVariableValueSelectionElements(valueModel);
    }
    return null;
  }
  
  protected ISelectionElement[] getExecutionVariableSelectionElements(IQueryModel model)
  {
    if ((model instanceof BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel))
    {
      BaseExecutionVariableQueryModel.ExecutionVariableQueryModel variableModel = 
        ((BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel)model)
        .executionScript().executionVariables().executionVariable();
      return super.getExecutionVariableSelectionElements(variableModel);
    }
    return null;
  }
  
  protected ISelectionElement[] getCreatorSelectionElements(IQueryModel model)
  {
    if ((model instanceof BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel))
    {
      BaseContributorQueryModel.ContributorQueryModel contributorModel = 
        ((BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel)model)
        .executionScript().originator();
      return super.getCreatorSelectionElements(contributorModel);
    }
    return null;
  }
  
  protected ISelectionElement[] getOwnerSelectionElements(IQueryModel model)
  {
    if ((model instanceof BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel))
    {
      BaseContributorQueryModel.ContributorQueryModel contributorModel = 
        ((BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel)model)
        .executionScript().owner();
      return super.getOwnerSelectionElements(contributorModel);
    }
    return null;
  }
  
  /**
   * Every versioned manual script this handler serves is of this item type.
   */
  public IItemType getItemType()
  {
    return IVersionedExecutionScript.ITEM_TYPE;
  }
  
  /**
   * Lookup order: a draft request fetches the draft item, returning null when it is not found. An
   * internal id or revision queries the REST service with the revision, the internal or external
   * id, the project area and the archived flag, and keeps the first result only if its script is
   * manual. Anything else finds the manual script by external id.
   */
  public IItemHandle getItem(IIntegrationServiceURI iuri)
    throws TeamRepositoryException
  {
    String externalId = iuri.getId();
    boolean isId = iuri.hasInternalId();
    if ((isId) || (iuri.getRevision() != null) || (iuri.isDraft()))
    {
      IManualExecutionScriptRestService.ParamsGetExecutionScripts params = 
        new IManualExecutionScriptRestService.ParamsGetExecutionScripts();
      if (iuri.isDraft())
      {
        IManualExecutionScriptRestService manualRestSvc = 
          (IManualExecutionScriptRestService)getService(IManualExecutionScriptRestService.class);
        try
        {
          // A draft is looked up by the URI's id and project area, and a missing draft gives null
          // instead of an exception.
          return manualRestSvc.getDraftItem(iuri.getProjectArea(), iuri.getId(), null);
        }
        catch (ItemNotFoundException e)
        {
          return null;
        }
      }
      params.revision = iuri.getRevision();
      if (isId) {
        params.id = iuri.getInternalId();
      } else {
        params.externalId = externalId;
      }
      params.projectAreaItemId = iuri.getProjectArea().getItemId().getUuidValue();
      params.includeArchived = iuri.isIncludeArchived();
      
      IVersionedExecutionScript[] scripts = 
        ((IManualExecutionScriptRestService)super.getService(IManualExecutionScriptRestService.class))
        .getExecutionScripts(params);
      if ((scripts != null) && (scripts.length > 0) && (scripts[0] != null) && 
        ((scripts[0].getExecutionScript() instanceof IManualExecutionScriptHandle))) {
        return scripts[0];
      }
      return null;
    }
    return ((IManualExecutionScriptService)getService(IManualExecutionScriptService.class))
      .findManualScriptByExternalId(externalId, iuri.isIncludeArchived(), iuri.getProjectArea());
  }
  
  public boolean isArchived(IItem item)
  {
    IVersionedExecutionScript ves = (IVersionedExecutionScript)item;
    return ves.isArchived();
  }
  
  /**
   * A blank external id falls back to the IRI prefix, the URI prefix, a colon and the numeric id;
   * for example, id 57 gives both prefixes followed by ":57". The result is resolved under
   * "testscript", and snapshots add their revision.
   */
  private String buildIdentifier(IIntegrationServiceURI uri, IManualExecutionScript testscript, IVersionedExecutionScript vscript)
    throws TeamRepositoryException
  {
    String id = testscript.getExternalId();
    if ((id == null) || (id.trim().length() == 0))
    {
      StringBuilder sb = new StringBuilder(50);
      sb.append(super.getIRIPrefix());
      sb.append(super.getURIPrefix());
      sb.append(":");
      sb.append(Integer.valueOf(testscript.getId()).toString());
      id = sb.toString();
    }
    IIntegrationServiceURI identifier = uri.resolve("testscript", id);
    if (vscript.isSnapshot()) {
      identifier.setRevision(String.valueOf(vscript.getRevision()));
    }
    return identifier.toString(true);
  }
  
  /**
   * Only the first datapool linked to the script is reported. Its href joins the public repository
   * URL, the integration service resources path, the project alias and "/datapool/" with the
   * external id; for example, alias "P" and external id "5" end in "P/datapool/5". The method
   * returns null when no datapool is linked.
   */
  private Testscript.Datapool extractDatapool(IIntegrationServiceURI uri, IExecutionScriptHandle scriptHandle)
    throws TeamRepositoryException
  {
    boolean includeVegaId = "UUID".equals(uri.getMetadata());
    
    IDatapoolRestService.ParamsGetDatapool datapoolGetParams = new IDatapoolRestService.ParamsGetDatapool();
    datapoolGetParams.linkedTestScriptUUID = scriptHandle.getItemId().getUuidValue();
    
    long startF = System.currentTimeMillis();
    IDatapool[] datapools = 
      ((IDatapoolRestService)getService(IDatapoolRestService.class)).getDatapools(datapoolGetParams);
    if (PerfLog.isDetailEnabled()) {
      PerfLog.logDetail(uri.getResourceType(), "TestscriptGetHandler.extractDatapool_fetch", 
        System.currentTimeMillis() - startF);
    }
    if ((datapools != null) && (datapools.length > 0))
    {
      IDatapool datapool = datapools[0];
      
      com.ibm.rqm.xml.bind.Testscript.Datapool datapoolJaxb = new com.ibm.rqm.xml.bind.Testscript.Datapool();
      // The datapool UUID is added only when the request's metadata is "UUID".
      if (includeVegaId) {
        datapoolJaxb.setId(datapool.getItemId().getUuidValue());
      }
      String datapoolHref = getPublicRepositoryURL() + 
        "service/com.ibm.rqm.integration.service.IIntegrationService/resources/" + 
        uri.getProjectAlias() + "/datapool/" + datapool.getExternalId();
      datapoolJaxb.setHref(datapoolHref);
      return datapoolJaxb;
    }
    return null;
  }
  
  /**
   * Builds each step from a script element and then runs two batch passes: one gives keyword steps
   * a link, and one adds attachment hrefs to every step. The steps are numbered in element order.
   */
  private com.ibm.rqm.xml.bind.Testscript.Steps extractSteps(IIntegrationServiceURI uri, IManualExecutionScript testscript)
    throws TeamRepositoryException
  {
    com.ibm.rqm.xml.bind.Testscript.Steps steps = new com.ibm.rqm.xml.bind.Testscript.Steps();
    final IRepositoryItemService rSvc = (IRepositoryItemService)super.getService(IRepositoryItemService.class);
    
    List<IExecutionElement2> elementList = null;
    // Draft scripts carry plain elements that are converted first. Stored scripts read their
    // elements through the step lookup for the script's state.
    if (uri.isDraft()) {
      elementList = getElements(testscript.getElements());
    } else {
      elementList = getElements(testscript);
    }
    // Keyword steps are recorded here and linked after the loop, so all keywords can be prefetched
    // in one call.
    Map<IItemHandle, Step> keywordHandleStepMap = new HashMap();
    Map<Step, List<IItemHandle>> attachHandlesByStep = new HashMap();
    // The limit is read once per call and used both for expanding content and for checking
    // expected result sizes.
    final long richtextMaxLength = getRichtextMaxLength(uri);
    for (IExecutionElement2 element : elementList)
    {
      Step stepJaxb = new Step();
      
      Step inflatedStep = null;
      
      CommonUtils.ContentDeferred contentDeferred = element.getContentCD();
      // An element without content gets no description or sub-steps.
      if (contentDeferred != null)
      {
        String content = fromContentDeferred(contentDeferred);
        content = ExecutionVariableUtil.replaceProjectExecutionVariables(
          content, testscript.getExecutionVariables(), 
          false, rSvc);
        // URLs are made absolute before expansion, so the expanded description holds absolute
        // links and images.
        content = makeContentReader().absolutifyUrls(content);
        // Expansion turns the content into a temporary Step whose description and nested steps are
        // copied onto the real step.
        inflatedStep = TestscriptStepUtils.expand(content, 
          uri.isStripRichTextTags(), richtextMaxLength);
      }
      IItemHandle itemH = element.getKeyword();
      
      stepJaxb.setId(element.getItemId().getUuidValue());
      // Steps without a keyword take their name and title from the summary, with escapes and then
      // unicode escapes undone. They also get a description and, when within the size limit, an
      // expected result. Keyword steps skip all of this and only get a link later.
      if (itemH == null)
      {
        String summary = CommonUtils.unescape(element.getSummary());
        summary = CommonUtils.unEscapeUnicode(summary);
        stepJaxb.setName(summary);
        
        stepJaxb.setTitle(stepJaxb.getName());
        if (inflatedStep != null) {
          stepJaxb.setDescription(inflatedStep.getDescription());
        }
        CommonUtils.ContentDeferred expectedResult = element.getExpectedResultCD();
        // An expected result over the rich text size limit is left out entirely, not truncated.
        if ((expectedResult != null) && 
          (isWithinRichtextSizeLimit(expectedResult.length(), uri)))
        {
          String result = fromContentDeferred(expectedResult);
          result = ExecutionVariableUtil.replaceProjectExecutionVariables(
            result, testscript.getExecutionVariables(), 
            false, rSvc);
          result = makeContentReader().absolutifyUrls(result);
          stepJaxb.setExpectedResult(
            TestscriptStepUtils.extractStepExpectedResult(result, 
            uri.isStripRichTextTags()));
        }
      }
      else
      {
        IKeywordHandle keyH = (IKeywordHandle)IKeyword.ITEM_TYPE.createItemHandle(
          itemH.getItemId(), null);
        keywordHandleStepMap.put(keyH, stepJaxb);
      }
      // The type is the text after the last dot of the element type; for example, "x.y.Step" gives
      // "Step", and a name with no dot is kept whole because lastIndexOf returns -1.
      stepJaxb.setType(element.getElementType().substring(element.getElementType().lastIndexOf(".") + 1));
      if (inflatedStep != null) {
        stepJaxb.getStep().addAll(inflatedStep.getStep());
      }
      stepJaxb.setComment(element.getComment());
      stepJaxb.setCompare(element.getCompare());
      
      // Every step is registered, even one with no attachments, so the later pass visits each
      // step.
      List<IAttachmentHandle> attachments = element.getAttachments();
      List<IItemHandle> attachHandles = new ArrayList();
      Iterator<IAttachmentHandle> iterator = attachments.iterator();
      while (iterator.hasNext())
      {
        IAttachmentHandle attachmentH = iterator.next();
        attachHandles.add(attachmentH);
      }
      attachHandlesByStep.put(stepJaxb, attachHandles);
      // Properties missing a key or a value are dropped.
      for (IPropertyEntry property : element.getProperties())
      {
        Step.Property propertyJaxb = new Step.Property();
        String key = property.getKey();
        String value = property.getValue();
        if ((key != null) && (value != null))
        {
          propertyJaxb.setName(key);
          propertyJaxb.setValue(value);
          stepJaxb.getProperty().add(propertyJaxb);
        }
      }
      // Custom attributes come from three sources: plain values, enumerated values and rich text
      // values. Attributes that are archived are skipped in each, and the element is set only when
      // at least one attribute was added.
      Step.CustomAttributes cAttributes = new Step.CustomAttributes();
      List<Step.CustomAttributes.CustomAttribute> jaxbAttList = cAttributes.getCustomAttribute();
      
      List<ICustomAttributeHandle> elementAttributes = element.getCustomAttributes();
      if ((elementAttributes != null) && (elementAttributes.size() > 0)) {
        for (ICustomAttributeHandle attributeH : elementAttributes)
        {
          CustomAttribute attribute = (CustomAttribute)rSvc.fetchItem(attributeH, null);
          if (attribute.isArchived()) {
            continue;
          }
          String identifier = attribute.getIdentifier();
          String name = attribute.getName();
          String type = attribute.getType().getName();
          boolean required = attribute.isRequired();
          String description = attribute.getDescription();
          String externalURI = attribute.getExternalURI();
          Object value = element.getValue(attribute);
          String strValue = null;
          String label = null;
          if (value != null) {
            // Link-type values are rewritten and parsed as JSON with "label" and "url"; when
            // parsing gives null, both stay null. Timestamps become calendar text, and other
            // values use toString. A null value still emits the attribute with a null value.
            if (CustomAttributeType.LINK_LITERAL.getName().equals(type))
            {
              value = ((IMappingContentService)getService(IMappingContentService.class))
                .rewriteContent(value.toString(), null, true);
              
              JSONObject valueObj = JSONUtil.toJSONObject((String)value);
              if (valueObj != null)
              {
                label = (String)valueObj.get("label");
                strValue = (String)valueObj.get("url");
              }
            }
            else if ((value instanceof Timestamp))
            {
              strValue = Util.getGregorianCalendar((Timestamp)value, uri
                .isEtlMode()).toString();
            }
            else
            {
              strValue = value.toString();
            }
          }
          Step.CustomAttributes.CustomAttribute jaxbAttribute = new Step.CustomAttributes.CustomAttribute();
          jaxbAttribute.setIdentifier(identifier);
          jaxbAttribute.setName(name);
          jaxbAttribute.setType(type);
          jaxbAttribute.setRequired(required);
          if (!StringUtils.isEmpty(description)) {
            jaxbAttribute.setDescription(description);
          }
          if (!StringUtils.isEmpty(externalURI)) {
            jaxbAttribute.setExternalURI(externalURI);
          }
          if (!StringUtils.isEmpty(label)) {
            jaxbAttribute.setLabel(label);
          }
          jaxbAttribute.setValue(strValue);
          
          jaxbAttList.add(jaxbAttribute);
        }
      }
      List<ICustomAttributeValueHandle> values = element.getEnumeratedCustomAttributeValues();
      if ((values != null) && (values.size() > 0)) {
        for (ICustomAttributeValueHandle valueH : values)
        {
          // Each enumerated value needs two fetches: the value, then its attribute. The value's
          // name becomes the attribute value.
          ICustomAttributeValue value = (ICustomAttributeValue)rSvc.fetchItem(valueH, null);
          CustomAttribute attribute = (CustomAttribute)rSvc.fetchItem(value.getCustomAttribute(), null);
          if (attribute.isArchived()) {
            continue;
          }
          String identifier = attribute.getIdentifier();
          String name = attribute.getName();
          String type = attribute.getType().getName();
          boolean required = attribute.isRequired();
          String description = attribute.getDescription();
          String externalURI = attribute.getExternalURI();
          
          Step.CustomAttributes.CustomAttribute jaxbAttribute = 
            new Step.CustomAttributes.CustomAttribute();
          jaxbAttribute.setIdentifier(identifier);
          jaxbAttribute.setName(name);
          jaxbAttribute.setType(type);
          jaxbAttribute.setRequired(required);
          if ((description != null) && (description.trim().length() > 0)) {
            jaxbAttribute.setDescription(description);
          }
          if ((externalURI != null) && (externalURI.trim().length() > 0)) {
            jaxbAttribute.setExternalURI(externalURI);
          }
          jaxbAttribute.setValue(value.getName());
          jaxbAttList.add(jaxbAttribute);
        }
      }
      List<IRichTextCustomAttributeValue> rtValues = element.getRichTextCustomAttributeValues();
      if ((rtValues != null) && (rtValues.size() > 0)) {
        for (IRichTextCustomAttributeValue rtValue : rtValues)
        {
          CustomAttribute attribute = (CustomAttribute)rSvc.fetchItem(rtValue.getCustomAttribute(), null);
          if (attribute.isArchived()) {
            continue;
          }
          String identifier = attribute.getIdentifier();
          String name = attribute.getName();
          String type = attribute.getType().getName();
          boolean required = attribute.isRequired();
          String description = attribute.getDescription();
          String externalURI = attribute.getExternalURI();
          
          Step.CustomAttributes.CustomAttribute jaxbAttribute = 
            new Step.CustomAttributes.CustomAttribute();
          jaxbAttribute.setIdentifier(identifier);
          jaxbAttribute.setName(name);
          jaxbAttribute.setType(type);
          jaxbAttribute.setRequired(required);
          if ((description != null) && (description.trim().length() > 0)) {
            jaxbAttribute.setDescription(description);
          }
          if ((externalURI != null) && (externalURI.trim().length() > 0)) {
            jaxbAttribute.setExternalURI(externalURI);
          }
          // Rich text values are read as XHTML and passed through the step utility, which strips
          // tags when the request asks for it.
          String xhtmlValue = fromIContent(rtValue.getValue());
          jaxbAttribute.setRichTextValue(
            TestscriptStepUtils.extractStepRichTextCustomAttribute(xhtmlValue, 
            uri.isStripRichTextTags()));
          jaxbAttList.add(jaxbAttribute);
        }
      }
      if (jaxbAttList.size() > 0) {
        stepJaxb.setCustomAttributes(cAttributes);
      }
      List<Step> stepsStep = steps.getStep();
      // The index is one-based and set before adding, so the first step gets 1 and the third gets
      // 3.
      stepJaxb.setStepIndex(stepsStep.size() + 1);
      stepsStep.add(stepJaxb);
    }
    // Only keywords that still exist get a link. The id comes from the prefetch, or from a full
    // fetch if it is missing. A keyword with no external id uses the IRI prefix plus "keyword:"
    // and its number; for example, id 9 ends in "keyword:9". A URI error is logged and leaves that
    // step without a link.
    if ((keywordHandleStepMap != null) && (!keywordHandleStepMap.isEmpty()))
    {
      Map<UUID, ItemInfo> kwMap = 
        prefetch(new ArrayList(keywordHandleStepMap.keySet()), 
        BaseKeywordQueryModel.KeywordQueryModel.ROOT, "Keyword");
      for (IItemHandle kwHandle : keywordHandleStepMap.keySet()) {
        if (rSvc.itemExists(kwHandle))
        {
          Step stepJaxb = keywordHandleStepMap.get(kwHandle);
          ItemInfo kwInfo = kwMap.get(kwHandle.getItemId());
          String keywordId = null;
          int id = -1;
          if (kwInfo != null)
          {
            keywordId = kwInfo.externalId;
            id = kwInfo.id;
          }
          else
          {
            IKeyword keyword = (IKeyword)RepositoryUtils.fetchItem(rSvc, kwHandle, IRepositoryItemService.COMPLETE);
            keywordId = keyword.getExternalId();
            id = keyword.getId();
          }
          if (!RestUtils.isParameterSet(keywordId)) {
            keywordId = getIRIPrefix() + "keyword" + ":" + id;
          }
          try
          {
            String kwdHref = uri.resolve("keyword", keywordId).toString();
            Step.Link link = new Step.Link();
            link.setHref(kwdHref);
            stepJaxb.setLink(link);
          }
          catch (IntegrationServiceURIException e)
          {
            LogUtils.error("com.ibm.rqm.execution.service", e, 
              "EXEC_INTEGRATION_SERVICE_URI_ERROR", new Object[] { e.getMessage() });
          }
        }
      }
    }
    // All attachment handles are prefetched in one call. Each href is resolved under "attachment"
    // from the IRI prefix, "attachment:" and the numeric id; for example, id 7 ends in
    // "attachment:7". Ids missing from the prefetch are fetched one at a time, and a URI error is
    // logged and skips only that attachment.
    if ((attachHandlesByStep != null) && (!attachHandlesByStep.isEmpty()))
    {
      List<IItemHandle> allAttachHandles = new ArrayList();
      for (Step stepJaxb : attachHandlesByStep.keySet()) {
        allAttachHandles.addAll(attachHandlesByStep.get(stepJaxb));
      }
      Map<UUID, ItemInfo> attachMap = prefetch(allAttachHandles, 
        BaseAttachmentQueryModel.AttachmentQueryModel.ROOT, "Attachment");
      if (attachMap != null) {
        for (Step stepJaxb : attachHandlesByStep.keySet())
        {
          List<IItemHandle> attachHandles = attachHandlesByStep.get(stepJaxb);
          for (IItemHandle attachHandle : attachHandles)
          {
            int attId = -1;
            AbstractGetHandler.AttachmentInfo attachInfo = (AbstractGetHandler.AttachmentInfo)attachMap.get(attachHandle.getItemId());
            if (attachInfo != null)
            {
              attId = attachInfo.id;
            }
            else
            {
              IAttachment attachment = 
                (IAttachment)RepositoryUtils.fetchItem(
                (IRepositoryItemService)super.getService(IRepositoryItemService.class), 
                attachHandle, null);
              attId = attachment.getId();
            }
            try
            {
              Step.Attachment stepAttachment = 
                new Step.Attachment();
              String href = uri.resolve("attachment", new StringBuilder().append(super.getIRIPrefix()).append("attachment").append(":").append(attId).toString()).toString();
              stepAttachment.setHref(href);
              stepJaxb.getAttachment().add(stepAttachment);
            }
            catch (IntegrationServiceURIException e)
            {
              LogUtils.error("com.ibm.rqm.execution.service", e, 
                "EXEC_INTEGRATION_SERVICE_URI_ERROR", new Object[] { e.getMessage() });
            }
          }
        }
      }
    }
    return steps;
  }
  
  /**
   * Converts draft elements into new IExecutionElement2 items, copying comment, compare, type,
   * keyword, summary and attachments. Content and expected result are unpacked into deferred
   * content. Properties and custom attributes are not copied, so draft steps show none.
   */
  private List<IExecutionElement2> getElements(List<IExecutionElement> elements)
    throws TeamRepositoryException
  {
    IContentService contentSvc = (IContentService)getService(IContentService.class);
    IMappingContentService mapContentSvc = (IMappingContentService)getService(IMappingContentService.class);
    
    List<IExecutionElement2> element2List = new ArrayList();
    for (IExecutionElement element : elements)
    {
      IExecutionElement2 element2 = (IExecutionElement2)IExecutionElement2.ITEM_TYPE.createItem();
      
      element2.setComment(element.getComment());
      element2.setCompare(element.getCompare());
      if (element.getContent() != null)
      {
        CommonUtils.ContentDeferred cdContent = new CommonUtils.ContentDeferred(element.getContent());
        cdContent.unpackContent(contentSvc, mapContentSvc);
        element2.setContentCD(cdContent);
      }
      element2.setElementType(element.getElementType());
      if (element.getExpectedResult() != null)
      {
        CommonUtils.ContentDeferred cdExpectedResult = new CommonUtils.ContentDeferred(
          element.getExpectedResult());
        cdExpectedResult.unpackContent(contentSvc, mapContentSvc);
        element2.setExpectedResultCD(cdExpectedResult);
      }
      element2.setKeyword(element.getKeyword());
      element2.setSummary(element.getSummary());
      element2.getAttachments().addAll(element.getAttachments());
      element2List.add(element2);
    }
    return element2List;
  }
  
  /**
   * For example, script id 31 gives "&subAction=viewTestScript&id=31".
   */
  protected String getSubactionURLPart(IItemHandle itemHandle)
    throws TeamRepositoryException
  {
    IExecutionScriptService executionScriptService = (IExecutionScriptService)getService(IExecutionScriptService.class);
    IExecutionScript executionScript = executionScriptService.getExecutionScriptByHandle((IVersionedExecutionScript)itemHandle);
    StringBuilder subAction = new StringBuilder();
    subAction.append("&subAction=viewTestScript&id=").append(executionScript.getId());
    return subAction.toString();
  }
  
  /**
   * A snapshot reads the script state saved at the version's state id, while a live version
   * fetches the current script in full. Only manual scripts give elements, one addition per
   * section; other scripts give an empty list. An UnsupportedEncodingException is wrapped in
   * TeamRepositoryException.
   */
  public List<Element> getRichTextElements(IVersionedExecutionScriptHandle itemHandle, boolean isEtlMode, Long richtextMaxLengthOverwrite)
    throws TeamRepositoryException
  {
    this.log.trace("ENTER: " + TestscriptGetHandler.class + ":getRichTextElements: " + itemHandle);
    
    IRepositoryItemService itemService = 
      (IRepositoryItemService)getService(IRepositoryItemService.class);
    List<Element> richtextElements = new ArrayList();
    IVersionedExecutionScript vScript;
    if (itemHandle.hasFullState()) {
      vScript = (IVersionedExecutionScript)itemHandle.getFullState();
    } else {
      vScript = (IVersionedExecutionScript)RepositoryUtils.fetchItem(itemService, 
        itemHandle, IRepositoryItemService.COMPLETE);
    }
    IExecutionScript testscript;
    if (vScript.isSnapshot())
    {
      IExecutionScriptHandle testscriptHandle = (IExecutionScriptHandle)IManualExecutionScript.ITEM_TYPE
        .createItemHandle(vScript.getExecutionScript().getItemId(), vScript
        .getVersionStateId());
      testscript = (IExecutionScript)itemService.fetchState(testscriptHandle, null);
    }
    else
    {
      testscript = (IExecutionScript)RepositoryUtils.fetchItem(itemService, 
        vScript.getExecutionScript(), IRepositoryItemService.COMPLETE);
    }
    if ((testscript instanceof IManualExecutionScript))
    {
      IManualExecutionScript script = (IManualExecutionScript)testscript;
      
      List<ISection> sections = script.getManualScriptSections();
      try
      {
        for (ISection section : sections) {
          addSectionRichTextElement(section, richtextElements, 
            Testscript.class, 
            isEtlMode, richtextMaxLengthOverwrite);
        }
      }
      catch (UnsupportedEncodingException e)
      {
        throw new TeamRepositoryException(e);
      }
      this.log.trace("EXIT: " + TestscriptGetHandler.class + ":getRichTextElements");
      
      return richtextElements;
    }
    return Collections.emptyList();
  }
  
  /**
   * Lists each section's id and name for a manual script. The same snapshot and live rules as
   * getRichTextElements pick the script. A non-versioned handle or a non-manual script returns an
   * empty document. Parser or JAXB errors are logged and give null.
   */
  public Document getStyleSheet(IItemHandle itemHandle, IIntegrationServiceURI uri)
    throws TeamRepositoryException
  {
    IRepositoryItemService itemService = 
      (IRepositoryItemService)getService(IRepositoryItemService.class);
    Document doc = null;
    try
    {
      doc = XMLParsers.createDocumentBuilder(false).newDocument();
      Stylesheet jaxbStylesheet = new Stylesheet();
      if ((hasSections()) && ((itemHandle instanceof IVersionedExecutionScriptHandle)))
      {
        IVersionedExecutionScript vScript;
        if (itemHandle.hasFullState()) {
          vScript = (IVersionedExecutionScript)itemHandle.getFullState();
        } else {
          vScript = (IVersionedExecutionScript)RepositoryUtils.fetchItem(itemService, 
            itemHandle, IRepositoryItemService.COMPLETE);
        }
        IExecutionScript testscript;
        if (vScript.isSnapshot())
        {
          IExecutionScriptHandle testscriptHandle = (IExecutionScriptHandle)IManualExecutionScript.ITEM_TYPE
            .createItemHandle(vScript.getExecutionScript().getItemId(), vScript
            .getVersionStateId());
          testscript = (IExecutionScript)itemService.fetchState(
            testscriptHandle, null);
        }
        else
        {
          testscript = (IExecutionScript)RepositoryUtils.fetchItem(itemService, 
            vScript.getExecutionScript(), IRepositoryItemService.COMPLETE);
        }
        if ((testscript instanceof IManualExecutionScript))
        {
          IManualExecutionScript script = (IManualExecutionScript)testscript;
          
          List<ISection> sections = script.getManualScriptSections();
          Sections jaxbSections = new Sections();
          for (ISection section : sections)
          {
            Sections.Section jaxbSection = new Sections.Section();
            jaxbSection.setId(section.getId());
            jaxbSection.setName(section.getName());
            jaxbSections.getSection().add(jaxbSection);
          }
          jaxbStylesheet.setSections(jaxbSections);
          getJAXBContextService().marshalDocument(
            IJAXBContextService.RQM_CONTEXT_PATH_v2, jaxbStylesheet, 
            doc, null);
          return doc;
        }
      }
      return doc;
    }
    catch (ParserConfigurationException e)
    {
      this.log.error(e.toString());
    }
    catch (JAXBException e)
    {
      this.log.error("Internal marshal error: " + e.toString());
    }
    return null;
  }
  
  /**
   * Always true, so the stylesheet's section branch depends only on the handle type.
   */
  public boolean hasSections()
  {
    return true;
  }
  
  /**
   * A null project area filter means no project matched, and an empty page is returned. Results
   * keep only scripts with an id that are manual, and drop snapshots and archived items unless
   * asked. The modifiedSince header keeps items modified strictly later. Arguments are added in
   * the order their placeholders are created: project filter, then date, then field filters.
   */
  public IQueryPage runPagedQuery(IIntegrationServiceURI iuri, Map<String, String> requestHeaders, int maxPageSize, boolean includeArchived, boolean includeSnapshot, IFields fields)
    throws TeamRepositoryException
  {
    long start = System.currentTimeMillis();
    
    IQueryService qSvc = (IQueryService)getService(IQueryService.class);
    String dateStr = requestHeaders.get("modifiedSince");
    
    BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel queryModel = 
      BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    List<Object> parameters = new ArrayList();
    IPredicate predicate = 
      resolveProjectAreasFilter(iuri, query, parameters, queryModel.executionScript().processArea().projectArea());
    if (predicate == null) {
      return IItemQueryPage.EMPTY_RESULT;
    }
    predicate = 
      predicate._and(queryModel.executionScript().id()._isNull()._not())
      ._and(queryModel.executionScript()._isTypeOf(IManualExecutionScript.ITEM_TYPE));
    if (!includeSnapshot) {
      predicate = predicate._and(queryModel.snapshot()._isFalse());
    }
    if (!includeArchived) {
      predicate = predicate._and(queryModel.archived()._isFalse());
    }
    // An unparseable date is logged and the IllegalArgumentException rethrown, so the request
    // fails rather than ignoring the header.
    if (dateStr != null) {
      try
      {
        Date date = Util.parseDate(dateStr);
        predicate = predicate._and(queryModel.modified()
          ._gt(query.newDateTimeArg()));
        parameters.add(new Timestamp(date.getTime()));
      }
      catch (IllegalArgumentException e)
      {
        this.log.warn("Cannot parse modifiedSince request parameter: " + dateStr, e);
        throw e;
      }
    }
    predicate = resolveFieldsFilter(iuri, fields, query, predicate, parameters);
    query.filter(predicate);
    // Sorting is applied before distinct and the paged run, with the script's project area given
    // to the sort.
    sortQueryResults(iuri, query, queryModel, queryModel.executionScript().processArea().projectArea());
    query.distinct();
    IItemQueryPage page = qSvc.queryItems(query, parameters.toArray(), maxPageSize);
    if (PerfLog.isDetailEnabled())
    {
      long end = System.currentTimeMillis();
      PerfLog.logDetail(iuri.getResourceType(), 
        "TestscriptGetHandler.runPagedQuery", 
        end - start);
    }
    return page;
  }
  
  /**
   * Archived scripts give null unless getIfArchived is set. Only externalId and id are fetched. A
   * blank external id gives the IRI prefix, the URI prefix, a colon and the numeric id, the same
   * form buildIdentifier uses.
   */
  public String getExternalId(IItemHandle itemHandle, boolean getIfArchived)
    throws TeamRepositoryException
  {
    IRepositoryItemService repoService = 
      (IRepositoryItemService)getService(IRepositoryItemService.class);
    IVersionedExecutionScript vTestscript;
    if (itemHandle.hasFullState()) {
      vTestscript = (IVersionedExecutionScript)itemHandle.getFullState();
    } else {
      vTestscript = 
        (IVersionedExecutionScript)RepositoryUtils.fetchItem(repoService, itemHandle);
    }
    if ((vTestscript.isArchived()) && (!getIfArchived)) {
      return null;
    }
    IExecutionScript testscript = 
      (IExecutionScript)RepositoryUtils.fetchItem(repoService, 
      vTestscript.getExecutionScript(), new String[] { "externalId", "id" });
    if ((testscript.getExternalId() == null) || 
      (testscript.getExternalId().trim().length() == 0)) {
      return getIRIPrefix() + getURIPrefix() + ":" + testscript.getId();
    }
    return testscript.getExternalId();
  }
  
  /**
   * The step lookup for the script's current state lists the element helpers, and each one is
   * turned into its element state. The result keeps the helpers' order, which becomes step order.
   */
  private List<IExecutionElement2> getElements(IManualExecutionScript script)
    throws TeamRepositoryException
  {
    List<IExecutionElement2> elements = new ArrayList();
    
    IExecutionElement2Service ee2Svc = 
      (IExecutionElement2Service)getService(IExecutionElement2Service.class);
    IManualExecutionScriptStepLookupService lookupSvc = 
      (IManualExecutionScriptStepLookupService)getService(IManualExecutionScriptStepLookupService.class);
    IManualExecutionScriptStepLookup lookup = 
      lookupSvc.findScriptStepLookupByScript_StateId(script, script.getStateId());
    List<IExecutionElement2Helper> helpers = 
      lookup.getElement2Helpers();
    for (IExecutionElement2Helper helper : helpers)
    {
      IExecutionElement2 element = ee2Svc.getExecutionElement2State(helper);
      elements.add(element);
    }
    return elements;
  }
  
  /**
   * Maps each given versioned script to its project area: it selects both item ids and keeps only
   * the listed handles. The bound UUID arguments are appended to queryArgs, which the caller must
   * pass when running the query.
   */
  protected IDataQuery buildProjectMapDataQuery(List<? extends IItemHandle> itemHandles, List<Object> queryArgs)
    throws TeamRepositoryException
  {
    BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel queryModel = 
      BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel.ROOT;
    IDataQuery query = (IDataQuery)IDataQuery.FACTORY.newInstance(queryModel);
    
    query.select(queryModel.itemId());
    query.select(queryModel.processArea().projectArea().itemId());
    
    IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), itemHandles, queryArgs, query);
    
    query.filter(predicate);
    
    return query;
  }
}
