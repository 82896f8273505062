package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ExecutionContext;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestFilters;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestScope;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.rdm.fronting.server.util.Tracer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;

public class PubResourceContext {

    final private Tracer _tracer;

    private final InternalHttpExecutionContext executionContext;

    static class MetaInfo {
        public String uri;
        public String title;
        public String description;
        public String scope;
    }

    static class LinkTypeInfo {
        public String uri;
        public String title;
        public String subjectToObjectLabel;
        public String objectToSubjectLabel;
        public String sameAs;
    }

    /**
     * Returns true at the first resource whose known project differs from projectUrl. Resources
     * with no known project never count as different, and an empty set yields false. projectUrl
     * must be non-null once any resource has a project, because equals is called on it.
     */
    public boolean resourcesHaveDifferentProjects(Set<String> urisNotYetDescribed, String projectUrl) {
        boolean different = false;
        for (String uri : urisNotYetDescribed) {
            String resourceProjectUrl = getResourceProject (getUriIfUUID(uri));
            different = (!CharUtil.isNullOrBlank(resourceProjectUrl) && !projectUrl.equals(resourceProjectUrl));
            if (different)
                return true;
        }
        return different;
    }

    private final Map<String, MetaInfo> metaInfoMap = new HashMap<String, MetaInfo>();
    private final Map<String, LinkTypeInfo> linkTypeInfoMap = new HashMap<String, LinkTypeInfo>();
    private boolean etlMode = false;
    private String modifiedSince = "";
    private boolean linksOnlyMode = false;
    private boolean embedsTitles = false;
    private boolean embedMaximized = false;
    //when we need to describe linked rdf:resource concepts, should we consider only links
    //whose project is the same as the project context
    private boolean considerPwnedLinks = false;
    //if this is a text document request
    private boolean ptext = false;

    private final RequestScope requestScope;
    private final RequestFilters requestFilters;

    private boolean noLinksMode = false;

    private boolean coverpage = false;

    private HistoryInfo historyInfo = null;

    private boolean isReviewsRequest;

    private String getURLPrefix() {
        String context = "/resources/";
        if (isReviewsRequest())
            context = "/reviews/";
        return Config.getInstance().getRDMFrontSideURL() + context;
    }

    /**
     * Describes each URI on its own, so one set of parameters never applies to resources from
     * several projects or configurations. If a describe fails and the config flag is off, the
     * exception propagates and the results gathered so far are discarded.
     */
    private Map<String, DescribeResult> describeMixedGroupOfURIs(Set<String> urisNotYetDescribed) throws Exception {
        String _source = Tracer.getSource(this, "describeMixedGroupOfURIs");
        _tracer.call(_source, new Object[] { urisNotYetDescribed });

        boolean shouldDefendAgainstDescribeFailures = Activator.getInstance().getService(IConfig.class).filterOutArtifactsWithDescribeFailure();

        Map<String, DescribeResult> describeResults = new HashMap<String, DescribeResult>();

        // Each URI is described with the parameters of its own project and configuration
        for (String uri : urisNotYetDescribed) {
            QueryParams describeParams = getDescribeParams4Resource(uri);
            _tracer.debug("Describing " + uri, new Object[] {describeParams});

            try {
                Map<String, DescribeResult> singletonMap = QueryServiceUtil.describe(
                        uri,
                        describeParams).
                        getDescribeResultMap();

                // This stores whatever the per-URI describe map holds under this exact URI, which
                // may be null if the result is keyed differently.
                describeResults.put(uri, singletonMap.get(uri));
            }
            catch (Exception ex) {
                _tracer.warn(String.format(
                        "Error trying to describe %s: %s",
                        uri,
                        ex.getMessage()));

                // ignore the error if we are defending against describe failures by leaving
                // it out of the describeResults map and excluding it (so it wont be indexed),
                // otherwise rethrow the exception.
                if (shouldDefendAgainstDescribeFailures)
                    addToExclusionList(uri);
                else
                    throw ex;
            }
        }

        _tracer.endCall(_source);
        return describeResults;
    }

    /**
     * Builds describe parameters for a single RM resource. It rejects null and any URI outside the
     * front-side URL, because project and configuration lookup only work for those.
     */
    public QueryParams getDescribeParams4Resource(String resourceURI) throws BadConfigurationException {
        String _source = Tracer.getSource(this, "getDescribeParams4Resource");
        _tracer.call(_source, new Object[] { resourceURI });
        // We can only process RM resources here
        Preconditions.checkNotNull(resourceURI);
        Preconditions.checkArgument(resourceURI.startsWith(Config.getInstance().getRDMFrontSideURL()));
        // Always start from the resource params we inherited from the real domain service request
        QueryParams describeParams  = (QueryParams)this.getExecutionContext().getQueryParams().copy(new QueryParams());
        // Clear the inherited configuration, project and component context
        clearContextInfo(describeParams);
        // Ensure that the project context is right for this particular resource
        String projectContext = getResourceProject(resourceURI);
        if (projectContext != null)
            describeParams.setProjectContext(projectContext);
        else
            _tracer.warn("No project found for " + resourceURI);
        if (isReviewsRequest()) {
            // Reviews are described without any configuration
            describeParams.setConfigurationUri(null);
            describeParams.setGlobalConfigurationUri(null);
        } else {
            boolean optIn = ProjectAreaService.isCMEnabled(projectContext);
            ReportingConfiguration scopeConfiguration = getConfiguration();
            String scopeProject = getRequestScope().getProjectURL();
            // The "optIn &&" part is redundant, so the test reads: project not CM-enabled, or
            // scope is local, or scope is the implicit global default. Only a CM-enabled project
            // with an explicit global configuration reaches the else branch and always takes the
            // scope configuration.
            if (!optIn || (optIn && scopeConfiguration.isLocal()) || scopeConfiguration.isGlobalDefault()) {
                // If the scope project is the same as this resource (or the resource project is unknown), take it raw
                if (projectContext == null || projectContext.equals(scopeProject)) {
                    scopeConfiguration.apply (describeParams);
                    applyComponent (describeParams, scopeConfiguration, resourceURI);
                } else {
                    // Otherwise use the default configuration of the resource's own project
                    ReportingConfiguration rConf = getDefaultConfiguration (projectContext);
                    rConf.apply (describeParams);
                    applyComponent (describeParams, rConf, resourceURI);
                }
            } else {
                scopeConfiguration.apply(describeParams);
                applyComponent(describeParams, scopeConfiguration, resourceURI);
            }
        }
        _tracer.endCall(_source);
        return describeParams;
    }

    /**
     * Sets the component that matches the configuration. If no component can be resolved, the
     * component stays unset, and that relies on clearContextInfo having been called earlier.
     */
    private void applyComponent(QueryParams params, ReportingConfiguration configuration, String resourceURI) throws BadConfigurationException {
        String _source = Tracer.getSource(this, "applyComponent");
        _tracer.call(_source, new Object[] { params, configuration, resourceURI });
        Preconditions.checkNotNull(configuration, "Method applyComponent requires a configuration");
        // The following configurations are handled:
        // - Local configuration (always use the configuration as given)
        // - Project default configuration (derive the default configuration of the resource
        //   project and use its component)
        // - GC config (get its local config and use that)
        String componentUri = null;
        if (configuration.isLocal()) {
            componentUri = this.getConfigCacheService().getComponent(configuration.getLocalUri());
            // The component is set again at the end of the method when it is non-blank, so this
            // early set only matters for a blank lookup result.
            params.setComponent(componentUri);
        } else if (configuration.isGlobalDefault()) {
            Preconditions.checkNotNull(resourceURI, "Method applyComponent requires a resource URI for the implicit GC");
            Preconditions.checkArgument(resourceURI.startsWith(Config.getInstance().getRDMFrontSideURL()),
                    "Resource parameter does not look like an RM resource URI");
            // Get the project of the resource, and use the default configuration of that project
            String projectUri = this.getResourceProject(resourceURI);
            // With no known project for the resource, componentUri stays null, so the method only
            // warns and sets no component.
            if (!CharUtil.isNullOrBlank(projectUri)) {
                ReportingConfiguration defaultConf = getDefaultConfiguration(projectUri);
                // Sanity check that the parameters carry the same default configuration we resolve to
                String paramtersConfiguration = params.getConfigurationUri();
                // A mismatch is only traced. The parameters keep their configuration, and the
                // component comes from the resolved default.
                if (paramtersConfiguration != null && !defaultConf.getLocalUri().equals(paramtersConfiguration))
                    _tracer.warn("applyComponent params configuration does not match the resolved default configuration");
                componentUri = this.getConfigCacheService().getComponent(defaultConf.getLocalUri());
            }
        } else {
            Preconditions.checkNotNull(resourceURI, "Method applyComponent requires a resource URI for a GC");
            Preconditions.checkArgument(resourceURI.startsWith(Config.getInstance().getRDMFrontSideURL()),
                    "Resource parameter does not look like an RM resource URI");
            // We fist seek the local configuration for the GC and resource pair, then seek the component of that local configuration
            ReportingConfiguration wConf = getWorkingConfiguration(configuration.getGlobalUri(), resourceURI);
            // Sanity check that the parameters carry the same working configuration we resolve to
            String paramtersConfiguration = params.getConfigurationUri();
            if (paramtersConfiguration != null && !wConf.getLocalUri().equals(paramtersConfiguration))
                _tracer.warn("applyComponent params configuration does not match the resolved working configuration");
            componentUri = this.getConfigCacheService().getComponent(wConf.getLocalUri());
        }
        if (CharUtil.isNullOrBlank(componentUri)) {
            _tracer.warn("Could not identify component for " + resourceURI);
        } else {
            params.setComponent(componentUri);
        }
        _tracer.endCall(_source);
    }

    /**
     * A null argument is accepted and ignored.
     */
    private static void clearContextInfo(CoreParams params) {
        if (params == null)
            return;
        params.setConfigurationUri(null);
        params.setGlobalConfigurationUri(null);
        params.setProjectContext(null);
        params.setComponent(null);
    }

    private void describeBindings(
            Map<String, DescribeInfo> results) throws BadConfigurationException {
        BindingInfoLoader bLoader = new BindingInfoLoader(this);
        bLoader.updateInfo(results);

    }

    /**
     * Caches contexts by local configuration URI only. Once an entry exists, the projectUrl of
     * later calls for the same configuration is ignored. get and put are separate steps, so
     * concurrent callers may each build a context, and the last put wins.
     */
    private final ConcurrentMap<String, ExecutionContext> executionContextsWithConfig = new ConcurrentHashMap<String,ExecutionContext>();

    private InternalHttpExecutionContext getExecutionContextForDefaultConfiguration(String projectUrl) throws BadConfigurationException {
        ReportingConfiguration configuration = getConfiguration(projectUrl);
        return getExecutionContextForConfiguration(configuration, projectUrl);
    }

    private InternalHttpExecutionContext getExecutionContextForConfiguration(final ReportingConfiguration configuration) throws BadConfigurationException {
        final IConfigurationCacheService service = Activator.getInstance().getService(IConfigurationCacheService.class);
        String projectUrl = service.findProjectForConfiguration(configuration.getLocalUri());
        return getExecutionContextForConfiguration(configuration, projectUrl);
    }

    private InternalHttpExecutionContext getExecutionContextForConfiguration(ReportingConfiguration configuration, String projectUrl) throws BadConfigurationException {
        ExecutionContext context = executionContextsWithConfig.get(configuration.getLocalUri());
        if (context != null)
            return context;

        // The synthetic request copies only the request line. Headers of the real request are not
        // carried over, apart from the owning-context header set next.
        HttpRequest request  = new BasicHttpRequest(getExecutionContext().getRequest().getRequestLine());
        request.setHeader("net.galbenia.jfs.owning-context", projectUrl);
        HttpResponse response  = new BasicHttpResponse(getExecutionContext().getResponse().getStatusLine());
        String componentURI = getConfigCacheService().getComponent(configuration.getLocalUri());
        context = new ExecutionContext(request, response, projectUrl, componentURI, configuration);
        executionContextsWithConfig.put(configuration.getLocalUri(), context);
        return context;
    }

    public InternalHttpExecutionContext getExecutionContextForGlobalConfiguration(ReportingConfiguration configuration, String projectUrl, String conceptUri) throws BadConfigurationException {
        // Only explicit global configurations are accepted. Local configurations and the implicit
        // global default have to go through the other overloads.
        Preconditions.checkArgument(configuration.isGlobal() && ! configuration.isGlobalDefault());
        Preconditions.checkArgument(! CharUtil.isNullOrBlank(conceptUri));

        // Resolve the local working configuration of the GC for the concept and use its context
        CoreParams cp = new CoreParams().setGlobalConfigurationUri(configuration.getGlobalUri());
        cp.setProjectContext(projectUrl).setConceptUri(conceptUri);
        IVVCService vvc = Activator.getInstance().getService(IVVCService.class);
        String localConfig = vvc.getWorkingConfiguration(cp);
        ReportingConfiguration lc = new ReportingConfiguration(localConfig);
        return getExecutionContextForConfiguration(lc, projectUrl);
    }

    // Build the links cache for ETL requests normally but allow control by user.
    private boolean buildLinksCache = true;
    private boolean noModuleContext = false;

    IProjectTypeSystemProvider typeSystemProvider = null;

    private int indexerThreshold = 1000;

    private static IIndexingHelper indexingHelper = null;

    private boolean fullLoad = false;

    /**
     * If a node holds several hasAttrDef or value entries, the last one wins. The info is stored
     * even when no node yields a title or description.
     */
    private void addDescribeNodeInfo(Map<String, DescribeResult> describeResultsMap, DescribeInfo info) {

        for (String node : info.nodes) {
            DescribeResult result = describeResultsMap.get(node);
            if (result != null) {
                String nodeName = null;
                String nodeValue = null;
                for (DescribeEntry de : result.getDescribeEntryList()) {
                    if ("hasAttrDef".equals(de.getName())) {
                        nodeName = de.getValue();
                    } else if ("value".equals(de.getName())) {
                        nodeValue = de.getValue();
                    }
                }

                // Only title and description attributes are copied. Any other attribute of the
                // node is ignored.
                if (RRMModel.title.getURI().equals(nodeName)) {
                    info.title = nodeValue;
                } else if (RRMModel.description.getURI().equals(nodeName)) {
                    info.description = nodeValue;
                }
            }
        }
        this.putDescribeInfo(info.id, info);
    }

    public PubResourceContext(IInternalDomainService viewServiceHelper, InternalHttpExecutionContext executionContext, Tracer _tracer) throws Exception {
        indexerThreshold = Config.getInstance().getIndexerWarningThreshold();
        // Never pass on any cache validation headers that apply to the domain model,
        // the resources always have to be fully described.
        this.executionContext = executionContext;
        this._tracer = _tracer;
        // This changes the caller's request object in place, so the stripped headers are gone for
        // everyone who shares it.
        HttpRequest request = this.executionContext.getRequest();
        request.removeHeaders("If-None-Match");
        request.removeHeaders("If-Modified-Since");
        final String requestPathLowerCase = request.getRequestLine().getUri().toLowerCase();
        // The pattern means "review" followed by zero or more "s", so both /publish/review and
        // /publish/reviews mark a reviews request. The path is lower-cased first, so case does not
        // matter.
        if (requestPathLowerCase.matches(".*\\/publish/reviews*.*")) {
            isReviewsRequest = true;
        }
        typeSystemProvider = Activator.getInstance().getService(IProjectTypeSystemProvider.class);
        requestScope = new RequestScope(executionContext, this);
        requestFilters  = new RequestFilters(viewServiceHelper, this);

        // A missing modifiedsince parameter becomes an empty string before conversion. An empty
        // result leaves etlMode false.
        modifiedSince = PubUtils.getInstance().convertDateToUTC(Strings.nullToEmpty(requestScope.getParamValue("modifiedsince")));

        // fullLoad is computed before etlMode and the other mode flags are set here, so
        // calculateIsFullLoad cannot rely on them.
        fullLoad = calculateIsFullLoad();

        etlMode = !CharUtil.isNullOrBlank(modifiedSince);
        String linksOnly = requestScope.getParamValue("linksonly");
        linksOnlyMode = !CharUtil.isNullOrBlank(linksOnly);

        String noLinks = requestScope.getParamValue("nolinks");

        this.noLinksMode = !CharUtil.isNullOrBlank(noLinks);

        String ptext = requestScope.getParamValue("ptext");
        this.ptext = !CharUtil.isNullOrBlank(ptext);

        String ownLinks = requestScope.getParamValue("ownLinks");
        // Only "true" in any letter case enables this. The other mode flags are switched on by any
        // non-blank value.
        considerPwnedLinks = Boolean.parseBoolean(ownLinks);

        String noCtx = requestScope.getParamValue("noctx");
        noModuleContext = !CharUtil.isNullOrBlank(noCtx);

        // The config default applies unless this is ETL. In ETL, nolinks takes precedence and
        // turns the cache off even for a full load. Otherwise a full ETL load always turns the
        // cache on.
        buildLinksCache = Activator.getInstance().getService(IConfig.class).buildLinksCacheForETL();
        if (isEtlMode() && this.noLinksMode) {
            buildLinksCache = false;
        } else if (isEtlMode() && this.isFullLoad()) {
            buildLinksCache = true;
        }


        // History Report parameters
        boolean auditHistory = !CharUtil.isNullOrBlank(requestScope.getParamValue("history"));
        // The dates are converted even when no history report is requested. They are only used
        // when the history parameter is non-blank.
        String endDate = PubUtils.getInstance().convertDateToUTC(Strings.nullToEmpty(requestScope.getParamValue("endDate")));
        String startDate = PubUtils.getInstance().convertDateToUTC(Strings.nullToEmpty(requestScope.getParamValue("startDate")));
        String[] contributorURI = requestScope.getParamValues("contributor");

        String coverpage = requestScope.getParamValue("coverpage");
        this.coverpage = Boolean.parseBoolean(coverpage);

        if(auditHistory) {
            historyInfo = new HistoryInfo(startDate, endDate, contributorURI);
        }

        embedsTitles = Boolean.valueOf( requestScope
                .getParamValue("showEmbedTitles"));
        embedMaximized = Boolean.valueOf(requestScope
                .getParamValue("maximiseEmbeds"));

        // The field is static, so every new context overwrites the helper shared by all instances.
        indexingHelper = Activator.getInstance().getService(IIndexingHelper.class);
    }

    public InternalHttpExecutionContext getExecutionContext() {
        return executionContext;
    }

    public MetaInfo getMetaInfo(String url) {
        return metaInfoMap.get(url);
    }

    private LinkTypeInfo getLinkTypeInfo(String url) {
        return linkTypeInfoMap.get(url);
    }

    /**
     * Returns null when the URL is null, when its project is unknown or CM-enabled, or when its
     * project is the request scope project. Only a resource of another project that has not opted
     * in gets that project's default configuration.
     */
    private ReportingConfiguration getConfigurationContextForResourceIfOptOutWithCache(String resourceUrl) throws BadConfigurationException {
        ReportingConfiguration resourceConfiguration = null;
        if (resourceUrl != null) {
            String projectContextUrl = getResourceProject(resourceUrl);
            if (projectContextUrl != null) {
                boolean isCMEnabled = ProjectAreaService.isCMEnabled(projectContextUrl);
                if (!isCMEnabled) {
                    String currentContextProjectUrl = getRequestScope().getProjectURL();
                    if (currentContextProjectUrl != null && projectContextUrl.equals(currentContextProjectUrl)) {
                        return null;
                    } else {
                        if (projectContextUrl != null) {
                            resourceConfiguration = this.getDefaultConfiguration(projectContextUrl);
                        }
                    }
                }
            }
        }
        return resourceConfiguration;
    }

}
