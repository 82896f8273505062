/*
 * Makes sure each project carries the well-known type resources and that type definitions point at
 * them. A reconcile request checks, once per project URL, whether any type resources exist for the
 * project. If none do, it creates them from the "projects" resource directory inside a mapping
 * change set, optionally rebuilds the Types index, and then rewrites each range reference to a
 * template type URL so it points at the project's own matching resource. A single shared instance
 * is used, and a static Guava cache records which project URLs have already been handled.
 */
package com.ibm.rdm.fronting.server.services.process.internal;

import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configure.RMResourcesUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.command.MatchingPropertyAppenderCommand;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;
import com.ibm.team.repository.service.ITransactionService;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WellKnownTypeUtil {

    private static Log logger = LogFactory.getLog(WellKnownTypeUtil.class);

    /**
     * The constructor is private, so this field is the only instance; the field itself is public
     * and not final.
     */
    public static WellKnownTypeUtil INSTANCE = new WellKnownTypeUtil();

    // Project URLs whose well known types have already been reconciled
    private static Cache<String, Object> projectStatus = CacheBuilder.newBuilder().build();

    private WellKnownTypeUtil() {

    }

    public void reconcileRequest(String projectUrl, String configurationUrl, boolean requiresTypeStorageReindex) {
        if (logger.isDebugEnabled()) {
            logger.debug("reconcileRequest: projectUrl=" + projectUrl);
        }
        // Null URLs are dropped here, which also keeps them away from the Guava cache, since it
        // rejects null keys.
        if (projectUrl != null) {
            reconcileWellKnownTypes(projectUrl, configurationUrl, requiresTypeStorageReindex);
        }
    }

    private void reconcileWellKnownTypes(final String projectUrl, final String configurationUrl, final boolean requiresTypeStorageReindex) {
        if (logger.isDebugEnabled()) {
            logger.debug("reconcileWellKnownTypes: projectUrl=" + projectUrl);
        }
        try {
            // The cache key is the project URL alone, so a later request for the same project with
            // a different configurationUrl or reindex flag does nothing. Guava runs the loader at
            // most once for a key; concurrent callers for the same key wait for it, and a failed
            // load stores nothing, so the next request tries again.
            projectStatus.get(projectUrl, new Callable<Object>() {

                @Override
                public Object call() throws Exception {
                    if (requiresWellKnownTypes(projectUrl, configurationUrl)) {
                        addWellKnownTypes(projectUrl, configurationUrl, requiresTypeStorageReindex);
                    }

                    // A marker is returned even when no types had to be added, so a project that
                    // already has types is also recorded and never queried again.
                    return new Object();
                }
            });
        }
        catch (ExecutionException e) {
            logger.error("Error reconciling types", e);
        }
    }

    /**
     * A project needs the types when a query over the Types namespace, limited to this project as
     * resource context and run as the preauthorized user in the given configuration, finds
     * nothing.
     */
    private boolean requiresWellKnownTypes(String projectUrl, String configurationUrl) throws InvalidQuerySyntax, IOException {
        String namespace = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName();
        String query = "namespace=<" + namespace + ">" + " and " + "resourceContext" + "=<" + projectUrl + ">";
        IIndexingHelper indexingHelper = (IIndexingHelper) Activator.getInstance().getService(IIndexingHelper.class);
        // Waiting for indexing first lets resources stored just before this call show up in the
        // query.
        indexingHelper.waitForIndexing();
        Map<String, String[]> paramMap = getQueryParams(projectUrl);
        QueryResults queryResults = QueryServiceUtil.query(query, new String[] { "owl:sameAs" }, new String[] { "owl=" + XmlNamespaces.OWL.getURL() }, new RestParams()
                .setPreauthorizedUser().setConfigurationUri(configurationUrl), new QueryParams().setPreauthorizedUser().setConfigurationUri(configurationUrl), paramMap, true);
        boolean requires = queryResults.getResults().isEmpty();
        if (logger.isDebugEnabled()) {
            logger.debug("requiresWellKnownTypes: projectUrl=" + projectUrl + ", requires=" + requires);
        }
        return requires;
    }

    /**
     * For a null project this returns null, so the query runs without a context parameter;
     * otherwise the map holds a single "context" entry with the project URL.
     */
    private Map<String, String[]> getQueryParams(String projectUrl) {
        if (projectUrl == null)
            return null;
        Map<String, String[]> paramMap = new HashMap<String, String[]>();

        paramMap.put("context", new String[] { projectUrl });
        return paramMap;
    }

    /**
     * Adds well known types to the requested project.
     * 
     * @param projectUrl
     * @param configurationUrl
     * @param requiresTypeStorageReindex
     */
    public void addWellKnownTypes(String projectUrl, String configurationUrl, boolean requiresTypeStorageReindex) {
        if (logger.isDebugEnabled()) {
            logger.debug("addWellKnownTypes: projectUrl=" + projectUrl);
        }
        // addWellKnownTypes is public and can be called directly, outside the cache guard in
        // reconcileWellKnownTypes. A null project is ignored here too.
        if (projectUrl == null) {
            return;
        }
        boolean validProject = ((IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class)).isValidProject(projectUrl);
        if (logger.isDebugEnabled()) {
            logger.debug("validProject=" + validProject);
        }
        // For a project that is not valid, nothing is created or changed, and no error is raised.
        if (validProject) {
            // The order matters: the resources must exist before updateWellKnownReferences queries
            // for them. If that query finds none, nothing is rewritten.
            createProjectResources(projectUrl, configurationUrl);
            if (requiresTypeStorageReindex) {
                // The rebuild covers only the storage area behind the "Types" service info,
                // addressed by its JFS namespace.
                IServiceInfoRegistry serviceInfoReg = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
                ServiceInfo storage = serviceInfoReg.getServiceInfo("Types");
                ((IIndexingHelper) ServiceManager.getService(this, IIndexingHelper.class)).rebuildIndexForStorageArea(Collections.singletonList(storage.buildStorageAreaMapping()
                        .getJFSNamespace()));
            }
            updateWellKnownReferences(projectUrl, configurationUrl);
        }

    }

    /**
     * A mapping change set is opened first. Its id and description are set on both the mapping
     * parameters and the REST parameters, so every resource created from the "projects" directory
     * is recorded in that change set. The change set is committed after creation succeeds. On any
     * exception the mappings are rolled back and the exception is rethrown, with checked
     * exceptions wrapped in a RuntimeException by Throwables.propagate.
     */
    private void createProjectResources(String projectUrl, String configurationUrl) {
        MappingParameters mappingParams = new MappingParameters();
        mappingParams.setPreauthorizedUser();
        IMappingService mappingService = (IMappingService) Activator.getInstance().getService(IMappingService.class);
        String vvcChangeSet = mappingService.createMappingChangeSet(mappingParams);
        mappingParams.setMappingChangeSet(vvcChangeSet);
        String changeSetDescription = ((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).WellKnownTypeUtilTypes_Add_well_known_types_to_project;
        mappingParams.setMappingChangeSetDescription(changeSetDescription);
        mappingParams.setConfigurationUri(configurationUrl);
        RestParams restParams = new RestParams().setPreauthorizedUser().setConfigurationUri(configurationUrl);
        restParams.setMappingChangeSet(vvcChangeSet);
        restParams.setMappingChangeSetDescription(changeSetDescription);
        try {
            RMResourcesUtil.createResourcesFromDirectory("projects", null, projectUrl, false, false, restParams, true);
            mappingService.commit(mappingParams);
        }
        catch (Exception e) {
            mappingService.rollbackMappings(mappingParams);
            Throwables.propagate(e);
        }
    }

    public void updateWellKnownReferences(String projectUrl, String configurationUrl) {
        // The method waits for indexing only when the transaction service reports a transaction
        // type of 1; with any other value it goes on without waiting.
        if (1 == ((ITransactionService) ServiceManager.getService(WellKnownTypeUtil.this, ITransactionService.class)).currentTransactionType()) {
            IIndexingHelper indexingHelper = (IIndexingHelper) Activator.getInstance().getService(IIndexingHelper.class);
            indexingHelper.waitForIndexing();
        }

        // Five template types under the front-side "/types/" path are each paired with a sameAs
        // URI. For every pair, type definitions whose range points at the template are redirected
        // to the project's resource that declares that sameAs.
        Property property = RRMType.range;
        String templateURL = Config.getInstance().getRDMFrontSideURL() + "/types/String";
        String sameAs = "http://www.w3.org/2001/XMLSchema#string";
        updateWellKnownReferencesForProperty(projectUrl, configurationUrl, templateURL, sameAs, property);

        templateURL = Config.getInstance().getRDMFrontSideURL() + "/types/ArtifactFormats";
        sameAs = "http://www.ibm.com/xmlns/rdm/types/ArtifactFormats";
        updateWellKnownReferencesForProperty(projectUrl, configurationUrl, templateURL, sameAs, property);

        templateURL = Config.getInstance().getRDMFrontSideURL() + "/types/DateTime";
        sameAs = "http://www.w3.org/2001/XMLSchema#dateTime";
        updateWellKnownReferencesForProperty(projectUrl, configurationUrl, templateURL, sameAs, property);

        templateURL = Config.getInstance().getRDMFrontSideURL() + "/types/UserAttributeType";
        sameAs = "http://www.ibm.com/xmlns/rdm/types/UserAttributeType";
        updateWellKnownReferencesForProperty(projectUrl, configurationUrl, templateURL, sameAs, property);

        templateURL = Config.getInstance().getRDMFrontSideURL() + "/types/Integer";
        sameAs = "http://www.w3.org/2001/XMLSchema#int";
        updateWellKnownReferencesForProperty(projectUrl, configurationUrl, templateURL, sameAs, property);

    }

    /**
     * The project's resource for sameAs is resolved first. Type resources in the project whose
     * range equals templateURL are then queried with no timeout, and each one is loaded, rewritten
     * and stored again.
     */
    private void updateWellKnownReferencesForProperty(String projectUrl, String configurationUrl, String templateURL, String sameAs, Property property) {
        // If no well known type is found this is null and nothing is rewritten, since
        // createResource(null) would make a blank node instead of a named resource.
        String wellKnownUrl = getWellKnownUrl(projectUrl, sameAs);
        if (wellKnownUrl == null) {
            return;
        }

        String namespace = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName();
        // The query matches on range equal to the template URL, within this project's context and
        // the Types namespace, and selects each hit's storage location.
        String query = "rm:" + property.getLocalName() + "=<" + templateURL + ">" + " and " + "resourceContext" + "=<"
                + projectUrl + ">" + " and namespace=<" + namespace + ">";
        Map<String, String[]> paramMap = getQueryParams(projectUrl);
        QueryParams queryParams = new QueryParams().setPreauthorizedUser();
        queryParams.setQueryTimeout(-1L);// need a no timeout version to ensure
        // we find references no matter how long it
        // takes
        QueryResults queryResults = QueryServiceUtil.query(query, new String[] { "jazz:resourceLocation" }, new String[] { "rm=" + XmlNamespaces.RRS30.getURL() }, new RestParams()
                .setPreauthorizedUser(), queryParams, paramMap, true);
        for (Result result : queryResults.getResults()) {
            String resourceURI = result.getBindingByName("resourceLocation").getUri();

            // The resource mapping turns the storage location into the fronting URL, which the
            // matching-property command is given as RESOURCE_URI.
            String uri = ((IServiceInfoRegistry) ServiceManager.getService(this, IServiceInfoRegistry.class)).getResourceMapping(resourceURI).getRRSFrontingResourceUrl();
            IServiceResponse response = IStorageService.RETRIEVE.create(new StorageParams().setPreauthorizedUser().setURI(resourceURI)).execute();
            Model model = (Model) response.getAdapter(Model.class);
            Resource resource = model.getResource(response.getServerPathURI());
            // The statements are copied into a list before any change is made, because changing a
            // Jena model while iterating over its statements fails with a
            // ConcurrentModificationException.
            List<Statement> stmts = resource.listProperties(property).toList();
            // Every range statement on the resource is replaced, whatever its old object was. The
            // query only picked which resources to visit.
            for (Statement stmt : stmts) {
                stmt.changeObject(model.createResource(wellKnownUrl));
            }

            InternalHttpExecutionContext matchingPropertyContext = new InternalHttpExecutionContext();
            matchingPropertyContext.putObject("STORED_MODEL", model);
            matchingPropertyContext.putObject("RESOURCE_URI", uri);
            MatchingPropertyAppenderCommand matchingPropertyAppenderCommand = new MatchingPropertyAppenderCommand(matchingPropertyContext);
            try {
                matchingPropertyAppenderCommand.call();
            }
            catch (Exception e) {
                // A failure of the matching-property command is only logged. The rewritten model
                // is still stored below.
                logger.error(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).WellKnownTypeUtilTypes_Error_Writing_MatchingProperty, e);
            }

            // The content type and project context come from the retrieve response, so the stored
            // resource keeps them. This update also carries the configuration URI.
            IStorageService.UPDATE.create(new StorageParams().setPreauthorizedUser().setURI(resourceURI).setModel(model).setContentType(response.getContentType())
                    .setProjectContext(response.getProjectContext()).setConfigurationUri(configurationUrl)).execute();
        }
    }

    private String getWellKnownUrl(String projectUrl, String sameAs) {
        return getWellKnownAbsoluteUrl(projectUrl, sameAs);
    }

    /**
     * With a null project the query has no resourceContext clause and no context parameter, so it
     * searches every context. It returns the URI bound to "resource" in the first result, whatever
     * order the query service gives. It returns null when the results are empty or the query
     * returns null.
     */
    public String getWellKnownAbsoluteUrl(String projectUrl, String sameAs) {

        StringBuilder query = new StringBuilder();
        if (projectUrl != null) {
            query.append("resourceContext=<" + projectUrl + "> and ");
        }
        query.append("owl:sameAs=<" + sameAs + ">" + " and namespace=<" + ((IConfig) Activator.getInstance().getService(IConfig.class)).getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName() + ">");
        Map<String, String[]> queryParamMap = getQueryParams(projectUrl);
        QueryResults queryResults = QueryServiceUtil.query(query.toString(), new String[] { "jazz:resourceLocation" }, new String[] { "owl=" + XmlNamespaces.OWL.getURL() }, new RestParams()
                .setPreauthorizedUser(), new QueryParams().setPreauthorizedUser(), queryParamMap, true);
        // A null result set is logged as an error. An empty one is logged only at debug level, and
        // both cases return null.
        if (queryResults != null) {
            if (queryResults.getResults().isEmpty()) {
                logger.debug("CRRRS4121W getWellKnownAbsoluteUrl query for sameAs " + sameAs + " and context " + projectUrl + " returned no results");
            }
            // The loop returns on its first pass, so any further results are ignored.
            for (Iterator iterator = queryResults.getResults().iterator(); iterator.hasNext();) {
                Result result = (Result) iterator.next();
                return result.getBindingByName("resource").getUri();
            }
        }
        else {
            logger.error("CRRRS4142E getWellKnownAbsoluteUrl query for sameAs " + sameAs + " and context " + projectUrl + " returned empty result set");
        }
        return null;
    }

}
