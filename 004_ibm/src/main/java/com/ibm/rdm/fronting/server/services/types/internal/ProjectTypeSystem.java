package com.ibm.rdm.fronting.server.services.types.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.types.TypeIdentifier;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.concurrent.CacheMonitor;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.JfsIndexProperties;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ConverterUtils;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.services.vvc.GlobalConfigurationParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IRmCompositeService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.fronting.server.util.UriUtil;
import com.ibm.rdm.monitoring.counter.ICounter;
import com.ibm.rdm.monitoring.counter.ICounterService;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.rdm.service.core.provider.ITypeFactory;
import com.ibm.rdm.service.core.query.ITypeQueryService;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.rdm.service.query.IModelDataQueryResult;
import com.ibm.rdm.service.query.IModelItemQueryResult;
import com.ibm.rdm.service.types.model.IAttributeDefinitionHandle;
import com.ibm.rdm.service.types.model.IAttributeTypeHandle;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.net.URI;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;

/**
 * The ProjectTypeSystem is a cache for project-specific metadata.
 * <p>Given that the method for 'warming up' the underlying internal cache is expensive, this class is solely
 * responsible for gathering and using the cache to produce the project's full typing system.
 *
 */
public class ProjectTypeSystem implements IProjectTypeSystem {

	final static Log log = PerfLog.getPerfLogger(ProjectTypeSystem.class);
	
	private static final ICounterService counterService =  (ICounterService) Activator.getInstance().getService(ICounterService.class);
	
	private static Set<String> WELL_KNOWN_SYSTEM_PROPERTIES = Sets.newHashSet();

	private final Object PROJ_TYPEFEED_LOCK = new Object();

	private static final IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);

	static {
		WELL_KNOWN_SYSTEM_PROPERTIES = Sets.newHashSet(JfsIndexProperties.WELL_KNOWN_JFS_INDEX_PROPERTIES);
		WELL_KNOWN_SYSTEM_PROPERTIES.add("http://purl.org/dc/terms/identifier");
		WellKnownTypesCacheLoader.registerAdapters();
	}
	
	private final String componentUri; //computed from the local configuration if a project URI was handed in, otherwise we trust what's handed in
	private final String projectUri;
	private final String globalConfigUrl;
	private final String configurationUrl;
	
	private final IInternalServiceProvider serviceProvider;
	private final IProjectTypeSystemProvider ptsp;
	private final ITypeQueryService typeQueryService;
	
	private Map<String,String> typesUriToOwnerComponentMap = new HashMap<String,String>();

	// lazily populated feed of all types; writes are guarded by PROJ_TYPEFEED_LOCK
	private volatile ProjectTypesFeed typesFeed;

	// metering metrics
	private final TimeCounter typesFeedCounter;
	// metering metrics
	private final TimeCounter typesFeedCopyCounter;
	
	private final LoadingCache<String, Optional<TypeResource>> typeCache;
	private LoadingCache<String, String> systemPropertiesCache;
	private final Set<CacheMonitor> monitors;

	private final LoadingCache<GenericAttrDefsKey, ImmutableList<String>> allGenericAttrDefs;
	/**
	 * Cache key for the generic attribute definition lists. Either part may be null, and null
	 * equals null.
	 */
	private static class GenericAttrDefsKey {
		final String sameAs;
		final String rdfType;
		
		GenericAttrDefsKey(String sameAs, String rdfType) {
			this.sameAs = sameAs;
			this.rdfType = rdfType;
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((rdfType == null) ? 0 : rdfType.hashCode());
			result = prime * result + ((sameAs == null) ? 0 : sameAs.hashCode());
			return result;
		}		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			GenericAttrDefsKey other = (GenericAttrDefsKey) obj;
			if (rdfType == null) {
				if (other.rdfType != null)
					return false;
			} else if (!rdfType.equals(other.rdfType))
				return false;
			if (sameAs == null) {
				if (other.sameAs != null)
					return false;
			} else if (!sameAs.equals(other.sameAs))
				return false;
			return true;
		}		
	}
	
	private Long lastModified = 0L;
	
	private final IModelItemHandleToUriConverter uriConverter;
	
	/**
	 * A convenience constructor. Use {@link #copy} to clone.
	 */
	public ProjectTypeSystem(String componentUri, String globalConfigUrl, String configurationUrl){ 
		this(componentUri, globalConfigUrl, configurationUrl, null, null);
	}
		
	/**
	 * If either global/local are not <code>null</code>, then the retrieved Resource's URIs
	 * must have their corresponding query parameters set.
	 */
	private ProjectTypeSystem(String componentUri, String globalConfigUrl, String configurationUrl,
						   Map<? extends String, ? extends Optional<TypeResource>> initialTypes,
						   ProjectTypesFeed typesFeed) {
		PerfLog perf = PerfLog.getInstanceForLogger(log, "ProjectTypeSystem ctor", componentUri);
		
		
		// A project URI handed in as the component is detected by looking it up as a project area.
		// In that case the component is taken from the local configuration, and without one the
		// constructor fails, because a project may hold more than one component.
		if ( componentUri != null && componentUri.length() > 0) { // NB: if null it can be mean they just want a VVC type system	
			if (isValidJtsProject(componentUri)){
				if (configurationUrl == null) {
					String msg = "Component Feature is enabled but a Project URI was submitted as the component URI. Could not safely" +
							" compute the Component URI for the Type System as no local configuration was supplied and there may be >1 Component" +
							" associated with the Project.. ";
					throw new RuntimeException(msg);
				}
				
				this.componentUri = configurationCacheService.getComponent(configurationUrl);
				String msg = "Component Feature is enabled but a Project URI was submitted as the component URI." +
						" The Component URI was computed from the submitted Local Configuration <%s>. ";
				msg = String.format(msg, configurationUrl);
				log.debug(msg);
				
				this.projectUri = componentUri;
			} else {			
				this.componentUri = componentUri;
				this.projectUri = configurationCacheService.getAssociatedContext(componentUri);
			}
		} else {
			this.componentUri = null;			
			this.projectUri = null;
		}
		
		// Empty configuration strings are stored as null, so the rest of the class only ever tests
		// for null.
		this.globalConfigUrl = Strings.emptyToNull(globalConfigUrl);
		this.configurationUrl = Strings.emptyToNull(configurationUrl);
		
		this.serviceProvider = Activator.getInstance();
		ptsp = (IProjectTypeSystemProvider) serviceProvider.getService(IProjectTypeSystemProvider.class);
		
		// last modified
		setLastModified(ptsp.getRememberedLastModified(this.componentUri, configurationUrl, globalConfigUrl));
		
		// create the counters
		typesFeedCounter = (TimeCounter) (Object) counterService.createCounter("coreServices", TimeCounter.class, "typesFeed", "localReference", null, ICounter.Unit.Time);
		typesFeedCopyCounter = (TimeCounter) (Object) counterService.createCounter("coreServices", TimeCounter.class, "typesFeed", "deepCopy", null, ICounter.Unit.Time);
		
		// create all the caches, and register
		String name = getCacheName();
		
		monitors = new HashSet<CacheMonitor>(3);
		
		this.systemPropertiesCache = CacheBuilder.newBuilder()
														  .recordStats()
														  .build(buildSystemPropertiesCacheLoader());
		monitors.add(RRSConcurrency.registerLoadingCache(systemPropertiesCache, "Type System (system properties): "+name));
		
		this.typeCache = CacheBuilder.newBuilder()
				.recordStats()
				.build(getCacheLoader());
		monitors.add(RRSConcurrency.registerLoadingCache(typeCache, "Type System: "+name));

		this.allGenericAttrDefs = CacheBuilder.newBuilder()
				.recordStats()
				.build(allGenericAttrDefsLoader());
		monitors.add(RRSConcurrency.registerLoadingCache(allGenericAttrDefs, "Type System (generic attrdefs): "+name));

		// populate the cache if supplied
		if (initialTypes != null) {
			typeCache.putAll(initialTypes);
		}

		// if we were supplied with a current feed, make a copy
		// of the feed and use its copy.
		if (typesFeed != null) {
			// The feed given by copy() is copied again here, with a model helper bound to this
			// instance's own type cache.
			this.typesFeed = typesFeed.copy(getTypeModelHelper());
		}
		
		this.typeQueryService = (ITypeQueryService) ServiceManager.getService(this, ITypeQueryService.class);
		this.uriConverter = (IModelItemHandleToUriConverter) ServiceManager.getService(this, IModelItemHandleToUriConverter.class);
		
		perf.endTiming();
	}

	/**
	 * Returned string that can be used to log information while managing the cache 
	 * @return
	 */
	private String getCacheName()
	{
		String name = "";
		if(projectUri != null) 
		{
			name = "p" + URIUtil.parse(projectUri).toPath().lastSegment();
		}
			
		if(globalConfigUrl != null) 
		{
			name += " g" + URIUtil.parse(globalConfigUrl).toPath().lastSegment();
		}
				
		if(configurationUrl != null) 
		{
			name += " l" + URIUtil.parse(configurationUrl).toPath().lastSegment();
		}
			
		return name;
	}
	
	@Override
	public void unregisterCaches()
	{
		for(CacheMonitor c : monitors)
		{
			c.unregister();
		}		
		monitors.clear();
	}
	
	/**
	 * Return a new <code>ProjectTypeSystem</code> populated with a deep-copy of the current cache
	 * contents.
	 * 
	 * @param newConfigurationUrl The new local configuration context for the new PTS instance.
	 * @param newGlobalConfigUrl The new global configuration context for the new PTS instance.
	 * @return
	 */
	@Override
	public ProjectTypeSystem copy(String newConfigurationUrl, String newGlobalConfigUrl) {
		// Present entries are deep-copied so the two instances never share a TypeResource; absent
		// entries are kept as absent, so misses stay cached too.
		Map<String, Optional<TypeResource>> typeCacheMap = typeCache.asMap();
		Map<String, Optional<TypeResource>> newTypeMap = new HashMap<String, Optional<TypeResource>>();

		Iterator<String> it = typeCacheMap.keySet().iterator();
		while(it.hasNext()) {
			String thisKey = it.next();
			Optional<TypeResource> thisType = typeCacheMap.get(thisKey);
			if(thisType.isPresent()) {
				newTypeMap.put(thisKey, Optional.of(thisType.get().copy()));
			}
			else {
				newTypeMap.put(thisKey, Optional.<TypeResource>absent());
			}
		}
 
		// The component of this instance is passed on, so the copy skips project resolution; only
		// the configurations change.
		String typeSystemContextKey = componentUri;
		// The feed is read through the deep-copy counter, which may build it first if it is not
		// current.
		return new ProjectTypeSystem(typeSystemContextKey, newGlobalConfigUrl, newConfigurationUrl, newTypeMap, internalGetTypeFeed(typesFeedCopyCounter));
	}
	
	
	@Override
	public List<String> getRDFUris() {
		List<String> rdfURIs = new ArrayList<String>();
		Map<String, Optional<TypeResource>> typeCacheMap = typeCache.asMap();
		for(Map.Entry<String, Optional<TypeResource>> entry : typeCacheMap.entrySet()) {
			Optional<TypeResource> optEntry = entry.getValue();
			if(optEntry.isPresent() && optEntry.get().getType() != null && !Strings.isNullOrEmpty(optEntry.get().getType().getSameAs())) {
				rdfURIs.add(optEntry.get().getType().getSameAs());
			}
		}
		return rdfURIs;
	}

	private CacheLoader<GenericAttrDefsKey, ImmutableList<String>> allGenericAttrDefsLoader() {
		return new CacheLoader<GenericAttrDefsKey, ImmutableList<String>>() {
			@Override
			public ImmutableList<String> load(final GenericAttrDefsKey key) throws Exception {
				final String sameAsURI = key.sameAs;
				final String resourceType = key.rdfType;
				final List<String> adefs = new ArrayList<String>(20);
				
				transformTypes(new Function<TypeIdentifier, List<String>>() {
					@Override
					public List<String> apply(TypeIdentifier type) {
						if (sameAsURI.equals(type.getSameAs())) {
							adefs.add(type.getUrl());
						}
						return adefs;
					}
				}, resourceType, WorkflowTypeCache.isWorkflowUrl(sameAsURI) || sameAsURI.startsWith(XmlNamespaces.RMWorkflow.getURL()));
				return ImmutableList.copyOf(adefs);
			}
		};
	}

	private CacheLoader<String, Optional<TypeResource>> getCacheLoader()
	{
		return new TypeCacheLoader06(serviceProvider, configurationUrl, globalConfigUrl, typesUriToOwnerComponentMap);
	}

	/**
	 * 
	 * @param attributeUrl The attribute URI to be checked
	 * @return Whether the attribute is a system attribute type or not
	 */
	@Override
	public boolean isSystemAttribute(String attributeUrl) {
		boolean isSystemAttribute = false;
		
		AttributeDefinition attrDef = getAttributeDefinition(attributeUrl);

		if(attrDef == null) return false;  // it's not even an attribute so it can't be a system attribute type
		String sameAsObjectUri = attrDef.getSameAs();
		
		if (sameAsObjectUri != null
			&&
			(
				JfsIndexProperties.isWellKnownJfsIndexProperty(sameAsObjectUri)
				||
				sameAsObjectUri.equals("http://purl.org/dc/terms/identifier")			
			)
		   ) {
			isSystemAttribute = true;
		}
		
		return isSystemAttribute;
	}
	
	/**
	 * @return a map of all system attributes with their name as the key and the URL as the value for each attribute
	 */
	@Override
	public Map<String, String> getSystemAttributes() {
		try {
			return systemPropertiesCache.getAll(WELL_KNOWN_SYSTEM_PROPERTIES);
		} catch (ExecutionException ee) {
			throw new RuntimeException(ee.getCause());
		}
	}
	
	/**
	 * 
	 * @param url The attribute URI to be checked
	 * @return Whether the attribute is a jfs indexed attribute or not
	 */
	@Override
	public boolean isJfsIndexProperty(String url) {
		boolean isJfsIndexProperty = false;
		
		AttributeDefinition attrDef = getAttributeDefinition(url);
		
		if(attrDef == null) return false;  // it's not even an attribute so it can't be a jfs attribute
		String sameAsObjectUri = attrDef.getSameAs();
		
		if(sameAsObjectUri != null && JfsIndexProperties.isWellKnownJfsIndexProperty(sameAsObjectUri)){
			isJfsIndexProperty = true;
		}
		return isJfsIndexProperty;
	}	
	
	/**
	 * 
	 * @return The set of known jfs indexed attribute URIs
	 */
	@Override
	public Set<String> getWellKnownJfsIndexProperties() {
		return JfsIndexProperties.WELL_KNOWN_JFS_INDEX_PROPERTIES;
	}	
	
	/**
	 * 
	 * @param typeUri
	 * @return whether the type could be retrieved
	 */
	@Override
	public boolean containsType(String typeUri) {
		if(getType(typeUri) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return The URI for the project to which the type system belongs
	 */
	@Override
	public String getProjectUrl() {
		return projectUri;
	}
	
	/**
	 * <b>Users are responsible for managing concurrency.</b>
	 * 
	 * @return up-to-date project type instances
	 */
	@Override
	public ProjectTypesFeed getTypesFeed() {
		return internalGetTypeFeed(typesFeedCounter);
	}
	
	@SneakyThrows
	private ProjectTypesFeed internalGetTypeFeed(TimeCounter timeCounter) {
		ProjectTypesFeed feed;
		
		try {
			try (TimeCounter.Run counter = timeCounter.start()) {
				// Double-checked read: the volatile feed is tested once without the lock and again
				// under PROJ_TYPEFEED_LOCK, so only one thread rebuilds it while the others wait
				// and then reuse it.
				if(isTypesFeedCurrent()) {
					StringBuilder b = new StringBuilder();
					feed = getLocalFeed(b);
				} else {
					synchronized (PROJ_TYPEFEED_LOCK) {
						if (isTypesFeedCurrent()) {
							// ok, we can still use the cached/local feed
							StringBuilder b = new StringBuilder();
							feed = getLocalFeed(b);
						} else {
							log.debug("Types feed out of date. Querying to populate type feed for component " + componentUri);
							feed = populateTypesFeed();
						}
					}
				}
			}
		} catch (RuntimeException e) {
			log.error("Exception detected: Type System State:\n" + toString() , e);
			throw e;
		} catch (TeamRepositoryException e) {
			throw new RuntimeException(e);
		}
		
		return feed;
	}

	/**
	 * The feed can be reset between the check and the read, so a null read is rechecked under the
	 * lock and rebuilt if still null. The builder gets "populate", "current" or "current (under
	 * lock)" as a note of which path was taken.
	 */
	private ProjectTypesFeed getLocalFeed(StringBuilder comment) throws TeamRepositoryException {
		ProjectTypesFeed local = typesFeed;

		// second round
		if(local == null) {
			synchronized (PROJ_TYPEFEED_LOCK) {
				if(typesFeed == null) {
					log.debug("Types feed reset. Querying to populate type feed for component " + componentUri);
					local = populateTypesFeed();
					comment.append("populate");
				} else {
					local = typesFeed;
					comment.append("current (under lock)");
				}
			}
		} else {
			comment.append("current");
		}
		
		return local;
	}


	/**
	 * Building and publishing happen under the same lock that invalidation takes, so an
	 * invalidation cannot slip in between the query and the assignment.
	 */
	private ProjectTypesFeed populateTypesFeed() throws TeamRepositoryException {
		synchronized (PROJ_TYPEFEED_LOCK) {
			// populate the feed from JFS
			typesFeed = getAggregateTypesFeedFromJfs();
			return typesFeed;
		}
	}
	
	/**
	 * 
	 * @param typeUri
	 * @return The BaseType resource (dynamically populated either from JFS or from the internal TypeResource cache).
	 * Null if the type could not be retrieved
	 */
	@Override
	public BaseType getType(String typeUri) {
		if(typeUri == null) return null;
		
		// Workflow URLs are served from the workflow type cache and never go through the type
		// cache.
		if (WorkflowTypeCache.isWorkflowUrl(typeUri)) {
			return WorkflowTypeCache.getInstance().getWorkflowType(projectUri, typeUri);
		}
		
		try {
			// A URI whose last segment is EMPTY_TYPE_PLACEHOLDER always resolves to null without
			// being loaded.
			if("EMPTY_TYPE_PLACEHOLDER".equals(ConverterUtils.getLastSegmentFromUri(typeUri).orNull()))
				return null;
			
			Optional<TypeResource> typeResource = typeCache.get(typeUri);
			// Misses are cached as absent, so asking again for an unknown type does not reload it.
			return typeResource.isPresent() ? typeResource.get().type : null;
		} catch (ExecutionException ee) {
			log.error("getTypeResource", ee);
			throw new RuntimeException(ee.getCause());
		}
	}
	
	/**
	 * This method will return the Jena Resource for the BaseType resource object
	 *
	 * @param typeUri
	 * @return The Jena Resource (dynamically populated either from JFS or from the internal TypeResource cache).
	 * Null if the type could not be retrieved
	 */
	@Override
	public Resource getTypeResource(String typeUri) 
	{
		if(typeUri == null) return null;
		
		if (WorkflowTypeCache.isWorkflowUrl(typeUri)) {
			BaseType workflowType = WorkflowTypeCache.getInstance().getWorkflowType(projectUri, typeUri);
			return workflowType == null ? null : workflowType.getModel().getResource(typeUri);
		}
		
		try {
			Optional<TypeResource> typeResource = typeCache.get(typeUri);
			
			if(!typeResource.isPresent()) {
				return null;
			}
			Model typeModel = typeResource.get().type.getModel();
			// The default format of an object type is renamed to its well-known artifact format
			// URI before the resource is handed out.
			setObjectTypeDefaultFormat(typeModel);
			return typeModel.getResource(typeUri);
			
		} catch (ExecutionException ee) {
			log.error("getTypeResource", ee);
			throw new RuntimeException(ee.getCause());
		}
	}
	
	void invalidateType(String typeUri, IProjectTypeSystemProvider.TypeSystemInvalidation invalidation) {
		typeCache.invalidate(typeUri);
		// Any generic attribute definition list may contain the changed type, so all of them are
		// dropped.
		allGenericAttrDefs.invalidateAll(); //no way to be sure what's here
		invalidateTypeCacheFeed(typeUri, invalidation);
		
		// propagate the invalidation to the type systems of all change sets of the local configuration
		if(configurationUrl != null) {
			List<String> changeSets = ((IConfigurationCacheService) serviceProvider.getService(IConfigurationCacheService.class)).getAllChangeSets(this.configurationUrl, false);
			
			IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
			for (String changeSet: changeSets) {
				typeSystemProvider.invalidateTypeSystemsForType(changeSet, typeUri, Optional.of(invalidation));
			}
			
			return;
		}
	}

	/**
	 * This method returns the internal representation (within the TypeResource) of an 
	 * Attribute Definition resource.
	 */
	@Override
	public AttributeDefinition getAttributeDefinition(String typeUri) {
		BaseType type = getType(typeUri);
		return type instanceof AttributeDefinition ? (AttributeDefinition) type : null;
	}
	
	/**
	 * This method returns the internal representation (within the TypeResource) of an 
	 * Object Type resource.
	 */
	@Override
	public ObjectType getObjectType(String typeUri) {
		BaseType type = getType(typeUri);
		return type instanceof ObjectType ? (ObjectType) type : null;
	}
	
	/**
	 * This method returns the internal representation (within the TypeResource) of an 
	 * Attribute Type resource.
	 */
	@Override
	public AttributeType getAttributeType(String typeUri) {
		BaseType type = getType(typeUri);
		return type instanceof AttributeType ? (AttributeType) type : null;
	}
	
	/**
	 * This method returns the internal representation (within the TypeResource) of an 
	 * Link Type resource.
	 */
	@Override
	public LinkType getLinkType(String typeUri) {
		BaseType type = getType(typeUri);
		return type instanceof LinkType ? (LinkType) type : null;
	}
	
	/**
	 * This method will simply return an attribute type resource for an argumented URI 
	 * to a well-known type resource that exists in a particular RRM project/configuration
	 * context.
	 *
	 * For example, if you were getting the attribute resource for JazzResourceArea
	 * that exists within some project/configuration, then the BaseType would be 
	 * an AttributeType for the JazzResourceArea with all of its meta-data (such as title,
	 * description, isEnumation, attribute type, dateTime format, etc.)
	 * 
	 * Note!  If you ever need the owl:sameAs URI that the AttributeType represents, you can query
	 * the BaseType (what is returned from this method) to get this meta-data, as in the following
	 * example:
	 * 
	 * 1. BaseType returned = pts.getTypeSystemResourceByWellKnownUri(RRMType.WellKnownAttributeType.JazzResourceArea.getResource().getURI());
     * 2. String owlSameAsUri = returned.getSameAs()	
	 * 
	 * @return BaseType - representing the retrieved well-known Jazz RM type for this project/configuration context, or null.
	 */
	@Override
	public BaseType getTypeSystemResourceByWellKnownUri(String uri) {
		// if the well known types of the component can't be found, clear them
		// and try once more to build them
		
		String componentToUse = computeComponentToUseForWellKnownTypeCache();
		
		Map<String, BaseType> wellKnownTypesForProject = WellKnownTypesCache.getInstance().getWellKnownTypes(componentToUse);
		
		// An empty or missing well-known map for the component is cleared and built once more; if
		// that second try gives null, the result is null.
		if(wellKnownTypesForProject == null || wellKnownTypesForProject.size() == 0)
		{
			if(log.isWarnEnabled())
			{
				log.warn("Could not retrieve the well known Types map for component <" 
						+ componentToUse + ">, attempting rebuild of well known types for the component.");
			}
			
			// Force a killing of the well known types -- they may not have actually been built
			WellKnownTypesCache.getInstance().clear(componentToUse);
			
			// now we get the well known types again, the map should be established now if not it's null
			wellKnownTypesForProject = WellKnownTypesCache.getInstance().getWellKnownTypes(componentToUse);
			
			// if we still can't get the map, we can't find the type and hence return null
			if(wellKnownTypesForProject == null)
			{
				if(log.isWarnEnabled())
				{
					log.warn("Could not retrieve on second attempt the well known Types map for component <" 
							+ componentToUse + ">, attempting rebuild of well known types for the component.");
				}
				
				return null;
			}
		}
		
		BaseType type = wellKnownTypesForProject.get(uri);

		// A missing type is logged as an error only when the URI is itself a well-known URI.
		if(type == null && log.isErrorEnabled() && RRMType.isUriOfWellKnownType(uri))
		{
			log.error("Could not retrieve well-known type from well-known URI." 
					+ "  Component: <" + componentToUse + "> URI: <" + uri + ">");

			if(log.isDebugEnabled())
			{
				for(String wellKnownURI : wellKnownTypesForProject.keySet())
				{
					String msg = "getTypeSystemResourceByWellKnownUri() well known type uri does contain <%s>";
					log.debug(String.format(msg , wellKnownURI));
				}			
			}
		}		
		
		return type;
	}
	
	/**
	 * The component is chosen in this order: the instance's component, then the component of the
	 * local configuration, then the component of the first local configuration of the global
	 * configuration. Otherwise it is null.
	 */
	private String computeComponentToUseForWellKnownTypeCache() {
		String componentToUse = null;
		
		// if they passed me a component, use it
		if(componentUri != null) {
			componentToUse = componentUri;
		} else if ((componentUri == null) && (configurationUrl != null)){
			IConfigurationCacheService ccs = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
			componentToUse = ccs.getComponent(configurationUrl);
		} else if ((componentUri == null) && (globalConfigUrl != null)){
			// pick the first Local Configuration associated with the Global Configuration and use that Component value
			IConfigurationCacheService ccs = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
			IGlobalConfigurationService gc = (IGlobalConfigurationService) Activator.getInstance().getService(IGlobalConfigurationService.class);						
			GlobalConfigurationParams gcp = new GlobalConfigurationParams();
			gcp.setGlobalConfigurationUri(this.globalConfigUrl);
			Optional<List<String>> lcOpts = gc.getLocalConfigURIsForGC(gcp);
						
			if (lcOpts.isPresent()) {
				for (String lcUri : lcOpts.get()) {
					componentToUse = ccs.getComponent(lcUri);
					break;
				}				
			}
			else {
				componentToUse = null; //force it
			}	
		}		
		return componentToUse;
	}
		
	@Override
	public AttributeType getAttributeTypeFromAttributeDefinitionRange(String attributeDefinitionUrl) {
		String attrDefRange = getRangeResource(attributeDefinitionUrl);
		return getAttributeType(attrDefRange);
	}

	/**
	 * @param attributeDefinitionUrl
	 * @return true if the attributeDefinitionUrl has a range resource
	 */
	@Override
	public boolean attributeDefinitionHasRangeResource(String attributeDefinitionUrl) {
		boolean hasRange = false;
		AttributeDefinition attrDef = getAttributeDefinition(attributeDefinitionUrl);
		if (attrDef != null && attrDef.getRange() != null) {
			hasRange = true;
		}
		return hasRange;
	}

	/**
	 * @param attributeDefinitionUrl
	 * @return return the range resource string associated with the attributeDefinitionUrl, assuming
	 * it even has a range resource (an AttributeType abstracted resource string). Null otherwise.
	 */
	private String getRangeResource(String attributeDefinitionUrl) {
		AttributeDefinition attrDef = getAttributeDefinition(attributeDefinitionUrl);
		if(attrDef != null) {
			return attrDef.getRange();
		}
		return null;
	}

	/**
	 * @param attributeType (a WellKnownAttributeType, as an attribute JFS Types Schema (meta-schema) but living in the project's local RRM Store)
	 * @return the AttributeType (application-context-specific) internal resource for the WellKnownAttributeType.
	 */
	@Override
	public AttributeType getWellKnownAttributeType(RRMType.WellKnownAttributeType attributeType) {
		String wellKnownUri = attributeType.getResource().getURI();
		BaseType projectScopedAttrType = getTypeSystemResourceByWellKnownUri(wellKnownUri);
		if(projectScopedAttrType instanceof AttributeType) {
			return (AttributeType)projectScopedAttrType;
		} else{
			throw new RuntimeException("Unexpected type for well-known attribute " + wellKnownUri);
		}
	}
	
	/**
	 * @param attributeDef (JFS Types Schema (meta-schema) but living in the project's local RRM Store)
	 * @return the AttributeDefinition (application-context-specific) internal resource for the WellKnownAttributeDefinition
	 */
	@Override
	public AttributeDefinition getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition attributeDef) {
		Preconditions.checkNotNull(attributeDef, "attributeDef can not be null");
		String wellKnownUri = attributeDef.getResource().getURI();
		
		BaseType projectScopedAttrDef = Preconditions.checkNotNull(getTypeSystemResourceByWellKnownUri(wellKnownUri), "Could not find project specific Resource for well-known attribute definition: "+attributeDef);
		if(projectScopedAttrDef instanceof AttributeDefinition) {
			return (AttributeDefinition)projectScopedAttrDef;
		}else{
			throw new RuntimeException("Unexpected type for well-known attribute " + wellKnownUri);
		}
	}
	
	@Override
	public RRMType.WellKnownAttributeType getWellKnownAttributeType(AttributeType attributeType) {
		RRMType.WellKnownAttributeType wellKnownAttributeType = null;
		if(attributeType.getSameAs() != null) {
			String sameAsUrl = attributeType.getSameAs();
			wellKnownAttributeType = RRMType.WellKnownAttributeType.findWellKnownAttributeType(sameAsUrl);
		}
		
		return wellKnownAttributeType;
	}
	
	/**
	 * Optimized version of the getWellKnownAttributeDefinition call that takes the AttributeDefinition as an argument.
	 */
	@Override
	public RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(AttributeDefinition attributeDefinition) {
		if(attributeDefinition == null) {
			return null;
		}
		
		String sameAsUrl = attributeDefinition.getSameAs();
		RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
		
		if (sameAsUrl != null) {
			wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(sameAsUrl);
		}
		
		return wellKnownAttributeDefinition;
	}
	
	/**
	 * @param attributeDefinitionUrl
	 * @return the WellKownAttributeDefinitionEnum for the argumented attributeDefinitionUrl, returns null if the attribute definition couldn't be found in the 
	 * local project/global configuration for current type generation.
	 */
	@Override
	public RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(String attributeDefinitionUrl) {
		AttributeDefinition attributeDefinition = getAttributeDefinition(attributeDefinitionUrl);
		if(attributeDefinition == null) {  // may have not yet been created in the JFS local project space so this is ok (time to create it!)
			return null;
		}
		return getWellKnownAttributeDefinition(attributeDefinition);
	}
	
	/**
	 * @param linkTypeUrl
	 * @return the WellKownLinkTypeEnum for the argumented linkType (linkType URL), returns null if linkType couldn't be found in the 
	 * local project/global configuration for current type generation, or if it's not a well-known type.
	 */
	@Override
	public RRMType.WellKnownLinkType getWellKnownLinkType(String linkTypeUrl) {
		LinkType linkTypeResource = getLinkType(linkTypeUrl);
		if(linkTypeResource == null) {  // may have not yet been created in the JFS local project space so this is ok (time to create it!)
			return null;
		}
		
		String sameAsUrl = linkTypeResource.getSameAs();
		RRMType.WellKnownLinkType wellKnownLinkType = null;
		
		if (sameAsUrl != null) {
			wellKnownLinkType = RRMType.WellKnownLinkType.findWellKnownLinktType(sameAsUrl);
		}
		
		return wellKnownLinkType;
	}
	
	/**
	 * @param linkTypeUrl
	 * @return the OSLCLinkType for the argumented linyType (linkType URL), returns null if linkType couldn't be found in the 
	 * local project/global configuration for current type generation, or if it's not a well-known type.
	 */
	@Override
	public OSLCLinkType getOSLCLinkType(String linkTypeUrl) {

		LinkType linkTypeResource = getLinkType(linkTypeUrl);
		
		if(linkTypeResource == null) {  // may have not yet been created in the JFS local project space so this is ok (time to create it!)
			return null;
		}
		
		String sameAsUrl = linkTypeResource.getSameAs();
		OSLCLinkType oslcLinkType = null;
		
		if (sameAsUrl != null) {
			oslcLinkType = OSLCLinkType.findWellKnownType(sameAsUrl);
		}
		
		return oslcLinkType;
	}	
	
	/**
	 * @param artifactFormat
	 * @return The well-known artifact format AttributeType (list item) instance for the argumented RRM artifact format value (attribute value).
	 */
	@Override
	public String getWellKnownArtifactFormat(RRMType.ArtifactFormats artifactFormat) {
		
		AttributeType projectScopedFormatsType = (AttributeType) getTypeSystemResourceByWellKnownUri(RRMType.WellKnownAttributeType.ArtifactFormats.getResource().getURI());
		if(projectScopedFormatsType == null) {
			return null;
		}
		// A list item matches on its id or its title.
		for(ListItem listItem : projectScopedFormatsType.getListItems()) {
			if(artifactFormat.getName().equals(listItem.getId())) {
				return listItem.getUrl();
			}
			else if(artifactFormat.getName().equals(listItem.getTitle())) {
				return listItem.getUrl();
			}	
		}
		
		return null;

	}
	

	/**
	 * @param internalArtifactFormatURL, the argumented internal URL is the AttributeType ListItem internal URL as it exists within the project's RRM store.
	 * @return the ArtifactFormat enumeration instance index that corresponds to the ListItem represented by the argumented internalArtifactFormatURL. Null
	 * is returned if the internalArtifactFormatURL could not be found within the project/configuration resource context.
	 */
	@Override
	public RRMType.ArtifactFormats findWellKnownArtifactFormat(String internalArtifactFormatURL) {
		AttributeType artifactFormatsType = getWellKnownAttributeType(RRMType.WellKnownAttributeType.ArtifactFormats);
		if(artifactFormatsType != null) {
			List<ListItem> artifactFormats = artifactFormatsType.getListItems();
			for(ListItem artifactFormat : artifactFormats) {
				if(artifactFormat.getUrl().equals(internalArtifactFormatURL)) {
					// The format is found from the fragment of the matching list item URL.
					String fragment = URIUtil.parse(internalArtifactFormatURL).fragment;
					return RRMType.ArtifactFormats.findArtifactFormat(fragment);
				}
			}
		}
		return null;
	}

	@Override
	public String findAttributeDefinitionUriByTitle(String attributeDefinitionTitle, boolean caseSensitive){
		return findSingleTypeUriByTitleAndRdfType(attributeDefinitionTitle, RRMType.RmType.AttributeDefinition.getResource().getURI(), caseSensitive);
	}

	@Override
	public String findObjectTypeUriByTitle(String objectTypeTitle, boolean caseSensitive){
		return findSingleTypeUriByTitleAndRdfType(objectTypeTitle, RRMType.RmType.ObjectType.getResource().getURI(), caseSensitive);
	}

	@Override
	public String findAttributeTypeUriByTitle(String attributeDefinitionTitle, boolean caseSensitive){
		return findSingleTypeUriByTitleAndRdfType(attributeDefinitionTitle, RRMType.RmType.AttributeType.getResource().getURI(), caseSensitive);
	}

	@Override
	public String findLinkTypeUriByTitle(String linkTypeTitle, boolean caseSensitive){
		return findSingleTypeUriByTitleAndRdfType(linkTypeTitle, RRMType.RmType.LinkType.getResource().getURI(), caseSensitive);
	}

	@Override
	@SneakyThrows
	public List<String> findAllAttributeDefinitionUris() {

		if(RepositoryVersion.is06Aware()) {
			List<String> uris = new ArrayList<String>();
			
			// When the global configuration is used without a local configuration, the IConfiguration
			// for the query has to be computed by the composite service.
			if(this.globalConfigUrl != null && this.configurationUrl == null) {
				IRmCompositeService composite = (IRmCompositeService) ServiceManager.getService(this, IRmCompositeService.class);
				IModelItemHandleToUriConverter handleToUri = (IModelItemHandleToUriConverter) ServiceManager.getService(this, IModelItemHandleToUriConverter.class);
				Optional<IConfiguration> configuration = composite.getConfigurationForQuery(null, this.globalConfigUrl, null, true);
				
				try(IModelDataQueryResult<ITypeQueryService.AttributeDefinitionData> queryResult =  typeQueryService.getAllAttributeDefinitions(configuration.get())) {
					while(queryResult.hasNext()) {
						ITypeQueryService.AttributeDefinitionData result = queryResult.next();
						
						if(result != null) {
							String url = handleToUri.getFrontingUri(result.itemHandle);
							uris.add(url);
						}						
					}
				}

				return uris;
			}
			else { // a local configuration URL is set
				try(IModelItemQueryResult<IModelItemHandle> queryResult = typeQueryService.getAttributeDefinitions(
						ProjectAreaService.getProjectAreaHandleFromUri(this.projectUri), 
						Jaf06Util.getConfigurationByUri(this.configurationUrl).get())) {

					for(; queryResult.hasNext();) {
						IModelItemHandle itemHandle = queryResult.next();
						String typeUrl = uriConverter.getFrontingUri(itemHandle);
						uris.add(typeUrl);
					}

				}
				
				return uris;
			}

		}
		
		return findAllAttributeDefinitionUrisJAF();
	}
	
	private List<String> findAllAttributeDefinitionUrisJAF() 
	{
		String queryStr =
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>" + "\n"
				+ "PREFIX " + XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">" + "\n"
				+ "PREFIX " + XmlNamespaces.OSLC_Config.getPrefix() + ": <" + XmlNamespaces.OSLC_Config.getURL() + ">" + "\n"
				+"\n"
				+ "SELECT ?uri" + "\n"
				+ "WHERE { " + "\n"
				+ "  ?uri rdf:type <" + RRMType.RmType.AttributeDefinition.getResource().getURI() + "> ." + "\n"
				+ getProjectContextFilterSparql()
				+ "}";
		
		List<String> uris = new ArrayList<String>();
		
		QueryParams params = new QueryParams();
		params.setPreauthorizedUser();
		params.setProjectContext(this.getProjectUrl());
		params.setConfigurationUri(this.getConfiguration());
		params.setGlobalConfigurationUri(this.getGlobalConfiguration());
		
		params.setQuery(queryStr);
	
		// Do the SPARQL Query to find all Attribute Definitions
		QueryResults queryResults = QueryServiceUtil.querySparql(queryStr, new RestParams(), params, null, true, false);	
	
		if(queryResults == null) {
			return null;  // shouldn't ever happen right?
		}
		
		for(Result queryResult : queryResults.getResults()) {
			String uri = queryResult.getBindingByName("uri").getUri();
			uris.add(uri);
		}
		
		// add the workflow attribute definitions of the project, or of all projects associated with the global configuration
		if(projectUri == null && isExclusivelyGcBased()) {
			Set<String> associatedProjectUrls = getAssociatedProjectsForGC(getGlobalConfiguration());
			for(String projectUrl :  associatedProjectUrls)
			{
				uris.addAll(getWorkflowTypesForProject(projectUrl));
			}
		} else {
			uris.addAll(getWorkflowTypesForProject(this.projectUri));
		}
		
		return uris;
	}
	
	/**
	 * 
	 * @param attrDefTypeUri
	 * @return A list of uris for all object types using the attribute def uri
	 */
	@Override
	@SneakyThrows
	public List<String> findObjectTypesUsingAttributeDefinition(String attrDefTypeUri) {
		IConfiguration configuration = null;

		// The local configuration is used when there is one; otherwise the composite service must
		// compute a configuration, and failing that is an error.
		if (this.configurationUrl != null) {
			configuration = Jaf06Util.getConfigurationByUri(configurationUrl).get();
		}
		else {
			IRmCompositeService compositeQueryService = (IRmCompositeService) Activator.getInstance().getService(IRmCompositeService.class);
			Optional<IConfiguration> optionalConfiguration = compositeQueryService.getConfigurationForQuery(configurationUrl, globalConfigUrl, this.projectUri, false);	
			if (optionalConfiguration.isPresent()) {
				 configuration = optionalConfiguration.get();
			}
			else {
				throw new RuntimeException("Could not compute IConfiguration. GC: " + globalConfigUrl + " LC: " + configurationUrl);
			}
		}
		
		Optional<IProcessAreaHandle> processAreaHandleOpt =  typeSystemProcessHandle();

		// Workflow attribute definitions are matched through their workflow id; all others are
		// matched through the UUID in the decorated URI.
		if(WorkflowTypeCache.isWorkflowAttrDefUrl(attrDefTypeUri)) {
			String workflowId = WorkflowTypeCache.getWorkflowIdFromWorkflowTypeUrl(attrDefTypeUri);
			
			try (IModelItemQueryResult<IModelItemHandle> queryResult = typeQueryService.getArtifactTypesUsingWorkflow(workflowId, processAreaHandleOpt, configuration);){
				List<String> uris = convertToUris(queryResult);  // creates local copy of string based URIs
				
				return uris;
			}
		}
		else {

			ITypeFactory typeFactory = (ITypeFactory) Activator.getInstance().getService(ITypeFactory.class);

			IAttributeDefinitionHandle attributeHandle = typeFactory.createAttributeDefinitionHandle(UriDecorator.getUuidFromDecoratedUri(attrDefTypeUri));
			
			try (IModelItemQueryResult<IModelItemHandle> queryResult = typeQueryService.getArtifactTypesUsingAttribute(attributeHandle, processAreaHandleOpt, configuration);){
				List<String> uris = convertToUris(queryResult);
				
				return uris;
			}
		}				
	}
	
	private List<String> convertToUris(IModelItemQueryResult<IModelItemHandle> queryResult) {
		List<String> uris = new ArrayList<String>();
		
		while(queryResult.hasNext()){
			IModelItemHandle itemHandle = queryResult.next();
			String typeUrl = uriConverter.getFrontingUri(itemHandle);
			uris.add(typeUrl);
		}
				
		return uris;
	}	
	
	public List<String> findObjectTypesUsingAttributeDefinitionJAF(String attrDefTypeUri) {
		String queryString = getQueryStringForAttributeDefinition(attrDefTypeUri);
		
		List<String> uris = new ArrayList<String>();
		
		QueryParams params = new QueryParams();
		params.setPreauthorizedUser();
		params.setQuery(queryString);
		params.setProjectContext(this.projectUri);
		params.setConfigurationUri(this.getConfiguration());
		
		// Do the SPARQL Query to find all Object Types that use an argumented AttributeDefinition.
		QueryResults queryResults = QueryServiceUtil.querySparql(queryString, new RestParams(), params, null, true, false);	
		
		if(queryResults == null) {
			return null;  // shouldn't ever happen right?
		}
		
		
		for(Result queryResult : queryResults.getResults()) {
			String uri = queryResult.getBindingByName("objType").getUri();
			uris.add(uri);
		}
		
		return uris;
	}	
	
	private String getQueryStringForAttributeDefinition(String attrDefTypeUri) {
		StringBuilder querySB = new StringBuilder();
		querySB.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		querySB.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		querySB.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		querySB.append("SELECT ?objType\n");
		querySB.append("  WHERE {\n");
		
		querySB.append("    VALUES ?resource { <");
		querySB.append(attrDefTypeUri);
		querySB.append("> } .\n");
		
		if (!WorkflowTypeCache.isWorkflowAttrDefUrl(attrDefTypeUri)) {
			querySB.append("    ?resource rdf:type rm:AttributeDefinition .\n");
		}
		querySB.append("    ?objType rm:hasAttribute ?resource .\n");
		querySB.append("}");				
		return querySB.toString();
	}

	/**
	 * 
	 * @param attrTypeUri
	 * @return A list of uris for all object types using the attrType as the value for a attribute definition range
	 * Return empty list if no attribute defs are found for the object type for the range
	 */	
	@Override
	@SneakyThrows
	public List<String> findObjectTypesUsingAttributeType(String attrTypeUri) {
		if (RepositoryVersion.is06Aware()) {
			List<String> attributes = new ArrayList<String>();
			
			// A workflow type maps to exactly one attribute definition URL, built from its project
			// and workflow id.
			if (WorkflowTypeCache.isWorkflowTypeUrl(attrTypeUri)) {
				String projectUrl = WorkflowTypeCache.getInstance().getProjectUrlFromWorkflowTypeUrl(attrTypeUri);
				String workflowId = WorkflowTypeCache.getWorkflowIdFromWorkflowTypeUrl(attrTypeUri);
				
				String attrDefUrl = WorkflowTypeCache.generateAttrDefUrl(projectUrl, workflowId);
				
				attributes.add(attrDefUrl);
			}
			else {
				ITypeFactory typeFactory = (ITypeFactory) Activator.getInstance().getService(ITypeFactory.class);
				
				IAttributeTypeHandle attributeTypeHandle = typeFactory.createAttributeTypeHandle(UUID.valueOf(URIUtil.parse(attrTypeUri).toLastSegment()));
				
				try (IModelItemQueryResult<IModelItemHandle> queryResult = typeQueryService.getAttributesOfType(attributeTypeHandle, ProjectAreaService.getProjectAreaHandleFromUri(this.projectUri), Jaf06Util.getConfigurationByUri(this.configurationUrl).get());){							
				
					while(queryResult.hasNext()){
						IModelItemHandle itemHandle = queryResult.next();
						String typeUrl = uriConverter.getFrontingUri(itemHandle);
						attributes.add(typeUrl);
					}
				}
			}
			List<String> matchingObjectTypes = findFeedObjectTypesUsingAttributes(attributes);
			
			return matchingObjectTypes;
		}
		
		return findObjectTypesUsingAttributeTypeJAF(attrTypeUri);
	}
	
	/**
	 * An object type is listed once when it has at least one of the given attributes. The type is
	 * expected to resolve, since getObjectType returning null would fail here.
	 */
	private List<String> findFeedObjectTypesUsingAttributes(List<String> attributes)
	{
		List<String> matchingObjectTypes = new ArrayList<String>();
		List<String> objectTypes = getTypesFeed().getTypeUrlsForRdfType(RRMType.ObjectType.getURI());
		
		objectTypeFor: for (String objectType : objectTypes) {
			ObjectType type = getObjectType(objectType);
			Set<String> hasAttributes = Sets.newHashSet(type.getHasAttributes());
			for (String attribute : attributes) {
				if (hasAttributes.contains(attribute)) {
					matchingObjectTypes.add(objectType);
					continue objectTypeFor;
				}
			}
		}
		
		return matchingObjectTypes;
	}
	
	private List<String> findObjectTypesUsingAttributeTypeJAF(String attrTypeUri) {
		String queryString;
		if (WorkflowTypeCache.isWorkflowTypeUrl(attrTypeUri)) {
			String projectUrl = WorkflowTypeCache.getInstance().getProjectUrlFromWorkflowTypeUrl(attrTypeUri);
			String workflowId = WorkflowTypeCache.getWorkflowIdFromWorkflowTypeUrl(attrTypeUri);
			
			String attrDefUrl = WorkflowTypeCache.generateAttrDefUrl(projectUrl, workflowId);
			
			queryString = getQueryStringForAttributeDefinition(attrDefUrl);
		}
		else {
			queryString = getQueryStringForAttributeType(attrTypeUri);
		}
		
		List<String> uris = new ArrayList<String>();
		
		QueryParams params = new QueryParams();
		params.setPreauthorizedUser();
		params.setQuery(queryString);
		params.setProjectContext(this.projectUri);
		params.setConfigurationUri(this.getConfiguration());
		
		// Do the SPARQL Query to find all Object Types that use an argumented AttributeDefinition.
		QueryResults queryResults = QueryServiceUtil.querySparql(queryString, new RestParams(), params, null, true, false); 	

		if(queryResults == null) {
			return null;
		}

		for(Result queryResult : queryResults.getResults()) {
			String uri = queryResult.getBindingByName("objType").getUri();
			uris.add(uri);
		}
		
		return uris;
	}	
	
	private String getQueryStringForAttributeType(String attrTypeUri) {
		StringBuilder querySB = new StringBuilder();
		querySB.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		querySB.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		querySB.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		querySB.append("SELECT ?objType\n");
		querySB.append("  WHERE {\n");
		querySB.append("    ?resource rdf:type rm:AttributeDefinition .\n");
		querySB.append("    ?resource rm:range <");
		querySB.append(attrTypeUri);
		querySB.append("> ." + "\n");
		querySB.append("    ?objType rm:hasAttribute ?resource .\n");
		querySB.append("}");

		return querySB.toString();
	}
	
	@Override
	@SneakyThrows
	public List<String> findAllObjectTypeUris() {
		if(RepositoryVersion.is06Aware()) {
			List<String> uris = new ArrayList<String>();
			
			try (IModelItemQueryResult<IModelItemHandle> queryResult = typeQueryService.getArtifactTypes(ProjectAreaService.getProjectAreaHandleFromUri(this.projectUri), Jaf06Util.getConfigurationByUri(this.configurationUrl).get());) {
			
				while(queryResult.hasNext()){
					IModelItemHandle itemHandle = queryResult.next();
					String typeUrl = uriConverter.getFrontingUri(itemHandle);
					uris.add(typeUrl);
				}
			}
			
			return uris;
		}
		return findAllObjectTypeUrisJAF();
	}
	
	private List<String> findAllObjectTypeUrisJAF() {
		String queryStr =
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>" + "\n"
				+ "PREFIX " + XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">" + "\n"
				+ "PREFIX " + XmlNamespaces.OSLC_Config.getPrefix() + ": <" + XmlNamespaces.OSLC_Config.getURL() + ">" + "\n"
				+"\n"
				+ "SELECT ?uri" + "\n"
				+ "WHERE { " + "\n"
				+ "  ?uri rdf:type <" + RRMType.RmType.ObjectType.getResource().getURI() + "> ." + "\n"
				+ "  ?uri " + XmlNamespaces.Jfs.getPrefix() + ":" + JFSFoundationVocabulary.resourceContext.getLocalName() + " <" + this.projectUri + "> ." + "\n"
				+"}";
		
		List<String> uris = new ArrayList<String>();
		
		QueryParams params = new QueryParams();
		params.setPreauthorizedUser();
		params.setProjectContext(this.getProjectUrl());
		params.setConfigurationUri(this.getConfiguration());
		
		params.setQuery(queryStr);

		// Do the SPARQL Query to find all Object Types
		QueryResults queryResults = QueryServiceUtil.querySparql(queryStr, new RestParams(), params, null, true, false);	

		if(queryResults == null) {
			return null;  // shouldn't ever happen right?
		}
		
		for(Result queryResult : queryResults.getResults()) {
			String uri = queryResult.getBindingByName("uri").getUri();
			uris.add(uri);
		}
		
		return uris;
	}
	
	@Override
	public Map<String, String> findAllTypes() {
		Map<String, String> uris;
		
		// A current feed is preferred over querying. Workflow types are always added afterwards,
		// with their sameAs values.
		if (this.isTypesFeedCurrent()) {
			uris = getAllTypesFromFeed();
		} else if(RepositoryVersion.is06Aware()) {
			uris = new HashMap<>();
			
			Optional<IProcessAreaHandle> processAreaHandleOpt =  typeSystemProcessHandle();
					
			Optional<IConfiguration> optionalIConfig = null;
			String configUri = configurationUrl != null ? configurationUrl : globalConfigUrl;
			
			if(configurationUrl == null && globalConfigUrl != null) {
				IRmCompositeService compositeQueryService = (IRmCompositeService) Activator.getInstance().getService(IRmCompositeService.class);	
				optionalIConfig = compositeQueryService.getConfigurationForQuery(configurationUrl, globalConfigUrl, projectUri, false);	
			} else {
				optionalIConfig = Jaf06Util.getConfigurationByUri(configUri);
			}
			
			Collection<Pair<IModelItemHandle, URI>> types = typeQueryService.getAllTypesAndSameAs(processAreaHandleOpt, optionalIConfig.get());

			for (Pair<IModelItemHandle, URI> e: types) {
				String typeUrl = uriConverter.getFrontingUri(e.getLeft());
				uris.put(typeUrl, UriUtil.stringOrNull(e.getRight()));
			}
		} else {
			uris = findAllTypesJAF();
		}

		if (uris != null) {
			String projectUriToUse = projectUri != null ? projectUri : computeProjectForTypeSystem();
			Map<String, BaseType> workflowsForProject = WorkflowTypeCache.getInstance().getWorkflowTypes(projectUriToUse);
		
			for (BaseType workflowAttrType : workflowsForProject.values()) {
				String sameAsValue = workflowAttrType.getSameAs();
				uris.put(workflowAttrType.getUrl(), sameAsValue);
			}
			
			return uris;
		}
		
		return uris;
	}

	private Optional<IProcessAreaHandle> typeSystemProcessHandle() {
		return projectUri != null ?
			Optional.of(ProjectAreaService.getProjectAreaHandleFromUri(projectUri)) : Optional.<IProcessAreaHandle>absent();
	}
	
	private Map<String, String> getAllTypesFromFeed() {
		Map<String, String> uris = new HashMap<String, String>();
		
		ProjectTypesFeed feed = getTypesFeed();
		List<String> typeUris = feed.getTypeUrlsForRdfType(RRMType.AttributeType.getURI(), RRMType.AttributeDefinition.getURI(),
															RRMType.ObjectType.getURI(), RRMType.LinkType.getURI());
		for (String typeUri: typeUris) {
			try {
				Optional<TypeResource> typeResource = typeCache.get(typeUri);	
				if (typeResource.isPresent()) {
					String sameAs = typeResource.get().type.getSameAs();
					uris.put(typeUri, sameAs);
				}			
			} catch (ExecutionException e) {
				throw new RuntimeException(e);
			}
		}
		
		return uris;
	}

	private Map<String, String> findAllTypesJAF() {
		String queryStr =
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>" + "\n"
				+ "PREFIX " + XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">" + "\n"
				+ "PREFIX " + XmlNamespaces.OWL.getPrefix() + ": <" + XmlNamespaces.OWL.getURL() + ">" + "\n"
				+ "PREFIX " + XmlNamespaces.OSLC_Config.getPrefix() + ": <" + XmlNamespaces.OSLC_Config.getURL() + ">" + "\n"
				+"\n"
				+ "SELECT ?uri ?sameAs" + "\n"
				+ "WHERE { " + "\n"
				+ "  VALUES ?type { <" + RRMType.RmType.AttributeType.getResource().getURI() + "> <" + RRMType.RmType.AttributeDefinition.getResource().getURI() + ">" + " <" + RRMType.RmType.ObjectType.getResource().getURI() + ">" + " <" + RRMType.RmType.LinkType.getResource().getURI() + "> } ." + "\n"
				+ "  ?uri rdf:type ?type ." + "\n"
				+ "  ?uri " + XmlNamespaces.Jfs.getPrefix() + ":" + JFSFoundationVocabulary.resourceContext.getLocalName() + " <" + this.projectUri + "> ." + "\n"
				+ "  OPTIONAL { ?uri owl:sameAs ?sameAs }" + " ." + "\n"
				+"}";
		
		QueryParams params = new QueryParams();
		params.setPreauthorizedUser();
		params.setProjectContext(this.getProjectUrl());
		params.setConfigurationUri(this.getConfiguration());
		
		params.setQuery(queryStr);

		// Do the SPARQL Query to find all types
		QueryResults queryResults = QueryServiceUtil.querySparql(queryStr, new RestParams(), params, null, true, false);	

		if(queryResults == null) {
			return null;  // shouldn't ever happen right?
		}
		
		Map<String, String> uris = new HashMap<>();
		for(Result queryResult : queryResults.getResults()) {
			String uri = queryResult.getBindingByName("uri").getUri();
			Binding sameAs = queryResult.getBindingByName("sameAs");
			// Types without owl:sameAs map to an empty string here, while in the 06 path they may
			// map to null.
			String sameAsValue =  sameAs == null ? "" : sameAs.getUri();
			uris.put(uri, sameAsValue);
		}
		
		return uris;
	}

	/**
	 * @param title
	 * @param rdfTypeUri
	 * @param caseSensitive
	 * @return The first type uri matching the title and rdf type, filtered by the case sensitivity flag, or null if a type could not be found. 
	 */
	private String findSingleTypeUriByTitleAndRdfType(String title, String rdfTypeUri, boolean caseSensitive) {
		List<String> uris = findTypeUrisByTitleAndRdfType(title, rdfTypeUri, caseSensitive, false);
		
		if(uris.isEmpty()) {
			return null;
		}
		return uris.get(0);
	}
	
	@Override
	public List<String> findTypeUrisByTitleAndRdfType(String title, String rdfTypeUri, boolean caseSensitive, boolean useRegEx){
		
		ProjectTypesFeed feed = getTypesFeed();
		List<String> typeUrls = feed.getTypeUrlsForRdfType(rdfTypeUri);
		List<String> matchigTypesUrls = Lists.newArrayList();
		
		for(String typeUrl : typeUrls){
			BaseType type = getType(typeUrl);
			
			if(type == null) continue;
			
			String typeTitle = type.getTitle();
			
			if(typeTitle == null) continue;
			
			// Both titles are lowercased when the match is not case sensitive. The title argument
			// is changed as well, so it stays lowercased for the rest of the loop. With useRegEx
			// the title is a pattern that must match the whole type title.
			if(!caseSensitive){
				typeTitle = typeTitle.toLowerCase();
				title = title.toLowerCase();
			}
			
			// the title may also be compared as a regular expression
			if (useRegEx && typeTitle.matches(title)) {
				matchigTypesUrls.add(type.getUrl());
			}
	
			if (!useRegEx && typeTitle.equals(title)) {
				matchigTypesUrls.add(type.getUrl());
			}
		}
		
		return matchigTypesUrls;
	}

	private ProjectTypesFeed getAggregateTypesFeedFromJfs() throws TeamRepositoryException {
		
		ProjectTypesFeed feed;
		
		if(!RepositoryVersion.is06Aware()) {
			List<String> typeUrls = collectProjectTypesFromHead_ComponentsEnabledJAF();

			feed = processBatchGetTypeResponsesForTypesFeed(typeUrls);
		}
		else {
			feed = buildTypeFeed06();
		}
		
		return feed;
	}
	
	@SneakyThrows
	private ProjectTypesFeed buildTypeFeed06() throws TeamRepositoryException {
		
		List<String> typeUris = Lists.newArrayList();
		Map<String,String> typeUrisWithComponent = null;
		
		// Three query shapes: a global configuration with no project and no local configuration, a
		// project with a local configuration, and a local configuration without a project. Any
		// other combination leaves the list empty, so the feed holds only well-known types.
		if(projectUri == null && configurationUrl == null && globalConfigUrl != null) {
			IRmCompositeService compositeQueryService = (IRmCompositeService) Activator.getInstance().getService(IRmCompositeService.class);
			Optional<IConfiguration> queryConfig = compositeQueryService.getConfigurationForQuery(null, globalConfigUrl, null, true);

			IModelItemHandleToUriConverter uriConverter = (IModelItemHandleToUriConverter) ServiceManager.getService(this, IModelItemHandleToUriConverter.class);
			Collection<Pair<IModelItemHandle, String>> componentPairs = typeQueryService.getAllTypesAndComponent(queryConfig.get());
			
        	IConfig config = (IConfig) serviceProvider.getService(IConfig.class);

			typeUrisWithComponent = new HashMap<String,String>();
			for (Pair<IModelItemHandle, String> pair: componentPairs) {
				String componentFragment = ComponentProjectUris.componentUriFromSlug(pair.getRight());	
				String componentUri = config.getRDMFrontSideURL() + componentFragment;
				
				String typeUri = uriConverter.getFrontingUri(pair.getLeft());	
				// Only types whose fronting URI lies under this server's front-side URL are kept.
				if (typeUri.startsWith(config.getRDMFrontSideURL())) {
					typeUrisWithComponent.put(typeUri, componentUri);
				}
			}			
		} else if (this.projectUri != null && this.configurationUrl != null) {
			try (IModelItemQueryResult<IModelItemHandle> queryResult = typeQueryService.getAllTypes(ProjectAreaService.getProjectAreaHandleFromUri(this.projectUri),
					Jaf06Util.getConfigurationByUri(this.configurationUrl).get());) {

				while(queryResult.hasNext()) {
					typeUris.add(uriConverter.getFrontingUri(queryResult.next()));
				}
			}
		} else if (this.projectUri == null && this.configurationUrl != null) {
			try (IModelItemQueryResult<IModelItemHandle> queryResult = typeQueryService.getAllTypes(null, Jaf06Util.getConfigurationByUri(this.configurationUrl).get());) {

				while(queryResult.hasNext()) {
					typeUris.add(uriConverter.getFrontingUri(queryResult.next()));

				}
			}
		}

		// Types found through a global configuration are recorded with their owning component
		// first, so that the type cache loader, which was handed this same map, can use it while
		// the batch load below runs. The map is cleared as soon as the feed is built.
		if (typeUrisWithComponent != null) {
			typesUriToOwnerComponentMap.putAll(typeUrisWithComponent);
			typeUris.addAll(typeUrisWithComponent.keySet());
		}
		
		// The well-known type resources are always added, so the feed holds them even when the
		// configuration query returns nothing.
		typeUris.addAll(TypeService.wellKnownTypeResources.keySet());
		
        ProjectTypesFeed projectTypesFeed = processBatchGetTypeResponsesForTypesFeed(typeUris);
        
        typesUriToOwnerComponentMap.clear();
        
        return projectTypesFeed;
	}
	
	private List<String> collectProjectTypesFromHead_ComponentsEnabledJAF() throws TeamRepositoryException
	{
		List<String> typeUrls = Lists.newArrayList();
		
		waitForIndexing();
		
		// Jazz Foundation Query
		RestParams restParams = new RestParams().setProjectContext(projectUri).setPreauthorizedUser();
		restParams.setConfigurationUri(this.configurationUrl);
		restParams.setGlobalConfigurationUri(globalConfigUrl);
		
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		queryBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		queryBuilder.append("PREFIX oslc_config: <http://open-services.net/ns/config#>\n");
		queryBuilder.append("SELECT ?resource\n"); 
		queryBuilder.append("WHERE {\n");
		queryBuilder.append("?resource dc:isPartOf <");
		queryBuilder.append(RRCConstants.Service.Types.getFrontingUrl());
		queryBuilder.append(">. \n"); 
		
		if(this.projectUri != null) {
			queryBuilder.append("?resource jfs:resourceContext <");
			queryBuilder.append(this.projectUri);
			queryBuilder.append(">. \n"); 
		}
		
		queryBuilder.append("?resource dc:title ?title .\n");
		queryBuilder.append("}"); 
    
		QueryParams qp = new QueryParams();
		qp.setPreauthorizedUser();
		qp.setProjectContext(this.projectUri);
		qp.setAutoPage(true);
		qp.setConfigurationUri(configurationUrl);
		qp.setGlobalConfigurationUri(globalConfigUrl);
		qp.setEnableQueryTimeout("false");
		qp.setQueryTimeout(-1);
		qp.setAutoPage(true);
		qp.setContentType(HttpContentTypes.SparqlUtf8.getMimeType());

		QueryResults queryResults = QueryServiceUtil.querySparql(queryBuilder.toString(), restParams, qp, null, true, false);
		
		List<Result> results = queryResults.getResults();

		for (Result result : results) {
			Binding uriBinding = result.getBindingByName("resource");
			if (uriBinding != null) {
				typeUrls.add(uriBinding.getUri());
			}
		}
		
		return typeUrls;
	}
	
	private String getLastModified() {
		if (componentUri == null) {
			return null;
		}
		
		return DateFormatterUtil.formatTimeXSD(new Timestamp(lastModified));
	}
	
	/**
	 * Only a timestamp newer than the one held is taken and remembered in the provider. Without a
	 * component, or with a null value, nothing happens; a string that does not parse as an XSD
	 * time raises a RuntimeException.
	 */
	@Override
	public void setLastModified(String newLastModified) {
		// only a newer timestamp replaces the remembered one
		if (componentUri == null || newLastModified == null) {
			return;
		}
		
		Timestamp lastModifiedDate = null;
		try	{
			lastModifiedDate = DateFormatterUtil.parseTimeXSD(newLastModified);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		Timestamp lastModDate = new Timestamp(lastModified);
		
		if (lastModDate.before(lastModifiedDate)) {
			lastModified = lastModifiedDate.getTime();
			ptsp.setRememberedLastModified(componentUri, configurationUrl, globalConfigUrl, newLastModified);
		}
	}
	
	/**
	 * In the JAF path the query must not run before the index has reached the last known
	 * modification, otherwise recently changed types could be missing from the feed.
	 */
	private void waitForIndexing() {
		if (componentUri == null) {
			return;
		}
		
		String lastModified = getLastModified();
		if (lastModified != null) {
			IIndexingHelper indexingHelper = (IIndexingHelper) Activator.getInstance().getService(IIndexingHelper.class);
			indexingHelper.waitForIndexing(lastModified);
		}
	}
	
	/**
	 * The URLs are sorted before loading so that the etag, a murmur3 hash over the per-type etags
	 * fed in this order, is the same for the same set of types whatever order the query returned
	 * them in. Absent types add nothing to the hash.
	 */
	private ProjectTypesFeed processBatchGetTypeResponsesForTypesFeed(List<String> typeUrls) {
		// sorted so that the generated etag doesn't depend on the order of the input
		List<String> sorted = Lists.newArrayList(typeUrls);
		Collections.sort(sorted);
		
		List<Optional<TypeResource>> resources = getTypeResources(sorted);
		Hasher hasher = Hashing.murmur3_32().newHasher();
		ConcurrentMap<String, List<String>> typeUrlsByRdfUri = Maps.newConcurrentMap();
		HashMap<String, Model> modelsByTypeUri = Maps.newHashMap();
		
		for(Optional<TypeResource> otype: resources) {

			if(!otype.isPresent())
				continue;
			
			TypeResource type = otype.get();
			Model typeModel = type.type.getModel();
			String typeEtag = type.etag;
			if (type.type instanceof ObjectType) {
				setObjectTypeDefaultFormat(typeModel);
			}
			modelsByTypeUri.put(type.type.getUrl(), typeModel);
			hasher.putString(typeEtag, Charsets.UTF_8);
			
			// The lists are wrapped as synchronized lists so that callers of the finished feed can
			// read and add to them from several threads.
			List<String> rdfTypeUrls = typeUrlsByRdfUri.get(type.type.getRdfType());
			if(rdfTypeUrls == null) {
				// be thread-safe
				rdfTypeUrls = Collections.synchronizedList(Lists.<String>newArrayList());
				typeUrlsByRdfUri.put(type.type.getRdfType(), rdfTypeUrls);
			}
			rdfTypeUrls.add(type.type.getUrl());
		}
		
		// add the workflow types to the models
		String projectUriToUse = computeProjectForTypeSystem();
		Map<String, BaseType> workflowsForProject = WorkflowTypeCache.getInstance().getWorkflowTypes(projectUriToUse);
	
		for(BaseType workflowAttrType: workflowsForProject.values()) {
			modelsByTypeUri.put(workflowAttrType.getUrl(), workflowAttrType.getModel());
		}
		
		String generatedEtag = hasher.hash().toString();
		return new ProjectTypesFeed(modelsByTypeUri, generatedEtag, typeUrlsByRdfUri, getTypeModelHelper());
	}
	
	private Function<String, Optional<Model>> getTypeModelHelper() {
		return new Function<String, Optional<Model>>() {
			@Override
			public Optional<Model> apply(String typeUri) {
				Optional<Model> model;
				try {
					Optional<TypeResource> optional = typeCache.get(typeUri);	
					if (optional.isPresent()) {
						Model typeModel = optional.get().type.getModel();	
						setObjectTypeDefaultFormat(typeModel);
						model = Optional.of(typeModel);
						log.debug("Type feed model request for " + typeUri);
					} else {
						model = Optional.absent(); 
					}
				} catch (ExecutionException e) {
					throw new RuntimeException(e);
				}
				return model;
			}			
		};
	}

	/**
	 * Rewrites the defaultFormat object of the first object type in the model to the well-known
	 * ArtifactFormats URI plus "#" plus the format. The model is changed in place. Formats whose
	 * last segment is not a known artifact format are left as they are.
	 */
	private void setObjectTypeDefaultFormat(Model objectTypeModel) {
		ResIterator rI = objectTypeModel.listResourcesWithProperty(RDF.type, RRMType.ObjectType);
		if (rI.hasNext()) {
			Resource typeResource = rI.nextResource();
			Statement defaultFormat = objectTypeModel.getProperty(typeResource, RRMType.defaultFormat);
			if (defaultFormat != null) {
				String format = defaultFormat.getResource().getURI();
				URIUtil.ParsedURI parsedUri = URIUtil.parse(format);
				format = parsedUri.toLastSegment();
				
				RRMType.ArtifactFormats artifactFormat = RRMType.ArtifactFormats.findArtifactFormat(format);
				if (artifactFormat == null) {
					return;
				}
				
				String defaultFormatUri = RRMType.WellKnownAttributeType.ArtifactFormats.getResource().getURI() + "#" + artifactFormat;
				ResourceUtils.renameResource(defaultFormat.getResource(), defaultFormatUri);
			}
		}
	}

	private String computeProjectForTypeSystem() {
		String projectUriToUse = null;
		
		// TODO: use accessor
		if(projectUri != null) {
			projectUriToUse = projectUri;
		} else {
			String componentToUse = computeComponentToUseForWellKnownTypeCache();
			IConfigurationCacheService ccs = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
			projectUriToUse = ccs.getAssociatedContext(componentToUse);
		}
		
		return projectUriToUse;
	}

	/**
	 * With neither a local nor a global configuration this returns an empty list, and the feed
	 * built from it holds no types.
	 */
	private List<Optional<TypeResource>> getTypeResources(List<String> uris) {
		// without a configuration context nothing is loaded
		if(configurationUrl == null && globalConfigUrl == null) {
			return Collections.emptyList();
		}
		
		try {
			final ImmutableMap<String, Optional<TypeResource>> all = typeCache.getAll(uris);
			// The returned list is a lazy view over the loaded map, in the same order as the input
			// URIs.
			return Lists.transform(uris, new Function<String, Optional<TypeResource>>() {
				@Override
				public Optional<TypeResource> apply(String input) {
					return all.get(input);
				}
			});
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * Invalidates the type in the types feed under the feed lock and bumps the last modified timestamp.
	 * 
	 * @param typeUri
	 * @param invalidation
	 */
	void invalidateTypeCacheFeed(String typeUri, IProjectTypeSystemProvider.TypeSystemInvalidation invalidation)  {
		// The feed is invalidated in place under the lock. Last modified is then bumped to now, so
		// the next JAF rebuild waits for indexing to catch up with this change.
		synchronized (PROJ_TYPEFEED_LOCK) {
			if (typesFeed != null) {
				typesFeed.invalidate(typeUri, invalidation);
				log.info("Type feed cache reset for component " + componentUri);
				log.debug("Type feed invalidated for type " + typeUri + ", invalidation due to " + invalidation);
			}
		}
		
		// bump last modified until next index 
		setLastModified(DateFormatterUtil.formatTimeXSD(new Timestamp(System.currentTimeMillis())));
	}
	
	private boolean isTypesFeedCurrent() {
		ProjectTypesFeed feed = typesFeed;
		if (feed == null) {
			log.debug("CRRRS4120I  Local project type feed not current for component " + componentUri);
			return false;
		}
		return true;
	}
	

	/**
	 * @param ofTypes Only supports object and artifact types.
	 * 
	 * @return
	 */
	@Override
	public Set<String> getObjectTypeAttributes(Collection<String> ofTypes) {
		if (ofTypes ==  null) {
			return Collections.emptySet();
		}
		
		Set<String> typeAttributes = Sets.newHashSet();
		for (String ofType: ofTypes) {
			typeAttributes.addAll(getAttributes(ofType));
		}
		
		return typeAttributes;
	}
	
	private Set<String> getAttributes(String ofType) {
		Set<String> attributes = new HashSet<String>();
		
		ObjectType objectType = getObjectType(ofType);
		if (objectType == null) {
			return attributes;
		}

		List<String> hasAttributes = objectType.getHasAttributes();
		attributes.addAll(hasAttributes);

		return attributes;
	}
	
	
	@Override 
	public String getMostWellKnownType(String typeUri) {
		
		// In some cases the type URL has a "#valueName" appended to it. This code needs to restore
		// well known types to only the type URL value for their lookup. Once the type has been determined
		// to be well known, then the suffix is added back in the end.
		UriValue uriValue = new UriValue(typeUri);
		// Any "#suffix" is removed for the lookup and put back after the URI has been mapped to
		// its well-known form.
		typeUri = uriValue.getWithoutSuffix();
		
		try {	
			
			// Only front URIs are mapped, trying an OSLC link type, then a well-known attribute
			// definition, then a well-known link type; any other URI is returned unchanged.
			if(Config.getInstance().isValidFrontUri(typeUri)) {
					
				OSLCLinkType oslcLinkType = getOSLCLinkType(typeUri);
				
				if (oslcLinkType != null ) {
					typeUri = oslcLinkType.getWellKnownURI();
				}
				else {
					RRMType.WellKnownAttributeDefinition wad = getWellKnownAttributeDefinition(typeUri);
					if (wad != null) {
						typeUri = wad.getResource().getURI();
					}
					else {
						RRMType.WellKnownLinkType wlt = getWellKnownLinkType(typeUri);
						if (wlt != null) {
							typeUri = wlt.getResource().getURI();
						}						
					}
				}	
			}
			
			// after determing the type is well known, restore the URI to it was originally formatted as
			String suffix = uriValue.getSuffix();
			return (suffix == null) ? typeUri : typeUri + "#" + suffix;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String findGenericTypeDefinitionBySameAs(String sameAsURI, String resourceType) {
		List<String> adefs = findAllGenericTypeDefinitionBySameAs(sameAsURI, resourceType);
		// A global configuration may legally hold several types with one owl:sameAs, so only in
		// the other contexts is more than one match treated as an error.
		if (adefs.size()>1 && !isExclusivelyGcBased()) { // a global configuration may contain several types with the same owl:sameAs
			throw new RuntimeException(String.format("Type system corrupt, found more than 1 type with identical owl:sameAs. [%s]", Joiner.on(',').join(adefs)));
		}
		
		return (String) Iterables.getFirst(adefs, null);
	}
	
	/**
	 * @param sameAsURI
	 * @param resourceType type of resource to search for or null for all types
	 * @return All the type definitions with the sameAsURI
	 */
	@Override
	public ImmutableList<String> findAllGenericTypeDefinitionBySameAs(String sameAsURI, String resourceType) {
		if (sameAsURI == null) {
			return ImmutableList.of();
		}
		
		try {
			return allGenericAttrDefs.get(new GenericAttrDefsKey(sameAsURI, resourceType));
		} catch (ExecutionException e) {
			throw new RuntimeException(e.getCause());
		}
	}
	
	/**
	 * Applies the transform to all types, and to the list items of enumerations
	 *  
	 * @param transform
	 * @param rdfType rdf type to test for - if null, all types are checked
	 * @param includeWorkflowTypes if true, workflow types are transformed too
	 * @return The result of the last transform call, or null if there was none
	 */
	@Override
	public <T extends Collection<String>> T transformTypes(Function<TypeIdentifier, T> transform, String rdfType, boolean includeWorkflowTypes) {

		// Returns the result of the last call. The transform is also applied to each list item of
		// enumeration attribute types, and to workflow types when asked and the rdf type is null
		// or attribute definition.
		ProjectTypesFeed feed = getTypesFeed();

		List<String> allTypeUrls = new ArrayList<String>();
		if (rdfType == null) {
			for (RRMType.RmType rmType: RRMType.RmType.values()) {
				List<String> rmTypeUrls = feed.getTypeUrlsForRdfType(rmType.getResource().getURI());
				allTypeUrls.addAll(rmTypeUrls);
			}
		} else {
			allTypeUrls = feed.getTypeUrlsForRdfType(rdfType);
		}

		//TODO: batch gettype so we can reuse the model if it's a copy
		T result = null;
		Iterator<String> iterator = allTypeUrls.iterator();
		while (iterator.hasNext()) {
			String typeUrl = iterator.next();
			BaseType type = getType(typeUrl);
			if (type == null) {
				continue;
			}
			
			result = transform.apply(type);
			if (type instanceof AttributeType) {
				AttributeType attributeType = (AttributeType) type;
				if (attributeType.isEnumeration())	{
					List<ListItem> enumEntries = attributeType.getListItems();
					for (ListItem listItem: enumEntries) {
						result = transform.apply(listItem);
					}
				}
			}
		}
		
		if(includeWorkflowTypes){
			String projectUriToUse = computeProjectForTypeSystem();
			if ((rdfType == null) || rdfType.equals(RRMType.RmType.AttributeDefinition.getResource().getURI())) {
				Map<String, BaseType> workflowTypes = WorkflowTypeCache.getInstance().getWorkflowTypes(projectUriToUse);
				for (BaseType workflowType : workflowTypes.values()) {
					result = transform.apply(workflowType);
				}
			}	
		}
		
		return result;
	}
	
	/**
	 * @param attUri the URI of a type, optionally with a fragment
	 * 
	 * @return the revisioned resource URL of the type, keeping the fragment of attUri, or null if the type could not be found
	 */
	@Override
	public String getRevisionedType(String attUri) {
		// The type is looked up without its fragment; any fragment of the input is put on the
		// revisioned URL.
		URIUtil.ParsedURI base = URIUtil.parse(attUri);
		base.fragment = null;
		
		TypeResource typeResource = getTypeResourceMetadata(base.toString());
		
		if(typeResource != null) {
			URIUtil.ParsedURI parsed = URIUtil.parse(attUri);
			URIUtil.ParsedURI revisioned = URIUtil.parse(typeResource.getResourceUrl());
			if(parsed.fragment != null) {
				revisioned.fragment = parsed.fragment;
				return revisioned.toString();
			}
			return revisioned.toString();
		}
		return null;
	}

	/**
	 * @return the cached TypeResource (or a generated one for workflow types), or null if none exists
	 */
	@Override
	public TypeResource getTypeResourceMetadata(String typeUri){
		
		if (WorkflowTypeCache.isWorkflowUrl(typeUri)) {
			return getWorkflowTypeResourceMetadata(typeUri);
		}
		
		try {
			Optional<TypeResource> otype = typeCache.get(typeUri);	
			return otype.orNull();
		} catch (ExecutionException ee) {
			throw new RuntimeException(ee.getCause());
		}
	}
	
	@Override
	public boolean isExclusivelyGcBased() {
		// True only when there is a global configuration and neither a component nor a local
		// configuration.
		if (componentUri == null && configurationUrl == null && globalConfigUrl != null) {
			return true;
		}
		return false;
	}

	private TypeResource getWorkflowTypeResourceMetadata(String typeUri) {
	
		TypeResource retval = new TypeResource();
		retval.type = WorkflowTypeCache.getInstance().getWorkflowType(projectUri, typeUri);
		retval.lastModified = DateFormatterUtil.formatTimeXSD(new Date());
		retval.created = DateFormatterUtil.formatTimeXSD(new Date());
		retval.vvcVersionUrl = typeUri;
		
		// The timestamps are always now, and null is returned when the workflow type is not found.
		if(retval.type == null) return null;
		
		return retval;
	}
	
	@Override
	public String getWorkflowEnumeration(String workflowId) {
		Map<String, BaseType> workflowTypes = WorkflowTypeCache.getInstance().getWorkflowTypes(projectUri);
		
		for (String rawUrl: workflowTypes.keySet()) {
			URIUtil.ParsedURI parsedURI = URIUtil.parse(rawUrl);
			if ((parsedURI.toLastSegment().equals(workflowId)) && WorkflowTypeCache.isWorkflowTypeUrl(rawUrl))
				return parsedURI.toString();
		}
		
		return null;
	}
	
	@Override
	public String getWorkflowAttrDef(String workflowId) {
		Map<String, BaseType> workflowTypes = WorkflowTypeCache.getInstance().getWorkflowTypes(projectUri);
		
		for (String rawUrl: workflowTypes.keySet()) {
			URIUtil.ParsedURI parsedURI = URIUtil.parse(rawUrl);
			if ((parsedURI.toLastSegment().equals(workflowId)) && WorkflowTypeCache.isWorkflowAttrDefUrl(rawUrl))
				return parsedURI.toString();
		}
		
		return null;
	}

	@Override
	public String getConfiguration() {
		return this.configurationUrl;
	}

	@Override
	public String getGlobalConfiguration() {
		return this.globalConfigUrl;
	}
	
	@Override
	public String getComponentUri(){
		return this.componentUri;
	}
	
	/**
	 * A trace and logging helper method that prints this typesystem and all of its caches
	 * 
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("ProjectTypeSysytem{\n");
		sb.append("\t componentUri = ").append(componentUri).append("\n");
		sb.append("\t projectUri = ").append(projectUri).append("\n");
		sb.append("\t configurationUrl = ").append(configurationUrl).append("\n");
		sb.append("\t globalConfigUrl = ").append(globalConfigUrl == null ? "null" : globalConfigUrl).append("\n");
		sb.append("\t typeCache = {").append("\n");
				
		Map<String, Optional<TypeResource>> cacheContent = typeCache.asMap();
		
		for(String typeUrl : Ordering.natural().sortedCopy(cacheContent.keySet())) {
			Optional<TypeResource> trOpt = cacheContent.get(typeUrl);
			if(trOpt.isPresent()) {
				TypeResource tr = cacheContent.get(typeUrl).get();
				sb.append("\t\t[").append(typeUrl).append("] -> ").append(tr.toString()).append("\n");
			}
			else {
				sb.append("\t\t[").append(typeUrl).append("] -> ").append("{ EMPTY }").append("\n");
			}
		}
		
		sb.append("\t }");
		sb.append("\n}");
		
		return sb.toString();
	}
	
    /**
     * build a cacheLoader to get the well known system properties
     * @return
     */
    private CacheLoader<String, String> buildSystemPropertiesCacheLoader() {
        return new CacheLoader<String, String>() {
            @Override
            public String load(String wellKnownSystemUri) throws Exception {
                // Throws a NullPointerException when the well-known type cannot be found in this
                // context.
                return getTypeSystemResourceByWellKnownUri(wellKnownSystemUri).getUrl(); 
            }
        };
    }
	
	/**
	 * Any exception from the lookup counts as "not a project".
	 */
	private boolean isValidJtsProject(String componentUri) {
		IProjectAreaService pas = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
		try {
			pas.getProjectArea(componentUri);
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}

	private String getProjectContextFilterSparql() {
		String querySparql = "";
		
		if(projectUri != null) {
			querySparql =   "  ?uri " + XmlNamespaces.Jfs.getPrefix() + ":" + JFSFoundationVocabulary.resourceContext.getLocalName() + " <" + this.projectUri + "> ." + "\n";
		}
		
		return querySparql;
	}
	
	private Set<String> getAssociatedProjectsForGC(String gcUrl) {
		IGlobalConfigurationService gcService = (IGlobalConfigurationService) serviceProvider.getService(IGlobalConfigurationService.class);			
		IConfigurationCacheService ccCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);

		GlobalConfigurationParams gcp = new GlobalConfigurationParams();
		gcp.setGlobalConfigurationUri(gcUrl);
		Optional<List<String>> configUris = gcService.getLocalConfigURIsForGC(gcp);
		
		Set<String> associatedProjectUrls = Sets.newHashSet();
			
		if(configUris.isPresent()){				
			for(String lcUrl : configUris.get())
			{
				String projectUrl = ccCacheService.findProjectForConfiguration(lcUrl);
				associatedProjectUrls.add(projectUrl);
			}
		}
		
		return associatedProjectUrls;
	}

	// the URLs of the workflow attribute definitions of the project
	private List<String> getWorkflowTypesForProject(String projectUrl)
	{
		List<String> typeUris = Lists.newArrayList();
		
		Map<String, BaseType> workflowsForProject = WorkflowTypeCache.getInstance().getWorkflowTypes(projectUrl);
	
		for(BaseType workflowAttrType: workflowsForProject.values()) {
			if(workflowAttrType instanceof AttributeDefinition)
			{
				typeUris.add(workflowAttrType.getUrl());
			}
		}
		
		return typeUris;
	}
	
}
