/*
 * Serves read requests for remote execution scripts. It resolves a request URI to a versioned
 * execution script, runs filtered and paged queries over such scripts, and turns one script into a
 * Remotescript binding object for the response. On activation it builds a map from request filter
 * paths to query-model predicate bindings, and the paged query applies that map through
 * resolveFieldsFilter. The prefetch and selection/predicate overrides tell the base handler how to
 * bulk-load related items from the versioned-script query model. marshal then reads that bulk data
 * back from the URI's prefetch cache and falls back to fetching single items when the cache has no
 * entry.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.get;

import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.configmanagement.query.QueryEachNonPLEProjectPlusCurrent;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.deployment.model.query.BaseExecutionVariableQueryModel.ExecutionVariableQueryModel;
import com.ibm.rqm.deployment.model.query.BaseExecutionVariableValueQueryModel.ExecutionVariableValueQueryModel;
import com.ibm.rqm.integration.common.IFields;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IURIHandler;
import com.ibm.rqm.integration.common.ItemInfo;
import com.ibm.rqm.integration.handler.AbstractGetHandler;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.fields.binding.BooleanPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.DateTimePredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ExtensionValuePredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.IPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ManyItemsCompoundPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.ManyItemsFilterPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.SingleItemPredicateBinding;
import com.ibm.rqm.integration.service.fields.binding.StringPredicateBinding;
import com.ibm.rqm.integration.service.fields.deserialzier.ContributorIdDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ItemNameUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ItemOidUriDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.ProjectAreaAliasDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.QueriedStringDeserializer;
import com.ibm.rqm.integration.service.fields.deserialzier.QueriedStringsCompoundDeserializer;
import com.ibm.rqm.oslc.xml.build.JaxbPojoBuildManagerFactory;
import com.ibm.rqm.oslc.xml.build.RemoteScriptBuildManager;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.links.LinkEndpoints;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel.CategoryQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseCategoryQueryModel.ManyCategoryQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseCustomAttributeQueryModel.ManyCustomAttributeQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseRemoteExecutionScriptQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseRemoteExecutionScriptQueryModel.RemoteExecutionScriptQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionedExecutionScriptQueryModel.VersionedExecutionScriptQueryModel;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IRemoteExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.integration.RemoteLinkLabelResolver;
import com.ibm.rqm.planning.service.integration.jaxb.CategoryJaxbUtils;
import com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils;
import com.ibm.rqm.process.common.service.IApprovalService;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.requirement.service.integration.AbstractProcessEnableGetHandler;
import com.ibm.rqm.xml.bind.Approvals;
import com.ibm.rqm.xml.bind.Creator;
import com.ibm.rqm.xml.bind.CustomAttributes;
import com.ibm.rqm.xml.bind.Esignatures;
import com.ibm.rqm.xml.bind.File;
import com.ibm.rqm.xml.bind.Owner;
import com.ibm.rqm.xml.bind.RelatedChangeRequest;
import com.ibm.rqm.xml.bind.Remotescript;
import com.ibm.rqm.xml.bind.Snapshot;
import com.ibm.rqm.xml.bind.State;
import com.ibm.rqm.xml.bind.jazz.process.TeamArea;
import com.ibm.rqm.xml.factory.Identifiers;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.service.IProcessServerService;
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
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.lang.reflect.Method;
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parameterised on Remotescript, so marshal must return that binding type. The item type reported
 * to the framework is the versioned execution script, not the remote script itself. getItem
 * returns null for any versioned script whose execution script is not a remote script, so only
 * remote scripts reach marshal through a lookup by id.
 */
public class RemotescriptGetHandler extends AbstractProcessEnableGetHandler<Remotescript> {


    /**
     * Assigned in activate and set to null in deactivate. marshal dereferences it without a check,
     * so marshal can only run while the handler is active.
     */
    private JaxbPojoBuildManagerFactory buildManagerFactory;
    private HashMap<String, IPredicateBinding> predicateBindingMap = null;

    /**
     * Fallback XML namespace that marshal gives to script properties whose property type does not
     * contain "http". Changing it changes the namespace of those elements in every response.
     */
    @Deprecated
    private static final String HACK_REMOTE_SCRIPT_NS = "http://galbenia.net/xmlns/alm/qm/remotescript/v0.1/"; //$NON-NLS-1$

    /**
     * The base class is activated first, because building the predicate bindings looks up services
     * through getService. The factory is set before the map is built, so both are ready before the
     * first request arrives.
     */
    protected void activate() {
        super.activate();
        buildManagerFactory = JaxbPojoBuildManagerFactory.INSTANCE;
        intializePredicateBindingMap();
    }

    /**
     * Drops this handler's own state before the base class is deactivated, which is the reverse of
     * the order used in activate.
     */
    protected void deactivate() {
        buildManagerFactory = null;
        predicateBindingMap = null;
        super.deactivate();
    }

    /**
     * Looked up on every call rather than kept in a field. marshal uses it to read the PLE
     * multi-stream setting of the request's project area.
     */
    private ISettingsService getSettingsService() {
        return (ISettingsService) getService(ISettingsService.class);
    }

    /**
     * Returns the live map and not a copy, so a caller that changes it changes the bindings used
     * by every later request on this handler.
     */
    protected HashMap<String, IPredicateBinding> getPredicateBindingMap() {
        return predicateBindingMap;
    }

    @SuppressWarnings("unchecked")
    private void intializePredicateBindingMap() {
        VersionedExecutionScriptQueryModel executionScriptQueryModel = VersionedExecutionScriptQueryModel.ROOT;

        IContributorService contributorService = (IContributorService) getService(IContributorService.class);
        IProjectAliasService projectAliasService = (IProjectAliasService) getService(IProjectAliasService.class);
        IQueryService queryService = (IQueryService) getService(IQueryService.class);

        CategoryQueryModel categoryQueryModel = CategoryQueryModel.ROOT;

        // Takes one string argument, the category type name, and matches the categories of that
        // type. It backs the "category/@term" filter.
        IItemQuery categoryTypeItemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(categoryQueryModel);
        categoryTypeItemQuery.filter(categoryQueryModel.categoryType().name()._eq(categoryTypeItemQuery.newStringArg())
                ._and(categoryQueryModel.categoryType().scope()._eq(IManualExecutionScript.ITEM_TYPE.getName())
                        ._or(categoryQueryModel.categoryType().scope()._eq("Global") //$NON-NLS-1$
                                ._and(categoryQueryModel
                                        .categoryType()
                                        .globalScope()
                                        .name()
                                        ._eq(IColumnMappingService.ArtifactType.getType(IManualExecutionScript.ITEM_TYPE.getName())
                                                .name())))));
        // distinct keeps each matching category once in the result, even when several joined rows
        // match the scope test.
        categoryTypeItemQuery.distinct();

        // Takes one string argument, the category name, and matches categories with that name
        // under the same scope rule. It is the simple lookup that the compound deserializer uses
        // for "category/@value".
        IItemQuery categoryItemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(categoryQueryModel);
        categoryItemQuery.filter(categoryQueryModel.name()._eq(categoryItemQuery.newStringArg())
                ._and(categoryQueryModel.categoryType().scope()._eq(IManualExecutionScript.ITEM_TYPE.getName())
                        ._or(categoryQueryModel.categoryType().scope()._eq("Global") //$NON-NLS-1$
                                ._and(categoryQueryModel
                                        .categoryType()
                                        .globalScope()
                                        .name()
                                        ._eq(IColumnMappingService.ArtifactType.getType(IManualExecutionScript.ITEM_TYPE.getName())
                                                .name())))));
        categoryItemQuery.distinct();

        // Takes two string arguments in a fixed order: the category name first, then the category
        // type name. The compound deserializer uses it when a filter value names both a category
        // and its type.
        IItemQuery compoundCategoryItemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(categoryQueryModel);
        compoundCategoryItemQuery.filter(categoryQueryModel
                .name()
                ._eq(compoundCategoryItemQuery.newStringArg())
                ._and(categoryQueryModel
                        .categoryType()
                        .name()
                        ._eq(compoundCategoryItemQuery
                                .newStringArg()))
                ._and(categoryQueryModel
                        .categoryType()
                        .scope()
                        ._eq(IManualExecutionScript.ITEM_TYPE.getName())
                        ._or(categoryQueryModel
                                .categoryType()
                                .scope()
                                ._eq("Global") //$NON-NLS-1$
                                ._and(categoryQueryModel.categoryType().globalScope().name()
                                        ._eq(IColumnMappingService.ArtifactType.getType(IManualExecutionScript.ITEM_TYPE.getName())
                                                .name())))));
        compoundCategoryItemQuery.distinct();

        // A new map is created on each activation, so bindings never carry over from an earlier
        // activation of this handler.
        predicateBindingMap = new HashMap<String, IPredicateBinding>();
        predicateBindingMap
                .put("title", new StringPredicateBinding(executionScriptQueryModel.executionScript().name())); //$NON-NLS-1$
        // Both project area keys bind the same projectArea path. The alias form resolves the value
        // through the project alias service, while the href form reads an item id out of the URI.
        predicateBindingMap.put(
                "projectArea/@alias", //$NON-NLS-1$
                new SingleItemPredicateBinding(executionScriptQueryModel
                        .executionScript().processArea().projectArea(), new ProjectAreaAliasDeserializer(
                        projectAliasService)));
        predicateBindingMap.put(
                "projectArea/@href", //$NON-NLS-1$
                new SingleItemPredicateBinding(executionScriptQueryModel
                        .executionScript().processArea().projectArea(), new ItemOidUriDeserializer()));

        // "creator" binds the script's originator and takes a contributor user id as the value.
        // The "/@resource" variant first pulls the name part out of a URI and then passes it to
        // the same user id deserializer.
        predicateBindingMap
                .put("creator", new SingleItemPredicateBinding(executionScriptQueryModel.executionScript().originator(), //$NON-NLS-1$
                        new ContributorIdDeserializer(contributorService)));
        predicateBindingMap.put(
                "creator/@resource", //$NON-NLS-1$
                new SingleItemPredicateBinding(executionScriptQueryModel.executionScript().originator(),
                        new ItemNameUriDeserializer(new ContributorIdDeserializer(contributorService))));
        // "owner" follows the same pattern as "creator", but on the script's owner property.
        predicateBindingMap
                .put("owner", new SingleItemPredicateBinding(executionScriptQueryModel.executionScript().owner(), //$NON-NLS-1$
                        new ContributorIdDeserializer(contributorService)));
        predicateBindingMap.put(
                "owner/@resource", //$NON-NLS-1$
                new SingleItemPredicateBinding(executionScriptQueryModel.executionScript().owner(),
                        new ItemNameUriDeserializer(new ContributorIdDeserializer(contributorService))));

        // creationDate comes from the execution script, while "updated" binds the modified date of
        // the versioned item itself, so the two filters read different items.
        predicateBindingMap
                .put("creationDate", new DateTimePredicateBinding(executionScriptQueryModel.executionScript().creationDate())); //$NON-NLS-1$
        predicateBindingMap.put("updated", new DateTimePredicateBinding(executionScriptQueryModel.modified())); //$NON-NLS-1$
        // State is compared as a plain string against the script's stored state value.
        predicateBindingMap.put("state", //$NON-NLS-1$
                new StringPredicateBinding(executionScriptQueryModel.executionScript().state()));
        predicateBindingMap.put("locked", //$NON-NLS-1$
                new BooleanPredicateBinding(executionScriptQueryModel.executionScript().locked()));

        // Filters through the script's category collection, using the category-type query to
        // resolve the term given in the request.
        predicateBindingMap.put("category/@term", //$NON-NLS-1$
                new ManyItemsFilterPredicateBinding(executionScriptQueryModel.executionScript().collections(),
                        new QueriedStringDeserializer(queryService, categoryTypeItemQuery)));
        // The compound deserializer receives both category queries: the simple one that looks up
        // by name only and the compound one that looks up by name and type.
        predicateBindingMap.put("category/@value",
                new ManyItemsCompoundPredicateBinding( //$NON-NLS-1$//$NON-NLS-2$
                        executionScriptQueryModel.executionScript().collections(),
                        new QueriedStringsCompoundDeserializer(queryService, categoryItemQuery, compoundCategoryItemQuery)));

        // Matches the name of any custom attribute attached to the script.
        predicateBindingMap.put(
                "customAttributes/customAttribute/name", //$NON-NLS-1$
                new StringPredicateBinding(executionScriptQueryModel
                        .executionScript().customAttributes().name()));
        // Value filtering covers only the string, medium string, int and timestamp extension
        // values of the script.
        predicateBindingMap.put(
                "customAttributes/customAttribute/value", //$NON-NLS-1$
                new ExtensionValuePredicateBinding(executionScriptQueryModel.executionScript().stringExtensions().value(),
                        executionScriptQueryModel.executionScript().mediumStringExtensions()
                                .value(),
                        executionScriptQueryModel.executionScript().intExtensions().value(),
                        executionScriptQueryModel.executionScript().timestampExtensions().value()));
    }

    @Override
    public IItemHandle getItem(IIntegrationServiceURI iuri) throws TeamRepositoryException {
        IVersionedExecutionScript vScript = null;
        IExecutionScriptService esSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
        if (iuri.hasInternalId()) {
            vScript = esSvc
                    .findExecutionScriptWithIdAsVersionable(
                            Integer.valueOf(iuri.getInternalId()),
                            iuri.isIncludeArchived(),
                            iuri.getProjectArea());
        } else {
            // An internal id takes priority, so this check only runs when the URI has none.
            if (!iuri.hasId()) {
                throw new TeamRepositoryException("remote script must have id "); //$NON-NLS-1$
            }

            vScript = ((IRemoteExecutionScriptService) getService(IRemoteExecutionScriptService.class))
                    .findRemoteScriptByExternalId(iuri.getId(), iuri.isIncludeArchived(),
                            iuri.getProjectArea());
        }

        // The revision must be a decimal integer, for example "3", which fetches version 3 of the
        // same script. A non-numeric revision makes parseInt throw NumberFormatException.
        if (vScript != null && iuri.getRevision() != null) {
            vScript = esSvc.findExecutionScriptVersion(
                    vScript.getExecutionScript(), Integer.parseInt(iuri
                            .getRevision()), iuri.isIncludeArchived(), iuri.getProjectArea());
        }

        // This check also covers a revision lookup that found nothing, and it turns any non-remote
        // execution script into null instead of an error.
        if ((vScript == null) ||
                !((vScript.getExecutionScript()) instanceof IRemoteExecutionScriptHandle)) {
            return null;
        }

        return vScript;
    }

    @Override
    public boolean isArchived(IItem item) {
        IVersionedExecutionScript ves = (IVersionedExecutionScript) item;
        return ves.isArchived();
    }

    @Override
    protected Map<IItemType, Map<UUID, ItemInfo>> handlePrefetch(List<IItemHandle> handles, boolean abbreviate)
            throws TeamRepositoryException {
        // prefetch contributors, custom attributes, categories and execution variables
        if (!abbreviate) {
            Map<IItemType, Map<UUID, ItemInfo>> cacheMap = new HashMap<IItemType, Map<UUID, ItemInfo>>();
            // Creator and owner share a single map under the contributor item type. putAll lets an
            // owner entry replace a creator entry with the same UUID, which is harmless because
            // both describe the same contributor.
            Map<UUID, ItemInfo> contributorMap = prefetch(handles, VersionedExecutionScriptQueryModel.ROOT, "Creator"); //$NON-NLS-1$
            contributorMap.putAll(prefetch(handles, VersionedExecutionScriptQueryModel.ROOT, "Owner")); //$NON-NLS-1$
            cacheMap.put(IContributor.ITEM_TYPE, contributorMap);
            cacheMap
                    .put(ICustomAttribute.ITEM_TYPE,
                            prefetch(handles, VersionedExecutionScriptQueryModel.ROOT,
                                    "CustomAttributes")); //$NON-NLS-1$
            // Custom attribute values go under their own key, separate from the attribute
            // definitions, because marshal reads the two maps separately.
            cacheMap.put(CUSTOMATTRIBUTEVALUE_ITEMTYPE,
                    prefetch(handles, VersionedExecutionScriptQueryModel.ROOT,
                            "CustomAttributeValue")); //$NON-NLS-1$
            cacheMap.put(ICategory.ITEM_TYPE,
                    prefetch(handles, VersionedExecutionScriptQueryModel.ROOT, "Category")); //$NON-NLS-1$
            // Execution variables and their values are prefetched here, but marshal does not read
            // these two entries itself.
            cacheMap.put(IExecutionVariable.ITEM_TYPE, prefetch(handles, VersionedExecutionScriptQueryModel.ROOT, "ExecutionVariable")); //$NON-NLS-1$
            cacheMap.put(IExecutionVariableValue.ITEM_TYPE, prefetch(handles, VersionedExecutionScriptQueryModel.ROOT, "ExecutionVariableValue")); //$NON-NLS-1$
            return cacheMap;
        } else {
            return Collections.emptyMap();
        }
    }  
    
    /**
     * Returns the full state already carried by the handle when there is one. Otherwise it fetches
     * only the listed properties, so an item fetched this way may lack every other property.
     */
    private IVersionedExecutionScript fetchItem(final IVersionedExecutionScriptHandle handle, String ... properties) throws TeamRepositoryException {
        IVersionedExecutionScript vExecScript = (IVersionedExecutionScript)handle.getFullState();
        if (vExecScript == null) {
            vExecScript =  (IVersionedExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class)) 
        		.fetchItem(handle, properties);
        }
        return vExecScript;
    }

    @Override
    protected String resolveIdentifierProperty(IIntegrationServiceURI uri, IItem item) throws TeamRepositoryException {
        if (uri.isOslcLinksRequest()) {
            return createOslcURI(uri.getProjectAreaHandle(), item).toString();
        } else {
            IVersionedExecutionScript versionedExecutionScript = (IVersionedExecutionScript) item;

            // The versioned item is passed as the handle, and the result is cast to a remote
            // script. This relies on getItem having already rejected non-remote scripts.
            IRemoteExecutionScript remoteExecutionScript = (IRemoteExecutionScript) ((IExecutionScriptService) getService(IExecutionScriptService.class))
                    .getExecutionScriptByHandle(versionedExecutionScript);
            String resourceId = remoteExecutionScript.getExternalId();

            if (null == resourceId || resourceId.trim().isEmpty()) {
                // String.valueOf turns a null prefix into the text "null" instead of throwing.
                resourceId = new StringBuilder(
                        String.valueOf(getIRIPrefix()))
                                .append(uri.getResourceType()).append(":").append(remoteExecutionScript.getId()) //$NON-NLS-1$
                                .toString();
            }

            return uri.resolve(uri.getResourceType(), resourceId).toString(true);
        }
    }

    @Override
    protected Remotescript marshal(IItemHandle item, final IIntegrationServiceURI uri, boolean abbreviate, IFields fields)
            throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IVersionedExecutionScriptHandle versionedExecutionScriptHandle = (IVersionedExecutionScriptHandle) item;
        // The full state already on the handle is used when present, which saves a fetch. vScript
        // is used for the identifier, the snapshot and the link index lookups.
        IVersionedExecutionScript vScript = (IVersionedExecutionScript) versionedExecutionScriptHandle
                .getFullState();
        if (vScript == null) {
            vScript = (IVersionedExecutionScript) RepositoryUtils.fetchItem(itemService,
                    versionedExecutionScriptHandle);
        }

        final IExecutionScriptService executionScriptService = ((IExecutionScriptService) getService(IExecutionScriptService.class));
        // script is the execution script behind the version. Most elements, such as name, state,
        // owner and categories, are read from it rather than from the version.
        IRemoteExecutionScript script = (IRemoteExecutionScript) executionScriptService
                .getExecutionScriptByHandle(versionedExecutionScriptHandle);
        // True only when the metadata parameter is exactly "UUID". It adds item UUIDs to the lab
        // resource and category elements.
        boolean includeVegaId = "UUID".equals(uri.getMetadata()); //$NON-NLS-1$

        IProcessServerService processSvc = (IProcessServerService) this
                .getService(IProcessServerService.class);

        IWorkflowService workflowService = (IWorkflowService) getService(IWorkflowService.class);
        final IIntegrationService integrationService = (IIntegrationService) this
                .getService(IIntegrationService.class);

        final RemoteScriptBuildManager buildManager = buildManagerFactory
                .newRemoteScriptBuildManager(fields, integrationService);
        // Only the two copy-lineage properties are requested when the handle carries no state.
        final IVersionedExecutionScript vExecScript = fetchItem(versionedExecutionScriptHandle, IVersionableItem.COPIED_FROM,
        		IVersionableItem.COPIED_ROOT);
        if (!abbreviate) {
        	// Looks the copy sources up in each non-PLE project plus the current one. findItem
        	// results are null-checked before use, and a null result leaves the element unset.
        	QueryEachNonPLEProjectPlusCurrent eachNonPLEProject = new QueryEachNonPLEProjectPlusCurrent(
        			(IQueryService) getService(IQueryService.class),
        			(IRepositoryItemService) getService(IRepositoryItemService.class),
        			(IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class),
        			(ISettingsService)getService(ISettingsService.class),
                    (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class),
        			uri.getProjectAreaHandle());
        	
        	final TestArtifact artifactCopiedFrom = eachNonPLEProject.findItem(vExecScript.getCopiedFrom());
            final TestArtifact artifactCopiedRoot = eachNonPLEProject.findItem(vExecScript.getCopiedRoot());
            // Typed as the versionable item and used only in the warning messages of the two
            // callables below.
            final IVersionableItem currentItem = vExecScript;
            if (artifactCopiedFrom != null) {
            	// Runs the setter with the configuration recorded for the found artifact. A
            	// permission error is only logged, so the response is still built without that
            	// element.
            	runWithActiveConfiguration(new Callable<Void>() {

					public Void call() throws Exception {
						try {
		            		// The artifact found by the lookup is cast to a versioned execution
		            		// script handle, so the copy source must itself be a versioned
		            		// execution script.
		            		buildManager.setCopiedFrom((IVersionedExecutionScriptHandle)artifactCopiedFrom.versionableItem(), 
		            				artifactCopiedFrom.getProjectArea());
		            	} catch (PermissionDeniedException e) {
		            		getLog().warn(
		            				"Permission denied for copied from artifact: " + currentItem.getCopiedFrom() +  //$NON-NLS-1$
		            				" referenced by artifact: " + currentItem,  //$NON-NLS-1$
		                            e);
		            	}
						return null;
					}
				}, artifactCopiedFrom.getConfiguration());
            }

            // Same handling as the copied-from link, but for the root of the copy chain.
            if (artifactCopiedRoot != null) {
            	runWithActiveConfiguration(new Callable<Void>() {

					public Void call() throws Exception {
		            	try {				
		            		buildManager.setCopiedRoot((IVersionedExecutionScriptHandle)artifactCopiedRoot.versionableItem(),
		            				artifactCopiedRoot.getProjectArea());
		            	} catch (PermissionDeniedException e) {
		            		getLog().warn(
		                            "Permission denied for copied root artifact: " + currentItem.getCopiedRoot() + //$NON-NLS-1$
		                            " referenced by artifact: " + currentItem,  //$NON-NLS-1$
		                            e);
		            	}
		            	return null;
					}
				}, artifactCopiedRoot.getConfiguration());

            }
        }
        // From here on, fields are added directly to the binding object that the build manager
        // produced.
        Remotescript jaxbRemotescript = buildManager.getJaxbPojo();

        // Read once and reused by the file-link and related-change-request sections. The component
        // section reads the same setting again.
        boolean isPLEMultiStreamEnabled = getSettingsService().isPLEMultiStreamEnabled(uri.getProjectAreaHandle());
        // File links are written only when the file field is selected, the request asks for calm
        // links and multi-stream is on. All three conditions must hold.
        if ((fields == null || fields.select("file")) && uri.isCalmLinksRequest() && isPLEMultiStreamEnabled) { //$NON-NLS-1$
            RemoteLinkLabelResolver labelResolver = new RemoteLinkLabelResolver(
                    (IAuthenticatingClientService) getService(IAuthenticatingClientService.class),
                    uri.getGlobalConfigurationContext());

            // Each link index triple with the Implements link type becomes one File. Its href is
            // the source URL, and its summary is a label resolved through the remote label
            // resolver when that is enabled.
            ILinkIndexService.LinkTriple[] remoteLinks = getLinksFromLinkIndex(vScript, uri, "http://galbenia.net/ns/ccm#Implements"); //$NON-NLS-1$
            for(ILinkIndexService.LinkTriple remoteLink : remoteLinks) {
                File file = new File();
                file.setHref(remoteLink.sourceURL);
                file.setSummary(labelResolver.resolveLabelIfEnabled(uri, remoteLink.sourceURL));
                file.setRel("http://galbenia.net/ns/ccm#Implements"); //$NON-NLS-1$
                jaxbRemotescript.getFile().add(file);
            }
        }
        if (fields == null || fields.select("identifier")) { //$NON-NLS-1$
            // Uses the same identifier rules as resolveIdentifierProperty, including the OSLC URI
            // form for OSLC link requests.
            jaxbRemotescript.setIdentifier(resolveIdentifierProperty(uri, vScript));
        }

        if (fields == null || fields.select("title")) { //$NON-NLS-1$
            jaxbRemotescript.setTitle(script.getName());
        }

        if (fields == null || fields.select("description")) { //$NON-NLS-1$
            jaxbRemotescript.setDescription(script.getDescription());
        }

        // Reads the modified date of the execution script, not of the version. A null date leaves
        // the element unset, and ETL mode changes how the calendar value is produced.
        if (fields == null || fields.select("updated")) { //$NON-NLS-1$
            Date modified = script.modified();
            if (modified != null) {
                jaxbRemotescript.setUpdated(Util.getGregorianCalendar(modified,
                        uri.isEtlMode()));
            }
        }

        // Written only when multi-stream is on. OSLC link requests build the component URI from
        // the public repository URL, while other requests resolve a "component" URI against the
        // request.
        if ((fields == null) || fields.select("component")) { //$NON-NLS-1$

            boolean isPleMultiStreamEnabled = this.getSettingsService().isPLEMultiStreamEnabled(
                    uri.getProjectAreaHandle());

            if (isPleMultiStreamEnabled) {
                Identifiers.Factory oslcConfigIdFactory = null;

                if (uri.isOslcLinksRequest()) {
                    oslcConfigIdFactory = Identifiers.OslcConfigFactory.make(getPublicRepositoryURL());
                } else {
                	String href = uri.resolve("component").toString(); //$NON-NLS-1$
                    oslcConfigIdFactory = Identifiers.ReportableRestFactory.make(href);
                }

                // The component comes from the configuration of the current service context, not
                // from the script.
                IComponentHandle component = getTeamServiceContext().getConfiguration().getComponent();
                String componentHref = oslcConfigIdFactory.makeUri(component).toASCIIString();
                Remotescript.Component jaxbComponent = new Remotescript.Component();
                jaxbComponent.setHref(componentHref);
                jaxbRemotescript.setComponent(jaxbComponent);
            }
        }
        // Everything below is only for full output; abbreviated output stops after the component
        // element.
        if (!abbreviate) {

            if (fields == null || fields.select("snapshot")) { //$NON-NLS-1$
                // Written only when the version is a snapshot. It takes the name, description,
                // revision and modified date from the version rather than from the script.
                if (vScript.isSnapshot()) {
                    Snapshot snapshot = new Snapshot();
                    snapshot.setTitle(vScript.getName());
                    snapshot.setDescription(vScript.getDescription());
                    snapshot.setRevision(vScript.getRevision());
                    snapshot.setUpdated(Util.getGregorianCalendar(vScript.modified(),
                            uri.isEtlMode()));

                    jaxbRemotescript.setSnapshot(snapshot);
                }
            }

            if (fields == null || fields.select("team-area")) { //$NON-NLS-1$
                // Compares item type identity, so a script owned directly by a project area gets
                // no team-area element.
                if (script.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE) {
                    TeamArea teamArea = new TeamArea();

                    String teamAreaUri = processSvc.getURIForProcessArea(script
                            .getProcessArea());

                    teamArea.setUrl(teamAreaUri);
                    jaxbRemotescript.setTeamArea(teamArea);
                }
            }

            if (fields == null || fields.select("webId")) { //$NON-NLS-1$
                jaxbRemotescript.setWebId(script.getId());
            }

            if (fields == null || fields.select("alias")) { //$NON-NLS-1$
                // Needs both the field selection and the "aliases" parameter. Boolean.valueOf
                // treats a missing parameter as false and accepts "true" in any case.
                if (Boolean.valueOf(uri.getParameter("aliases"))) { //$NON-NLS-1$
                    jaxbRemotescript.getAlias().add(createAlias(script.getItemId()));
                }
            }

            if (fields == null || fields.select("type")) { //$NON-NLS-1$
                jaxbRemotescript.setType(script.getScriptType());
            }

            if (fields == null || fields.select("state")) { //$NON-NLS-1$
                // The state text is always written. The workflow state resource URI is added only
                // when the workflow service knows the state for the test script workflow type, and
                // its arguments are the workflow id followed by the state id.
                State state = new State();
                StateInfo stateInfo = workflowService.getStateInfo(uri.getProjectAreaHandle(),
                        IWorkflowService.WorkflowType.TESTSCRIPT.name(), script.getState());
                if (stateInfo != null) {
                    String resourceURI = ((IIntegrationService) this
                            .getService(IIntegrationService.class)).createProcessResourceURI(
                            uri.getProjectAreaHandle(),
                            IntegrationFrameworkConstants.ProcessResourceType.workflowstate,
                            new String[] { stateInfo.getWorkflowId(), stateInfo.getId() });
                    state.setResource(resourceURI);
                }
                state.setContent(script.getState());
                jaxbRemotescript.setState(state);
            }

            if (fields == null || fields.select("tags")) { //$NON-NLS-1$
                jaxbRemotescript.setTags(script.getTags());
            }

            if (fields == null || fields.select("shareprefix")) { //$NON-NLS-1$
                jaxbRemotescript.setShareprefix(script.getSharePrefix());
            }

            if (fields == null || fields.select("relativepath")) { //$NON-NLS-1$
                jaxbRemotescript.setRelativepath(script.getRelativePath());
            }

            if (fields == null || fields.select("manageadapter")) { //$NON-NLS-1$
                jaxbRemotescript.setManageadapter(script.isManagedByAdapter());
            }

            if (fields == null || fields.select("adapterid")) { //$NON-NLS-1$
                jaxbRemotescript.setAdapterid(script.getAdapterId());
            }

            if (fields == null || fields.select("fullpath")) { //$NON-NLS-1$
                jaxbRemotescript.setFullpath(script.getFullPath());
            }

            if (fields == null || fields.select("variables")) { //$NON-NLS-1$
                // Combines the script's artifact execution variables with its name-to-value map
                // into the binding's variable list.
                List<IArtifactExecutionVariable> aevList = script.getExecutionVariables();
                Map<String, IVariableValue> variableMap = script.getVariableMap();
                jaxbRemotescript.setVariables(getJaxbVariableList(aevList, variableMap,
                		itemService,uri));
            }

            if (fields == null || fields.select("inputParameter")) { //$NON-NLS-1$
                // Input parameters are written straight into the binding object by the shared JAXB
                // helper.
                JaxbUtils.toJaxbInputParameters(jaxbRemotescript,
                        script.getInputParameters());
            }

            if (fields == null || fields.select("includeBuiltInVars")) { //$NON-NLS-1$
                jaxbRemotescript.setIncludeBuiltInVars(script.isIncludeBuiltInVars());
            }

            // Script properties are added as extra elements; properties without a
            // namespace URI as type go into the HACK_REMOTE_SCRIPT_NS namespace.
            List<IPropertyEntry> properties = script.getProperties();
            // A null or empty property list adds no extra elements.
            if (properties != null && properties.size() > 0) {
                // One DOM document serves as the owner for every property element created in this
                // loop.
                Document doc = getDocumentBuilder().newDocument();
                for (Iterator<IPropertyEntry> iter = properties.iterator(); iter.hasNext();) {
                    IPropertyEntry property = iter.next();
                    String nsuri = property.getPropertyType();
                    if (nsuri == null || nsuri.indexOf("http") < 0) { //$NON-NLS-1$
                        // strange namespace, revert to our special hack ns
                        nsuri = HACK_REMOTE_SCRIPT_NS;
                    }
                    String propertyKey = property.getKey();
                    // The field selection is tested against each property key, so properties can
                    // be selected one by one. The key becomes the element name, so a key that is
                    // not a valid XML name makes createElementNS throw a DOMException.
                    if (fields == null || fields.select(propertyKey)) {
                        Element propertyType = doc.createElementNS(nsuri, propertyKey);
                        propertyType.setTextContent(property.getValue());
                        jaxbRemotescript.getAny().add(propertyType);
                    }
                }
            }

            if (fields == null || fields.select("creationDate")) { //$NON-NLS-1$
                Date creationDate = script.getCreationDate();
                if (creationDate != null) {
                    jaxbRemotescript.setCreationDate(Util.getGregorianCalendar(
                            creationDate, uri.isEtlMode()));
                }
            }

            // authorid and creator share one contributor lookup. A cached ContributorInfo from the
            // prefetch is used when present; otherwise the contributor is fetched and wrapped. A
            // script with no originator gets neither element.
            boolean selectAuthorId = fields == null || fields.select("authorid"); //$NON-NLS-1$
            boolean selectCreator = fields == null || fields.select("creator"); //$NON-NLS-1$
            if (selectAuthorId || selectCreator) {
                IContributorHandle originatorHandle = script.getOriginator();
                if (originatorHandle != null) {
                    AbstractGetHandler.ContributorInfo originatorInfo = (AbstractGetHandler.ContributorInfo) uri
                            .getCachedItem(originatorHandle);
                    if (null == originatorInfo) {
                        IContributor originatorContributor = (IContributor) (RepositoryUtils
                                .fetchItem(itemService, script.getOriginator(), null));
                        originatorInfo = new AbstractGetHandler.ContributorInfo(this, originatorContributor
                                .getItemId(), originatorContributor.getUserId(),
                                originatorContributor.getName());
                    }

                    // The contributor URI may be null, in which case the resource attributes of
                    // creator and authorid stay null while the user id is still written.
                    URI contributorUri = com.ibm.rqm.integration.service.JaxbUtils.getContributorUri(
                            (IServerDescriptionService) this
                                    .getService(IServerDescriptionService.class),
                            originatorHandle, originatorInfo.userId);
                    String originatorUri = (contributorUri == null) ? null : contributorUri
                            .toString();
                    String originatorUserId = originatorInfo.userId;
                    String originatorUserName = originatorInfo.name;

                    if (selectCreator) {
                        Creator creator = new Creator();
                        creator.setResource(originatorUri);
                        creator.setContent(originatorUserId);
                        creator.setName(originatorUserName);
                        jaxbRemotescript.setCreator(creator);
                    }
                    if (selectAuthorId) {
                        Remotescript.Authorid authorid = new Remotescript.Authorid();
                        authorid.setResource(originatorUri);
                        authorid.setContent(originatorUserId);
                        jaxbRemotescript.setAuthorid(authorid);
                    }
                }
            }
            // Read before the field check, although it is used only when the lab resource is
            // selected and not null.
            LabResourceHandle machineH = script.getFavoriteMachine();
            if ((fields == null || fields.select("labresource")) && machineH != null) { //$NON-NLS-1$
                IURIHandler<?> labResourceGetHandler = ((IIntegrationService) this
                        .getService(IIntegrationService.class)).getHandler(
                                "labresource", "GET"); //$NON-NLS-1$ //$NON-NLS-2$

                Remotescript.Labresource jaxbLr = new Remotescript.Labresource();
                // The external id from the lab resource handler is used as is. Only when it is
                // null does the code below build an internal id.
                String id = labResourceGetHandler.getExternalId(machineH, false);
                try {
                    if (id == null) {
                        List<IItemHandle> handles = new ArrayList<IItemHandle>();
                        handles.add(script.getItemHandle());

                        // Prefetches the lab resource through the remote execution script model
                        // for just this script's handle. This relies on getLabResourcePredicate
                        // and getLabResourceSelectionElements below.
                        Map<UUID, ItemInfo> lrMap = prefetch(handles,
                        		BaseRemoteExecutionScriptQueryModel.RemoteExecutionScriptQueryModel.ROOT, 
                        		"LabResource"); //$NON-NLS-1$
                        ItemInfo lrInfo = lrMap.get(machineH.getItemId());
                        if (lrInfo == null) {
                            // When the prefetch has no entry, the lab resource item is fetched,
                            // and its getInternalId method is called by reflection. The result
                            // must parse as an int.
                            IItem labResourceItem = RepositoryUtils.fetchItem(itemService, machineH);
                            Method m = labResourceItem.getClass().getMethod("getInternalId"); //$NON-NLS-1$
                            id = (m.invoke(labResourceItem)).toString();

                            lrInfo = new ItemInfo(labResourceItem.getItemId(),
                            		Integer.parseInt(id),
                                    null);
                        }
                        // Builds the IRI prefix, "labresource", a colon and the internal id. For
                        // example, internal id 5 gives the prefix followed by "labresource:5".
                        StringBuilder internalId = new StringBuilder(getIRIPrefix());
                        internalId.append("labresource");
                        internalId.append(":");
                        internalId.append(lrInfo.id);
                        id = internalId.toString();
                    }

                } catch (Exception e) {
                	log.warn("Cannot determine externalId of Lab resource " + machineH.getItemId().getUuidValue(), //$NON-NLS-1$
                			e);
                }

                IIntegrationServiceURI lrUri = uri.resolve("labresource",id); //$NON-NLS-1$
                jaxbLr.setHref(lrUri.toString());

                // The UUID of the lab resource is added only when the metadata parameter asked for
                // UUIDs.
                if (includeVegaId) {
                    jaxbLr.setId(machineH.getItemId().getUuidValue());
                }
                jaxbRemotescript.setLabresource(jaxbLr);
            }

            boolean selectOwnerId = fields == null || fields.select("ownerid"); //$NON-NLS-1$
            boolean selectOwner = fields == null || fields.select("owner"); //$NON-NLS-1$
            if (selectOwnerId || selectOwner) {
                // The owner element is built once by the helper. ownerid then copies its resource
                // and content, so both elements always agree. A null owner skips both.
                Owner owner = utilGetJazzUser(uri, itemService, script.getOwner());

                if (owner != null) {
                    if (selectOwner) {
                        jaxbRemotescript.setOwner(owner);
                    }
                    if (selectOwnerId) {
                        Remotescript.Ownerid ownerid = new Remotescript.Ownerid();
                        ownerid.setResource(owner.getResource());
                        ownerid.setContent(owner.getContent());
                        jaxbRemotescript.setOwnerid(ownerid);
                    }
                }
            }

            if (fields == null || fields.select("locked")) { //$NON-NLS-1$
                jaxbRemotescript.setLocked(script.isLocked());

            }

            if (fields == null || fields.select("approvals")) { //$NON-NLS-1$
                IApprovalService approvalService = (IApprovalService) this
                        .getService(IApprovalService.class);

                // The owner is passed to the approvals helper. The element is set only when the
                // helper returns a non-null result.
                Approvals jaxbApprovals = getJaxbApprovals(itemService,
                        approvalService, versionedExecutionScriptHandle, uri, script.getOwner());
                if (jaxbApprovals != null) {
                    jaxbRemotescript.setApprovals(jaxbApprovals);
                }
            }

            if (fields == null || fields.select("customAttributes")) { //$NON-NLS-1$
                CustomAttributes cAttributes = null;
                // Uses the prefetched custom attribute data when handlePrefetch filled the cache.
                // Otherwise each attribute is looked up for this script alone.
                Map<UUID, ItemInfo> customAttributesMap = uri.getPrefetchCache().get(
                        ICustomAttribute.ITEM_TYPE);
                Map<UUID, ItemInfo> customAttributeValueMap = uri.getPrefetchCache()
                        .get(CUSTOMATTRIBUTEVALUE_ITEMTYPE);

                if (customAttributesMap != null) {
                    cAttributes = JaxbUtils.getJaxbCustomAttributesByPrefetch(
                            itemService,
                            (IMappingContentService) this
                                    .getService(IMappingContentService.class),
                            customAttributesMap,
                            customAttributeValueMap, script, uri,
                            getIRIPrefix());
                } else {
                    cAttributes = JaxbUtils.getJaxbCustomAttributes(itemService,
                            (IMappingContentService) this
                                    .getService(IMappingContentService.class),
                            script, uri,
                            getIRIPrefix());
                }

                // The element is written only when at least one custom attribute was produced.
                if (cAttributes.getCustomAttribute().size() > 0) {
                    jaxbRemotescript.setCustomAttributes(cAttributes);

                }
            }

            if (fields == null || fields.select("category")) { //$NON-NLS-1$
                long startCat = System.currentTimeMillis();

                // Copies the script's category collection into an array before the loop starts.
                ICategoryHandle[] categoryHandles = script.getCollections()
                        .toArray(
                                new ICategoryHandle[script.getCollections()
                                        .size()]);
                for (ICategoryHandle categoryHandle : categoryHandles) {

                    if (categoryHandle != null) {
                        String valueUUID = categoryHandle.getItemId().getUuidValue();
                        // Cached CatInfo from the prefetch is used when present. Otherwise the
                        // category and its full category type are fetched one by one.
                        AbstractGetHandler.CatInfo cat = (AbstractGetHandler.CatInfo) uri.getCachedItem(categoryHandle);
                        if (cat == null) {
                            ICategory category = (ICategory) (RepositoryUtils.fetchItem(
                                    itemService, categoryHandle));
                            ICategoryType type = (ICategoryType) (RepositoryUtils
                                    .fetchItem(itemService, category.getCategoryType(),
                                            IRepositoryItemService.COMPLETE));

                            // If the category is archived or if its category type is archived
                            // then exclude it from the outgoing xml
                            if (category.isArchived() || type.isArchived()) {
                                continue;
                            }

                            cat = new AbstractGetHandler.CatInfo(this,
                                    category.getName(),
                                    type.getName(), type.getItemId().getUuidValue(),
                                    (category.isArchived() || type.isArchived()),
                                            category.getExternalId(), category.getExternalURI());
                        }

                        if (cat != null) {
                            // If the category is archived or if its category type is archived
                            // then exclude it from the outgoing xml
                            if (cat.isArchived) {
                                continue;
                            }

                            Remotescript.Category jaxbCategory = new Remotescript.Category();
                            // The term is the category type name and the value is the category
                            // name. This matches the "category/@term" and "category/@value" filter
                            // bindings.
                            jaxbCategory.setTerm(cat.typeName);
                            jaxbCategory.setValue(cat.name);
                            // The href points at the category type, resolved with the request URI
                            // and the IRI prefix.
                            jaxbCategory.setHref(CategoryJaxbUtils.resolveCategoryType(cat,
                                    uri, getIRIPrefix()).toString()
                                    );

                            if (includeVegaId) {
                                jaxbCategory.setTermUUID(cat.typeUUID);
                                jaxbCategory.setValueUUID(valueUUID);
                            }
                            jaxbRemotescript.getCategory().add(jaxbCategory);
                        }
                    }

                }
                
                // Timing is logged only when detailed performance logging is on, measured from the
                // start of the category section.
                if (PerfLog.isDetailEnabled()) {
                    PerfLog
                            .logDetail(uri.getResourceType(),
                                    "RemotescriptGetHandler.marshal_buildJaxbFull_cat", //$NON-NLS-1$
                                    System.currentTimeMillis() - startCat);
                }
            }

            if (fields == null || fields.select("workitem")) { //$NON-NLS-1$
                long startWorkItemTime = System.currentTimeMillis();
                
                // The full state is read again here and fetched when the handle carries none.
                IVersionedExecutionScript versionedExecutionScript = (IVersionedExecutionScript)versionedExecutionScriptHandle.
                	getFullState();
                if (versionedExecutionScript == null) {
	                versionedExecutionScript = (IVersionedExecutionScript) RepositoryUtils.fetchItem(itemService,
	                		versionedExecutionScriptHandle);
                }

                if (versionedExecutionScript != null) {
                    IURIHandler<?> workitemHandler =
                            ((IIntegrationService) this.getService(IIntegrationService.class)).
                            getHandler("workitem", "GET"); //$NON-NLS-1$ //$NON-NLS-2$
                    // Work item elements cannot be built without the work item GET handler, so its
                    // absence fails the whole marshal call.
                    if (workitemHandler == null) {
                        throw new TeamRepositoryException("required URI Handler not found "); //$NON-NLS-1$
                    }

                    List<Remotescript.Workitem> workitems = jaxbRemotescript.getWorkitem();

                    // Finds links of the related-script type in which this script is the target.
                    // The work item is on the source side of each link.
                    Collection<ILink> testScriptLinkCollection =
                            executionScriptService.findLinks(versionedExecutionScript,
                                    LinkEndpoints.RELATED_SCRIPT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
                    for (ILink testScriptLink : testScriptLinkCollection) {

                        IReference workItemReference = (IReference) testScriptLink.getSourceRef();

                        if (workItemReference.isItemReference()) {
                            IItemHandle workItemHandle = (IItemHandle) workItemReference.resolve();

                            try {

                                // Item references that do not point at a work item are skipped
                                // without any log entry.
                                if (workItemHandle.getItemType() == IWorkItem.ITEM_TYPE) {

                                    IWorkItem workitem = (IWorkItem) RepositoryUtils.fetchItem(
                                            (IRepositoryItemService) getService(
                                                    IRepositoryItemService.class),
                                            workItemHandle, null);

                                    Remotescript.Workitem jaxbWorkItem = new Remotescript.Workitem();
                                    // The href is the named location of the work item on the
                                    // public repository URL.
                                    jaxbWorkItem.setHref(Location.namedLocation(workitem,
                                            this.getPublicRepositoryURL()).toString());
                                    workitems.add(jaxbWorkItem);
                                }

                            } catch (TeamRepositoryException e) {
                                // A failed work item fetch is logged and only that work item is
                                // left out; the other links are still processed.
                                log.error(
                                        "An error was caught tring to access the workitem external id.  This work item will be skipped.", //$NON-NLS-1$
                                        e);
                            }
                        } else {
                            // URI references are written only for calm link requests. The comment
                            // of the reference is HTML-unescaped into the summary, and the rel is
                            // "trackedBy".
                            if (uri.isCalmLinksRequest() && workItemReference.isURIReference()) {

                                Remotescript.Workitem jaxbWorkItem = new Remotescript.Workitem();
                                jaxbWorkItem.setHref(((IReference) workItemReference)
                                        .createURI().toString());
                                jaxbWorkItem
                                        .setSummary(
                                                StringEscapeUtils.unescapeHtml4(((IReference) workItemReference)
                                                        .getComment()));
                                jaxbWorkItem.setRel(
                                        "trackedBy"); //$NON-NLS-1$
                                workitems.add(jaxbWorkItem);
                            } else {
                                // Skipped links are recorded only at trace level.
                                if (log.isTraceEnabled()) {
                                    log.trace("workitem for link " + testScriptLink.getLinkTypeId() //$NON-NLS-1$
                                            + " is not included in the response due to missing calmlinks parameter"); //$NON-NLS-1$
                                }
                            }
                        }
                    }
                }
                if (PerfLog.isDetailEnabled()) {
                    PerfLog
                            .logDetail(uri.getResourceType(),
                            		"RemotescriptGetHandler.marshal_buildJaxbFull_workitems", //$NON-NLS-1$
                                    System.currentTimeMillis() - startWorkItemTime);
                }
            }

            if (fields == null || fields.select("relatedChangeRequest") && uri.isCalmLinksRequest()) { //$NON-NLS-1$
                long startWI = System.currentTimeMillis();
                // Reads only the state already on the handle, without the fetch fallback used in
                // the work item section. When the handle carries no state, this section adds
                // nothing.
                IVersionedExecutionScript versionedExecutionScript = (IVersionedExecutionScript) versionedExecutionScriptHandle
                        .getFullState();
                List<RelatedChangeRequest> relatedChangeRequestList = jaxbRemotescript.getRelatedChangeRequest();
                if (versionedExecutionScript != null) {

                    // With multi-stream on and a link type that is not local, links come from the
                    // link index. The summary then repeats the source URL because no label is
                    // resolved.
                    if (isPLEMultiStreamEnabled && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#relatedTestScript")) { //$NON-NLS-1$
                        ILinkIndexService.LinkTriple[] remoteLinks = getLinksFromLinkIndex(vScript.getItemHandle(), uri, "http://open-services.net/ns/cm#relatedTestScript"); //$NON-NLS-1$

                        for (ILinkIndexService.LinkTriple remoteLink : remoteLinks) {
                            RelatedChangeRequest relatedChangeRequest = new RelatedChangeRequest();
                            relatedChangeRequest.setHref(remoteLink.sourceURL);
                            relatedChangeRequest.setSummary(remoteLink.sourceURL);
                            relatedChangeRequest.setRel("trackedBy"); //$NON-NLS-1$
                            relatedChangeRequestList.add(relatedChangeRequest);
                        }
                    }
                    else {
                        ILinkService linkSvc = (ILinkService) getService(ILinkService.class);
                        // Otherwise the links of the related change request link type are read
                        // from the script. URI targets get the href, an HTML-unescaped comment as
                        // summary and the rel "trackedBy".
                        Collection<ILink> links = Util.findLinksFrom(itemService,
                                "com.ibm.rqm.oslc.linktype.testscript.relatedChangeRequest", //$NON-NLS-1$
                                versionedExecutionScript, linkSvc);

                        for (ILink link : links) {
                            IReference targetRef = link.getTargetRef();
                            RelatedChangeRequest relatedChangeRequest = new RelatedChangeRequest();
                            if (targetRef.isURIReference()) {
                                URI targetURI = ((IReference) targetRef).createURI();
                                String comment = ((IReference) targetRef).getComment();
                                relatedChangeRequest.setHref(targetURI.toString());
                                relatedChangeRequest.setSummary(StringEscapeUtils.unescapeHtml4(comment));
                                relatedChangeRequest.setRel("trackedBy"); //$NON-NLS-1$
                                relatedChangeRequestList.add(relatedChangeRequest);
                            } else {
                                if (log.isTraceEnabled()) {
                                    log.trace("related change request for link " + link.getLinkTypeId() //$NON-NLS-1$
                                            + " is not included in the response due to missing calmlinks parameter"); //$NON-NLS-1$
                                }
                            }
                        }
                    }
                }

                if (PerfLog.isDetailEnabled()) {
                    PerfLog
                            .logDetail(uri.getResourceType(),
                            		"RemotescriptGetHandler.marshal_buildJaxbFull_relatedChangeRequest", //$NON-NLS-1$
                                    System.currentTimeMillis() - startWI);
                }
            }

            if (fields == null || fields.select("esignatures")) { //$NON-NLS-1$
                Esignatures esignatures = utilGetEsignatureElements(uri,
                        itemService,
                        script.getESignatureRecords());
                // The element is written only when the helper returned a non-empty list of
                // signatures.
                if (esignatures != null && esignatures.getEsignature() != null
                        && esignatures.getEsignature().size() > 0) {
                    jaxbRemotescript.setEsignatures(esignatures);
                }
            }
        }

        return jaxbRemotescript;
    }

    @Override
    protected String getSubactionURLPart(IItemHandle itemHandle) throws TeamRepositoryException {
        IExecutionScript executionScript = ((IExecutionScriptService) getService(IExecutionScriptService.class))
                .getExecutionScriptByHandle((IVersionedExecutionScript) itemHandle);
        StringBuilder subAction = new StringBuilder();
        subAction.append("&subAction=viewTestScript&id="); //$NON-NLS-1$
        subAction.append(executionScript.getId());
        return subAction.toString();
    }

    @SuppressWarnings({ "boxing", "unchecked" })
    @Override
    public IQueryPage runPagedQuery(IIntegrationServiceURI iuri,
            Map<String, String> requestHeaders,
            int maxPageSize,
            final boolean includeArchived, boolean includeSnapshot, IFields fields)
                    throws TeamRepositoryException {
        long start = System.currentTimeMillis();
        IQueryService qSvc = (IQueryService) this.getService(IQueryService.class);
        // The modifiedSince value is read from the request headers map that is passed in.
        String dateStr = requestHeaders.get("modifiedSince"); //$NON-NLS-1$
        VersionedExecutionScriptQueryModel queryModel = VersionedExecutionScriptQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
        List<Object> parameters = new ArrayList<Object>();
        
        IPredicate predicate = resolveProjectAreasFilter(
        		iuri, query, parameters, queryModel.executionScript().processArea().projectArea());
        // A null project area predicate means no project matches, so the call returns an empty
        // page without running a query.
        if (predicate == null) {
        	return IItemQueryPage.EMPTY_RESULT;
        }
        
        // Keeps only scripts that have an id and whose execution script is of the remote script
        // type. This matches the type check in getItem.
        predicate =
                predicate._and(queryModel.executionScript().id()._isNull()._not())
                        ._and(queryModel.executionScript()._isTypeOf(IRemoteExecutionScript.ITEM_TYPE));

        // Snapshot versions and archived versions are excluded unless the caller asks to include
        // them.
        if (!includeSnapshot) {
            predicate = predicate._and(queryModel.snapshot()._isFalse());
        }

        if (!includeArchived) {
            predicate = predicate._and(queryModel.archived()._isFalse());
        }

        if (dateStr != null) {
            try {
                Date date = Util.parseDate(dateStr);
                // The date placeholder is created and its Timestamp value added right after it,
                // keeping placeholders and values aligned.
                predicate = predicate._and(queryModel.modified()._gt(query.newDateTimeArg()));
                parameters.add(new Timestamp(date.getTime()));
            } catch (IllegalArgumentException e) {
            	log.warn("Cannot parse modifiedSince request parameter: " + dateStr, //$NON-NLS-1$
                        e);
                throw e;
            }

        }
        // Applies the request's field filters through the predicate binding map built in activate.
        // It may add more argument values to the list.
        predicate = resolveFieldsFilter(iuri, fields, query, predicate, parameters);
        query.filter(predicate);
        sortQueryResults(iuri, query, queryModel, queryModel.executionScript().processArea().projectArea());
        // distinct drops duplicate rows that joins over collections or extensions can produce.
        query.distinct();
        IItemQueryPage page = qSvc.queryItems(query,
                parameters.toArray(), maxPageSize);
        if (PerfLog.isDetailEnabled()) {
            PerfLog.logDetail(iuri.getResourceType(),
            		"RemotescriptGetHandler.runPagedQuery", System.currentTimeMillis() - start); //$NON-NLS-1$
        }
        return page;
    }

    @Override
    protected IIntegrationServiceURI resolveResourceUri(IIntegrationServiceURI uri, IItem item) throws TeamRepositoryException {

        // Passes the property path names "executionScript" and "projectArea" to the shared
        // resolver.
        return resolveResourceUri(uri, item,
                new String[] {"executionScript", "projectArea"});//$NON-NLS-1$//$NON-NLS-2$
    }

    @Override
    public String getExternalId(IItemHandle itemHandle, boolean getIfArchived) throws TeamRepositoryException {
        IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IVersionedExecutionScript vTestscript;

        // Uses the full state already on the handle when there is one and fetches the item only
        // when there is none.
        if (itemHandle.hasFullState()) {
            vTestscript = (IVersionedExecutionScript) itemHandle.getFullState();
        } else {
            vTestscript = (IVersionedExecutionScript) RepositoryUtils.fetchItem(repoService,
                    itemHandle);
        }

        if (vTestscript.isArchived() && (getIfArchived == false)) {
            return null;
        }

        // fetch only the properties needed to build the external id
        IExecutionScript remotescript = (IExecutionScript) RepositoryUtils.fetchItem(repoService,
                vTestscript.getExecutionScript(),
        		new String[] { "externalId", "id" }); //$NON-NLS-1$ //$NON-NLS-2$

        if (remotescript.getExternalId() != null && remotescript.getExternalId().trim().length() != 0) {
            return remotescript.getExternalId();
        } else {
            return new StringBuilder(String.valueOf(getIRIPrefix())).append(getURIPrefix())
                    .append(":") //$NON-NLS-1$
                    .append(remotescript.getId()).toString();
        }
    }

    @Override
    protected IPredicate getContributorPredicate(List<IItemHandle> handles, IDataQuery dQry,
            IQueryModel model, List<Object> queryParams) {
        if (model instanceof VersionedExecutionScriptQueryModel) {
            IPredicate predicate = super.getContributorPredicate(handles, dQry, model, queryParams);
            if (predicate != null) {
                VersionedExecutionScriptQueryModel vesModel = (VersionedExecutionScriptQueryModel) model;
                predicate = predicate._and(vesModel.archived()._isFalse());
            }
            return predicate;

        }
        return null;
    }

    protected IPredicate getLabResourcePredicate(List<IItemHandle> handles, IDataQuery dQry, IQueryModel model,
            List<Object> queryParams) {
        if (model instanceof RemoteExecutionScriptQueryModel) {
        	RemoteExecutionScriptQueryModel resModel = (RemoteExecutionScriptQueryModel) model;
            IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(resModel.itemId(), handles, queryParams,
                    dQry);

            return resModel.archived()._isFalse()._and(inListPredicate)._and(resModel.favoriteMachine().itemId()._isNull()._not());
        }
        return null;
    }

    @Override
    protected ISelectionElement[] getCreatorSelectionElements(IQueryModel model) {
        if (model instanceof VersionedExecutionScriptQueryModel) {
            ContributorQueryModel contributorModel = ((VersionedExecutionScriptQueryModel) model)
                    .executionScript().originator();
            return super.getCreatorSelectionElements(contributorModel);
        }
        return null;
    }

    @Override
    protected ISelectionElement[] getExecutionVariableValueSelectionElements(IQueryModel model) {
        if (model instanceof VersionedExecutionScriptQueryModel) {
        	ExecutionVariableValueQueryModel valueModel = ((VersionedExecutionScriptQueryModel) model)
                    .executionScript().executionVariables().executionVariableValue();
            return super.getExecutionVariableValueSelectionElements(valueModel);
        }
        return null;
    }

    @Override
    protected ISelectionElement[] getExecutionVariableSelectionElements(IQueryModel model) {
        if (model instanceof VersionedExecutionScriptQueryModel) {
        	ExecutionVariableQueryModel variableModel = ((VersionedExecutionScriptQueryModel) model)
                    .executionScript().executionVariables().executionVariable();
            return super.getExecutionVariableSelectionElements(variableModel);
        }
        return null;
    }

    @Override
    protected IPredicate getCustomAttributesPredicate(List<IItemHandle> handles, IDataQuery dQry,
            IQueryModel model, List<Object> queryParams) {
        if (model instanceof VersionedExecutionScriptQueryModel) {
            IPredicate predicate = super.getCustomAttributesPredicate(handles, dQry, model, queryParams);
            if (predicate != null) {
                VersionedExecutionScriptQueryModel vesModel = (VersionedExecutionScriptQueryModel) model;
                predicate = predicate._and(vesModel.archived()._isFalse())
                        ._and(vesModel.executionScript().customAttributes().archived()._isFalse());
            }
            return predicate;

        }
        return null;
    }

    protected IPredicate getCustomAttributeValuePredicate(List<IItemHandle> handles, IDataQuery dQry,
            IQueryModel model, List<Object> queryParams) {
        IPredicate predicate = null;
        if (model instanceof VersionedExecutionScriptQueryModel) {
            VersionedExecutionScriptQueryModel vesModel = (VersionedExecutionScriptQueryModel) model;
            IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(
                    vesModel.itemId(), handles, queryParams, dQry);

            predicate = vesModel.archived()._isFalse()._and(inListPredicate)
                    ._and(vesModel.executionScript().stringExtensions().key()._isNull()._not()
                                    ._or(vesModel.executionScript().mediumStringExtensions().key()._isNull()._not())
                                    ._or(vesModel.executionScript().intExtensions().key()._isNull()._not())
                                    ._or(vesModel.executionScript().timestampExtensions().key()._isNull()._not())
                                    ._or(vesModel.executionScript().bigDecimalExtensions().key()._isNull()._not())
                                    ._or(vesModel.executionScript().booleanExtensions().key()._isNull()._not())
                                    ._or(vesModel.executionScript().largeStringExtensions().key()._isNull()._not())
                                    ._or(vesModel.executionScript().longExtensions().key()._isNull()._not()));
        }
        return predicate;
    }

    /**
     * Selects the favorite machine's item id and then its internal id, in that order, for the lab
     * resource prefetch.
     */
    protected ISelectionElement[] getLabResourceSelectionElements(IQueryModel model) {
        if (model instanceof RemoteExecutionScriptQueryModel) {
        	RemoteExecutionScriptQueryModel resModel = (RemoteExecutionScriptQueryModel) model;
            return new ISelectionElement[] { resModel.favoriteMachine().itemId(),
            		resModel.favoriteMachine().internalId() };
        }
        return null;
    }

    @Override
    protected ISelectionElement[] getOwnerSelectionElements(IQueryModel model) {
        if (model instanceof VersionedExecutionScriptQueryModel) {
            ContributorQueryModel contributorModel = ((VersionedExecutionScriptQueryModel) model)
                    .executionScript().owner();
            return super.getOwnerSelectionElements(contributorModel);
        }
        return null;
    }

    @Override
    protected ISelectionElement[] getCustomAttributesSelectionElements(IQueryModel model) {
        if (model instanceof VersionedExecutionScriptQueryModel) {
            ManyCustomAttributeQueryModel attributeModel = ((VersionedExecutionScriptQueryModel) model)
                    .executionScript().customAttributes();
            return super.getCustomAttributesSelectionElements(attributeModel);
        }
        return null;
    }

    protected ISelectionElement[] getCustomAttributeValueSelectionElements(IQueryModel model) {
        // The columns come in key and value pairs for each extension kind, except large strings,
        // which contribute only a key. The version's item id is the last column. Reordering the
        // array changes the column positions in the returned rows.
        if (model instanceof VersionedExecutionScriptQueryModel) {
            VersionedExecutionScriptQueryModel vesModel = (VersionedExecutionScriptQueryModel) model;
            return new ISelectionElement[] {vesModel.executionScript().stringExtensions().key(),
                    vesModel.executionScript().stringExtensions().value(),
                    vesModel.executionScript().mediumStringExtensions().key(),
                    vesModel.executionScript().mediumStringExtensions().value(),
                    vesModel.executionScript().intExtensions().key(),
                    vesModel.executionScript().intExtensions().value(),
                    vesModel.executionScript().timestampExtensions().key(),
                    vesModel.executionScript().timestampExtensions().value(),
                    vesModel.executionScript().bigDecimalExtensions().key(),
                    vesModel.executionScript().bigDecimalExtensions().value(),
                    vesModel.executionScript().booleanExtensions().key(),
                    vesModel.executionScript().booleanExtensions().value(),
                    vesModel.executionScript().largeStringExtensions().key(),
                    vesModel.executionScript().longExtensions().key(),
                    vesModel.executionScript().longExtensions().value(),vesModel.executionScript().itemId()
            };
        }
        return null;
    }

    @Override
    protected ISelectionElement[] getCategorySelectionElements(IQueryModel model) {
        if (model instanceof VersionedExecutionScriptQueryModel) {
            ManyCategoryQueryModel catModel = ((VersionedExecutionScriptQueryModel) model)
                    .executionScript().collections();
            return super.getCategorySelectionElements(catModel);
        }
        return null;
    }

    @Override
    public IItemType getItemType() {
        return IVersionedExecutionScript.ITEM_TYPE;
    }

    @Override
    protected IDataQuery buildProjectMapDataQuery(List<? extends IItemHandle> itemHandles, List<Object> queryArgs)
            throws TeamRepositoryException {
        VersionedExecutionScriptQueryModel queryModel = VersionedExecutionScriptQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);
        query.select(queryModel.itemId());
        query.select(queryModel.processArea().projectArea().itemId());

        IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(),
                itemHandles, queryArgs, query);

        query.filter(predicate);

        return query;
    }
}
