/*
 * Serves type definitions (object types, attribute definitions, attribute types and link types)
 * for one component, project and configuration, loading each on demand through a Guava loading
 * cache keyed by type URL. Workflow type URLs bypass that cache and go to WorkflowTypeCache, and
 * well-known URIs are mapped to their project-scoped types through WellKnownTypesCache. An
 * aggregate types feed merges the models of every project type into one Jena model; it is kept in
 * a volatile field, rebuilt under a class-wide lock whenever it is null, and dropped by the
 * invalidate methods. Each invalidation also moves a forward-only last-modified timestamp, which
 * the provider remembers and which the index-query path waits for before the feed is rebuilt. The
 * remaining methods are SPARQL lookups that return lists or maps of type URIs.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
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
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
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
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.counter.CounterService;
import com.ibm.rdm.fronting.server.counter.ICounter;
import com.ibm.rdm.fronting.server.counter.ICounterService;
import com.ibm.rdm.fronting.server.counter.TimeCounter;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.GlobalConfigurationParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.rdm.service.core.query.IModelItemQueryResult;
import com.ibm.rdm.service.core.query.ITypeQueryService;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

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
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;

/**
 * This is the project type system.
 */
public class ProjectTypeSystem implements IProjectTypeSystem {
	/**
	 * Serves both ordinary logging and the PerfLog timing that wraps the constructor.
	 */
	static final Log log = PerfLog
			.getPerfLogger(ProjectTypeSystem.class);

	/**
	 * Filled once in the static block below with the four dcterms properties;
	 * getWellKnownJfsIndexProperties hands out this set object itself.
	 */
	private static Set<String> WELL_KNOWN_JFS_INDEX_PROPERTIES = Sets
			.newHashSet();

	/**
	 * Holds the index properties plus dcterms identifier, and is the key set that
	 * getSystemAttributes loads from systemPropertiesCache.
	 */
	private static Set<String> WELL_KNOWN_SYSTEM_PROPERTIES = Sets.newHashSet();

	/**
	 * Resolved once when the class loads; the constructor uses it to get the component of a local
	 * configuration and the project associated with a component.
	 */
	private static final IConfigurationCacheService lvService = (IConfigurationCacheService) Activator
			.getInstance().getService(IConfigurationCacheService.class);


	static {
		// The index set must be complete before the system set is copied from it, so the system
		// set ends with these four URIs plus identifier, five in all.
		String modified = DCTerms.modified.getURI();
		String created = DCTerms.created.getURI();
		String contributor = DCTerms.contributor.getURI();
		String creator = DCTerms.creator.getURI();

		WELL_KNOWN_JFS_INDEX_PROPERTIES.add(modified);
		WELL_KNOWN_JFS_INDEX_PROPERTIES.add(created);
		WELL_KNOWN_JFS_INDEX_PROPERTIES.add(contributor);
		WELL_KNOWN_JFS_INDEX_PROPERTIES.add(creator);

		// Replaces the empty initial set with a copy, so adding identifier below leaves the index
		// set at four entries.
		WELL_KNOWN_SYSTEM_PROPERTIES = Sets
				.newHashSet(WELL_KNOWN_JFS_INDEX_PROPERTIES);
		WELL_KNOWN_SYSTEM_PROPERTIES
				.add("http://purl.org/dc/terms/identifier");
	}

	static {
		// Runs once per class load, before any instance exists, so the adapters are in place by
		// the time the first well-known type lookup runs.
		WellKnownTypesCacheLoader.registerAdapters();
	}

	/**
	 * The component whose type system this is
	 */
	private final String componentUri;
	/**
	 * The project that owns componentUri; it scopes the workflow-type lookups and the
	 * resourceContext filter of the SPARQL queries.
	 */
	private final String projectUri;
	/**
	 * Empty strings are stored as null here and in configurationUrl, so every later check on these
	 * fields treats an empty URL as missing.
	 */
	private final String globalConfigUrl;
	private final String configurationUrl;
	/**
	 * Used by the cache loader and by invalidation to reach other services; it must be assigned
	 * before getCacheLoader runs.
	 */
	private final IInternalServiceProvider serviceProvider;
	/**
	 * Stores and restores the last-modified timestamp for this component and configuration pair
	 * across instances.
	 */
	private final IProjectTypeSystemProvider ptsp;
	// Lock to allow multiple reads concurrently, and only one write.
	private volatile ProjectTypesFeed typesFeed;
	/**
	 * Times feed requests that return the shared feed; typesFeedCopyCounter times requests that
	 * deep-copy it for copy().
	 */
	private final TimeCounter typesFeedCounter;
	private final TimeCounter typesFeedCopyCounter;
	/**
	 * Values are Optional so that a URL with no type is cached as absent rather than reloaded on
	 * each call. No expiry or size limit is set, so entries stay until invalidate or
	 * invalidateType drops them.
	 */
	private final LoadingCache<String, Optional<TypeResource>> typeCache;
	/**
	 * Maps a well-known system property URI to the URL of its project-scoped type; each entry is
	 * loaded once through getTypeSystemResourceByWellKnownUri.
	 */
	private LoadingCache<String, String> systemPropertiesCache;
	/**
	 * Epoch milliseconds. It starts at 0 and only moves forward, through setLastModified.
	 */
	private Long lastModified;
	/**
	 * Static, so every instance shares this one lock and feed rebuilds across all type systems run
	 * one at a time.
	 */
	private static final Object PROJ_TYPEFEED_LOCK = new Object();
  
	/**
	 * Starts with an empty type cache and no feed; the first feed request builds the feed.
	 */
	public ProjectTypeSystem(String componentUri,
			String globalConfigUri, String configurationUri) {
		this(componentUri, globalConfigUri, configurationUri, null, null);	  
	}

	
	/**
	 * Takes preloaded cache entries and a feed only when called from copy(); both are null
	 * otherwise.
	 */
	private ProjectTypeSystem(String componentUri,
			String globalConfigUri, String configurationUri,
			Map<? extends String, ? extends Optional<TypeResource>> initialTypes,
			ProjectTypesFeed typesFeed) {
		// Set first, because setLastModified compares an incoming value against this field.
		lastModified = 0L;
		final PerfLog perf = PerfLog.getInstanceForLogger(log, "ProjectTypeSystem ctor", componentUri);
		
		// Three cases: a null or empty URI leaves both component and project null; a URI naming a
		// project area takes the component from the local configuration and keeps the URI as the
		// project; any other URI is the component, and its project is looked up.
		if (componentUri != null && componentUri.length()>0) {
		  // Counts as a project when the project area lookup returns without throwing.
		  if (isValidJtsProject(componentUri)) {
		    // With no local configuration there is no way to choose one of possibly several
		    // components for the project, so construction fails.
		    if (configurationUri == null) {
		      String msg = "Component Feature is enabled but a Project URI was submitted as the component URI. Could not safely compute the Component URI for the Type System as no local configuration was supplied and there may be >1 Component associated with the Project.. ";
		      throw new RuntimeException(msg);
		    } else {
		       this.componentUri = lvService.getComponent(configurationUri);
		       String msg = String.format("Component Feature is enabled but a Project URI was submitted as the component URI. The Component URI was computed from the submitted Local Configuration <%s>. ", configurationUri);
		       log.debug(msg);  
		    }
		    this.projectUri = componentUri;
		  } else {
		    this.componentUri = componentUri;
		    this.projectUri = lvService.getAssociatedContext(componentUri);
		  }
		
		} else {
		  this.componentUri = null;
		  this.projectUri = null;
		}
		
	    this.globalConfigUrl = Strings.emptyToNull(globalConfigUri);
		this.configurationUrl = Strings.emptyToNull(configurationUri);
		// Must come before getCacheLoader, which passes serviceProvider to the loader.
		serviceProvider = Activator.getInstance();
		
		    // ptsp has to be set before setLastModified, which writes the accepted value back
		    // through it.
		    ptsp = (IProjectTypeSystemProvider) serviceProvider.getService(IProjectTypeSystemProvider.class);
		    // Restores the timestamp remembered for this component and configuration, so a new
		    // instance waits for indexing up to the same point as earlier ones. setLastModified
		    // ignores it when componentUri is null.
		    setLastModified(ptsp.getRememberedLastModified(this.componentUri, configurationUri, globalConfigUri));
		
		ICounterService counterService = CounterService.getInstance();
		typesFeedCounter = counterService.createCounter("CoreServices",
				TimeCounter.class, "Types feed", "Local Reference",
				ICounter.Unit.Time);
		typesFeedCopyCounter = counterService.createCounter("CoreServices",
				TimeCounter.class, "Types feed", "Deep Copy",
				ICounter.Unit.Time);
		// The loader for this cache calls back into getTypeSystemResourceByWellKnownUri, so
		// entries resolve against this instance's component.
		systemPropertiesCache = CacheBuilder.newBuilder().build(
				buildSystemPropertiesCacheLoader());
		// getCacheLoader reads configurationUrl and globalConfigUrl, so it has to run after both
		// are assigned.
		typeCache = CacheBuilder.newBuilder().build(getCacheLoader());
		// Seeding the cache with copied entries, absent ones included, keeps the new instance from
		// reloading types it already knows.
		if (initialTypes != null) {
			typeCache.putAll(initialTypes);
		}
		// Left null unless a feed was passed in, so the first getTypesFeed call builds the feed.
		if (typesFeed != null) {
			this.typesFeed = typesFeed;
		}
		perf.endTiming();
	}

	
	/**
	 * Builds a type system for other configurations that starts with copies of this one's cache
	 * entries and feed. A present entry is replaced by TypeResource.copy(), and an absent one
	 * stays absent. internalGetTypeFeed(true) rebuilds the feed first if it is stale and then
	 * returns a copy, so the two systems share no feed instance.
	 */
	@Override
	public ProjectTypeSystem copy(String newConfigurationUrl,
			String newGlobalConfigurationUrl) {
		
		Map<String, Optional<TypeResource>> typeCacheMap = typeCache.asMap();
		Map<String, Optional<TypeResource>> newTypeMap = new HashMap<String, Optional<TypeResource>>();

		Iterator<String> it = typeCacheMap.keySet().iterator();
		while (it.hasNext()) {
			String thisKey = it.next();
			Optional<TypeResource> thisType = typeCacheMap.get(thisKey);
			if (thisType.isPresent()) {
				newTypeMap.put(thisKey, Optional.of(thisType.get().copy()));
			} else {
				newTypeMap.put(thisKey, Optional.<TypeResource>absent());
			}
		}

		// The constructor handles componentUri again, so the project of the copy is looked up
		// afresh from this component.
		String typeSystemContextKey = componentUri;
		return new ProjectTypeSystem(typeSystemContextKey, newGlobalConfigurationUrl, newConfigurationUrl, newTypeMap,
			internalGetTypeFeed(true));
	}

	
	/**
	 * Picks the loader by repository version. The older loader gets both the local and the global
	 * configuration; the newer one gets only the local configuration. The raw cast adapts the
	 * newer loader's declared type to this cache's signature.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private CacheLoader<String, Optional<TypeResource>> getCacheLoader() {
		if (!RepositoryVersion.is06Aware()) {
			return new TypeCacheLoaderJAF(serviceProvider, configurationUrl, globalConfigUrl);
		} else {
      return (CacheLoader) new TypeCacheLoader06(serviceProvider, configurationUrl);
    }
	}
	

	/**
	 * Returns true only when the URL names an attribute definition whose sameAs is one of the five
	 * system properties. An unknown URL, or a type of another kind, gives false. Example: a
	 * definition with sameAs dcterms:identifier gives true, whereas isJfsIndexProperty gives false
	 * for it.
	 */
	@Override
	public boolean isSystemAttribute(String attributeUrl) {
		boolean isSystemAttribute = false;
		
        AttributeDefinition attrDef = getAttributeDefinition(attributeUrl);
		if (attrDef == null)
			return false;
		String sameAsObjectUri = attrDef.getSameAs();
		if (sameAsObjectUri != null) {
			if (isWellKnownJfsIndexProperty(sameAsObjectUri)
					|| sameAsObjectUri.equals("http://purl.org/dc/terms/identifier")) {
				isSystemAttribute = true;
			}
		}
		return isSystemAttribute;
	}

	/**
	 * getAll has to resolve all five keys. A loading failure arrives as ExecutionException and is
	 * rethrown unchecked through Throwables.propagate.
	 */
	@Override
	public Map<String, String> getSystemAttributes() {
		try {
			return systemPropertiesCache.getAll(WELL_KNOWN_SYSTEM_PROPERTIES);
		} catch (ExecutionException e) {
			throw Throwables.propagate(e);
		}
	}

	
	/**
	 * @param url The attribute definition uri to check
	 * @return True if the attribute definition is the same as a property that is managed by the jts indexer (created, modified, contributor, creator)
	 */
	public boolean isJfsIndexProperty(String url) {
		// Same test as isSystemAttribute but against the four index properties only, so identifier
		// does not count.
		boolean isJfsIndexProperty = false;
		
		 AttributeDefinition attrDef = getAttributeDefinition(url);
		if (attrDef == null)
			return false;
		String sameAsObjectUri = attrDef.getSameAs();
		if (sameAsObjectUri != null) {
			if (isWellKnownJfsIndexProperty(sameAsObjectUri)) {
				isJfsIndexProperty = true;
			}
		}
		return isJfsIndexProperty;
	}

	/**
	 * Returns true if the uri points to a well-known property that is a jfs
	 * index property (managed by the jts indexer)
	 * 
	 * @param uri The property uri to check
	 * @return True if the well known property is maintained by the jts indexer. Currently includes dcterms:modified, dcterms:created, dcterms:contributor,
	 *         and dcterms:creator
	 */
	private boolean isWellKnownJfsIndexProperty(String uri) {
		// Plain set membership on the full URI string; there is no prefix or namespace matching.
		return WELL_KNOWN_JFS_INDEX_PROPERTIES.contains(uri);
	}

	/**
	 * Returns the well-known JFS index properties. That is, the set of
	 * well-known properties managed by the JFS indexer
	 * 
	 * @return The set of system properties that are maintained by the jts indexer
	 */
	public Set<String> getWellKnownJfsIndexProperties() {
		return WELL_KNOWN_JFS_INDEX_PROPERTIES;
	}

	/**
	 * Goes through getType, so workflow URLs count as well, and a cache miss loads the type as a
	 * side effect.
	 */
	public boolean containsType(String typeUri) {
		if (getType(typeUri) != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getProjectUrl() {
		return projectUri;
	}

	/**
	 * Invalidates all the types & feeds cached for this type system
	 */
	void invalidate() {
		typeCache.invalidateAll();
		invalidateTypeCacheFeed();
		
		if (configurationUrl != null) {
			IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) serviceProvider
					.getService(IConfigurationCacheService.class);
			
			// The change-set list comes from the configuration cache, so only change sets it knows
			// about are reached.
			List<String> changeSets = configurationCacheService.getAllChangeSets(
					configurationUrl, false);

			IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator
					.getInstance().getService(IProjectTypeSystemProvider.class);

			// Each change set gets a full invalidation on the provider, not just a reset of its
			// feed.
			for (String changeSet : changeSets) {
				typeSystemProvider.invalidateTypeSystems(changeSet);
			}
		}
		
	}

	@Override
	public ProjectTypesFeed getTypesFeed() {
		return internalGetTypeFeed(false);
	}

	/**
	 * Double-checked fetch. The fast path reads the volatile field without locking; a stale feed
	 * is re-checked and rebuilt under PROJ_TYPEFEED_LOCK, so concurrent callers build it only
	 * once. The counter records which path ran: "current", "populate", "current (under lock)" or
	 * "out-of-date".
	 */
	private ProjectTypesFeed internalGetTypeFeed(boolean copy) {
		TimeCounter.Run counter = copy ? typesFeedCopyCounter.start() : typesFeedCounter.start();
		String comment = null;
		try {
			ProjectTypesFeed feed;
			if (isTypesFeedCurrent()) {
				StringBuilder b = new StringBuilder();
				feed = getLocalFeed(b);
				comment = b.toString();
			} else {
				synchronized (PROJ_TYPEFEED_LOCK) {
					if (isTypesFeedCurrent()) { // Re-check after lock acquired
						StringBuilder b = new StringBuilder();
						feed = getLocalFeed(b);
						comment = b.toString();
					} else {
						log.debug("Types feed out of date. Querying to populate type feed for component " + componentUri);

						feed = populateTypesFeed();
						comment = "out-of-date";
					}
				}
			}
			// A copy is made only after the shared feed has been obtained, so copy() also brings
			// the shared feed up to date.
			if (copy) {
				return feed.copy();
			} else {
				return feed;
			}
		} catch (RuntimeException ex) {
			log.error("Exception detected: Type System State:\n" + toString(), ex);
			throw ex;
		} catch (TeamRepositoryException e) {
			// propagate always throws, so the checked failure reaches the caller unchecked and the
			// return below is only reached in theory.
			Throwables.propagate(e);
		} finally {
			counter.stop(comment);
		}
		return typesFeed; // Won't get here, but required to satisfy the
							// compiler
	}

	/**
	 * Reads the volatile field once into a local, so an invalidation that sets it to null right
	 * after the check cannot make this method return null. The comment builder receives the path
	 * taken, for the timing counter.
	 */
	private ProjectTypesFeed getLocalFeed(StringBuilder comment) throws TeamRepositoryException {
		ProjectTypesFeed local = typesFeed;
		if (local == null) {
			// Another thread may have built the feed while this one waited for the lock, so the
			// field is read again before building.
			synchronized (PROJ_TYPEFEED_LOCK) {
				if (typesFeed == null) { // Re-check after the lock has been
											// acquired
					log.debug("Types feed reset. Querying to populate type feed for component "
									+ componentUri);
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
	 * The lock is reentrant, so callers that already hold it enter again, and the new feed is
	 * published only while the lock is held.
	 */
	private ProjectTypesFeed populateTypesFeed() throws TeamRepositoryException {
		synchronized (PROJ_TYPEFEED_LOCK) {
			typesFeed = getAggregateTypesFeedFromJfs();
			return typesFeed;
		}
	}

	@Override
	public BaseType getType(String typeUri) {
		if (typeUri == null) {
			return null;
		}
		if (WorkflowTypeCache.isWorkflowUrl(typeUri)) {
			return WorkflowTypeCache.getInstance().getWorkflowType(projectUri, typeUri);
		} else {
			try {
				Optional<TypeResource> typeResource = typeCache.get(typeUri);
				return typeResource.isPresent() ? typeResource.get().type : null;
			} catch (ExecutionException e) {
				log.error("getTypeResource", e);
				throw Throwables.propagate(e);
			}
		}
	}

	/**
	 * Fetches workflow URLs one by one, and the rest in a single getAll so that a loader
	 * implementing loadAll can fetch them in one batch. A URL without a type stays in the result
	 * with a null value. Null or empty input gives a new empty map.
	 */
	public Map<String, BaseType> getTypes(List<String> typeUris) {
    if (typeUris == null || typeUris.isEmpty()) {
      return Maps.newHashMap();
    }
		List<String> nonWorkflowTypes = Lists.newArrayList();
		Map<String, BaseType> retrievedTypes = Maps.newHashMap();
		for (String thisUri : typeUris) {
			if (WorkflowTypeCache.isWorkflowUrl(thisUri)) {
				retrievedTypes.put(thisUri, WorkflowTypeCache.getInstance().getWorkflowType(projectUri, thisUri));
			} else {
				nonWorkflowTypes.add(thisUri);
			}
		}
		
		try {
			ImmutableMap<String, Optional<TypeResource>> typeResourcesFromCache = typeCache.getAll(nonWorkflowTypes);
			for (String thisKey : typeResourcesFromCache.keySet()) {
				retrievedTypes.put(thisKey, typeResourcesFromCache.get(thisKey).isPresent() ? typeResourcesFromCache.get(thisKey).get().type : null);			
				}
			return retrievedTypes;
		} catch (ExecutionException e) {
			log.error("getTypeResource", e);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Returns the Jena resource for the type URL from the type's own model, or null when the type
	 * is unknown.
	 */
	public Resource getTypeResource(String typeUri) {
		if (typeUri == null) {
			return null;
		}
		if (WorkflowTypeCache.isWorkflowUrl(typeUri)) {
			// FIXME - could throw a runtime exception because OSLC type has no
			// resource space ?
			BaseType workflowType = WorkflowTypeCache.getInstance().getWorkflowType(projectUri, typeUri);
			// An unknown workflow type gives null rather than a failure.
			return workflowType == null ? null : workflowType.getModel().getResource(typeUri);
		} else {
			try {
				Optional<TypeResource> typeResource = typeCache.get(typeUri);
				if (!typeResource.isPresent()) {
					return null;
				} else {
					Model typeModel = typeResource.get().type.getModel();
					// Renames the default-format resource inside the cached model itself, so the
					// change is kept for later callers of the same type.
					setObjectTypeDefaultFormat(typeModel);
					return typeModel.getResource(typeUri);
				}
			} catch (ExecutionException e) {
				log.error("getTypeResource", e);
				throw Throwables.propagate(e);
			}
		}
	}

	/**
	 * Invalidates the cache belonging to this type system for the type
	 */
	void invalidateType(String typeUri) {
		typeCache.invalidate(typeUri);
		invalidateTypeCacheFeed();
		
		if (configurationUrl != null) {
			IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) serviceProvider
					.getService(IConfigurationCacheService.class);
			
			List<String> changeSets = configurationCacheService.getAllChangeSets(
					configurationUrl, false);

			IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator
					.getInstance().getService(IProjectTypeSystemProvider.class);
			
			for (String changeSet : changeSets) {
				typeSystemProvider.invalidateTypeSystemsForType(changeSet, typeUri);
			}
		}
	}

	@Override
	public AttributeDefinition getAttributeDefinition(String typeUri) {
		// Gives null both for an unknown URL and for a type of another kind; getObjectType,
		// getAttributeType and getLinkType below follow the same rule.
		BaseType type = getType(typeUri);
		if (type instanceof AttributeDefinition) {
			return (AttributeDefinition) type;
		} else {
			return null;
		}
	}

	@Override
	public ObjectType getObjectType(String typeUri) {
		BaseType type = getType(typeUri);
		if (type instanceof ObjectType) {
			return (ObjectType) type;
		} else {
			return null;
		}
	}

	@Override
	public AttributeType getAttributeType(String typeUri) {
		BaseType type = getType(typeUri);
		if (type instanceof AttributeType) {
			return (AttributeType) type;
		} else {
			return null;
		}
	}

	@Override
	public LinkType getLinkType(String typeUri) {
		BaseType type = getType(typeUri);
		if (type instanceof LinkType) {
			return (LinkType) type;
		} else {
			return null;
		}
	}

	/**
	 * Maps the UIDs of well-known types to the type identities in the current
	 * local configuration. Uses the WellKnownTypesCache.
	 * 
	 * @param uri
	 *          The uri of the well known type whose identity this should map to
	 *          the identity of the very same type in the current local
	 *          configuration
	 * @return The type in the current local configuration that is the mapped
	 *         type of the provided well known type, or null if none is found
	 */
	@Override
	 public BaseType getTypeSystemResourceByWellKnownUri(String uri) { 

		// Resolves the component whose well-known map is used. That map can be empty or missing
		// when the cache was stale, so it is cleared and read once more. A null map on the second
		// read gives null. An empty one goes on, and then every lookup misses and gives null.
		String componentToUse = computeComponentToUseForWellKnownTypeCache();

		Map<String, BaseType> wellKnownTypesForProject = WellKnownTypesCache
				.getInstance().getWellKnownTypes(componentToUse);
		if (wellKnownTypesForProject == null
				|| wellKnownTypesForProject.size() == 0) {
			if (log.isWarnEnabled()) {
				log.warn("Could not retrieve the well known Types map for component <"
						+ componentToUse
						+ ">, attempting rebuild of well known types for the component.");
			}

			// The cache could have been stale. Clear and retry once.
			// (so if it still fails, its a valid failure and we don't just
			// recurse).
			WellKnownTypesCache.getInstance().clear(componentToUse);
			wellKnownTypesForProject = WellKnownTypesCache.getInstance()
					.getWellKnownTypes(componentToUse);
			if (wellKnownTypesForProject == null) {
				if (log.isWarnEnabled()) {
					log.warn("Could not retrieve on second attempt the well known Types map for component <"
							+ componentToUse
							+ ">, attempting rebuild of well known types for the component.");
				}
				return null;
			}
		}
		
		// A miss is logged as an error only for URIs that RRMType treats as well-known; at debug
		// level every key present is listed as well.
		BaseType type = wellKnownTypesForProject.get(uri);
		if (type == null) {
			if (log.isErrorEnabled() && RRMType.isUriOfWellKnownType(uri)) {
				log.error("Could not retrieve well-known type from well-known URI.  Component: <" + componentToUse + "> URI: <"+ uri + ">");
				if (log.isDebugEnabled()) {
					for (String wellKnownURI : wellKnownTypesForProject.keySet()) {
						String msg = String.format("getTypeSystemResourceByWellKnownUri() well known type uri does contain <%s>", wellKnownURI);
						log.debug(msg);
					}
				}
			}
		}
		return type;
	}

	 
	/**
	 * Chooses the component in order of precedence: the component of this system; else the
	 * component of the local configuration; else the component of the first local configuration
	 * listed for the global configuration. Null when none of these applies, or when the global
	 * configuration lists none.
	 */
	private String computeComponentToUseForWellKnownTypeCache()	 {
		String componentToUse = null;
		if (componentUri != null) {
			// These are the pType specific well know types
			componentToUse = componentUri;
		} else if (componentUri == null && configurationUrl != null) {
			// If we are on the configuration without a component, calculate the
			// component 
			IConfigurationCacheService ccs = (IConfigurationCacheService) Activator
					.getInstance().getService(IConfigurationCacheService.class);
			componentToUse = ccs.getComponent(configurationUrl);
		} else if (componentUri == null && globalConfigUrl != null) {
		  
		  // Use the component of the first local configuration of the global configuration
			IConfigurationCacheService ccs = (IConfigurationCacheService) Activator
					.getInstance().getService(IConfigurationCacheService.class);
			IGlobalConfigurationService gc = (IGlobalConfigurationService) Activator.getInstance().getService(IGlobalConfigurationService.class);			
			
			GlobalConfigurationParams gcp = new GlobalConfigurationParams();
			gcp.setGlobalConfigurationUri(globalConfigUrl);
			// An absent Optional and an empty list both leave the result null.
			Optional<List<String>> lcOpts = gc.getLocalConfigURIsForGC(gcp);
			 
			if (lcOpts.isPresent()) {
			  Iterator <String> i = lcOpts.get().iterator(); 
			  if (i.hasNext()) {
			  
			    String lcUri = i.next();
			    componentToUse = ccs.getComponent(lcUri);   
			  }
			} else {
			  componentToUse = null;
			}
			
		} 	
		return componentToUse;
	}
	
	/**
	 * Looks up the definition's range as an attribute type. An unknown definition or a missing
	 * range throws through getRangeResource; a range that is not an attribute type gives null.
	 */
	public AttributeType getAttributeTypeFromAttributeDefinitionRange(
			String attributeDefinitionUrl) {
		String attrDefRange = getRangeResource(attributeDefinitionUrl);	 
		AttributeType attrType = null;
		
		attrType = getAttributeType(attrDefRange);
		return attrType;
	}

	/**
	 * Lets callers test for a range before calling getAttributeTypeFromAttributeDefinitionRange,
	 * which throws when there is none.
	 */
	public boolean attributeDefinitionHasRangeResource(String attributeDefinitionUrl) {
		boolean hasRange = false;
		AttributeDefinition attrDef = getAttributeDefinition(attributeDefinitionUrl);
		if ((attrDef != null) && (attrDef.getRange() !=null)) {
			hasRange = true;
		}
		return hasRange;
	}

	private String getRangeResource(String attributeDefinitionUrl) {
	  AttributeDefinition attrDef = getAttributeDefinition(attributeDefinitionUrl);
		if (attrDef == null) {
			// Throws instead of returning null, so callers of getRangeResource never receive a
			// null range.
			throw new RuntimeException("Invalid attribute definition url.");
		}
		String range = attrDef.getRange();
		if (range == null) {
			throw new RuntimeException("Invalid model.");
		}
		return range;
  }

	/**
	 * Throws when the well-known URI maps to nothing as well, since instanceof is false for null,
	 * so callers never receive null from this method.
	 */
	public AttributeType getWellKnownAttributeType(
			RRMType.WellKnownAttributeType attributeType) {
		String wellKnownUri = attributeType.getResource().getURI();
		BaseType projectScopedAttrType = getTypeSystemResourceByWellKnownUri(wellKnownUri);
		if(projectScopedAttrType instanceof AttributeType) 
			return (AttributeType)projectScopedAttrType;
		else
			throw new RuntimeException("Unexpected type for well-known attribute " + wellKnownUri);
	}

	@Override
	public AttributeDefinition getWellKnownAttributeDefinition(
			RRMType.WellKnownAttributeDefinition attributeDef) {
		// Fails with a message when the argument is null, when no project-scoped resource is
		// found, or when the resource is not an attribute definition.
		Preconditions.checkNotNull(attributeDef, "attributeDef can not be null");
		String wellKnownUri = attributeDef.getResource().getURI();
		BaseType projectScopedAttrDef = Preconditions.checkNotNull(
				getTypeSystemResourceByWellKnownUri(wellKnownUri),
				"Could not find project specific Resource for well-known attribute definition: " + attributeDef);
		if(projectScopedAttrDef instanceof AttributeDefinition) 
			return (AttributeDefinition)projectScopedAttrDef;
		else
			throw new RuntimeException("Unexpected type for well-known attribute " + wellKnownUri);
	}

	/**
	 * The reverse mapping: the result is whatever findWellKnownAttributeType gives for the type's
	 * sameAs URL, or null when sameAs is missing.
	 */
	public RRMType.WellKnownAttributeType getWellKnownAttributeType(AttributeType attributeType) {
		RRMType.WellKnownAttributeType wellKnownAttributeType = null;
		if(attributeType.getSameAs() != null) {
			String sameAsUrl = attributeType.getSameAs();
			wellKnownAttributeType = RRMType.WellKnownAttributeType.findWellKnownAttributeType(sameAsUrl);
		}
		return wellKnownAttributeType;
	}

	@Override
	public RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(AttributeDefinition attributeDefinition) {
		// A null definition, or one without sameAs, gives null.
		if(attributeDefinition == null)
			return null;
		
		String sameAsUrl = attributeDefinition.getSameAs();
		RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
		
		if (sameAsUrl != null) {			
			wellKnownAttributeDefinition = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(sameAsUrl);
		}	
		return wellKnownAttributeDefinition;		
	}

	@Override
	public RRMType.WellKnownAttributeDefinition getWellKnownAttributeDefinition(String attributeDefinitionUrl) {
		// Unknown URLs and types of other kinds give null before the sameAs lookup.
		AttributeDefinition attributeDefinition = getAttributeDefinition(attributeDefinitionUrl);
		if (attributeDefinition == null) {
			return null;
		}
		return getWellKnownAttributeDefinition(attributeDefinition);
	}

	@Override
	public RRMType.WellKnownLinkType getWellKnownLinkType(String linkTypeUrl) {
		LinkType linkTypeResource = getLinkType(linkTypeUrl);
		if (linkTypeResource == null) {
			return null;
		}		

		String sameAsUrl = linkTypeResource.getSameAs();
		RRMType.WellKnownLinkType wellKnownLinkType = null;

		/*
		 * An OSLC Link Type not having value for the sameAs property is
		 * possible.
		 */
		if (sameAsUrl != null) {
			wellKnownLinkType = RRMType.WellKnownLinkType.findWellKnownLinktType(sameAsUrl);
		}

		return wellKnownLinkType;
	}

	@Override
	public OSLCLinkType getOSLCLinkType(String linkTypeUrl) {

		LinkType linkTypeResource = getLinkType(linkTypeUrl);
		if (linkTypeResource == null) {
			return null;
		}
		String sameAsUrl = linkTypeResource.getSameAs();
		OSLCLinkType oslcLinkType = null;

		/*
		 * An OSLC Link Type not having value for the sameAs property is
		 * possible.
		 */
		if (sameAsUrl != null) {
			oslcLinkType = OSLCLinkType.findWellKnownType(sameAsUrl);
		}

		return oslcLinkType;
	}

	@Override
	public String getWellKnownArtifactFormat(
			RRMType.ArtifactFormats artifactFormat) {
		AttributeType projectScopedFormatsType = (AttributeType) getTypeSystemResourceByWellKnownUri(RRMType.WellKnownAttributeType.ArtifactFormats.getResource().getURI());
		if (projectScopedFormatsType == null) {
			return null;
		}
		for (ListItem listItem : projectScopedFormatsType.getListItems()) {
			if (artifactFormat.getName().equals(listItem.getId())) {
				return listItem.getUrl();
			} else 	if (artifactFormat.getName().equals(listItem.getTitle())) {
				return listItem.getUrl();
			}
		}
		return null;
	}

	/**
	 * Reverse of getWellKnownArtifactFormat: finds the list item with exactly this URL, then maps
	 * the fragment after '#' of that URL to an ArtifactFormats value. Null when no item matches.
	 */
	public RRMType.ArtifactFormats findWellKnownArtifactFormat(
			String internalArtifactFormatURL) {
		
		AttributeType artifactFormatsType = getWellKnownAttributeType(RRMType.WellKnownAttributeType.ArtifactFormats);
		if (artifactFormatsType != null) {
			List<ListItem> artifactFormats = artifactFormatsType.getListItems();
			for (ListItem artifactFormat : artifactFormats) {
				if (artifactFormat.getUrl().equals(internalArtifactFormatURL)) {
					String fragment = URIUtil.parse(internalArtifactFormatURL).fragment;
					return RRMType.ArtifactFormats.findArtifactFormat(fragment);
				}						
			}			
		}		
		return null;
	}

	/**
	 * Attempts to find the attribute definition URI matching the provided
	 * title. If there are multiple matches, the UID which is alphabetically
	 * first is returned.
	 * 
	 * @param attributeDefinitionTitle
	 *          Title of the attribute definition to match
	 * @param caseSensitive True if we do case sensitive find
	 * @return The URI of a matching AD, or null if no match was found
	 */
	public String findAttributeDefinitionUriByTitle(String attributeDefinitionTitle, boolean caseSensitive) {
		// Exact title match without regex; the case setting is passed through. The feed lists are
		// filled from sorted URLs, so the first match is the lowest URL.
		List<String> attributeDefinitionUris = findTypeUrisByTitleAndRdfType(attributeDefinitionTitle, RRMType.RmType.AttributeDefinition
				.getResource().getURI(), caseSensitive, false);
		if (attributeDefinitionUris.isEmpty()) {
			return null;
		}
		return attributeDefinitionUris.get(0);
	}

	/**
	 * Attempts to find the object type URI matching the provided title. If
	 * there are multiple matches, the UID which is alphabetically first is returned.
	 * 
	 * @param objectTypeTitle
	 *          Title of the object type to match
	 * @param caseSensitive True if we do case sensitive find
	 * @return The URI of a matching OT, or null if no match was found
	 */
	public String findObjectTypeUriByTitle(String objectTypeTitle, boolean caseSensitive) {
		// Same search as findAttributeDefinitionUriByTitle, restricted to object types.
		List<String> objectTypeUris = findTypeUrisByTitleAndRdfType(objectTypeTitle, RRMType.RmType.ObjectType.getResource().getURI(),
				caseSensitive, false);
		if (objectTypeUris.isEmpty()) {
			return null;
		}
		return objectTypeUris.get(0);
	}

	/**
	 * Returns a list of URIs of all attribute definitions in the type system.
	 * 
	 * @return A list of attribute definition URIs. This will be empty but not null
	 *         if their are no attribute definitions.
	 */
	public List<String> findAllAttributeDefinitionUris() {
		String queryStr = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" + "PREFIX "
				+ XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">\n" + "PREFIX "
				+ XmlNamespaces.OSLC_Config.getPrefix() + ": <" + XmlNamespaces.OSLC_Config.getURL() + ">\n" + "\n" + "SELECT ?uri\n" + "WHERE { \n"
				+ "  ?uri rdf:type <" + RRMType.RmType.AttributeDefinition.getResource().getURI() + "> .\n" + "  ?uri "
				+ XmlNamespaces.Jfs.getPrefix() + ":" + JFSFoundationVocabulary.resourceContext.getLocalName() + " <" + projectUri + "> .\n" + "}";

		List<String> uris = new ArrayList<String>();
		QueryParams params = new QueryParams();
    params.setPreauthorizedUser();
		params.setProjectContext(getProjectUrl());
		params.setConfigurationUri(getConfiguration());
		params.setQuery(queryStr);
		QueryResults queryResults = QueryServiceUtil.querySparql(queryStr, new RestParams(), params, null, true, false);
		if (queryResults == null) {
			return null;
		}
		for (Result queryResult : queryResults.getResults()) {
			String uri = queryResult.getBindingByName("uri").getUri();
			uris.add(uri);
		}

		// Workflow types of every kind come back from this call, so only the attribute definitions
		// are kept.
		Map<String, BaseType> workflowsForProject = WorkflowTypeCache.getInstance().getWorkflowTypes(projectUri);
		
		for (BaseType workflowAttrType: workflowsForProject.values()) {
			if (workflowAttrType instanceof AttributeDefinition) {
				uris.add(workflowAttrType.getUrl());
			}			
		}		
		return uris;
	}

	/**
	 * Queries the jfs resource for all object types that have an attribute that
	 * uses the provided attribute definition
	 * 
	 * @param attrDefTypeUri The attribute Definition uri
	 * @return The list of obj types that use this attribute definition
	 */
	@Override
	public List<String> findObjectTypesUsingAttributeDefinition(String attrDefTypeUri) {
		
		String queryString  = getQueryStringForAttributeDefinition(attrDefTypeUri);
		List<String> uris = new ArrayList<String>();
		QueryParams params = new QueryParams();
    params.setPreauthorizedUser();		
		params.setQuery(queryString);  
		params.setProjectContext(projectUri);
		params.setConfigurationUri(getConfiguration());
		QueryResults queryResults = QueryServiceUtil.querySparql(queryString, new RestParams(), params, null, true, false);
		if (queryResults == null) {
			return null;
		}
		for (Result queryResult : queryResults.getResults()) {
			String uri = queryResult.getBindingByName("objType").getUri();
			uris.add(uri);
		}
		
		return uris;		
	}

	/**
	 * The URI is escaped before it goes between angle brackets, so it cannot end the IRI early and
	 * alter the query. VALUES binds it as the only candidate resource.
	 */
	private String getQueryStringForAttributeDefinition(String attrDefTypeUri) {
		StringBuilder querySB = new StringBuilder();
		querySB.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		querySB.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");		
		querySB.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		querySB.append("SELECT ?objType\n");
		querySB.append("  WHERE {\n");
		querySB.append("    VALUES ?resource { <");
		querySB.append(escapeIri(attrDefTypeUri));
		querySB.append("> } .\n");
		// we aren't checking WorkFlow namespace for 'rdf:type
		// rm:AttributeDefinition'.
		if (!WorkflowTypeCache.isWorkflowAttrDefUrl(attrDefTypeUri) ) { 
			querySB.append("    ?resource rdf:type rm:AttributeDefinition .\n");
		}	
		querySB.append("    ?objType rm:hasAttribute ?resource .\n");
		querySB.append("}");
		
		return querySB.toString();
	}

	/**
	 * Queries the jfs resource for all object types that have an attribute that
	 * uses an attribute definition based on the provided attribute type
	 * 
	 * @param attrTypeUri The attribute type uri
	 * @return The list of obj types that use this attribute type
	 */
	@Override
	public List<String> findObjectTypesUsingAttributeType(String attrTypeUri) {

		String queryString = "";
		if (WorkflowTypeCache.isWorkflowTypeUrl(attrTypeUri)) {
			String workflowId = WorkflowTypeCache.getInstance().getProjectUrlFromWorkflowTypeUrl(attrTypeUri);
			String projectUrl =	WorkflowTypeCache.getWorkflowIdFromWorkflowTypeUrl(attrTypeUri);		
		  String attrDefUrl = WorkflowTypeCache.generateAttrDefUrl(projectUrl, workflowId);
		  queryString = getQueryStringForAttributeDefinition(attrDefUrl);			
		} else {
			queryString = getQueryStringForAttributeType(attrTypeUri);			
		}
		
		List<String> uris = new ArrayList<String>();
		QueryParams params = new QueryParams();
    params.setPreauthorizedUser();		
		params.setQuery(queryString);
		params.setProjectContext(projectUri);
		params.setConfigurationUri(getConfiguration());
		QueryResults queryResults = QueryServiceUtil.querySparql(queryString, new RestParams(), params, null, true, false);
		if (queryResults == null) {
			return null;
		}
		for (Result queryResult : queryResults.getResults()) {
			String uri = queryResult.getBindingByName("objType").getUri();
			uris.add(uri);
		}
		return uris;
	}

	/**
	 * Finds object types whose attributes include any definition with this range, in one query.
	 */
	private String getQueryStringForAttributeType(String attrTypeUri) {
		StringBuilder querySB = new StringBuilder();
		querySB.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		querySB.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		querySB.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		querySB.append("SELECT ?objType\n");
		querySB.append("  WHERE {\n");
		querySB.append("    ?resource rdf:type rm:AttributeDefinition .\n");
		querySB.append("    ?resource rm:range <");
		querySB.append(escapeIri(attrTypeUri));
		querySB.append("> .\n");
		querySB.append("    ?objType rm:hasAttribute ?resource .\n");
		querySB.append("}");
		
		return querySB.toString();
	}

	// Percent-encodes the characters that may not appear inside a SPARQL IRI reference
	private static String escapeIri(String uri) {
		// Null passes through. Every char up to and including space, and each listed ASCII
		// delimiter, becomes '%' plus two hex digits; all other chars, non-ASCII ones included,
		// are kept. Example: "a b<c" becomes "a%20b%3Cc".
		if (uri == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(uri.length());
		for (char c : uri.toCharArray()) {
			if (c <= ' ' || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns a list of URIs for all object types in the type system.
	 * 
	 * @return The list of object types. Will be empty but not null if there are
	 *         no object types in the system.
	 */
	@Override
	public List<String> findAllObjectTypeUris() {
		String queryStr = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" + "PREFIX "
				+ XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">\n" + "PREFIX "
				+ XmlNamespaces.OSLC_Config.getPrefix() + ": <" + XmlNamespaces.OSLC_Config.getURL() + ">\n" + "\n" + "SELECT ?uri\n" + "WHERE { \n"
				+ "  ?uri rdf:type <" + RRMType.RmType.ObjectType.getResource().getURI() + "> .\n" + "  ?uri " + XmlNamespaces.Jfs.getPrefix() + ":"
				+ JFSFoundationVocabulary.resourceContext.getLocalName() + " <" + projectUri + "> .\n" + "}";

		List<String> uris = new ArrayList<String>();
		QueryParams params = new QueryParams();
    params.setPreauthorizedUser();
		params.setProjectContext(getProjectUrl());
		params.setConfigurationUri(getConfiguration());
		params.setQuery(queryStr);
		QueryResults queryResults = QueryServiceUtil.querySparql(queryStr, new RestParams(), params, null, true, false);
		if (queryResults == null) {
			return null;
		}
		for (Result queryResult : queryResults.getResults()) {
			String uri = queryResult.getBindingByName("uri").getUri();
			uris.add(uri);
		}
		return uris;
	}

	/**
	 * Returns a map whose entries are URIs paired with well-known URIs for all
	 * types in the type system for the provided project, with the well-known URI
	 * being empty if not defined.
	 * 
	 * @return The map of all type definitions. Will be empty but not null if
	 *         there are no types defined in the system.
	 */
	@Override
	public Map<String, String> findAllTypes() {
		String queryStr = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" + "PREFIX "
				+ XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">\n" + "PREFIX "
				+ XmlNamespaces.OWL.getPrefix() + ": <" + XmlNamespaces.OWL.getURL() + ">\n" + "PREFIX "
				+ XmlNamespaces.OSLC_Config.getPrefix() + ": <" + XmlNamespaces.OSLC_Config.getURL() + ">\n" + "\n" + "SELECT ?uri ?sameAs\n"
				+ "WHERE { \n" + "  VALUES ?type { <" + RRMType.RmType.AttributeType.getResource().getURI() + "> " + "<"
				+ RRMType.RmType.AttributeDefinition.getResource().getURI() + "> " + "<" + RRMType.RmType.ObjectType.getResource().getURI() + "> "
				+ "<" + RRMType.RmType.LinkType.getResource().getURI() + "> } .\n" + "  ?uri rdf:type ?type .\n" + "  ?uri "
				+ XmlNamespaces.Jfs.getPrefix() + ":" + JFSFoundationVocabulary.resourceContext.getLocalName() + " <" + projectUri + "> .\n"
				+ "  OPTIONAL { ?uri owl:sameAs ?sameAs } .\n" + "}";

		QueryParams params = new QueryParams();
    params.setPreauthorizedUser();		
		params.setProjectContext(getProjectUrl());
		params.setConfigurationUri(getConfiguration());
		params.setQuery(queryStr);
		QueryResults queryResults = QueryServiceUtil.querySparql(queryStr, new RestParams(), params, null, true, false);
		if (queryResults == null) {
			return null;
		}
		Map<String, String> uris = new HashMap<String, String>();
		for (Result queryResult : queryResults.getResults()) {
			String uri = queryResult.getBindingByName("uri").getUri();
			Binding sameAs = queryResult.getBindingByName("sameAs");
			String sameAsValue = sameAs == null ? "" : sameAs.getUri();
			uris.put(uri, sameAsValue);
		}
		
		Map<String, BaseType> workflowsForProject = WorkflowTypeCache.getInstance().getWorkflowTypes(projectUri);
		
		for (BaseType workflowAttrType : workflowsForProject.values()) {			
			// Workflow types store their sameAs as it is, so the value may be null rather than "".
			String sameAsValue = workflowAttrType.getSameAs();
			uris.put(workflowAttrType.getUrl(), sameAsValue);
		}	

		return uris;
	}

	/**
	 * Returns all type URIs for URIs in the type system of the given type and
	 * whose title matches the provided title.
	 * 
	 * @param title The title of the type resource to match
	 * @param rdfTypeUri URI for the desired type (e.g. jfs:ObjectType) 
	 * @param caseSensitive True if we do case sensitive find
	 * @param useRegEx True if the title is an RegEx pattern
	 * @return A list type URIs matching the provided type and title
	 */
	public List<String> findTypeUrisByTitleAndRdfType(String title, String rdfTypeUri, boolean caseSensitive, boolean useRegEx) {
		ProjectTypesFeed feed = getTypesFeed();
		List<String> typeUrls = feed.getTypeUrlsForRdfType(rdfTypeUri);		
		List<String> matchigTypesUrls = Lists.newArrayList();
	
		for (String typeUrl : typeUrls) {			
			BaseType type = getType(typeUrl);
			if (type != null) {
				String typeTitle = type.getTitle();
				if (typeTitle != null) {
					if (!caseSensitive) {
						typeTitle = typeTitle.toLowerCase();
						title = title.toLowerCase();
					}
				  if (useRegEx && typeTitle.matches(title)) {
				    matchigTypesUrls.add(type.getUrl());
				  }
					if (!useRegEx && typeTitle.equals(title)) {
						matchigTypesUrls.add(type.getUrl());
					}
				}
			}
		}
		return matchigTypesUrls;
	}

	/**
	 * Older repositories take the type URLs from an index query, and newer ones from the type
	 * query service. Both paths then build the feed in processBatchGetTypeResponsesForTypesFeed.
	 */
	private ProjectTypesFeed getAggregateTypesFeedFromJfs() throws TeamRepositoryException {
		ProjectTypesFeed feed;

		if (!RepositoryVersion.is06Aware()) {
			List<String> typeUrls = collectProjectTypesFromHead_ComponentsEnabledJAF();
			feed = processBatchGetTypeResponsesForTypesFeed(typeUrls);
		} else {
			feed = buildTypeFeed06();
		}

		return feed;

	}

	private IProcessArea getProcessArea() { 
		// Looks up the process area for projectUri, which loadAllTypes in buildTypeFeed06 needs.
		IProjectAreaService serviceProcessServer = ServiceManager
				.getService(this, IProjectAreaService.class);
		return serviceProcessServer.getProcessArea(projectUri);
	}

	/**
	 * Builds the handle from the UUID in the last path segment of the local configuration URL, so
	 * the URL has to end with that UUID.
	 */
	private IConfigurationHandle getConfigurationHandle() {
		// FIXME - configurationUrl could be null if we are global
		return (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(
				UUID.valueOf(URIUtil.parse(configurationUrl).toLastSegment()), null);
	}

	/**
	 * Turns each returned item UUID into the fronting type URL, the same URL form that keys the
	 * type cache.
	 */
	private ProjectTypesFeed buildTypeFeed06() throws TeamRepositoryException {
		ITypeQueryService queryService = ServiceManager.getService(this, ITypeQueryService.class);
		List<String> typeUris = Lists.newArrayList();
		IModelItemQueryResult<IModelItemHandle> queryResult = queryService.loadAllTypes(getProcessArea(), getConfigurationHandle());
		while (queryResult.hasNext()) {
			typeUris.add(RRCConstants.Service.Types.getFrontingUrl(queryResult.nextHandle().getItemId().getUuidValue()));
		}
		return processBatchGetTypeResponsesForTypesFeed(typeUris);
	}

	/**
	 * Waits first until indexing has passed lastModified, so types changed before the last
	 * invalidation show up in the index. The query selects resources that are part of the types
	 * service, carry a title, and, when the project is known, belong to it.
	 */
	private List<String> collectProjectTypesFromHead_ComponentsEnabledJAF() throws TeamRepositoryException {
		List<String> typeUrls = Lists.newArrayList();
		waitForIndexing();
		RestParams restParams = new RestParams().setProjectContext(projectUri).setPreauthorizedUser();
				
		restParams.setConfigurationUri(configurationUrl);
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
		if (projectUri != null) {
			queryBuilder.append("?resource jfs:resourceContext <");
			queryBuilder.append(projectUri);
			queryBuilder.append(">. \n");	
		}
		queryBuilder.append("?resource dc:title ?title .\n");
		queryBuilder.append("}");

		QueryParams qp = new QueryParams();
    qp.setPreauthorizedUser();		
		qp.setProjectContext(projectUri);
		qp.setAutoPage(true);
		qp.setConfigurationUri(configurationUrl);
		qp.setGlobalConfigurationUri(globalConfigUrl);
	
		// Timeouts are turned off and results are paged automatically, because the feed needs the
		// complete type list.
		qp.setEnableQueryTimeout("false");
		
		qp.setQueryTimeout(-1L);
		qp.setAutoPage(true);
    qp.setContentType(HttpContentTypes.SparqlUtf8.getMimeType());

		QueryResults queryResults = QueryServiceUtil.querySparql(queryBuilder.toString(), restParams, qp, null, true, false);
		List<Result> results = queryResults.getResults();

		for (Result result : results) {
			Binding uriBinding = result.getBindingByName("resource");
			// Rows without a resource binding are skipped.
			if (uriBinding != null) {
				typeUrls.add(uriBinding.getUri());
			}
		}

		return typeUrls;
	}

	/**
	 * Null when there is no component. Otherwise the millisecond value is formatted as XSD time;
	 * the initial 0 gives the zero timestamp.
	 */
	private String getLastModified() {
		if (componentUri == null)
			return null;
		return DateFormatterUtil.formatTimeXSD(new Timestamp(lastModified));
	}

	/**
	 * Forward-only: the new value is stored and remembered by the provider only when it is later
	 * than the current one. Example: with 1000 ms stored, a value for 500 ms is ignored. A null
	 * value, or a system without a component, leaves things unchanged; a malformed value throws
	 * unchecked.
	 */
	public void setLastModified(String newLastModified) {
		if (componentUri == null || newLastModified == null)
			return;
		Timestamp lastModifiedDate;
		try {
			lastModifiedDate = DateFormatterUtil.parseTimeXSD(newLastModified);
		} catch (ParseException e) {
			throw Throwables.propagate(e);
		}
		Timestamp lastModDate = new Timestamp(lastModified);
		if (lastModDate.before(lastModifiedDate)) {
			lastModified = lastModifiedDate.getTime();
			ptsp.setRememberedLastModified(componentUri, configurationUrl, globalConfigUrl, newLastModified);
		}
	}

	/**
	 * Builds fronting URLs from the handles, loads them in one batch, and keys the result by the
	 * UUID after the last '/'. This assumes every fronting URL ends with the item UUID. Handles
	 * without a type map to null.
	 */
	public Map<UUID, BaseType> getTypes(IItemHandle[] typeHandles) {
		if (typeHandles == null || typeHandles.length == 0) return Maps.newHashMap();
		List<String> typeUris = Lists.newArrayList();
		for (IItemHandle thisHandle : typeHandles) {
			typeUris.add(RRCConstants.Service.Types.getFrontingUrl(thisHandle.getItemId().getUuidValue()));
		}
		Map<String, BaseType> typesFromCache = getTypes(typeUris);
		Map<UUID, BaseType> typesByUUID = Maps.newHashMap();
		for (String thisTypeUri : typesFromCache.keySet()) {
			UUID thisUUID = UUID.valueOf(thisTypeUri.substring(thisTypeUri.lastIndexOf('/') + 1));
			typesByUUID.put(thisUUID, typesFromCache.get(thisTypeUri));
		}

		return typesByUUID;
	}

	public BaseType getType(IItemHandle typeHandle) {
		if (typeHandle == null)
			return null;
		// Goes through the same fronting URL as the array form, so both forms share cache entries.
		return getType(RRCConstants.Service.Types.getFrontingUrl(typeHandle.getItemId().getUuidValue()));
	}

	/**
	 * Does nothing without a component. Otherwise lastModified is always set and blocks until the
	 * indexer has passed it.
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
	 * Sorts the URLs so that the etags are hashed in a fixed order. The murmur3 feed etag then
	 * changes only when the set of types or one of their etags changes: types A and B with etags
	 * e1 and e2 hash "e1" then "e2" whatever order the query returned them in. Absent types are
	 * skipped.
	 */
	private ProjectTypesFeed processBatchGetTypeResponsesForTypesFeed(List<String> typeUrls) {
		Model model = RRMModel.initialiseRRMModel();
		List<String> sorted = Lists.newArrayList(typeUrls);
		Collections.sort(sorted);
		List<Optional<TypeResource>> resources = getTypeResources(sorted);
		Hasher hasher = Hashing.murmur3_32().newHasher();
		HashMap<String, List<String>> typeUrlsByRdfUri = Maps.newHashMap();
		for (Optional<TypeResource> otype : resources) {
			if (!otype.isPresent())
				continue;
			TypeResource type = otype.get();
			Model typeModel = type.type.getModel();
			String typeEtag = type.etag;
			if (type.type instanceof ObjectType) {
				// Rewrites the default format before the merge, so the merged model holds the
				// project-scoped format URL.
				setObjectTypeDefaultFormat(typeModel);
			}
			model.add(typeModel);
			hasher.putString(typeEtag, Charsets.UTF_8);
			// Groups type URLs by rdf type; the lists stay in sorted URL order, which the title
			// searches depend on.
			List<String> rdfTypeUrls = typeUrlsByRdfUri.get(type.type.getRdfType());
			if (rdfTypeUrls == null) {
				rdfTypeUrls = Lists.newArrayList();
				typeUrlsByRdfUri.put(type.type.getRdfType(), rdfTypeUrls);
			}
			rdfTypeUrls.add(type.type.getUrl());
		}
		
		// Workflow type models are merged into the model but are added neither to the rdf-type
		// index nor to the etag.
		String projectUriToUse = computeProjectForTypeSystem();
		Map<String, BaseType>workflowsForProject = WorkflowTypeCache.getInstance().getWorkflowTypes(projectUriToUse);
		for (BaseType workflowAttrType : workflowsForProject.values()) {
			model.add(workflowAttrType.getModel());
		}
		String generatedEtag = hasher.hash().toString();
		return new ProjectTypesFeed(model, generatedEtag, typeUrlsByRdfUri);
	}

	/**
	 * Takes the first object-type resource in the model and, when it has a default format, maps
	 * the last segment of that format URI to an ArtifactFormats value. It then renames the format
	 * resource to the project's URL for that format, which rewrites every statement that uses it.
	 * Unknown formats leave the model unchanged.
	 */
	private void setObjectTypeDefaultFormat(Model objectTypeModel) {
		ResIterator resIterator = objectTypeModel.listResourcesWithProperty(RDF.type, RRMType.ObjectType);
		if (resIterator.hasNext()) {
			Resource typeResource = resIterator.nextResource();
			Statement defaultFormat = objectTypeModel.getProperty(typeResource, RRMType.defaultFormat);
			if (defaultFormat != null) {
				String format;
				String defaultFormatUri;
				format = defaultFormat.getResource().getURI();
				URIUtil.ParsedURI parsedUri = URIUtil.parse(format);
				format = parsedUri.toLastSegment();

				RRMType.ArtifactFormats artifactFormat = RRMType.ArtifactFormats.findArtifactFormat(format);
				if (artifactFormat == null) {
				  return;
				}
              
				defaultFormatUri = getWellKnownArtifactFormat(artifactFormat);
				ResourceUtils.renameResource(defaultFormat.getResource(), defaultFormatUri);
			}
		}
	}

	/**
	 * Uses the project of this system when known; otherwise the project associated with the
	 * component found by computeComponentToUseForWellKnownTypeCache.
	 */
	private String computeProjectForTypeSystem() {
		String projectUriToUse = null;
		if (projectUri != null) {
			projectUriToUse = projectUri;
		} else {
			String componentToUse = computeComponentToUseForWellKnownTypeCache();
			IConfigurationCacheService ccs = (IConfigurationCacheService) Activator.getInstance()
					.getService(IConfigurationCacheService.class);
			projectUriToUse = ccs.getAssociatedContext(componentToUse);
		}
		return projectUriToUse;
	}

	/**
	 * provides a list with a type corresponding to each uri. If the type for a
	 * given uri does not exist, that element will be absent in the list. The
	 * list is empty if there is neither a local nor a global configuration.
	 */
	private List<Optional<TypeResource>> getTypeResources(List<String> uris) {
		if (configurationUrl == null && globalConfigUrl == null) {
			return Collections.emptyList();
		}
		try { 
			final ImmutableMap<String, Optional<TypeResource>> all = typeCache.getAll(uris);
			return Lists.transform(uris, new Function<String, Optional<TypeResource>>() {

				@Override
				public Optional<TypeResource> apply(String input) {
					return all.get(input);
				}
			});
		} catch (ExecutionException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Invalidate the current list of types.
	 */
	void invalidateTypeCacheFeed() {
		synchronized (PROJ_TYPEFEED_LOCK) {
			typesFeed = null;
			log.info("Type feed cache reset for component " + componentUri);
		}
		setLastModified(DateFormatterUtil.formatTimeXSD(new Timestamp(System.currentTimeMillis())));
	}

	/**
	 * The only staleness test is null; a feed stays current until an invalidation clears it.
	 */
	private boolean isTypesFeedCurrent() {
	  ProjectTypesFeed feed = typesFeed;

		if (feed == null) {
			log.debug("CRRRS4120I  Local project type feed not current for component " + componentUri);
			return false;
		}
		return true;
	}

	/**
	 * Returns the union of the attribute URLs of all the given object types; unknown URLs and
	 * non-object types add nothing. Null input gives an immutable empty set.
	 */
	@Override
	public Set<String> getObjectTypeAttributes(Collection<String> ofTypes) {
		if (ofTypes == null)
			return Collections.emptySet();
		Set<String> typeAttributes = Sets.newHashSet();
		for (String ofType : ofTypes) {
			typeAttributes.addAll(getAttributes(ofType));
		}
		return typeAttributes;
	}

	/**
	 * A new set each time, so callers can change it without touching the cached type.
	 */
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
		UriValue uriValue = new UriValue(typeUri);
		typeUri = uriValue.getWithoutSuffix();
		try {
			OSLCLinkType oslcLinkType = null;
			if (Config.getInstance().isValidFrontUri(typeUri)) {
				oslcLinkType = getOSLCLinkType(typeUri);
				if (oslcLinkType != null) {
					typeUri = oslcLinkType.getWellKnownURI();
				} else {
         RRMType.WellKnownAttributeDefinition wad = getWellKnownAttributeDefinition(typeUri);
					if (wad != null) {
						typeUri = wad.getResource().getURI();
					} else {
						RRMType.WellKnownLinkType wlt = getWellKnownLinkType(typeUri);
						if (wlt != null) {
							typeUri = wlt.getResource().getURI();
						}
					}
				}
			}

			String suffix = uriValue.getSuffix();
			return suffix == null ? typeUri : typeUri + '#' + suffix;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Find a generic type definition (attribute, link, etc).  
	 * 
	 * @param sameAsURI - The owl:sameAs value to look for
	 * @param resourceType - The resource type (artifact, attribute, etc).  Optional
	 */
	@Override
	public String findGenericTypeDefinitionBySameAs(final String sameAsURI, String resourceType) {
		if (sameAsURI == null) {
			return null;
		}
		final List<String> adefs = Lists.newArrayList();
		this.transformTypes(new Function<TypeIdentifier, List<String>>() {
			@Override
			public List<String> apply(TypeIdentifier type) {
				if (sameAsURI.equals(type.getSameAs())) {
					adefs.add(type.getUrl());
				}
				return adefs;
			}
		}, resourceType);

		if (adefs.size() > 1 && !this.isExclusivelyGcBased()) {
			throw new RuntimeException(String.format(
					"Type system corrupt, found more than 1 type with identical owl:sameAs. [%s]",
					Joiner.on(',').join(adefs)));
		}
		return Iterables.getFirst(adefs, null);
	}

	/**
	 * Applies the function to each type of the given rdf type, or of every RmType when none is
	 * given, and to each list item of enumeration attribute types. Workflow types are added when
	 * no rdf type is given or it is AttributeDefinition. The return value is the result of the
	 * last call, or null if the function never ran, so functions are meant to fill one shared
	 * collection.
	 */
	public <T extends Collection<String>> T transformTypes(Function<TypeIdentifier, T> transform, String rdfType) {
		ProjectTypesFeed feed = this.getTypesFeed();
		List<String> allTypeUrls = new ArrayList<String>();
		if (rdfType == null) {
			for (RRMType.RmType rmType : RRMType.RmType.values()) {
				List<String> rmTypeUrls = feed.getTypeUrlsForRdfType(rmType.getResource().getURI());
				allTypeUrls.addAll(rmTypeUrls);
			}
		} else {
			allTypeUrls = feed.getTypeUrlsForRdfType(rdfType);
		}
		T result = null;
		for (String typeUrl : allTypeUrls) {
			BaseType type = getType(typeUrl);
			// A URL listed in the feed may no longer load; it is skipped instead of failing the
			// whole walk.
			if (type == null) {
				continue; // FIXME - gracefully fail?
			}
			result = transform.apply(type);
			if (type instanceof AttributeType) {
				AttributeType attributeType = (AttributeType) type;
				if (attributeType.isEnumeration()) {

					List<ListItem> enumEntries = attributeType.getListItems();
					for (ListItem listItem : enumEntries) {
						result = transform.apply(listItem);
					}
				}
			}
		}

		String projectUriToUse = computeProjectForTypeSystem();

		if ((rdfType == null) || (rdfType.equals(RRMType.RmType.AttributeDefinition.getResource().getURI()))) {
			Map<String,BaseType>workflowTypes = WorkflowTypeCache.getInstance().getWorkflowTypes(projectUriToUse);	
	    for (BaseType workflowType : workflowTypes.values()) {
				result = transform.apply(workflowType);
			}
			return result;
		}

		return result;
	}

	/**
	 * Looks the type up without its fragment, then rebuilds the URL from the type's resource URL
	 * with the original fragment attached again. Example: "T#f" becomes the resource URL of T plus
	 * "#f". Unknown types give null.
	 */
	public String getRevisionedType(String attUri) {
		URIUtil.ParsedURI base = URIUtil.parse(attUri);
		base.fragment = null;
		TypeResource typeResource = getTypeResourceMetadata(base.toString());
		if (typeResource != null) {
			URIUtil.ParsedURI parsed = URIUtil.parse(attUri);
			URIUtil.ParsedURI revisioned = URIUtil.parse(typeResource.getResourceUrl());
			if (parsed.fragment != null) {
				revisioned.fragment = parsed.fragment;
				return revisioned.toString();
			} else {
				return revisioned.toString();
			}
		}
		return null;
	}

	public TypeResource getTypeResourceMetadata(String typeUri) {
		// Workflow types have no cached metadata, so it is built on each call; other URLs return
		// the cached TypeResource, or null when absent.
		if (WorkflowTypeCache.isWorkflowUrl(typeUri)) {
			return getWorkflowTypeResourceMetadata(typeUri);
		} else {
			Optional<TypeResource> otype;
			try {
				otype = typeCache.get(typeUri);
				return otype.orNull();
			} catch (ExecutionException e) {
				throw Throwables.propagate(e);
			}
		}
	}

	public boolean isExclusivelyGcBased() {
		// True only when neither component nor local configuration is set and a global
		// configuration is.
		return componentUri == null && configurationUrl == null && globalConfigUrl != null;
	}

	/**
	 * Created and modified are both set to the current time, and the type URI doubles as the
	 * version URL. Null when the workflow type is unknown.
	 */
	private TypeResource getWorkflowTypeResourceMetadata(String typeUri) {
		TypeResource retval = new TypeResource();

		retval.type = WorkflowTypeCache.getInstance().getWorkflowType(projectUri, typeUri);
		retval.lastModified = DateFormatterUtil.formatTimeXSD(new Date());
		retval.created = DateFormatterUtil.formatTimeXSD(new Date());
		retval.vvcVersionUrl = typeUri;
		if (retval.type == null) {
			return null;
		}
		return retval;
	}

	/**
	 * Matches on the last segment of each workflow URL and returns the one that is a workflow type
	 * URL. If several match, the map's iteration order decides which is returned; none gives null.
	 */
	public String getWorkflowEnumeration(String workflowId) {
		Map<String, BaseType> workflowTypes = WorkflowTypeCache.getInstance().getWorkflowTypes(projectUri);
		for (String rawUrl : workflowTypes.keySet()) {
			URIUtil.ParsedURI parsedURI = URIUtil.parse(rawUrl);			
			if (parsedURI.toLastSegment().equals(workflowId)) {
				if (WorkflowTypeCache.isWorkflowTypeUrl(rawUrl)) {
					return parsedURI.toString();
				}
			}
		}
		return null;
	}

	/**
	 * Same search as getWorkflowEnumeration, but keeps the workflow attribute-definition URL.
	 */
	public String getWorkflowAttrDef(String workflowId) {
		Map<String, BaseType> workflowTypes = WorkflowTypeCache.getInstance().getWorkflowTypes(projectUri);
		for (String rawUrl : workflowTypes.keySet()) {			
			URIUtil.ParsedURI parsedURI = URIUtil.parse(rawUrl);
			
			if (parsedURI.toLastSegment().equals(workflowId)) {
				if (WorkflowTypeCache.isWorkflowAttrDefUrl(rawUrl)) {
					return parsedURI.toString();
				}			
			}
		}
		return null;
	}

	@Override
	public String getConfiguration() {
		return configurationUrl;
	}

	public String getGlobalConfiguration() {
		return globalConfigUrl;
	}

	public String getComponentUri() {
		return componentUri;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ProjectTypeSysytem{\n");
		sb.append("\t componentUri = ").append(componentUri).append("\n");
		sb.append("\t projectUri = ").append(projectUri).append("\n");
		sb.append("\t configurationUrl = ").append(configurationUrl).append("\n");
		sb.append("\t globalConfigUrl = ").append(globalConfigUrl == null ? "null" : globalConfigUrl).append("\n");
		sb.append("\t typeCache = {\n");
		Map<String, Optional<TypeResource>> cacheContent = typeCache.asMap();
		for (String typeUrl : Ordering.natural().sortedCopy(cacheContent.keySet())) {
			Optional<TypeResource> trOpt = cacheContent.get(typeUrl);
			if (trOpt.isPresent()) {
				TypeResource tr = cacheContent.get(typeUrl).get();
				sb.append("\t\t[").append(typeUrl).append("] -> ").append(tr.toString()).append("\n");
			} else {
				sb.append("\t\t[").append(typeUrl).append("] -> ").append("{ EMPTY }").append("\n");
			}
		}
		sb.append("\t }");
		sb.append("\n}");
		return sb.toString();
	}

	/**
	 * Loads an entry of systemPropertiesCache by resolving the well-known URI to its
	 * project-scoped type and keeping only its URL.
	 */
	private CacheLoader<String, String> buildSystemPropertiesCacheLoader() {
		return new CacheLoader<String, String>() {
			@Override
			public String load(String wellKnownSystemUri) throws Exception {
				return getTypeSystemResourceByWellKnownUri(wellKnownSystemUri).getUrl();
			}
		};
	}
	
	/**
	 * A failed project-area lookup of any kind counts as "not a project", so the URI is then used
	 * as a component.
	 */
	private boolean isValidJtsProject(String componentUri) {
	  IProjectAreaService pas = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
	  try {
	    pas.getProjectArea(componentUri);
	    return true;
	  } catch (Exception e) {
	    return false;
	  }
	}
}
