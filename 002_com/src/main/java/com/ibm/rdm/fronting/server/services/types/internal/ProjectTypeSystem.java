/*
 * Resolves a project's type concept URLs to their stored RDF type resources for one configuration,
 * and answers questions about attributes, link types and artifact formats built on those
 * resources. Single lookups go through a Guava loading cache. Its loader asks the configuration
 * cache service for each concept's version URL, then fetches all versions in one bulk storage
 * request, and records an absent marker for anything it cannot resolve. A merged types feed is
 * built lazily under a static lock: a SPARQL query first finds the project's type URLs, each is
 * loaded through the cache, and their models are merged. Invalidation clears the cache and the
 * feed, records the current time as the point indexing must reach before the next rebuild, and
 * passes the invalidation on to the type systems of the configuration's change sets.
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
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.ArtifactFormats;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownLinkType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.counter.CounterService;
import com.ibm.rdm.fronting.server.counter.ICounter;
import com.ibm.rdm.fronting.server.counter.ICounterService;
import com.ibm.rdm.fronting.server.counter.TimeCounter;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;

public class ProjectTypeSystem implements IProjectTypeSystem {

	private static final Log log = PerfLog.getPerfLogger(ProjectTypeSystem.class);

	/**
	 * Holds four dcterms URIs: modified, created, contributor and creator. The DC contributor and
	 * creator local names are appended to the DCTerms namespace, so all four share that namespace.
	 * The owl:sameAs checks in isSystemAttribute and isJfsIndexProperty compare against this set.
	 */
	private static Set<String> WELL_KNOWN_JFS_INDEX_PROPERTIES = new HashSet<String>();
	static {
		String DC_MODIFIED = new StringBuilder(DCTerms.getURI()).append(DCTerms.modified.getLocalName()).toString();
		String DC_CREATED = new StringBuilder(DCTerms.getURI()).append(DCTerms.created.getLocalName()).toString();
		String DC_CONTRIBUTOR = new StringBuilder(DCTerms.getURI()).append(DC.contributor.getLocalName()).toString();
		String DC_CREATOR = new StringBuilder(DCTerms.getURI()).append(DC.creator.getLocalName()).toString();
		WELL_KNOWN_JFS_INDEX_PROPERTIES.add(DC_MODIFIED);
		WELL_KNOWN_JFS_INDEX_PROPERTIES.add(DC_CREATED);
		WELL_KNOWN_JFS_INDEX_PROPERTIES.add(DC_CONTRIBUTOR);
		WELL_KNOWN_JFS_INDEX_PROPERTIES.add(DC_CREATOR);
	}
	
	// this lock is used for synchronizing the feed building
	private static final Object PROJ_TYPEFEED_LOCK = new Object();

	/**
	 * The constructor turns empty strings into null for all three URLs. A null configurationUrl
	 * makes getTypeResources return an empty list and makes the loader fall back to the working
	 * configuration.
	 */
	private final String projectUrl;
	private final String globalConfigUrl;
	private final String configurationUrl;
	private final IInternalServiceProvider serviceProvider;
	/**
	 * Null means the feed must be rebuilt. It is read without a lock on the fast path and written
	 * only while PROJ_TYPEFEED_LOCK is held; volatile makes a written feed visible to those
	 * unlocked reads.
	 */
	private volatile ProjectTypesFeed typesFeed;
	/**
	 * One counter times shared-reference feed requests and the other times copy requests;
	 * internalGetTypeFeed picks between them by its copy flag.
	 */
	private final TimeCounter typesFeedCounter;
	private final TimeCounter typesFeedCopyCounter;
	/**
	 * Keyed by type concept URL, not version URL. Absent values are cached for URLs that are
	 * invalid, have no version in the configuration, or failed to load, so repeat lookups do not
	 * reload them. No size or expiry limit is set, so entries stay until invalidated.
	 */
	private final LoadingCache<String, Optional<TypeResource>> typeCache;
	/**
	 * Latest known modification time of the types; building the type feed
	 * waits until this modification has been indexed.
	 */
	private Long lastModified = 0L; 

	/**
	 * Starts with an empty cache and no feed; both fill lazily on first use.
	 */
	public ProjectTypeSystem(String projectUrl, String globalConfigUrl, String configurationUrl) {
		this(projectUrl, globalConfigUrl, configurationUrl, null, null);
	}

	/**
	 * Shared by the public constructor, which passes nulls, and by copy, which seeds the cache
	 * entries and the feed.
	 */
	private ProjectTypeSystem(String projectUrl, String globalConfigUrl, String configurationUrl,
			Map<? extends String, ? extends Optional<TypeResource>> initialTypes, ProjectTypesFeed typesFeed) {
		PerfLog perf = PerfLog.getInstanceForLogger(log, "ProjectTypeSystem ctor", projectUrl);
		this.projectUrl = Strings.emptyToNull(projectUrl);
		this.globalConfigUrl = Strings.emptyToNull(globalConfigUrl);
		this.configurationUrl = Strings.emptyToNull(configurationUrl);
		// Every service this class uses, except the VVC and indexing helper lookups made inline,
		// is resolved through this provider.
		this.serviceProvider = Activator.getInstance();
		final ICounterService counterService = CounterService.getInstance();
		typesFeedCounter = (TimeCounter) counterService.createCounter(CoreServices.class.getSimpleName(), TimeCounter.class, "Types feed", "Local Reference", ICounter.Unit.Time);
		typesFeedCopyCounter = (TimeCounter) counterService.createCounter(CoreServices.class.getSimpleName(), TimeCounter.class, "Types feed", "Deep Copy", ICounter.Unit.Time);
		// The loader returned by getCacheLoader is bound to this instance's configuration fields,
		// so cached entries reflect this instance's configuration.
		typeCache = CacheBuilder.newBuilder().build(getCacheLoader());
		
		// Entries are written straight into the map view, which bypasses the loader, so copied
		// types are not fetched again.
		if(initialTypes != null)
			typeCache.asMap().putAll(initialTypes);
		
		if(typesFeed != null)
			this.typesFeed = typesFeed;

		perf.endTiming();
	}
	
	/**
	 * Builds a sibling type system for another configuration. Present entries are copied through
	 * TypeResource.copy() and absent markers are kept as absent. The feed comes from
	 * getTypesFeedCopy, which builds this instance's feed first if it is not current.
	 */
	@Override
	public ProjectTypeSystem copy(String newConfigurationUrl, String newGlobalConfigUrl) {
		Map<String, Optional<TypeResource>> typeCacheMap = typeCache.asMap();
		Map<String, Optional<TypeResource>> newTypeMap = new HashMap<String, Optional<TypeResource>>();
		for(Iterator<String> it = typeCacheMap.keySet().iterator(); it.hasNext();) {
			String thisKey = it.next();
			Optional<TypeResource> thisType = typeCacheMap.get(thisKey);
			if(thisType.isPresent()) {
				newTypeMap.put(thisKey, Optional.of(thisType.get().copy()));
			} else {
				newTypeMap.put(thisKey, Optional.<TypeResource> absent());
			}
		}
		
		// The project URL is kept; only the two configuration URLs change.
		return new ProjectTypeSystem(projectUrl, newGlobalConfigUrl, newConfigurationUrl, newTypeMap, getTypesFeedCopy());
	}

	/**
	 * Supplies the loader behind typeCache. Single loads delegate to loadAll, so both paths
	 * resolve versions and fetch storage the same way.
	 */
	private CacheLoader<String , Optional<TypeResource>> getCacheLoader() {
		return new CacheLoader<String , Optional<TypeResource>>() {
			 // Per-batch result of version resolution. The map goes from version URL back to
			 // concept URL; the lists hold concept URLs that failed isValidFrontUri and those with
			 // no version in the configuration.
			 class LoadedTypeVersionInfo {
				 Map<String, String> typeVersionsToConcepts = Maps.newHashMap();
				 List<String> invalidUrls = Lists.newArrayList();
				 List<String> unmappedUrls = Lists.newArrayList();
			}

			// The returned map is keyed by concept URL, so map.get(type) finds the entry loadAll
			// stored for the requested key.
			@Override
			public Optional<TypeResource> load(String type) throws Exception {
				Map<String, Optional<TypeResource>> map = loadAll(Collections.singleton(type));
				return map.get(type);
			}

			// Guava calls this with only the keys missing from the cache. The result is keyed by
			// concept URL; invalid, unmapped and failed URLs all map to absent.
			@SuppressWarnings("unchecked")
			@Override
			public Map<String, Optional<TypeResource>> loadAll(Iterable<?extends String> types) throws Exception  {
				final PerfLog perf = PerfLog.getInstanceForLogger(log, "getCacheLoader.loadAll");
				try {
					Map<String,Optional<TypeResource>> loaded = Maps.newHashMap();
					// Resolving every version up front lets all storage retrievals go out in one
					// bulk call instead of one call per type.
					LoadedTypeVersionInfo typeVersionInfo = getTypeVersionsFromVVC(perf, (Iterable<? extends String>)types);
					for (String invalidTypeUrl : typeVersionInfo.invalidUrls) {
						loaded.put(invalidTypeUrl, Optional.<TypeResource>absent());
					}
					for (String unmappedUrl : typeVersionInfo.unmappedUrls) {
							loaded.put(unmappedUrl, Optional.<TypeResource>absent());
					}
					// One storage retrieve request per version URL. If building a request fails,
					// the concept is still keyed here by its version URL.
					List<IServiceRequest> requests = Lists.newArrayList();
					for (String type :  typeVersionInfo.typeVersionsToConcepts.keySet()) {
				 		try {
							requests.add(IStorageService.RETRIEVE.create(new StorageParams().setPreauthorizedUser().setURI(type)));
						} catch (Exception e) {
							perf.logError(null, type, e);
							loaded.put(type, Optional.<TypeResource>absent());
						}
					}

					// Responses come back as exchanges. Each is matched to its concept through the
					// URI held in its request parameters, because the bulk result is not keyed by
					// concept.
					Collection<IServiceExchange> execution = CoreServices.bulk(new CoreParams().setPreauthorizedUser(), requests, false);
					for (IServiceExchange exchange : execution) {
						String versionUrl = ((StorageParams) exchange.getRequest().getParameters()).getURI();
						String typeConceptUrl = typeVersionInfo.typeVersionsToConcepts.get(versionUrl);
						IServiceResponse response;
						// A failed exchange marks only its own concept absent and the loop
						// continues, so one bad type does not fail the whole batch.
						try {
							response = exchange.getResponse();
						} catch (Exception e) {
							perf.logError(null, typeConceptUrl, e);
							loaded.put(typeConceptUrl, Optional.<TypeResource>absent());
							continue;
						}

						TypeResource typeresource = new TypeResource();
						ServiceResponse sr = (ServiceResponse)response;
						// The response URI is set to the concept URL before the server path is
						// read. The resource is then taken from the retrieved model at that path,
						// and the etag, version URL and audit fields are stored with it.
						sr.setURI(typeConceptUrl);
						Model model = (Model) sr.getAdapter(Model.class);
						typeresource.resource = model.getResource(sr.getServerPathURI());
						typeresource.etag = sr.getEtag();
						typeresource.vvcVersionUrl = versionUrl;
						typeresource.lastModified = sr.getLastModifiedTime();
						typeresource.lastModifiedUser = sr.getLastModifiedUser();
						typeresource.created = sr.getCreatedTime();
						typeresource.creator = sr.getCreatedUser();
						loaded.put(typeConceptUrl,Optional.of(typeresource));
					}

					perf.endTiming();
					return loaded;
				} catch (Exception e) {
					// endTiming(e) returns the throwable, which is rethrown after timing is
					// logged. Guava wraps checked exceptions in ExecutionException and unchecked
					// ones in UncheckedExecutionException.
					throw (Exception) perf.endTiming(e);
				}
			}

			// Splits the requested concepts into invalid, unmapped and version-resolved groups,
			// calling the configuration cache service once per valid concept. An RRSException
			// aborts the whole batch.
			private LoadedTypeVersionInfo getTypeVersionsFromVVC(PerfLog perf, Iterable<? extends String> types) {
				IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) serviceProvider.getService(
						IConfigurationCacheService.class);
				IConfig config =  (IConfig) serviceProvider.getService(IConfig.class);
				LoadedTypeVersionInfo versionInfo = new LoadedTypeVersionInfo();

				// This should be the only place in the entire ProjectTypeSystem that the VVC service is called
				QueryScopeParameters qp = new QueryScopeParameters();
				// One QueryScopeParameters is reused for every concept; only the concept URI
				// changes on each pass.
				qp.setConfigurationUri(configurationUrl);
				qp.setGlobalConfigurationUri(globalConfigUrl);
				qp.setPreauthorizedUser();

				// A null configuration is only logged; the loop below substitutes the working
				// configuration.
				if (configurationUrl == null) {
					perf.logError(log, "ProjectTypeSystem instantiated with null configurationUrl.");
				}
				List<String> validTypeConceptUrls = Lists.newArrayList();
				// URLs failing isValidFrontUri never reach the configuration service and are
				// cached as absent.
				for (String candidateTypeUrl : types) {
					if (config.isValidFrontUri(candidateTypeUrl)) {
						validTypeConceptUrls.add(candidateTypeUrl);
					} else {
						versionInfo.invalidUrls.add(candidateTypeUrl);
					}
				}
				for (String typeConcept : validTypeConceptUrls) {
					qp.setConceptUri(typeConcept);
					String version = null;
					try {
					    IVVCService vvc = (IVVCService)Activator.getInstance().getService(IVVCService.class);
						// Only true on the first pass when the configuration is null. The working
						// configuration stored in qp is then reused for all later concepts in the
						// batch.
						if (qp.getConfigurationUri() == null) {
							String lc = vvc.getWorkingConfiguration(qp);
							qp.setConfigurationUri(lc);
						}
						version = configurationCacheService.getVersion(qp);
					} catch (RRSException e) {
						perf.logError(null, typeConcept, e);
						throw Throwables.propagate(e);
					}

					// A concept with no version in the configuration becomes absent rather than an
					// error; the log text notes that a later validation step may turn it into a
					// not-found error.
					if (version != null) {
						versionInfo.typeVersionsToConcepts.put(version, typeConcept);
					} else {
						versionInfo.unmappedUrls.add(typeConcept);
						perf.logError(log, "getTypeVersionsFromVVC configurationCacheService.getVersion() Not Found. TypeModelValidationCommand.validateTypeModel may later convert this to a NotFoundException " + typeConcept);
					}
				}

				return versionInfo;

			}

		};
	}

	/**
	 * Loads the attribute definition through the cache and returns true if any URI-valued
	 * owl:sameAs target is one of the well-known dcterms properties or dcterms:identifier. For
	 * example, a definition with owl:sameAs dcterms:created returns true. An unknown definition
	 * returns false.
	 */
	public boolean isSystemAttribute(String attributeUrl){
		boolean isSystemAttribute = false;
		// get the concept model
		Resource attrDefResource = getAttributeDefinition(attributeUrl);
		
		if(attrDefResource == null){
			//no attr def to map against 
			return false;
		}
		
		// attribute is a system attribute if it is sameAs a JFS index property or dcterms:identifier
		StmtIterator sameAsProps = attrDefResource.listProperties(OWL.sameAs);
		while (sameAsProps.hasNext()) {
			Statement sameAsProp = sameAsProps.nextStatement();
			RDFNode sameAsObject = sameAsProp.getObject();
			// Literal and blank-node sameAs values are skipped before getResource().getURI() is
			// called on the statement.
			if (sameAsObject.isURIResource()) {
				String sameAsObjectUri = sameAsProp.getResource().getURI();
				if (isWellKnownJfsIndexProperty(sameAsObjectUri) || 
						sameAsObjectUri.equals("http://purl.org/dc/terms/identifier")) {
					isSystemAttribute = true;
					break;
				}
				
			}
		}
		return isSystemAttribute;
	}
	
	/**
	 * Same scan as isSystemAttribute but without the dcterms:identifier case. A definition sameAs
	 * identifier is therefore a system attribute but not an index property.
	 */
	public boolean isJfsIndexProperty(String url){
		boolean isJfsIndexProperty = false;
		// get the concept model
		Resource attrDefResource = getAttributeDefinition(url);
		
		if(attrDefResource == null){
			return false;
		}
		
		// attribute is a JFS index property if it is sameAs a well known JFS index property
		{
			StmtIterator sameAsProps = attrDefResource.listProperties(OWL.sameAs);
			while (sameAsProps.hasNext()) {
				Statement sameAsProp = sameAsProps.nextStatement();
				RDFNode sameAsObject = sameAsProp.getObject();
				if (sameAsObject.isURIResource()) {
					String sameAsObjectUri = sameAsProp.getResource().getURI();
					if (isWellKnownJfsIndexProperty(sameAsObjectUri)) {
						isJfsIndexProperty = true;
						break;
					}
					
				}
			}
		}
		return isJfsIndexProperty;
	}
	
	private boolean isWellKnownJfsIndexProperty(String uri){
		return WELL_KNOWN_JFS_INDEX_PROPERTIES.contains(uri);
	}
	
	/**
	 * Returns the shared static set itself, not a copy.
	 */
	public Set<String> getWellKnownJfsIndexProperties(){
		return WELL_KNOWN_JFS_INDEX_PROPERTIES;
	}

	/**
	 * True if the link type URI appears anywhere in the feed model. Jena's containsResource
	 * matches it as subject, predicate or object. This may trigger a feed build.
	 */
	public boolean containsLinkType(String linkTypeUri) {
		Model feedModel = getTypesFeed().getFeedModel();
		Resource resource = feedModel.getResource(linkTypeUri);
		if(feedModel.containsResource(resource)){
			return true;
		}
		return false;
	}
	
	public String getProjectUrl () {
		return projectUrl;
	}

	/**
	 * Clears every cached type and the feed, and records the current time as lastModified. With a
	 * configuration, it also asks the configuration cache service for the configuration's change
	 * sets and has the provider invalidate the type systems for each one.
	 */
	void invalidate() {
		typeCache.invalidateAll();
		invalidateTypeCacheFeed();
		
		if(configurationUrl != null) {
			List<String> changeSets = ((IConfigurationCacheService)serviceProvider.getService(IConfigurationCacheService.class)).getAllChangeSets(configurationUrl, false);
			
			IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
			for(String changeSet : changeSets) {
				typeSystemProvider.invalidateTypeSystems(changeSet);
			}
		}
	}

	/**
	 * The caller gets feed.copy(), separate from the instance the type system keeps.
	 */
	public ProjectTypesFeed getTypesFeedCopy() {
		return internalGetTypeFeed(true);
	}

	/**
	 * Returns the instance held by the type system; callers share it.
	 */
	public ProjectTypesFeed getTypesFeed() {
		return internalGetTypeFeed(false);
	}

	/**
	 * Double-checked load. A non-null feed is returned without locking. Otherwise the static lock
	 * is taken, the check repeated, and the feed built if still missing. The counter comment
	 * records which path ran: current, current (under lock), populate or out-of-date. Runtime
	 * failures are logged with a toString dump of the cache and rethrown.
	 */
	private ProjectTypesFeed internalGetTypeFeed(final boolean copy) {
		TimeCounter.Run counter = null;
		if(copy) {
			counter = typesFeedCopyCounter.start();
		} else {
			counter = typesFeedCounter.start();
		}
		
		String comment = null;
		try {
			final ProjectTypesFeed feed;
			
			// Even here, getLocalFeed reads the field again and re-checks it, because
			// invalidateTypeCacheFeed can null it between the check and the read.
			if (isTypesFeedCurrent()) {
				StringBuilder b = new StringBuilder();
				feed = getLocalFeed(b);
				comment = b.toString();
			} else {
				// The lock is static, so feed builds for all projects and configurations run one
				// at a time.
				synchronized (PROJ_TYPEFEED_LOCK) {
					if (isTypesFeedCurrent()) 
					{
						StringBuilder b = new StringBuilder();
						feed = getLocalFeed( b);
						comment = b.toString();
					} else {
						// Types feed needs to be populated
						log.debug("Types feed out of date. Querying to populate type feed for project "+projectUrl);
						feed = populateTypesFeed();
						comment = "out-of-date";
					}
				}
	
			}
			// Copying happens outside the lock, on the feed captured in this call.
			if(!copy)
				return feed;
			else 
				return feed.copy();
		} catch (RuntimeException ex) {
			log.error("Exception detected: Type System State:\n"+this.toString(), ex);
			throw ex;
		} finally {
			// Runs on the error path too, with a null comment if the failure came before a path
			// was chosen.
			counter.stop(comment);
		}
	}
	
	/**
	 * Returns the current feed, rebuilding it under the lock if it was reset after the caller's
	 * currency check. The path taken is written to the comment builder for the timing counter.
	 */
	private ProjectTypesFeed getLocalFeed(final StringBuilder comment) {
		ProjectTypesFeed local;
		local = typesFeed;
		if (local == null) {
			synchronized (PROJ_TYPEFEED_LOCK) {
				if(typesFeed == null){
					// Types feed needs to be populated
					log.debug("Types feed reset. Querying to populate type feed for project "+projectUrl);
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
	 * Called from places that already hold PROJ_TYPEFEED_LOCK; Java monitors are reentrant, so
	 * taking it again here does not block. Sets the field and returns the newly built feed.
	 */
	private ProjectTypesFeed populateTypesFeed(){
		synchronized (PROJ_TYPEFEED_LOCK) {
			typesFeed = getAggregateTypesFeedFromJfs();
			return typesFeed;
		}
	}

	/**
	 * @param typeUri
	 * @return type resource for a given rdf type concept URI, or null if there is none
	 */
	@Override
	public Resource getTypeResource (String typeUri) {
		// Guava caches reject null keys, so null is answered here before the cache is touched.
		if (typeUri == null) {
			return null;
		}
		try {
			// An absent marker becomes null, so unknown, invalid and failed types all look the
			// same to callers.
			Optional<TypeResource> typeResource = typeCache.get(typeUri);
			return typeResource.isPresent() ? typeResource.get().resource : null;
		} catch (ExecutionException e) {
			log.error("getTypeResource", e);
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Removes one cached type but still resets the whole feed, because the feed merges every type.
	 * The type URI is passed on to the change-set type systems so they drop only that entry.
	 */
	void invalidateType(String typeUri) {
		typeCache.invalidate(typeUri);
		invalidateTypeCacheFeed();
		
		if(configurationUrl != null) {
			List<String> changeSets = ((IConfigurationCacheService)serviceProvider.getService(IConfigurationCacheService.class)).getAllChangeSets(configurationUrl, false);
			
			IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
			for(String changeSet : changeSets) {
				typeSystemProvider.invalidateTypeSystems(changeSet, typeUri);
			}
		}
	}
	/**
	 * Attribute definitions and attribute types share the same cache as object and link types.
	 */
	public Resource getAttributeDefinition (String attributeDefinitionUri) {
		return getTypeResource(attributeDefinitionUri);
	}

	/**
	 * Maps a global well-known URI to this project's resource through the WellKnownTypesCache
	 * singleton. A null or empty project map causes one clear and rebuild before the lookup. An
	 * unmatched URI returns null.
	 */
	public Resource getTypeSystemResourceByWellKnownUri(String wellKnownResourceUri) {
		Map<String, Resource> wellKnownTypesForProject = (WellKnownTypesCache.getInstance().getWellKnownTypes(getProjectUrl()));
		if (null == wellKnownTypesForProject || wellKnownTypesForProject.size() == 0){
			if (log.isWarnEnabled()) {
				log.warn("Could not retrieve the well known Types map for project <" + getProjectUrl() + ">, attempting rebuild of Well Types for the project.");
			}
			WellKnownTypesCache.getInstance().clear(getProjectUrl());
			wellKnownTypesForProject = WellKnownTypesCache.getInstance().getWellKnownTypes(getProjectUrl());
		}		
		return wellKnownTypesForProject.get(wellKnownResourceUri);	
	}

	/**
	 * Takes the first subject carrying RRMType.range in the definition's model, reads that
	 * statement's range object URI, and loads it as an attribute type. The exceptions from
	 * getRangeResource propagate.
	 */
	public Resource getAttributeTypeFromAttributeDefinitionRange(String attributeDefinitionUrl) {
		Resource attrDefResource = getRangeResource(attributeDefinitionUrl);
		return getAttributeType(((Resource) attrDefResource.getProperty(RRMType.range).getObject()).getURI());
	}

	/**
	 * True when the definition loads and any subject in its model carries RRMType.range, not only
	 * the definition resource itself.
	 */
	public boolean attributeDefinitionHasRangeResource(String attributeDefinitionUrl) {
		boolean hasRange = false;
		Resource attrDef = getAttributeDefinition(attributeDefinitionUrl);
		if(attrDef != null) {
			ResIterator attrDefResIterator = attrDef.getModel().listResourcesWithProperty(RRMType.range);
			if (attrDefResIterator.hasNext()) {
				hasRange = true;
			} 
		} 
		
		return hasRange;
	}	
	
	/**
	 * Throws "Invalid attribute definition url." when the definition does not load, and "Invalid
	 * model." when it loads but no subject has a range.
	 */
	private Resource getRangeResource(String attributeDefinitionUrl) {
		Resource attrDef = getAttributeDefinition(attributeDefinitionUrl);
		if(attrDef != null){
			ResIterator attrDefResIterator = attrDef.getModel().listResourcesWithProperty(RRMType.range);
			if (attrDefResIterator.hasNext()) {
				return (Resource) attrDefResIterator.next();
			} else {
				throw new RuntimeException("Invalid model.");
			}  
		} 
		throw new RuntimeException("Invalid attribute definition url.");
		
	}
		
	/**
	 * Same cache lookup as getTypeResource; null if the type is unknown.
	 */
	public Resource getAttributeType (String attributeTypeUrl) {
		return getTypeResource(attributeTypeUrl);
	}
	
		/**
		 * Resolves the enum's global URI to the project-scoped resource; null if the project has
		 * none.
		 */
		public Resource getWellKnownAttributeType(WellKnownAttributeType attributeType){
			String wellKnownUri = attributeType.getResource().getURI();
			return getTypeSystemResourceByWellKnownUri(wellKnownUri);
		}
		
		/**
		 * Unlike getWellKnownAttributeType, a missing project resource throws NullPointerException
		 * with a message naming the definition.
		 */
		@Override
		public Resource getWellKnownAttributeDefinition(WellKnownAttributeDefinition attributeDef) {
			Preconditions.checkNotNull(attributeDef, "attributeDef can not be null");
			String wellKnownUri = attributeDef.getResource().getURI();
			return Preconditions.checkNotNull(getTypeSystemResourceByWellKnownUri(wellKnownUri), "Could not find project specific Resource for well-known attribute definition: " + attributeDef);
		}

		/**
		 * Uses the first subject in the model with RRMType.valueType and looks up the enum by that
		 * subject's dcterms title. It returns null for a null model or when no subject has a value
		 * type.
		 */
		public WellKnownAttributeType getWellKnownAttributeType (final Model attributeTypeModel) {
			if (attributeTypeModel == null) {
				return null;
			}
			ResIterator valueType = attributeTypeModel.listResourcesWithProperty(RRMType.valueType); 
			Property dcTitle = attributeTypeModel.createProperty(RRMType.getDcTermsUrlFor(DC.title));
			WellKnownAttributeType wellKnownAttributeType = null;
			if (valueType.hasNext()){
				Resource valueTypeResource = (Resource) valueType.next();
				String title = valueTypeResource.getProperty(dcTitle).getLiteral().getString();
				wellKnownAttributeType = WellKnownAttributeType.findWellKnownAttributeType(title);
			}
			return wellKnownAttributeType;

		}
		
		/**
		 * Uses the owl:sameAs value Jena returns for this resource; if there are several, Jena
		 * picks one.
		 */
		public WellKnownAttributeType getWellKnownAttributeType (final Resource attributeType) {
			WellKnownAttributeType wellKnownAttributeType = null;
			if(attributeType.hasProperty(OWL.sameAs)) {
				String sameAsUrl = attributeType.getProperty(OWL.sameAs).getResource().getURI();
				wellKnownAttributeType = WellKnownAttributeType.findWellKnownAttributeType(sameAsUrl);
			}	
			return wellKnownAttributeType;
		}
		
		/**
		 * Same as the resource overload above, but resolves through the sameAs lookup on the enum.
		 */
		public WellKnownAttributeType getWellKnownAttributeTypeBySameAs (final Resource attributeType) {
			WellKnownAttributeType wellKnownAttributeType = null;
			if(attributeType.hasProperty(OWL.sameAs)) {
				String sameAsUrl = attributeType.getProperty(OWL.sameAs).getResource().getURI();
				wellKnownAttributeType = WellKnownAttributeType.findWellKnownAttributeTypeBySameAs(sameAsUrl);
			}	
			return wellKnownAttributeType;
		}
		
		/**
		 * Scans the whole model and uses the first subject with any owl:sameAs, not a named
		 * resource.
		 */
		public WellKnownAttributeDefinition getWellKnownAttributeDefinition (final Model attributeDefinition) {
			ResIterator sameAs = attributeDefinition.listResourcesWithProperty(OWL.sameAs);
			WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
			if(sameAs.hasNext()) {
				Resource sameAsResource = (Resource) sameAs.next();
				String sameAsUrl = sameAsResource.getProperty(OWL.sameAs).getResource().getURI();
				wellKnownAttributeDefinition = WellKnownAttributeDefinition.findWellKnownAttributeDefinition(sameAsUrl);
			}	
			return wellKnownAttributeDefinition;
		}

		/**
		 * Null-tolerant form that reads owl:sameAs directly from the given resource.
		 */
		public WellKnownAttributeDefinition getWellKnownAttributeDefinition (final Resource attributeDefinition) {
			if (attributeDefinition == null) 
			{
				return null;
			}
			WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
			if(attributeDefinition.hasProperty(OWL.sameAs)) {
				String sameAsUrl = attributeDefinition.getProperty(OWL.sameAs).getResource().getURI();
				wellKnownAttributeDefinition = WellKnownAttributeDefinition.findWellKnownAttributeDefinition(sameAsUrl);
			}	
			return wellKnownAttributeDefinition;
		}
		
		/**
		 * Loads through the cache and delegates to the model overload, so any sameAs subject in
		 * the definition's model counts.
		 */
		public WellKnownAttributeDefinition getWellKnownAttributeDefinition (String attributeDefinitionUrl) {
			Resource resource = getAttributeDefinition(attributeDefinitionUrl);
			if (resource==null) {
				return null;
			}
			Model attributeDefinition = resource.getModel();
			return  getWellKnownAttributeDefinition(attributeDefinition);
			
		}
		
		/**
		 * Returns null when the type does not load or its model has no owl:sameAs subject;
		 * otherwise it looks up the enum by the first sameAs target found.
		 */
		public WellKnownLinkType getWellKnownLinkType(String linkTypeUrl){
				Resource linkTypeResource = getTypeResource(linkTypeUrl);
			WellKnownLinkType wellKnownLinkType = null;
			if (linkTypeResource != null) {
				ResIterator sameAs = linkTypeResource.getModel().listResourcesWithProperty(OWL.sameAs); 
				if(sameAs.hasNext()) {
					Resource sameAsResource = (Resource) sameAs.next();
					String sameAsUrl = sameAsResource.getProperty(OWL.sameAs).getResource().getURI();

					wellKnownLinkType = WellKnownLinkType.findWellKnownLinktType(sameAsUrl);
				}
			}
			return wellKnownLinkType;
		}	
		
		/**
		 * Same lookup as getWellKnownLinkType, against the OSLC link type enum.
		 */
		public OSLCLinkType getOSLCLinkType(String linkTypeUrl) {
			Resource linkTypeResource = getTypeResource(linkTypeUrl);
			
			if (linkTypeResource == null) 
				return null;

			ResIterator sameAs = linkTypeResource.getModel().listResourcesWithProperty(OWL.sameAs); 
			
			OSLCLinkType oslcLinkType = null;
			
			if(sameAs.hasNext()) {
				Resource sameAsResource = sameAs.next();
				String sameAsUrl = sameAsResource.getProperty(OWL.sameAs).getResource().getURI();

				oslcLinkType = OSLCLinkType.findWellKnownType(sameAsUrl);
			}

			return oslcLinkType;
		}
		
		/**
		 * Given well known artifact format pattern RRMVocabulary.ArtifactFormats
		 * determine the resource instance for this project.
		 * @param ArtifactFormats
		 * @return Resource  format resource descriptor of WellKnownArtifactFormats
		 *
		 */
		@Override
		public Resource getWellKnownArtifactFormat(ArtifactFormats artifactFormat) {
			// Builds the project format URI as the project's ArtifactFormats type URI, then "#",
			// then the format name. For a project type URI P and format name N, the result is P#N.
			// The resource is created in the model of the global well-known resource, not the
			// project model.
			Resource wellKnownArtifactFormatType =  WellKnownAttributeType.ArtifactFormats.getResource();
			Model parentModel = wellKnownArtifactFormatType.getModel();
			String wellKnownUri = wellKnownArtifactFormatType.getURI();
			Resource projectScopedFormatsType = getTypeSystemResourceByWellKnownUri(wellKnownUri);
			return parentModel.createResource(projectScopedFormatsType.getURI()+"#"+artifactFormat.getName());
		}

		/**
		 * Maps a project format URL back to the enum. It returns null unless the project's
		 * ArtifactFormats model has a statement with that URL as subject; otherwise the URL's
		 * fragment is used to find the format.
		 */
		public ArtifactFormats findWellKnownArtifactFormat(String internalArtifactFormatURL) {
			Resource wellKnownArtifactFormatType =  WellKnownAttributeType.ArtifactFormats.getResource();
			String wellKnownUri = wellKnownArtifactFormatType.getURI();
			Resource artifactFormats = getTypeSystemResourceByWellKnownUri(wellKnownUri);
			// The null predicate and object act as wildcards, so any statement about the URL
			// counts.
			if(artifactFormats.getModel().contains(artifactFormats.getModel().getResource(internalArtifactFormatURL), null, (Resource)null)){
				String fragment = URIUtil.parse(internalArtifactFormatURL).fragment;
				return ArtifactFormats.findArtifactFormat(fragment);
			}else{	
				return null;
			}
		}

		
		/**
		 * Searches the types feed, not the query index, so a feed build may happen first.
		 */
		public String findAttributeDefinitionUriByTitle(String attributeDefinitionTitle, boolean caseSensitive) {
			return findUriByTitleAndRdfType(attributeDefinitionTitle, RRMType.RmType.AttributeDefinition.getResource().getURI(), caseSensitive);
		}
		
		public String findObjectTypeUriByTitle(String objectTypeTitle, boolean caseSensitive) {
			return findUriByTitleAndRdfType(objectTypeTitle, RRMType.RmType.ObjectType.getResource().getURI(), caseSensitive);
		}
		
		/**
		 * Queries the index for every resource typed as an attribute definition whose
		 * resourceContext is this project, within this configuration. It returns null if the query
		 * service returns null, and otherwise a list that may be empty.
		 */
		public List<String> findAllAttributeDefinitionUris() {
			String queryStr = 
					"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
					"PREFIX " + XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">\n" +
					"\n" +
					"SELECT ?uri\n" +
					"WHERE { \n" +
					"  ?uri rdf:type <" + RRMType.RmType.AttributeDefinition.getResource().getURI() + "> .\n" +
					"  ?uri " + XmlNamespaces.Jfs.getPrefix() + ":" + JFSFoundationVocabulary.resourceContext.getLocalName() + " <" + projectUrl + "> .\n" +
					"}";
			
			List<String> uris = new ArrayList<String>();
				QueryParams params = new QueryParams();
				{
					params.setPreauthorizedUser();
					params.setProjectContext(getProjectUrl());
					params.setConfigurationUri(getConfiguration());
					params.setQuery(queryStr);
					
					// Unlike collectProjectTypesFromHead, no global configuration is passed here,
					// and indexing is not awaited first.
					QueryResults queryResults = QueryServiceUtil.querySparql(queryStr, new RestParams(), params, null, true, false);
					if (queryResults == null) 
					{
						return null;
					}
					
					for (Result queryResult : queryResults.getResults()) 
					{
						String uri = queryResult.getBindingByName("uri").getUri();
						uris.add(uri);
					}
				}
			return uris;
		}
		
		/**
		 * Walks feed resources with the given rdf:type and returns the URI of the first whose
		 * dcterms:title matches. If several match, Jena's iteration order decides which is
		 * returned. It returns null when none match.
		 */
		private String findUriByTitleAndRdfType(String title, String rdfTypeUri, boolean caseSensitive) {
			ProjectTypesFeed feed = getTypesFeed();
			Model feedModel = feed.getFeedModel();
			
			ResIterator withRdfTypeIt = feedModel.listResourcesWithProperty(RDF.type,feedModel.createResource(rdfTypeUri));
			while (withRdfTypeIt.hasNext()) {
				Resource res = withRdfTypeIt.next();
				Statement titleStmt = res.getProperty(DCTerms.title); 
				if (titleStmt != null) {
					String resTitle = titleStmt.getString();
					if (resTitle != null) {
						// Case-insensitive matching uses equalsIgnoreCase, so "Priority" matches
						// "priority".
						boolean match = caseSensitive ? resTitle.equals(title) : resTitle.equalsIgnoreCase(title);
						if (match) {
							return titleStmt.getSubject().getURI();
						}
					}
				}
			}

			return null;
		}
		
		/**
		 * Two steps, find the type URLs and then load them; populateTypesFeed runs this under
		 * PROJ_TYPEFEED_LOCK.
		 */
		private ProjectTypesFeed getAggregateTypesFeedFromJfs() {
			List<String> typeUrls = collectProjectTypesFromHead();
			return processBatchGetTypeResponsesForTypesFeed(typeUrls);
		}
		
		/**
		 * Waits until indexing has caught up with lastModified, then queries for every resource
		 * that is part of the types service, has this project as resourceContext, and has a
		 * dc:title. Paging is automatic and there is no timeout, so all matching URLs are
		 * returned.
		 */
		private List<String> collectProjectTypesFromHead() {
			waitForIndexing();
			List<String> typeUrls = Lists.newArrayList();
			RestParams restParams = new RestParams().setProjectContext(projectUrl).setPreauthorizedUser();
			restParams.setConfigurationUri(configurationUrl);
			restParams.setGlobalConfigurationUri(globalConfigUrl);

			// query for the URLs of all type resources of the project
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
			queryBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
			queryBuilder.append("SELECT ?resource\n");
			queryBuilder.append("WHERE {\n");
			// only resources that are part of the types service
			queryBuilder.append("?resource dc:isPartOf <");
			// The types service URL is the front-side base URL, then "/", then the service name.
			queryBuilder.append(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getName());
			queryBuilder.append(">. \n");
			queryBuilder.append("?resource jfs:resourceContext <");
			queryBuilder.append(projectUrl);
			queryBuilder.append("> .\n");
			// Requiring a title also drops any type resource that has none.
			queryBuilder.append("?resource dc:title ?title .\n");
			queryBuilder.append("}");

			QueryParams qp = new QueryParams();
			qp.setProjectContext(this.projectUrl);
			qp.setPreauthorizedUser();
			qp.setAutoPage(true);
			qp.setConfigurationUri(configurationUrl);
			qp.setGlobalConfigurationUri(globalConfigUrl);
			// Disabling the timeout lets the full list load on large projects instead of stopping
			// part way.
			qp.setEnableQueryTimeout("false");
			qp.setQueryTimeout(-1L);
			qp.setAutoPage(true);
			qp.setContentType(HttpContentTypes.SparqlUtf8.getMimeType());
			QueryResults queryResults = QueryServiceUtil.querySparql(queryBuilder.toString(), restParams, qp, null, true, false);
			List<Result> results = queryResults.getResults();
			for (Result result : results) {
				Binding uriBinding = result.getBindingByName("resource");
				// Rows without a resource binding are skipped rather than added as null.
				if (uriBinding != null) {
					typeUrls.add(uriBinding.getUri());
				}
			}
			return typeUrls;
		}
		
		/**
		 * Formats the millisecond lastModified as an XSD time. It starts at 0, so before any
		 * invalidation this is the epoch. It returns null only when there is no project.
		 */
		private String getLastModified() {
			if(this.projectUrl == null)
				return null;
			
			// Timestamp takes milliseconds, the same unit setLastModified stores.
			return DateFormatterUtil.formatTimeXSD(new Timestamp(this.lastModified));
		}
		
		/**
		 * Sets the last modified value to indicate that the type feed cache should wait for this modification to be indexed
		 * @param newLastModified
		 */
		public void setLastModified(final String newLastModified) {			
			// Only moves forward. With a stored time of 1000 ms, a parsed time of 500 ms is
			// ignored and 2000 ms replaces it. A parse failure is rethrown unchecked. Nothing
			// happens without a project or with a null value.
			if (this.projectUrl == null || newLastModified == null)
				return;
			
			Timestamp newLastModifiedDate;
			try {
				newLastModifiedDate = DateFormatterUtil.parseTimeXSD(newLastModified);
			} catch (ParseException e) {
				throw Throwables.propagate(e);
			}            
			Timestamp lastModDate = new Timestamp(this.lastModified);
			// The before() check keeps lastModified from moving backwards when updates arrive out
			// of order.
			if(lastModDate.before(newLastModifiedDate)) {
				this.lastModified = newLastModifiedDate.getTime();
			}
		}
		
		/**
		 * Blocks through the indexing helper until the index covers lastModified, so the type
		 * query sees changes made before the last invalidation.
		 */
		private void waitForIndexing() {
			if(this.projectUrl == null)
				return;
			
			String lastModified = getLastModified();
			if (lastModified != null) {
				IIndexingHelper indexingHelper = (IIndexingHelper)Activator.getInstance().getService(IIndexingHelper.class);
				indexingHelper.waitForIndexing(lastModified);
			}
		}

		/**
		 * Loads the sorted URLs through the cache in one batch, merges each present type's model
		 * into a fresh RRM model, and feeds each etag into a murmur3_32 hash. The same set of
		 * types with the same etags yields the same feed etag whatever order the query returned.
		 */
		private ProjectTypesFeed processBatchGetTypeResponsesForTypesFeed(List<String> typeUrls) {
			final Model model = RRMModel.initialiseRRMModel();
			
			List<String> sorted = Lists.newArrayList(typeUrls);
			Collections.sort(sorted); // sorted for a repeatable etag hash
			List<Optional<TypeResource>> resources = getTypeResources(sorted);
			// The hash covers etags only, so a change to a type's content changes the feed etag
			// only if its etag changes.
			final Hasher hasher = Hashing.murmur3_32().newHasher();
			for (Optional<TypeResource> otype : resources) {
				// Absent types add nothing to the model or the hash. Without a configuration the
				// list is empty, which gives an empty model and the hash of no input.
				if (!otype.isPresent()) {
					continue;
				}
				TypeResource type = otype.get();
				Resource resource = type.resource;
				String typeEtag = type.etag;
				model.add(resource.getModel());
				hasher.putString(typeEtag, Charsets.UTF_8);
			}
			String generatedEtag = hasher.hash().toString();
			return new ProjectTypesFeed(model, generatedEtag);
		}
		
		/**
		 * 	Get the type resources for the given uris, in the same order
		 *
		 * @param uris
		 * @return 	list of type resources, absent where a uri has no type resource;
		 			empty if there is no configuration
		 */
		public List<Optional<TypeResource>> getTypeResources(final List<String> uris) {
			// Without a configuration this returns an empty list, not one absent per URI, so its
			// size can differ from the input.
			if(configurationUrl == null) {
				return Collections.emptyList();
			} else {
				try {
					// getAll loads only the keys not already cached, in one loadAll call.
					final ImmutableMap<String, Optional<TypeResource>> all = typeCache.getAll(uris);
					// Returns a lazy view over the immutable result. It has the same order and
					// size as uris, and duplicate URIs map to the same entry.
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
		}
		
		/**
		 * @param typeUri
		 * @return model of the type resource for a given rdf type concept URI
		 */
		public Model getTypeResource(final String typeUri, boolean useCache) {
			// Returns the model behind the cached resource of typeUri.
			return getTypeResource(typeUri).getModel();
		}
		
		/**
		 * Nulls the feed under the lock so no reader keeps using it, then records the current
		 * time. The next build then waits until indexing has caught up to this invalidation.
		 */
		void invalidateTypeCacheFeed() {
			synchronized (PROJ_TYPEFEED_LOCK) {
				// type feed cache reseting
				typesFeed = null;
				log.info("Type feed cache reset for project "+projectUrl);
			}
			
			// remember that the cache was invalidated at this particular time
			this.setLastModified(DateFormatterUtil.formatTimeXSD(new Timestamp(System.currentTimeMillis())));
		}
		
		/**
		 * @return true if the types feed is loaded
		 */
		private boolean isTypesFeedCurrent() {
			// The volatile field is read once into a local, so the null check and the log refer to
			// the same value.
			final ProjectTypesFeed feed = typesFeed;
			if (feed == null) {
				log.debug("CRRRS4120I  Local project type feed not current for project " + projectUrl);
				return false;
			}
			return true;
		}
		
		/**
		 * Unions the attribute URIs of all the given types. A null collection gives an empty
		 * immutable set, and unknown types add nothing.
		 */
		public Set<String> getObjectTypeAttributes(Collection<String> ofTypes) {
			if (ofTypes == null) {
				return Collections.emptySet();
			}
			Set<String> typeAttributes = Sets.newHashSet();
			for(String ofType : ofTypes) {
				Set<String> attributes = getAttributes(ofType);
				typeAttributes.addAll(attributes);
			}
			return typeAttributes;
		}
		
		
		/**
		 * @param String resource URI
		 * @return Set<String> a set of attribute URIs
		 * 
		 */
		private Set<String> getAttributes(String ofType) {
			// Collects the object URIs of every RRMType.hasAttribute statement on the type
			// resource; an unknown type gives an empty set.
			Set<String> attributes = new HashSet<String>();
			Resource objectType = getTypeResource(ofType);
			if (objectType == null) {
				return attributes;
			}
			// Only hasAttribute statements on the type resource itself are read, not others in its
			// model.
			for(StmtIterator iterator = objectType.listProperties(RRMType.hasAttribute); iterator.hasNext();) {
				Statement hasAttrStmt = (Statement)iterator.next();
				RDFNode object = hasAttrStmt.getObject();
				if(object != null){
					String attr = object.asResource().getURI();
					attributes.add(attr);
				}
			}
			return attributes;
		}

		/**
		 * @param typeUri
		 * @return String uri return the well known URI that this URI represents, or else return the end uri
		 */
		public String getMostWellKnownType(final String typeUri) {
			// Splits off the suffix reported by UriValue. For a valid front URI it swaps the base
			// for the first match among the OSLC link type, well-known attribute definition and
			// well-known link type. The suffix is then re-attached with "#". For example, D#s,
			// with D a definition sameAs well-known W, becomes W#s. Any failure is rethrown as
			// RuntimeException.
			UriValue uriValue = new UriValue(typeUri);
			String endUrl =uriValue.getWithoutSuffix();
			try{
				OSLCLinkType oslcLinkType  = null;
				WellKnownAttributeDefinition wad = null;
				if (Config.getInstance().isValidFrontUri(endUrl)) {
					oslcLinkType = getOSLCLinkType(endUrl);
					if (oslcLinkType!=null) {
						endUrl = oslcLinkType.getWellKnownURI();					
					} else {
						wad = getWellKnownAttributeDefinition(endUrl);
						if (wad !=null) {
							endUrl = wad.getResource().getURI();	
						} else {
							WellKnownLinkType wlt = getWellKnownLinkType(endUrl);					
							if (wlt !=null) {
								endUrl = wlt.getResource().getURI();
							} 
							
						}
					}
				}
				// URIs that are not valid front URIs skip the lookups but still have their suffix
				// re-attached.
				String suffix = uriValue.getSuffix();

				return suffix == null ? endUrl : endUrl+"#"+suffix;
			} catch (final Exception e){
				throw new RuntimeException(e);
			}
		}

		/**
		 * Returns the single feed resource that is owl:sameAs the given URI, optionally limited to
		 * one rdf:type. It returns null when none match and throws when more than one matches,
		 * listing their URIs.
		 */
		public String findGenericTypeDefinitionBySameAs(String sameAsURI, Resource resourceType) {
			ProjectTypesFeed feed = getTypesFeed();
			Model feedModel = feed.getFeedModel();
			ResIterator defs = feedModel.listResourcesWithProperty(OWL.sameAs, feedModel.createResource(sameAsURI));
			List<String> adefs = Lists.newArrayList();
			while (defs.hasNext()) {
				Resource res = defs.next();
				if (resourceType==null) {
					adefs.add(res.getURI());
				} else if (resourceType.equals(res.getPropertyResourceValue(RDF.type))) {
					adefs.add(res.getURI());
				}
			}
			// The check runs after the whole scan, so the error message lists every duplicate.
			if (adefs.size()>1) {
				throw new RuntimeException(String.format("Type system corrupt, found more than 1 attribute definition. [%s]", Joiner.on(',').join(adefs)));
			}

			return Iterables.getFirst(adefs, null);
		}
		/**
		 *
		 * @param Type concept type url input
		 * @return revisioned type url, keeping the fragment of the input, or null if the type is not in the configuration
		 */
		public String getRevisionedType(String attUri) {
			// The fragment is cleared so the cache key is the concept URL alone. For C#f, metadata
			// for C with resource URL V gives V#f, and C gives V. It returns null when the concept
			// has no type in the configuration.
			URIUtil.ParsedURI base = URIUtil.parse(attUri);
			base.fragment = null;

			TypeResource typeResource = getTypeResourceMetadata(base.toString());
			if (typeResource != null) {
				URIUtil.ParsedURI parsed = URIUtil.parse(attUri);
				URIUtil.ParsedURI revisioned = URIUtil.parse(typeResource.getResourceUrl());
				if (parsed.fragment != null) {
					revisioned.fragment = parsed.fragment;
					return revisioned.toString();
				}
					return revisioned.toString();

			} else {
				return null;
			}
		}
		/**
		 * Returns the cached entry with its etag, version URL and audit fields, or null if absent.
		 */
		public TypeResource getTypeResourceMetadata(String typeUri) {
			try {
				return typeCache.get(typeUri).orNull();
			} catch (ExecutionException e) {
				throw  Throwables.propagate(e);
			}
		}
		
		public String getConfiguration() {
			return configurationUrl;
		}
		
		public String getGlobalConfiguration() {
			return globalConfigUrl;
		}
		
	/**
	 * Dumps the configuration URLs and every cached entry, sorted by URL so dumps compare easily.
	 * It reads the cache map view, so it triggers no loading.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new  StringBuilder();
		sb.append("ProjectTypeSysytem{\n");
		sb.append("\t projectUrl = ").append(projectUrl).append("\n");
		sb.append("\t configurationUrl = ").append(configurationUrl).append("\n");
		sb.append("\t globalConfigUrl = ").append(globalConfigUrl==null?"null":globalConfigUrl).append("\n");
		sb.append("\t typeCache = {\n");
		Map<String,Optional<TypeResource>> cacheContent = typeCache.asMap();
		// Absent markers print as "{ EMPTY }", which shows the types that failed to resolve.
		for (final String typeUrl : Ordering.natural().sortedCopy(cacheContent.keySet())) {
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
}
