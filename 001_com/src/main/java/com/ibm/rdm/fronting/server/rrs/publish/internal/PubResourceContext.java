/*
 * Gathers and caches what a publishing request needs about repository resources. That includes
 * describe results turned into DescribeInfo records, resource projects, configurations and
 * components, attribute definitions, type systems, repository links, harvested storage documents,
 * history entries and review comments. The constructor reads the request parameters through a
 * RequestScope once and fixes the modes (ETL, links-only, no-links, history, cover page and
 * others) that many later calls branch on. Most lookups go through per-instance maps filled on
 * first success, so a resource is usually described, and a project's default configuration
 * resolved, only once per context. Configuration resolution recurs everywhere: a global default
 * request configuration becomes the default configuration of the resource's project, another
 * global configuration becomes its working local configuration for the resource, and opt-out
 * projects outside the scope project use their own default.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ExecutionContext;
import com.ibm.rdm.fronting.server.rrs.publish.utils.LinksCacheNagger;
import com.ibm.rdm.fronting.server.rrs.publish.utils.PublishLinksHandler;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestFilters;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestScope;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.util.PubUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import com.hp.hpl.jena.vocabulary.DC;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.spi.ReflectionUtil;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfoFactory;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ModuleContext;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import java.util.ArrayList;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentInfo;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.PubCustomAttrDetails;
import com.ibm.rdm.fronting.server.services.vvc.ComponentParams;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;
import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.RMRestClientBridge;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.DirectRequestCheck;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import java.io.InputStream;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import com.ibm.rdm.fronting.server.core.jpi.internal.JAFQuerySparqlCollector;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.common.history.ChangeLogSource;
import com.ibm.rdm.fronting.server.common.history.History;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderHelper;
import com.ibm.rdm.fronting.server.services.history.IHistoryService;
import com.ibm.rdm.fronting.server.services.history.internal.HistoryParams;
import com.ibm.rdm.fronting.server.services.tags.internal.ArtifactTagger;
import java.text.ParseException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.services.vvc.GlobalConfigurationParams;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import java.net.URLEncoder;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import java.util.Locale;
import org.apache.commons.lang3.exception.ExceptionUtils;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.exception.ServiceUnavailableException;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.core.changeevents.handlers.ProjectModificationsEventHandler;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingTracer;
import java.sql.Timestamp;

/**
 * Only describeInfoMap and executionContextsWithConfig are concurrent maps, and getResourceProject
 * and the general links-cache builder are synchronized on the context. The other per-request
 * caches are plain HashMaps filled without a lock.
 */
public class PubResourceContext {

	/**
	 * Title and description record for a project, component, folder or tag. It is cached in
	 * metaInfoMap under the URI it was requested with, and only the tag lookup fills scope.
	 */
	static class MetaInfo {
		public String uri;
		public String title;
		public String description;
		public String scope;
	}

	/**
	 * Describe-derived data for a link type. sameAs holds the name of a well-known link type
	 * constant rather than a URI, falling back to the generic Link name.
	 */
	static class LinkTypeInfo {
		public String uri;
		public String title;
		public String subjectToObjectLabel;
		public String objectToSubjectLabel;
		public String sameAs;
	}

	/**
	 * Attribute definition summary returned by getAttributeInfo. uri holds the slug of the
	 * definition URL, and type holds the range's valueType, or null when it could not be resolved.
	 */
	static class PubAttributeDefinition {
		public String label;
		public String uri;
		public String type;

		public PubAttributeDefinition(String label, String uri, String type) {
			this.label = label;
			this.uri = uri;
			this.type = type;
		}
		
		@SuppressWarnings("nls")
		@Override
		public String toString() {
			// Produces text such as "URI: A1, Label: Priority, Type: null" when the value type is
			// unknown.
			final StringBuilder attributeDef= new StringBuilder();
			attributeDef.append("URI: ").append(uri).append(", ");
			attributeDef.append("Label: ").append(label).append(", ");
			attributeDef.append("Type: ").append(type);
			return attributeDef.toString();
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
	
	/**
	 * One entry of an enumerated attribute type, stored in projAttrTypeEnumDetails under its own
	 * URI. value is the entry's rdf value literal and label its title.
	 */
	static class PubAttributeTypeEnum {
		private final String label;
		private final String uri;
		private final String value;

		/**
		 * The argument order is uri, label, value, which differs from the field order; the loader
		 * passes the enum URL first.
		 */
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
		
		@SuppressWarnings("nls")
		@Override
		public String toString() {
			final StringBuilder attributeTypeEnum = new StringBuilder("Label:");
			attributeTypeEnum.append(label);
			attributeTypeEnum.append("\nURI:").append(uri);
			attributeTypeEnum.append("\nValue:").append(value);
			return attributeTypeEnum.toString();
		}
	}

	@SuppressWarnings("nls")
	private static final Log logger = LogFactory.getLog(PubResourceContext.class);
	/**
	 * Tracer passed in by the creator. Traced methods open with call and close with endCall on it,
	 * and getTracer exposes it to helpers.
	 */
	private final Tracer _tracer;
	@SuppressWarnings("nls")
	private static final String UNUSED = "unused";

	/**
	 * Page size set on the general repository links query; auto-paging is turned off and rows
	 * reach the map through a collector.
	 */
	public static final int LINK_PAGE_SIZE = 100;

	/**
	 * Execution context of the incoming request. Its request, query, rest and storage parameters
	 * are the template copied by most service calls here, and the constructor strips its
	 * conditional headers.
	 */
	private final InternalHttpExecutionContext executionContext;
	/**
	 * Shared cache for projects, components, folders and tags, keyed by the URI each lookup was
	 * asked with.
	 */
	private final Map<String, MetaInfo> metaInfoMap = new HashMap<String, MetaInfo>();
	/**
	 * Link type descriptions keyed by link type URI; only getLinkTypeInfo with fetchOnDemand fills
	 * it.
	 */
	private final Map<String, LinkTypeInfo> linkTypeInfoMap = new HashMap<String, LinkTypeInfo>();
	/**
	 * Concurrent cache of describe results keyed by resource id. createDescribeInfo stores under
	 * the last path segment, while bulkDescribe may also add an entry under the full id it was
	 * asked for, so one DescribeInfo can sit under two keys.
	 */
	private final ConcurrentMap<String, DescribeInfo> describeInfoMap = new ConcurrentHashMap<String, DescribeInfo>();
	/**
	 * Returned by getDerivedLinksMap for other components to use; this class only creates it.
	 */
	private final Map<String, List<ClientLink>> derivedLinksMap = new HashMap<String, List<ClientLink>>();
	/**
	 * Filled once by isArchivedProject with every project area, archived ones included, and null
	 * until then.
	 */
	private List<IJAFProjectArea> allProjectAreasList = null;
	/**
	 * Set through setAllResources. When true and links caching is on, getLinkResults reads the
	 * shared repository links map instead of the per-request links handler.
	 */
	private boolean allResources = false;
	private boolean etlMode = false;
	/**
	 * UTC form of the modifiedsince parameter, empty when the parameter is absent. A non-blank
	 * value switches on ETL mode, and its year decides whether the request is a full load.
	 */
	private String modifiedSince = ""; //$NON-NLS-1$
	/**
	 * Set from any non-blank linksonly parameter; combined with ETL mode it skips the etag, dates,
	 * tags and attribute grouping in createDescribeInfo.
	 */
	private boolean linksOnlyMode = false;
	private boolean embedsTitles = false;
	private boolean embedMaximized = false;
	/**
	 * Set from the ownLinks parameter through Boolean.parseBoolean, so only a case-insensitive
	 * "true" enables it.
	 */
	private boolean considerPwnedLinks = false;
	/**
	 * Set from any non-blank ptext parameter and exposed through outputPtext.
	 */
	private boolean ptext = false;

	/**
	 * Parses the parameters and configuration of the request. It is created in the constructor
	 * before any parameter is read, and it receives this context.
	 */
	private final RequestScope requestScope;
	/**
	 * Holds the request's attribute selection; a null attribute list from it means every attribute
	 * is wanted.
	 */
	private final RequestFilters requestFilters;
	private boolean noLinksMode = false;
	private boolean coverpage = false;
	
	/**
	 * Results of getAttributeInfo keyed by the slug of the attribute definition URL. Failed
	 * lookups are not stored, so they are retried on the next call.
	 */
	private final Map<String, PubAttributeDefinition> attributesCache = new HashMap<String, PubAttributeDefinition>();
	
	/**
	 * Non-null only when the request has a history parameter; addHistory then appends its date and
	 * contributor filters.
	 */
	private HistoryInfo historyInfo = null;
	/**
	 * Per project URL, attribute details keyed by matching property URL. It is filled together
	 * with projAttrTypeEnumDetails by loadMatchingAttrDefDetailsForProj.
	 */
	private final Map<String, Map<String, MatchingAttrDefDetails>> projMatchingAttrDefDetails = new HashMap<String, Map<String, MatchingAttrDefDetails>>();
	/**
	 * Per project URL, enumeration entries keyed by entry URI, used to turn an enum value URI into
	 * its label and value.
	 */
	private final Map<String, Map<String, PubAttributeTypeEnum>> projAttrTypeEnumDetails = new HashMap<String, Map<String, PubAttributeTypeEnum>>();
	/**
	 * Set in the constructor when the request path is a review publish path; it switches URL
	 * prefixes and configuration handling throughout.
	 */
	private boolean isReviewsRequest;
	/**
	 * Provider of project type systems, fetched from the service registry in the constructor and
	 * used by getTypeSystem.
	 */
	IProjectTypeSystemProvider typeSystemProvider = null;

	/**
	 * Execution contexts built for a configuration, keyed by local configuration URI.
	 * getExecutionContextForConfiguration builds each one once and reuses it afterwards.
	 */
	private final ConcurrentMap<String, ExecutionContext> executionContextsWithConfig = new ConcurrentHashMap<String, ExecutionContext>();

	/**
	 * Starts from the server setting in the constructor. ETL with nolinks forces it to false, and
	 * an ETL full load forces it to true.
	 */
	private boolean buildLinksCache = true;
	private boolean noModuleContext = false;
	/**
	 * Milliseconds of indexer wait above which waitForIndexer logs a warning; the constructor
	 * replaces the 1000 default with the configured value.
	 */
	private int indexerThreshold = 1000;
	/**
	 * Static, so each new context overwrites it with the service instance in its constructor, and
	 * all contexts share the latest one.
	 */
	private static IIndexingHelper indexingHelper = null;
	
	/**
	 * Describe results of object types keyed by type URI, so createDescribeInfo describes each
	 * object type at most once per context when the describe succeeds.
	 */
	private final Map<String, DescribeResult> attrDescribesCache = new HashMap<String, DescribeResult>();
	/**
	 * Parsed DOM documents from storage, keyed by the last path segment of the concept URI; load()
	 * and coreHarvesting read them back.
	 */
	private final Map<String, Document> loaded = Maps.newHashMap();
	
	/**
	 * Maps each version URI to its concept URI for the current harvest. startHarvesting replaces
	 * it, and coreHarvesting adds to it without creating it, so startHarvesting must run first.
	 */
	private HashMap<String, String> versionMap;
	
	/**
	 * Project URL per identifier as passed to getResourceProject. Null results are stored too, but
	 * they read back as misses.
	 */
	private final Map<String, String> resourceProject = new HashMap<String, String>();
	
	/**
	 * Project area service, fetched lazily by getProjectService.
	 */
	private IProjectAreaService projectService = null;
	
	/**
	 * Created by the first startGettingLinkInfo call and dropped by disposeAll; getLinkResults
	 * reads from it when the shared links map is not used.
	 */
	private PublishLinksHandler linksHandler = null;
	
	/**
	 * Started when the ETL links cache build begins and stopped from finalize; it is created for
	 * the default global configuration.
	 */
	private LinksCacheNagger etlCacheNagger = new LinksCacheNagger("http://DEFAULT.GC"); //$NON-NLS-1$
	/**
	 * Default configurations keyed by the project URL as given to getDefaultConfiguration.
	 * Projects without one are not stored and are asked again.
	 */
	private final Map<String,ReportingConfiguration> configurations = new HashMap<String,ReportingConfiguration>(); 
	/**
	 * Fetched lazily by getConfigService.
	 */
	private IDefaultConfigurationService defaultConfigService;
	/**
	 * Fetched lazily by getConfigCacheService. Some methods ask the registry directly instead of
	 * using this field.
	 */
	private IConfigurationCacheService configCacheService;

	/**
	 * Computed once by calculateIsFullLoad from modifiedSince in the constructor.
	 */
	private boolean fullLoad = false;
	/**
	 * First result of getAssociatedOptInProjects, kept for the rest of the context's life.
	 */
	private Set<String> associatedOptInProjects = null;
	/**
	 * Type systems keyed by the resource id passed to getTypeSystem, not by project.
	 */
	private final Map<String,IProjectTypeSystem> typeSystems = new HashMap<String,IProjectTypeSystem>();
	/**
	 * Front-side URL plus /resources/ or /reviews/, built on the first getUriIfUUID call.
	 */
	private String resourcesPrefix;
	
	/**
	 * URIs or slugs of artifacts to leave out of the output; filterOutExclusions checks both forms
	 * for each entry.
	 */
	private Set<String> excludedIdentifiers = Sets.newHashSet();
		

	/**
	 * Delegates with no parameter override, so on-demand describes derive their parameters through
	 * getDescribeParams4Resource.
	 */
	public DescribeInfo getDescribeInfo(String id, boolean fetchOnDemand) throws InvalidQuerySyntax, IOException, BadConfigurationException {
		return getDescribeInfo(id, fetchOnDemand, null);
	}
	
	/**
	 * Returns the cached DescribeInfo for id. With fetchOnDemand it otherwise describes the
	 * resource with its nodes and builds one through createDescribeInfo, which also caches it. The
	 * result can still be null when the describe yields nothing usable.
	 */
	public DescribeInfo getDescribeInfo(String id, boolean fetchOnDemand, QueryParams useTheseParamsInstead)
			throws InvalidQuerySyntax, IOException, BadConfigurationException {
		final String _source = Tracer.getSource(this, "getDescribeInfo"); //$NON-NLS-1$
		_tracer.call(_source, new Object[] { id, fetchOnDemand });

		// Exact-key lookup first; entries are normally stored under the bare id.
		DescribeInfo info = describeInfoMap.get(id);
		String idPart = null;
		// Only ids under the front-side URL get the second lookup; URLs of other servers are never
		// reduced to a segment.
		if (info == null && id.startsWith(Config.getInstance().getRDMFrontSideURL())) {
			// fall back to the last path segment of the id
			idPart = id.replaceFirst(".*/", ""); //$NON-NLS-1$ //$NON-NLS-2$
			// For example, a full URL ending in /resources/ABC is looked up again as ABC, matching
			// how createDescribeInfo keys its entries.
			info = describeInfoMap.get(idPart);
		}
		
		if (info == null && fetchOnDemand) {
			_tracer.debug(String.format("No info in the map for %s, %s", id, idPart), new Object[0]); //$NON-NLS-1$
			// A bare id is turned into a resources or reviews URL before describing.
			final String uri = getUriIfUUID(id);
			final QueryParams dparams;
			// Caller-supplied parameters replace the per-resource derivation entirely, and the
			// configuration step below modifies them in place.
			if (useTheseParamsInstead != null) {
				dparams = useTheseParamsInstead;
			}
			else {
				dparams = getDescribeParams4Resource(uri);
			}
			String dgcUrl = dparams.getGlobalConfigurationUri();
			String dlcUrl = dparams.getConfigurationUri();
			// Parameters with a global configuration but no local one get the working local
			// configuration of that global configuration for this resource, so the describe runs
			// in a single local context.
			if(CharUtil.isNullOrBlank(dlcUrl) && !CharUtil.isNullOrBlank(dgcUrl))
			{
				ReportingConfiguration wlc = getWorkingConfiguration(dgcUrl,uri);
				dparams.setConfigurationUri(wlc.getLocalUri());
			}
			_tracer.debug("Describing", new Object[] { dparams }); //$NON-NLS-1$
			// describeWithNodes returns the resource and its attribute nodes in one map, which
			// createDescribeInfo needs in order to read hasAttrVal nodes.
			final Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describeWithNodes(
					Arrays.asList(new String[] { uri }), dparams).getDescribeResultMap();

			// useTheseParamsInstead is passed on, so a local configuration in the supplied
			// parameters becomes the info's configuration.
			info = createDescribeInfo(uri, null, describeResultsMap, useTheseParamsInstead);
		}
		_tracer.endCall(_source);
		return info;
	}

	/**
	 * Returns the live shared map rather than a copy, so changes by the caller are visible to this
	 * context.
	 */
	public Map<String, DescribeInfo> getdescribeInfoMap() {
		return describeInfoMap;
	}

	/**
	 * Returns the enum entries of projUrl, loading both per-project attribute maps on the first
	 * request. One load fills projAttrTypeEnumDetails and projMatchingAttrDefDetails together.
	 */
	private Map<String, PubAttributeTypeEnum> getAttrTypeEnumDetails(String projUrl, ReportingConfiguration useThisInsteadOfScopeConfiguration) throws BadConfigurationException {
		Map<String, PubAttributeTypeEnum> projAttrTypeEnums = null;
		// The check and the load run under the lock on this map, so two callers asking for the
		// same project's enums do not both run the query.
		synchronized (projAttrTypeEnumDetails) {
			projAttrTypeEnums = projAttrTypeEnumDetails.get(projUrl);
			if (projAttrTypeEnums == null) { // not loaded yet
				loadMatchingAttrDefDetailsForProj(projUrl, useThisInsteadOfScopeConfiguration);
			}
			// Read again after the load, because the load stores a new map rather than returning
			// it.
			projAttrTypeEnums = projAttrTypeEnumDetails.get(projUrl);
		}
		return projAttrTypeEnums;
	}

	/**
	 * Counterpart of getAttrTypeEnumDetails for the attribute details; a project loaded by either
	 * getter is found here without a second query.
	 */
	private Map<String, MatchingAttrDefDetails> getMatchingAttrDefDetails(String projUrl, ReportingConfiguration useThisInsteadOfScopeConfiguration) throws BadConfigurationException {
		Map<String, MatchingAttrDefDetails> matchingAttrs = null;
		synchronized (projMatchingAttrDefDetails) {
			matchingAttrs = projMatchingAttrDefDetails.get(projUrl);
			if (matchingAttrs == null) { // not loaded yet
				loadMatchingAttrDefDetailsForProj(projUrl, useThisInsteadOfScopeConfiguration);
			}
			matchingAttrs = projMatchingAttrDefDetails.get(projUrl);
		}
		return matchingAttrs;
	}
	
	/**
	 * Runs one SPARQL query for all attribute definitions of the project and builds both maps from
	 * its rows. A definition whose range has enum entries appears in several rows.
	 */
	private void loadMatchingAttrDefDetailsForProj(String projUrl, ReportingConfiguration useThisInsteadOfScopeConfiguration) throws BadConfigurationException {
		final String _source = Tracer.getSource(this, "loadMatchingAttrDefDetailsForProj"); //$NON-NLS-1$
		_tracer.call(_source, new Object[] { projUrl });

		Map<String, MatchingAttrDefDetails> matchingAttrs = new HashMap<String, MatchingAttrDefDetails>();
		Map<String, PubAttributeTypeEnum> projAttrTypeEnums = new HashMap<String, PubAttributeTypeEnum>();

		final StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append(new StringBuilder("PREFIX rdf:<").append(XmlNamespaces.Rdf.getURL()).append(">\n").toString());//$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append(new StringBuilder("PREFIX jazz:<").append(XmlNamespaces.Jfs.getURL()).append(">\n").toString());//$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append(new StringBuilder("PREFIX xsd:<").append(XmlNamespaces.Xsd.getURL()).append(">\n").toString());//$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append(new StringBuilder("PREFIX dc:<").append(XmlNamespaces.DcTerms.getURL()).append(">\n").toString());//$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append(new StringBuilder("PREFIX rm:<").append(XmlNamespaces.RRS30.getURL()).append(">\n").toString());//$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append(new StringBuilder("PREFIX owl:<").append(XmlNamespaces.OWL.getURL()).append(">\n").toString());//$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append(new StringBuilder("PREFIX rmattruris:<").append(XmlNamespaces.RMAttrUris.getURL()).append(">\n").toString());//$NON-NLS-1$ //$NON-NLS-2$
		// Each attribute definition appears once per enumeration entry of its range, or once when
		// it has none, because the enum pattern sits inside an OPTIONAL.
		queryBuilder.append("SELECT  ?matchPropUrl ?attrDef ?attrDefTitle ?value ?isMultiValued ?enumValue ?valueType ?enumUrl ?enumLabel ?rangeUrl WHERE {\n"); //$NON-NLS-1$
		queryBuilder.append(" ?attrDef rdf:type rm:AttributeDefinition . \n"); //$NON-NLS-1$
		// The project URL is placed into the query as an IRI between angle brackets.
		queryBuilder.append(new StringBuilder(" ?attrDef jazz:resourceContext <").append(projUrl).append(">. \n").toString());//$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append("?attrDef rm:matchingProperty ?matchPropUrl. \n"); //$NON-NLS-1$
		queryBuilder.append("?attrDef dc:title ?attrDefTitle. \n");//$NON-NLS-1$
		queryBuilder.append("?attrDef rm:range ?rangeUrl. \n"); //$NON-NLS-1$

		queryBuilder.append("OPTIONAL { ?attrDef rm:multiValued ?isMultiValued }\n");//$NON-NLS-1$
		queryBuilder.append("OPTIONAL { ?rangeUrl rm:valueType  ?valueType }\n");//$NON-NLS-1$
		queryBuilder.append("OPTIONAL { ?rangeUrl rm:enumEntries ?enumEntries. ?enumEntries ?enum ?enumUrl . ?enumUrl dc:title ?enumLabel. ?enumUrl rdf:value ?enumValue }\n"); //$NON-NLS-1$
	
		queryBuilder.append(" } \n"); //$NON-NLS-1$
		// Ordering by matching property keeps all rows of one definition together; the map check
		// below creates the details only from the first kept row.
		queryBuilder.append(" ORDER BY ?matchPropUrl \n"); //$NON-NLS-1$
		final String queryString = queryBuilder.toString();
		_tracer.debug("Querying for attribute details", new Object[] {queryString});

		final IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
		final QueryParams params = new QueryParams();
		params.setSyntax("ARQ") //$NON-NLS-1$
			.setProjectContext(projUrl);
		// Size -1 asks for every row in one response, so enum rows of later definitions are not
		// cut off.
		params.setSize(-1); // get all results
		params.setPreauthorizedUser();
		// Starts from the request configuration resolved against the project, so a global default
		// request configuration normally arrives here already replaced by the project default.
		ReportingConfiguration cfg= getConfiguration(projUrl);
		// A global configuration still present here is replaced: the global default by the project
		// default, any other global one by the configuration the caller passed, which
		// addCustomAttrs has already resolved to a working configuration.
		if (cfg.isGlobal())
		{
			if (cfg.isGlobalDefault())
			{
				cfg = getDefaultConfiguration(projUrl);
				PublishService.logger.info("Replacing global configuration with default " + cfg.getLocalUri()); //$NON-NLS-1$
			}
			else
			{
				cfg = useThisInsteadOfScopeConfiguration;
				PublishService.logger.info("Replacing global configuration with working " + cfg.getLocalUri()); //$NON-NLS-1$
			}
		}
		PublishService.logger.debug("loadMatchingAttrDefDetailsForProj applying configuration " + cfg.toString()); //$NON-NLS-1$
		cfg.apply(params);
		final IServiceResponse queryResponse = queryService
				.query(params.setQuery(queryString));

		_tracer.debug("Processing query results", new Object[] {});

		QueryResults queryResults = (QueryResults) queryResponse
				.getAdapter(QueryResults.class);

		PublishService.logger.debug("loadMatchingAttrDefDetailsForProj returned " + queryResults.getResults().size() + " results"); //$NON-NLS-1$ //$NON-NLS-2$
		MatchingAttrDefDetails attrDef = null;
		if (queryResults != null && queryResults.getResults().size() > 0) {
			List<Result> results = queryResults.getResults();
			// For each row, the first row of a matching property builds its details, and every row
			// may add one enum entry.
			for (Result res : results) {
				final String matchingPropUrl = res.getBindingByName(
						"matchPropUrl").getUri();
				
				// Only properties in the RM attribute namespace or under the well-known Identifier
				// URI are kept; other rows are skipped before any enum entry is read.
				if(!(matchingPropUrl.startsWith(XmlNamespaces.RMAttrUris.getURL())
										||matchingPropUrl.startsWith(RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI()))){
					continue;
				}
				
				if (!matchingAttrs.containsKey(matchingPropUrl)) {
					final String attrDefUrl = res.getBindingByName("attrDef")
							.getUri();
					final String attrDefTitle = res.getBindingByName(
							"attrDefTitle").getLiteral().getContent();
					@SuppressWarnings("hiding")
					Binding valueTypeBinding = res.getBindingByName("valueType");
					// A definition whose range has no valueType is skipped for this row, enum
					// entry included. A later row of the same property can still create it.
					if(valueTypeBinding == null){
						continue;
					}
					final String valueType = valueTypeBinding.getUri();
					final String type = res.getBindingByName("rangeUrl").getUri();
					final Binding isMultiValuedBinding = res.getBindingByName("isMultiValued");
					boolean isMultiValued = false;
					boolean isEnum = false;
					// Boolean(String) yields true only for "true" ignoring case, so any other
					// literal content reads as false.
					if(isMultiValuedBinding != null)
						isMultiValued = new Boolean(isMultiValuedBinding.getLiteral().getContent());
					final Binding enumUrl = res.getBindingByName("enumUrl");
					// isEnum comes from the first kept row only: if that row has an enum URL, the
					// definition counts as an enumeration.
					if(enumUrl != null)
						isEnum=true;
					attrDef = new MatchingAttrDefDetails(attrDefTitle,
							attrDefUrl, type,valueType,isMultiValued,isEnum);
					matchingAttrs.put(matchingPropUrl, attrDef);
				}
				
				@SuppressWarnings("hiding")
				final Binding enumUrl = res.getBindingByName("enumUrl");
				final Binding enumLabel = res.getBindingByName("enumLabel");
				final Binding enumValue = res.getBindingByName("enumValue");
				// Entries need both a URL and a label. They are keyed by the enum URL, which
				// addCustomAttrs later looks up with the attribute's value URI.
				if(enumUrl != null && enumLabel != null){
					PubAttributeTypeEnum attrType = new PubAttributeTypeEnum(enumUrl.getUri(), enumLabel.getLiteral().getContent(), enumValue.getLiteral().getContent());
					projAttrTypeEnums.put(enumUrl.getUri(), attrType);
				}
			}
		}

		// Both maps are stored even when empty, so a project with no matching definitions is not
		// queried again.
		projMatchingAttrDefDetails.put(projUrl, matchingAttrs);
		projAttrTypeEnumDetails.put(projUrl, projAttrTypeEnums);
		_tracer.endCall(_source);
	}
	/**
	 * Cache-only lookup by exact key. Unlike the other overloads it never reduces a URL to its
	 * last segment and never describes.
	 */
	public DescribeInfo getDescribeInfo(String id) {
		return describeInfoMap.get(id);
	}

	/**
	 * Overwrites any entry under id. bulkDescribe and createDescribeInfo both store through here
	 * or the map directly.
	 */
	public void putDescribeInfo(String id, DescribeInfo info) {
		describeInfoMap.put(id, info);
	}

	/**
	 * Describes the resources not already cached: in one call when they share a project, one by
	 * one otherwise. It returns the whole shared describe map, including entries from earlier
	 * calls.
	 */
	@SuppressWarnings("nls")
	public Map<String, DescribeInfo> bulkDescribe(
			Collection<String> idsToBeDescribed, String projectUrl) throws Exception {
		final String _source = Tracer.getSource(this, "bulkDescribe"); //$NON-NLS-1$
		_tracer.call(_source, new Object[] { idsToBeDescribed, projectUrl });

		// Empty input returns an immutable empty map rather than the shared one.
		if (idsToBeDescribed == null || idsToBeDescribed.isEmpty()) {
			_tracer.endCall(_source);
			return Collections.emptyMap();
		}
		
		// Front-side URL plus /resources/ or /reviews/, the same prefix getUriIfUUID adds.
		final String resourcesPrefix = getURLPrefix();

		final Set<String> urisNotYetDescribed = new HashSet<String>();
		
		for (String id : idsToBeDescribed) {
			if (CharUtil.isNullOrBlank(id)) {
				continue;
			}
			DescribeInfo info = null;
			final String uri = getUriIfUUID(id);
			// A full resources URL is looked up by its trailing id, so the prefix followed by ABC
			// looks up ABC; anything else is looked up by the id as given.
			if (id.startsWith(resourcesPrefix)) {
				info = describeInfoMap.get(id.substring(resourcesPrefix.length()));
			} else {
				info = describeInfoMap.get(id);
			}

			// Only resources on this server are described; missing ids for other hosts are dropped
			// without a trace.
			if (info == null) {
				if (uri.startsWith(Config.getInstance().getRDMFrontSideURL())) {
					urisNotYetDescribed.add(uri);
				}
			} else {
				// A cache hit is also registered under the id as passed, so later exact-key
				// lookups with the full URL succeed.
				describeInfoMap.putIfAbsent(id, info);
			}
		}
		
		final Iterator<String> it = urisNotYetDescribed.iterator();
		// With nothing to describe, the shared map is returned as is, and no describe or binding
		// pass runs.
		if (!it.hasNext())
		{
			return describeInfoMap;
		}
		// The first URI supplies the shared describe parameters when all URIs belong to one
		// project.
		final String firstURI = it.next();

		final boolean idsToBeDescribedAreMixed;

		// With no project to compare against, the URIs are treated as mixed. ETL requests are
		// always described in bulk, and otherwise the project of each URI is checked.
		if (CharUtil.isNullOrBlank(projectUrl)) {
			idsToBeDescribedAreMixed = true;
		} else if (isEtlMode()) {
			idsToBeDescribedAreMixed = false;
		} else {
			idsToBeDescribedAreMixed = resourcesHaveDifferentProjects(urisNotYetDescribed, projectUrl);
		}
		
		// Server setting. When on, a failing describe drops only the failing artifacts instead of
		// failing the request.
		final boolean shouldDefendAgainstDescribeFailures = 
				((IConfig) Activator.getInstance().getService(IConfig.class)).filterOutArtifactsWithDescribeFailure();

		Map<String, DescribeResult> describeResultsMap = Collections.emptyMap();
		QueryParams describeParams = null;

		if (idsToBeDescribedAreMixed) {
			_tracer.debug("Mixed ids to be described", new Object[] { urisNotYetDescribed  });
			describeResultsMap = describeMixedGroupOfURIs(urisNotYetDescribed);
		} else {
			describeParams = getDescribeParams4Resource(firstURI);
			// query service describe for resources
			_tracer.debug("Bulk describing ids from the same project", new Object[] { urisNotYetDescribed, describeParams });
			// One describe call covers every missing URI, using the parameters of the first URI.
			try {
				describeResultsMap = QueryServiceUtil.describeWithNodes(urisNotYetDescribed, describeParams).getDescribeResultMap();
			} catch (Exception e) {
				if (!shouldDefendAgainstDescribeFailures) {
					throw e;
				}
				
				// retry the describe in separate groups
				_tracer.warn("Trying to mix describe, because describing in bulk failed. Reason: " + e.getMessage());//NON-NLS
				describeResultsMap = describeMixedGroupOfURIs(urisNotYetDescribed);
			}
		}
		
		// The map holds both resources and their nodes. Nodes are skipped here and read through
		// their owning resource instead.
		for (Map.Entry<String, DescribeResult> entry : describeResultsMap
				.entrySet()) {
			
			final DescribeResult value = entry.getValue();
			
			if (value == null) {
				continue;
			}
			if (value.isNode()) {
				_tracer.debug("Skipping describe node " + value.getAboutResourceURL(), new Object[0]); //NON-NLS
				continue;
			}
			// describeParams is null on the mixed path, so createDescribeInfo then uses the
			// request configuration for each info.
			final DescribeInfo info = createDescribeInfo(entry.getKey(), null,
					describeResultsMap, describeParams);
			if (info != null) {
				// Node ids listed by the resource are collected so addDescribeNodeInfo can read
				// title and description values from them.
				for (DescribeEntry de : entry.getValue()
						.getDescribeEntryList()) {
					if (DescribeEntry.BINDING_TYPE.NODE.equals(de.getBindingType())) {
						info.nodes.add(de.getValue());
					}
				}
				addDescribeNodeInfo(describeResultsMap,info);
				// Stored again under info.id, which is the last path segment of the URI.
				describeInfoMap.put(info.id, info);
			}
		}
		// The whole map, entries cached by earlier calls included, is handed to BindingInfoLoader.
		describeBindings(describeInfoMap);
		_tracer.endCall(_source);
		return describeInfoMap;
	}

    /**
     * Returns true as soon as one URI has a known project other than projectUrl; URIs whose
     * project cannot be found do not count. For projects P, unknown and Q checked against P, it
     * returns true at Q.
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

    /**
     * Same prefix as getUriIfUUID builds, but recomputed on each call.
     */
    private String getURLPrefix() {
        String context = "/resources/";
        if (isReviewsRequest())
            context = "/reviews/";
        return Config.getInstance().getRDMFrontSideURL() + context;
    }

    /**
     * Describes each URI on its own, with parameters derived for its project and configuration.
     * The result has one entry per URI that did not throw, and that entry may be null when the
     * answer lacked it.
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

                // Only the entry for the URI itself is kept, even when the describe result holds
                // others.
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
     * Builds describe parameters for one RM resource from a copy of the request's query
     * parameters, with the resource's project and a configuration and component chosen by the
     * rules below. URIs outside the front-side URL throw IllegalArgumentException.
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
            // optIn means the resource's project uses configuration management.
            boolean optIn = ProjectAreaService.isCMEnabled(projectContext);
            ReportingConfiguration scopeConfiguration = getConfiguration();
            String scopeProject = getRequestScope().getProjectURL();
            // The first branch covers three cases: the resource project does not use configuration
            // management, the scope is a local configuration, or the scope is the global default.
            // The else branch is an opt-in project under a non-default global configuration; there
            // the scope configuration is applied and the component comes from its working
            // configuration.
            if (!optIn || (optIn && scopeConfiguration.isLocal()) || scopeConfiguration.isGlobalDefault()) {
                // If the scope project is the same as this resource (or the resource project is unknown), take it raw
                if (projectContext == null || projectContext.equals(scopeProject)) {
                    scopeConfiguration.apply (describeParams);
                    // applyComponent may replace the component, or leave it cleared when none is
                    // found.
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
     * Sets the params' component from the local configuration that governs resourceURI. A blank
     * result leaves the component as it was and is only traced.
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
            // A local configuration sets the component here and again at the end when it is
            // non-blank.
            componentUri = this.getConfigCacheService().getComponent(configuration.getLocalUri());
            params.setComponent(componentUri);
        } else if (configuration.isGlobalDefault()) {
            Preconditions.checkNotNull(resourceURI, "Method applyComponent requires a resource URI for the implicit GC");
            Preconditions.checkArgument(resourceURI.startsWith(Config.getInstance().getRDMFrontSideURL()),
                    "Resource parameter does not look like an RM resource URI");
            // Get the project of the resource, and use the default configuration of that project
            String projectUri = this.getResourceProject(resourceURI);
            if (!CharUtil.isNullOrBlank(projectUri)) {
                ReportingConfiguration defaultConf = getDefaultConfiguration(projectUri);
                // Sanity check that the parameters carry the same default configuration we resolve to
                String paramtersConfiguration = params.getConfigurationUri();
                // Only warns: the default configuration found for the resource project does not
                // replace the one already in params.
                if (paramtersConfiguration != null && !defaultConf.getLocalUri().equals(paramtersConfiguration))
                    _tracer.warn("applyComponent params configuration does not match the resolved default configuration");
                // The component comes from the default configuration of the resource's own
                // project. Without a project, componentUri stays null and the warning below fires.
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
            // The component is taken from the working local configuration resolved for this
            // resource, not from the global configuration itself.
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
     * Null-tolerant. It clears all four context fields so values inherited from the request do not
     * leak into a describe for another project.
     */
    private static void clearContextInfo(CoreParams params) {
        if (params == null)
            return;
        params.setConfigurationUri(null);
        params.setGlobalConfigurationUri(null);
        params.setProjectContext(null);
        params.setComponent(null);
    }

    /**
     * Hands the collected infos to BindingInfoLoader; bulkDescribe calls it last, after every new
     * info is stored.
     */
    private void describeBindings(
            Map<String, DescribeInfo> results) throws BadConfigurationException {
        BindingInfoLoader bLoader = new BindingInfoLoader(this);
        bLoader.updateInfo(results);

    }

    /**
     * Uses the request configuration resolved against projectUrl, which is the project default
     * when the request has no configuration or the global default.
     */
    private InternalHttpExecutionContext getExecutionContextForDefaultConfiguration(String projectUrl) throws BadConfigurationException {
        ReportingConfiguration configuration = getConfiguration(projectUrl);
        return getExecutionContextForConfiguration(configuration, projectUrl);
    }

    /**
     * Finds the project owning a local configuration through the configuration cache before
     * building the context.
     */
    private InternalHttpExecutionContext getExecutionContextForConfiguration(final ReportingConfiguration configuration) throws BadConfigurationException {
        final IConfigurationCacheService service = Activator.getInstance().getService(IConfigurationCacheService.class);
        String projectUrl = service.findProjectForConfiguration(configuration.getLocalUri());
        return getExecutionContextForConfiguration(configuration, projectUrl);
    }

    /**
     * Contexts are cached by local configuration URI only, so a later call with the same
     * configuration gets the context built first, whatever projectUrl it passes.
     */
    private InternalHttpExecutionContext getExecutionContextForConfiguration(ReportingConfiguration configuration, String projectUrl) throws BadConfigurationException {
        ExecutionContext context = executionContextsWithConfig.get(configuration.getLocalUri());
        if (context != null)
            return context;

        // Only the request line and the status line are copied from the real exchange; the request
        // headers and body are not carried over.
        HttpRequest request  = new BasicHttpRequest(getExecutionContext().getRequest().getRequestLine());
        request.setHeader("net.galbenia.jfs.owning-context", projectUrl);
        HttpResponse response  = new BasicHttpResponse(getExecutionContext().getResponse().getStatusLine());
        // The component of the configuration is resolved once here and fixed in the cached
        // context.
        String componentURI = getConfigCacheService().getComponent(configuration.getLocalUri());
        context = new ExecutionContext(request, response, projectUrl, componentURI, configuration);
        executionContextsWithConfig.put(configuration.getLocalUri(), context);
        return context;
    }

    /**
     * Resolves the working local configuration of a non-default global configuration for
     * conceptUri and returns the context for that local configuration. The argument checks throw
     * IllegalArgumentException for the global default or a blank concept.
     */
    public InternalHttpExecutionContext getExecutionContextForGlobalConfiguration(ReportingConfiguration configuration, String projectUrl, String conceptUri) throws BadConfigurationException {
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

    /**
     * Each node carries a hasAttrDef and a value entry. Nodes whose definition is the RRM title or
     * description property overwrite info.title or info.description, and when a node repeats an
     * entry name the last one wins.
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

                if (RRMModel.title.getURI().equals(nodeName)) {
                    info.title = nodeValue;
                } else if (RRMModel.description.getURI().equals(nodeName)) {
                    info.description = nodeValue;
                }
            }
        }
        // Storing under info.id here means bulkDescribe's later put writes the same object again.
        this.putDescribeInfo(info.id, info);
    }

    /**
     * Reads the request options once; later checks such as isEtlMode or isNoLinksMode only return
     * the fields set here.
     */
    public PubResourceContext(IInternalDomainService viewServiceHelper, InternalHttpExecutionContext executionContext, Tracer _tracer) throws Exception {
        indexerThreshold = Config.getInstance().getIndexerWarningThreshold();
        // Never pass on any cache validation headers that apply to the domain model,
        // the resources always have to be fully described.
        this.executionContext = executionContext;
        this._tracer = _tracer;
        HttpRequest request = this.executionContext.getRequest();
        request.removeHeaders("If-None-Match");
        request.removeHeaders("If-Modified-Since");
        final String requestPathLowerCase = request.getRequestLine().getUri().toLowerCase();
        // Case-insensitive match on the request path. Both /publish/review and /publish/reviews
        // followed by anything select review handling, because s* allows zero or more s
        // characters.
        if (requestPathLowerCase.matches(".*\\/publish/reviews*.*")) {
            isReviewsRequest = true;
        }
        typeSystemProvider = Activator.getInstance().getService(IProjectTypeSystemProvider.class);
        // RequestScope must exist before any getParamValue call below; RequestFilters receives the
        // domain service and this context.
        requestScope = new RequestScope(executionContext, this);
        requestFilters  = new RequestFilters(viewServiceHelper, this);

        // modifiedsince is converted to UTC, and an absent parameter becomes an empty string,
        // which keeps ETL mode off.
        modifiedSince = PubUtils.getInstance().convertDateToUTC(Strings.nullToEmpty(requestScope.getParamValue("modifiedsince")));

        // Computed before etlMode, from modifiedSince alone.
        fullLoad = calculateIsFullLoad();

        // ETL mode is defined as having a modifiedsince value.
        etlMode = !CharUtil.isNullOrBlank(modifiedSince);
        String linksOnly = requestScope.getParamValue("linksonly");
        // The value itself is not parsed: any non-blank linksonly value turns links-only mode on.
        linksOnlyMode = !CharUtil.isNullOrBlank(linksOnly);

        String noLinks = requestScope.getParamValue("nolinks");

        this.noLinksMode = !CharUtil.isNullOrBlank(noLinks);

        String ptext = requestScope.getParamValue("ptext");
        this.ptext = !CharUtil.isNullOrBlank(ptext);

        String ownLinks = requestScope.getParamValue("ownLinks");
        considerPwnedLinks = Boolean.parseBoolean(ownLinks);

        String noCtx = requestScope.getParamValue("noctx");
        // Any non-blank noctx value sets noModuleContext.
        noModuleContext = !CharUtil.isNullOrBlank(noCtx);

        // Starts from the server setting, then applies two ETL overrides. nolinks is checked
        // first, so an ETL request with nolinks never builds the cache even on a full load.
        buildLinksCache = Activator.getInstance().getService(IConfig.class).buildLinksCacheForETL();
        if (isEtlMode() && this.noLinksMode) {
            buildLinksCache = false;
        } else if (isEtlMode() && this.isFullLoad()) {
            buildLinksCache = true;
        }


        // History Report parameters
        boolean auditHistory = !CharUtil.isNullOrBlank(requestScope.getParamValue("history"));
        // Dates are converted to UTC, and missing ones become empty strings, which HistoryInfo
        // treats as absent.
        String endDate = PubUtils.getInstance().convertDateToUTC(Strings.nullToEmpty(requestScope.getParamValue("endDate")));
        String startDate = PubUtils.getInstance().convertDateToUTC(Strings.nullToEmpty(requestScope.getParamValue("startDate")));
        String[] contributorURI = requestScope.getParamValues("contributor");

        String coverpage = requestScope.getParamValue("coverpage");
        this.coverpage = Boolean.parseBoolean(coverpage);

        // History filters exist only when history is requested; the dates and contributors are
        // read either way.
        if(auditHistory) {
            historyInfo = new HistoryInfo(startDate, endDate, contributorURI);
        }

        // Boolean.valueOf of a missing parameter gives false.
        embedsTitles = Boolean.valueOf( requestScope
                .getParamValue("showEmbedTitles"));
        embedMaximized = Boolean.valueOf(requestScope
                .getParamValue("maximiseEmbeds"));

        // Assigned to the static field, replacing the helper of any earlier context.
        indexingHelper = Activator.getInstance().getService(IIndexingHelper.class);
    }

    public InternalHttpExecutionContext getExecutionContext() {
        return executionContext;
    }

    /**
     * Cache-only lookup shared by projects, components, folders and tags.
     */
    public MetaInfo getMetaInfo(String url) {
        return metaInfoMap.get(url);
    }

    private LinkTypeInfo getLinkTypeInfo(String url) {
        return linkTypeInfoMap.get(url);
    }

    /**
     * Returns the default configuration of the resource's project only when that project does not
     * use configuration management and differs from the scope project. It returns null for a null
     * URL, an unknown project, an opt-in project or the scope project itself.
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

    /**
     * Kind of describe info set by createDescribeInfo: Binding for a module member that is not a
     * view, Module when a structure entry exists, and Core otherwise.
     */
    static public enum InfoType {
        Core, Binding, Module
    }

    /**
     * Builds a DescribeInfo for uri from the describe results. It returns null when uri has no
     * result, the resource is invalid, a non-binding has no dc format, or a binding's core cannot
     * be described. Other failures are logged, and the partly filled info is still stored and
     * returned.
     */
    private DescribeInfo createDescribeInfo(   String uri, String contextURL, Map<String, DescribeResult> describeResultsMap, QueryParams useTheseParamsInstead) throws BadConfigurationException {
        String _source = Tracer.getSource(this, "createDescribeInfo");
        _tracer.call(_source, new Object[]{uri, contextURL});
        DescribeResult r = describeResultsMap.get(uri);
        if (r == null) {
            _tracer.warn("No describe entries for uri in the map");
            _tracer.endCall(_source);
            return null;
        }

        boolean isView = LegacyPublishService.isViewUri(uri) || OSLC20ContentHandler.isMaterializedViewURI(uri);
        boolean isReview = LegacyPublishService.isReviewUri(uri);
        String describeContext = contextURL;
        String componentURI = null;
        if (describeContext == null) {
            // The resource's own jazz resourceContext decides the project when the caller gave
            // none.
            DescribeEntry deProjectURL = r.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(),
                    XmlNamespaces.Jfs.getURL());
            if (deProjectURL != null) {
                String deProjectURI = deProjectURL.getValue();

                // A component project context also names the component, which then takes
                // precedence over the component of the configuration.
                if (ComponentProjectUris.isComponentProjectUri(deProjectURI)) {
                    componentURI =
                            ComponentProjectUris.componentResourceUriFromComponentProjectUri(deProjectURI);
                }

                // try and resolve the context to the JTS project the URI resolves in.
                String projectUrl = PublishServiceUtil.convertToJTSProjectUrl(deProjectURI);

                // The converted project is used only if the project service accepts it; otherwise
                // the fallback below runs.
                if (!CharUtil.isNullOrBlank(projectUrl)) {
                    if (getProjectService().isValidProject(projectUrl)) {
                        describeContext = projectUrl;
                    }
                }
            }
        }
        _tracer.debug("Resolved project context: " + describeContext, new Object[]{describeContext});

        String url = getUriIfUUID(uri); // handle storage services clean urls

        if (CharUtil.isNullOrBlank(describeContext)) {
            // resolve the context from the resource itself if no context was given
            describeContext = getResourceProject(url);

            if (CharUtil.isNullOrBlank(describeContext)) {
                // fail on an invalid resource
                if (invalidResource(getUriIfUUID(uri))) {
                    _tracer.warn("Invalid resource", new Object[]{uri});
                    _tracer.endCall(_source);
                    return null;
                }
            }
        }

        DescribeInfo info = new DescribeInfo(describeContext);
        // A local configuration in the caller's parameters wins over the request configuration.
        if(useTheseParamsInstead != null && !CharUtil.isNullOrBlank(useTheseParamsInstead.getConfigurationUri())){
            info.configuration = new ReportingConfiguration(useTheseParamsInstead.getConfigurationUri());
        }
        if (info.configuration == null) {
            info.configuration = getConfiguration();
        }

        // Reviews keep the request configuration unresolved. Other resources move from the global
        // default to the project default, and from another global configuration to its working
        // local configuration for this URL.
        if (!isReview) {
            if (info.configuration.isGlobalDefault()) {
                info.configuration = getDefaultConfiguration(describeContext);
            } else if (info.configuration.isGlobal()) {
                info.configuration = getWorkingConfiguration(info.configuration.getGlobalUri(), url);
            }
        }
        _tracer.debug("Resolved describe configuration", new Object[]{info.configuration});

        // Without a component from the project context, the component of the resolved local
        // configuration is used.
        if (CharUtil.isNullOrBlank(componentURI)) {
            _tracer.debug("Getting component from LC", new Object[0]);
            componentURI =
                    PublishServiceUtil.getComponentUriFromLC(info.configuration.getLocalUri());
        }
        info.componentURI = componentURI;

        boolean error = false;

        DescribeEntry module = null;
        try {
            boolean isBinding = false;
            boolean hasBoundArtifact = false;
            DescribeEntry type = r.getFirstDescribeEntryNS("type",
                    "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            if (type != null) {
                info.type = type.getValue();
            }

            // a resource with a module that is not a view is a binding
            module = r.getFirstDescribeEntryNS("module", XmlNamespaces.RRS30.getURL());

            // A module entry makes the resource a binding unless its rdf type is the view type.
            isBinding = (module != null) & !View.VIEW_TYPE.equals(info.type);
            if (isBinding) {
                DescribeEntry bound =
                        r.getFirstDescribeEntryNS("boundArtifact", XmlNamespaces.RRS30.getURL());
                // Only bindings with a boundArtifact entry copy data from their core; others stay
                // bindings built from their own entries.
                if (bound != null) {
                    info.getModuleContext().boundUri = bound.getValue();
                    hasBoundArtifact = true;
                }
            }

            // if not a binding must have a FORMAT
            if (!isBinding) {
                // Without a dc format the resource is not cached either, because the return comes
                // before putDescribeInfo.
                DescribeEntry e = r.getFirstDescribeEntryNS("format", "http://purl.org/dc/terms/");
                if (e == null) {
                    _tracer.warn("No format present for describe info");
                    _tracer.endCall(_source);
                    return null; // this is not a target
                }
            } else { // its a binding
                if (hasBoundArtifact) { // and has a bound artifact - describe it
                    _tracer.debug("Describing core artifact",
                            new Object[]{info.getModuleContext().boundUri});

                    // The core is described by its last path segment, with the caller's scope
                    // copied so its configuration carries over. This recursive call caches the
                    // core under its own id.
                    DescribeInfo boundInfo = getDescribeInfo(
                            info.getModuleContext().boundUri.replaceFirst(".*/",
                                    ""), true, getScopeCopy(useTheseParamsInstead));

                    if (boundInfo == null) { // core is bad
                        _tracer.warn("Cannot describe the core artifact" +
                                info.getModuleContext().boundUri);
                        _tracer.endCall(_source);
                        return null;
                    }
                    // The copy starts from the core's fields, then takes the binding's bound URI,
                    // its type and the request configuration. The id, uri, module and infoType are
                    // then set on the copy below.
                    DescribeInfo bindingTemplate = DescribeInfoFactory.copy(boundInfo);
                    // specialize this info to the binding

                    bindingTemplate.getModuleContext().boundUri = info.getModuleContext().boundUri;
                    bindingTemplate.type = info.type;
                    bindingTemplate.configuration = getConfiguration();

                    // copy everything we got from the core artifact
                    info = bindingTemplate;
                }
            }

            // For example, a uri ending in /resources/ABC gives the id ABC, which is the cache key
            // used at the end.
            info.id = uri.replaceFirst(".*/", ""); // keeps only the last path segment
            info.uri = uri;

            // Wrapped resource fields are set only when their entries exist, so a binding copy
            // otherwise keeps the core's values.
            DescribeEntry wrappedResourceURI =
                    r.getFirstDescribeEntryNS(RRMWrapperResource.wrappedResourceURI.getLocalName(),
                            XmlNamespaces.RRS30.getURL());
            if (wrappedResourceURI != null) {
                info.wrappedResourceURI = wrappedResourceURI.getValue();
            }

            DescribeEntry wrappedResourceRevisionURI =
                    r.getFirstDescribeEntryNS(RRMWrapperResource.wrappedResourceRevisionURI.getLocalName(),
                            XmlNamespaces.RRS30.getURL());
            if (wrappedResourceRevisionURI != null) {
                info.wrappedResourceRevisionURI = wrappedResourceRevisionURI.getValue();
            }

            DescribeEntry wrappedResourceMimeType =
                    r.getFirstDescribeEntryNS(RRMWrapperResource.wrappedResourceMimeType.getLocalName(),
                            XmlNamespaces.RRS30.getURL());
            if (wrappedResourceMimeType != null) {
                info.wrappedResourceMimeType = wrappedResourceMimeType.getValue();
            }

            if (module != null) {
                info.getModuleContext().moduleUri = module.getValue();
            }

            if (isBinding) {
                info.infoType = InfoType.Binding;
            } else {
                DescribeEntry struct =
                        r.getFirstDescribeEntryNS("structure", XmlNamespaces.RRS30.getURL());
                // structure of resource means it is a module
                if (struct != null) {
                    info.infoType = InfoType.Module;
                } else {
                    info.infoType = InfoType.Core;
                }
            }

            // In ETL links-only mode the etag, parent folder, dates, creator and tags are all
            // skipped.
            if (!isETLLinkOnlyMode()) {

                // Reviews never get an etag here, and a binding that copied an etag from its core
                // keeps it.
                if (!(isBinding && !CharUtil.isNullOrBlank(info.eTag)) && !isReview) {
                    // for non-bindings - or a binding with no etag - we'll calculate the etag.
                    // for a binding with an etag - we'll use the one in the binding
                    updateEtag(info, r);
                }

                DescribeEntry e =
                        r.getFirstDescribeEntryNS("parent", "http://com.ibm.rdm/navigation#");
                info.parentFolder = e == null ? null : e.getValue();

                // For a binding copy, dates and creator come from the core unless the core had
                // none.
                if (!isBinding || info.created == null) {
                    e = r.getFirstDescribeEntryNS("created", "http://purl.org/dc/terms/");
                    if (e != null) {
                        info.created =
                                PubUtils.getInstance().convertDateToLocale(e.getValue());
                    }
                }

                if (!isBinding || info.modified == null) {
                    e = r.getFirstDescribeEntryNS("modified", "http://purl.org/dc/terms/");
                    if (e != null) {
                        info.modified =
                                PubUtils.getInstance().convertDateToLocale(e.getValue());
                    }
                }

                if (!isBinding || info.creator == null) {
                    e = r.getFirstDescribeEntryNS("creator", "http://purl.org/dc/terms/");
                    if (e != null) {
                        info.creator = e.getValue();
                    }
                }

                // in ETL mode, fall back to a describe without VVC for a missing modified date
                if (info.modified == null && isEtlMode()) {
                    DescribeResult dcR = describeViewnoVVC(uri, contextURL);
                    if (dcR != null) {
                        e = dcR.getFirstDescribeEntryNS("modified", "http://purl.org/dc/terms/");
                        if (e != null) {
                            info.modified =
                                   PubUtils.getInstance().convertDateToLocale(e.getValue());
                        }

                        if (info.created == null) {
                            e = dcR.getFirstDescribeEntryNS("created", "http://purl.org/dc/terms/");
                            if (e != null) {
                                info.created =
                                        PubUtils.getInstance().convertDateToLocale(e.getValue());
                            }
                        }
                        if (info.creator == null) {
                            e = dcR.getFirstDescribeEntryNS("creator", "http://purl.org/dc/terms/");
                            if (e != null) {
                                info.creator = e.getValue();
                            }
                        }
                    }

                }

                // tags are only collected outside ETL mode.
                if (isNonEtlMode()) {
                    // Blank tag entries are dropped.
                    for (DescribeEntry tagEntry : r.getDescribeEntriesNS("tag",
                            "http://com.ibm.rdm/navigation#")) {
                        if (tagEntry != null &&
                                !CharUtil.isNullOrBlank(tagEntry.getValue()))
                            info.tags.add(tagEntry.getValue());
                    }
                }
            }

            // ofType names the object type. hasAttrVal entries point at attribute nodes, which
            // must be present in describeResultsMap.
            DescribeEntry objectType = r.getFirstDescribeEntry("ofType");
            DescribeEntry[] attributeEntries = r.getDescribeEntries("hasAttrVal");

            // Custom and workflow attributes are gathered only for artifacts and modules outside
            // links-only mode; view, review and binding infos get none here.
            if (!isView && !isReview && !isBinding && !isLinksOnlyMode()) {
                addCustomAttrs(info, r);

                addWorkflowAttr(info, r);
            }

            HashMap<String, List<DescribeEntry>> attribs =
                    new HashMap<String, List<DescribeEntry>>();
            String artifactFormat = "";
            // The dc title, description and identifier are read first, and may be replaced below
            // by hasAttrVal nodes bound to the well-known definitions.
            DescribeEntry e = r.getFirstDescribeEntryNS(DC.title.getLocalName(),
                    "http://purl.org/dc/terms/");
            if (e != null) {
                info.title = e.getValue();
            }
            e = r.getFirstDescribeEntryNS(DC.description.getLocalName(),
                    "http://purl.org/dc/terms/");
            if (e != null) {
                info.description = e.getValue();
            }
            e = r.getFirstDescribeEntryNS(DC.identifier.getLocalName(),
                    "http://purl.org/dc/terms/");
            if (e != null) {
                info.identifier = e.getValue();
            }
            e = r.getFirstDescribeEntryNS(
                    RRMType.WellKnownAttributeDefinition.AlternateSpelling.getResource().getLocalName(),
                    RRMType.WellKnownAttributeDefinition.AlternateSpelling.getResource().getNameSpace());
            if (e != null) {
                info.alternateSpelling = e.getValue();
            }
            e = r.getFirstDescribeEntry(RRMType.WellKnownAttributeDefinition.ArtifactFormat.getResource().getLocalName());

            if (e != null) {
                // Keeps the text after the first #, so a value ending in #Text gives Text. A value
                // without # is kept whole, since indexOf returns -1 and the substring starts at 0.
                artifactFormat = e.getValue().substring(e.getValue().indexOf("#") + 1);
            }

            e = r.getFirstDescribeEntryNS(
                    RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getLocalName(),
                    RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().getNameSpace());
            if (e != null) {
                info.primaryText = e.getValue();
            }

            getExecutionContext();
            // The type system for the resource's project and configuration supplies the URLs of
            // the well-known definitions matched against each attribute node.
            IProjectTypeSystem typeSystem = getTypeSystem(info.uri);
            String artifactFormatDefinition = null;

            String titleDefinition = null;
            String descriptionDefinition = null;
            String identifierDefinition = null;
            String primaryTextDefinition = null;

            artifactFormatDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();
            titleDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
            descriptionDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();
            identifierDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier).getUrl();
            primaryTextDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();

            // Each attribute node's hasAttrDef URL decides where its value goes. Identifier values
            // and values of other definitions are also grouped in attribs by definition URL for
            // info.attributes.
            for (DescribeEntry attribEntry : attributeEntries) {
                DescribeResult attributeInfo = describeResultsMap.get(attribEntry.getValue());
                DescribeEntry attributeType = attributeInfo.getFirstDescribeEntry("hasAttrDef");
                DescribeEntry attributeValue = attributeInfo.getFirstDescribeEntry("value");

                // Nodes without a value entry are ignored.
                if (attributeValue != null) {
                    if (attributeType.getValue().equals(artifactFormatDefinition)) {
                        artifactFormat = attributeValue.getValue().substring(
                                attributeValue.getValue().indexOf("#") + 1);
                    } else if (attributeType.getValue().equals(titleDefinition)) {
                        info.title = attributeValue.getValue();
                    } else if (attributeType.getValue().equals(descriptionDefinition)) {
                        info.description = attributeValue.getValue();
                    } else if (attributeType.getValue().equals(identifierDefinition)) {
                        info.identifier = attributeValue.getValue();
                        List<DescribeEntry> desEntries = attribs.get(attributeType.getValue());
                        if (desEntries == null) {
                            desEntries = new ArrayList<DescribeEntry>(1);
                            attribs.put(attributeType.getValue(), desEntries);
                        }
                        desEntries.add(attributeValue);
                    } else if (attributeType.getValue().equals(primaryTextDefinition)) {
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

            // Attributes are recorded under the object type URI, outside ETL links-only mode only.
            if (objectType != null && !isETLLinkOnlyMode()) {
                // Views get a fresh module context holding only the module URI, replacing any set
                // earlier.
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
                // GridView types are not described. For other types, the title and roles come from
                // a cached describe of the type itself.
                if (key != null && !key.equals("GridView")) {
                    Map<String, DescribeResult> describe = null;
                    DescribeResult describeResult = null;
                    try {
                        describeResult = attrDescribesCache.get(key);

                        if (describeResult == null) {
                            describe =
                                    QueryServiceUtil.describe(key,
                                            getDescribeParams4Resource(
                                                    getUriIfUUID(key))).getDescribeResultMap();
                            describeResult = describe.get(key);
                            if (describeResult != null) {
                                // Only non-null results are cached, so a type that describes to
                                // nothing is asked again.
                                attrDescribesCache.put(key, describeResult);
                            }
                        }

                        if (describeResult != null) {
                            DescribeEntry title = describeResult.getFirstDescribeEntry("title");
                            if (title != null) {
                                info.objectType = title.getValue();
                            }

                            for (DescribeEntry role : describeResult.getDescribeEntries("objectTypeRole")) {
                                if (role != null) {
                                    info.objectTypeRoles.add(role.getValue());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // simply mark this as an error
                        error = true;
                        _tracer.warn(ex.getMessage());
                        PublishService.logger.error(
                                "Describe failed for URIs:" + key,
                                ex);
                    }
                }
            }
            // A binding that copied its core keeps the core's format. Otherwise artifactFormat is
            // used, which stays an empty string when no format entry was found.
            if (!hasBoundArtifact) {
                // avoid overriding the bound core artifact's format
                if (artifactFormat != null) {
                    info.format = artifactFormat;
                } else if (View.VIEW_TYPE.equals(info.type)) {
                    info.format = RRMType.ArtifactFormats.Collection.name();
                }
            }
        } catch (Exception e) {
            // simply mark this as an error
            error = true;
            _tracer.warn(e.getMessage());
            _tracer.traceError();
            PublishService.logger.error(
                    "DESCRIBE failure for the following resource : " + uri, e);
        }
        // Stored even after a failure, under the last path segment of uri.
        putDescribeInfo(info.id, info);
        if (!error) {
            _tracer.endCall(_source);
        }
        return info;
    }

    /**
     * Builds a preauthorized QueryParams holding only the project, the local and global
     * configuration and the implicit-GC flag of queryParams, set reflectively. Other settings are
     * not carried, and null in gives null.
     */
    private static QueryParams getScopeCopy(QueryParams queryParams) {
        if (queryParams == null) {
            return null;
        }
        QueryParams other = new QueryParams().setPreauthorizedUser();
        ReflectionUtil.copyProperty(other, "projectContext", queryParams.getProjectContext());
        ReflectionUtil.copyProperty(other, "configurationUri", queryParams.getConfigurationUri());
        ReflectionUtil.copyProperty(other, "globalConfigurationUri", queryParams.getGlobalConfigurationUri());
        ReflectionUtil.copyProperty(other, "shouldApplyImplicitGc", queryParams.isApplyImplicitGc());
        return other;
    }

    /**
     * Sets info.eTag from a version URI in the migrated form when one is found. Otherwise it uses
     * the describe's etag entry with double quotes removed, so "42" becomes 42; a blank entry
     * leaves eTag as it was.
     */
    private void updateEtag(DescribeInfo info, DescribeResult r) throws BadConfigurationException {
        String _source = Tracer.getSource(this, "updateEtag");
        _tracer.call(_source, new Object[]{info, r});
        String versionURI = getVersionForConcept(info.uri, info.configuration);
        if (CharUtil.isNullOrBlank(versionURI))
            _tracer.debug("Will try to get eTag from describe for " + info.uri, new Object[0]);
        String migratedVersionPattern = "**_";
        boolean dealingWithMigratedVersion = false;
        if (versionURI != null && versionURI.contains(migratedVersionPattern)) {
            int idx = versionURI.indexOf(migratedVersionPattern);
            if (-1 < idx) {
                dealingWithMigratedVersion = true;
                // substring(idx + 2) starts at the underscore of the marker, and
                // getEtagFromMigratedVersionURI keeps the part before any ?, so a version URI
                // ending in **_E1?x gives _E1.
                info.eTag = getEtagFromMigratedVersionURI(versionURI.substring(idx + 2));
                _tracer.debug("Using " + info.eTag + " from " + versionURI, new Object[0]);
            }
        }
        if (!dealingWithMigratedVersion) {
            DescribeEntry dEntry =
                    r.getFirstDescribeEntryNS("etag", "http://galbenia.net/xmlns/foundation/1.0/");
            if (dEntry != null && !CharUtil.isNullOrBlank(dEntry.getValue())) {
                info.eTag = dEntry.getValue();
                info.eTag = info.eTag.replaceAll("\"", "");
                _tracer.debug("Using " + info.eTag + " from describe of " + info.uri,
                        new Object[0]);
            }
        }
        _tracer.endCall(_source);
    }

    /**
     * Cuts at the first ?; input without one is returned whole.
     */
    private static String getEtagFromMigratedVersionURI(String stringWithEtag) {
        int idx = stringWithEtag.indexOf('?');
        if (-1 == idx) {
            return stringWithEtag;
        }
        return stringWithEtag.substring(0, idx);
    }

    /**
     * Reports a resource as invalid when the storage check names a project the project service
     * rejects, or when the check throws. A blank project or a valid one counts as valid.
     */
    private boolean invalidResource(String uri) {
        String _source = Tracer.getSource(this, "invalidResource");
        _tracer.call(_source, new Object[]{uri});
        try {
            StorageParams sParams = new StorageParams().setPreauthorizedUser();
            sParams.setURI(uri);
            IServiceResponse response = IStorageService.CHECK.create(sParams).execute();

            String projectUrl =
                    PublishServiceUtil.convertToJTSProjectUrl(
                            response.getProjectContext());

            if (CharUtil.isNullOrBlank(projectUrl) || getProjectService().isValidProject(projectUrl)) {
                return false;
            }

        } catch (Exception e) {
            _tracer.warn(e.getMessage());
            logger.error("Resource check failed: " + e.getMessage());
            return true;
        } finally {
            _tracer.endCall(_source);
        }
        return true;
    }

	/**
	 * Populate the returned describe info with the workflow attribute of the resource, taken from the
	 * describe result.
	 */
	private void addWorkflowAttr(DescribeInfo info,DescribeResult r) throws BadConfigurationException{
		final String _source = Tracer.getSource(this,"addWorkflowAttr");
		_tracer.call(_source,info,r);
		
		// A null list of requested attributes means all attributes are wanted.
		List<String> requestedAttributes = requestFilters.getAttributeIDs();
		DescribeEntry objectTypeEntry = r.getFirstDescribeEntry("ofType");
				
		IProjectTypeSystem typeSystem = getTypeSystem(info.uri);
		if(null!=objectTypeEntry){
			ObjectType objectType = typeSystem.getObjectType(objectTypeEntry.getValue());
			if(null!=objectType){
				// Only object types with a workflow attribute contribute, and at most one custom
				// attribute is added per call.
				if (objectType.getHasWorkflowAttribute() != null) {
					String workflowAttrUri = objectType.getHasWorkflowAttribute();
					if(null==requestedAttributes||(requestedAttributes.contains(workflowAttrUri))){
						AttributeDefinition attrDef = typeSystem.getAttributeDefinition(workflowAttrUri);
						AttributeType attrType = typeSystem.getAttributeType(attrDef.getRange());
						String matchingPropUrl = attrDef.getMatchingProperty();
						// The value entry is found by the local name of the matching property:
						// first the part after #, then, if nothing matches, the part after the
						// last /.
						DescribeEntry customAttrValBinding = r.getFirstDescribeEntry(matchingPropUrl.substring(matchingPropUrl.lastIndexOf("#") + 1));
						if(customAttrValBinding==null)
							customAttrValBinding = r.getFirstDescribeEntry(matchingPropUrl.substring(matchingPropUrl.lastIndexOf("/") + 1));
						if(customAttrValBinding !=null){
							String attrVal = customAttrValBinding.getValue();
							List<ListItem> enumEntries = attrType.getListItems();
							for(ListItem enumEntry : enumEntries){
								// The value's suffix after # is compared with each list item
								// value, so a value ending in #s2 matches the item whose value is
								// s2. The first match is added and the loop stops.
								if(enumEntry.getValue().equals(attrVal.substring(attrVal.lastIndexOf("#") + 1))){
									PubCustomAttrDetails customAttrDetails = new PubCustomAttrDetails(attrDef.getTitle(), 
																									  workflowAttrUri, 
																									  attrDef.getRange(), 
																									  attrType.getValueType(), 
																									  attrVal, 
																									  enumEntry.getTitle(),
																									  enumEntry.getValue(),
																									  attrDef.isMultiValued(), 
																									  attrType.isEnumeration());
									info.customAttrs.add(customAttrDetails);
									break;
								}
							}
						}
					}else{
						_tracer.debug("Workflow not requested");
					}
				}
			}
		}
		_tracer.endCall(_source);
	}

	/**
	 * Populate the returned describe info with the custom attributes for the resource retrieved from the
	 * server.
	 */
	private void addCustomAttrs(DescribeInfo info, DescribeResult r) throws BadConfigurationException {
		final String _source = Tracer.getSource(this,"addCustomAttrs");
		_tracer.call(_source,info,r);
		
		// A null requested list keeps every attribute; otherwise the UUID of the definition URI
		// must be in it.
		List<String> requestedAttributes = requestFilters.getAttributeIDs();
		// The request configuration is reduced to a local one for this resource before the
		// per-project attribute maps load; a null configuration stays null.
		ReportingConfiguration cfg = getRequestScope().getConfiguration();
		if(cfg!=null && cfg.isGlobal()){
			if(cfg.isGlobalDefault()){
				cfg=getDefaultConfiguration(info.projectArea);
			}else{
				cfg=getWorkingConfiguration(cfg.getGlobalUri(), info.uri);
			}
		}
		// Both maps are loaded for info.projectArea and cached under that project URL.
		Map<String,MatchingAttrDefDetails> matchingAttrDefDetailsMap = getMatchingAttrDefDetails(info.projectArea, cfg);
		Map<String,PubAttributeTypeEnum> attrTypeEnumDetails = getAttrTypeEnumDetails(info.projectArea, cfg);
		Map<String,MatchingAttrDefDetails> relatedStringAttrDefDetailsMap = new HashMap<String,MatchingAttrDefDetails>();
		DescribeEntry objectType = r.getFirstDescribeEntry("ofType");
		IProjectTypeSystem typeSystem = getTypeSystem(info.uri);
		// relatedAttrs lists the definitions of the resource's object type, and stays empty when
		// the resource has no ofType entry.
		Set<String> relatedAttrs = Collections.emptySet();
		if(null!=objectType){
			relatedAttrs = typeSystem.getObjectTypeAttributes(Arrays.asList(objectType.getValue()));
		}
		for(String matchingPropUrl : matchingAttrDefDetailsMap.keySet()){
			MatchingAttrDefDetails matchingAttrDefDetails = matchingAttrDefDetailsMap.get(matchingPropUrl);
			if(matchingAttrDefDetails==null){
				continue;
			}
			if(null!=requestedAttributes&&!requestedAttributes.contains(PubUtils.getInstance().getUUIDFromURL(matchingAttrDefDetails.getUri()))){
				continue;
			}
			// be sure we can restrict to only handling servers own rm attribute namespace
			if(	matchingPropUrl.startsWith(XmlNamespaces.RMAttrUris.getURL()) || 
				matchingPropUrl.startsWith(RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI())){
				MatchingAttrDefDetails value = matchingAttrDefDetailsMap.get(matchingPropUrl);
				// String-valued definitions of the object type are remembered, so their values can
				// be fetched separately if the describe carried none.
				if(value.getValueType().equalsIgnoreCase(XmlNamespaces.Xsd.getURL()+"string") && relatedAttrs.contains(value.getUri())){
					relatedStringAttrDefDetailsMap.put(value.getUri(),value);
				}
				// Values are looked up by the slug of the matching property URL. Each value entry
				// becomes one custom attribute, so a multi-valued attribute gives several.
				DescribeEntry[] customAttrValBindings = r.getDescribeEntries(PublishServiceUtil.getSlug(matchingPropUrl));
				for(DescribeEntry customAttrValBinding:customAttrValBindings){
					if(customAttrValBinding !=null){
						String attrVal = customAttrValBinding.getValue();
						String enumLabel = null;
						String enumValue = null;
						// Enum values are URIs of enum entries; an unknown URI leaves the label
						// and value null.
						if(matchingAttrDefDetails.isEnum()){
							PubAttributeTypeEnum pubAttributeTypeEnum = attrTypeEnumDetails.get(attrVal);
							if(pubAttributeTypeEnum!=null){
								enumLabel = pubAttributeTypeEnum.getLabel();
								enumValue = pubAttributeTypeEnum.getValue();
							}
						}
						PubCustomAttrDetails customAttrDetails = new PubCustomAttrDetails(matchingAttrDefDetails.getLabel(), 
																						  matchingAttrDefDetails.getUri(), 
																						  matchingAttrDefDetails.getType(), 
																						  matchingAttrDefDetails.getValueType(), 
																						  attrVal, 
																						  enumLabel, 
																						  enumValue, 
																						  matchingAttrDefDetails.isMultiValued(),
																						  matchingAttrDefDetails.isEnum());
						info.customAttrs.add(customAttrDetails);
					}
				}
			}
		}
		// Get the related custom attributes for all relatedStringAttrDefDetails
		for(PubCustomAttrDetails attDet: info.customAttrs){
			if(relatedStringAttrDefDetailsMap.containsKey(attDet.getUri())){
				relatedStringAttrDefDetailsMap.remove(attDet.getUri());
			}
		}
		if(relatedStringAttrDefDetailsMap.size()>0){
			RestParams params = getExecutionContext().getRestParams().init(new RestParams());
			String projectUrl = info.projectArea;
			ReportingConfiguration configuration = info.configuration;
			// Falls back to the resource's project when the info has none.
			if(CharUtil.isNullOrBlank(projectUrl)) {
				projectUrl = getResourceProject(info.uri);
			}
			params.setProjectContext(projectUrl);
			// A local configuration owned by another project is swapped for the default
			// configuration of this resource's project; a global configuration is applied as is.
			if(configuration.isLocal()) {
				IConfigurationCacheService configCache = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
				String configProject = configCache.findProjectForConfiguration(configuration.getUri());
				if(!(CharUtil.isNullOrBlank(configProject) || configProject.equals(projectUrl))) {
					configuration = getDefaultConfiguration(projectUrl); 
				}
			}
			configuration.apply(params);
			IServiceRequest isr = IRestClient.GET.create(params.setURI(info.uri));					
			IServiceResponse response = null;
			try {
				_tracer.debug("Executing GET",info.uri,params);
				response=isr.execute();
			} catch (NotFoundException nfe) {
				_tracer.warn(nfe.getMessage());
				PublishService.logger.error(nfe.getMessage());
			}
			if(response==null){
				_tracer.endCall(_source);
				return;
			}
			
			Model resModel = (Model) response.getAdapter(Model.class);
		
			// In the fetched model, each attribute value is a resource with hasAttrDef and rdf
			// value properties. A matching hasAttrDef URI gives the value.
			Property pHasAttrDef = resModel.createProperty("http://www.ibm.com/xmlns/rdm/rdf/hasAttrDef");
			Property pValue = resModel.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#value");
			
			for(String mapKey : relatedStringAttrDefDetailsMap.keySet()){
				MatchingAttrDefDetails matAttr = relatedStringAttrDefDetailsMap.get(mapKey);	
			
				// The model is scanned once per remaining definition, and every matching node adds
				// an attribute.
				ResIterator ite = resModel.listResourcesWithProperty(pHasAttrDef);
				while(ite.hasNext()){
					Resource rAttr = ite.next();
					String rVal = RDFUtil.getValue(rAttr, pHasAttrDef);
					if(rVal.equals(matAttr.getUri())){
						String attrValue = RDFUtil.getValue(rAttr, pValue);
						String enumLabel = null;
						String enumValue = null;
						if(matAttr.isEnum()){
							PubAttributeTypeEnum pubAttributeTypeEnum = attrTypeEnumDetails.get(attrValue);
							if(pubAttributeTypeEnum!=null){
								enumLabel = pubAttributeTypeEnum.getLabel();
								enumValue = pubAttributeTypeEnum.getValue();
							}
						}
						PubCustomAttrDetails customAttrDetails = new PubCustomAttrDetails(matAttr.getLabel(), 
								  matAttr.getUri(), 
								  matAttr.getType(), 
								  matAttr.getValueType(), 
								  attrValue, 
								  enumLabel, 
								  enumValue, 
								  matAttr.isMultiValued(),
								  matAttr.isEnum());
						info.customAttrs.add(customAttrDetails);
					}
				}
			}
		}
		_tracer.endCall(_source);
	}

	/**
	 * Synchronized on the context. It returns the project URL of identifier by trying, in order,
	 * its cache, a materialized-view conversion, the cached describe info and the project area
	 * service. A blank identifier throws IllegalArgumentException.
	 */
	public synchronized String getResourceProject(String identifier) {
		final String _source = Tracer.getSource(this,"getResourceProject");
		_tracer.call(_source,identifier);
		
		Preconditions.checkArgument(!CharUtil.isNullOrBlank(identifier),"Null resource identifier not accepted");
		
		String project = resourceProject.get(identifier);
		// Null values stored below read back as null too, so an unknown project is looked up again
		// on every call.
		if(project!=null) {
			_tracer.endCall(_source);
			return project;
		}
		String uri = getUriIfUUID(identifier);
		
		IProjectAreaService service = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
		// Materialized view URIs are mapped to their view URI before asking the project service,
		// and the describe cache is not consulted for them.
		if (OSLC20ContentHandler.isMaterializedViewURI(identifier)) {
			project = service.getProjectForResource(OSLC20ContentHandler.convertMaterializedViewURIToViewURI(identifier).toURI2().toString(),new RestParams().setPreauthorizedUser() );
		}
		else {
			// search cache for resource first
			try{
				// fetchOnDemand is false, so this step never triggers a describe and cannot
				// recurse into describing.
				boolean DESCRIBE_IF_NOT_PRESENT_IN_CACHE = false;
				DescribeInfo existingInfo = this.getDescribeInfo(identifier, DESCRIBE_IF_NOT_PRESENT_IN_CACHE);
				if(existingInfo!=null){
					logger.debug("PubResourceContext - getResourceProject - existingInfo componentURI ["+existingInfo.componentURI+"]");
					logger.debug("PubResourceContext - getResourceProject - existingInfo id ["+existingInfo.id+"]");
					logger.debug("PubResourceContext - getResourceProject - existingInfo identifier ["+existingInfo.identifier+"]");
					logger.debug("PubResourceContext - getResourceProject - existingInfo objectType ["+existingInfo.objectType+"]");
					logger.debug("PubResourceContext - getResourceProject - existingInfo uri ["+existingInfo.uri+"]");
					List<PubCustomAttrDetails> customAttrs = existingInfo.customAttrs;
					if (customAttrs!=null){
						for (PubCustomAttrDetails pcad : customAttrs){
						logger.debug("PubResourceContext - getResourceProject - existingInfo customAttr ["+pcad.toString()+"]");
							
						}
					}
				}
				// A cached describe with a project ends the search, and that project is cached
				// under identifier.
				if(existingInfo!=null && !CharUtil.isNullOrBlank(existingInfo.projectArea)){
					resourceProject.put(identifier, existingInfo.projectArea);
					return existingInfo.projectArea;
				}
			}catch(Exception e){
				_tracer.warn(e.getMessage());
			}
			// resource is not in the cache so ask the project area service
			project = service.getProjectForResource(uri, new RestParams().setPreauthorizedUser());
		}
		if (project == null) {
			_tracer.warn("Could not identify project for "+uri);
		}
		resourceProject.put(identifier, project);
		
		_tracer.endCall(_source);
		return project;
	}

	/**
	 * Builds and caches a project's title and description on demand. info.uri holds the converted
	 * project URL while the cache key is projectAreaUri as given, so two forms of one project can
	 * be cached separately.
	 */
	public MetaInfo getProjectInfo(String projectAreaUri, boolean fetchOnDemand) throws Exception {
		MetaInfo info = getMetaInfo(projectAreaUri);
		if(info==null && fetchOnDemand){
			IProjectAreaService projectService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
			String rootProjectAreaUri = PublishServiceUtil.convertToJTSProjectUrl(projectAreaUri);
			IJAFProjectArea project = projectService.getProjectArea(rootProjectAreaUri);
			info = new MetaInfo();
			info.uri = rootProjectAreaUri;
			info.title = project.getName();
			info.description = project.getDescription();
			metaInfoMap.put(projectAreaUri, info);
		}
			
		return info;
	}

	/**
	 * Builds component title and description from the component service on demand, caching them
	 * under componentUri.
	 */
	public MetaInfo getComponentInfo(String componentUri, boolean fetchOnDemand) throws Exception {
		MetaInfo info = getMetaInfo(componentUri);
		if(info==null && fetchOnDemand){
			IRMComponentService componentService = (IRMComponentService) Activator.getInstance().getService(IRMComponentService.class);
			ComponentInfo componentInfo = componentService.getComponent(new ComponentParams().setComponentUrl(URIUtil.parse(componentUri)));
			info = new MetaInfo();
			info.uri = componentUri;
			info.title = componentInfo.componentTitle;
			info.description = componentInfo.componentDescription;
			metaInfoMap.put(componentUri, info);
		}
		return info;
	}

	/**
	 * Describes the folder with the request's rest parameters. Nothing is cached when the describe
	 * returns no result, and every folder result must have a dc title.
	 */
	public MetaInfo getFolderInfo(String folderUri, boolean fetchOnDemand) throws Exception {
		MetaInfo info = getMetaInfo(folderUri);
		if(info==null && fetchOnDemand){
			RestParams restParams = getRequestScope().getRestParams();
			DescribeResult result = QueryServiceUtil.describe(folderUri,restParams).getFirstDescribeResult();
			if(result!=null){
				info = new MetaInfo();
				info.uri = folderUri;
				info.title = result.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
				DescribeEntry e = result.getFirstDescribeEntryNS("description", "http://purl.org/dc/terms/");
				info.description = e== null ? null : e.getValue();
				metaInfoMap.put(folderUri, info);
			}
		}
		return info;
	}

	/**
	 * Cached tags come first, in the order of info.tags. Newly described tags follow in the order
	 * of the describe map, and each is cached.
	 */
	public List<MetaInfo> getTagInfos(DescribeInfo info) throws Exception {
		// use caches first
		List<MetaInfo> tags = new ArrayList<MetaInfo>();
		List<String> toDescribe = new ArrayList<String>();
		for(String uri : info.tags){
			MetaInfo tag = getMetaInfo(uri);
			if(tag ==null){
				toDescribe.add(uri);
			}else{
				tags.add(tag);
			}
		}
		if(!toDescribe.isEmpty()){
			// All uncached tags are described together in one call using the request execution
			// context.
			Map<String, DescribeResult> describeResults = QueryServiceUtil.describe(toDescribe, executionContext).getDescribeResultMap();
			for(Map.Entry<String,DescribeResult> tag : describeResults.entrySet()){
				DescribeResult r = tag.getValue();
				MetaInfo tagInfo = new MetaInfo();
				tagInfo.uri = tag.getKey();
				tagInfo.title = r.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
				DescribeEntry e = r.getFirstDescribeEntryNS("description", "http://purl.org/dc/terms/");
				tagInfo.description = e== null ? null : e.getValue();
				// scope is read from the navigation namespace, and every described tag must carry
				// it.
				tagInfo.scope = r.getFirstDescribeEntryNS("scope", "http://com.ibm.rdm/navigation#").getValue();
				metaInfoMap.put(tagInfo.uri, tagInfo);
				tags.add(tagInfo);
			}
		}
		return tags;
	}

	/**
	 * Uses the request configuration for the describe.
	 */
	public LinkTypeInfo getLinkTypeInfo(String typeUri, String resourceContext, boolean fetchOnDemand) throws Exception {
		return getLinkTypeInfo(typeUri,resourceContext,fetchOnDemand,true);
	}

    /**
     * Object type found by getPostResources, keyed by the local name of its resource. attributes
     * stays empty unless attributes were described.
     */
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
         * Leaves attributes as the empty map created by the field initializer.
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

    /**
     * Describes a link type on first use and caches it under typeUri; nothing is cached when the
     * describe returns no result.
     */
    public LinkTypeInfo getLinkTypeInfo(final String typeUri, String resourceContext, boolean fetchOnDemand, boolean useContextConfiguration) throws Exception {
        LinkTypeInfo info = getLinkTypeInfo(typeUri);
        if (info == null && fetchOnDemand) {
        	// The given resource context wins, then the scope project. With neither, the describe
        	// runs without a project context.
        	String prj = ((resourceContext == null) ? requestScope.getProjectURL() : resourceContext);
            RestParams restParams = new RestParams().setPreauthorizedUser();
            if(prj !=null)
            	restParams.setProjectContext(prj);
            // useContextConfiguration applies the request configuration; when it is false, only
            // the local configuration is cleared.
            if (useContextConfiguration) {
                getConfiguration().apply(restParams);
            } else {
            	restParams.setConfigurationUri(null);
            }
            
            final DescribeResult result = QueryServiceUtil.describe(typeUri, restParams).getFirstDescribeResult();
            if (result != null) {
                info = new LinkTypeInfo();
                info.uri = typeUri;
                info.title = result.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/").getValue();
                
                DescribeEntry e = result.getFirstDescribeEntryNS("sameAs", "http://www.w3.org/2002/07/owl#");
                String sameAsUri = ((e == null) ? null : e.getValue());
                
                // sameAs resolution works as follows. No owl sameAs gives Link. A URI that is a
                // well-known OSLC link type gives that name. Otherwise the well-known RRM link
                // type name is used, or Link when neither matches.
                if (sameAsUri == null) {
                    info.sameAs = RRMType.WellKnownLinkType.Link.name();
                } else {
                   	OSLCLinkType lnkType = OSLCLinkType.findWellKnownType(sameAsUri);
                	info.sameAs = (lnkType == null) ? null : lnkType.name();
                    if( info.sameAs == null) {
                         RRMType.WellKnownLinkType linkType = RRMType.WellKnownLinkType.findWellKnownLinktType(sameAsUri);
                        if (linkType == null) {
                            linkType = RRMType.WellKnownLinkType.Link;
                        }
                        info.sameAs = linkType.name();
                    }
                }
                e = result.getFirstDescribeEntryNS("subjectToObjectLabel", "http://www.ibm.com/xmlns/rdm/rdf/");
                info.subjectToObjectLabel = ((e == null) ? null : e.getValue());
                
                e = result.getFirstDescribeEntryNS("objectToSubjectLabel", "http://www.ibm.com/xmlns/rdm/rdf/");
                info.objectToSubjectLabel = ((e == null) ? null : e.getValue());
                
                linkTypeInfoMap.put(typeUri, info);
            }
        }
        
        return info;
    }

    /**
     * Returns attribute definitions keyed by the slug of each url, taken from the cache or built
     * by describing the definition and then its range. urls whose describe fails are missing from
     * the result.
     */
    public Map<String, PubAttributeDefinition> getAttributeInfo(String... urls) {
        HashMap<String, PubAttributeDefinition> attributes = new HashMap<String, PubAttributeDefinition>();
        for (String url : urls) {
            String uri = PublishServiceUtil.getSlug(url);
            if (attributesCache.containsKey(uri)) {
                attributes.put(uri, attributesCache.get(uri));
            } else {
                // first query
                List<String> resourceURLs = Arrays.asList(url);
                Map<String, DescribeResult> describe = null;
                DescribeResult describeResult = null;
                try {
                    describe = QueryServiceUtil
                            .describe(resourceURLs, getExecutionContext())
                            .getDescribeResultMap();
                    describeResult = describe.get(url);
                    String label = describeResult.getFirstDescribeEntry("title").getValue();
                    String type = null;
                    // The range is described once, and only when the entry type ends with
                    // "AttributeDefinition", so any other type leaves type null.
                    if (describeResult.getFirstDescribeEntry("type").getValue().endsWith("AttributeDefinition")) {
                        String range = describeResult.getFirstDescribeEntry("range").getValue();
                        resourceURLs = Arrays.asList(range);
                        describe = QueryServiceUtil.describe(resourceURLs, getExecutionContext()).getDescribeResultMap();
                        describeResult = describe.get(range);  
                        // A range with no "valueType" entry surfaces as a NullPointerException
                        // here; it is swallowed so type stays null.
                        try{
                            type = describeResult.getFirstDescribeEntry("valueType").getValue();
                        }catch(NullPointerException e){
                            type = null;
                        }
                    }
                    // Results are cached only on success.
                    PubAttributeDefinition attribute = new PubAttributeDefinition(label, uri, type);
                    attributes.put(uri, attribute);
                    attributesCache.put(uri, attribute);
                } catch (Exception e) {
                    PublishService.logger.warn(e.getMessage(), e);
                }
            }
        }
        return attributes;       
    }

    /**
     * POSTs query as UTF-8 plain text to url through RMRestClientBridge with the request's
     * pass-through headers, then reads the answer as RDF. Each resource with an
     * RRMType.hasAttribute property becomes an object type keyed by its local name. HTTP 410
     * returns null; a missing response or any other non-200 status throws RRSException.
     */
    public Map<String, PubObjectTypes> getPostResources(String url, String query, String name, Map<String, String> extraHeaders, boolean describeAttributes) throws Exception {                 
        Map<String, PubObjectTypes> objectTypes = new HashMap<String, PubObjectTypes>();          
        HttpPost post = new HttpPost(url);
        RMRestClientBridge.passThru(post, executionContext.getRequest(), name, extraHeaders);
        ByteArrayEntity e = new ByteArrayEntity(query.getBytes(Charsets.UTF_8));
        e.setContentType(HttpContentTypes.TextPlain
                .getMimeType());
        post.setEntity(e);               
        HttpResponse internalResponse = RMRestClientBridge.dispatch(post, RMRestClientBridge.createEmptyResponse());        
        if (internalResponse == null) {
            throw new RRSException("Post failed for " + url);
        }
        if (internalResponse.getStatusLine().getStatusCode() != 200) {            
            if(internalResponse.getStatusLine().getStatusCode() == 410)
                return null;
            else
                throw new RRSException(internalResponse.getStatusLine().getReasonPhrase());
        }       
        Model model = ModelFactory.createDefaultModel();
        InputStream in = internalResponse.getEntity().getContent();
        model.read(in, null);            
        ResIterator iter = model.listResourcesWithProperty(RRMType.hasAttribute);           
        while (iter.hasNext()) {
            Resource hasAttributeResource = iter.next();
            String objectUri = hasAttributeResource.getLocalName();
            // Every such resource needs an RRMType.title property.
            String title = hasAttributeResource.getProperty(RRMType.title).getString();                                    
            // With describeAttributes, every hasAttribute object is described through
            // getAttributeInfo, whose cache is shared across calls.
            if (describeAttributes) {
                StmtIterator stmtIterator = hasAttributeResource.listProperties(RRMType.hasAttribute);
                Map<String, PubAttributeDefinition> attributes = new HashMap<String, PubAttributeDefinition>();
                while (stmtIterator.hasNext()) {
                    Statement hasPropertyStatement = stmtIterator.next();
                    attributes.putAll(getAttributeInfo(((Resource)hasPropertyStatement.getObject()).getURI()));
                }
                objectTypes.put(objectUri, new PubObjectTypes(objectUri, title, attributes));
            } else {
                objectTypes.put(objectUri, new PubObjectTypes(objectUri, title));
            }
        }       
        return objectTypes;
    }

    /**
     * GETs uri with the request's rest parameters and the given configuration, and parses the body
     * into a DOM. It returns null when there is no response or no stream.
     */
    public Document getResourceDocument(String uri, ReportingConfiguration configuration) throws Exception {
        
        final String _source = Tracer.getSource(this, "getResourceDocument");
        _tracer.call(_source, new Object[] { uri, configuration});

        Document resourceDOM = null;
        // Check for direct request forgery
        if (DirectRequestCheck.isDirectRequestSafe(uri) == false) {
            DirectRequestCheck.handlePossibleDirectRequestAttack(uri);
        }
        RestParams params = (RestParams) getExecutionContext().getRestParams().init(new RestParams());  
        // A non-default configuration is applied as is. The global default becomes the project's
        // default configuration, together with the project context. A null configuration clears
        // both configuration URIs, so the GET runs without one.
        if(configuration != null) {
            if(! configuration.isGlobalDefault()) 
                configuration.apply(params);
            else {
                String projectUri = this.getResourceProject(uri);
                // If the project is unknown, the global default is neither applied nor cleared.
                if(projectUri != null) {
                    params.setConfigurationUri( this.getDefaultConfiguration(projectUri).getUri());
                    params.setProjectContext(projectUri);
                }
            }
        }else {
        	params.setConfigurationUri(null);
        	params.setGlobalConfigurationUri(null);
        }

        params.setURI(uri);
        _tracer.debug("Getting resource", new Object[] { params });
        IServiceRequest isr = IRestClient.GET.create(params);
        IServiceResponse response = isr.execute();
        InputStream stream = null;
        if (response != null
                && (stream = (InputStream) response
                        .getAdapter(InputStream.class)) != null) {
            String streamContents = StreamUtil
                    .inputStreamToString(stream);
            InputSource source = null;
            // A blank body gives a null input source, which is passed to the DOM loader unchanged.
            if (!CharUtil.isNullOrBlank(streamContents))
                source = new InputSource(new StringReader(
                        streamContents));
            resourceDOM = PublishServiceUtil.loadDOMInputSource(source);

            _tracer.endCall(_source);
            return resourceDOM;
        }

        _tracer.warn("Null response for " + uri, new Object[] { uri });
        PublishService.logger.error("GET failure for the following resource : " + uri, new RRSException("Null response"));

        _tracer.endCall(_source);
        return null;
    }

    /**
     * Uses the request configuration.
     */
    public Document getResourceDocument(String uri) throws Exception {
        return getResourceDocument(uri, getConfiguration());
    }

    public String generateImageRendering (DescribeInfo info) throws BadConfigurationException {
        return generateImageRendering(info.uri, info.format,info.eTag);
        
    }

    /**
     * Harvests uri, then reads the boundArtifact of its artifact from the loaded document and
     * returns that URI's slug. Any failure or missing element gives an empty string.
     */
    public String getCoreId(String uri) {

		Document document;
		String[] ids = new String[1];
		ids[0] = uri;
		String coreuri = "";
		try
		{
			startHarvesting(ids);
			document = loaded.get(uri);
			NodeList nodeList = PublishServiceUtil.xPathQuery(document, "/rdf:RDF/rm:Artifact/rm:boundArtifact");
			if (nodeList != null && nodeList.getLength() > 0)
			{
				// The first attribute of the boundArtifact element is taken as the target URI.
				coreuri =  nodeList.item(0).getAttributes().item(0).getNodeValue();
				coreuri = PublishServiceUtil.getSlug(coreuri);
			}
		}
		catch (Exception e)
		{
			PublishService.logger.warn(e.getMessage(), e);
		}
    	return coreuri;
    }

    /**
     * Builds a render request URL for the converter proxy from the resource URL, the format as an
     * encoded # value and the configuration as a parameter. For example, format Text gives
     * contentType=%23Text.
     */
    public String generateImageRendering (String uri, String format, String eTag) throws BadConfigurationException {
        
        final String _source = Tracer.getSource(this, "generateImageRendering");
		_tracer.call(_source, new Object[] { uri, format, eTag });
		String renderStr = "";

		StringBuffer renderImg =  new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		renderImg.append("/");
		renderImg.append(RRCConstants.Service.ConverterProxy.getFrontingName());
		renderImg.append("/render?resourceURL=");
		renderImg.append(uri);
		renderImg.append("&contentType=%23");
		renderImg.append(format);
		renderImg.append("&doSuppressHtmlCreation=true");

    	// The global default resolves to the resource's project default, and another global
    	// configuration to its working configuration for uri, before either is written into the
    	// URL.
    	ReportingConfiguration configuration = getConfiguration();
    	if(configuration.isGlobalDefault())
    		configuration = getDefaultConfiguration(getResourceProject(uri));
    	else if (configuration.isGlobal())
    		configuration = getWorkingConfiguration(configuration.getGlobalUri(),uri);
	
	 	if(configuration !=null){
	 		renderImg.append("&");
	 	 	// Configurations still global after resolution go out as Configuration-Context, local
	 	 	// ones as vvc.configuration.
	 	 	if(configuration.isGlobal())
	 	 		renderImg.append("Configuration-Context");
	 	 	else
	 	 		renderImg.append("vvc.configuration");
	 	 	renderImg.append("=");
	 	 	renderImg.append(configuration.getUri());
    	 
	 	}
	 	renderImg.append("&private=true&accept=*");
	 	renderStr = renderImg.toString(); 	 
	 	
		_tracer.debug("Renderer request: " + renderStr, new Object[0]);
        
        _tracer.endCall(_source);
        return renderStr;
    }

    public synchronized List<IJAFProjectArea> getNonArchivedProjects()  throws Exception {
    	return getProjectService().getProjectAreas();
    }

    private IProjectAreaService getProjectService() {
    	if(projectService == null) {
    		projectService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
    	}
    	return projectService;
    }

    /**
     * Loads all project areas, archived ones included, on the first call and reuses them
     * afterwards; an unknown project URL counts as not archived.
     */
    public boolean isArchivedProject(String projectUrl) throws Exception {    	
    	if(allProjectAreasList == null){
    		getExecutionContext();
    		allProjectAreasList = ((IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class)).getProjectAreasIncludeArchived();
    	}
    	for(IJAFProjectArea projectArea:allProjectAreasList) {
			if(projectArea.getUrl().equals(projectUrl)) {
				return projectArea.isArchived();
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

    public boolean isAllResources () {
    	return allResources;
    }

	/**
	 * Only the first call creates the handler and starts fetching links for its URIs. Later calls
	 * do nothing, whatever their URIs, until disposeAll clears the handler.
	 */
	public void startGettingLinkInfo(final String[] artifactUris) {
		if(linksHandler == null) {
			linksHandler = new PublishLinksHandler(this);
			linksHandler.startGettingLinks(artifactUris);
		}
	}

	/**
	 * Returns the link rows that have resourceUri as subject or object. They come from the shared
	 * repository links map when all resources are requested and the cache is enabled, and from the
	 * links handler otherwise.
	 */
	public List<Result> getLinkResults(String resourceUri) throws Exception {
		String _source = Tracer.getSource(this, "getLinkResults");
		_tracer.call(_source, new Object[]{resourceUri});		
				
		// Both branches look up the materialized view form of the URI.
		final String mvResourceUri = OSLC20ContentHandler.convertViewURIToMaterializedViewURI(resourceUri).toString();
		String project = ("http://DEFAULT.GC".equals(mvResourceUri)  ? null : getResourceProject(mvResourceUri));

		// ETL requests share one map under the implicit global configuration's URI; other requests
		// key the map by the request configuration's URI.
		ReportingConfiguration configuration = ReportingConfiguration.IMPLICIT_GC;
		if(isNonEtlMode())
			configuration = getConfiguration();
		final String mapToken = configuration.getUri();
		 
		if(isAllResources() && shouldBuildLinksCache()) {
			_tracer.debug("Generic request detected, subjects; using the repository links map", new Object[]{mapToken});
			// ShortLivedAutoScrubber hands out one map per token, shared across contexts. The map
			// can be scrubbed, which the rebuild branch and the periodic touch during the build
			// deal with.
			SelfAwareLinksMap linksMap = ShortLivedAutoScrubber.getMap(mapToken, SelfAwareLinksMap.class);
			if(linksMap.requiresInitialization()) {
				// Another request is building the map, so this one polls once per second until the
				// build finishes. A negative timeout waits without limit; otherwise the wait ends
				// with an exception once the elapsed milliseconds exceed it, so a 30000 timeout
				// fails after about 31 polls.
				if(linksMap.initializationInProgress()) {
					_tracer.warn("Links cache is being initialized; waiting...");
					long timeout = ((IConfig) Activator.getInstance().getService(IConfig.class)).getRDMPublishLinksCacheInitializationTimeout();
					Stopwatch timer = Stopwatch.createStarted();
					try {
						while(linksMap.initializationInProgress()) {
							Thread.sleep(1000);
							if( (-1 < timeout) && (timeout < timer.elapsed(TimeUnit.MILLISECONDS))) {
								_tracer.warn("Abandoning the wait for links cache initialization after " + timer.elapsed(TimeUnit.SECONDS) + " seconds ");
								throw new Exception(String.format("Links cache initialization in progress. Waiting timed out after %s seconds; retry the request later", timer.elapsed(TimeUnit.SECONDS))); 
							}
						}
					} catch (InterruptedException xcp) {
						_tracer.warn(xcp.getMessage());									
					} 
				} else {
					_tracer.warn(String.format("Unitialized/scrubbed repository links cache for token %s; rebuilding...", mapToken));
					// The per-project ETL builder runs for ETL with the new builder enabled, or
					// for any full load; otherwise the general builder runs.
					if((isEtlMode() && ((IConfig) Activator.getInstance().getService(IConfig.class)).useNewLinksCacheBuilder()) || isFullLoad())
						etlQueryForRepositoryLinksAndInitializeTheCache(linksMap);
					else
						queryForRepositoryLinksAndInitializeTheCache(linksMap, (String)project, mapToken);
				}
			} 
			List<Result> results = linksMap.get(mvResourceUri);
			try {
				// An unknown resource yields an empty list, never null, on this path.
				return (results != null ) ? results : new ArrayList<Result>();
			} finally {
				_tracer.endCall(_source);
			}
		} else {
			try {
				// Needs linksHandler, which startGettingLinkInfo creates.
				return linksHandler.getWhenAvailable(mvResourceUri);
			} finally {
				_tracer.endCall(_source);
			}
		}
	}

	/**
	 * Queries the repository project by project for links between artifacts, and initializes
	 * the provided cache from the results of those queries.
	 * 
	 * The queries are executed in the context of the default global configuration; archived and
	 * CM enabled projects are skipped, and only links whose concepts have a version in the
	 * project's default configuration are cached.
	 * After the processing is finished, the cache is marked as initialized, so that it can be safely 
	 * consumed by multiple threads/other actors from that point on.
	 * 
	 * @param linksMap The cache that will be filled with links retrieved from the repository.
	 * 
	 * @throws BadConfigurationException The default configuration of a project cannot be obtained.
	 */
	private void etlQueryForRepositoryLinksAndInitializeTheCache(SelfAwareLinksMap linksMap) throws BadConfigurationException {
	    final String _source = Tracer.getSource(this, "etlQueryForRepositoryLinksAndInitializeTheCache");
	    _tracer.call(_source, linksMap);
	    
	    // Returns early if the shared map was already built; unlike the general builder, this
	    // method is not synchronized.
	    if (!linksMap.requiresInitialization()) {
                _tracer.warn("Links cache already initialized");
                _tracer.endCall(_source);
                return;
	    }
	    
	    // startInitialization flags the map as in progress, so other requests wait in
	    // getLinkResults instead of rebuilding it.
	    linksMap.startInitialization();
	    try {
	    _tracer.debug("Initialization started");

	    etlCacheNagger.startNagging();
	    
	    PublishService.logger.info("Building the ETL links cache...");
	    
	    QueryParams params = new QueryParams();
	    
	    // Query timeouts are switched off for these per-project queries.
	    params.setQueryTimeout(-1L);
	    
	    params.setEnableQueryTimeout("false");
	    
	    params.setSyntax("ARQ");
	    
	    params.setPreauthorizedUser();
	    
	    // Run in the context of the default configuration
	    params.setConfigurationUri(null);
	    params.setGlobalConfigurationUri("http://DEFAULT.GC");
	    
	    IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
	    List<IJAFProjectArea> projectAreas = ((IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class)).getAllProjectAreas();
	    int noOfProjectsInRepository = projectAreas.size();
	    Iterator<IJAFProjectArea> projectIterator = projectAreas.iterator();
	    // goOn is updated after each next(), so a continue on the last project ends the do-while
	    // instead of looping again.
	    boolean goOn = false;
	    int totalRepositoryLinks = 0;
	    long totalTime = 0;
	    do {
	        _tracer.debug("Selecting next available project");
	        
	        String currentProjectUrl = null;
	        if (projectIterator.hasNext()) {
	            IJAFProjectArea projectArea = projectIterator.next();
	            
	            goOn = projectIterator.hasNext();
	            
	            // Counts the projects left, for the progress log only.
	            noOfProjectsInRepository --;
	            
	            currentProjectUrl = projectArea.getUrl();
	            if (projectArea.isArchived()) {
                        _tracer.warn(currentProjectUrl + " is archived", currentProjectUrl);
                        PublishService.logger.info("Skipping archived project " + currentProjectUrl);
                        continue;
	            }
	            
	            if (ProjectAreaService.isCMEnabled(currentProjectUrl)) {
                        _tracer.debug(currentProjectUrl + " is CM enabled", currentProjectUrl);
                        PublishService.logger.info("Skipping CM enabled project " + currentProjectUrl);
                        continue;
	            }
	        } else {
	            _tracer.debug("No more projects");
	            break;
	        }
	        
	        // The project-scoped query binds resourceContext to the current project.
	        String sparql = getRepositoryLinksQuery(currentProjectUrl);

	        // Each project gets a fresh copy of the base parameters.
	        QueryParams qParams = (QueryParams) params.copy(new QueryParams());
                qParams.setQuery(sparql);

                PublishService.logger.info(String.format("Querying links for project %s (%s projects left)...", currentProjectUrl, noOfProjectsInRepository));
                
                _tracer.debug("Querying for links", currentProjectUrl, noOfProjectsInRepository);

                long start = System.currentTimeMillis();	                    

                _tracer.debug("Running sparql for project " + currentProjectUrl, sparql, qParams);

                IServiceResponse queryResponse = queryService.query(qParams);
                
                QueryResults queryResults = (QueryResults) queryResponse.getAdapter(QueryResults.class);
                if (queryResults == null) {
                    _tracer.warn("Null query results for the links query", qParams);
                    // A missing result set stops the whole build, so later projects are not
                    // queried; the finally still marks the map initialized.
                    break;
                }
                
                List<Result> results = queryResults.getResults();
                if (results == null) {
                    _tracer.warn("Null results for the links query", qParams);
                    break;
                }
                int totalResults = results.size();
                totalRepositoryLinks += totalResults;
         
                      
        
                _tracer.debug("Processing link results", results);
                
                // Rows are keyed by link resource URI, so a later row for the same link replaces
                // an earlier one.
                Map<String,Result> linkResults = processLinkResults(results);        
                
                
                Set<String> concepts = linkResults.keySet();
            
                long elapsed = System.currentTimeMillis() - start;
                
                if (!concepts.isEmpty()) {
                    
                    ReportingConfiguration defaultConfiguration = getDefaultConfiguration(currentProjectUrl);

                    _tracer.debug("Getting versions for concepts", concepts.size());
                    
                    // One versions lookup covers all link resources of the project, in the
                    // project's default local configuration.
                    Map<String,IVersionInfo> activeLinks = getConfigCacheService().getVersionsForConcepts(defaultConfiguration.getLocalUri(), concepts);
                        
                    int filteredResults = 0;
                        
                    _tracer.debug("Filtering out concepts");
                    
                    // Only links with a version in that configuration enter the cache.
                    for (String concept : concepts) {
                        if (activeLinks.get(concept) != null) {
                            Result linkResult = linkResults.get(concept);
                            processLinkQueryResult(linkResult, linksMap);
                            filteredResults++;
                        }
                    }            
                    
                    elapsed = System.currentTimeMillis() - start;
                    
                    // totalTime only adds projects that returned at least one link.
                    totalTime += elapsed;
                    
                    // Logs only when fewer than 90 percent survive; for example, 85 kept of 100
                    // logs that 15 out of 100 were filtered out.
                    if (filteredResults < (totalResults * 0.9)) {                  
                        PublishService.logger.info(String.format("%d out of %d links were filtered out", totalResults - filteredResults, totalResults));
                    }
                }
                
                PublishService.logger.info(String.format("Querying links for project %s took %d ms and returned %d links", currentProjectUrl, elapsed, totalResults));
	    } while (goOn);
	    
	    PublishService.logger.info(String.format("%d artifacts with %d links cached after %s ms", linksMap.getSize(), totalRepositoryLinks, totalTime));	

	    } finally {
	    // finishInitialization is reached after a normal end, after a null-result break, and
	    // after an exception thrown from the query or the configuration lookup.
	    linksMap.finishInitialization();
	    }
	    _tracer.endCall(_source);
	}

	/**
	 * Indexes link rows by their resource binding, which every row must have.
	 */
	private static Map<String, Result> processLinkResults(List<Result> results) {
	    Map<String,Result> ends = Maps.newHashMap();
	    
	    for(Result result : results) {
	        String resource = result.getBindingByName("resource").getUri();

	        ends.put(resource, result);
	    }

	    return ends;
	}

	/**
	 * Executes a SPARQL query over the repository to retrieve links between artifacts, and initializes
	 * the provided cache from the results of that query.
	 * 
	 * In ETL mode, or when the given project is not CM enabled, the query is run project by project
	 * in the context of each project's default configuration, skipping archived and CM enabled projects.
	 * Otherwise it is run once in the context of the current configuration, if there is one.
	 * After the processing is finished, the 
	 * cache is marked as initialized, so that it can be safely consumed by multiple threads/other
	 * actors from that point on.
	 * 
	 * @param linksMap The cache that will be filled with links retrieved from the repository.
	 * 
	 * @throws BadConfigurationException A {@code ReportingConfiguration} that cannot be applied
	 * to a {@code QueryParams} is used.
	 */
	private synchronized void queryForRepositoryLinksAndInitializeTheCache(SelfAwareLinksMap linksMap, String project, String mapToken) throws BadConfigurationException {
	    final String _source = Tracer.getSource(this, "queryForRepositoryLinksAndInitializeTheCache");
	    _tracer.call(_source, linksMap, project, mapToken);
	    
	    // Checked again because the map is shared between contexts and may have been built in the
	    // meantime.
	    if (!linksMap.requiresInitialization()) {
                _tracer.warn("Links cache already initialized");
                _tracer.endCall(_source);
                return;
	    }
	    
	    linksMap.startInitialization();
	    try {
	    _tracer.debug("Initialization started");

	    final Stopwatch timer = Stopwatch.createStarted();
	    
	    String sparql = getRepositoryLinksQuery();
	    
	    QueryParams params = new QueryParams();
	    
	    params.setQueryTimeout(-1L);
	    
	    params.setEnableQueryTimeout("false");
	    
	    params.setSyntax("ARQ");

	    // The page size is LINK_PAGE_SIZE with auto-paging off; rows reach the map through the
	    // collector set below.
	    params.setSize(LINK_PAGE_SIZE);
                
	    params.setAutoPage(false);

	    params.setPreauthorizedUser();

	    ReportingConfiguration configuration = getConfiguration();

	    // Per-project mode applies for ETL, or when the given project does not use configuration
	    // management; otherwise a single query runs in the request configuration.
	    boolean runAcrossOptOutProjects = isEtlMode() || (project != null && !ProjectAreaService.isCMEnabled(project));

	    if (runAcrossOptOutProjects) {
                // Run in the context of the default configuration
                params.setConfigurationUri(null);
                params.setGlobalConfigurationUri("http://DEFAULT.GC");
	    } else if (configuration != null) {
                configuration.apply(params);                    
	    }

	    params.setQuery(sparql);

	    
	    
	    IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
	    List<IJAFProjectArea> projectAreas = ((IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class)).getAllProjectAreas();
	    int noOfProjectsInRepository = projectAreas.size();
	    
	    Iterator<IJAFProjectArea> projectIterator = projectAreas.iterator();

	    // In per-project mode the loop runs until the iterator is exhausted, with continue
	    // skipping archived and CM-enabled projects. Otherwise while(false) makes it a single
	    // pass.
	    do {
	        QueryParams qParams = (QueryParams) params.copy(new QueryParams());
	        
	        String currentProjectUrl = null;
	        
	        if (runAcrossOptOutProjects) {
	            if (projectIterator.hasNext()) {
                        IJAFProjectArea projectArea = projectIterator.next();

                        noOfProjectsInRepository --;
                        
                        currentProjectUrl = projectArea.getUrl();
                        if (projectArea.isArchived()) {
                            _tracer.warn(currentProjectUrl + " is archived", currentProjectUrl);
                            PublishService.logger.info("Skipping archived project " + currentProjectUrl);
                            continue;
                        }
                        
                        if (ProjectAreaService.isCMEnabled(currentProjectUrl)) {
                            _tracer.debug(currentProjectUrl + " is CM enabled", currentProjectUrl);
                            PublishService.logger.info("Skipping CM enabled project " + currentProjectUrl);
                            continue;
                        }
                        
                        qParams.setProjectContext(currentProjectUrl);
                        
                        // configuration is overwritten with each project's default, so the log
                        // lines below name that project's configuration.
                        configuration = getDefaultConfiguration(currentProjectUrl);
                        configuration.apply(qParams);                    
                        
                        String projectScopedSparql = getRepositoryLinksQuery(currentProjectUrl);
                        qParams.setQuery(projectScopedSparql);                        
                        
                        _tracer.debug("Running sparql", projectScopedSparql, runAcrossOptOutProjects, configuration);
	            } else {
	                break;
	            }
	        }
	        
                // Each row is added to the map as it arrives from the query.
                qParams.setSparqlCollector(new JAFQuerySparqlCollector() {
                    
                    @Override
                    public boolean processQueryResult(Result result) {
                        processLinkQueryResult(result, linksMap);
                        
                        // Touch the map every minute so that it is not scrubbed while the query is still running
                        if (timer.elapsed(TimeUnit.MILLISECONDS) > (1 * 60 * 1000)) {
                            _tracer.debug(timer.elapsed(TimeUnit.SECONDS) + " seconds elapsed. Accessing the map " + mapToken);
                            ShortLivedAutoScrubber.getMap(mapToken, SelfAwareLinksMap.class);
                            timer.reset();
                            timer.start();
                        }
                        return true;
                    }
                });

                String queryConfigurationUrl = (configuration != null) ? configuration.getUri() : qParams.getConfigurationUri();
    
                if (runAcrossOptOutProjects) {
                    PublishService.logger.info(String.format("Querying links for project %s (%s projects left)...", currentProjectUrl, noOfProjectsInRepository));
                } else {
                    PublishService.logger.info(String.format("Querying links for configuration %s...", queryConfigurationUrl));
                }
                
                _tracer.debug("Querying for links", runAcrossOptOutProjects, currentProjectUrl, noOfProjectsInRepository, queryConfigurationUrl);
                
                long start = System.currentTimeMillis();	                    
    
                // The response itself is not read; the rows are consumed through the collector.
                queryService.query(qParams);
                
                long elapsed = System.currentTimeMillis() - start;

                if (runAcrossOptOutProjects) {
                    PublishService.logger.info(String.format("Querying links for project %s took %d ms", currentProjectUrl, elapsed));
                } else {
                    PublishService.logger.info(String.format("Querying links for configuration %s took %d ms", queryConfigurationUrl, elapsed));                    
                }
	    } while (runAcrossOptOutProjects);

	    PublishService.logger.info(String.format("%d links cached", linksMap.getSize()));	

	    } finally {
	    linksMap.finishInitialization();
	    }
	    _tracer.endCall(_source);
	}

	/**
	 * Selects every Link statement in any named graph, with its subject, object, predicate and
	 * resourceContext. The general builder uses it without a project filter.
	 */
	private static String getRepositoryLinksQuery() {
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
		sparql.append("?resource jazz:resourceContext ?resourceContext .\n");
		sparql.append("}\n");
		sparql.append("}");
		
		return sparql.toString();
	}

	/**
	 * Same query restricted to links whose resourceContext is projectUrl, written into the query
	 * as an IRI.
	 */
	private static String getRepositoryLinksQuery(String projectUrl) {
                StringBuilder sparql = new StringBuilder("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
                sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n");
                sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
                sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
                sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
                sparql.append("SELECT ?resource ?subject ?object ?predicate ?resourceContext \n");
                sparql.append("WHERE {\n");
                sparql.append("GRAPH ?g {\n");
                sparql.append("?resource rdf:type <http://www.ibm.com/xmlns/rdm/rdf/Link> .\n");              
                sparql.append("?resource jazz:resourceContext <" + projectUrl + "> .\n");              
                sparql.append("?resource jazz:resourceContext ?resourceContext .\n");
                sparql.append("?resource rdf:subject ?subject .\n");
                sparql.append("?resource rdf:object ?object .\n");      
                sparql.append("?resource rdf:predicate ?predicate .\n");                
                sparql.append("}\n");
                sparql.append("}");
                
                return sparql.toString();
        }

        /**
         * Adds result to the lists of both its subject and its object, so a link is found from
         * either end: a link from A to B ends up in map[A] and map[B]. The list is put back after
         * each add, which also registers new lists.
         */
        public void processLinkQueryResult(Result result, SelfAwareLinksMap linksMap) {            
            String linkSource = result.getBindingByName("subject").getUri();
            String linkTarget = result.getBindingByName("object").getUri();
            
            List<Result> sourceResult = linksMap.get(linkSource);
            if(sourceResult == null) {
                sourceResult = new ArrayList<Result>();
            }
            sourceResult.add(result);            
            linksMap.put(linkSource, sourceResult);
            
            List<Result> targetResult = linksMap.get(linkTarget);
            if(targetResult == null) {
                targetResult = new ArrayList<Result>();
            }
            targetResult.add(result);            
            linksMap.put(linkTarget, targetResult);
 	}

	public boolean hasHistoryInfo()
	{
		if(historyInfo != null)
			return true;
		return false;
	}

    /**
     * Fetches the full history of artifactURI through the history service. Under element it
     * appends one history:changeLog per change log, holding creator, date, origin and one
     * history:changeEntry per change.
     */
    public void addHistory(PubResourceContext context, String artifactURI, PubElement element) throws BadConfigurationException {
        String _source = Tracer.getSource(this, "addHistory"); //$NON-NLS-1$
        _tracer.call(
                _source,
                new Object[] {
                        context,
                        artifactURI,
                        element });

        StringBuilder historyUrl = new StringBuilder();
        historyUrl.append(Config.getInstance().getRDMFrontSideURL());
        historyUrl.append("/");
        historyUrl.append(RRCConstants.Service.History.getFrontingName());
        historyUrl.append("?details=full&uri=");
        historyUrl.append(artifactURI);

        // The request's history filters are added only when present, and contributors go as one
        // comma-separated value.
        if (hasHistoryInfo()) {
            if (historyInfo.hasStartDate()) {
                historyUrl.append("&startDate=");
                historyUrl.append(historyInfo.getStartDate());
            }

            if (historyInfo.hasEndDate())
                historyUrl.append("&endDate=").append((historyInfo.getEndDate()));

            if (historyInfo.hasContributorURI()) {
                historyUrl.append("&contributor=");
                historyUrl.append(historyInfo.getContributorURI());
            }
        }

        _tracer.debug("Getting history using " + historyUrl.toString());

        // The request scope's rest params get a local configuration for the artifact through
        // convertToLC before the history URL is set.
        RestParams params = context.getRequestScope().getRestParams();
        convertToLC(params, artifactURI);
        params.setURI(historyUrl.toString());

        HistoryParams historyParams = new HistoryParams(params);
        _tracer.debug("GET history", historyParams);
        IServiceRequest isr = IHistoryService.RETRIEVE_HISTORY.create(historyParams);
        IServiceResponse response = isr.execute();
        Model historyModel = (Model) response.getAdapter(Model.class);
        History history = History.deserializeHistoryFromModel(historyModel);
        _tracer.debug(history.getChangeLogs().size() + " history entries returned");

        for (ChangeLog changeLog : history.getChangeLogs()) {
            PubElement change = element.addPubElement("history:changeLog", null);
            PubElement creator = change.addPubElement("rrm:creator", null);
            creator.addPubElement("rrm:about", changeLog.getContributor());
            creator.addPubElement("rrm:title", LegacyPublishService.getUserNameFromURL(changeLog.getContributor(), getExecutionContext()));
            String dateWithLocation = "";
            // Dates that cannot be converted to the locale form are written as received.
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
            // Artifact origins are titled from the module the artifact belongs to, as identifier
            // followed by a colon and the title; other origins use the source's display name.
            switch (changeLogSource.getChangeEvent()) {
                case RDM_ARTIFACT:
                    try {
                        if (changeLogSource.getDisplayName() != null && "".equals(changeLogSource.getDisplayName())) {
                            _tracer.warn("Unexpected empty string detected");
                            throw new NullPointerException(); // falls back to the display name below
                        }

                        // Both describes may fetch on demand. If the artifact has no module, no
                        // title element is added to the origin.
                        DescribeInfo artifactDescribe = getDescribeInfo(PublishServiceUtil.getIdFromURI(artifactURI), true);
                        if (artifactDescribe != null && artifactDescribe.getModuleContext().moduleUri != null) {
                            DescribeInfo moduleDescribe = getDescribeInfo(PublishServiceUtil.getIdFromURI(artifactDescribe.getModuleContext().moduleUri), true);
                            if (moduleDescribe != null) {
                                changeOrigin.addPubElement("rrm:title", moduleDescribe.identifier + ": " + moduleDescribe.title);
                            }
                        }
                    } catch (NullPointerException e) {
                        changeOrigin.addPubElement("rrm:title", changeLogSource.getDisplayName());
                    } catch (Exception e) {
                        _tracer.warn("Unable to retrieve module name for history");
                        changeOrigin.addPubElement("rrm:title", changeLogSource.getDisplayName());
                    }
                    break;
                default:
                    changeOrigin.addPubElement("rrm:title", changeLogSource.getDisplayName());
            }
            for (ChangeEntry changeEntry : changeLog.getChangeEntries()) {
                PubElement entry = change.addPubElement("history:changeEntry", null);
                entry.addAttribute("history:changeEvent", changeEntry.getChangeEvent().name());
                entry.addAttribute("history:eventType", changeEntry.getChangeType().toString());

                if (changeEntry.getChangeSubjectTitle() != null)
                    entry.addPubElement("rrm:title", changeEntry.getChangeSubjectTitle());
                else
                    entry.addPubElement("rrm:title", changeEntry.getChangeEvent().name());

                String value = "";
                String valueType = "string";
                String oldValue = "";
                String oldValueType = "string";
                // Only add and remove changes carry a previous value. The old value is taken from
                // its title, then a resolved previous value, then the previous source URI typed as
                // url.
                switch (changeEntry.getChangeType()) {
                    case AddValue:
                    case RemoveValue:
                    case RemoveValueResource:
                        if (changeEntry.getPreviousValueTitle() != null)
                            oldValue = changeEntry.getPreviousValueTitle();
                        else if (changeEntry.getPreviousValue() != null)
                            oldValue = getHistoryValue(context, changeEntry, changeEntry.getPreviousValue());
                        else if (changeEntry.getPreviousSourceUri() != null) {
                            oldValue = changeEntry.getPreviousSourceUri();
                            oldValueType = "url";
                        }
                        break;
                }

                // The new value prefers the title, then a list of resources each resolved and
                // joined by commas (so [u1, u2] resolving to A and B gives A,B), then a single
                // value, then a source URI typed as url.
                if (changeEntry.getValueTitle() != null)
                    value = changeEntry.getValueTitle();
                else if (changeEntry.getValueResourceList() != null && changeEntry.getValueResourceList().size() > 0) {
                    StringBuilder changeValue = new StringBuilder();
                    for (String valueFromList : changeEntry.getValueResourceList()) {
                        value = getHistoryValue(context, changeEntry, valueFromList);
                        changeValue.append(value);
                        changeValue.append(",");
                    }
                    // Drops the trailing comma; the list is known to be non-empty here.
                    changeValue.deleteCharAt(changeValue.length() - 1);
                    value = changeValue.toString();

                }else if (changeEntry.getValue() != null) {
                    value = getHistoryValue(context, changeEntry, changeEntry.getValue());
                } else if (changeEntry.getSourceUri() != null) {
                    value = getHistoryValue(context, changeEntry, changeEntry.getSourceUri());
                    valueType = "url";
                }

                if (!oldValue.isEmpty()) {
                    entry.addPubElement("history:oldValue", oldValue).addAttribute("type", oldValueType);
                }

                // Comment values are parsed as XML and their nodes copied into a history:value
                // element; if parsing gives no document, the element is added empty.
                if (changeEntry.getChangeEvent().name().equals("COMMENT")) {
                    Element hVal = element.getDocument().createElement("history:value");
                    hVal.setAttribute("type", valueType);

                    Document hDOM = PublishServiceUtil.loadDOMInputSource(new InputSource(new StringReader(value)));
                    Node nodeVal = hVal.cloneNode(true);
                    if (hDOM != null) {
                        PublishServiceUtil.appendChildNodes(nodeVal, hDOM.getChildNodes());
                    }
                    entry.adoptNode(nodeVal, true);
                } else
                    entry.addPubElement("history:value", value).addAttribute("type", valueType);

            }
        }
        _tracer.endCall(_source);
    }

    /**
     * Turns a raw history value into display text according to the change event; failed lookups
     * fall back to the raw value.
     */
    private String getHistoryValue(PubResourceContext context, ChangeEntry changeEntry, String valueFromHistory) {
        String _source = Tracer.getSource(this, "getHistoryValue"); //$NON-NLS-1$
        _tracer.call(
                _source,
                new Object[] {
                        context,
                        changeEntry,
                        valueFromHistory });

        String value = "";

        switch (changeEntry.getChangeEvent()) {
            case LINK:
                _tracer.debug("LINK");
                value = valueFromHistory;
                String sourceURI = changeEntry.getSourceUri();
                // modify the sourceURI to remove any query parameters
                int paramsStart = sourceURI.indexOf('?');
                if (paramsStart > 0) {
                    sourceURI = sourceURI.substring(0, paramsStart);
                }
                try {
                    Map<String, DescribeResult> describeResultsMap =
                            QueryServiceUtil.describeWithNodes(Arrays.asList(sourceURI),
                                    getDescribeParams4Resource(sourceURI)).getDescribeResultMap();
                    // Uses the link target's title when non-empty, and otherwise keeps the raw
                    // value.
                    DescribeEntry linkDescribe = describeResultsMap.get(sourceURI).getFirstDescribeEntry("title");
                    if (linkDescribe != null && linkDescribe.getValue() != null && !linkDescribe.getValue().isEmpty()) {
                        value = linkDescribe.getValue();
                    }
                } catch (Exception e) {
                    _tracer.warn(e.getMessage());

                    // If we could not get the title of the linked item and the link is an OSLC link
                    // attempt to get the label for the link.
                    String oslcLabel = null;
                    String linkType = changeEntry.getChangeSubjectTitle();
                    if (linkType != null) {
                        // Spaces are removed from the subject title before it is tested as an OSLC
                        // link type name.
                        linkType = linkType.replaceAll(" ", "");
                    }
                    // References links are left out of the label lookup.
                    if (OSLCLinkType.isOSLCLinkType(linkType) && !OSLCLinkType.References.name().equals(linkType)) {
                        oslcLabel = getOSLCLinkLabel(valueFromHistory);
                    }
                    if (oslcLabel != null) {
                        value = oslcLabel;
                    }
                }
                break;
            case COMMENT:
                try {
                    _tracer.debug("COMMENT");
                    RestParams params = (RestParams) context.getExecutionContext().getRestParams().init(new RestParams());
                    params.setPreauthorizedUser();
                    IServiceRequest isr = IRestClient.GET.create(params.setURI(valueFromHistory));
                    IServiceResponse response = isr.execute();
                    InputStream historyStream = (InputStream) response.getAdapter(InputStream.class);
                    // The first comment of the returned feed supplies the title.
                    CommentEntry comment = (CommentEntry) RecentFeedsUtil.deserializeCommentEntries(historyStream).get(0);
                    value = comment.getTitle();
                } catch (Exception e) {
                    _tracer.warn(e.getMessage());
                    value = valueFromHistory;
                }
                break;
            case FOLDER:
                _tracer.debug("FOLDER");
                IFolderHelper service = (IFolderHelper) Activator.getInstance().getService(IFolderHelper.class);
                try {
                    // The folder is read in the local configuration of the request configuration.
                    Folder folder = service.readFolder(valueFromHistory, context.getConfiguration().getLocalUri());
                    value = folder.getTitle();
                } catch (Exception e) {
                    _tracer.warn(e.getMessage());
                    value = valueFromHistory;
                }
                break;
            case ATTRIBUTE:
                _tracer.debug("ATTRIBUTE");
                // User URLs become user names; other values are formatted by their datatype when
                // one is known.
                if (valueFromHistory.startsWith(Config.getInstance().getJFSUsersUrl()))
                    value = LegacyPublishService.getUserNameFromURL(valueFromHistory, getExecutionContext());
                else {
                    RDFDatatype type = changeEntry.getValueDataType();
                    if (type != null)
                        value = PublishServiceUtil.formatAttributeValue(type.getURI(), valueFromHistory);
                    else
                        value = valueFromHistory;
                }
                break;
            case TAG:
                _tracer.debug("TAG");
                ArtifactTagger tagger = (ArtifactTagger) Activator.getInstance().getService(ArtifactTagger.class);
                try {
                    Tag tag = tagger.getTag(valueFromHistory, executionContext);
                    value = tag.getTitle();
                } catch (Exception e) {
                    _tracer.warn(e.getMessage());
                    value = valueFromHistory;
                }
                break;
            default:
                _tracer.debug("DEFAULT");
                if (valueFromHistory.startsWith(Config.getInstance().getJFSUsersUrl()))
                    value = LegacyPublishService.getUserNameFromURL(valueFromHistory, getExecutionContext());
                else {
                    // This branch formats the entry's own value rather than valueFromHistory.
                    RDFDatatype type = changeEntry.getValueDataType();
                    if (type != null)
                        value = PublishServiceUtil.formatAttributeValue(type.getURI(), changeEntry.getValue());
                    else
                        value = valueFromHistory;
                }
                break;
        }

        _tracer.endCall(_source);
        return value;
    }

    /**
     * @return - true if ETL mode is enabled
     */
    public boolean isEtlMode() {
        return etlMode;
    }

    /**
     * @return - true if ETL mode and links-only mode are both enabled.
     */
    public boolean isETLLinkOnlyMode() {
        if (etlMode && linksOnlyMode) return true;
        return false;
    }

    /**
     * @return - true if ETL mode is not enabled
     */
    public boolean isNonEtlMode() {
        return !etlMode;
    }

    /**
     * Check whether only the links of the document should be returned
     *
     * @return - true if links-only mode is enabled, false otherwise.
     */
    public boolean isLinksOnlyMode() {
        return linksOnlyMode;
    }

    /**
     * Check whether the ptext should be output
     *
     * @return - true if ptext output is enabled, false otherwise.
     */
    public boolean outputPtext() {
        return ptext;
    }

    /**
     * Check whether the links should be left out
     *
     * @return - true if no-links mode is enabled, false otherwise.
     */
    public boolean isNoLinksMode() {
        return noLinksMode;
    }

    /**
     * Check whether titles should be embedded
     *
     * @return - true if embed titles are shown, false otherwise.
     */
    public boolean showEmbedTitles() {
        return embedsTitles;
    }

    /**
     * Check whether whole content should be embedded
     *
     * @return - true if embeds are shown maximized, false otherwise.
     */
    public boolean showEmbedMaximized() {
        return embedMaximized;
    }

    /**
     * Check whether cover page should be created
     *
     * @return - true if cover page mode is enabled, false otherwise.
     */
    public boolean isCoverPageMode() {
        return coverpage;
    }

	/**
	 * Fetches the stored documents for resourceUris in one bulk storage call and keeps each parsed
	 * DOM in loaded under its concept's last segment; versionMap maps each requested version back
	 * to its concept. Reviews are fetched by URL, local-configuration resources through one
	 * batched version lookup, and the others version by version.
	 */
	public void startHarvesting(String[] resourceUris) throws Exception {
		String _source =  Tracer.getSource(this, "startHarvesting");
		_tracer.call(_source, resourceUris);
		InternalHttpExecutionContext context = getExecutionContext();
		List<IServiceRequest> actions = Lists.newArrayList();
		List<String> conceptUris = Lists.newArrayList();
		
		versionMap = new HashMap<String, String>();
		for (String resourceUri : resourceUris) {
			// Each resource starts from the request configuration, which is replaced below for
			// opt-out resources.
			ReportingConfiguration scopeConfiguration = getConfiguration();
		    if (!CharUtil.isNullOrBlank(resourceUri)) {
		    	if (OSLC20ContentHandler.isMaterializedViewURI(resourceUri))
		    		resourceUri = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(resourceUri).toString();
		    	String urlContext = RRCConstants.Service.Resources.getFrontingName();
		    	if (isReviewsRequest())
		    		urlContext = RRCConstants.Service.Reviews.getFrontingName();
		    	// A value under the front-side URL is already a URL. Anything else is an id,
		    	// turned into the front-side URL plus the resources or reviews fronting name plus
		    	// the id.
		    	String id = resourceUri.startsWith(Config.getInstance().getRDMFrontSideURL()) ? null : resourceUri;
		    	String url = id == null ? resourceUri : Config.getInstance().getRDMFrontSideURL() + "/" + urlContext + "/" + resourceUri;
		    	if (id == null)
		    		id = resourceUri.substring(resourceUri.lastIndexOf('/'));
		    	if (isReviewsRequest()) {
		    		try {
		    			StorageParams sParams = context.getStorageParams().init(new StorageParams());
		    			actions.add(IStorageService.RETRIEVE.create(sParams.setURI(url )));
		    		} catch (Exception ex) {
		    			_tracer.warn(String.format("RETRIEVE review '%s' affected by %s", url, ex.getMessage()));
		    			PublishService.logger.error(ex);
		    		}
		    	}
		    	else {
		    		ReportingConfiguration resourceCfg = null;
		    		try 
		    		{
		    			// Configuration errors here are ignored, and the request configuration
		    			// stays.
		    			resourceCfg = getConfigurationContextForResourceIfOptOutWithCache(url);
		    		} catch(BadConfigurationException e) {} // do nothing
		    		
		    		if (resourceCfg != null) {
		    			scopeConfiguration = resourceCfg ;
		    		}
		    		
		    		// Local configurations are batched for getVersionsForConcepts after the loop.
		    		if (scopeConfiguration.isLocal()) {
				    	conceptUris.add(url);
		    		} else {
		    			if (scopeConfiguration.isGlobalDefault()) {
		    				String projectUrl  = getResourceProject(url);
		    				// Resources without a project are skipped entirely.
		    				if (CharUtil.isNullOrBlank(projectUrl))
		    					continue;
		    				scopeConfiguration = getDefaultConfiguration(projectUrl);
		    			}
		    			String versionUri = getVersionForConcept(url, scopeConfiguration);
			    		// A missing version falls back to the concept URL, so storage is asked for
			    		// the URL itself.
			    		if (versionUri == null) {
			    			// defaulting to url (assume that is a repo uri)
			    			logger.warn("Warning! Defaulting to concept " + url); //$NON-NLS-1$
			    			versionUri = url;
			    		}
		    			if (versionUri != null) {
		    				versionMap.put(versionUri, url);
			    			try {
				    			actions.add(
				    					IStorageService.RETRIEVE.create(
				    						
				    						context.getStorageParams().setURI(versionUri )));
				    		} catch (Exception ex) {
				    			_tracer.warn(String.format("RETRIEVE '%s' affected by %s", url, ex.getMessage()));
				    			PublishService.logger.error(ex);
				    		}
		    			}
	    	    	}
		    	}
		    }
		}
		// One batched version lookup covers all local-configuration concepts.
		Map<String, IVersionInfo> versionInfos = getVersionsForConcepts(conceptUris);
		
		for (String conceptUri: conceptUris) {
			IVersionInfo versionInfo = versionInfos.get(conceptUri);
			String versionUri = null;
			if (versionInfo != null) 
				versionUri = versionInfo.getVersion();
			
			// Concepts missing from the batch are retried in their project's default
			// configuration, but only when the configuration for the scope project is the global
			// default.
			if (versionUri == null) { //trying identify a PIOO config
				String projectUri = getRequestScope().getProjectURL();		
				ReportingConfiguration configuration = getConfiguration(projectUri);
				if (configuration.isGlobalDefault()) {
					String projectUrl  = getResourceProject(conceptUri);
					if (CharUtil.isNullOrBlank(projectUrl))
						continue;
					ReportingConfiguration scopeConfiguration = getDefaultConfiguration(projectUrl);
					versionUri = getVersionForConcept(conceptUri, scopeConfiguration);
				}
			}
			if (versionUri != null) {
				versionMap.put(versionUri, conceptUri);
				try {
	    			actions.add(IStorageService.RETRIEVE.create(
	    					
	    					context.getStorageParams().setURI(versionUri)));
	    		} catch (Exception ex) {
	    			_tracer.warn(String.format("RETRIEVE version '%s' affected by %s", versionUri, ex.getMessage()));
	    			PublishService.logger.error(ex);
	    		}
			}
		}
		    		
		
		// A single bulk call executes all retrievals.
		List<IServiceExchange> loadedArtifacts = CoreServices.bulk(new CoreParams().setPreauthorizedUser(), actions);
		for(IServiceExchange x: loadedArtifacts) {
			try {
				// Responses are matched to concepts through their server path, and review
				// responses map to themselves.
				String versionUri = x.getResponse().getServerPathURI();
				String conceptUri = versionMap.get(versionUri);
				if (conceptUri == null && isReviewsRequest())
					conceptUri = versionUri;
				// load the object and associate with URL
				_tracer.debug("Loading " + conceptUri);
				
				// Documents are stored by the concept's last segment, the key load() tries second.
				String lastSegment = URIUtil.parse(conceptUri).toLastSegment();
				loaded.put(
					lastSegment,
					PublishServiceUtil.loadDOMInputStream((InputStream) x.getResponse().getAdapter(InputStream.class)));
			} catch(RuntimeException e) {
				_tracer.warn(String.format("Loading document affected by %s", e.getMessage()));
				_tracer.debug(String.format("Exception loading %s", ((StorageParams)x.getRequest().getParameters()).getURI()), e);
			}
		}
		
	}

	/**
	 * Returns the version URI of conceptURL in a local configuration derived from
	 * scopeConfiguration or the request configuration, or null or blank when none is found.
	 */
	private String getVersionForConcept(String conceptURL, ReportingConfiguration scopeConfiguration) throws BadConfigurationException { 
	
		String _source =  Tracer.getSource(this, "getVersionForConcept");
		_tracer.call(_source, conceptURL, scopeConfiguration);
		
		ReportingConfiguration configuration = scopeConfiguration;
		if (configuration == null)
			configuration = getConfiguration();
		
		// Now deal with the fact that there may be an opt-out context
		ReportingConfiguration resourceCfg = null;
		try {
			// An opt-out project other than the scope project replaces the given configuration
			// with its default; lookup errors are ignored.
			resourceCfg = getConfigurationContextForResourceIfOptOutWithCache(conceptURL); 
		} catch (Exception e) {}
		
		if (resourceCfg != null) {
			configuration = resourceCfg ;
		}
		// The global default, or no configuration at all, means the default configuration of the
		// concept's project; without a project the method returns null.
		if (configuration == null || configuration.isGlobalDefault()) {
			String projectURL = getResourceProject(conceptURL);
			if (CharUtil.isNullOrBlank(projectURL)) {
				_tracer.warn("Could not identify project for " + conceptURL);
				_tracer.endCall(_source);
				return null;
			}
			configuration = getDefaultConfiguration(projectURL );
		}
		
		String localConfig = configuration.getLocalUri();
		InternalHttpExecutionContext context = getExecutionContext();
    	// A non-default global configuration is turned into the working local configuration for
    	// this concept.
    	if (configuration.isGlobal()) {
			MappingParameters mp = context.getRestParams().init(new MappingParameters());
			mp.setConceptUri(conceptURL);
			mp.setGlobalConfigurationUri(configuration.getGlobalUri());
			IVVCService vvc = (IVVCService)Activator.getInstance().getService(IVVCService.class);
			localConfig = vvc.getWorkingConfiguration(mp);
		}
    	
    	_tracer.debug("getVersion() is using " + localConfig);
    	CoreParams qp =  context.getRestParams().init(new CoreParams());
		qp.setConfigurationUri(localConfig);
		qp.setConceptUri(conceptURL);
		String versionURI = null;
				
		IConfigurationCacheService configCacheService  = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
		versionURI = configCacheService.getVersion(qp);
		
		// Falls back to the execution context's own version lookup when the cache has none.
		if (CharUtil.isNullOrBlank(versionURI))
			versionURI = context.getVersion(conceptURL);
		
		if (CharUtil.isNullOrBlank(versionURI)) {
			String message = String.format("NULL version for '%s' in '%s'", conceptURL, configuration.getUri());
			_tracer.warn(message);
			logger.error(message);
		}
	
		_tracer.endCall(_source);
		return versionURI;
	}

	/**
	 * Returns version info per URL. With a local scope configuration it runs one lookup per URL,
	 * in that configuration or the URL's opt-out default; with only a global one it takes a union
	 * over all the global configuration's local configurations; otherwise it returns an empty map.
	 */
	protected Map<String, IVersionInfo> getVersionsForConcepts(List<String> urls) {
		if (urls.isEmpty())
    		return Maps.newHashMap();
		
		String projectUri = getRequestScope().getProjectURL();		
		ReportingConfiguration configuration = getConfiguration(projectUri);
		
		String localConfig = configuration.getLocalUri();
		IConfigurationCacheService configCacheService  = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
				
    	if (!CharUtil.isNullOrBlank(localConfig)) {
    		Map<String, IVersionInfo> versionInfoMap = new HashMap<String, IVersionInfo>(urls.size());
    		for (String url: urls) {
		   
    			ReportingConfiguration resCfg = null;	
    			List<String> urlList = new ArrayList<String>(1);
    			urlList.add(url);
    			try {
    				resCfg = getConfigurationContextForResourceIfOptOutWithCache(url);
    			} catch (Exception e){}
    			
		    	if (resCfg != null) {
		    		// One call per URL, each with a one-element list.
		    		versionInfoMap.putAll(configCacheService.getVersionsForConcepts(resCfg.getLocalUri(), urlList));
    			}else {
	    			versionInfoMap.putAll(configCacheService.getVersionsForConcepts(localConfig, urlList));
	    		}
    		}
    		return versionInfoMap;
		} 
    	if (configuration.isGlobal()) {
    		IGlobalConfigurationService gcService = (IGlobalConfigurationService)Activator.getInstance().getService(IGlobalConfigurationService.class);
    		GlobalConfigurationParams gcp = new GlobalConfigurationParams() ;
    		
			gcp.setGlobalConfigurationUri(configuration.getGlobalUri());
			Optional<List<String>> lcs = gcService.getLocalConfigURIsForGC(gcp);
			if (lcs.isPresent()) {
				List<String> lcURIs = lcs.get();
				Map<String, IVersionInfo> unionMap = Maps.newHashMap();
				for (String lcURI : lcURIs) {
					// Later local configurations overwrite earlier ones for the same concept, and
					// null entries are dropped.
					Map<String, IVersionInfo> lcMap = configCacheService.getVersionsForConcepts(lcURI, urls);
					Set<String> keys = lcMap.keySet();
					for (String key : keys) {
						IVersionInfo value = lcMap.get(key);
						if (value != null) // TODO: need to consider if version info is complete i.e., has uses all the fields has a real value?
							unionMap.put(key, value);
					}
				}
				return unionMap;
			}
			else {
				// A global configuration whose local configurations cannot be listed is logged,
				// and an empty map is returned.
				PublishService.logger.error("GC application is not available and the request specifies a GC for the scope");
			}
			
    	}
		return Maps.newHashMap();    	
	}

	/** Binding interface for application ETLs.
	 * 
	 * @param coreId  - Core concept id 
	 * @param bindingId - Binding concept id
	 * @throws Exception
	 */
	public void coreHarvesting(String coreId, String bindingId) throws Exception {
		String _source =  Tracer.getSource(this, "coreHarvesting");
		_tracer.call(_source, coreId, bindingId);
		
		InternalHttpExecutionContext context = getExecutionContext();
		List<IServiceRequest> actions = Lists.newArrayList();
		String url = Config.getInstance().getRDMFrontSideURL() +"/"+RRCConstants.Service.Resources.getFrontingName() +"/" +coreId;
		// The binding is described on demand so its configuration can steer the core's version
		// lookup.
		DescribeInfo bindingInfo = getDescribeInfo(bindingId, true);
		ReportingConfiguration scopeConfiguration = null;
		
		// Without a binding describe, the request configuration is used.
		if (bindingInfo == null) {
			String projectUrl  = getResourceProject(url);
			scopeConfiguration = getConfiguration ();
			if (scopeConfiguration == null)
				scopeConfiguration = getDefaultConfiguration(projectUrl);
		} else { 
			scopeConfiguration = bindingInfo.configuration;
		}
		
		_tracer.debug("Getting version for concept", url, scopeConfiguration);
		String versionUri = getVersionForConcept(url, scopeConfiguration);
		if (versionUri == null) {
			// defaulting to url (assume that is a repo uri)
			_tracer.warn("Warning! Defaulting to core concept " + url); //$NON-NLS-1$
			versionUri = url;
		}
			
		if (versionUri != null) {
			// versionMap must already exist from an earlier startHarvesting call.
			versionMap.put(versionUri, url);
			try {
				_tracer.debug("Retrieving version", versionUri);
    			actions.add(
    					IStorageService.RETRIEVE.create(
    						
    						context.getStorageParams().setURI(versionUri).setPreauthorizedUser()));
    		} catch (Exception ex) {
    			_tracer.warn(ex.getMessage());
    			PublishService.logger.error(ex);
    		}
		}
		_tracer.debug("Bulk retrieve");
		List<IServiceExchange> loadedArtifacts = CoreServices.bulk(new CoreParams().setPreauthorizedUser(), actions);
		for(IServiceExchange x: loadedArtifacts) {
			try {
				versionUri = x.getResponse().getServerPathURI();
				String conceptUri = versionMap.get(versionUri);
				String lastSegment = URIUtil.parse(conceptUri).toLastSegment();
				loaded.put(
					lastSegment,
					PublishServiceUtil.loadDOMInputStream(
						(InputStream) x.getResponse().getAdapter(
							InputStream.class)));
			} catch(RuntimeException e) {
				_tracer.warn(String.format("Loading core affected by %s", e.getMessage()));
				_tracer.debug(String.format("Exception loading %s", ((StorageParams)x.getRequest().getParameters()).getURI()), e);
			}
		}		
			
		// Both the core and the binding must be in loaded, the binding under bindingId from an
		// earlier harvest; otherwise nothing is copied.
		Document srcDomCore = loaded.get(coreId);
		Document srcDombinding = loaded.get(bindingId);
		if (srcDomCore != null && 
			srcDombinding != null) {
								
			NodeList nodeList = PublishServiceUtil.xPathQuery(
				srcDomCore,
				"/rdf:RDF/rm:Artifact/rm:hasAttrVal");
			
			// Each hasAttrVal node of the core is cloned, adopted by the binding document and
			// appended to the node after the first child of the binding's root.
			for(int x = 0;x < nodeList.getLength();x++) {
				Node richtext = nodeList.item(x).cloneNode(true);
				Node artifactNode =srcDombinding.getFirstChild().getFirstChild().getNextSibling();
				srcDombinding.adoptNode(richtext);
				artifactNode.appendChild(richtext);
				
			}
		}
		_tracer.endCall(_source);
	}

	/**
	 * Tries the exact id first, then the last path segment, so a URL ending in /resources/ABC
	 * falls back to ABC.
	 */
	public  Document load(String resourceId) {
		Document document = loaded.get(resourceId);
		if (document == null) {
			resourceId = resourceId.replaceFirst(".*/", "");
			document = loaded.get(resourceId);
		}
		return document;
	}

	/**
	 * Adds two elements to the container: the alternative url and the alternative title (either may be null)
	 * @param qmURL
	 * @param qmLinks
	 */
	protected void getQMLink(String qmURL, ArrayList<String> qmLinks) {
		
		String _source = Tracer.getSource(this, "getQMLink");
		_tracer.call(_source, qmURL, qmLinks);
		
		long startTime = System.currentTimeMillis();
		String qmTitle = null;		
		
		// ETL requests skip the remote lookup but still append two null entries, so callers always
		// get the two-entry layout.
		if (isEtlMode()) {
			_tracer.debug("ETL mode detected");
			qmLinks.add(null);
			qmLinks.add(null);
			_tracer.endCall(_source);
			return;
		}
		
		// check cache first
		Map<String, ArrayList<String>> qmAlternativeLinksCache = null;
		// The cache lives in the execution context's object store, so everything using the same
		// request context shares it.
		qmAlternativeLinksCache = (Map<String, ArrayList<String>>)getExecutionContext().getObject("QMAlternativeLinksCache");
		
		if (qmAlternativeLinksCache == null) {
			qmAlternativeLinksCache = new HashMap<String, ArrayList<String>>();
		} 
		else {
			if (qmAlternativeLinksCache.containsKey(qmURL)) {
				_tracer.debug("QM Alternative link found on cache");
				qmLinks.addAll(qmAlternativeLinksCache.get(qmURL));
				_tracer.endCall(_source);
				return ;
			}
		}		
		String alternative = null;
	
		try {					
			getExecutionContext();
			
			String semiEncoded = URLEncoder.encode(",",
					                               Charsets.UTF_8.toString());
			String uri = null;
			// URLs containing oslc_qm ask for relation and title, with the comma URL-encoded as
			// %2C; other URLs ask for the title only.
			if (qmURL.contains("oslc_qm")) {
				uri = qmURL + "?oslc.properties=dcterms:relation" + semiEncoded
						+ "dcterms:title";
			} else {
				uri = qmURL + "?oslc.properties=dcterms:title";
			}
			IServiceResponse response = null;
			RestParams oslcParams = new RestParams();
			
			// we already know context of the project (if included) and need to send this on external apps
			if (getConfiguration().isGlobal()) {
				uri += "&" + "oslc_config.context" + "=" + getConfiguration().getGlobalUri();

			}
			oslcParams.setURI(uri);
			oslcParams.setOSLCVersion("2.0");
			oslcParams.setAccept(HttpContentTypes.RdfXml.getMimeType()); // must get raw xml for
																		 // reading relation attribute
			try {
				_tracer.debug("OSLC GET", oslcParams);
				response = IRestClient.GET.create(oslcParams).execute();
			} catch (Throwable e) {
				_tracer.warn("Could not GET remote resource " + uri);
			}

			if (response != null) {
				Document qmOSLCArtifactDOM = PublishServiceUtil
						.loadDOMInputStream((InputStream) response
								.getAdapter(InputStream.class));
				NodeList relationList = PublishServiceUtil.xPathQuery(
						qmOSLCArtifactDOM, "//*[local-name()='relation']");
				// Only exactly one relation, or exactly one title, is used; zero or several leave
				// that result null.
				if (relationList.getLength() == 1) {
					alternative = relationList.item(0).getAttributes()
							.getNamedItem("rdf:resource").getTextContent();
					// Strips the configuration parameter added above, keeping the part before it.
					if (alternative != null && alternative.contains("?oslc_config.context")) {   // strip off oslc context parameter we add
						alternative = alternative.substring(0, alternative.indexOf("?oslc_config.context"));
					}
				}
				NodeList titleList = PublishServiceUtil.xPathQuery(qmOSLCArtifactDOM,
						 	           "//*[local-name()='title']");
				if (titleList.getLength() == 1)
					qmTitle = titleList.item(0).getTextContent();
			}
		} catch (Exception e) {
			_tracer.warn(e.getMessage());
			PublishService.logger.error("Error", e);
		}
		
		qmLinks.add(alternative);
		qmLinks.add(qmTitle);
		_tracer.debug("QM OSLC link retrieved in " + (System.currentTimeMillis() - startTime) + " ms");	
		// cache the result
		if (alternative != null || qmTitle != null) {
			qmAlternativeLinksCache.put(qmURL, qmLinks);
			getExecutionContext().putObject("QMAlternativeLinksCache",
					                        qmAlternativeLinksCache);
			
		}
		_tracer.endCall(_source);
	}

	/**
	 * Retrieves the label of an OSLC entity
	 * 
	 * @param oslcURL
	 * @return label
	 */
	protected String getOSLCLinkLabel(String oslcURL) {
		
		final String _source = Tracer.getSource(this, "getOSLCLinkLabel");//$NON-NLS-1$
		_tracer.call(_source,	oslcURL);
		// Start timing
		long startTime = System.currentTimeMillis(); 
		
		//Caching
		Map<String, String> OSLCLinkLabelsCache = null;
		// Cache in the execution context's object store, keyed by the OSLC URL.
		OSLCLinkLabelsCache =(Map<String, String>) getExecutionContext().getObject(
				"OSLCLinkLabelsCache");
		if (OSLCLinkLabelsCache == null ){
			OSLCLinkLabelsCache = new HashMap<String, String>();
		} else {
			if(OSLCLinkLabelsCache.containsKey(oslcURL)) {
				_tracer.debug("Link label found on cache");
				try{
					return OSLCLinkLabelsCache.get(oslcURL);
				} finally {
					_tracer.endCall(_source);
				}
			}
		}
			
		String label = null;

		try {
			getExecutionContext();
			
			// Asks this server's links service about the target; the first title element in the
			// answer becomes the label.
			final String url = Config.getInstance().getRDMFrontSideURL()
					+ "/links" + "?target=" + oslcURL; // $NON-NLS-1$
			
			RestParams restParams = requestScope.getRestParams();		
			_tracer.debug("Retrieving link label for " + url);
			/*
			 * Retrieve link artifact
			 */
			IRestClient rc = IRestClient.GET;
			IServiceResponse response = rc.create(
					restParams.setPreauthorizedUser().setURI(url)).execute();
			
			Document linkArtifactDOM = PublishServiceUtil.loadDOMInputStream(
					(InputStream) response.getAdapter(InputStream.class));
				
			NodeList resultNode = PublishServiceUtil.xPathQuery(linkArtifactDOM, "//*[local-name()='title']"); //$NON-NLS-1$

			if(resultNode.getLength() > 0) {
				label = resultNode.item(0).getTextContent();
			}

			if(label != null) {
				// For URLs matching the resource path tested here, the last segment is prefixed
				// unless the label already starts with it; a URL ending in /123 with label Fix
				// gives "123: Fix".
				if(oslcURL.contains("/ccm/resource")) { //$NON-NLS-1$
					final String idPrefix = oslcURL.substring(oslcURL.lastIndexOf('/') + 1, oslcURL.length()) + ": "; //$NON-NLS-1$
					if(!label.startsWith(idPrefix)) {
						label = idPrefix + label;
					} 
				}
			}

		} catch (Exception e) {
			_tracer.warn(e.getMessage()); //$NON-NLS-1$
			PublishService.logger.error(ExceptionUtils.getStackTrace(e)); //$NON-NLS-1$
		}
		_tracer.debug("Link label retrieved in " + (System.currentTimeMillis() - startTime) + " ms"); //$NON-NLS-1$

		// Only found labels are cached.
		if(label != null) {
			OSLCLinkLabelsCache.put(oslcURL, label);
			getExecutionContext().putObject(
					"OSLCLinkLabelsCache",
					OSLCLinkLabelsCache);
		}
		_tracer.endCall(_source);
		return label;
	}

	/**
	 * @return true if pwned links should be considered, false otherwise
	 */
	public boolean shouldConsiderPwnedLinks() {
		return considerPwnedLinks; 
	}

	/**
	 * @param projectURL
	 * @return the default configuration for project, or null if no default configuration exists
	 * @throws BadConfigurationException
	 */
	public ReportingConfiguration getDefaultConfiguration(final String projectURL) throws BadConfigurationException {
		String _source = Tracer.getSource(this, "getDefaultConfiguration");
		_tracer.call(_source, projectURL);
		Preconditions.checkArgument(!CharUtil.isNullOrBlank(projectURL), "Project argument cannot be null or empty");
		ReportingConfiguration configuration = configurations.get(projectURL);
		if(configuration == null) {
			RestParams restParams = new RestParams();
			// The service is asked with the converted project URL, but the result is cached under
			// projectURL as given.
			String projectContext = PublishServiceUtil.convertToJTSProjectUrl(projectURL);
			restParams.setProjectContext(projectContext);
			final String config = getConfigService().getDefaultProjectConfiguration(restParams);
			if(config != null) {
				configuration = new ReportingConfiguration(config);
				configurations.put(projectURL, configuration);
			} else {
				final String message = "No default configuration detected for " + projectURL;
				_tracer.warn(message);
				logger.error(message);
			}
		}
		_tracer.endCall(_source);
		return configuration;
	}

	private IDefaultConfigurationService getConfigService() {
		if(defaultConfigService == null) {
			defaultConfigService = (IDefaultConfigurationService) Activator.getInstance()
					.getService(IDefaultConfigurationService.class);
		}
		return defaultConfigService;
	}

	private IConfigurationCacheService getConfigCacheService() {
		if(configCacheService == null) {
			configCacheService = (IConfigurationCacheService) Activator.getInstance()
					.getService(IConfigurationCacheService.class);
		}
		return configCacheService;
	}

	/**
	 * Returns a configuration pertinent to delivery system request began from this context
	 * @return the configuration of the request, or IMPLICIT_GC if none
	 */
	public ReportingConfiguration getConfiguration() {
		return getConfiguration(null);
	}

	/**
	 * @param projectContext (optional) project queried for its default configuration when the request
	 * has no configuration or the global default one
	 * @return a configuration pertinent to delivery system request began from this context
	 */
	public ReportingConfiguration getConfiguration(String projectContext) {		
		ReportingConfiguration config = requestScope.getConfiguration();
		if(config != null) {
			// A global default request configuration is replaced by the project's default only
			// when a project is given; a lookup error returns the request configuration unchanged.
			if((config.isGlobalDefault()) && !CharUtil.isNullOrBlank(projectContext)) {
				try {
					config = getDefaultConfiguration(projectContext);
				} catch (BadConfigurationException bce) {
					logger.error(bce);
					return config;
				}
			}
		}
		else {
			// With no request configuration, the project's default is used when a project is
			// given.
			if(!CharUtil.isNullOrBlank(projectContext)) {
				try {
					config = getDefaultConfiguration(projectContext);
				} catch (BadConfigurationException bce) {
					logger.error(bce);
					return config;
				}				
			}
		}
		// A configuration that is still null, which includes a project without a default, gives
		// IMPLICIT_GC.
		if(config == null) {
			return ReportingConfiguration.IMPLICIT_GC;
		}
		return config;
	}

	public boolean isFullLoad() {
		return fullLoad;
	}

	/**
	 * @param projectUrl
	 * @return true if data for the project should be returned in delivery system request
	 */
	public boolean shouldReturnDataForProject(final String projectUrl) {
		if(CharUtil.isNullOrBlank(projectUrl)) {
			PublishService.logger.warn("Null project url detected!");
			return false;
		}
		// Outside ETL every project qualifies; in ETL, projects using configuration management are
		// left out.
		if(isNonEtlMode()) {
			return true;
		}
		else if(ProjectAreaService.isCMEnabled(projectUrl)) {	
			return false;
		}
		return true;
	}

	/**
	 * @return true If version label should be displayed.
	 */
	public boolean shouldDisplayVersionLabel() {
		if(isNonEtlMode() && Config.getInstance().isShowingVersionLabel()) {
			return true; 
		}
		return false;
	}

	/**
	 * Returns the associated opt in projects of the project of the request
	 * 
	 * @return Set<String>
	 * @throws Exception
	 */
	public Set<String> getAssociatedOptInProjects() throws Exception {
		return getAssociatedOptInProjects(requestScope.getProjectURL());
	}

	/**
	 * Retrieves the associated opt in projects for given project as a set of associated opt in project URLs.
	 * The first result is cached for this context.
	 * 
	 * @param projectUrl The projectUrl of the context
	 * @return Set<String>
	 * @throws Exception
	 */
	public Set<String> getAssociatedOptInProjects(String projectUrl) throws Exception {
		// The first result is kept for the context's lifetime, whatever projectUrl later calls
		// pass.
		if(associatedOptInProjects != null) {
			return associatedOptInProjects;
		}
		
		associatedOptInProjects = DiscoveredLinksUtil.getAssociatedOptInProjects(projectUrl);
		return associatedOptInProjects;
	}

	/**
	 * GETs resourceUri as RDF/XML with a copy of the request's rest params, optionally as the
	 * preauthorized user, and returns the response adapted to a Jena Model.
	 */
	public Model getResource(String resourceUri, boolean usePreauthorizedUser) {
		String _source = Tracer.getSource(this, "getResource");//$NON-NLS-1$
		_tracer.call(_source,resourceUri,usePreauthorizedUser);
		RestParams restParams = getExecutionContext().getRestParams();
		restParams = (RestParams) restParams.copy(new RestParams());
		restParams.setURI(resourceUri);
		restParams.setAccept(HttpContentTypes.RdfXml.getMimeType());
		if(usePreauthorizedUser) {
			restParams.setPreauthorizedUser();
		}
		IRestClient restClient = (IRestClient) Activator.getInstance().getService(IRestClient.class);
		IServiceResponse response = restClient.get(restParams);
		try {
			return (Model) response.getAdapter(Model.class);
		}finally {
			_tracer.endCall(_source);
		}
	}

	public boolean isReviewsRequest() {
		return isReviewsRequest;
	}

	/**
	 * Returns the local TypeSystem for the given resourceId
	 * @param resourceId
	 * @return IProjectTypeSystem
	 */
	public IProjectTypeSystem getTypeSystem(String resourceId) throws BadConfigurationException {
		Preconditions.checkArgument(!CharUtil.isNullOrBlank(resourceId), "Type system requested for null resource");
		// use the project of the context when known, otherwise look up the project of the resource
		String projectUrl = null;
		// Uses the scope project when the request knows one, and otherwise the project of the
		// resource.
		if(requestScope.isProjectKnown()) {
			projectUrl = requestScope.getProjectURL();
		}
		else {
			projectUrl = getResourceProject(resourceId);
		}
		return getTypeSystem(resourceId, projectUrl);
	}

	/**
	 * Returns the local TypeSystem for the given resourceId
	 * @param resourceId
	 * @param projectURL 
	 * @return IProjectTypeSystem
	 */
	public IProjectTypeSystem getTypeSystem(String resourceId, String projectURL) throws BadConfigurationException {			
		// Cached per resource id, so each resource of a project triggers its own provider call
		// once.
		IProjectTypeSystem typeSystem = typeSystems.get(resourceId);
		if(typeSystem != null){
			return typeSystem;
		}
		
		String projectUrl = PublishServiceUtil.convertToJTSProjectUrl(projectURL);
		
		ReportingConfiguration configuration = getConfiguration(projectUrl);
			
		String resourceUrl = resourceId;

		if(!CharUtil.isNullOrBlank(resourceId)) {
			if(!resourceId.startsWith(Config.getInstance().getRDMFrontSideURL())){
				// Bare ids become resources URLs, built from the lowercased service name, so ABC
				// gives the front-side URL followed by /resources/ABC.
				resourceUrl = Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.Resources.name().toLowerCase(Locale.ROOT)+"/"+resourceId;
			}
			// without a project, look up the project of the resource
			if(CharUtil.isNullOrBlank(projectUrl)) {
				projectUrl = getResourceProject(resourceUrl);
			}
		}
		
		// A global configuration becomes the working local configuration for the resource, and a
		// local configuration owned by another project becomes this project's default.
		if(configuration.isGlobal()) {
			configuration = getWorkingConfiguration(configuration.getGlobalUri(), resourceUrl);
		}
		else if(configuration.isLocal()) {
			// ensure that the LC belongs to the project tied to the resource
			IConfigurationCacheService configCache = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
			String configProject = configCache.findProjectForConfiguration(configuration.getUri());
			if(!CharUtil.isNullOrBlank(configProject) && !configProject.equals(projectUrl)) {
				configuration = getDefaultConfiguration(projectUrl);
			}
		}
		
		// The provider receives the project and both the local and global URIs of the chosen
		// configuration.
		typeSystem = typeSystemProvider.getProjectTypesystemGlobal(projectUrl, configuration.getLocalUri(), configuration.getGlobalUri());		
		typeSystems.put(resourceId, typeSystem);
		return typeSystem;
	}

	/**
	 * Determines the working Configuration of the given Global Configuration and Concept
	 * 
	 * @param gcUrl The global Configuration url
	 * @param resourceUrl The resource url
	 * @return Configuration
	 * @throws BadConfigurationException if error
	 */
	public ReportingConfiguration getWorkingConfiguration(final String gcUrl, final String resourceUrl) throws BadConfigurationException {
		final String _source = Tracer.getSource(this, "getWorkingConfiguration");//$NON-NLS-1$
		_tracer.call(_source, gcUrl, resourceUrl);
		IVVCService vvc = (IVVCService) Activator.getInstance().getService(IVVCService.class);
		// The mapping parameters start from the request's rest params, then take the concept and
		// global configuration.
		MappingParameters mp = (MappingParameters) getExecutionContext().getRestParams().init(new MappingParameters());
		mp.setConceptUri(resourceUrl);
		mp.setGlobalConfigurationUri(gcUrl);
		final String lc = vvc.getWorkingConfiguration(mp);
		try {
			return new ReportingConfiguration(lc);
		}finally {
		_tracer.endCall(_source);
		}
	}

	/**
	 * Conversion of gc and resource into lc, if needed.
	 * @param params RestParams that have a GC (default or not) and maybe an LC specified.
	 * @param resourceURI The URI of the resource that needs to be described in the local config
	 * @return RestParams that have GC and LC and project info
	 */
	public RestParams convertToLC(final RestParams params,final String resourceURI) 
		throws BadConfigurationException
	{
		Preconditions.checkArgument(!CharUtil.isNullOrBlank(resourceURI),
				"Resource URI parameter must be specified");
		
		String lcUrl = params.getConfigurationUri();
		// Parameters that already name a local configuration are returned untouched, project and
		// component included.
		if(!CharUtil.isNullOrBlank(lcUrl))
		{
			return params;
		}
		
		String gcUrl = params.getGlobalConfigurationUri();
		// No global configuration means the global default, which resolves to the project's
		// default configuration.
		if (CharUtil.isNullOrBlank(gcUrl))
		{
			gcUrl = "http://DEFAULT.GC";
		}
		final String projectURL = getResourceProject(resourceURI);
		ReportingConfiguration lc = null;
		if("http://DEFAULT.GC".equals(gcUrl))
		{
			lc = getDefaultConfiguration(projectURL);
		}
		else
		{
			lc = getWorkingConfiguration(gcUrl,resourceURI);
		}
		// params is modified in place and also returned.
		lc.apply(params);
		params.setProjectContext(projectURL);
		params.setComponent(getConfigCacheService().getComponent(lc.getLocalUri()));
		return params;
	}

	/**
	 * Disposes the links handler.
	 */
	public void disposeAll() {
		if(linksHandler != null) {
			// After disposal, a later startGettingLinkInfo creates a new handler.
			linksHandler.dispose();
			linksHandler = null;
		}		
	}

	@Override
	protected void finalize() throws Throwable {
		// Stops the ETL cache nagger when the context is finalized; in this class nothing else
		// stops it.
		etlCacheNagger.stopNagging();
		super.finalize();
	}

	/**
	 * Describe a view without a local configuration.
	 * @param uri - the uri to describe
	 * @param projectUri - The project uri hosting the view
	 * @return the describe result of the view, or null if the uri is not a view or nothing was described
	 * @throws BadConfigurationException 
	 */
	private DescribeResult describeViewnoVVC(String uri, String projectUri) throws BadConfigurationException
	{	
		String _source = Tracer.getSource(this, "describeViewnoVVC");//$NON-NLS-1$
		_tracer.call(_source, uri, projectUri);
		try{
			if(!uri.contains("/views/"))
			{
				_tracer.warn("Uri does not contain /views/");
				return null;
			}
			Set<String> toDescribe = new HashSet<String>();
			toDescribe.add(uri);
			QueryParams describeParams = getDescribeParams4Resource(uri);
			// Only the local configuration is cleared; a global configuration set by
			// getDescribeParams4Resource stays.
			describeParams.setConfigurationUri(null);
			
			_tracer.debug("Describing",describeParams);
			Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describeWithNodes(toDescribe, describeParams).getDescribeResultMap(); 
	
			if(describeResultsMap.isEmpty())
			{
				return null;
			}
			
			return describeResultsMap.get(uri);
		}finally {
			_tracer.endCall(_source);
		}
	}

	/**
	 * Prefixes a bare identifier with the resources (or reviews) URL; URIs are returned unchanged.
	 * @param id
	 * @return the URI for the identifier
	 */
	public String getUriIfUUID(String id) {
		if(CharUtil.isNullOrBlank(id)) {
			return id;
		}
		// The prefix is computed once; reviews requests use /reviews/ instead of /resources/.
		if(resourcesPrefix == null) {
			String uriContext = "/resources/";
			if(isReviewsRequest()) {
				uriContext = "/reviews/";
			}
			resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + uriContext;
		}
		// Values containing :/ are treated as URLs and returned unchanged, while an id such as ABC
		// becomes the prefix followed by ABC.
		if(!id.startsWith(resourcesPrefix) && id.indexOf(":/") == -1) {
			id = resourcesPrefix + id;
		}
		return id;
	}

	public RequestScope getRequestScope() {
		return requestScope;
	}

	public RequestFilters getRequestFilters() {
		return requestFilters;
	}

	/**
	 * @return true if the year of modifiedSince is 1970 or earlier, or cannot be read
	 */
	private boolean calculateIsFullLoad() {
		int yyyy = 1970;
		// Only the first four characters are parsed as the year. A value starting 2015- gives
		// false; a missing value, a value starting 1970-, or an unparsable year such as abcd keeps
		// 1970 and gives true.
		if(!CharUtil.isNullOrBlank(modifiedSince) && modifiedSince.length() > 4) {
			String year = modifiedSince.substring(0, 4);
			try {
				yyyy = Integer.parseInt(year);
			} catch (NumberFormatException e) {
				PublishService.logger.warn(e.getMessage());
			}
		}
		if(yyyy <= 1970) {
			return true;
		}
		return false;
	}

	public String getModifiedSince() {
		return modifiedSince;
	}

	/**
	 * Selects the execution context matching the given configuration, project and concept.
	 * @param configuration
	 * @param projectUri
	 * @param conceptUri
	 * @return InternalHttpExecutionContext
	 * @throws BadConfigurationException
	 */
	public InternalHttpExecutionContext getProperExecutionContext(ReportingConfiguration configuration,
			String projectUri, String conceptUri) throws BadConfigurationException {
		// With a null configuration, the context for the project's resolved configuration is used
		// when a project is given, and otherwise the request's own context.
		if(configuration == null) {
			if(!CharUtil.isNullOrBlank(projectUri)) {
				return getExecutionContextForDefaultConfiguration(projectUri);
			}
			logger.warn("Scope unclear; request context used");
			return getExecutionContext();
		}
		// The global default needs a project and uses that project's resolved configuration.
		if(configuration.isGlobalDefault()) {
			Preconditions.checkArgument(!CharUtil.isNullOrBlank(projectUri),
					"Project argument cannot be null for implicit configurations");
			return getExecutionContextForDefaultConfiguration(projectUri);
		}
		// A non-default global configuration needs a concept so its working local configuration
		// can be found.
		if(configuration.isGlobal()) {
			Preconditions.checkArgument(!CharUtil.isNullOrBlank(conceptUri),
					"Concept argument cannot be null for global configurations");
			return getExecutionContextForGlobalConfiguration(configuration, projectUri, conceptUri);
		}
		// A local configuration without a project looks up its owning project through the
		// configuration cache.
		if(CharUtil.isNullOrBlank(projectUri)) {
			return getExecutionContextForConfiguration(configuration);
		}
		return getExecutionContextForConfiguration(configuration, projectUri);
	}

	public Tracer getTracer() {
		return _tracer;
	}

	/**
	 * Exclusion list requirements will be individually found by UUID or by URI. This simplifies external
	 * interface.
	 * @param artifactURIs
	 */
	public void addToExclusionList(Set<String> artifactURIs) {
		// Adds every entry as given; filterOutExclusions matches either the URI or its slug.
		excludedIdentifiers.addAll(artifactURIs);
	}

	/**
	 * Exclusion list requirements will be individually found by UUID or by URI. This simplifies external
	 * interface.
	 * @param artifactURI
	 */
	public void addToExclusionList(String artifactURI) {
		if(CharUtil.isNullOrBlank(artifactURI)) {
			return;
		}
		excludedIdentifiers.add(artifactURI);
	}

	/**
	 * Will filter out artifact uris from the array that either match the URI or UUID of an
	 * artifact that has been added to the exclusion list.
	 * @param uriValueList
	 * @return the artifact uris that are not excluded
	 */
	public String[] filterOutExclusions(String[] uriValueList) {
		// With no exclusions, the same array is returned rather than a copy.
		if(excludedIdentifiers.isEmpty()) {
			return uriValueList;
		}
		
		List<String> filteredURIs = Lists.newArrayList();
		for(int i = 0; i < uriValueList.length; i++) {
			// An entry is dropped when either its full URI or its slug is excluded.
			if(!excludedIdentifiers.contains(uriValueList[i])) {
				String uuid = PublishServiceUtil.getSlug(uriValueList[i]);
				if(!excludedIdentifiers.contains(uuid)) {
					filteredURIs.add(uriValueList[i]);
				}
			}
		}
		
		return filteredURIs.toArray(new String[0]);
	}

	/**
	 * Retrieves all the comments for the review's artifacts and adds them to a
	 * DOM document
	 * 
	 * @param reviewUrl
	 * @return Document - the comments of the review's artifacts, or null if the review has no artifacts
	 * @throws Exception
	 */
	public org.w3c.dom.Document getReviewArtifactsComments(
			String reviewUrl)
			throws Exception {
		final String _source = Tracer.getSource(this, "getReviewArtifactsComments");//$NON-NLS-1$
		_tracer.call(_source, reviewUrl);
		org.w3c.dom.Document artifactCommentsDoc = null;
		
		/*
		 * Get review's referenced artifacts
		 */
		List<String> reviewArtifacts = getReviewArtifacts(reviewUrl);	
		
		// A review without artifacts returns null rather than an empty document.
		if(reviewArtifacts.isEmpty()) {
			_tracer.warn("No review artifacts found");
			_tracer.endCall(_source);
			return artifactCommentsDoc;
		}
			
		artifactCommentsDoc = PublishServiceUtil.loadDOMInputSource(null);
		
		/*
		 * The comments rendition to be returned to the caller will hold all the comments for each artifact in the review
		 */
		Element datasourceElement = initialize(artifactCommentsDoc);
		
		// The request scope's query params have their configuration cleared and are reused for
		// each artifact's comment query.
		QueryParams params = this.getRequestScope().getQueryParams();
		params.setConfigurationUri(null); // artifact comments does not require configuration
		params.setGlobalConfigurationUri(null); // artifact comments does not require configuration
		
		/*
		 * Process each artifact by reading its comments
		 */
		for(String artifactUrl : reviewArtifacts) {
		
			/*
			 * Retrieve the comments associated with the artifact
			 */
			List<Result> results  = getCommentsForReviewArtifact(
					artifactUrl, 
					reviewUrl, 
					params);
			
			/*
			 * Transform the artifactComments response and add it to the document
			 */
			transformAndInjectReviewComments(
					results, 
					artifactCommentsDoc, 
					datasourceElement);
		}
		_tracer.endCall(_source);
		return artifactCommentsDoc;
	}

  /*
   * The comment resources listed in the query results are loaded and
   * transformed into dataSource elements of the returned document.
   */
  private void transformAndInjectReviewComments(final List<Result> results, final Document artifactCommentsDoc, final Element datasourceElement) throws Exception {
	  final String _source = Tracer.getSource(this, "transformAndInject");
		_tracer.call(_source, new Object[]{results, artifactCommentsDoc, datasourceElement});
	  	// An empty or null result list adds nothing and returns quietly.
	  	if ((results == null) || results.isEmpty()){
	  		_tracer.warn("No query results; no comments?");
	  		_tracer.endCall(_source);
	  		return;
	  	}
	    final QueryParams params = getRequestScope().getQueryParams();
	    // the comments are retrieved without a configuration
	    params.setConfigurationUri(null);
	    params.setGlobalConfigurationUri(null);
	    /*
	     * build the list of URIs for bulk retrieve
	     */
	    final List<String> commentUrls = Lists.newArrayList();
	    for (Result result : results){
	    	commentUrls.add(result.getBindingByName("comment").getUri());
	    }
	    /* Load all of the child Atom documents */
	    Map<String, Document> atoms = getCommentDocs(
	    		commentUrls,
	    		params);
	    
	    // An empty load for a non-empty result set raises an internal server error.
	    if (atoms.isEmpty()) {
	    	String message =
				"The comments query returned comment urls, but could not retrieve them from storage";
	    	_tracer.warn(message, new Object[]{commentUrls, params});
	    	// throw an exception
	    	throw RRSException.newInternalServerErrorException(message);
	    }
	    final String xPath = "/*[local-name()='entry']";
	    final String commentNumberXPath = "/*[local-name()='entry']/*[local-name()='content']/*[local-name()='comment']/*[local-name()='commentNumber']";

	    // iterate over the results and the loaded XML
	    for(Result result : results){
	    	// get the loaded comment's Atom doc
	    	String commentUri = result.getBindingByName("comment").getUri();
	    	// Each result's comment must be among the loaded documents, which getCommentDocs keys
	    	// by the response's server path.
	    	Document commentDoc = atoms.get(commentUri);

	        NodeList _entryNodeList = PublishServiceUtil.xPathQuery(commentDoc, xPath);
	        NodeList _commentNumberNodeList = null;

			_commentNumberNodeList = PublishServiceUtil.xPathQuery(commentDoc,
					commentNumberXPath);
	        
	        // Each comment resource must contain exactly one Atom entry; anything else raises an
	        // internal server error.
	        if(1 != _entryNodeList.getLength()) {
	    		String message = new StringBuilder("Unexpected number of entries found in comment resource: ")
	    		.append(_entryNodeList.getLength()).toString();
	            _tracer.warn(message);
	            // throw an exception
	            throw RRSException.newInternalServerErrorException(message);
	        }
	        Node entryNode = _entryNodeList.item(0);
	        // inject the required elements
	        injectRequiredElements(commentDoc, entryNode, result);
	        
	        // add a comment number when the comment has none
	        if (_commentNumberNodeList == null || _commentNumberNodeList.getLength() == 0) {
	          injectCommentNumberNode(commentDoc, result);
	        }
	        // transform the comments into dataSource elements & inject them into the returned artifactCommentsDoc
	        updateWithComments(artifactCommentsDoc, datasourceElement, commentDoc, xPath);
	    }
		_tracer.endCall(_source);
	    return;
  }

	/**
	 * Appends to the entry an author name, which is the author binding's URI or empty, and the
	 * updated date from the updated literal, which the row must have; both are escaped for XML.
	 */
	private void injectRequiredElements(Document commentDoc, Node entryNode,
			Result result) {
	    // Add author information that was not added to comment docs
		final String _source = Tracer.getSource(this, "injectRequiredElements");
		_tracer.call(_source, new Object[]{commentDoc, entryNode, result});
	    Binding authorBinding = result.getBindingByName("author");
		String author = authorBinding == null ? "" : authorBinding
				.getUri();
		Element authorElement = commentDoc.createElement("author");
		Element nameElement = commentDoc.createElement("name");
	          // escape the binding value before injecting it
	      	  nameElement.setTextContent(XMLUtil.escapeStringForXML(author));
		entryNode.appendChild(authorElement).appendChild(nameElement);
		
		// Add updated information that was not added to comment docs
		String updated = result.getBindingByName("updated").getLiteral()
				.getContent();
		Element updatedElement = commentDoc.createElement("updated");
		
		// escape the binding value before injecting it
	    updatedElement.setTextContent(XMLUtil.escapeStringForXML(updated));
		entryNode.appendChild(updatedElement);
		_tracer.endCall(_source);
	}

	/**
	 * Appends a commentNumber element to the comment element, holding the query binding's value or
	 * empty text when there is none.
	 */
	private void injectCommentNumberNode(Document commentDoc, Result result) {
		final String _source = Tracer.getSource(this, "injectCommentNumberNode");
		_tracer.call(_source, new Object[]{commentDoc, result});
		// first get at the comment node
		String commentXPath = "/*[local-name()='entry']/*[local-name()='content']/*[local-name()='comment']";	    
		Node _commentNode = PublishServiceUtil.xPathQuery(commentDoc, commentXPath).item(0);
        Binding commentNumberBinding = result
				.getBindingByName("commentNumber");
        String commentNumber = commentNumberBinding == null ? "" : commentNumberBinding
				.getUri();
        Element commentNumberElement = commentDoc.createElement("commentNumber");
        
        // escape the commentNumber
        commentNumberElement.setTextContent(XMLUtil.escapeStringForXML(commentNumber));
        
        // add the comment number node to the comment node
        _commentNode.appendChild(commentNumberElement);        
        _tracer.endCall(_source);
	}

  /**
   * Reads the review from storage as RDF and lists the artifact of each hasArtifactReview node in
   * statement order; a model that cannot be produced raises an internal server error.
   */
  private List<String> getReviewArtifacts(final String reviewUrl) {
	  	final String _source = Tracer.getSource(this, "getReviewArtifacts");
		_tracer.call(_source, new Object[]{reviewUrl});
		List<String> reviewArtifacts = Lists.newArrayList();
		StorageParams sParams = (StorageParams) getExecutionContext().getStorageParams().initOauth(new StorageParams());
		sParams.setURI(reviewUrl);
        IServiceResponse response = IStorageService.RETRIEVE.create(sParams).execute();
	    Model reviewModel = null;
        try {   
        	_tracer.debug("Retrieving the review resource", new Object[]{});
        	reviewModel = (Model) response.getAdapter(Model.class);        	
        }
        catch (Exception e) {
        	_tracer.warn(e.getMessage());
        	throw RRSException.newInternalServerErrorException(String.format("Could not retrieve the review %s from storage", reviewUrl));
        }
        // Iterate for artifacts and add them in to the list
        StmtIterator artifacts = reviewModel.listStatements(reviewModel.getResource(reviewUrl), RRMReviews.hasArtifactReview, (RDFNode)null);
        while(artifacts.hasNext()){
                Statement s = (Statement) artifacts.next();
                Resource hasArtifact = s.getResource();
                reviewArtifacts.add(hasArtifact.getProperty(RRMReviews.artifact).getResource().getURI());
        }
        _tracer.endCall(_source);
		return reviewArtifacts;
  }

	/**
	 * Runs the comment query with params, setting the query on them, and returns the result rows.
	 */
	public List<Result> getCommentsForReviewArtifact(final String artifactUrl, 
													 final String reviewUrl, 
													 final QueryParams params) {
	  	final String _source = Tracer.getSource(this, "getCommentsForReviewArtifact");
		_tracer.call(_source, new Object[]{artifactUrl, reviewUrl, params});
	  	
	    //Build SPARQL query for retrieving comments
		String queryString = buildQueryForReviewArtifact(artifactUrl, reviewUrl);

		IQueryService queryService = (IQueryService) Activator.getInstance()
				.getService(IQueryService.class);

		// Query for comments
		IServiceResponse response = null;
		try {
			_tracer.debug("Querying for review comments", new Object[]{queryString});
			response = queryService.query(params.setQuery(queryString));
		} catch (ServiceUnavailableException e) {
			_tracer.warn(e.getMessage());
			throw e;
		}

		QueryResults queryResults = (QueryResults) response
				.getAdapter(QueryResults.class);
		try {
		  return queryResults.getResults();
		} finally{
			_tracer.endCall(_source);
		}
	}

	/**
	 * Bulk-retrieves the comment resources and parses each into a DOM keyed by the response's
	 * server path; any failure aborts the whole call.
	 */
	private Map<String, Document> getCommentDocs(List<String> commentUrls, QueryParams params) throws Exception {
		final String _source = Tracer.getSource(this, "getCommentsForReviewArtifact");
		_tracer.call(_source, new Object[]{commentUrls, params});

		List<IServiceRequest> actions = Lists.newArrayList();

		_tracer.debug("Adding actions", new Object[]{});
		for (String commentUrl : commentUrls) {
			try {
				StorageParams sParams = (StorageParams) params.init(new StorageParams());
				actions.add(IStorageService.RETRIEVE.create(sParams.setURI(commentUrl)));
			}catch (Exception ex) {
				_tracer.warn(ex.getMessage());
				throw ex;
			}
		}
		_tracer.debug("Bulk retrieve", new Object[]{});
		final List<IServiceExchange> loadedArtifacts = CoreServices
				.bulk(new CoreParams().setPreauthorizedUser(), actions);
		
		final Map<String, Document> comments = Maps.newHashMap();
		for (IServiceExchange x : loadedArtifacts) {
			try {
				String commentUrl = x.getResponse().getServerPathURI();
				_tracer.debug("Processing comment", new Object[]{commentUrl});
				InputStream is = (InputStream) x.getResponse().getAdapter(InputStream.class);
				Document commentDoc = PublishServiceUtil.loadDOMInputStream(is);
				comments.put(commentUrl, commentDoc);
			}catch(RuntimeException e){
				_tracer.warn(e.getMessage());
				throw e;
			}
		}
		_tracer.endCall(_source);
		return comments;
	}

    /**
     * Comments must match both the artifact and the review; number, author and modified date are
     * optional and may be unbound in a row.
     */
    private static String buildQueryForReviewArtifact(String artifactUrl, String reviewUrl){
    	StringBuilder sparql  = new StringBuilder("PREFIX commenting: <http://com.ibm.rdm.comments#>\n");
    	sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
    	sparql.append("SELECT ?comment ?commentNumber ?author ?updated\n");
    	sparql.append("WHERE {\n");
    	sparql.append("?comment commenting:resourceUri <");
    	sparql.append(escapeForSparqlIri(artifactUrl));
    	sparql.append("> .\n");
    	sparql.append("?comment commenting:reviewId <");
    	sparql.append(escapeForSparqlIri(reviewUrl));
    	sparql.append("> .\n");
    	sparql.append("OPTIONAL { ?comment commenting:commentNumber ?commentNumber . }\n");
    	sparql.append("OPTIONAL { ?comment dc:creator ?author . }\n");
    	sparql.append("OPTIONAL { ?comment dc:modified ?updated . }\n");
    	sparql.append("}\n");
    	return sparql.toString();
    }

    // percent-encodes the characters that may not appear inside a SPARQL <IRI>
    private static String escapeForSparqlIri(String url){
    	if (url == null) {
    		return null;
    	}
    	StringBuilder escaped = new StringBuilder(url.length());
    	for (int i = 0; i < url.length(); i++) {
    		char c = url.charAt(i);
    		if (c <= ' ' || "<>\"{}|\\^`".indexOf(c) >= 0) {
    			escaped.append(String.format("%%%02X", (int) c));
    		} else {
    			escaped.append(c);
    		}
    	}
    	return escaped.toString();
    }

  /*
   * Given a query string of resourceURI, this method looks for comment resources associated
   * with each of the resources represented by resourceURI.
   */
  public final Document buildResourceComments(URLDisector requestUrl) throws Exception {
		final String _source = Tracer.getSource(this, "buildResourceComments");
		_tracer.call(_source, new Object[]{requestUrl});

	// Create the dataSource tree including the appropriate attributes
	Document dom = PublishServiceUtil.loadDOMInputStream(null);
	Element dataSourceElement = initialize(dom);

	// A request with no parameters at all is rejected as a bad request.
	if (requestUrl.getKeys().isEmpty()) {
		_tracer.warn("Required params missing from the request url");
		throw RRSException.newBadRequestParametersException();
	}

	String frontSideURL = Config.getInstance().getRDMFrontSideURL();
	String[] values = requestUrl.getValues("resourceURI");
	for (String resourceId : values) {
		StringBuilder sb = new StringBuilder(frontSideURL);
		sb.append("/comments?resourceURI=");
		StringBuilder reviewUri = new StringBuilder(frontSideURL);
		reviewUri.append("/");
		reviewUri.append(RRCConstants.Service.Reviews.getFrontingName());
		reviewUri.append("/");
		// A resource already under the reviews URL is a review. Otherwise a HEAD on the reviews
		// URL with the same last segment decides: NotFound means not a review, and other failures
		// propagate.
		boolean isReview = resourceId.startsWith(reviewUri.toString());
		reviewUri.append(URIUtil.parse(resourceId).toLastSegment());

		// Where the request is for a review comments we substitute
		// the review URI and do not use the reporting configuration.
		if (!isReview) {
			try {
				String reviewUrl = reviewUri.toString();
				_tracer.debug("Checking if the url represents a review", new Object[]{reviewUrl});

				IRestClient.HEAD
						.create(new RestParams().setURI(reviewUrl))
						.execute();
				isReview = true;
			} catch (NotFoundException e) {
				_tracer.debug("Review not found", new Object[]{});
				isReview = false;
			}
		}

		ReportingConfiguration configuration = getConfiguration();
		// Review comments are fetched without a configuration, and resource comments with the
		// request configuration.
		if (isReview) {
			sb.append(reviewUri.toString());
			configuration = null;
		} else {
			StringBuilder resourceUri = new StringBuilder(frontSideURL);
			resourceUri.append("/");
			resourceUri.append(RRCConstants.Service.Resources.getFrontingName());
			resourceUri.append("/");
			resourceUri.append(URIUtil.parse(resourceId).toLastSegment());
			sb.append(resourceUri.toString());
			
			// A non-empty artifactReviewUri parameter is passed on to the comments request.
			String artifactReviewUri = requestUrl.getFirstValue("artifactReviewUri");
			if(artifactReviewUri != null && ! artifactReviewUri.isEmpty()){
				String reviewParam = new StringBuilder("&artifactReviewUri=").append(artifactReviewUri).toString();
			    sb.append(reviewParam);
			}
		}

		_tracer.debug("Getting resource", new Object[]{sb.toString()});
		Document resourceCommentsDOM = getResourceDocument(sb.toString(),
				configuration);
		// A null document adds nothing for this resource.
		if (resourceCommentsDOM != null){
			updateWithComments(dom, dataSourceElement, resourceCommentsDOM, 
                "/*[local-name()='comments']/*[local-name()='entry']");
		}
	}
	_tracer.endCall(_source);
	return dom;
  }

	/**
	 * Creates the ds:dataSource root with version decoration and namespace declarations and
	 * appends it to dom, which must not already have a root element.
	 */
	private static Element initialize(Document dom) {
		Element dataSourceElement = dom.createElement("ds:dataSource");
		PublishServiceUtil.decorateVersion(dataSourceElement);
		dataSourceElement.setAttribute("xmlns:ds",
				"http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		dataSourceElement.setAttribute("xmlns:rrm", "http://www.ibm.com/xmlns/rrm/1.0/");
		dataSourceElement.setAttribute("xmlns:comments",
				"http://galbenia.net/xmlns/alm/rm/comments/v0.1");
		dataSourceElement.setAttribute("xmlns:h", "http://www.w3.org/1999/xhtml");
		dom.appendChild(dataSourceElement);
		return dataSourceElement;
	}

	private void updateWithComments(Document dom, Element dataSourceElement, Document resourceCommentsDOM, String xPath) {
		final String _source = Tracer.getSource(this, "updateWithComments");
		_tracer.call(_source, new Object[]{dom, dataSourceElement, resourceCommentsDOM, xPath});
		NodeList _entryNodeList = PublishServiceUtil.xPathQuery(resourceCommentsDOM, xPath);
		if(_entryNodeList != null) {
			int _entryNodeListLength = _entryNodeList.getLength();
			String expectedDateFormat = "EEE, dd MMM yyyy HH:mm:ss Z";
			for(int i=0; i<_entryNodeListLength; i++) {
				Element _entryElement = (Element)_entryNodeList.item(i);
				// Each entry must have content, comment, resourceUri and commentNumber children.
				Element _contentElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "content", 0);
				Element _commentElement = PublishServiceUtil.getChildElementByTagName(_contentElement, "comment", 0);
				Element _resourceUriElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "resourceUri", 0);
				Element _commentNumberElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "commentNumber", 0);
				Element artifactElement = PublishServiceUtil.createElement(dom, dataSourceElement, null, "ds:artifact");
				// Extract the title from the entry
				addAndPopulateElement(_entryElement, "title", dom, artifactElement, "rrm:title", true);

				// Empty description
				PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:description");				

				// Build element for the unique URI of this comment
				Element identifierElement = PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:identifier");
				String resourceUriText = _resourceUriElement.getTextContent();
				
				// The identifier is the slug of the commented resource, #, and the comment number,
				// so resource ABC and comment 3 give ABC#3.
				identifierElement.setTextContent(PublishServiceUtil.getSlug(resourceUriText)+'#'+_commentNumberElement.getTextContent());
		
				// build commentNumber element
				Element commentNumElement = PublishServiceUtil.createElement(dom, artifactElement, null, "commentNumber");
				commentNumElement.setTextContent(_commentNumberElement.getTextContent());

				// Empty & Unused
				PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:about");
				PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:format");
				PublishServiceUtil.createElement(dom, artifactElement, null, "ds:location");

				Element contentElement = PublishServiceUtil.createElement(dom, artifactElement, null, "ds:content");
				Element commentElement = PublishServiceUtil.createElement(dom,
						contentElement, null, "comments:comments", "lang", _contentElement
								.getAttribute("lang"));
				
				Element _textElement = PublishServiceUtil.getChildElementByTagName(_commentElement, "text", 0);
				Element textElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:text");
				Element divElement = PublishServiceUtil.createElement(dom, textElement, null, "h:div");
				
				Element _textElement_comment = PublishServiceUtil.getChildElementByTagName(_textElement, "div", 0);
				String text = PubUtils.getInstance().parseNodeToString(_textElement_comment);

				// Drops everything up to the first >, which is the opening tag of the serialized
				// div.
				text = text.substring(text.indexOf(">") + 1);

				// The text is converted to rich text, and the children of its body are copied into
				// the h:div.
				text = PublishServiceUtil.plainTextToRichText(text);
				if(text != null && text.length() > 0)
				{
					Document tmpDOM = PublishServiceUtil.loadDOMInputSource(new InputSource(new StringReader(text)));
					Element _rteTextElement = (Element)tmpDOM.getFirstChild();
					Element _bodyElement = PublishServiceUtil.getChildElementByTagName(_rteTextElement, "h:body", 0);
					NodeList textChildNodeList = _bodyElement.getChildNodes();
					int textChildNodeListLength = textChildNodeList.getLength();
					for(int j=0; j<textChildNodeListLength; j++) {
						Node textChildNode = textChildNodeList.item(j);
						divElement.appendChild(dom.importNode(textChildNode.cloneNode(true), true));
					}
					
					Element plainTextElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:plaintext");					
					PublishServiceUtil.richTextToPlainText(tmpDOM.getFirstChild(), plainTextElement);
					NodeList childNodeList = plainTextElement.getChildNodes();
					// trim leading whitespace-only text nodes
					for (int j = 0; j < childNodeList.getLength(); j++) {
						Node childNode = childNodeList.item(j);
						// Tabs become spaces only in the nodes this leading pass visits; j--
						// compensates for the live NodeList shrinking after a removal.
						childNode.setTextContent(childNode.getTextContent().replaceAll("\t", " "));
						if (childNode.getNodeType() == Node.TEXT_NODE && childNode.getTextContent().trim().length() == 0) {
							childNode.getParentNode().removeChild(childNode);
							j--;
						} else {
							break;
						}
					}
					// trim trailing whitespace-only text nodes
					for (int j = childNodeList.getLength() - 1; j > -1; j--) {
						Node childNode = childNodeList.item(j);
						if (childNode.getNodeType() == Node.TEXT_NODE && childNode.getTextContent().trim().length() == 0) {
							childNode.getParentNode().removeChild(childNode);
						} else {
							break;
						}
					}
				}

				addAndPopulateElement(_commentElement, "priority", dom, commentElement, "comments:priority", true);
    			NodeList nodeList = _commentElement.getElementsByTagName("directedTo");
				if(nodeList != null && nodeList.getLength() > 0) {
					Element childElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:directedTo");
					String directedTo = "";
					// Recipients are walked last to first, so the names appear in reverse order,
					// each followed by a space, and the about attribute ends with the first
					// recipient's URL. Recipients u1 and u2 named N1 and N2 give "N2 N1 " with
					// about u1.
					for (int j = nodeList.getLength()-1; j>-1; j--) {
						if(nodeList != null && nodeList.getLength() > j) {
							Element sourceElement = (Element)_commentElement.getElementsByTagName("directedTo").item(j);
							 String userName = LegacyPublishService.getUserNameFromURL(sourceElement.getTextContent(),
				                         getExecutionContext());
							childElement.setAttribute("about", sourceElement.getTextContent());
							directedTo +=userName +" ";
						}
					}
					childElement.setTextContent(directedTo);
				}
				
				addAndPopulateElement(_commentElement, "isResolved", dom, commentElement, "comments:isResolved", true);

				addAndPopulateElement(_commentElement, "reviewId", dom, commentElement, "comments:reviewId", true);
				addAndPopulateElement(_commentElement, "parentComment", dom, commentElement, "comments:parentComment", true);
				
				Element _authorElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "author", 0);
    			nodeList = _authorElement.getElementsByTagName("name");
				if(nodeList != null && nodeList.getLength() > 0) {
					Element childElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:author");
					if(nodeList != null && nodeList.getLength() > 0) {
						Element sourceElement = (Element)_authorElement.getElementsByTagName("name").item(0);
						 String userName = LegacyPublishService.getUserNameFromURL(sourceElement.getTextContent(),
		                         getExecutionContext());
						childElement.setAttribute("about", sourceElement.getTextContent());
      					childElement.setTextContent(userName);
					}
				}

				Element _updatedElement = PublishServiceUtil.getChildElementByTagName(_entryElement, "updated", 0);
				String updated = _updatedElement.getTextContent();
				// The Atom date is first read in the pattern above. If that fails, a general parse
				// with output as yyyy-MM-dd'T'HH:mm:ss.SSSZ is tried; if both fail, the raw text
				// is kept and a warning logged.
				try {
					updated = PubUtils.getInstance().convertDateToTimestamp(updated, expectedDateFormat);
				} catch (ParseException pe) {
					try {
						Date upDate = PubUtils.parseDate(updated, true);
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
						updated = dateFormat.format(upDate);
					} catch (ParseException e) {
						PublishService.logger.warn("Unable to parse comment date using format '" + expectedDateFormat + "' : " + pe.getMessage());
					}
				}
				PublishServiceUtil.createElement(dom, commentElement, null, "comments:updated").setTextContent(updated);
				PublishServiceUtil.createElement(dom, artifactElement, null, "ds:aggregatedContent");
			}
		}
		_tracer.endCall(_source);
	}

	/**
	 * Copies the text of the first sourceNodeTagName descendant into a new targetNodeTagName
	 * child. With suppressEmptyElement no element is created when the source has none, and null is
	 * returned.
	 */
	private static final Element addAndPopulateElement(Element sourceParentElement, String sourceNodeTagName, Document targetDOM, Node targetParentNode, String targetNodeTagName,
			boolean suppressEmptyElement) {
		Element childElement = null;

		NodeList nodeList = sourceParentElement.getElementsByTagName(sourceNodeTagName);

		if ((nodeList != null && nodeList.getLength() > 0) || !suppressEmptyElement) {
			childElement = PublishServiceUtil.createElement(targetDOM, targetParentNode, null, targetNodeTagName);
			if (nodeList != null && nodeList.getLength() > 0) {
				Element sourceElement = (Element) sourceParentElement.getElementsByTagName(sourceNodeTagName).item(0);
				childElement.setTextContent(sourceElement.getTextContent());
			}
		}

		return childElement;
	}

	/**
     * Checks the modified projects cache for this project.
     * Returns true if the project has not been checked before, or if it was
     * modified after the ETL modified-since time.
     */
    public boolean checkCacheForNewChangesAndSyncUp(long beforeQuery) {
        String slug = requestScope.getProjectUUID();
        Date etlModified = getUTCTimestamp(getModifiedSince());
        // The modified-projects map is locked before reading and unlocked in the finally.
        Map<String, Long> modifiedProjectsCache = ProjectModificationsEventHandler.lockModifiedProjects();
        Long lastModified = modifiedProjectsCache.get(slug);
        try {
            if (lastModified == null) {
                PublishService.logger.debug("Project " + slug + " first check");
                // Record the time before the query as the project's modification time
                ProjectModificationsEventHandler.updateModifiedProjects(slug, beforeQuery);
                return true;
            }
            // Compared in epoch milliseconds: the project is queried only when the ETL time is
            // earlier than the recorded modification.
            boolean projectShouldBeQueried = etlModified.getTime() < lastModified;
            PublishService.logger.debug("ETL " + etlModified.toString() + " older than " + getUTCTimestamp(lastModified) + " : " + projectShouldBeQueried);
            return projectShouldBeQueried;
        } finally {
            ProjectModificationsEventHandler.unlockModifiedProjects();
        }
    }

	private static Date getUTCTimestamp(String utcTS) {
		return DateFormatUtil.dateTimeFromXsdString(utcTS);
	}

	private static Date getUTCTimestamp(Long localMsTime) {
		return new Date(localMsTime);
	}

	public boolean shouldBuildLinksCache() {
		return this.buildLinksCache;
	}

	public boolean isNoModuleContext() {
		return this.noModuleContext;
	}

    public void waitForIndexer(ReportingTracer tracer, Timestamp timestamp) {
        String source = Tracer.getSource(this, "waitForIndexer");
        tracer.call(source, new Object[] { timestamp });
        long start = System.currentTimeMillis();
        
        indexingHelper.waitForIndexing(timestamp, false);
        
        long stop = System.currentTimeMillis();
        long waited = stop - start;
		// Only waits above indexerThreshold are logged, for example 1500 ms against the 1000
		// default.
		if ( waited > indexerThreshold) {
			logger.warn(waited + " ms spent waiting for the indexer to catch up to " + timestamp);
		}
        tracer.endCall(source);
    }

    /**
	 * Start date, end date and comma-separated contributor URIs of a history request.
	 */
	static class HistoryInfo {

		private String startDate = null;
		private String endDate = null;
		private String contributorURI = "";

		/**
		 * Joins non-empty contributor URIs with commas, so [a, empty, b] gives a,b. Null or
		 * all-empty input leaves the empty string, which hasContributorURI reports as absent.
		 */
		public HistoryInfo(String startDate, String endDate, String[] contributorURI) {
			this.startDate = startDate;
			this.endDate = endDate;
			boolean hasLastComa = false;

			if (contributorURI != null) {
				for (int i = 0; i < contributorURI.length; i++) {
					if (contributorURI[i] != null && !contributorURI[i].equals("")) {
						this.contributorURI += contributorURI[i] + ",";
						hasLastComa = true;
					}
				}
				if (hasLastComa) {
					this.contributorURI = this.contributorURI.substring(0, this.contributorURI.length() - 1);
				}
			}
		}

		public String getStartDate() {
			return startDate;
		}

		public boolean hasStartDate() {
			if (CharUtil.isNullOrBlank(startDate)) {
				return false;
			}

			return true;

		}

		public String getEndDate() {
			return endDate;
		}

		public boolean hasEndDate() {
			if (CharUtil.isNullOrBlank(endDate)) {
				return false;
			}

			return true;

		}

		public String getContributorURI() {
			return contributorURI;
		}

		public boolean hasContributorURI() {
			if (CharUtil.isNullOrBlank(contributorURI)) {
				return false;
			}

			return true;

		}

	}

	/**
	 * Simple class that holds some aspects of attibute details.
	 * 
	 *
	 */

	static class MatchingAttrDefDetails {

		/**
		 * label is the definition title, uri the definition URL, type the range URL and valueType
		 * the range's value type URI. addCustomAttrs treats a valueType ending in the XSD string
		 * URI as a string attribute.
		 */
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
}
