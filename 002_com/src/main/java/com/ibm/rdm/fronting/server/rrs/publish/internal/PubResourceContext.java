/*
 * Gathers, caches and formats what publish requests need about artifacts, projects, folders, tags,
 * link types, attribute definitions, links and history, all scoped to one incoming request. The
 * constructor strips conditional headers, validates the configuration parameters and fixes a
 * context ReportingConfiguration, which later calls apply to their describe, query or REST
 * parameters or resolve to a project's local configuration. Describe results pass through
 * createDescribeInfo into DescribeInfo records cached by artifact id, while startHarvesting and
 * coreHarvesting load parsed resource documents for load to return. Repository-wide links and the
 * resource ID list live in ShortLivedAutoScrubber entries shared between instances.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.RMRestClientBridge;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.history.ChangeLogSource;
import com.ibm.rdm.fronting.server.common.history.History;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.jena.core.TRS;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.DirectRequestCheck;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.derivedlinks.internal.DerivedLinksRestService;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.tags.internal.ArtifactTagger;
import com.ibm.rdm.fronting.server.services.trs.ITrackedResourceSetBaseService;
import com.ibm.rdm.fronting.server.services.trs.ITrackedResourceSetChangeLogService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.BadRequestException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Most caches below are plain HashMaps filled lazily on first lookup and kept for the life of the
 * instance. Only the two per-project attribute definition maps are read and filled inside
 * synchronized blocks, and the link cache builder is a synchronized method.
 */
public class PubResourceContext {

    /**
     * Used only for the warning logged when the GC service cannot classify a configuration URI;
     * the rest of the class logs through PublishService.logger.
     */
    private static final Log logger = LogFactory.getLog(PubResourceContext.class);
    private static final String UNUSED = "unused";

    /**
     * Page size for the repository-wide link query, which turns auto paging off and follows the
     * next-page URLs itself.
     */
    public static final int LINK_PAGE_SIZE = 100;

    /**
     * Null String value that indicates a non-snapshot query via the describe and/or query APIs
     * 
     * @deprecated
     */
    @Deprecated
    public static final String NULL_SNAPSHOT = null;

    /**
     * The incoming request's context. The constructor removes conditional headers from its
     * request, and setContextConfigurationOnly writes the chosen configuration header onto that
     * same request, so services that read the request see the same configuration as this class.
     */
    private final InternalHttpExecutionContext executionContext;

    /**
     * Holds project, folder and tag MetaInfo together, keyed by their URIs, so getMetaInfo answers
     * for all three kinds from one map.
     */
    private final Map<String, MetaInfo> metaInfoMap = new HashMap<String, MetaInfo>();
    /**
     * Link type descriptions keyed by link type URI, filled by getLinkTypeInfo when it fetches on
     * demand.
     */
    private final Map<String, LinkTypeInfo> linkTypeInfoMap = new HashMap<String, LinkTypeInfo>();
    /**
     * Artifact descriptions, keyed mostly by the last URI segment (the artifact id). Lookups that
     * receive a full front-side URL retry with that segment, and putDescribeInfo stores under
     * whatever key the caller passes.
     */
    private final Map<String, DescribeInfo> describeInfoMap = new HashMap<String, DescribeInfo>();
    private final Map<String, List<ClientLink>> derivedLinksMap = new HashMap<String, List<ClientLink>>();

    /**
     * All project areas including archived ones, loaded once by isArchivedProject and reused for
     * every later check in this context.
     */
    private List<IJAFProjectArea> allProjectAreasList = null;

    /**
     * When true, getLinkResults answers from the shared repository-wide link cache instead of
     * issuing a query for each resource.
     */
    private boolean allResources = false;
    private boolean etlMode = false;
    /**
     * Only takes effect together with etlMode; isETLLinkOnlyMode needs both flags set.
     */
    private boolean linksOnlyMode = false;
    private boolean embedsTitles = false;
    private boolean embedMaximized = false;
    private boolean considerPwnedLinks = false;
    private boolean ptext = false;
    private ReportingConfiguration contextConfiguration;
    private String contextProjectURL;
    private boolean noLinksMode = false;// links not to be included
    /**
     * Static, so one list is shared by every instance; getResourceURIs replaces it with the
     * scrubber entry for the current token whenever it is missing or reports that it needs
     * initialization.
     */
    private static SelfAwareResourcesList resourcesList = null;
    /**
     * Also static: generated lazily by getToken, and setToken on any instance changes the key
     * every instance uses to reach the resource list.
     */
    private static String token = null;
    /**
     * Suffix appended to the token to form the ShortLivedAutoScrubber key of the resource list.
     */
    private static final String RESOURCES = "-RESOURCES";
    /**
     * Attribute definitions keyed by the last segment of the definition URL. Only successful
     * lookups in getAttributeInfo are stored, so a failed one is tried again on the next call.
     */
    private final Map<String, PubAttributeDefinition> attributesCache = new HashMap<String, PubAttributeDefinition>();

    /**
     * Optional date and contributor filters that addHistory appends to the history URL; null means
     * no filters are added.
     */
    private HistoryInfo historyInfo = null;

    /**
     * Per project URL, the attribute definition details keyed by matching property URL.
     * loadMatchingAttrDefDetailsForProj fills this map and the enum map below in the same call.
     */
    private final Map<String, Map<String, MatchingAttrDefDetails>> projMatchingAttrDefDetails = new HashMap<String, Map<String, MatchingAttrDefDetails>>();
    /**
     * Per project URL, enumeration entries keyed by entry URI, used to turn a stored enum value
     * URI into its label and value.
     */
    private final Map<String, Map<String, PubAttributeTypeEnum>> projAttrTypeEnumDetails = new HashMap<String, Map<String, PubAttributeTypeEnum>>();

    /**
     * Set from the request path in the constructor. It switches describe and harvesting URLs from
     * the resources service to the reviews service and drops configuration parameters from
     * describes.
     */
    private boolean isReviewsRequest;

    /**
     * One ExecutionContext per project URL, carrying the project's default configuration when the
     * request uses the implicit GC.
     */
    private Map<String, ExecutionContext> executionContextsWithDefaultConfig = new HashMap<String, ExecutionContext>();
    /**
     * One ExecutionContext per project URL carrying the working local configuration resolved for a
     * global configuration. The key leaves out the concept URI, so the concept given on the first
     * call for a project decides what later calls for that project receive.
     */
    private Map<String, ExecutionContext> executionContextsWithGlobalConfig = new HashMap<String, ExecutionContext>();
    /**
     * Describe results of object types keyed by object type URI, so createDescribeInfo describes
     * each type once per context.
     */
    private final Map<String, DescribeResult> attrDescribesCache = new HashMap<String, DescribeResult>();

    /**
     * Filter of attribute definition IDs set through setAttributes; while it is null every custom
     * attribute is published.
     */
    private Set<String> attributesSet;
    private String[] attributesArray;

    /**
     * Parsed resource documents keyed by the last segment of the concept URI, filled by
     * startHarvesting and coreHarvesting and read by load and getCoreId.
     */
    private final Map<String, Document> loaded = Maps.newHashMap();

    /**
     * Maps each retrieved version URI back to the concept URL it was requested for.
     * startHarvesting creates a new map on each call, while coreHarvesting adds to the existing
     * one, so startHarvesting must have run first.
     */
    private HashMap<String, String> versionMap;

    /**
     * Default configuration per project URL. Only non-null results are cached, so a project
     * without a default is asked for again on every call.
     */
    private final Map<String, ReportingConfiguration> configurations = new HashMap<String, ReportingConfiguration>();

    private boolean fullLoad = false;
    /**
     * Filled by the first getAssociatedOptInProjects call and then returned for any project URL
     * argument.
     */
    private Set<String> associatedOptInProjects = null;

    /**
     * Treats the project as unknown and uses the implicit GC exactly when the context
     * configuration is the global default.
     */
    public DescribeInfo getDescribeInfo(String id, boolean fetchOnDemand) throws InvalidQuerySyntax, IOException {
        boolean shouldUseImplicitGC = getContextConfiguration().isGlobalDefault();
        return getDescribeInfo(id, fetchOnDemand, true, shouldUseImplicitGC);
    }

    /**
     * Checks the cache first by the given id and then, for a full front-side URL, by its last
     * segment, so ".../resources/ABC" finds an entry stored as "ABC". Only a miss with
     * fetchOnDemand set leads to a describe; any other miss returns null.
     */
    public DescribeInfo getDescribeInfo(String id, boolean fetchOnDemand, boolean projectIsUnknown, boolean shouldUseImplicitGC) throws InvalidQuerySyntax,
            IOException {
        DescribeInfo info = describeInfoMap.get(id);
        if (info == null && id.startsWith(Config.getInstance().getRDMFrontSideURL())) {
            // Copy doesn't exist in map with full URL so try just the artifact GUID
            String idPart = id.replaceFirst(".*/", "");
            info = describeInfoMap.get(idPart);
        }

        if (info == null) {
            if (fetchOnDemand) {

                // A bare id loses any "@..." suffix before it is appended to the resources path,
                // so "ABC@2" becomes the front-side URL ending in "/resources/ABC"; a full
                // front-side URL is used unchanged.
                String uri = id.startsWith(Config.getInstance().getRDMFrontSideURL()) ? id : Config.getInstance().getRDMFrontSideURL() + "/resources/"
                        + id.replaceAll("@.*", "");
                // Starts from the request's query parameters with the project and context
                // configuration already applied by getDescribeParams.
                QueryParams dparams = getDescribeParams(null);

                // With no known project, the configuration and project taken over from the request
                // are cleared so the describe is not scoped to a project the artifact may not
                // belong to.
                if (projectIsUnknown) {
                    dparams.setConfigurationUri(null);
                    dparams.setProjectContext(null);
                }

                if (shouldUseImplicitGC) { // Using the implicit GC, use the implicit GC URI.
                    dparams.setConfigurationUri(null); // Do not set a value for this parameter, the DEFAULT GC is always implicit.
                    dparams.setGlobalConfigurationUri("http://DEFAULT.GC"); // Set the global configuration to the implicit GC URI.
                } else {
                    // A GC without a local configuration: the VVC service maps the concept URI to
                    // its working local configuration so the describe runs against a concrete one.
                    if (dparams.getConfigurationUri() == null && dparams.getGlobalConfigurationUri() != null) {
                        // This request is using a GCC that is not the implicit GC, but no Local configuration
                        // is set for the request. Find a Local configuration that maps to the given resource id.
                        MappingParameters p = dparams.init(new MappingParameters());
                        p.setConceptUri(uri);

                        IVVCService vvc = Activator.getInstance().getService(IVVCService.class);
                        String localConfig = vvc.getWorkingConfiguration(p);

                        dparams.setConfigurationUri(localConfig);
                    }
                }

                // Describes the single URI with its nodes. createDescribeInfo receives a null
                // context URL, so it reads the project from the result, and it returns null when
                // the URI was not described or is filtered out.
                Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describeWithNodes(Arrays.asList(new String[] { uri }), NULL_SNAPSHOT,
                        dparams).getDescribeResultMap();
                info = createDescribeInfo(uri, null /* fetchOnDemand, meaning projectContext is unknown! */, describeResultsMap, shouldUseImplicitGC);
            }

        }

        return info;
    }

    /**
     * Same cache lookup as the other fetching overload, but a non-null contextUrl scopes the
     * describe to that project and keeps the context configuration as getDescribeParams applies
     * it, without the implicit GC or working configuration rewrites. A null contextUrl falls back
     * to the two-argument overload.
     */
    public DescribeInfo getDescribeInfo(String id, String contextUrl, boolean fetchOnDemand, boolean useImplicitGC) throws InvalidQuerySyntax, IOException {
        if (contextUrl == null) {
            return getDescribeInfo(id, fetchOnDemand);
        }
        DescribeInfo info = describeInfoMap.get(id);
        if (info == null && id.startsWith(Config.getInstance().getRDMFrontSideURL())) {
            // Copy doesn't exist in map with full URL so try just the artifact GUID
            String idPart = id.replaceFirst(".*/", "");
            info = describeInfoMap.get(idPart);
        }

        if (info == null) {
            if (fetchOnDemand) {

                String uri = id.startsWith(Config.getInstance().getRDMFrontSideURL()) ? id : Config.getInstance().getRDMFrontSideURL() + "/resources/"
                        + id.replaceAll("@.*", "");
                Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describeWithNodes(Arrays.asList(new String[] { uri }), NULL_SNAPSHOT,
                        getDescribeParams(contextUrl)).getDescribeResultMap();
                info = createDescribeInfo(uri, contextUrl, describeResultsMap, useImplicitGC);
            }
        }

        return info;
    }

    /**
     * Returns the live cache, so a caller that changes it changes what later lookups in this
     * context see.
     */
    public Map<String, DescribeInfo> getdescribeInfoMap() {
        return describeInfoMap;
    }

    /**
     * Loads the project's attribute definitions on first use while holding this map's lock. The
     * load fills both per-project maps, so the second get returns the new map, which is empty
     * rather than null when the project has no definitions.
     */
    private Map<String, PubAttributeTypeEnum> getAttrTypeEnumDetails(String projUrl) {
        Map<String, PubAttributeTypeEnum> projAttrTypeEnums = null;
        synchronized (projAttrTypeEnumDetails) {
            projAttrTypeEnums = projAttrTypeEnumDetails.get(projUrl);
            if (projAttrTypeEnums == null) {
                loadMatchingAttrDefDetailsForProj(projUrl);
            }

            projAttrTypeEnums = projAttrTypeEnumDetails.get(projUrl);
        }

        return projAttrTypeEnums;
    }

    /**
     * Same lazy load as getAttrTypeEnumDetails, guarded by this map's lock instead; either getter
     * triggers the one query that fills both maps.
     */
    private Map<String, MatchingAttrDefDetails> getMatchingAttrDefDetails(String projUrl) {
        Map<String, MatchingAttrDefDetails> matchingAttrs = null;
        synchronized (projMatchingAttrDefDetails) {
            matchingAttrs = projMatchingAttrDefDetails.get(projUrl);
            if (matchingAttrs == null) {
                loadMatchingAttrDefDetailsForProj(projUrl);
            }

            matchingAttrs = projMatchingAttrDefDetails.get(projUrl);
        }

        return matchingAttrs;
    }

    /**
     * Runs one ARQ query for every attribute definition in the project's resource context and
     * splits the rows into definition details and enumeration entries. Enum entries are an
     * OPTIONAL join, so a definition with three entries yields three rows; ORDER BY keeps rows of
     * the same matching property together.
     */
    private void loadMatchingAttrDefDetailsForProj(String projUrl) {
        Map<String, MatchingAttrDefDetails> matchingAttrs = new HashMap<String, MatchingAttrDefDetails>();
        Map<String, PubAttributeTypeEnum> projAttrTypeEnums = new HashMap<String, PubAttributeTypeEnum>();
        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("PREFIX rdf:<" + XmlNamespaces.Rdf.getURL() + ">\n");
        queryBuilder.append("PREFIX jazz:<" + XmlNamespaces.Jfs.getURL() + ">\n");
        queryBuilder.append("PREFIX xsd:<" + XmlNamespaces.Xsd.getURL() + ">\n");
        queryBuilder.append("PREFIX dc:<" + XmlNamespaces.DcTerms.getURL() + ">\n");
        queryBuilder.append("PREFIX rm:<" + XmlNamespaces.RRS30.getURL() + ">\n");
        queryBuilder.append("PREFIX owl:<" + XmlNamespaces.OWL.getURL() + ">\n");
        queryBuilder.append("PREFIX rmattruris:<" + XmlNamespaces.RMAttrUris.getURL() + ">\n");

        queryBuilder
                .append("SELECT  ?matchPropUrl ?attrDef ?attrDefTitle ?value ?isMultiValued ?enumValue ?valueType ?enumUrl ?enumLabel ?rangeUrl WHERE {\n");
        queryBuilder.append(" ?attrDef rdf:type rm:AttributeDefinition . \n");
        queryBuilder.append(" ?attrDef jazz:resourceContext <" + projUrl + ">. \n");

        queryBuilder.append("?attrDef rm:matchingProperty ?matchPropUrl. \n");
        queryBuilder.append("?attrDef dc:title ?attrDefTitle. \n");
        queryBuilder.append("?attrDef rm:range ?rangeUrl. \n");
        queryBuilder.append("OPTIONAL { ?attrDef rm:multiValued ?isMultiValued }\n");
        queryBuilder.append("OPTIONAL { ?rangeUrl rm:valueType  ?valueType }\n");

        queryBuilder
                .append("OPTIONAL { ?rangeUrl rm:enumEntries ?enumEntries. ?enumEntries ?enum ?enumUrl . ?enumUrl dc:title ?enumLabel. ?enumUrl rdf:value ?enumValue }\n");

        queryBuilder.append(" } \n");
        queryBuilder.append(" ORDER BY ?matchPropUrl \n");

        String queryString = queryBuilder.toString();
        InternalHttpExecutionContext context = getExecutionContext();
        IQueryService queryService = Activator.getInstance().getService(IQueryService.class);
        QueryParams params = context.getQueryParams().init(new QueryParams());
        params.setSyntax("ARQ").setProjectContext(projUrl);
        params.setSize(-1);
        params.setPreauthorizedUser();

        // The context configuration decides which version of the type definitions is read, so they
        // match the configuration being published.
        getContextConfiguration().apply(params);

        IServiceResponse queryResponse = queryService.query(params.setQuery(queryString));

        QueryResults queryResults = (QueryResults) queryResponse.getAdapter(QueryResults.class);

        // When nothing comes back, the empty maps are still stored at the end, so the project is
        // not queried again.
        if (queryResults != null && queryResults.getResults().size() > 0) {
            List<Result> results = queryResults.getResults();

            for (Result res : results) {
                String matchingPropUrl = res.getBindingByName("matchPropUrl").getUri();
                // Keeps only matching properties in the RM attribute URI namespace or starting
                // with the well-known Identifier definition URI; other rows are skipped before
                // their enum entries are read.
                if (!matchingPropUrl.startsWith(XmlNamespaces.RMAttrUris.getURL())
                        && !matchingPropUrl.startsWith(RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI()))
                    continue;
                // The first kept row for a matching property creates its details; later rows for
                // the same property only add enum entries, so isEnum reflects whether that first
                // row had an enum binding.
                if (!matchingAttrs.containsKey(matchingPropUrl)) {
                    String attrDefUrl = res.getBindingByName("attrDef").getUri();
                    String attrDefTitle = res.getBindingByName("attrDefTitle").getLiteral().getContent();

                    Binding valueTypeBinding = res.getBindingByName("valueType");

                    // used to be missing at times. So if it is missing , continue.
                    if (valueTypeBinding == null) {
                        // This skips the whole row, enum entries included, and leaves the property
                        // unregistered, so a later row for the same property can still create its
                        // details.
                        continue;
                    }

                    String valueType = valueTypeBinding.getUri();

                    String type = res.getBindingByName("rangeUrl").getUri();
                    Binding isMultiValuedBinding = res.getBindingByName("isMultiValued");
                    boolean isMultiValued = false;
                    boolean isEnum = false;

                    if (isMultiValuedBinding != null) {
                        // Boolean's string constructor yields true only for "true" in any letter
                        // case, so any other literal counts as single-valued.
                        isMultiValued = new Boolean(isMultiValuedBinding.getLiteral().getContent()).booleanValue();
                    }

                    Binding enumUrl = res.getBindingByName("enumUrl");
                    if (enumUrl != null) {
                        isEnum = true;
                    }

                    MatchingAttrDefDetails attrDef = new MatchingAttrDefDetails(attrDefTitle, attrDefUrl, type, valueType, isMultiValued, isEnum);

                    matchingAttrs.put(matchingPropUrl, attrDef);
                }
                Binding enumUrl = res.getBindingByName("enumUrl");
                Binding enumLabel = res.getBindingByName("enumLabel");
                Binding enumValue = res.getBindingByName("enumValue");

                // Enum entries are keyed by entry URI across every definition of the project, so
                // addCustomAttrs can look up a stored value URI directly; a row without a label
                // adds no entry.
                if (enumUrl != null && enumLabel != null) {
                    PubAttributeTypeEnum attrType = new PubAttributeTypeEnum(enumUrl.getUri(), enumLabel.getLiteral().getContent(), enumValue.getLiteral()
                            .getContent());
                    projAttrTypeEnums.put(enumUrl.getUri(), attrType);
                }
            }
        }
        // Both maps are stored even when empty; the callers hold the lock of one of the two maps
        // while this runs.
        projMatchingAttrDefDetails.put(projUrl, matchingAttrs);
        projAttrTypeEnumDetails.put(projUrl, projAttrTypeEnums);
    }

    /**
     * Retrieve DescribeInfo instance from local store. Return null if it does not exist locally.
     * 
     * @see getDescribeInfo( String, boolean ) for retrieval with query fetching capability
     */
    public DescribeInfo getDescribeInfo(String id) {
        // Unlike the fetching overloads, no last-segment retry is made, so the key must match the
        // one used when the entry was stored.
        return describeInfoMap.get(id);
    }

    /**
     * Put DescribeInfo instance into local store.
     */
    public void putDescribeInfo(String id, DescribeInfo info) {
        describeInfoMap.put(id, info);
    }

    /**
     * Describes, in one batch, only the ids not cached yet and returns the whole describeInfoMap,
     * not just the requested entries. Inputs come in three shapes: a bare id like "ABC" is
     * described as the prefixed front-side URL and checked in the cache as "ABC"; a prefixed URL
     * is checked by the part after the prefix; any other URI containing ":/" is described and
     * checked as given.
     */
    public Map<String, DescribeInfo> describe(Collection<String> toDescribe) throws Exception {
        if (toDescribe == null || toDescribe.isEmpty()) {
            return Collections.emptyMap();
        }

        String context = "/resources/";
        boolean requestForReviews = false;
        if (isReviewsRequest()) {
            context = "/reviews/";
            requestForReviews = true;
        }

        String resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + context;

        Set<String> toDescribeCopy = new HashSet<String>();

        for (String d : toDescribe) {
            // handle null values in the collection
            if (d == null)
                continue;

            String td = d;
            DescribeInfo info = null;

            if (!d.startsWith(resourcesPrefix) && d.indexOf(":/") == -1) {
                td = resourcesPrefix + d;
                info = describeInfoMap.get(d);
            } else if (d.startsWith(resourcesPrefix)) {
                info = describeInfoMap.get(d.substring(resourcesPrefix.length()));
            } else {
                info = describeInfoMap.get(d);
            }

            // The set merges inputs that map to the same URL, so each artifact is described once.
            if (info == null) {
                toDescribeCopy.add(td);
            }
        }

        // Stays empty when every id was cached, so no describe is issued and only describeBindings
        // runs over the existing cache.
        Map<String, DescribeResult> describeResultsMap = Collections.<String, DescribeResult> emptyMap();
        QueryParams describeParams = getDescribeParams(null);
        // For review requests, ensure that any default configurations are not included in service requests
        if (requestForReviews) {
            describeParams.setConfigurationUri(null);
            describeParams.setGlobalConfigurationUri(null);
        }

        if (!toDescribeCopy.isEmpty()) {
            describeResultsMap = QueryServiceUtil.describeWithNodes(toDescribeCopy, NULL_SNAPSHOT, describeParams).getDescribeResultMap();
        }

        // Iterates over every described URI, nodes included; entries for which createDescribeInfo
        // returns null are skipped. The artifact's node values are gathered so addDescribeNodeInfo
        // can take title and description from attribute nodes.
        for (Map.Entry<String, DescribeResult> entry : describeResultsMap.entrySet()) {
            DescribeInfo info = createDescribeInfo(entry.getKey(), null, describeResultsMap, false);
            if (info != null) {
                for (DescribeEntry de : entry.getValue().getDescribeEntryList()) {
                    if (DescribeEntry.BINDING_TYPE.NODE.equals(de.getBindingType())) {
                        info.nodes.add(de.getValue());
                    }
                }
                addDescribeNodeInfo(describeResultsMap, info);
                // Stored again under info.id after the node pass, replacing the entry
                // createDescribeInfo already stored.
                describeInfoMap.put(info.id, info);
            }
        }
        // Binding details are filled only after all new entries are in the map, since
        // BindingInfoLoader works on the whole cache.
        describeBindings(describeInfoMap);
        return describeInfoMap;
    }

    /**
     * Builds describe parameters from the request's query parameters with configuration and
     * project cleared, then sets the project from the argument, the execution context or
     * contextProjectURL, in that order. The context configuration is applied when set; otherwise
     * the default configuration of the chosen project is applied.
     */
    public QueryParams getDescribeParams(String contextURL) {
        QueryParams describeParams = (QueryParams) getExecutionContext().getQueryParams().copy(new QueryParams());

        clearContextInfo(describeParams);

        String context = contextURL;
        if (context == null) {
            context = getExecutionContext().getProjectContext();
        }
        if (context == null) {
            context = getContextProjectUrl();
        }
        if (context != null) {
            describeParams.setProjectContext(context);
        }

        ReportingConfiguration configuration = getContextConfiguration();
        if (configuration == null) {
            configuration = getDefaultConfiguration(context);
        }
        configuration.apply(describeParams);
        return describeParams;
    }

    /**
     * Null-safe; clears all three scoping values so parameters taken from the request do not carry
     * the request's project or configuration into the describe.
     */
    private void clearContextInfo(CoreParams params) {
        if (params == null)
            return;
        params.setConfigurationUri(null);
        params.setGlobalConfigurationUri(null);
        params.setProjectContext(null);
    }

    private void describeBindings(Map<String, DescribeInfo> results) {

        // The loader receives this context so it can call back into the caches and describe
        // methods here.
        BindingInfoLoader bLoader = new BindingInfoLoader(this);

        bLoader.updateInfo(results);
    }

    /**
     * Builds and caches, per project, an execution context whose request has the owning-context
     * header naming the project and whose response copies the original status line. An implicit
     * global default configuration is replaced by the project's default configuration; any other
     * context configuration is kept as it is.
     */
    public InternalHttpExecutionContext getExecutionContextForDefaultConfiguration(String projectUrl) {
        ExecutionContext context = executionContextsWithDefaultConfig.get(projectUrl);

        if (context != null) {
            return context;
        }

        // A new request built from the request line alone starts without the original request's
        // headers, so only the header set below is present.
        HttpRequest request = new BasicHttpRequest(getExecutionContext().getRequest().getRequestLine());
        request.setHeader("net.galbenia.jfs.owning-context", projectUrl);
        BasicHttpResponse response = new BasicHttpResponse(getExecutionContext().getResponse().getStatusLine());

        ReportingConfiguration configuration = getContextConfiguration();
        if (configuration.isGlobalDefault()) {
            configuration = getDefaultConfiguration(projectUrl);
        }

        context = new ExecutionContext(request, response, projectUrl, configuration);

        executionContextsWithDefaultConfig.put(projectUrl, context);

        return context;
    }

    /**
     * Like the default-configuration variant, but a global context configuration is turned into
     * the working local configuration that the VVC service resolves for the concept in the
     * project; a local context configuration is used unchanged.
     */
    public InternalHttpExecutionContext getExecutionContextForGlobalConfiguration(String conceptUri, String projectUrl) {
        ExecutionContext context = executionContextsWithGlobalConfig.get(projectUrl);

        if (context != null) {
            return context;
        }

        HttpRequest request = new BasicHttpRequest(getExecutionContext().getRequest().getRequestLine());
        request.setHeader("net.galbenia.jfs.owning-context", projectUrl);
        BasicHttpResponse response = new BasicHttpResponse(getExecutionContext().getResponse().getStatusLine());

        ReportingConfiguration configuration = getContextConfiguration();
        if (configuration.isGlobal()) {
            CoreParams cp = new CoreParams().setGlobalConfigurationUri(configuration.getGlobalUri());
            cp.setProjectContext(projectUrl).setConceptUri(conceptUri);
            IVVCService vvc = Activator.getInstance().getService(IVVCService.class);
            String localConfig = vvc.getWorkingConfiguration(cp);

            configuration = new ReportingConfiguration(localConfig);
        }

        context = new ExecutionContext(request, response, projectUrl, configuration);

        executionContextsWithGlobalConfig.put(projectUrl, context);

        return context;
    }

    /**
     * Uses contextProjectURL, which stays null when the request carried no project context.
     */
    public InternalHttpExecutionContext getExecutionContextForDefaultConfiguration() {
        return getExecutionContextForDefaultConfiguration(getContextProjectUrl());
    }

    /**
     * Each node of a described artifact carries an attribute definition (hasAttrDef) and a value.
     * Nodes whose definition is the RRM title or description override info.title or
     * info.description, and when several match, the last one read wins. Nodes absent from the
     * result map are skipped.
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
                    } else {
                        if ("value".equals(de.getName())) {
                            nodeValue = de.getValue();
                        }
                    }
                }

                if (RRMModel.title.getURI().equals(nodeName)) {
                    info.title = nodeValue;
                } else {
                    if (RRMModel.description.getURI().equals(nodeName)) {
                        info.description = nodeValue;
                    }
                }

            }
        }
        putDescribeInfo(info.id, info);
    }

    /**
     * Parameters are validated before any of them is used, and the configuration is then chosen
     * with snapshotId taking precedence over baselineURI, which takes precedence over the GC and
     * LC parameters.
     */
    public PubResourceContext(InternalHttpExecutionContext executionContext) throws Exception {
        super();
        this.executionContext = executionContext;
        HttpRequest request = this.executionContext.getRequest();
        // remove these before describes happen to force an update
        request.removeHeaders("If-None-Match");
        request.removeHeaders("If-Modified-Since");

        String requestPathLowerCase = request.getRequestLine().getUri().toLowerCase();

        // The lower-cased path must contain "/publish/review" followed by any number of "s", so
        // both "/publish/review" and "/publish/reviews" paths mark a reviews request.
        if (requestPathLowerCase.matches(".*\\/publish/reviews*.*")) {
            isReviewsRequest = true;
        }

        validateConfigurationParameters(request, "snapshotId", "baselineURI", "vvc.configuration");
        if (!setContextConfiguration(request, "snapshotId")) { // Check if there is a snapshotId request parameter
            if (!setContextConfiguration(request, "baselineURI")) { // Check if there is a baselineURI request parameter
                // setGCconfiguration returns false only for an explicit, non-implicit global
                // configuration; that GC then stays the context configuration and no local
                // configuration is looked for.
                if (setGCconfiguration(request)) {
                    setLCConfiguration(request);
                }
            }
        }
        // With neither a usable GC nor LC set, falls back to the implicit GC marked global, so
        // getContextConfiguration returns a non-null value once the constructor has finished.
        if (!hasGC() && !hasLC()) {
            setContextConfigurationOnly(new ReportingConfiguration("http://DEFAULT.GC", true));
        }

        // Only a non-blank project context from the request becomes contextProjectURL; otherwise
        // it stays null until set later.
        if (!CharUtil.isNullOrBlank(executionContext.getProjectContext())) {
            contextProjectURL = executionContext.getProjectContext();
        }
    }

    /**
     * Rejects configuration parameters that are unknown or that contradict each other before the
     * constructor picks one. The GC value must be a global configuration per the GC service or,
     * failing that, a known local configuration; the vvc.configuration value, or the context's
     * configuration, must be a known local configuration unless it is the implicit GC URI.
     * snapshotId, baselineURI and that value must then agree where present; snapshotId A with
     * baselineURI B throws BadRequestException.
     */
    private void validateConfigurationParameters(HttpRequest request, String snapshotId, String baselineURI, String vvcConfiguration) throws BadRequestException,
            BadConfigurationException {

        String config;
        String gc = executionContext.getGlobalConfiguration();

        boolean lcSet = false;

        if (!CharUtil.isNullOrBlank(gc)) {
            // Verify that gc is a valid one
            IGlobalConfigurationService gcService = Activator.getInstance().getService(IGlobalConfigurationService.class);
            Optional<Boolean> isGC = gcService.isGlobalConfigationUri(gc);
            // An absent answer, when the GC service cannot decide, is treated like a negative one,
            // so the value must then pass the local configuration check.
            if ((!isGC.isPresent()) || (isGC.isPresent() && !isGC.get())) {

                IConfigurationCacheService iConfigurationCacheService = Activator.getInstance().getService(IConfigurationCacheService.class);
                if (!iConfigurationCacheService.isLocalConfiguration(gc)) {
                    throw new BadConfigurationException(NLS.bind(RRSNLS.<PublishMessages> getNLS(PublishMessages.class).RRDG_Bad_GConfiguration, gc));
                }
            }
        }

        config = null;

        if (!lcSet) {
            config = RequestUtils.getFirstParameterValue(request, vvcConfiguration);
            if (CharUtil.isNullOrBlank(config)) {
                config = executionContext.getConfiguration();
            }

            if (!CharUtil.isNullOrBlank(config) && !("http://DEFAULT.GC".equals(config))) {
                // Verify that we don't have a local configuration that is not valid
                IConfigurationCacheService iConfigurationCacheService = Activator.getInstance().getService(IConfigurationCacheService.class);
                if (!iConfigurationCacheService.isLocalConfiguration(config)) {
                    throw new BadConfigurationException(NLS.bind(RRSNLS.<PublishMessages> getNLS(PublishMessages.class).RRDG_Bad_Configuration, config));
                }
            }
        }

        // Then get the id from the id parameter
        String id = RequestUtils.getFirstParameterValue(request, snapshotId);
        String uri = RequestUtils.getFirstParameterValue(request, baselineURI);
        String errorMessage = "The %s parameter value must match the %s parameter value!";

        if (id != null) {
            // if there is more then one parameter defined, they must all be the same
            if ((uri != null) && (!id.equals(uri)))
                throw new BadRequestException(String.format(errorMessage, snapshotId, baselineURI));
            if ((config != null) && (!id.equals(config)))
                throw new BadRequestException(String.format(errorMessage, snapshotId, vvcConfiguration));
            if (gc != null) {
                if (lcSet) {
                    if (!id.equals(gc))
                        throw new BadRequestException(String.format(errorMessage, snapshotId, "Configuration-Context"));
                }
            }
        }

        if (config != null) {
            if ((uri != null) && (!config.equals(uri)))
                throw new BadRequestException(String.format(errorMessage, vvcConfiguration, baselineURI));
        }

        if (uri != null) {
            if (gc != null) {
                if (lcSet) {
                    if (!uri.equals(gc))
                        throw new BadRequestException(String.format(errorMessage, baselineURI, "Configuration-Context"));
                }
            }
        }
    }

    /**
     * Returns false for an absent or blank parameter and leaves the configuration unchanged, so
     * the caller moves on to the next source.
     */
    private boolean setContextConfiguration(HttpRequest request, String parameterName) throws BadRequestException {
        String uri = RequestUtils.getFirstParameterValue(request, parameterName);
        if (CharUtil.isNullOrBlank(uri)) {
            return false;
        }

        setContextConfigurationOnly(new ReportingConfiguration(uri));
        return true;
    }

    /**
     * Takes the local configuration from oslc_config.context unless that is blank or just repeats
     * the current global configuration URI, then from vvc.configuration, then from the execution
     * context. No value leaves the configuration as it is; a value that is not a known local
     * configuration raises BadConfigurationException.
     */
    private void setLCConfiguration(HttpRequest request) throws BadRequestException, BadConfigurationException {
        String uri = RequestUtils.getFirstParameterValue(request, "oslc_config.context");
        ReportingConfiguration current = getContextConfiguration();
        if (CharUtil.isNullOrBlank(uri) || (current != null && current.isGlobal() && uri.equals(current.getUri()))) {
            uri = RequestUtils.getFirstParameterValue(request, "vvc.configuration");
        }
        if (CharUtil.isNullOrBlank(uri)) {
            uri = getExecutionContext().getConfiguration();
        }

        if (CharUtil.isNullOrBlank(uri)) {
            // No local configuration
            return;
        }

        IConfigurationCacheService iConfigurationCacheService = Activator.getInstance().getService(IConfigurationCacheService.class);
        if (!iConfigurationCacheService.isLocalConfiguration(uri)) {
            throw new BadConfigurationException(NLS.bind(RRSNLS.<PublishMessages> getNLS(PublishMessages.class).RRDG_Bad_GConfiguration, uri));
        }

        setContextConfigurationOnly(new ReportingConfiguration(uri));
    }

    /**
     * Looks for a configuration in oslc_config.context, then the Configuration-Context parameter,
     * then the execution context's global configuration. The result tells the constructor whether
     * to look for a local one: true when none was found, when the URI is not global (it is stored
     * flagged non-global), or when the GC service cannot answer; for a global URI, true only if it
     * is the implicit GC.
     */
    private boolean setGCconfiguration(HttpRequest request) throws BadRequestException {

        String uri = RequestUtils.getFirstParameterValue(request, "oslc_config.context");
        if (CharUtil.isNullOrBlank(uri)) {
            uri = RequestUtils.getFirstParameterValue(request, "Configuration-Context");
        }
        if (CharUtil.isNullOrBlank(uri)) {
            uri = executionContext.getGlobalConfiguration();
        }

        if (CharUtil.isNullOrBlank(uri)) {
            // No GC defined, setting local
            return true;
        }

        IGlobalConfigurationService gcService = Activator.getInstance().getService(IGlobalConfigurationService.class);
        Optional<Boolean> isGlobal = gcService.isGlobalConfigationUri(uri);
        if (isGlobal.isPresent()) {
            setContextConfigurationOnly(new ReportingConfiguration(uri, isGlobal.get()));
            if (isGlobal.get()) {
                return gcService.isImplicitGlobalConfigurationUri(uri);
            }
        } else {
            String msg = String.format(
                    "The URI <%s> does not represent the implicit GC but the GC Application is not available to check if it is a GC URI.", uri);
            logger.warn(msg);
        }
        return true;
    }

    /**
     * True only for a set configuration with a non-blank URI flagged global; the implicit GC
     * fallback counts as a GC here.
     */
    public boolean hasGC() {
        ReportingConfiguration configuration = getContextConfiguration();
        if ((configuration != null) && (!CharUtil.isNullOrBlank(configuration.getUri())) && configuration.isGlobal()) {
            return true;
        }
        return false;
    }

    /**
     * True only for a set configuration with a non-blank URI that ReportingConfiguration reports
     * as local.
     */
    public boolean hasLC() {
        ReportingConfiguration configuration = getContextConfiguration();
        if ((configuration != null) && (!CharUtil.isNullOrBlank(configuration.getUri())) && configuration.isLocal()) {
            return true;
        }
        return false;
    }

    public InternalHttpExecutionContext getExecutionContext() {
        return executionContext;
    }

    public MetaInfo getMetaInfo(String url) {
        return metaInfoMap.get(url);
    }

    /**
     * Cache-only lookup; the public overloads below fetch on a miss.
     */
    private LinkTypeInfo getLinkTypeInfo(String url) {
        return linkTypeInfoMap.get(url);
    }

    /**
     * Turns one describe result into a DescribeInfo and caches it under its id. Returns null when
     * the URI has no result, when a non-binding lacks a dcterms format, or when a binding points
     * to an artifact that cannot be described. Any other failure after the configuration is chosen
     * is logged, and the partly filled info is still cached and returned.
     */
    private DescribeInfo createDescribeInfo(String uri, String contextUrl, Map<String, DescribeResult> describeResultsMap, boolean shouldUseImplicitGC) {
        DescribeResult r = describeResultsMap.get(uri);
        if (r == null) {
            return null;
        }

        DescribeEntry projectURL = r.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(), XmlNamespaces.Jfs.getURL());

        // Computed before contextUrl is filled in below, so it records whether the caller supplied
        // a project.
        boolean projectIsUnknown = CharUtil.isNullOrBlank(contextUrl);
        // Project resolution: the caller's context wins, then the resource context in the describe
        // result, then a separate project lookup by URI.
        if (contextUrl == null) {
            if (projectURL == null) {
                contextUrl = getResourceProject(uri);
            } else {
                contextUrl = projectURL.getValue();
            }
        }
        DescribeInfo info = new DescribeInfo(contextUrl);

        // With the implicit GC the project's default configuration is used; with an unknown
        // project a local context configuration becomes the resource project's default while a
        // global one is kept; with a known project the context configuration is used as is.
        if (shouldUseImplicitGC) {
            info.configuration = getDefaultConfiguration(contextUrl);
        } else if (projectIsUnknown) {
            // A local context configuration is replaced by the default configuration of the resource's project.
            info.configuration = getContextConfiguration();
            if (info.configuration.isLocal()) {
                info.configuration = getDefaultConfiguration(contextUrl);
            }
        } else {
            info.configuration = getContextConfiguration();
        }

        // fetch object type
        DescribeEntry module = null;

        try {
            DescribeEntry type = r.getFirstDescribeEntryNS("type", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            if (type != null) {
                info.type = type.getValue();
            }
            boolean isBinding = false;
            boolean hasBoundArtifact = false;
            module = r.getFirstDescribeEntryNS("module", XmlNamespaces.RRS30.getURL());
            // An rm:module entry on a resource whose type is not the view type marks it as a
            // binding; a binding with an rm:boundArtifact entry records that target in its module
            // context.
            if (module != null & !View.VIEW_TYPE.equals(info.type)) { // module attribute but not a view
                isBinding = true;
                DescribeEntry bound = r.getFirstDescribeEntryNS("boundArtifact", XmlNamespaces.RRS30.getURL());
                if (bound != null) {
                    info.getModuleContext().boundUri = bound.getValue();
                    hasBoundArtifact = true;
                }
            }

            // filter anchors
            if (!isBinding) {
                DescribeEntry e = r.getFirstDescribeEntryNS("format", "http://purl.org/dc/terms/");
                if (e == null) {
                    // not an anchor
                    return null;
                }
            } else {
                // An inline view does not have a boundArtifact, so only go
                // down this path if the binding actually has a bound artifact
                if (hasBoundArtifact) {
                    // The bound artifact is described by its id, fetching on demand, and copied,
                    // so the binding gets the artifact's title, attributes and other fields while
                    // keeping its own bound URI, type and the context configuration; the cached
                    // artifact entry itself is left untouched.
                    DescribeInfo boundInfo = getDescribeInfo(info.getModuleContext().boundUri.replaceFirst(".*/", ""), true);
                    if (boundInfo == null) {
                        // we've got a binding to a dangling artifact
                        return null;
                    }

                    DescribeInfo bindingTemplate = DescribeInfoFactory.copy(boundInfo);

                    // Update the echoed binding info with actual binding info
                    bindingTemplate.getModuleContext().boundUri = info.getModuleContext().boundUri;
                    bindingTemplate.type = info.type;
                    bindingTemplate.configuration = getContextConfiguration();
                    info = bindingTemplate;
                }
            }
            // The id is the last URI segment, so ".../resources/ABC" is cached as "ABC" whatever
            // the prefix.
            info.id = uri.replaceFirst(".*/", "");
            info.uri = uri;

            // Get the wrapped resource URI, if present
            DescribeEntry wrappedResourceURI = r.getFirstDescribeEntryNS(RRMWrapperResource.wrappedResourceURI.getLocalName(), XmlNamespaces.RRS30.getURL());
            if (wrappedResourceURI != null) {
                info.wrappedResourceURI = wrappedResourceURI.getValue();
            }

            // Get the wrapped resource revision URI, if present
            DescribeEntry wrappedResourceRevisionURI = r.getFirstDescribeEntryNS(RRMWrapperResource.wrappedResourceRevisionURI.getLocalName(),
                    XmlNamespaces.RRS30.getURL());
            if (wrappedResourceRevisionURI != null) {
                info.wrappedResourceRevisionURI = wrappedResourceRevisionURI.getValue();
            }

            if (module != null) {
                info.getModuleContext().moduleUri = module.getValue();
            }

            // Bindings are typed Binding; otherwise an rm:structure entry makes the resource a
            // Module, and anything else is Core.
            if (isBinding) {
                info.infoType = InfoType.Binding;
            } else {
                DescribeEntry struct = r.getFirstDescribeEntryNS("structure", XmlNamespaces.RRS30.getURL());
                if (struct != null) {
                    info.infoType = InfoType.Module;
                } else {
                    info.infoType = InfoType.Core;
                }
            }

            // In link-only ETL mode the block below, with eTag, project, folder, dates, creator
            // and tags, is skipped.
            if (!isETLLinkOnlyMode()) {

                // A binding that already took an eTag from its bound artifact keeps it; otherwise
                // the resource's own etag is read and stored with every double quote removed.
                if (!(isBinding && !CharUtil.isNullOrBlank(info.eTag))) {
                    DescribeEntry dEntry = r.getFirstDescribeEntryNS("etag", "http://galbenia.net/xmlns/foundation/1.0/");
                    if (dEntry != null && !CharUtil.isNullOrBlank(dEntry.getValue())) {
                        info.eTag = dEntry.getValue();
                        info.eTag = info.eTag.replaceAll("\"", "");
                    }
                }

                // The project area ID is the last segment of the resource context URI; a URI that
                // cannot be parsed leaves an empty ID.
                info.projectArea = r.getFirstDescribeEntry("resourceContext").getValue();
                info.projectAreaId = null;
                try {
                    info.projectAreaId = URIUtil.parse(info.projectArea).toLastSegment();
                } catch (Exception e) {
                    // This should never happen
                    info.projectAreaId = "";
                }

                DescribeEntry e = r.getFirstDescribeEntryNS("parent", "http://com.ibm.rdm/navigation#");
                info.parentFolder = e == null ? null : e.getValue();

                e = r.getFirstDescribeEntryNS("created", "http://purl.org/dc/terms/");
                if (e != null) {
                    // convertDateToLocale reformats the date; a parse failure jumps to the outer
                    // catch and leaves the fields after it unset.
                    info.created = PubUtils.getInstance().convertDateToLocale(e.getValue());
                }

                e = r.getFirstDescribeEntryNS("modified", "http://purl.org/dc/terms/");
                if (e != null) {
                    info.modified = PubUtils.getInstance().convertDateToLocale(e.getValue());
                }

                e = r.getFirstDescribeEntryNS("creator", "http://purl.org/dc/terms/");
                if (e != null) {
                    info.creator = e.getValue();
                }

                // Tags are collected only outside ETL mode, and blank tag values are dropped.
                if (isNonEtlMode()) {
                    for (DescribeEntry tagEntry : r.getDescribeEntriesNS("tag", "http://com.ibm.rdm/navigation#")) {
                        if (tagEntry != null && !CharUtil.isNullOrBlank(tagEntry.getValue())) {
                            info.tags.add(tagEntry.getValue());
                        }
                    }
                }
            }

            DescribeEntry objectType = r.getFirstDescribeEntry("ofType");
            DescribeEntry[] attributeEntries = r.getDescribeEntries("hasAttrVal");

            // Bindings get no custom attributes here; a binding to an artifact already carries the
            // copied artifact's custom attributes.
            if (!isBinding) {
                // add custom attributes
                addCustomAttrs(info, r);
            }

            // Collects the remaining attribute values by definition URI; the map ends up in
            // info.attributes keyed by object type.
            HashMap<String, List<DescribeEntry>> attribs = new HashMap<String, List<DescribeEntry>>();
            String artifactFormat = "";

            // handle getting the base attributes
            DescribeEntry titleEntry = r.getFirstDescribeEntryNS(DC.title.getLocalName(), "http://purl.org/dc/terms/");
            if (titleEntry != null) {
                info.title = titleEntry.getValue();
            }

            DescribeEntry descEntry = r.getFirstDescribeEntryNS(DC.description.getLocalName(), "http://purl.org/dc/terms/");
            if (descEntry != null) {
                info.description = descEntry.getValue();
            }

            DescribeEntry identifierEntry = r.getFirstDescribeEntryNS(DC.identifier.getLocalName(), "http://purl.org/dc/terms/");
            if (identifierEntry != null) {
                info.identifier = identifierEntry.getValue();
            }

            // Only the part after the first "#" is kept, so a value ending in "#Text" yields
            // "Text"; a value without "#" is kept whole, because indexOf returns -1 and the
            // substring then starts at zero.
            DescribeEntry artifiactFormatEntry = r.getFirstDescribeEntry(RRMType.WellKnownAttributeDefinition.ArtifactFormat.getResource().getLocalName());
            if (artifiactFormatEntry != null) {
                artifactFormat = artifiactFormatEntry.getValue().substring(artifiactFormatEntry.getValue().indexOf("#") + 1);
            }

            DescribeEntry primaryTextEntry = r.getFirstDescribeEntryNS(RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getLocalName(),
                    RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getNameSpace());
            if (primaryTextEntry != null) {
                info.primaryText = primaryTextEntry.getValue();
            }

            getExecutionContext();

            String value = projectURL.getValue(); // would this be null

            PublishServiceUtil.checkForNullOrEmpty(value, true);

            // The type system for the resource's project and configuration supplies the URIs of
            // the well-known definitions matched in the loop below.
            IProjectTypeSystem typeSystem = getTypeSystem(info.uri);

            // covers all cases, RRS attribute-URIs, and uuid, and well-known resources.
            Resource artifactFormatDefinition = null;
            Resource titleDefinition = null;
            Resource descriptionDefinition = null;
            Resource identifierDefinition = null;
            Resource primaryTextDefinition = null;
            // A failure leaves the remaining definitions null and is only logged.
            try {
                artifactFormatDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat);
                titleDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title);
                descriptionDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description);
                identifierDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier);
                primaryTextDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText);
            } catch (Exception e1) {
                PublishService.logger.warn(e1.getMessage(), e1);
            }

            // Attribute value nodes override the title, description, identifier, primary text and
            // format read from the dcterms entries above. Identifier values are also kept in
            // attribs, every other definition is grouped by its URI, and nodes without a value are
            // skipped.
            for (DescribeEntry attribEntry : attributeEntries) {
                DescribeResult attributeInfo = describeResultsMap.get(attribEntry.getValue());
                DescribeEntry attributeType = attributeInfo.getFirstDescribeEntry("hasAttrDef");
                DescribeEntry attributeValue = attributeInfo.getFirstDescribeEntry("value");
                if (attributeValue != null) {
                    if (attributeType.getValue().equals(artifactFormatDefinition.getURI())) {
                        artifactFormat = attributeValue.getValue().substring(attributeValue.getValue().indexOf("#") + 1);
                    } else if (attributeType.getValue().equals(titleDefinition.getURI())) {
                        info.title = attributeValue.getValue();
                    } else if (attributeType.getValue().equals(descriptionDefinition.getURI())) {
                        info.description = attributeValue.getValue();
                    } else if (attributeType.getValue().equals(identifierDefinition.getURI())) {
                        info.identifier = attributeValue.getValue();
                        List<DescribeEntry> desEntries = attribs.get(attributeType.getValue());
                        if (desEntries == null) {
                            desEntries = new ArrayList<DescribeEntry>(1);
                            attribs.put(attributeType.getValue(), desEntries);
                        }
                        desEntries.add(attributeValue);
                    } else if (attributeType.getValue().equals(primaryTextDefinition.getURI())) {
                        info.primaryText = attributeValue.getValue();
                    } else {
                        List<DescribeEntry> desEntries = attribs.get(attributeType.getValue());
                        if (desEntries == null) {
                            desEntries = new ArrayList<DescribeEntry>(1);
                            attribs.put(attributeType.getValue(), desEntries);
                        }
                        desEntries.add(attributeValue);
                    }
                }
            }

            // Only resources with an object type get their attribute map, object type title and
            // roles.
            if (objectType != null) {
                if (!isETLLinkOnlyMode()) {

                    // For a view URI the module context is replaced by a new one that holds only
                    // the module URI.
                    if (LegacyPublishService.isViewUri(info.uri)) {
                        String moduleUrl = null;
                        if (module != null) {
                            moduleUrl = module.getValue();
                        }

                        info.moduleContext = new ModuleContext();
                        info.moduleContext.moduleUri = moduleUrl;

                    }

                    info.attributes.put(objectType.getValue(), attribs);

                    String key = objectType.getValue();
                    if (key != null) {
                        // Exclude specs that are just saved view configurations'
                        if (!key.equals("GridView")) {
                            // Each object type is described once per context through
                            // attrDescribesCache; a failed describe is logged and leaves
                            // objectType and roles empty without aborting the artifact.
                            Map<String, DescribeResult> describe = null;
                            DescribeResult describeResult = null;
                            try {
                                describeResult = attrDescribesCache.get(key);
                                if (describeResult == null) {
                                    describe = QueryServiceUtil.describe(key, getDescribeParams(contextUrl)).getDescribeResultMap();
                                    describeResult = describe.get(key);
                                    if (describeResult != null) {
                                        attrDescribesCache.put(key, describeResult);
                                    }
                                }

                                if (describeResult != null) {

                                    DescribeEntry title = describeResult.getFirstDescribeEntry("title");
                                    if (title != null) {
                                        info.objectType = title.getValue();
                                    }

                                    DescribeEntry[] roles = describeResult.getDescribeEntries("objectTypeRole");
                                    for (DescribeEntry role : roles) {
                                        if (role != null) {

                                            info.objectTypeRoles.add(role.getValue());
                                        }
                                    }

                                }
                            } catch (Exception ex) {
                                PublishService.logger.error("Describe failed for URIs:" + key, ex);
                            }

                        }
                    }

                }
            }

            // Bindings to an artifact keep the format copied from that artifact; every other
            // resource takes artifactFormat, which starts as an empty string.
            if (!hasBoundArtifact) {
                // if this does not bind to an artifact
                if (artifactFormat != null) {
                    info.format = artifactFormat;
                } else if (View.VIEW_TYPE.equals(info.type)) {
                    info.format = RRMType.ArtifactFormats.Collection.name();
                }
            }

        } catch (Exception e) {
            // Logged only; the partly built info falls through to be cached and returned.
            PublishService.logger.error("DESCRIBE failure for the following resource : " + uri, e);
        }
        putDescribeInfo(info.id, info);
        return info;
    }

    /**
     * Return the project URL for a JFS resource, not a folder path guid
     */
    public String getResourceProject(String uri) {

        // check the cache first to avoid a describe
        try {
            // Cache-only lookup with the project treated as unknown and no implicit GC, so no
            // describe happens here; errors are logged at debug level and the service lookup below
            // runs instead.
            boolean DESCRIBE_IF_NOT_PRESENT_IN_CACHE = false;
            DescribeInfo existingInfo = getDescribeInfo(uri, DESCRIBE_IF_NOT_PRESENT_IN_CACHE, true, false);
            if (existingInfo != null && !CharUtil.isNullOrBlank(existingInfo.projectArea)) {
                return existingInfo.projectArea;
            }
        } catch (Exception e) {
            PublishService.logger.debug(e);
        }

        // could be resource or materialized view; a materialized view is looked up by its view URI
        IProjectAreaService service = Activator.getInstance().getService(IProjectAreaService.class);

        // Both branches call the project service as the preauthorized user, so the answer does not
        // depend on the requester's rights.
        if (OSLC20ContentHandler.isMaterializedViewURI(uri)) {
            return service.getProjectForResource(OSLC20ContentHandler.convertMaterializedViewURIToViewURI(uri).toServer(), new RestParams()
                    .setPreauthorizedUser());
        } else {
            return service.getProjectForResource(uri, new RestParams().setPreauthorizedUser());
        }

    }

    /**
     * Fills info.customAttrs in two passes. First, each project attribute definition whose
     * matching property is in the RM attribute namespace or under the Identifier URI, and which
     * passes the optional filter, adds one entry per value in the describe result. Second, string
     * attributes of the object type that produced no entry are read from a full GET of the
     * resource.
     */
    private void addCustomAttrs(DescribeInfo info, DescribeResult r) {

        // A null set means no filter; otherwise it holds definition UUIDs, compared with the UUID
        // part of each definition URI.
        Set<String> requestedAttributes = getAttributes(Set.class);

        Map<String, MatchingAttrDefDetails> matchingAttrDefDetailsMap = getMatchingAttrDefDetails(info.projectArea);
        Map<String, PubAttributeTypeEnum> attrTypeEnumDetails = getAttrTypeEnumDetails(info.projectArea);
        Map<String, MatchingAttrDefDetails> relatedStringAttrDefDetailsMap = new HashMap<String, MatchingAttrDefDetails>();

        DescribeEntry objectType = r.getFirstDescribeEntry("ofType");
        IProjectTypeSystem typeSystem = getTypeSystem(info.uri);
        // Without an object type no related string attributes are gathered, so the second pass
        // never runs.
        Set<String> relatedAttrs = Collections.emptySet();
        // Get related attributes for the object type
        if (objectType != null) {
            relatedAttrs = typeSystem.getObjectTypeAttributes(Arrays.asList(objectType.getValue()));
        }

        for (String matchingPropUrl : matchingAttrDefDetailsMap.keySet()) {
            MatchingAttrDefDetails matchingAttrDefDetails = matchingAttrDefDetailsMap.get(matchingPropUrl);
            //
            // Query for the custom attributes of the resource that matches the server OSLC definition, if there are filter attributes specified we have to match on
            // them as well.
            if ((matchingAttrDefDetails != null)
                    && (requestedAttributes == null || requestedAttributes.contains(PubUtils.getInstance().getUUIDFromURL(matchingAttrDefDetails.getUri())))
                    && (matchingPropUrl.startsWith(XmlNamespaces.RMAttrUris.getURL()) || matchingPropUrl
                            .startsWith(RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI()))) {
                MatchingAttrDefDetails value = matchingAttrDefDetailsMap.get(matchingPropUrl);

                // identify custom attributes that are strings but might not be returned by MatchingProperty.
                // a separate request will be used to find the values for these custom attributes

                if (value.getValueType().equalsIgnoreCase(XmlNamespaces.Xsd.getURL() + "string") && relatedAttrs.contains(value.getUri())) {
                    relatedStringAttrDefDetailsMap.put(value.getUri(), value);
                }

                // Query for the custom attributes of the resource that matches the server OSLC definition
                DescribeEntry[] customAttrValBindings = r.getDescribeEntries(matchingPropUrl.substring(matchingPropUrl.lastIndexOf('/') + 1));
                for (DescribeEntry customAttrValBinding : customAttrValBindings) {
                    if (customAttrValBinding != null) {
                        // we found one or more of the custom attribute values
                        String attrVal = customAttrValBinding.getValue();
                        String enumLabel = null;
                        String enumValue = null;

                        // For enum attributes the value is an entry URI; its label and value come
                        // from the project's enum map and stay null when the entry is unknown.
                        if (matchingAttrDefDetails.isEnum()) {
                            PubAttributeTypeEnum pubAttributeTypeEnum = attrTypeEnumDetails.get(attrVal);
                            if (pubAttributeTypeEnum != null) {
                                enumLabel = pubAttributeTypeEnum.getLabel();
                                enumValue = pubAttributeTypeEnum.getValue();
                            }
                        }

                        PubCustomAttrDetails customAttrDetails = new PubCustomAttrDetails(matchingAttrDefDetails.getLabel(), matchingAttrDefDetails.getUri(),
                                matchingAttrDefDetails.getType(), matchingAttrDefDetails.getValueType(), attrVal, enumLabel, enumValue, matchingAttrDefDetails
                                        .isMultiValued(), matchingAttrDefDetails.isEnum());

                        info.customAttrs.add(customAttrDetails);
                    }
                }
            }
        }

        // Attributes already found in the describe result are removed, so only the missing ones
        // are fetched.
        for (PubCustomAttrDetails attDet : info.customAttrs) {
            if (relatedStringAttrDefDetailsMap.containsKey(attDet.getUri())) {
                relatedStringAttrDefDetailsMap.remove(attDet.getUri());
            }
        }

        if (relatedStringAttrDefDetailsMap.size() > 0) {
            RestParams params = getExecutionContext().getRestParams().init(new RestParams());

            // Ensure that resource is described in the correct context
            ReportingConfiguration configuration = getContextConfiguration();
            String projectUrl = info.projectArea;
            params.setProjectContext(projectUrl);

            if (CharUtil.isNullOrBlank(projectUrl)) {
                projectUrl = getResourceProject(info.uri);
            }

            // The GET's configuration is resolved as in getTypeSystem: the implicit GC becomes the
            // project's default, and a local configuration owned by another project becomes this
            // project's default.
            if (configuration.isGlobalDefault()) {
                configuration = getDefaultConfiguration(projectUrl);
            } else if (configuration.isLocal()) {
                IConfigurationCacheService configCache = Activator.getInstance().getService(IConfigurationCacheService.class);
                String configProject = configCache.findProjectForConfiguration(configuration.getUri());
                if ((!CharUtil.isNullOrBlank(configProject)) && (!configProject.equals(projectUrl))) {
                    configuration = getDefaultConfiguration(projectUrl);
                }
            }
            configuration.apply(params);

            // Fetch the resource to find the values of the related custom string attributes
            IServiceRequest isr = IRestClient.GET.create(params.setURI(info.uri));
            IServiceResponse response = null;
            try {
                response = isr.execute();
            } catch (NotFoundException nfe) {
                PublishService.logger.error(nfe.getMessage());
            }
            // The response is read as a Jena Model. For each remaining definition, the resources
            // carrying hasAttrDef are scanned and each one whose definition URI matches adds an
            // entry, with enum labels resolved as in the first pass.
            Model resModel = (Model) response.getAdapter(Model.class);
            Property pHasAttrDef = resModel.createProperty("http://www.ibm.com/xmlns/rdm/rdf/hasAttrDef");
            Property pValue = resModel.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#value");
            for (String mapKey : relatedStringAttrDefDetailsMap.keySet()) {
                MatchingAttrDefDetails matAttr = relatedStringAttrDefDetailsMap.get(mapKey);
                ResIterator ite = resModel.listResourcesWithProperty(pHasAttrDef);
                while (ite.hasNext()) {
                    Resource rAttr = ite.next();
                    String rVal = RDFUtil.getValue(rAttr, pHasAttrDef);
                    // Process that concept attribute that matches the request
                    if (rVal.equals(matAttr.getUri())) {
                        String attrValue = RDFUtil.getValue(rAttr, pValue);
                        String enumLabel = null;
                        String enumValue = null;

                        if (matAttr.isEnum()) {
                            PubAttributeTypeEnum pubAttributeTypeEnum = attrTypeEnumDetails.get(attrValue);
                            if (pubAttributeTypeEnum != null) {
                                enumLabel = pubAttributeTypeEnum.getLabel();
                                enumValue = pubAttributeTypeEnum.getValue();
                            }
                        }

                        PubCustomAttrDetails customAttrDetails = new PubCustomAttrDetails(matAttr.getLabel(), matAttr.getUri(), matAttr.getType(), matAttr
                                .getValueType(), attrValue, enumLabel, enumValue, matAttr.isMultiValued(), matAttr.isEnum());

                        info.customAttrs.add(customAttrDetails);
                    }
                }
            }
        }
    }

    /**
     * Project MetaInfo comes from the project area service and is cached by URI; a miss without
     * fetchOnDemand returns null.
     */
    public MetaInfo getProjectInfo(String projectAreaUri, boolean fetchOnDemand) throws Exception {
        MetaInfo info = getMetaInfo(projectAreaUri);
        if (info == null) {
            if (fetchOnDemand) {

                IProjectAreaService projectService = Activator.getInstance().getService(IProjectAreaService.class);

                IJAFProjectArea project = projectService.getProjectArea(projectAreaUri);

                info = new MetaInfo();
                info.uri = projectAreaUri;
                info.title = project.getName();
                info.description = project.getDescription();

                metaInfoMap.put(projectAreaUri, info);

            }
        }
        return info;
    }

    /**
     * Describes the folder with the request's REST parameters plus the context configuration; a
     * title is expected, the description is optional. A missing describe result returns null and
     * caches nothing.
     */
    public MetaInfo getFolderInfo(String folderUri, boolean fetchOnDemand) throws Exception {
        MetaInfo info = getMetaInfo(folderUri);
        if (info == null) {
            if (fetchOnDemand) {
                RestParams restParams = getExecutionContext().getRestParams().copy(new RestParams());
                ReportingConfiguration configuration = getContextConfiguration();
                if (configuration != null) {
                    configuration.apply(restParams);
                }
                DescribeResult result = QueryServiceUtil.describe(folderUri, NULL_SNAPSHOT, restParams).getFirstDescribeResult();
                if (result != null) {
                    info = new MetaInfo();
                    info.uri = folderUri;
                    info.title = result.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
                    DescribeEntry e = result.getFirstDescribeEntryNS("description", "http://purl.org/dc/terms/");
                    info.description = e == null ? null : e.getValue();

                    metaInfoMap.put(folderUri, info);
                }
            }
        }
        return info;
    }

    /**
     * Returns the cached tags first, in their order in info.tags, followed by newly described ones
     * in describe-result order. Every described tag is cached with its title, description and
     * scope.
     */
    public List<MetaInfo> getTagInfos(DescribeInfo info) throws Exception {
        List<MetaInfo> tags = new ArrayList<MetaInfo>();
        List<String> toDescribe = new ArrayList<String>();
        for (String uri : info.tags) {
            MetaInfo tag = getMetaInfo(uri);
            if (tag == null) {
                toDescribe.add(uri);
            } else {
                tags.add(tag);
            }
        }
        if (!toDescribe.isEmpty()) {
            for (Map.Entry<String, DescribeResult> tag : QueryServiceUtil.describe(toDescribe, NULL_SNAPSHOT, executionContext).getDescribeResultMap().entrySet()) {
                DescribeResult r = tag.getValue();
                MetaInfo tagInfo = new MetaInfo();
                tagInfo.uri = tag.getKey();
                tagInfo.title = r.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
                DescribeEntry e = r.getFirstDescribeEntryNS("description", "http://purl.org/dc/terms/");
                tagInfo.description = e == null ? null : e.getValue();
                tagInfo.scope = r.getFirstDescribeEntryNS("scope", "http://com.ibm.rdm/navigation#").getValue();
                metaInfoMap.put(tagInfo.uri, tagInfo);
                tags.add(tagInfo);
            }
        }
        return tags;
    }

    /**
     * Uses the context configuration for the lookup.
     */
    public LinkTypeInfo getLinkTypeInfo(String typeUri, String resourceContext, boolean fetchOnDemand) throws Exception {
        return getLinkTypeInfo(typeUri, resourceContext, fetchOnDemand, true);
    }

    /**
     * Describes the link type once and caches it. The project is the given resourceContext or,
     * when null, contextProjectURL. sameAs always ends up as an enum constant name: Link without
     * an owl:sameAs, the OSLCLinkType name for a well-known OSLC URI, otherwise the RRM well-known
     * link type, falling back to Link.
     */
    public LinkTypeInfo getLinkTypeInfo(String typeUri, String resourceContext, boolean fetchOnDemand, boolean useContextConfiguration) throws Exception {
        LinkTypeInfo info = getLinkTypeInfo(typeUri);
        if (info == null) {
            if (fetchOnDemand) {
                String prj = resourceContext == null ? getContextProjectUrl() : resourceContext;
                RestParams restParams = executionContext.getRestParams().copy(new RestParams());
                if (prj != null) {
                    restParams.setProjectContext(prj);
                }

                // Without the context configuration only the local configuration is cleared; a
                // global configuration taken from the request stays in place.
                if (useContextConfiguration) {
                    getContextConfiguration().apply(restParams);
                } else {
                    restParams.setConfigurationUri(null);
                }

                restParams.setPreauthorizedUser();
                DescribeResult result = QueryServiceUtil.describe(typeUri, NULL_SNAPSHOT, restParams).getFirstDescribeResult();
                if (result != null) {
                    info = new LinkTypeInfo();
                    info.uri = typeUri;
                    info.title = result.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
                    DescribeEntry e = result.getFirstDescribeEntryNS("sameAs", "http://www.w3.org/2002/07/owl#");
                    String sameAsUri = e == null ? null : e.getValue();
                    if (sameAsUri == null) {
                        info.sameAs = RRMType.WellKnownLinkType.Link.name();
                    } else {

                        OSLCLinkType lnkType = OSLCLinkType.findWellKnownType(sameAsUri);
                        info.sameAs = lnkType == null ? null : lnkType.name();
                        if (info.sameAs == null) {
                            RRMType.WellKnownLinkType linkType = RRMType.WellKnownLinkType.findWellKnownLinktType(sameAsUri);
                            if (linkType == null) {
                                linkType = RRMType.WellKnownLinkType.Link;
                            }
                            info.sameAs = linkType.name();
                        }
                    }

                    e = result.getFirstDescribeEntryNS("subjectToObjectLabel", "http://www.ibm.com/xmlns/rdm/rdf/");
                    info.subjectToObjectLabel = e == null ? null : e.getValue();

                    e = result.getFirstDescribeEntryNS("objectToSubjectLabel", "http://www.ibm.com/xmlns/rdm/rdf/");
                    info.objectToSubjectLabel = e == null ? null : e.getValue();

                    linkTypeInfoMap.put(typeUri, info);
                }
            }
        }
        return info;
    }

    /**
     * Returns definitions keyed by the last segment of each URL, serving cached ones first. Each
     * uncached URL is described; if its type ends with AttributeDefinition, its range is described
     * as well and the range's valueType becomes the type, otherwise type stays null. Any failure
     * is logged and that URL is left out of the result.
     */
    public Map<String, PubAttributeDefinition> getAttributeInfo(String... urls) {
        HashMap<String, PubAttributeDefinition> attributes = new HashMap<String, PubAttributeDefinition>();

        for (String url : urls) {
            String uri = url.substring(url.lastIndexOf('/') + 1);
            if (attributesCache.containsKey(uri)) {
                attributes.put(uri, attributesCache.get(uri));
            } else {

                List<String> resourceURLs = Arrays.asList(url);
                Map<String, DescribeResult> describe = null;
                DescribeResult describeResult = null;
                try {
                    describe = QueryServiceUtil.describe(resourceURLs, getExecutionContext()).getDescribeResultMap();
                    describeResult = describe.get(url);
                    String label = describeResult.getFirstDescribeEntry("title").getValue();
                    String type = null;

                    // Follows the definition's range to read its valueType. If the described type
                    // is not an AttributeDefinition, type stays null.
                    if (describeResult.getFirstDescribeEntry("type").getValue().endsWith("AttributeDefinition")) {
                        String range = describeResult.getFirstDescribeEntry("range").getValue();

                        resourceURLs = Arrays.asList(range);
                        describe = QueryServiceUtil.describe(resourceURLs, getExecutionContext()).getDescribeResultMap();
                        describeResult = describe.get(range);
                        try {
                            type = describeResult.getFirstDescribeEntry("valueType").getValue();
                        } catch (NullPointerException e) {
                            type = null;
                        }

                    }
                    PubAttributeDefinition attribute = new PubAttributeDefinition(label, uri, type);
                    attributes.put(uri, attribute);
                    attributesCache.put(uri, attribute);
                } catch (Exception e) {
                    PublishService.logger.warn(e.getMessage(), e);
                    continue;
                }
            }
        }

        return attributes;
    }

    /**
     * POSTs the query text as UTF-8 plain text through RMRestClientBridge, passing the original
     * request, name and extraHeaders to passThru. A 410 returns null, any other non-200 throws
     * RRSException with the reason phrase. Each resource with hasAttribute in the RDF response
     * becomes a PubObjectTypes keyed by its local name, with attributes described through
     * getAttributeInfo only when describeAttributes is set.
     */
    public Map<String, PubObjectTypes> getPostResources(String url, String query, String name, Map<String, String> extraHeaders, boolean describeAttributes)
            throws Exception {
        Map<String, PubObjectTypes> objectTypes = new HashMap<String, PubObjectTypes>();
        HttpPost post = new HttpPost(url);
        RMRestClientBridge.passThru(post, executionContext.getRequest(), name, extraHeaders);
        ByteArrayEntity e = new ByteArrayEntity(query.getBytes(Charsets.UTF_8));
        e.setContentType(HttpContentTypes.TextPlain.getMimeType());

        post.setEntity(e);

        HttpResponse internalResponse = RMRestClientBridge.dispatch(post, RMRestClientBridge.createEmptyResponse());
        // A null dispatch result is reported as a failed post for the URL.
        if (internalResponse == null) {
            throw new RRSException("Post failed for " + url);
        } else if (internalResponse.getStatusLine().getStatusCode() != 200) {
            if (internalResponse.getStatusLine().getStatusCode() == 410) {
                return null;
            } else {
                throw new RRSException(internalResponse.getStatusLine().getReasonPhrase());
            }
        }

        Model model = ModelFactory.createDefaultModel();
        InputStream in = internalResponse.getEntity().getContent();
        model.read(in, null);

        ResIterator iter = model.listResourcesWithProperty(RRMType.hasAttribute);
        while (iter.hasNext()) {
            Resource hasAttributeResource = iter.next();
            String objectUri = hasAttributeResource.getLocalName();
            String title = hasAttributeResource.getProperty(RRMType.title).getString();
            if (describeAttributes) {
                StmtIterator stmtIterator = hasAttributeResource.listProperties(RRMType.hasAttribute);
                Map<String, PubAttributeDefinition> attributes = new HashMap<String, PubAttributeDefinition>();
                while (stmtIterator.hasNext()) {
                    Statement hasPropertyStatement = stmtIterator.next();
                    attributes.putAll(getAttributeInfo(((Resource) hasPropertyStatement.getObject()).getURI()));
                }
                objectTypes.put(objectUri, new PubObjectTypes(objectUri, title, attributes));
            } else {
                objectTypes.put(objectUri, new PubObjectTypes(objectUri, title));
            }
        }
        return objectTypes;
    }

    /**
     * Fetches a resource and parses it as a DOM. URIs that fail DirectRequestCheck are first
     * passed to its handler. A non-default configuration is applied as is; the implicit GC is
     * replaced by the default configuration of the resource's project; a null configuration clears
     * both configuration parameters. A missing response or stream is logged and yields null.
     */
    public Document getResourceDocument(String uri, ReportingConfiguration configuration) throws Exception {
        Document resourceDOM = null;

        if (!DirectRequestCheck.isDirectRequestSafe(uri)) {
            DirectRequestCheck.handlePossibleDirectRequestAttack(uri);
        }

        RestParams params = getExecutionContext().getRestParams().init(new RestParams());

        if (configuration != null) {
            if (!configuration.isGlobalDefault()) {
                configuration.apply(params);
            } else {
                String projectUri = getResourceProject(uri);
                if (projectUri != null) {
                    params.setConfigurationUri(getDefaultConfiguration(projectUri).getUri());
                    params.setProjectContext(projectUri);
                }
            }
        } else {
            params.setConfigurationUri(null);
            params.setGlobalConfigurationUri(null);
        }

        IServiceRequest isr = IRestClient.GET.create(params.setURI(uri));

        IServiceResponse response = isr.execute();

        InputStream stream = null;
        if (response == null || (stream = (InputStream) response.getAdapter(InputStream.class)) == null) {
            PublishService.logger.error("GET failure for the following resource : " + uri, new RRSException("Null response"));
        } else {
            String streamContents = StreamUtil.inputStreamToString(stream);
            InputSource source = null;

            // Blank content leaves the InputSource null, and that null is what loadDOMInputSource
            // receives.
            if (!CharUtil.isNullOrBlank(streamContents)) {
                source = new InputSource(new StringReader(streamContents));
            }

            resourceDOM = PublishServiceUtil.loadDOMInputSource(source);
            return resourceDOM;
        }

        return null;
    }

    public Document getResourceDocument(String uri) throws Exception {
        return getResourceDocument(uri, getContextConfiguration());
    }

    public String generateImageRendering(DescribeInfo info) {
        return generateImageRendering(info.uri, info.format, info.eTag);
    }

    /**
     * Harvests the single resource, reads rm:boundArtifact from its document and returns the last
     * segment of that element's first attribute value. Returns an empty string when nothing is
     * found; failures are logged.
     */
    public String getCoreId(String uri) {
        String[] Ids = new String[1];
        Ids[0] = uri;
        String coreuri = "";
        try {
            startHarvesting(Ids);
            NodeList nodeList = PublishServiceUtil.xPathQuery(loaded.get(uri), "/rdf:RDF/rm:Artifact/rm:boundArtifact");
            if (nodeList != null && nodeList.getLength() > 0) {
                coreuri = nodeList.item(0).getAttributes().item(0).getNodeValue();
                coreuri = coreuri.substring(coreuri.lastIndexOf("/") + 1);
            }
        } catch (Exception e) {
            PublishService.logger.warn(e.getMessage(), e);
        }
        return coreuri;
    }

    /**
     * Builds the converter service render URL for the resource, passing the format as contentType
     * after an encoded "#". The implicit GC becomes the project's default configuration and any
     * other global configuration the resource's working configuration; the parameter name then
     * follows whether the resulting configuration is global.
     */
    public String generateImageRendering(String uri, String format, String eTag) {

        StringBuffer renderImg = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
        renderImg.append("/");
        renderImg.append(RRCConstants.Service.ConverterProxy.getName());
        renderImg.append("/render?resourceURL=");
        renderImg.append(uri);
        renderImg.append("&contentType=%23");
        renderImg.append(format);
        renderImg.append("&doSuppressHtmlCreation=true");

        ReportingConfiguration configuration = getContextConfiguration();
        if (configuration.isGlobalDefault()) {
            configuration = getDefaultConfiguration(getResourceProject(uri));
        } else if (configuration.isGlobal()) {
            configuration = getWorkingConfiguration(uri);
        }

        // A null result, such as a project without a default configuration, leaves the
        // configuration parameter off the URL.
        if (configuration != null) {
            renderImg.append("&");
            if (configuration.isGlobal()) {
                renderImg.append("Configuration-Context");
            } else {
                renderImg.append("vvc.configuration");
            }
            renderImg.append("=");
            renderImg.append(configuration.getUri());
        }

        renderImg.append("&private=true&accept=*");

        return renderImg.toString();
    }

    public List<IJAFProjectArea> getNonArchivedProjects() throws Exception {
        IProjectAreaService projectService = Activator.getInstance().getService(IProjectAreaService.class);
        return projectService.getProjectAreas();

    }

    /**
     * Loads the full project list once, archived projects included; a project missing from the
     * list counts as not archived.
     */
    public boolean isArchivedProject(String projectUrl) throws Exception {
        if (allProjectAreasList == null) {
            getExecutionContext();
            allProjectAreasList = Activator.getInstance().getService(IProjectAreaService.class).getProjectAreasIncludeArchived(getExecutionContext());
        }
        for (IJAFProjectArea p : allProjectAreasList) {
            if (p.getUrl().equals(projectUrl)) {
                return p.isArchived();
            }
        }
        return false;
    }

    public Map<String, List<ClientLink>> getDerivedLinksMap() {
        return derivedLinksMap;
    }

    public void setAllResources(boolean allResources) {
        this.allResources = allResources;
    }

    /**
     * Returns the link query results in which the resource, as a materialized view URI, is subject
     * or object. In ETL mode the shared cache key is the implicit GC URI instead of the context
     * configuration's URI. With allResources set the answer comes from the shared link cache,
     * built on first need; otherwise a UNION query runs with auto paging.
     */
    public List<Result> getLinkResults(String resourceUri) throws InvalidQuerySyntax, IOException, InstantiationException, IllegalAccessException {

        String mvResourceUri = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(resourceUri).toString();
        String project = getResourceProject(mvResourceUri);
        ReportingConfiguration configuration = getContextConfiguration();
        String mapUri = configuration.getUri();
        if (isEtlMode()) {
            mapUri = "http://DEFAULT.GC";
        }
        if (allResources) {
            SelfAwareLinksMap linksMap = ShortLivedAutoScrubber.getMap(mapUri, SelfAwareLinksMap.class);

            // When another caller is building the cache, this one polls every 250 ms until it
            // finishes, and an interrupt ends the wait early; otherwise this caller builds the
            // cache itself.
            if (linksMap == null || linksMap.requiresInitialization()) {
                if (linksMap.initializationInProgress()) {
                    PublishService.logger.warn("Links cache is being initialized; waiting...");
                    try {
                        while (linksMap.initializationInProgress()) {
                            Thread.sleep(250L);
                        }
                    } catch (InterruptedException interrupted) {
                        PublishService.logger.warn(interrupted.getMessage());
                    }
                } else {
                    PublishService.logger.warn("Unitialized/scrubbed repository links cache; rebuilding...");
                    queryForRepositoryLinksAndInitializeTheCache(linksMap, project);
                }
            }

            List<Result> results = linksMap.get(mvResourceUri);

            // A resource without links gets a new empty list, which is not stored in the cache.
            if (results == null) {
                return new ArrayList<Result>();
            } else {
                return results;
            }
        }

        StringBuilder sparql = new StringBuilder("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
        sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
        sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
        sparql.append("SELECT ?resource ?subject ?object ?predicate ?resourceContext \n");
        sparql.append("WHERE {\n");
        sparql.append("GRAPH ?g {\n");
        sparql.append("{\n");
        sparql.append("?resource rdf:subject <" + mvResourceUri + "> .\n");
        sparql.append("?resource rdf:type <http://www.ibm.com/xmlns/rdm/rdf/Link> .\n");
        sparql.append("?resource rdf:subject ?subject .\n");
        sparql.append("?resource rdf:object ?object .\n");
        sparql.append("?resource rdf:predicate ?predicate .\n");
        sparql.append("?version jazz:resourceLocation ?g .\n");
        sparql.append("?version jazz:resourceContext ?resourceContext .\n");
        sparql.append("} UNION {\n");
        sparql.append("?resource rdf:object <" + mvResourceUri + "> .\n");
        sparql.append("?resource rdf:type <http://www.ibm.com/xmlns/rdm/rdf/Link> .\n");
        sparql.append("?resource rdf:subject ?subject .\n");
        sparql.append("?resource rdf:object ?object .\n");
        sparql.append("?resource rdf:predicate ?predicate .\n");
        sparql.append("?version jazz:resourceLocation ?g .\n");
        sparql.append("?version jazz:resourceContext ?resourceContext .\n");
        sparql.append("}");
        sparql.append("}");
        sparql.append("}");

        QueryParams queryParams = getExecutionContext().getQueryParams().copy(new QueryParams());
        // set GC based on project
        if ((project == null) || (ProjectAreaService.isCMEnabled(project))) {
            configuration.apply(queryParams);
        } else {
            queryParams.setConfigurationUri(null);
            queryParams.setGlobalConfigurationUri("http://DEFAULT.GC");
        }
        // Auto paging lets the query service gather every page here, unlike the repository-wide
        // build, which pages by hand.
        queryParams.setAutoPage(true);

        IQueryService queryService = Activator.getInstance().getService(IQueryService.class);
        String queryString = sparql.toString();
        IServiceResponse queryResponse = queryService.query(queryParams.setQuery(queryString));
        QueryResults queryResult = (QueryResults) queryResponse.getAdapter(QueryResults.class);

        return queryResult.getResults();

    }

    /**
     * Initialize the cache of links for all resources in RM JFS base for the configuration associated to this request, it is very important this is synchronized!
     */
    private synchronized void queryForRepositoryLinksAndInitializeTheCache(SelfAwareLinksMap linksMap, String project) {

        // Rechecked under the lock, so a caller that lost the race returns without querying again.
        if (!linksMap.requiresInitialization()) {
            PublishService.logger.warn("Links cache already initialized");
            return;
        }

        // Start and finish bracket the whole build through try/finally, so callers polling
        // initializationInProgress are released even when the query fails.
        linksMap.startInitialization();
        try {

        StringBuilder sparql = new StringBuilder("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
        sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
        sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
        sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
        sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
        sparql.append("SELECT ?resource ?subject ?object ?predicate ?resourceContext \n");
        sparql.append("WHERE {\n");
        sparql.append("GRAPH ?g {\n");
        sparql.append("?resource rdf:type <http://www.ibm.com/xmlns/rdm/rdf/Link> .\n");
        sparql.append("?resource rdf:subject ?subject .\n");
        sparql.append("?resource rdf:object ?object .\n");
        sparql.append("?resource rdf:predicate ?predicate .\n");
        sparql.append("?version jazz:resourceLocation ?g .\n");
        sparql.append("?version jazz:resourceContext ?resourceContext .\n");
        sparql.append("}\n");
        sparql.append("}");

        QueryParams params = getExecutionContext().getQueryParams().copy(new QueryParams());
        params.setSyntax("ARQ");
        params.setSize(LINK_PAGE_SIZE);
        params.setAutoPage(false);
        params.setPreauthorizedUser();

        ReportingConfiguration configuration = getContextConfiguration();
        // set GC based on project
        if ((project == null) || (ProjectAreaService.isCMEnabled(project))) {
            if (configuration != null) {
                configuration.apply(params);
            }
        } else {
            params.setConfigurationUri(null);
            params.setGlobalConfigurationUri("http://DEFAULT.GC");
        }

        params.internalSetParameter("useJAF", false);

        IQueryService queryService = Activator.getInstance().getService(IQueryService.class);
        IServiceResponse queryResponse = queryService.query(params.setQuery(sparql.toString()));
        QueryResults queryResult = (QueryResults) queryResponse.getAdapter(QueryResults.class);

        String nextPageUrl = null;
        // Merges each page into the cache. A next-page URL starting with the query service name
        // has that name replaced by the JFS base query URL; otherwise everything from its "?" is
        // appended to that base URL, and a URL without "?" is used unchanged. Its query parameters
        // are copied into params before the page call.
        while (queryResult != null) {
            processLinkQueryResults(queryResult, linksMap);
            if (queryResult.getNextPageUrl() != null) {

                // The next page url is rewritten against the JFS base query URL, so that the following page is
                // requested from the JFS directly.
                nextPageUrl = queryResult.getNextPageUrl();

                if (nextPageUrl.startsWith(RRCConstants.Service.Query.getName())) {
                    nextPageUrl = nextPageUrl.replace(RRCConstants.Service.Query.getName(), Config.getInstance().getJFSBaseQueryUrl());
                } else {
                    int index = nextPageUrl.indexOf("?");
                    if (index != -1) {
                        nextPageUrl = Config.getInstance().getJFSBaseQueryUrl() + nextPageUrl.substring(index);
                    }
                }
                getExecutionContext();

                params.setPreauthorizedUser();

                QueryServiceUtil.addQueryParamsFromUrl(nextPageUrl, params);
                IServiceResponse response = queryService.page(params.setURIs(new String[] { nextPageUrl }));
                queryResult = (QueryResults) response.getAdapter(QueryResults.class);
            } else {
                queryResult = null;
            }
        }

        } finally {
        linksMap.finishInitialization();
        }
    }

    /**
     * Indexes each link under both its subject and its object, so the link is found from either
     * end; a link whose subject and object are the same is added to that one list twice.
     */
    public void processLinkQueryResults(QueryResults queryResult, SelfAwareLinksMap linksMap) {
        for (Result result : queryResult.getResults()) {
            String linkSource = result.getBindingByName("subject").getUri();
            String linkTarget = result.getBindingByName("object").getUri();

            List<Result> sourceResult = linksMap.get(linkSource);

            if (sourceResult == null) {
                sourceResult = new ArrayList<Result>();
            }

            sourceResult.add(result);

            linksMap.put(linkSource, sourceResult);

            List<Result> targetResult = linksMap.get(linkTarget);
            if (targetResult == null) {
                targetResult = new ArrayList<Result>();
            }

            targetResult.add(result);

            linksMap.put(linkTarget, targetResult);
        }
    }

    /**
     * Passes start and end to the shared resource list, rebuilding it first when it is missing or
     * uninitialized. The list starts from the members of the current tracked resource set base and
     * adds the resources of change-log entries typed as creation events; each URI is then cut to
     * its last segment.
     */
    public String[] getResourceURIs(int start, int end) throws Exception {
        if ((resourcesList == null) || resourcesList.requiresInitialization()) {

            resourcesList = ShortLivedAutoScrubber.getMap((getToken() + RESOURCES), SelfAwareResourcesList.class);

            getExecutionContext();

            ITrackedResourceSetBaseService baseService = Activator.getInstance().getService(ITrackedResourceSetBaseService.class);

            getExecutionContext();

            ITrackedResourceSetChangeLogService changeLogService = Activator.getInstance().getService(ITrackedResourceSetChangeLogService.class);

            String baseUrl = baseService.getCurrentBaseURL();
            HashSet<String> resourceUris = (HashSet<String>) baseService.getAllMembersFromBase(baseUrl);

            List<Resource> changes = changeLogService.getChangeLogEntriesSinceCutoffEvent(null);

            Resource currResource = null;
            for (Iterator<Resource> it = changes.iterator(); it.hasNext();) {
                currResource = it.next();
                if (TRS.EventType.CREATION.getURI().equals(currResource.getProperty(RDF.type).getObject().toString())) {
                    String uri = currResource.getProperty(TRS.changed).getObject().toString();
                    resourceUris.add(uri);
                }
            }

            String[] arrayResources = new String[resourceUris.size()];
            arrayResources = resourceUris.toArray(arrayResources);

            // get only resourceIDs
            for (int i = 0; i < arrayResources.length; i++) {
                arrayResources[i] = arrayResources[i].substring(arrayResources[i].lastIndexOf("/") + 1);
            }

            resourcesList.set(arrayResources);
        }

        return resourcesList.get(start, end);
    }

    public void setHistoryInfo(HistoryInfo historyInfo) {
        this.historyInfo = historyInfo;
    }

    public boolean hasHistoryInfo() {
        if (this.historyInfo != null) {
            return true;
        }
        return false;
    }

    /**
     * Fetches the artifact's full history, filtered by historyInfo when set, and appends one
     * history:changeLog element per change log to element. Each carries the creator's URI and user
     * name, the modified date in locale form (the raw value when it cannot be parsed), a
     * changeOrigin and one changeEntry per change. The call uses the given context's REST
     * parameters as the preauthorized user.
     */
    public void addHistory(PubResourceContext context, String artifactURI, PubElement element) {

        StringBuilder historyUrl = new StringBuilder();

        historyUrl.append(Config.getInstance().getRDMFrontSideURL());
        historyUrl.append("/");
        historyUrl.append(RRCConstants.Service.History.getName());
        historyUrl.append("?details=full&uri=");
        historyUrl.append(artifactURI);

        if (hasHistoryInfo()) {
            if (this.historyInfo.hasStartDate()) {
                historyUrl.append("&startDate=");
                historyUrl.append(this.historyInfo.getStartDate());
            }
            if (this.historyInfo.hasEndDate()) {
                historyUrl.append("&endDate=").append(this.historyInfo.getEndDate());
            }
            if (this.historyInfo.hasContributorURI()) {
                historyUrl.append("&contributor=");
                historyUrl.append(this.historyInfo.getContributorURI());
            }
        }

        PublishService.logger.debug("Getting history " + historyUrl.toString());
        RestParams params = context.getExecutionContext().getRestParams().init(new RestParams());
        params.setPreauthorizedUser();
        IServiceRequest isr = IRestClient.GET.create(params.setURI(historyUrl.toString()));
        IServiceResponse response = isr.execute();
        Model historymodel = (Model) response.getAdapter(Model.class);

        History history = History.deserializeHistoryFromModel(historymodel);
        PublishService.logger.debug(history.getChangeLogs().size() + " history entries returned");
        for (ChangeLog changeLog : history.getChangeLogs()) {
            PubElement change = element.addPubElement("history:changeLog", null);
            PubElement creator = change.addPubElement("rrm:creator", null);
            creator.addPubElement("rrm:about", changeLog.getContributor());
            creator.addPubElement("rrm:title", LegacyPublishService.getUserNameFromURL(changeLog.getContributor(), getExecutionContext()));
            String dateWithLocation = "";
            try {
                dateWithLocation = PubUtils.getInstance().convertDateToLocale(changeLog.getModified());
            } catch (ParseException e) {
                dateWithLocation = changeLog.getModified();
            }
            change.addPubElement("rrm:modified", dateWithLocation);
            ChangeLogSource changeLogSource = changeLog.getChangeLogSource();
            PubElement changeOrigin = change.addPubElement("history:changeOrigin", null);
            changeOrigin.addAttribute("history:changeEvent", changeLogSource.getChangeEvent().name());
            changeOrigin.addPubElement("rrm:about", changeLogSource.getSourceUri());

            // for now just make module artifact show the title of the module
            switch (changeLogSource.getChangeEvent()) {
            // For module artifact changes the origin title is the identifier and title, joined by
            // ": ", of the module holding the artifact. An empty display name throws into the
            // NullPointerException catch, which writes the display name instead, as any other
            // failure does.
            case MODULE_ARTIFACT:
                try {
                    if ((changeLogSource.getDisplayName() != null) && (changeLogSource.getDisplayName().equals(""))) {
                        throw new NullPointerException();
                    }
                    String artifactId = PublishServiceUtil.getIdFromURI(artifactURI);

                    DescribeInfo artifactDescribe = getDescribeInfo(artifactId, true);
                    if (artifactDescribe != null && artifactDescribe.getModuleContext().moduleUri != null) {
                        String moduleId = PublishServiceUtil.getIdFromURI(artifactDescribe.getModuleContext().moduleUri);
                        DescribeInfo moduleDescribe = getDescribeInfo(moduleId, true);
                        if (moduleDescribe != null) {
                            changeOrigin.addPubElement("rrm:title", moduleDescribe.identifier + ": " + moduleDescribe.title);
                        }
                    }

                } catch (NullPointerException e) {
                    changeOrigin.addPubElement("rrm:title", changeLogSource.getDisplayName());
                } catch (Exception e) {
                    PublishService.logger.warn("Unable to retrieve module name for history");
                    changeOrigin.addPubElement("rrm:title", changeLogSource.getDisplayName());
                }
                break;

            default:
                changeOrigin.addPubElement("rrm:title", changeLogSource.getDisplayName());
                break;

            }

            for (ChangeEntry changeEntry : changeLog.getChangeEntries()) {
                PubElement entry = change.addPubElement("history:changeEntry", null);
                entry.addAttribute("history:changeEvent", changeEntry.getChangeEvent().name());
                entry.addAttribute("history:eventType", changeEntry.getChangeType().toString());
                if (changeEntry.getChangeSubjectTitle() != null) {
                    entry.addPubElement("rrm:title", changeEntry.getChangeSubjectTitle());
                } else {
                    entry.addPubElement("rrm:title", changeEntry.getChangeEvent().name());
                }

                String value = "";
                String valueType = "string";
                String oldValue = "";
                String oldValueType = "string";

                // Old values exist only for REMOVED, MODIFIED and MOVED entries and come from the
                // previous value title, then the formatted previous value, then the previous
                // source URI typed url.
                switch (changeEntry.getChangeType()) {
                case REMOVED:
                case MODIFIED:
                case MOVED:
                    if (changeEntry.getPreviousValueTitle() != null) {
                        oldValue = changeEntry.getPreviousValueTitle();
                    } else if (changeEntry.getPreviousValue() != null) {
                        oldValue = getHistoryValue(context, changeEntry, changeEntry.getPreviousValue());
                    } else if (changeEntry.getPreviousSourceUri() != null) {
                        oldValue = changeEntry.getPreviousSourceUri();
                        oldValueType = "url";
                    }
                    break;
                default:
                }

                // New value precedence: value title, then the resource list with each item
                // formatted and joined by commas (items A and B give "A,B"), then the formatted
                // value, then the formatted source URI typed url.
                if (changeEntry.getValueTitle() != null) {
                    value = changeEntry.getValueTitle();
                } else if ((changeEntry.getValueResourceList() != null) && (changeEntry.getValueResourceList().size() > 0)) {
                    StringBuilder changeValue = new StringBuilder();
                    for (String valueFromList : changeEntry.getValueResourceList()) {
                        value = getHistoryValue(context, changeEntry, valueFromList);
                        changeValue.append(value);
                        changeValue.append(",");
                    }
                    changeValue.deleteCharAt(changeValue.length() - 1);
                    value = changeValue.toString();

                } else if (changeEntry.getValue() != null) {
                    value = getHistoryValue(context, changeEntry, changeEntry.getValue());
                } else if (changeEntry.getSourceUri() != null) {
                    value = getHistoryValue(context, changeEntry, changeEntry.getSourceUri());
                    valueType = "url";
                }

                // Empty old values are left out, while history:value is always written, possibly
                // empty.
                if (!oldValue.isEmpty()) {
                    PubElement oldValueElement = entry.addPubElement("history:oldValue", oldValue);
                    oldValueElement.addAttribute("type", oldValueType);
                }

                PubElement valueElement = entry.addPubElement("history:value", value);
                valueElement.addAttribute("type", valueType);
            }
        }
    }

    /**
     * Turns a raw history value into display text by change event kind, keeping the raw value
     * whenever a lookup fails.
     */
    private String getHistoryValue(PubResourceContext context, ChangeEntry changeEntry, String valueFromHistory) {
        String value = "";
        switch (changeEntry.getChangeEvent()) {
        case ATTRIBUTE:

            // User URLs become user names; otherwise a typed value is formatted through its
            // datatype URI.
            if (valueFromHistory.startsWith(Config.getInstance().getJFSUsersUrl())) {
                // This is a user value so return a user name
                value = LegacyPublishService.getUserNameFromURL(valueFromHistory, getExecutionContext());
            } else {
                RDFDatatype type = changeEntry.getValueDataType();
                if (type != null) {
                    value = PublishServiceUtil.formatAttributeValue(type.getURI(), valueFromHistory);
                } else {
                    value = valueFromHistory; // no data type, just report the value
                }
            }
            break;
        case TAG:
            // Tag values are tag URIs, shown by the tag's title.
            ArtifactTagger tagger = Activator.getInstance().getService(ArtifactTagger.class);
            try {
                Tag tag = tagger.getTag(valueFromHistory, executionContext);
                value = tag.getTitle();
            } catch (Exception e) {
                value = valueFromHistory;
            }
            break;
        case COMMENT:
            // Reads the comment feed at the value URI and shows the first entry's title.
            try {
                RestParams params = context.getExecutionContext().getRestParams().init(new RestParams());
                params.setPreauthorizedUser();
                IServiceRequest isr = IRestClient.GET.create(params.setURI(valueFromHistory));
                IServiceResponse response = isr.execute();
                InputStream historyStream = (InputStream) response.getAdapter(InputStream.class);
                CommentEntry comment = (CommentEntry) RecentFeedsUtil.deserializeCommentEntries(historyStream).get(0);
                value = comment.getTitle();
            } catch (Exception e) {
                value = valueFromHistory;
            }
            break;

        case FOLDER:
            IFolderHelper service = Activator.getInstance().getService(IFolderHelper.class);
            try {
                Folder folder = service.readFolder(valueFromHistory);
                value = folder.getTitle();
            } catch (Exception e) {
                value = valueFromHistory;
            }
            break;
        case LINK:
            // Starts from the raw value and tries the title of the link's source URI with its
            // query string removed, so "X?a=1" is described as "X". When that fails, an OSLC link
            // type other than References, named from the subject title with spaces removed, gets
            // its label from getOSLCLinkLabel.
            value = valueFromHistory;
            // test to see if this a link we can get a title for
            String sourceURI = changeEntry.getSourceUri();
            int paramsStart = sourceURI.indexOf('?');
            if (paramsStart > 0) {
                sourceURI = sourceURI.substring(0, paramsStart);
            }

            try {
                Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describeWithNodes(Arrays.asList(new String[] { sourceURI }), null,
                        getDescribeParams(null)).getDescribeResultMap();

                DescribeEntry linkDescribe = describeResultsMap.get(sourceURI).getFirstDescribeEntry("title");

                if (linkDescribe != null && linkDescribe.getValue() != null && !linkDescribe.getValue().isEmpty()) {
                    value = linkDescribe.getValue();
                }

            } catch (Exception e) {
                // Check if this type of link if it is a OSLC, then try to generate a label, by removing the whitespaces in linkType.
                String oslcLabel = null;
                String linkType = changeEntry.getChangeSubjectTitle();
                if (linkType != null) {
                    linkType = linkType.replaceAll(" ", "");
                }
                if (OSLCLinkType.isOSLCLinkType(linkType) && !OSLCLinkType.References.name().equals(linkType)) {
                    oslcLabel = getOSLCLinkLabel(valueFromHistory);
                }

                if (oslcLabel != null) {
                    value = oslcLabel;
                }
            }
            break;
        default:
            // The fallback formats the change entry's own value with its datatype unless the
            // history value is a user URL.
            if (valueFromHistory.startsWith(Config.getInstance().getJFSUsersUrl())) {
                // This is a user value so return a user name
                value = LegacyPublishService.getUserNameFromURL(valueFromHistory, getExecutionContext());
            } else {
                RDFDatatype type = changeEntry.getValueDataType();
                if (type != null) {
                    value = PublishServiceUtil.formatAttributeValue(type.getURI(), changeEntry.getValue());
                } else {
                    value = valueFromHistory;
                }
            }
        }

        return value;
    }

    public boolean isEtlMode() {
        return etlMode;
    }

    /**
     * True only when both ETL and links-only mode are set.
     */
    public boolean isETLLinkOnlyMode() {
        if (etlMode && linksOnlyMode) {
            return true;
        } else {
            return false;
        }

    }

    public boolean isNonEtlMode() {
        return !etlMode;
    }

    public void setEtlMode(boolean etlMode) {
        this.etlMode = etlMode;
    }

    public boolean isLinksOnlyMode() {
        return linksOnlyMode;
    }

    public void setLinksOnlyMode(boolean linksOnlyMode) {
        this.linksOnlyMode = linksOnlyMode;
    }

    public boolean outputPtext() {
        return ptext;
    }

    public void setPtext(boolean ptext) {
        this.ptext = ptext;
    }

    public boolean isNoLinksMode() {
        return noLinksMode;
    }

    public void setNoLinksMode(boolean noLinksMode) {
        this.noLinksMode = noLinksMode;
    }

    /**
     * Null or empty input is ignored, keeping any earlier filter.
     */
    public void setAttributes(String... attribs) {

        if (attribs == null || attribs.length <= 0)
            return;

        this.attributesArray = attribs;
        this.attributesSet = new HashSet<String>();
        this.attributesSet.addAll(Arrays.asList(attribs));
    }

    /**
     * Returns the filter as a Set or as the original array, or null for any other class or when no
     * filter was set.
     */
    @SuppressWarnings(UNUSED)
    public <T> T getAttributes(Class<T> clazz) {
        if (clazz == Set.class) {
            return clazz.cast(attributesSet);
        }
        if (clazz == String[].class) {
            return clazz.cast(attributesArray);
        }
        return null;
    }

    public boolean showEmbedTitles() {
        return embedsTitles;
    }

    public void setEmbedTitles(boolean showEmbedTitles) {
        this.embedsTitles = showEmbedTitles;
    }

    public boolean showEmbedMaximized() {
        return embedMaximized;
    }

    public void setEmbedMaximized(boolean showEmbedMaximized) {
        this.embedMaximized = showEmbedMaximized;
    }

    /**
     * The project counts as unknown when contextProjectURL is blank, and the implicit URI is used
     * when the context configuration is the global default.
     */
    public void startHarvesting(String[] resourceUris) throws Exception {
        startHarvesting(resourceUris, CharUtil.isNullOrBlank(getContextProjectUrl()), getContextConfiguration().isGlobalDefault());
    }

    /**
     * Retrieves the given resources in one bulk storage call and stores each parsed DOM in loaded
     * under the last segment of its concept URI. Review requests retrieve the concept URL
     * directly. Other resources are first resolved to a version URI, and versionMap links that
     * version back to its concept URL so responses can be matched to requests; resources without a
     * version are skipped.
     */
    public void startHarvesting(String[] resourceUris, boolean projectIsUnknown, boolean useImplicitUri) throws Exception {
        InternalHttpExecutionContext context = getExecutionContext();
        List<IServiceRequest> actions = Lists.newArrayList();
        versionMap = new HashMap<String, String>();

        // Get the resources from the version repository.
        // versionMap maps the response URL from the JFS server to the requested uri
        for (String resourceUri : resourceUris) {

            if (CharUtil.isNullOrBlank(resourceUri)) {
                continue;
            }

            String urlContext = RRCConstants.Service.Resources.getName();
            if (isReviewsRequest()) {
                urlContext = RRCConstants.Service.Reviews.getName();
            }

            // Input that does not start with the front-side URL is treated as an id and appended
            // to the resources or reviews service path.
            String id = resourceUri.startsWith(Config.getInstance().getRDMFrontSideURL()) ? null : resourceUri;
            String url = (id == null) ? resourceUri : Config.getInstance().getRDMFrontSideURL() + "/" + urlContext + "/" + resourceUri;
            if (id == null) {
                id = resourceUri.substring(resourceUri.lastIndexOf('/'));
            }

            if (isReviewsRequest()) {
                try {
                    actions.add(IStorageService.RETRIEVE.create(context.getStorageParams().setURI(url)));
                } catch (Exception ex) {
                    PublishService.logger.error(ex);
                }
            } else {
                String versionUri = null;
                String projectUrl = null;
                // With an unknown project, the version is looked up in the resource project's
                // default configuration when the implicit URI is used, or in the resource's
                // working configuration under an explicit GC; an unknown version falls back to the
                // concept URL itself.
                if (projectIsUnknown) {
                    // Get the project url from the resource, then calculate the version url directly for the requested resource
                    projectUrl = getResourceProject(url);
                    if (!CharUtil.isNullOrBlank(projectUrl)) {
                        if (useImplicitUri) {
                            // Get a local configuration using the URL of the service request
                            String defaultConfig = getDefaultConfiguration(projectUrl).getLocalUri();
                            QueryScopeParameters qp = new QueryScopeParameters();
                            qp.setConceptUri(url);
                            qp.setConfigurationUri(defaultConfig);
                            versionUri = Activator.getInstance().getService(IConfigurationCacheService.class).getVersion(qp);

                            if (CharUtil.isNullOrBlank(versionUri)) {
                                // We don't know this resource with the implicit GC.
                                // set back the versionUri to the concept uri
                                versionUri = url;
                            }

                        } else {
                            if (this.getContextConfiguration().isGlobal()) {
                                ReportingConfiguration lc = getWorkingConfiguration(url);

                                QueryScopeParameters qp = new QueryScopeParameters();
                                qp.setConceptUri(url);
                                qp.setConfigurationUri(lc.getLocalUri());
                                versionUri = Activator.getInstance().getService(IConfigurationCacheService.class).getVersion(qp);

                                if (CharUtil.isNullOrBlank(versionUri)) {
                                    // We don't know this resource with the local configuration
                                    // set back the versionUri to the concept uri
                                    versionUri = url;
                                }
                            }
                        }
                    }
                }
                // Whatever is still unresolved tries the execution context's version mapping, then
                // getVersionForConcept.
                if (versionUri == null) {
                    versionUri = context.getVersion(url);
                }
                if (versionUri == null) {
                    // could be an out of date view, and we can't assume anything if the project was unknown
                    versionUri = getVersionForConcept(url);
                }

                if (versionUri != null) {
                    this.versionMap.put(versionUri, url);
                    try {
                        actions.add(IStorageService.RETRIEVE.create(context.getStorageParams().setURI(versionUri)));
                    } catch (Exception ex) {
                        PublishService.logger.error(ex);
                    }
                }
            }
        }

        // All retrievals run in a single bulk call as the preauthorized user.
        List<IServiceExchange> loadedArtifacts = CoreServices.bulk(new CoreParams().setPreauthorizedUser(), actions);

        for (IServiceExchange x : loadedArtifacts) {
            try {
                String versionUri = x.getResponse().getServerPathURI();
                String conceptUri = this.versionMap.get(versionUri);
                // A response whose server path is not in versionMap keeps no concept URI, except
                // in review requests, where the version URI is used as the concept.
                if (conceptUri == null) {
                    if (isReviewsRequest()) {
                        conceptUri = versionUri;
                    }
                }
                String lastSegment = URIUtil.parse(conceptUri).toLastSegment();
                this.loaded.put(lastSegment, PublishServiceUtil.loadDOMInputStream((InputStream) x.getResponse().getAdapter(InputStream.class)));
            } catch (RuntimeException e) {
                if (PublishService.logger.isDebugEnabled()) {
                    PublishService.logger.debug(String.format("Exception loading %s", ((StorageParams) x.getRequest().getParameters()).getURI()), e);
                }
                // continue processing other resources
            }

        }
    }

    private boolean resourceExists(String url) {
        getContextConfiguration();
        try {
            IRestClient.HEAD.create((RestParams) getExecutionContext().getRestParams().copy(new RestParams())).execute();
            return true;
        } catch (Exception e) {
            return false;// HEAD not allowed or resource doesn't exist
        }
    }

    /**
     * Uses the context configuration's local URI, or the VVC working configuration for the concept
     * when there is none; the configuration cache then maps concept plus configuration to a
     * version URI, which may be null.
     */
    private String getVersionForConcept(String url) {
        ReportingConfiguration configuration = getContextConfiguration();
        String localConfig = configuration.getLocalUri();

        InternalHttpExecutionContext context = getExecutionContext();
        if (CharUtil.isNullOrBlank(localConfig)) {
            MappingParameters mp = context.getRestParams().init(new MappingParameters());
            mp.setConceptUri(url);

            IVVCService vvc = Activator.getInstance().getService(IVVCService.class);
            localConfig = vvc.getWorkingConfiguration(mp);
        }
        QueryScopeParameters qp = context.getRestParams().init(new QueryScopeParameters());
        qp.setConfigurationUri(localConfig);
        qp.setConceptUri(url);

        return Activator.getInstance().getService(IConfigurationCacheService.class).getVersion(qp);
    }

    /**
     * Loads the core artifact's document, then copies each rm:hasAttrVal node of it into the
     * binding's artifact element, so the binding document carries the core's attribute values.
     * Both documents must be in loaded under these ids, and versionMap must exist from an earlier
     * startHarvesting; if either document is missing nothing is copied.
     */
    public void coreHarvesting(String coreId, String bindingId) throws Exception {
        InternalHttpExecutionContext context = getExecutionContext();
        List<IServiceRequest> actions = Lists.newArrayList();
        String url = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName() + "/" + coreId;
        // The working configuration lookup runs first and the execution context's version mapping
        // only when it finds nothing.
        String versionUri = getVersionForConcept(url);

        if (versionUri == null) {
            versionUri = context.getVersion(url);
        }

        if (versionUri != null) {
            this.versionMap.put(versionUri, url);
            try {
                actions.add(IStorageService.RETRIEVE
                        .create(((StorageParams) (context.getStorageParams()).setURI(versionUri)).setPreauthorizedUser()));
            } catch (Exception ex) {
                PublishService.logger.error(ex);
            }
        }
        List<IServiceExchange> loadedArtifacts = CoreServices.bulk(new CoreParams().setPreauthorizedUser(), actions);
        for (IServiceExchange x : loadedArtifacts) {
            try {
                versionUri = x.getResponse().getServerPathURI();
                String conceptUri = this.versionMap.get(versionUri);
                String lastSegment = URIUtil.parse(conceptUri).toLastSegment();
                this.loaded.put(lastSegment, PublishServiceUtil.loadDOMInputStream((InputStream) x.getResponse().getAdapter(InputStream.class)));
            } catch (RuntimeException e) {
                if (PublishService.logger.isDebugEnabled()) {
                    PublishService.logger.debug(String.format("Exception loading %s", ((StorageParams) x.getRequest().getParameters()).getURI()), e);
                }
                // continue processing other resources
            }

        }

        // now copy the ptext
        Document srcDomCore = this.loaded.get(coreId);

        Document srcDombinding = this.loaded.get(bindingId);

        if (srcDomCore == null || srcDombinding == null) {
            return;
        }

        NodeList nodeList = PublishServiceUtil.xPathQuery(srcDomCore, "/rdf:RDF/rm:Artifact/rm:hasAttrVal");
        for (int x = 0; x < nodeList.getLength(); x++) {
            Node richtext = nodeList.item(x).cloneNode(true);
            // The artifact element is taken as the second child node of the binding document's
            // first node, so the parsed layout of that document decides where the nodes land. Each
            // clone is adopted into the binding document before being appended, since DOM refuses
            // to append a node owned by another document.
            Node artifactNode = srcDombinding.getFirstChild().getFirstChild().getNextSibling();
            srcDombinding.adoptNode(richtext);
            artifactNode.appendChild(richtext);
        }

    }

    /**
     * Tries the given id, then its last URI segment, so both "ABC" and a full URL ending in "/ABC"
     * find the same document.
     */
    public Document load(String resourceId) {

        Document document = loaded.get(resourceId);
        if (document == null) {
            resourceId = resourceId.replaceFirst(".*/", "");
            document = loaded.get(resourceId);
        }

        return document;
    }

    /**
     * Generates a random UUID the first time any instance asks; every instance then shares it.
     */
    public String getToken() {
        if (token == null) {
            this.setToken(UUID.generate().getUuidValue());
        }
        return token;
    }

    public void setToken(String token) {
        PubResourceContext.token = token;
    }

    /**
     * Appends the alternative (dcterms:relation) URI and the title to qmLinks, either possibly
     * null; ETL mode appends two nulls without any request. Results are cached in the execution
     * context under a named object, so a link repeated within one request is fetched once.
     */
    protected void getQMLink(String qmURL, ArrayList<String> qmLinks) {
        long startTime = System.currentTimeMillis();
        String qmTitle = null;
        if (isEtlMode()) {
            qmLinks.add(null);
            qmLinks.add(null);
            return;
        }
        Map<String, ArrayList<String>> qmAlternativeLinksCache = null;
        qmAlternativeLinksCache = (Map<String, ArrayList<String>>) getExecutionContext().getObject("QMAlternativeLinksCache");
        if (qmAlternativeLinksCache == null) {
            qmAlternativeLinksCache = new HashMap<String, ArrayList<String>>();
        } else if (qmAlternativeLinksCache.containsKey(qmURL)) {
            PublishService.logger.debug("QM Alternative link found on cache");
            qmLinks.addAll(qmAlternativeLinksCache.get(qmURL));
            return;
        }

        String alternative = null;
        try {
            getExecutionContext();
            // The comma joining the two requested properties is URL-encoded; other resources ask
            // only for the title.
            String semiEncoded = URLEncoder.encode(",", Charsets.UTF_8.toString());
            String uri = null;
            if (qmURL.contains("oslc_qm")) {
                uri = qmURL + "?oslc.properties=dcterms:relation" + semiEncoded + "dcterms:title";
            } else {
                uri = qmURL + "?oslc.properties=dcterms:title";
            }
            IServiceResponse response = null;
            RestParams oslcParams = new RestParams().setPreauthorizedUser();
            // The request's global configuration is appended as oslc_config.context so the remote
            // resource is read in the same configuration.
            if (getExecutionContext().getGlobalConfiguration() != null) {
                uri = uri + "&" + "oslc_config.context" + "=" + getExecutionContext().getGlobalConfiguration();
            }
            oslcParams.setURI(uri);
            oslcParams.setOSLCVersion("2.0");
            oslcParams.setAccept(HttpContentTypes.RdfXml.getMimeType());

            try {
                response = IRestClient.GET.create(oslcParams).execute();
            } catch (Throwable e) {
                PublishService.logger.warn("Could not GET remote resource " + uri);
            }

            if (response != null) {
                Document qmOSLCArtifactDOM = PublishServiceUtil.loadDOMInputStream((InputStream) response.getAdapter(InputStream.class));
                NodeList relationList = PublishServiceUtil.xPathQuery(qmOSLCArtifactDOM, "//*[local-name()='relation']");
                // The relation is used only when exactly one is present, with any trailing
                // oslc_config.context query cut off.
                if (relationList.getLength() == 1) {
                    alternative = relationList.item(0).getAttributes().getNamedItem("rdf:resource").getTextContent();
                    if ((alternative != null) && (alternative.contains("?oslc_config.context"))) {
                        // strip the configuration context from the alternative link
                        alternative = alternative.substring(0, alternative.indexOf("?oslc_config.context"));
                    }
                }
                // Get the title, only when exactly one title is present
                NodeList titleList = PublishServiceUtil.xPathQuery(qmOSLCArtifactDOM, "//*[local-name()='title']");
                if (titleList.getLength() == 1) {
                    qmTitle = titleList.item(0).getTextContent();
                }
            }
        } catch (Exception e) {
            PublishService.logger.error("Error", e);
        }
        qmLinks.add(alternative);
        qmLinks.add(qmTitle);
        PublishService.logger.debug("QM OSLC link retrieved in " + (System.currentTimeMillis() - startTime) + " ms");
        // Only a result with a relation or a title is cached, with the caller's list itself stored
        // as the value; failed lookups are tried again next time.
        if (alternative != null || qmTitle != null) {
            qmAlternativeLinksCache.put(qmURL, qmLinks);
            getExecutionContext().putObject("QMAlternativeLinksCache", qmAlternativeLinksCache);
        }
    }

    /**
     * Gets a display title for an external link target from the front-side links service, in the
     * context configuration and project, taking the first title element. Labels are cached per
     * target URL in the execution context; only non-null labels are stored, so failed lookups are
     * tried again.
     */
    protected String getOSLCLinkLabel(String oslcURL) {
        long startTime = System.currentTimeMillis();
        Map<String, String> OSLCLinkLabelsCache = null;
        OSLCLinkLabelsCache = (Map<String, String>) getExecutionContext().getObject("OSLCLinkLabelsCache");
        if (OSLCLinkLabelsCache == null) {
            OSLCLinkLabelsCache = new HashMap<String, String>();
        } else if (OSLCLinkLabelsCache.containsKey(oslcURL)) {
            PublishService.logger.debug("Link label found on cache");
            return OSLCLinkLabelsCache.get(oslcURL);
        }
        String label = null;
        try {
            getExecutionContext();
            String url = Config.getInstance().getRDMFrontSideURL() + "/links?target=" + oslcURL;
            RestParams restParams = new RestParams();
            ReportingConfiguration configuration = getContextConfiguration();

            configuration.apply(restParams);
            if (getContextProjectUrl() != null) {
                restParams.setProjectContext(getContextProjectUrl());
            }

            IServiceResponse response = IRestClient.GET.create(restParams.setPreauthorizedUser().setURI(url)).execute();
            Document linkArtifactDOM = PublishServiceUtil.loadDOMInputStream((InputStream) response.getAdapter(InputStream.class));
            // Get the title; returns the first title
            NodeList resultNode = PublishServiceUtil.xPathQuery(linkArtifactDOM, "//*[local-name()='title']");
            if (resultNode.getLength() > 0) {
                label = resultNode.item(0).getTextContent();
            }

            // Prepend the ID for change management resources
            if (label != null && oslcURL.contains("/ccm/resource")) {
                // The id is the URL's last segment, so a target ending in "/123" titled "Fix"
                // becomes "123: Fix", unless the title already starts with that prefix.
                String idPrefix = oslcURL.substring(oslcURL.lastIndexOf('/') + 1, oslcURL.length()) + ": ";
                if (!label.startsWith(idPrefix)) {
                    label = idPrefix + label;
                }
            }

        } catch (Exception e) {
            PublishService.logger.error(ExceptionUtils.getStackTrace(e));
        }
        PublishService.logger.debug("Link label retrieved in " + (System.currentTimeMillis() - startTime) + " ms");
        if (label != null) {
            OSLCLinkLabelsCache.put(oslcURL, label);
            getExecutionContext().putObject("OSLCLinkLabelsCache", OSLCLinkLabelsCache);
        }

        return label;
    }

    public boolean shouldConsiderPwnedLinks() {
        return considerPwnedLinks;
    }

    public void setConsiderPwnedLinks(boolean considerPwnedLinks) {
        this.considerPwnedLinks = considerPwnedLinks;
    }

    /**
     * Returns null for a blank project URL and when the default configuration service reports
     * none.
     */
    public ReportingConfiguration getDefaultConfiguration(String projectURL) {
        if (CharUtil.isNullOrBlank(projectURL)) {
            return null;
        }

        ReportingConfiguration configuration = configurations.get(projectURL);

        if (configuration == null) {
            IDefaultConfigurationService defaultConfigurationService = Activator.getInstance().getService(IDefaultConfigurationService.class);
            String config = defaultConfigurationService.getDefaultProjectConfiguration(new RestParams().setProjectContext(projectURL));

            if (config != null) {
                configuration = new ReportingConfiguration(config);
                configurations.put(projectURL, configuration);
            }
        }
        return configuration;
    }

    public ReportingConfiguration getContextConfiguration() {
        return contextConfiguration;
    }

    /**
     * Global configurations go in the Configuration-Context header and all others in
     * vvc.configuration; the value is passed through SecurityUtil.sanitizeHeader.
     */
    public Header getContextConfigurationHeader() {
        ReportingConfiguration configuration = getContextConfiguration();

        if (configuration.isGlobal()) {
            return new BasicHeader("Configuration-Context", SecurityUtil.sanitizeHeader(configuration.getUri()));
        } else {
            return new BasicHeader("vvc.configuration", SecurityUtil.sanitizeHeader(configuration.getUri()));
        }
    }

    /**
     * Also makes that project the context project.
     */
    public void setProjectDefaultConfigurationAsContextConfiguration(String projectURL) {
        this.contextProjectURL = projectURL;
        setContextConfigurationOnly(getDefaultConfiguration(projectURL));
    }

    /**
     * Also writes the configuration onto the original request's header, vvc.configuration when
     * local and Configuration-Context otherwise, so later service calls built from the request
     * carry it; the argument must not be null.
     */
    public void setContextConfigurationOnly(ReportingConfiguration configuration) {
        this.contextConfiguration = configuration;

        if (configuration.isLocal()) {
            executionContext.getRequest().setHeader("vvc.configuration", configuration.getUri());
        } else {
            executionContext.getRequest().setHeader("Configuration-Context", configuration.getUri());
        }
    }

    public String getContextProjectUrl() {
        return this.contextProjectURL;
    }

    public void setFullLoad(boolean isFullLoad) {
        this.fullLoad = isFullLoad;
    }

    public boolean isFullLoad() {
        return fullLoad;
    }

    /**
     * In ETL mode, only return data for projects that are not configuration management enabled
     */
    public boolean shouldReturnDataForProject(String projectUrl) {
        // A blank project URL yields false with a warning; outside ETL mode every project
        // qualifies.
        if (CharUtil.isNullOrBlank(projectUrl)) {
            PublishService.logger.warn("Null project url detected!");
            return false;
        }

        if (isNonEtlMode()) {
            return true;
        }
        if (ProjectAreaService.isCMEnabled(projectUrl)) {
            return false;
        }
        return true;
    }

    /**
     * Version labels are shown only outside ETL mode, when enabled in the configuration
     */
    public boolean shouldDisplayVersionLabel() {
        if (isNonEtlMode() && Config.getInstance().isShowingVersionLabel()) {
            return true;
        }
        return false;
    }

    public Set<String> getAssociatedOptInProjects() throws Exception {
        return this.getAssociatedOptInProjects(this.getContextProjectUrl());
    }

    /**
     * The first result is kept for the life of the context and returned later even for a different
     * project URL.
     */
    public Set<String> getAssociatedOptInProjects(String projectUrl) throws Exception {
        if (associatedOptInProjects != null) {
            return associatedOptInProjects;
        }
        associatedOptInProjects = DerivedLinksRestService.getAssociatedOptInProjects(projectUrl);
        return associatedOptInProjects;
    }

    /**
     * Reads the resource as RDF/XML into a Jena Model using the request's REST parameters,
     * optionally as the preauthorized user.
     */
    public Model getResource(String resourceUri, boolean usePreauthorizedUser) {

        RestParams restParams = (RestParams) getExecutionContext().getRestParams().copy(new RestParams());
        restParams.setURI(resourceUri);
        restParams.setAccept(HttpContentTypes.RdfXml.getMimeType());
        if (usePreauthorizedUser) {
            restParams.setPreauthorizedUser();
        }
        IRestClient restClient = Activator.getInstance().getService(IRestClient.class);
        IServiceResponse response = restClient.get(restParams);
        return (Model) response.getAdapter(Model.class);
    }

    public boolean isReviewsRequest() {
        return isReviewsRequest;
    }

    /**
     * The context project is used only when no resource id is given; otherwise the project is
     * resolved from the resource.
     */
    public IProjectTypeSystem getTypeSystem(String resourceId) {
        String projectUrl = null;
        if (CharUtil.isNullOrBlank(resourceId)) {
            projectUrl = getContextProjectUrl();
        }
        return getTypeSystem(resourceId, projectUrl);
    }

    /**
     * Returns the project type system for the local and global URIs of the resolved configuration;
     * a bare id becomes the front-side resources URL. The implicit GC resolves to the project
     * default, another global configuration to the resource's working configuration, and a local
     * configuration owned by a different project to this project's default: a context LC of
     * project P1 used for a resource of P2 switches to P2's default.
     */
    public IProjectTypeSystem getTypeSystem(String resourceId, String projectUrl) {

        ReportingConfiguration configuration = getContextConfiguration();
        String resourceUrl = resourceId;

        if (!CharUtil.isNullOrBlank(resourceId)) {
            // Ensure that we have the resource URL
            if (!resourceId.startsWith(Config.getInstance().getRDMFrontSideURL())) {
                resourceUrl = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.name().toLowerCase() + "/" + resourceId;
            }
            if (CharUtil.isNullOrBlank(projectUrl)) {
                projectUrl = getResourceProject(resourceUrl);
            }
        }

        // Resolve to a local configuration
        if (configuration.isGlobalDefault()) {
            configuration = getDefaultConfiguration(projectUrl);
        } else if (configuration.isGlobal()) {
            configuration = getWorkingConfiguration(resourceUrl);
        } else if (configuration.isLocal()) {
            IConfigurationCacheService configCache = Activator.getInstance().getService(IConfigurationCacheService.class);
            String configProject = configCache.findProjectForConfiguration(configuration.getUri());
            if ((!CharUtil.isNullOrBlank(configProject)) && (!configProject.equals(projectUrl))) {
                configuration = getDefaultConfiguration(projectUrl);
            }
        }

        IProjectTypeSystemProvider typeSystemProvider = Activator.getInstance().getService(IProjectTypeSystemProvider.class);
        IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(projectUrl, configuration.getLocalUri(), configuration.getGlobalUri());

        return typeSystem;
    }

    /**
     * Asks the VVC service for the working local configuration of the concept, using the request's
     * REST parameters, and wraps the answer.
     */
    public ReportingConfiguration getWorkingConfiguration(String resourceUrl) {
        IVVCService vvc = Activator.getInstance().getService(IVVCService.class);
        MappingParameters mp = getExecutionContext().getRestParams().init(new MappingParameters());
        mp.setConceptUri(resourceUrl);

        String lc = vvc.getWorkingConfiguration(mp);

        return new ReportingConfiguration(lc);
    }

    /**
     * Keeps a project that is already set.
     */
    public void setContextProjectUrlIfNull(String projectUrl) {

        if (this.contextProjectURL == null) {
            this.contextProjectURL = projectUrl;
        }
    }

    /**
     * Assigned in createDescribeInfo: Binding for bindings, Module for resources with
     * rm:structure, Core otherwise.
     */
    static enum InfoType {
        Core, Binding, Module;
    }

    /**
     * Date and contributor filters for addHistory. Non-empty contributor URIs are joined with
     * commas, so "a", "" and "b" give "a,b". The has methods compare with the empty string, so
     * callers pass empty strings rather than null for absent dates.
     */
    static class HistoryInfo {
        private String startDate = null;
        private String endDate = null;
        private String contributorURI = "";

        public HistoryInfo(String startDate, String endDate, String[] contributorURIs) {
            this.startDate = startDate;
            this.endDate = endDate;
            boolean hasLastComa = false;
            if (contributorURIs != null) {
                for (int i = 0; i < contributorURIs.length; i++) {
                    if (contributorURIs[i] != null && !contributorURIs[i].equals("")) {
                        String previousContributors = this.contributorURI;
                        this.contributorURI = previousContributors + contributorURIs[i] + ",";
                        hasLastComa = true;
                    }
                }
                if (hasLastComa) {
                    this.contributorURI = this.contributorURI.substring(0, this.contributorURI.length() - 1);
                }
            }
        }

        public String getStartDate() {
            return this.startDate;
        }

        public boolean hasStartDate() {
            if (this.startDate.equals("")) {
                return false;
            }
            return true;
        }

        public String getEndDate() {
            return this.endDate;
        }

        public boolean hasEndDate() {
            if (this.endDate.equals("")) {
                return false;
            }
            return true;
        }

        public String getContributorURI() {
            return this.contributorURI;
        }

        public boolean hasContributorURI() {
            if (this.contributorURI.equals("")) {
                return false;
            }
            return true;
        }

    }

    /**
     * Copies DescribeInfo records for bindings. Strings and most lists are copied, attributes are
     * deep-copied and configuration and module context get new objects, while customAttrs is
     * shared with the original, nodes start empty and links are copied without their DescribeInfo
     * back-reference.
     */
    static class DescribeInfoFactory {
        static DescribeInfo copy(DescribeInfo info) {
            DescribeInfo copy = new DescribeInfo(info.projectArea);
            copy.id = info.id;
            copy.eTag = info.eTag;
            copy.uri = info.uri;
            copy.format = info.format;
            copy.title = info.title;
            copy.description = info.description;
            copy.identifier = info.identifier;
            copy.projectAreaId = info.projectAreaId;
            copy.configuration = copy(info.configuration);
            copy.parentFolder = info.parentFolder;
            copy.created = info.created;
            copy.modified = info.modified;
            copy.creator = info.creator;
            copy.primaryText = info.primaryText;
            copy.objectType = info.objectType;
            for (String toCopy : info.objectTypeRoles) {
                copy.objectTypeRoles.add(toCopy);
            }
            copy.infoType = info.infoType;
            copy.moduleContext = copy(info.getModuleContext());
            copy.tags = new ArrayList<String>(info.tags.size());
            for (String tag : info.tags) {
                copy.tags.add(tag);
            }
            copy.nodes = new ArrayList<String>();
            copy.outgoing = new ArrayList<LinkInfo>(info.outgoing.size());
            for (LinkInfo toCopy : info.outgoing) {
                copy.outgoing.add(semiCopy(toCopy));
            }
            copy.incoming = new ArrayList<LinkInfo>(info.incoming.size());
            for (LinkInfo toCopy : info.incoming) {
                copy.incoming.add(semiCopy(toCopy));
            }
            copy.attributes = copy(info.attributes);
            copy.customAttrs = info.customAttrs;
            copy.wrappedResourceURI = info.wrappedResourceURI;
            copy.wrappedResourceRevisionURI = info.wrappedResourceRevisionURI;

            return copy;
        }

        /**
         * Copies both map levels and every DescribeEntry, so edits to the copy's attributes do not
         * reach the original.
         */
        static HashMap<String, Map<String, List<DescribeEntry>>> copy(HashMap<String, Map<String, List<DescribeEntry>>> attributes) {
            HashMap<String, Map<String, List<DescribeEntry>>> copy = new HashMap<String, Map<String, List<DescribeEntry>>>();
            for (String key : attributes.keySet()) {
                Map<String, List<DescribeEntry>> entries = attributes.get(key);
                Map<String, List<DescribeEntry>> entriesCopy = new HashMap<String, List<DescribeEntry>>(entries.size());
                for (String eKey : entries.keySet()) {
                    List<DescribeEntry> eList = entries.get(eKey);
                    List<DescribeEntry> eListCopy = new ArrayList<DescribeEntry>(eList.size());
                    for (DescribeEntry describe : eList) {
                        eListCopy.add(copy(describe));
                    }
                    entriesCopy.put(eKey, eListCopy);
                }
                copy.put(key, entriesCopy);
            }
            return copy;
        }

        static DescribeEntry copy(DescribeEntry entry) {
            DescribeEntry copy = new DescribeEntry();
            copy.setBindingType(entry.getBindingType());
            copy.setName(entry.getName());
            copy.setNamespace(entry.getNamespace());
            copy.setValue(entry.getValue());
            copy.setDatatype(entry.getDatatype());
            return copy;
        }

        static ReportingConfiguration copy(ReportingConfiguration configuration) {

            if (configuration == null) {
                return null;
            }

            return new ReportingConfiguration(configuration.getUri(), configuration.isGlobal());
        }

        /**
         * Copies every field except artifactFormat.
         */
        static ModuleContext copy(ModuleContext ctx) {
            ModuleContext copy = new ModuleContext();
            copy.moduleUri = ctx.moduleUri;
            copy.parentUri = ctx.parentUri;
            copy.bookOrder = ctx.bookOrder;
            copy.section = ctx.section;
            copy.depth = ctx.depth;
            copy.isHeading = ctx.isHeading;
            copy.boundUri = ctx.boundUri;

            return copy;
        }

        /**
         * Leaves out the info back-reference, so the copy's getters fall back to its own fields.
         */
        static LinkInfo semiCopy(LinkInfo info) {
            LinkInfo copy = new LinkInfo();
            copy.id = info.id;
            copy.uri = info.uri;
            copy.title = info.title;
            copy.format = info.format;
            copy.rel = info.rel;
            copy.type = info.type;
            copy.linktype = info.linktype;
            copy.revision = info.revision;
            copy.configurationUrl = info.configurationUrl;
            copy.relation = info.relation;
            copy.alternative = info.alternative;
            copy.label = info.label;

            return copy;
        }
    }

    /**
     * sameAs holds an enum constant name chosen by getLinkTypeInfo, not a URI.
     */
    static class LinkTypeInfo {
        public String uri;
        public String title;
        public String subjectToObjectLabel;
        public String objectToSubjectLabel;
        public String sameAs;
    }

    static class ModuleContext {
        public String moduleUri;
        public String parentUri;
        public String bookOrder;
        public String section;
        public String depth;
        public String boundUri;
        public String isHeading;
        public String artifactFormat;
    }

    /**
     * Used for projects, folders and tags alike; getTagInfos is the only code here that sets
     * scope.
     */
    static class MetaInfo {
        public String uri;
        public String title;
        public String description;
        public String scope; // reporting tag or folder scope uri
    }

    /**
     * Getters prefer the linked DescribeInfo when one is set and fall back to the link's own
     * fields.
     */
    static class LinkInfo {
        public String id; // this should be only the GUID not the http://../resources URL
        public String uri;
        public String title;
        public String format;
        public String rel;
        public String type;
        public String linktype;
        public String revision;
        public String configurationUrl;
        public String relation;
        public String alternative;
        public String label;

        public DescribeInfo info;

        public String getId() {
            if (this.info == null)
                return this.id;

            return this.info.id;
        }

        public String getUri() {
            return info == null ? uri : info.uri;
        }

        /**
         * The link's own title wins; the DescribeInfo title is used only when the link has none.
         */
        public String getTitle() {
            if (this.title == null && this.info != null) {
                return this.info.title;
            }
            return this.title;
        }

        /**
         * Ignores the linked DescribeInfo and returns defaultTitle whenever the link has no title
         * of its own.
         */
        public String getTitle(String defaultTitle) {
            if (this.title == null) {
                return defaultTitle;
            }

            return this.title;
        }

        public String getFormat() {
            return info == null ? format : info.format;
        }

        public String getRel() {
            return rel;
        }

        /**
         * Without an explicit type, links with rel "Managed requirement" or the requirement
         * content format are "reqArtifact", and anything else "Link".
         */
        public String getType() {
            if (type != null) {
                return type;
            }
            return "Managed requirement".equals(getRel()) || "application/x-com.ibm.rdm.requirement+xml".equals(getFormat()) ? "reqArtifact" : "Link";
        }

        public String getLinkType() {
            return linktype;
        }

        /**
         * Uses the linked artifact's eTag as the revision when one is attached.
         */
        public String getRevision() {
            return info == null ? revision : info.eTag;
        }

        /**
         * Falls back to getUri, so the relation is the linked artifact's URI when none was set.
         */
        public String getRelation() {
            if (this.relation != null) {
                return this.relation;
            }
            return getUri();
        }

        /**
         * With a relation set, returns alternative as stored. Otherwise an explicit alternative
         * wins, else a publish URL is built: requirement-format targets use the requirements path
         * and others resources, with the id as resourceURI, so id ABC gives
         * ".../publish/resources?resourceURI=ABC".
         */
        public String getAlternative() {
            if (this.relation != null) {
                return this.alternative; // FIXME: Could be null, if the context does not know how to get this information
            }
            if (this.alternative != null) {
                return this.alternative;
            }

            String alternative = Config.getInstance().getRDMFrontSideURL() + "/publish/";
            alternative = alternative + (("application/x-com.ibm.rdm.requirement+xml".equals(getFormat())) ? "requirements" : "resources");
            alternative = alternative + "?resourceURI=" + getId();

            return alternative;
        }
    }

    /**
     * eTag starts empty, which createDescribeInfo's blank check uses to decide whether a binding
     * already has an eTag; moduleContext is created on first access.
     */
    static class DescribeInfo {
        public DescribeInfo(String projectArea) {
            this.projectArea = projectArea;
        }

        public String id;
        public String eTag = "";
        public String uri;
        public String format;
        public String title;
        public String description;
        public String identifier;
        public String projectAreaId;
        public String projectArea;
        public ReportingConfiguration configuration;
        public String parentFolder; // folder scope
        public String created;
        public String modified;
        public String creator;
        public String primaryText;
        public String type;
        public String objectType;
        public List<String> objectTypeRoles = new ArrayList<String>();
        public InfoType infoType = InfoType.Core;
        private ModuleContext moduleContext = null;
        public List<String> tags = new ArrayList<String>(); // tags or reporting tags
        public List<LinkInfo> outgoing = new ArrayList<LinkInfo>();
        public List<LinkInfo> incoming = new ArrayList<LinkInfo>();
        public List<String> nodes = new ArrayList<String>();
        public HashMap<String, Map<String, List<DescribeEntry>>> attributes = new HashMap<String, Map<String, List<DescribeEntry>>>();
        public List<PubCustomAttrDetails> customAttrs = new ArrayList<PubCustomAttrDetails>();
        public String wrappedResourceURI;
        public String wrappedResourceRevisionURI;

        public ModuleContext getModuleContext() {
            if (moduleContext == null) {
                moduleContext = new ModuleContext();
            }
            return moduleContext;
        }

    }

    /**
     * Execution context that reports a fixed project and configuration in place of the request's:
     * the project comes from the constructor, the local and global URIs from the
     * ReportingConfiguration, and REST and query parameters get that configuration applied after
     * the superclass builds them. A null configuration leaves the superclass values in place.
     */
    public class ExecutionContext extends InternalHttpExecutionContext {
        private String resourceContext;
        private ReportingConfiguration configuration;

        public ExecutionContext(HttpRequest request, HttpResponse response, String projectUri, ReportingConfiguration configuration) {
            super(request, response);
            this.resourceContext = projectUri;
            this.configuration = configuration;
        }

        @Override
        public String getConfiguration() {
            if (this.configuration == null) {
                return null;
            }
            return this.configuration.getLocalUri();
        }

        @Override
        public String getGlobalConfiguration() {
            if (this.configuration == null) {
                return null;
            }
            return this.configuration.getGlobalUri();
        }

        @Override
        public RestParams getRestParams() {
            // Applied on every call, on top of the parameters the superclass returns.
            RestParams params = super.getRestParams();

            if (configuration != null) {
                configuration.apply(params);
            }
            return params;
        }

        @Override
        public QueryParams getQueryParams() {
            QueryParams params = super.getQueryParams();

            if (configuration != null) {
                configuration.apply(params);
            }
            return params;
        }

        @Override
        public String getProjectContext() {
            return this.resourceContext;
        }

    }

    /**
     * Immutable description of one attribute definition: its title, definition URI, range URI as
     * type, value type and flags.
     */
    static class MatchingAttrDefDetails {
        private final String label;
        private final String uri;
        private final String type;
        private final boolean isMultiValued;
        private final boolean isEnum;
        private final String valueType;

        public MatchingAttrDefDetails(String label, String uri, String type, String valueType, boolean isMultiValued, boolean isEnum) {
            this.label = label;
            this.uri = uri;
            this.type = type;
            this.valueType = valueType;
            this.isMultiValued = isMultiValued;
            this.isEnum = isEnum;
        }

        public String getLabel() {
            return label;
        }

        public String getUri() {
            return uri;
        }

        public String getType() {
            return type;
        }

        public String getValueType() {
            return valueType;
        }

        public boolean isMultiValued() {
            return isMultiValued;
        }

        public boolean isEnum() {
            return isEnum;
        }

        @Override
        public String toString() {
            StringBuilder mtchingAttrDefDetails = new StringBuilder("Label:");
            mtchingAttrDefDetails.append(label);
            mtchingAttrDefDetails.append("\nURI:").append(uri);
            mtchingAttrDefDetails.append("\nType:").append(type);
            mtchingAttrDefDetails.append("\nValue Type:").append(valueType);
            mtchingAttrDefDetails.append("\nIs Enum:").append(isEnum);
            mtchingAttrDefDetails.append("\nIs Multivalued:").append(isMultiValued);
            return mtchingAttrDefDetails.toString();
        }

    }

    /**
     * One value of a custom attribute on one artifact, so a multi-valued attribute yields one
     * instance per value. The enum label and value are null for non-enum attributes and for
     * unknown enum entries.
     */
    static class PubCustomAttrDetails {
        private final String label;
        private final String uri;
        private final String type;
        private final String valueType;
        private final String attrVal;
        private final String enumLabel;
        private final String enumValue;
        private final boolean isMultiValued;
        private final boolean isEnum;

        public PubCustomAttrDetails(String label, String uri, String type, String valueType, String attrVal, String enumLabel, String enumValue,
                boolean isMultiValued, boolean isEnum) {
            this.label = label;
            this.uri = uri;
            this.type = type;
            this.valueType = valueType;
            this.attrVal = attrVal;
            this.enumLabel = enumLabel;
            this.enumValue = enumValue;
            this.isMultiValued = isMultiValued;
            this.isEnum = isEnum;
        }

        public String getLabel() {
            return label;
        }

        public String getUri() {
            return uri;
        }

        public String getType() {
            return type;
        }

        public String getValueType() {
            return valueType;
        }

        public String getAttrVal() {
            return attrVal;
        }

        public String getEnumLabel() {
            return enumLabel;
        }

        public boolean isMultiValued() {
            return isMultiValued;
        }

        public boolean isEnum() {
            return isEnum;
        }

        public String getEnumValue() {
            return enumValue;
        }

        @Override
        public String toString() {
            StringBuilder customAttrDetails = new StringBuilder("Label:");
            customAttrDetails.append(label);
            customAttrDetails.append("\nURI:").append(uri);
            customAttrDetails.append("\nType:").append(type);
            customAttrDetails.append("\nValue Type:").append(valueType);
            customAttrDetails.append("\nAttr Val:").append(attrVal);
            customAttrDetails.append("\nIs Enum:").append(isEnum);
            if (isEnum) {
                customAttrDetails.append("\nEnum Label:").append(enumLabel);
                customAttrDetails.append("\nEnum Value:").append(enumValue);
            }
            customAttrDetails.append("\nIs Multivalued:").append(isMultiValued);
            return customAttrDetails.toString();
        }
    }

    /**
     * One enumeration entry: uri is the entry URI and its key in the project map, value its
     * rdf:value.
     */
    static class PubAttributeTypeEnum {
        private final String label;
        private final String uri;
        private final String value;

        public PubAttributeTypeEnum(String uri, String label, String value) {
            this.label = label;
            this.uri = uri;
            this.value = value;

        }

        public String getLabel() {
            return label;
        }

        public String getUri() {
            return uri;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            StringBuilder attributeTypeEnum = new StringBuilder("Label:");
            attributeTypeEnum.append(label);
            attributeTypeEnum.append("\nURI:").append(uri);
            attributeTypeEnum.append("\nValue:").append(value);
            return attributeTypeEnum.toString();
        }
    }

    /**
     * uri holds the last segment of the definition URL as set by getAttributeInfo; type is the
     * range's valueType or null.
     */
    static class PubAttributeDefinition {
        public String label;
        public String uri;
        public String type;

        @Override
        public String toString() {
            return "URI: " + uri + ", " + "Label: " + label + ", " + "Type: " + type;
        }

        public PubAttributeDefinition(String label, String uri, String type) {
            this.label = label;
            this.uri = uri;
            this.type = type;

        }

        public String getLabel() {
            return label;
        }

        public String getUri() {
            return uri;
        }

        public String getType() {
            return type;
        }
    }

    static class PubObjectTypes {
        public String uri;
        public String name;
        public Map<String, PubAttributeDefinition> attributes = new HashMap<String, PubAttributeDefinition>();

        public PubObjectTypes(String objectUri, String name, Map<String, PubAttributeDefinition> attributes) {
            this.uri = objectUri;
            this.name = name;
            this.attributes = attributes;
        }

        /**
         * Keeps the empty attribute map from the field initializer, so getAttributes never returns
         * null for types built without attributes.
         */
        public PubObjectTypes(String objectUri, String name) {
            this.uri = objectUri;
            this.name = name;
        }

        public String getUri() {
            return uri;
        }

        public String getName() {
            return name;
        }

        public Map<String, PubAttributeDefinition> getAttributes() {
            return attributes;
        }
    }

}
