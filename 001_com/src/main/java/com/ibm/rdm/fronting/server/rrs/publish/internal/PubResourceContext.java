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

public class PubResourceContext {

	/**
	 * Holds the URI, title, description and scope of one metadata resource; the fields are public
	 * and set directly.
	 */
	static class MetaInfo {
		public String uri;
		public String title;
		public String description;
		public String scope;
	}

	/**
	 * Holds a link type's URI, title, the labels for each direction and its sameAs URI.
	 */
	static class LinkTypeInfo {
		public String uri;
		public String title;
		public String subjectToObjectLabel;
		public String objectToSubjectLabel;
		public String sameAs;
	}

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
	 * One enum entry of an attribute type: its URI, display label and rdf:value.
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
	private final Tracer _tracer;
	@SuppressWarnings("nls")
	private static final String UNUSED = "unused";

	public static final int LINK_PAGE_SIZE = 100;

	private final InternalHttpExecutionContext executionContext;
	/**
	 * These HashMaps are not synchronized, unlike describeInfoMap and executionContextsWithConfig,
	 * which are concurrent.
	 */
	private final Map<String, MetaInfo> metaInfoMap = new HashMap<String, MetaInfo>();
	private final Map<String, LinkTypeInfo> linkTypeInfoMap = new HashMap<String, LinkTypeInfo>();
	private final ConcurrentMap<String, DescribeInfo> describeInfoMap = new ConcurrentHashMap<String, DescribeInfo>();
	private final Map<String, List<ClientLink>> derivedLinksMap = new HashMap<String, List<ClientLink>>();
	private List<IJAFProjectArea> allProjectAreasList = null;
	private boolean allResources = false;
	private boolean etlMode = false;
	private String modifiedSince = ""; //$NON-NLS-1$
	private boolean linksOnlyMode = false;
	private boolean embedsTitles = false;
	private boolean embedMaximized = false;
	private boolean considerPwnedLinks = false;
	private boolean ptext = false;

	private final RequestScope requestScope;
	private final RequestFilters requestFilters;
	private boolean noLinksMode = false;
	private boolean coverpage = false;
	
	private final Map<String, PubAttributeDefinition> attributesCache = new HashMap<String, PubAttributeDefinition>();
	
	private HistoryInfo historyInfo = null;
	private final Map<String, Map<String, MatchingAttrDefDetails>> projMatchingAttrDefDetails = new HashMap<String, Map<String, MatchingAttrDefDetails>>();
	private final Map<String, Map<String, PubAttributeTypeEnum>> projAttrTypeEnumDetails = new HashMap<String, Map<String, PubAttributeTypeEnum>>();
	private boolean isReviewsRequest;
	IProjectTypeSystemProvider typeSystemProvider = null;

	private final ConcurrentMap<String, ExecutionContext> executionContextsWithConfig = new ConcurrentHashMap<String, ExecutionContext>();

	private boolean buildLinksCache = true;
	private boolean noModuleContext = false;
	private int indexerThreshold = 1000;
	private static IIndexingHelper indexingHelper = null;
	
	private final Map<String, DescribeResult> attrDescribesCache = new HashMap<String, DescribeResult>();
	private final Map<String, Document> loaded = Maps.newHashMap();
	
	private HashMap<String, String> versionMap;
	
	private final Map<String, String> resourceProject = new HashMap<String, String>();
	
	private IProjectAreaService projectService = null;
	
	private PublishLinksHandler linksHandler = null;
	
	private LinksCacheNagger etlCacheNagger = new LinksCacheNagger("http://DEFAULT.GC"); //$NON-NLS-1$
	private final Map<String,ReportingConfiguration> configurations = new HashMap<String,ReportingConfiguration>(); 
	private IDefaultConfigurationService defaultConfigService;
	private IConfigurationCacheService configCacheService;

	private boolean fullLoad = false;
	private Set<String> associatedOptInProjects = null;
	private final Map<String,IProjectTypeSystem> typeSystems = new HashMap<String,IProjectTypeSystem>();
	private String resourcesPrefix;
	
	private Set<String> excludedIdentifiers = Sets.newHashSet();
		

	public DescribeInfo getDescribeInfo(String id, boolean fetchOnDemand) throws InvalidQuerySyntax, IOException, BadConfigurationException {
		return getDescribeInfo(id, fetchOnDemand, null);
	}
	
	/**
	 * Looks up cached describe information by id, and when fetchOnDemand is set and nothing is
	 * cached, describes the resource with the given params or with the resource's own describe
	 * params.
	 */
	public DescribeInfo getDescribeInfo(String id, boolean fetchOnDemand, QueryParams useTheseParamsInstead)
			throws InvalidQuerySyntax, IOException, BadConfigurationException {
		final String _source = Tracer.getSource(this, "getDescribeInfo"); //$NON-NLS-1$
		_tracer.call(_source, new Object[] { id, fetchOnDemand });

		DescribeInfo info = describeInfoMap.get(id);
		String idPart = null;
		if (info == null && id.startsWith(Config.getInstance().getRDMFrontSideURL())) {
			// fall back to the last path segment of the id
			idPart = id.replaceFirst(".*/", ""); //$NON-NLS-1$ //$NON-NLS-2$
			info = describeInfoMap.get(idPart);
		}
		
		// The on-demand result is returned but not stored in describeInfoMap here.
		if (info == null && fetchOnDemand) {
			_tracer.debug(String.format("No info in the map for %s, %s", id, idPart), new Object[0]); //$NON-NLS-1$
			final String uri = getUriIfUUID(id);
			final QueryParams dparams;
			if (useTheseParamsInstead != null) {
				dparams = useTheseParamsInstead;
			}
			else {
				dparams = getDescribeParams4Resource(uri);
			}
			String dgcUrl = dparams.getGlobalConfigurationUri();
			String dlcUrl = dparams.getConfigurationUri();
			// When only a global configuration is given, the local working configuration for this
			// resource is filled in so the describe runs against a local configuration; this
			// changes the passed-in params object when the caller supplied one.
			if(CharUtil.isNullOrBlank(dlcUrl) && !CharUtil.isNullOrBlank(dgcUrl))
			{
				ReportingConfiguration wlc = getWorkingConfiguration(dgcUrl,uri);
				dparams.setConfigurationUri(wlc.getLocalUri());
			}
			_tracer.debug("Describing", new Object[] { dparams }); //$NON-NLS-1$
			final Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describeWithNodes(
					Arrays.asList(new String[] { uri }), dparams).getDescribeResultMap();

			info = createDescribeInfo(uri, null, describeResultsMap, useTheseParamsInstead);
		}
		_tracer.endCall(_source);
		return info;
	}

	public Map<String, DescribeInfo> getdescribeInfoMap() {
		return describeInfoMap;
	}

	private Map<String, PubAttributeTypeEnum> getAttrTypeEnumDetails(String projUrl, ReportingConfiguration useThisInsteadOfScopeConfiguration) throws BadConfigurationException {
		Map<String, PubAttributeTypeEnum> projAttrTypeEnums = null;
		// The load fills both per-project maps but is guarded here only by this map's lock;
		// getMatchingAttrDefDetails locks the other map around the same load.
		synchronized (projAttrTypeEnumDetails) {
			projAttrTypeEnums = projAttrTypeEnumDetails.get(projUrl);
			// After the load the map may still be absent if the load threw; the second get returns
			// whatever the load stored.
			if (projAttrTypeEnums == null) { // not loaded yet
				loadMatchingAttrDefDetailsForProj(projUrl, useThisInsteadOfScopeConfiguration);
			}
			projAttrTypeEnums = projAttrTypeEnumDetails.get(projUrl);
		}
		return projAttrTypeEnums;
	}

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
	
	private void loadMatchingAttrDefDetailsForProj(String projUrl, ReportingConfiguration useThisInsteadOfScopeConfiguration) throws BadConfigurationException {
		final String _source = Tracer.getSource(this, "loadMatchingAttrDefDetailsForProj"); //$NON-NLS-1$
		_tracer.call(_source, new Object[] { projUrl });

		// Results are first collected into fresh local maps and stored in the per-project caches
		// only at the end, so a query failure leaves no partial entry and the next caller retries
		// the load.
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
		// ORDER BY groups all rows for one matching property together; each attribute definition
		// can return one row per enum entry because of the OPTIONAL enum pattern.
		queryBuilder.append("SELECT  ?matchPropUrl ?attrDef ?attrDefTitle ?value ?isMultiValued ?enumValue ?valueType ?enumUrl ?enumLabel ?rangeUrl WHERE {\n"); //$NON-NLS-1$
		queryBuilder.append(" ?attrDef rdf:type rm:AttributeDefinition . \n"); //$NON-NLS-1$
		queryBuilder.append(new StringBuilder(" ?attrDef jazz:resourceContext <").append(projUrl).append(">. \n").toString());//$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append("?attrDef rm:matchingProperty ?matchPropUrl. \n"); //$NON-NLS-1$
		queryBuilder.append("?attrDef dc:title ?attrDefTitle. \n");//$NON-NLS-1$
		queryBuilder.append("?attrDef rm:range ?rangeUrl. \n"); //$NON-NLS-1$

		queryBuilder.append("OPTIONAL { ?attrDef rm:multiValued ?isMultiValued }\n");//$NON-NLS-1$
		queryBuilder.append("OPTIONAL { ?rangeUrl rm:valueType  ?valueType }\n");//$NON-NLS-1$
		queryBuilder.append("OPTIONAL { ?rangeUrl rm:enumEntries ?enumEntries. ?enumEntries ?enum ?enumUrl . ?enumUrl dc:title ?enumLabel. ?enumUrl rdf:value ?enumValue }\n"); //$NON-NLS-1$
	
		queryBuilder.append(" } \n"); //$NON-NLS-1$
		queryBuilder.append(" ORDER BY ?matchPropUrl \n"); //$NON-NLS-1$
		final String queryString = queryBuilder.toString();
		_tracer.debug("Querying for attribute details", new Object[] {queryString});

		final IQueryService queryService = (IQueryService) Activator.getInstance().getService(IQueryService.class);
		final QueryParams params = new QueryParams();
		params.setSyntax("ARQ") //$NON-NLS-1$
			.setProjectContext(projUrl);
		// A size of -1 asks for every result, so no attribute definition or enum entry is lost to
		// paging.
		params.setSize(-1); // get all results
		params.setPreauthorizedUser();
		ReportingConfiguration cfg= getConfiguration(projUrl);
		// A global configuration cannot be applied to this query directly, so it is replaced by a
		// local one: the default configuration when the global one is the default, otherwise the
		// configuration passed in by the caller.
		if (cfg.isGlobal())
		{
			if (cfg.isGlobalDefault())
			{
				cfg = getDefaultConfiguration(projUrl);
				PublishService.logger.info("Replacing global configuration with default " + cfg.getLocalUri()); //$NON-NLS-1$
			}
			else
			{
				// On this branch cfg becomes the caller's argument, so callers reaching a
				// non-default global configuration must pass a non-null configuration or
				// cfg.getLocalUri() below fails.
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
			for (Result res : results) {
				final String matchingPropUrl = res.getBindingByName(
						"matchPropUrl").getUri();
				
				// Only properties in the RM attribute namespace or the well-known identifier
				// attribute are kept; rows for any other matching property are skipped before
				// touching either cache.
				if(!(matchingPropUrl.startsWith(XmlNamespaces.RMAttrUris.getURL())
										||matchingPropUrl.startsWith(RRMType.WellKnownAttributeDefinition.Identifier.getResource().getURI()))){
					continue;
				}
				
				// The first row for a property creates its definition; later rows for the same
				// property only add enum entries, so isEnum reflects whether that first row
				// carried an enum binding.
				if (!matchingAttrs.containsKey(matchingPropUrl)) {
					final String attrDefUrl = res.getBindingByName("attrDef")
							.getUri();
					final String attrDefTitle = res.getBindingByName(
							"attrDefTitle").getLiteral().getContent();
					@SuppressWarnings("hiding")
					Binding valueTypeBinding = res.getBindingByName("valueType");
					// Rows without a value type are skipped and no definition is created, but a
					// later row for the same property may still create one.
					if(valueTypeBinding == null){
						continue;
					}
					final String valueType = valueTypeBinding.getUri();
					final String type = res.getBindingByName("rangeUrl").getUri();
					final Binding isMultiValuedBinding = res.getBindingByName("isMultiValued");
					boolean isMultiValued = false;
					boolean isEnum = false;
					if(isMultiValuedBinding != null)
						isMultiValued = new Boolean(isMultiValuedBinding.getLiteral().getContent());
					final Binding enumUrl = res.getBindingByName("enumUrl");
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
				// Enum entries are keyed by their own URI across the whole project, so the same
				// enum entry reached through two attributes is stored once.
				if(enumUrl != null && enumLabel != null){
					PubAttributeTypeEnum attrType = new PubAttributeTypeEnum(enumUrl.getUri(), enumLabel.getLiteral().getContent(), enumValue.getLiteral().getContent());
					projAttrTypeEnums.put(enumUrl.getUri(), attrType);
				}
			}
		}

		// Both maps are always stored together, even when empty, so a project with no matching
		// attributes is cached as empty and not queried again.
		projMatchingAttrDefDetails.put(projUrl, matchingAttrs);
		projAttrTypeEnumDetails.put(projUrl, projAttrTypeEnums);
		_tracer.endCall(_source);
	}
	public DescribeInfo getDescribeInfo(String id) {
		return describeInfoMap.get(id);
	}

	public void putDescribeInfo(String id, DescribeInfo info) {
		describeInfoMap.put(id, info);
	}

	/**
	 * Describes every id not yet in describeInfoMap and returns the shared map itself, not a copy,
	 * holding both new and earlier entries; null or empty input returns an empty map instead.
	 */
	@SuppressWarnings("nls")
	public Map<String, DescribeInfo> bulkDescribe(
			Collection<String> idsToBeDescribed, String projectUrl) throws Exception {
		final String _source = Tracer.getSource(this, "bulkDescribe"); //$NON-NLS-1$
		_tracer.call(_source, new Object[] { idsToBeDescribed, projectUrl });

		if (idsToBeDescribed == null || idsToBeDescribed.isEmpty()) {
			_tracer.endCall(_source);
			return Collections.emptyMap();
		}
		
		final String resourcesPrefix = getURLPrefix();

		final Set<String> urisNotYetDescribed = new HashSet<String>();
		
		for (String id : idsToBeDescribed) {
			if (CharUtil.isNullOrBlank(id)) {
				continue;
			}
			DescribeInfo info = null;
			final String uri = getUriIfUUID(id);
			if (id.startsWith(resourcesPrefix)) {
				info = describeInfoMap.get(id.substring(resourcesPrefix.length()));
			} else {
				info = describeInfoMap.get(id);
			}

			if (info == null) {
				// Only uncached URIs under the front-side URL are described; any other uncached id
				// is silently dropped.
				if (uri.startsWith(Config.getInstance().getRDMFrontSideURL())) {
					urisNotYetDescribed.add(uri);
				}
			} else {
				describeInfoMap.putIfAbsent(id, info);
			}
		}
		
		final Iterator<String> it = urisNotYetDescribed.iterator();
		// This early return skips _tracer.endCall, unlike the other exits.
		if (!it.hasNext())
		{
			return describeInfoMap;
		}
		final String firstURI = it.next();

		final boolean idsToBeDescribedAreMixed;

		// Without a project URL the URIs are treated as mixed; in ETL mode they are assumed to
		// share one project, so the project check is skipped.
		if (CharUtil.isNullOrBlank(projectUrl)) {
			idsToBeDescribedAreMixed = true;
		} else if (isEtlMode()) {
			idsToBeDescribedAreMixed = false;
		} else {
			idsToBeDescribedAreMixed = resourcesHaveDifferentProjects(urisNotYetDescribed, projectUrl);
		}
		
		final boolean shouldDefendAgainstDescribeFailures = 
				((IConfig) Activator.getInstance().getService(IConfig.class)).filterOutArtifactsWithDescribeFailure();

		Map<String, DescribeResult> describeResultsMap = Collections.emptyMap();
		QueryParams describeParams = null;

		if (idsToBeDescribedAreMixed) {
			_tracer.debug("Mixed ids to be described", new Object[] { urisNotYetDescribed  });
			describeResultsMap = describeMixedGroupOfURIs(urisNotYetDescribed);
		} else {
			// All URIs are described with the params of an arbitrary first element of a HashSet,
			// which holds only because they share a project here.
			describeParams = getDescribeParams4Resource(firstURI);
			// query service describe for resources
			_tracer.debug("Bulk describing ids from the same project", new Object[] { urisNotYetDescribed, describeParams });
			try {
				describeResultsMap = QueryServiceUtil.describeWithNodes(urisNotYetDescribed, describeParams).getDescribeResultMap();
			} catch (Exception e) {
				// The per-group fallback runs only when configured to filter out describe
				// failures; otherwise the original exception propagates.
				if (!shouldDefendAgainstDescribeFailures) {
					throw e;
				}
				
				// retry the describe in separate groups
				_tracer.warn("Trying to mix describe, because describing in bulk failed. Reason: " + e.getMessage());//NON-NLS
				describeResultsMap = describeMixedGroupOfURIs(urisNotYetDescribed);
			}
		}
		
		for (Map.Entry<String, DescribeResult> entry : describeResultsMap
				.entrySet()) {
			
			final DescribeResult value = entry.getValue();
			
			if (value == null) {
				continue;
			}
			// Blank-node results are not stored as resources; they are attached to their owners by
			// addDescribeNodeInfo.
			if (value.isNode()) {
				_tracer.debug("Skipping describe node " + value.getAboutResourceURL(), new Object[0]); //NON-NLS
				continue;
			}
			final DescribeInfo info = createDescribeInfo(entry.getKey(), null,
					describeResultsMap, describeParams);
			if (info != null) {
				for (DescribeEntry de : entry.getValue()
						.getDescribeEntryList()) {
					if (DescribeEntry.BINDING_TYPE.NODE.equals(de.getBindingType())) {
						info.nodes.add(de.getValue());
					}
				}
				addDescribeNodeInfo(describeResultsMap,info);
				describeInfoMap.put(info.id, info);
			}
		}
		// Bindings are resolved over the whole map, including entries cached before this call.
		describeBindings(describeInfoMap);
		_tracer.endCall(_source);
		return describeInfoMap;
	}
}
