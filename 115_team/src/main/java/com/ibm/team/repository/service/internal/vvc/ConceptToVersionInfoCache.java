/*
 * Maps concept strings to the VersionInfoInternal that one Configuration selects, loading missing
 * keys through server data queries and storing misses as
 * LocalConfigMgmtCacheManager.VERSION_NOT_FOUND_MARKER, which the public get methods turn into
 * null or drop. For a non-baseline configuration a concept resolves to its current row. For a
 * baseline it resolves to the newest non-internal row of the parent configuration created no later
 * than the baseline. A miss there continues through the caches of ancestor baselines, which the
 * shared LocalConfigMgmtCacheManager supplies. The prePopulate methods bulk-load the same rows,
 * update overwrites entries with local changes, and each cache event is counted through a
 * CacheCounterHandler.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class ConceptToVersionInfoCache extends AbstractConfigurationHelperCache<String,VersionInfoInternal,IServerQueryService> {
  private static final String CACHE_NAME = null;
  /**
   * Ancestor baselines searched, in list order, after this cache misses; filled once in the
   * constructor and left null for a non-baseline configuration, where only the non-baseline code
   * paths run.
   */
  private List<Configuration> ancestorBaselines = null;
  /**
   * Set once from configuration.isBaseline(); selects the baseline or non-baseline branch in the
   * lookup, population and query-building methods.
   */
  private boolean isConfigurationBaseline = false;
  private Configuration configuration = null;
  /**
   * Shared manager used to resolve configuration handles and to fetch the caches of the ancestor
   * baselines.
   */
  private LocalConfigMgmtCacheManager cacheManager = null;
  private CacheCounterHandler handlerForConceptToVersionCache = null;
  
  Logger LOGGER_CONCEPT_TO_VERSION = Logger.getLogger(ConceptToVersionInfoCache.class);
  
  public ConceptToVersionInfoCache(Configuration configuration, CacheCounterHandler handlerForConceptToVersionCache, IServerQueryService queryService, LocalConfigMgmtCacheManager cacheManager) throws TeamRepositoryException {
    super(null,queryService,false,0,false, null);
    
    this.configuration = configuration;
    isConfigurationBaseline = configuration.isBaseline();
    this.cacheManager = cacheManager;
    this.handlerForConceptToVersionCache = handlerForConceptToVersionCache;
	/*If the Configuration is a baseline then lookups also search the ancestor baselines of this baseline.
	 */
   if(isConfigurationBaseline){    	
	   // The ancestor list is computed once here and then stays fixed for the life of this cache.
	   ancestorBaselines = getBaselineAncestors(configuration);
	   if(ancestorBaselines!= null && !ancestorBaselines.isEmpty()){
			if(LOGGER_CONCEPT_TO_VERSION.isDebugEnabled()){
				LOGGER_CONCEPT_TO_VERSION.debug("***************ConceptToVersionCache Constructor For Baselines***************");
				LOGGER_CONCEPT_TO_VERSION.debug("Baseline is = " + configuration.getId());
				for(Configuration next : ancestorBaselines){
					LOGGER_CONCEPT_TO_VERSION.debug("Ancestor Baseline is = " + next.getId());
				}
			}
	   }
	  
   }
  }
  
	@Override
	public String getCacheName() {
		return CACHE_NAME;
	}

	@Override
	public VersionInfoInternal get(String key) throws TeamRepositoryException {
	
		VersionInfoInternal value = null;
			if(isConfigurationBaseline){
				value = getInBaseline(key);		
			}else{
				value = super.get(key);			
			}
			
			// Compared by identity with the shared marker, so a cached miss reaches the caller as
			// null, the same as a key with no value.
			if (value==LocalConfigMgmtCacheManager.VERSION_NOT_FOUND_MARKER) {
				return null;
			}else{			
				return value;
			}
	}
	
	@Override
	public Map<String,VersionInfoInternal> get(final Collection<String> keys) throws TeamRepositoryException {
		
		Map<String,VersionInfoInternal> result;
				
		if(!isConfigurationBaseline){		  
		  result = super.get(keys);		 
		  
		  // Drops marker entries, so a requested concept that has no version is simply absent from
		  // the returned map rather than mapped to null.
		  Iterator<Map.Entry<String, VersionInfoInternal>> iterator = result.entrySet().iterator();
		  while(iterator.hasNext()) {
			  Map.Entry<String, VersionInfoInternal> next = iterator.next();
			  if(LocalConfigMgmtCacheManager.VERSION_NOT_FOUND_MARKER.equals(next.getValue())) {
				  iterator.remove();
			  }
		  }
		  	  
		  return result;
		}else{
		  // Baseline results already omit concepts found in neither this cache nor any ancestor,
		  // so no marker filtering is needed here.
		  result = getInBaseline(keys);
		  return result;
		}
	}
	
	/**
	 * Runs the base-class lookup on this cache alone, skipping the ancestor search of the
	 * overridden get and keeping the marker; ancestors are queried through this so each answers
	 * only for its own configuration and does not search its own ancestors.
	 */
	private final VersionInfoInternal internalSuperGet(String key) throws TeamRepositoryException{
		return super.get(key);
	}
	
	private final Map<String,VersionInfoInternal> internalSuperGet(Collection<String> keys) throws TeamRepositoryException {
		return super.get(keys);
	}
	
	/**
	 * Tries this baseline first, then each ancestor cache in order, returning the first real
	 * version. If none has one, the value from the last ancestor tried (null or the marker) is
	 * returned, and get turns the marker into null.
	 */
	private VersionInfoInternal getInBaseline(String key) throws TeamRepositoryException{
		
		VersionInfoInternal version = super.get(key);

		if(version != null && version != LocalConfigMgmtCacheManager.VERSION_NOT_FOUND_MARKER){
			return version;
		}else{
			for(Configuration config : ancestorBaselines){
				ConceptToVersionInfoCache versionCache = cacheManager.getConceptToVersionCache(config);
				// An ancestor whose cache the manager does not return is skipped without logging,
				// unlike in the collection lookup.
				if(versionCache!= null){
		    		version = versionCache.internalSuperGet(key);
			    	if(version != null && version != LocalConfigMgmtCacheManager.VERSION_NOT_FOUND_MARKER){
				    	return version;
			    	}
				}
			}
		}
		return version;
	}
	
	private Map<String,VersionInfoInternal> getInBaseline(final Collection<String> keys) throws TeamRepositoryException {
		// Loads every key from this baseline's own cache; later passes only ask ancestors about
		// the keys still marked as not found.
		Map<String,VersionInfoInternal> tmp = super.get(keys);
		Map<String,VersionInfoInternal> versions = new HashMap<String,VersionInfoInternal>();
		
		// Starts at -1 because the break test pre-increments it, so the first ancestor used is
		// index 0. Example with two ancestors and keys {a,b,c}: own cache finds a; ancestor 0
		// finds b; ancestor 1 is asked only for c; then index reaches 2 and the loop ends.
		int index = -1;
		int ancestorBaselinesSize = ancestorBaselines.size(); 
		// Each pass looks up the keys still missing in the next ancestor baseline.
		while(true) {
			Set<String> misses = new HashSet<String>();
			for(Map.Entry<String,VersionInfoInternal> entry: tmp.entrySet()) {
		      VersionInfoInternal value = entry.getValue();
		      if (LocalConfigMgmtCacheManager.VERSION_NOT_FOUND_MARKER.equals(value)) {
		        misses.add(entry.getKey());
		      } else {
		        versions.put(entry.getKey(), value);
		      }
			}
			// Stops once nothing is missing or every ancestor has been asked; keys still missing
			// then are left out of the result.
			if (misses.isEmpty() || ancestorBaselinesSize <= ++index) 
		      break;
			
			Configuration config = ancestorBaselines.get(index);
			ConceptToVersionInfoCache versionCache = cacheManager.getConceptToVersionCache(config);
			if(versionCache!= null){
		      // If the ancestor cache is missing, tmp keeps the previous pass's results, so the
		      // same misses carry over to the next ancestor.
		      tmp = versionCache.internalSuperGet(misses);
			}else{
				LOGGER.error("Unable to load ConceptToVersionInfoCache for " + config.getName() + ", " + config.getId() );
			}
		}
		
		return versions;
	}
    
	/**
	 * The query parameters line up with the arguments each query creates: for a baseline, the
	 * parent handle and then the baseline's creation time; otherwise the configuration itself.
	 */
	private long internalPopulateCache(StorageConceptCache storageConceptCache, IServerQueryService service) throws TeamRepositoryException{
			IDataQuery query = isConfigurationBaseline ? getDataQueryBaseline(): getDataQueryConfiguration();
			// noOfVersionsToCacheInAConfig caps how many rows one population pass can read and
			// cache.
			query.setResultLimit(noOfVersionsToCacheInAConfig);
			Object[] queryParams = (Object[])null;
			
			if(isConfigurationBaseline){
				queryParams = new Object[] { configuration.getParent(), configuration.getCreationTime()};
			}else{
				queryParams = new Object[] { configuration };
			}	
			return doGet(query, queryParams, storageConceptCache, service);
			
	}

	/**
	 * Same as prePopulateCache, but each row read also records its storage-to-concept pair in the
	 * given StorageConceptCache.
	 */
	public long prePopulateCacheIncludingStorageConceptCache(StorageConceptCache storageConceptCache, IServerQueryService service) throws TeamRepositoryException{
		return internalPopulateCache(storageConceptCache, service);
	}
	
	public long prePopulateCache(IServerQueryService service) throws TeamRepositoryException{
		return internalPopulateCache(null, service);
	}
	
    private IDataQuery getDataQueryConfiguration() {
  	    
    	BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;

        IDataQuery query = IDataQuery.FACTORY.newInstance(model);

        // Current rows of the configuration, internal ones included, unlike the baseline query,
        // which excludes them.
        IPredicate filter = model.configuration()._eq(query.newItemHandleArg())._and(model.current()._isTrue());
        query.filter(filter);
        query.select(new ISelectionElement[]{model.concept(), model.version(), model.storage(), model.creationTime(), model.itemId(), model.internal()});
        
        return query;
    }
    
    private IDataQuery getDataQueryBaseline(){
    
	    BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
	
	    IDataQuery query = IDataQuery.FACTORY.newInstance(model);
	
	    // Reads the parent configuration's rows created at or before the baseline; newest-first
	    // order lets doGet's putIfAbsent keep the newest row for each concept.
	    IPredicate filter = model.configuration()._eq(query.newItemHandleArg())
	    		._and(model.creationTime()._ltOrEq(query.newDateTimeArg())) 
	    		._and(model.internal()._isFalse());
        query.filter(filter);

	    query.distinct();
	    query.orderByDsc(model.creationTime());
	    query.select(new ISelectionElement[]{model.concept(),model.version(),model.storage(),model.creationTime(),model.itemId(),model.internal()});
	    
	    return query;
      
    }
    /**
     * queryParams must arrive empty because this method fills it alongside each argument it
     * creates: the concept values, then the creation time, then the parent handle. The asserts run
     * only when assertions are enabled. The concept column is selected last, at index 5.
     */
    private IDataQuery getDataQueryWithKnownBaselineAndConcepts(Configuration baseline, Collection<String> concepts, List<Object> queryParams){
    	
    	assert(baseline.isBaseline());
    	assert(!concepts.isEmpty());
    	assert(queryParams.isEmpty());
    	
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;

        IDataQuery query = IDataQuery.FACTORY.newInstance(model);              

        LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(model.concept(), query, concepts);
        IPredicate conceptsPredicate = inStringList.predicate;
        queryParams.addAll(inStringList.values);
        
        IPredicate attributePred = model.creationTime()._ltOrEq(query.newDateTimeArg())
        		._and(model.internal()._isFalse());
        queryParams.add(baseline.getCreationTime());
        
        IPredicate parentPredicate = model.configuration()._eq(query.newItemHandleArg());
        // The parent, not the baseline, is matched, because the baseline's versions are the
        // parent's rows up to the baseline's creation time.
        queryParams.add(baseline.getParent());

        IPredicate filter = conceptsPredicate._and(attributePred)._and(parentPredicate);
        query.filter(filter);
        
        query.distinct();
        query.orderByDsc(model.creationTime());
        // select the concept to enrich the result
        query.select(new ISelectionElement[]{model.version(),model.storage(), model.creationTime(), model.itemId(), model.internal(), model.concept()});
        
        return query;
    }
    
    /**
     * queryParams is filled in argument-creation order: the concept values and then the
     * configuration handle. It must start empty, and concept is again the last selected column.
     */
    private IDataQuery getDataQueryWithKnownConfigurationAndConcept(Configuration config, Collection<String> concepts, List<Object> queryParams){
    	
    	assert(!config.isBaseline());
    	assert(!concepts.isEmpty());
    	assert(queryParams.isEmpty());
    	
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;

        IDataQuery query = IDataQuery.FACTORY.newInstance(model);

        LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(model.concept(), query, concepts);
        IPredicate conceptsPredicate = inStringList.predicate;
        queryParams.addAll(inStringList.values);
        
        IPredicate configPredicate = model.configuration()._eq(query.newItemHandleArg());
        queryParams.add(config);

        IPredicate filter = conceptsPredicate._and(model.current()._isTrue())._and(configPredicate);
        query.filter(filter);
        
        // select the concept to enrich the result
        query.select(new ISelectionElement[]{model.version(),model.storage(), model.creationTime(), model.itemId(), model.internal(), model.concept()});
        
        return query;
    }

	@Override
	protected VersionInfoInternal computeValueForKey(String key, IServerQueryService service) throws TeamRepositoryException {
		// Reads the key's entry from the map computed for a one-element set; if that map has no
		// entry for the key, null is returned.
		Map<String, VersionInfoInternal> computeValues = computeValues(Collections.singleton(key), service);
		return computeValues.get(key);
	}

	@Override
	protected Map<String, VersionInfoInternal> computeValuesForKeys(Collection<String> keys, IServerQueryService service) throws TeamRepositoryException {
		
		List<Object> queryParams = new ArrayList<Object>();
		
		IDataQuery query = isConfigurationBaseline?  getDataQueryWithKnownBaselineAndConcepts(configuration, keys, queryParams) :
			getDataQueryWithKnownConfigurationAndConcept(configuration, keys, queryParams);
		
		// For a configuration, limits the result to one row per requested key. A baseline can
		// return several rows per key, so it is not limited here.
		if(!isConfigurationBaseline){
			query.setResultLimit(keys.size());
		}
		
		IDataQueryResult queryResult = service.queryData(query, queryParams.toArray());

		if(LOGGER_CONCEPT_TO_VERSION.isDebugEnabled()){
			LOGGER_CONCEPT_TO_VERSION.debug("*****************ConceptToVersionCache::computeValuesForKeys***********");
			LOGGER_CONCEPT_TO_VERSION.debug(query.toString());
			LOGGER_CONCEPT_TO_VERSION.debug("Computing Values for " + keys.size() + " Keys where configuration is= " +
					configuration.getId() + " And config Creation Time= " + configuration.getCreationTime());
		}
		
		Map<String, VersionInfoInternal> map = new HashMap<String, VersionInfoInternal>();
		// Starts with every requested key, and each returned row removes its concept. Example: for
		// keys {a,b} with rows only for a, b stays here and is cached as the marker.
		Set<String> notFound = new HashSet<String>(keys);
		try {
			while (queryResult.hasNext()) {
				IDataRow row = queryResult.nextDataRow();
				// Column order of the known-concept queries: version, storage, creation time, item
				// id, internal flag, then concept.
				String version = row.getString(0);
				String storage = row.getString(1);
				Timestamp creationTime = row.getTimestamp(2);
				UUID uuid = row.getUUID(3);
				boolean internal = row.getBoolean(4);
				String concept = row.getString(5);
				notFound.remove(concept);		
		
				
				if(LOGGER_CONCEPT_TO_VERSION.isDebugEnabled()){
					LOGGER_CONCEPT_TO_VERSION.debug("***********Concept and Version are: Concept= " + concept + "And Ver=" + version + " And Version time= " + creationTime.toString());
				}
				
				// Interning makes equal version and storage strings share one instance across
				// cached entries.
				if (isStringInternEnabled()) {
					version = version.intern();
					storage = storage.intern();
				}

				VersionInfoInternal versionInfo = new VersionInfoInternal(version, storage,
						creationTime, uuid, internal);
				// For a baseline, several rows can have the same concept. Only the first row read
				// is kept, which is the latest because rows are ordered by creation time descending.
				if(!map.containsKey(concept)){
					map.put(concept, versionInfo);
				}
			}
		} finally {
			// Closed in finally so the result is released even when reading a row throws.
			queryResult.close();
		}
		
		// concepts without a row are cached as not found
	    for (String concept: notFound) {
	    	map.put(concept, LocalConfigMgmtCacheManager.VERSION_NOT_FOUND_MARKER);
	    }
	  
		
		return map;
	}
	
	/**
	 * Returns the number of rows read, not of concepts cached. A baseline concept with three older
	 * rows counts 3 but caches only the first, newest one.
	 */
	private long doGet(IDataQuery query, Object[] params, StorageConceptCache storageConceptCache, IServerQueryService service) throws TeamRepositoryException{
		
		IDataQueryResult queryResult=service.queryData(query, params);
		long totalVersions = 0;
		
		if(LOGGER_CONCEPT_TO_VERSION.isDebugEnabled()){
			LOGGER_CONCEPT_TO_VERSION.debug(query.toString());
			LOGGER_CONCEPT_TO_VERSION.debug("Configuration cache is being populated " + configuration.getId() + " And Config Creation Time= " + configuration.getCreationTime());
		}
		
		try {
			while (queryResult.hasNext()) {
				totalVersions++;
				IDataRow row=queryResult.nextDataRow();
				// The population queries select concept first, so the column indexes here differ
				// from computeValuesForKeys.
				String concept = row.getString(0); 
				String version = row.getString(1);
				String storage = row.getString(2);
				Timestamp creationTime = row.getTimestamp(3);
				boolean internal = row.getBoolean(5);
				
				if(LOGGER_CONCEPT_TO_VERSION.isDebugEnabled()){
					LOGGER_CONCEPT_TO_VERSION.debug("***********Concept and Version are: Concept= " + concept + "And Ver=" + version + " And Version time= " + creationTime.toString());
				}
				
				UUID uuid = row.getUUID(4);
				
				if(storageConceptCache != null){//prefetch scenario
					// Every row is recorded in the storage cache, including older baseline rows
					// that putIfAbsent below ignores.
					storageConceptCache.putIfAbsent(storage, concept); //ensure all versions are added to storage concept cache
				}
				
				if (isStringInternEnabled()) {
					version = version.intern();
					storage = storage.intern();
				}

				VersionInfoInternal newVersionStorage = new VersionInfoInternal(version, storage, creationTime, uuid, internal);
				// putIfAbsent keeps any entry already present, so population never overwrites
				// values already loaded or updated.
				putIfAbsent(concept,newVersionStorage);
			}
		}finally{
			queryResult.close();
		}
		return totalVersions;
	}
	
	/**
	 * Queries the configuration's current, non-internal rows directly, without reading or filling
	 * any cache and without interning. If two rows share a concept, the later one overwrites the
	 * earlier.
	 */
	public static Map<String,VersionInfoInternal> getActiveConceptsAndVersions(IServerQueryService service, Configuration configuration) throws TeamRepositoryException {
		Map<String, VersionInfoInternal> result = new HashMap<String, VersionInfoInternal>(1); // can have only 1 version of a concept active in a config.

    	BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;

        IDataQuery query = IDataQuery.FACTORY.newInstance(model);

        IPredicate filter = model.configuration()._eq(query.newItemHandleArg())
                ._and(model.current()._isTrue())
                ._and(model.internal()._isFalse()); 
        query.filter(filter);
        query.select(new ISelectionElement[]{model.concept(), model.version(), model.storage(), model.creationTime(), model.itemId(), model.internal()});
        
		Object[] queryParams = { configuration };
		IDataQueryResult queryResult = service.queryData(query, queryParams);
		try {
			while (queryResult.hasNext()) {
				IDataRow row = queryResult.nextDataRow();
				String concept = row.getString(0);
				String version = row.getString(1);
				String storage = row.getString(2);

				Timestamp creationTime = row.getTimestamp(3);
				UUID uuid = row.getUUID(4);
			    boolean internal = row.getBoolean(5);

				VersionInfoInternal newVersionStorage = new VersionInfoInternal(version, storage, creationTime, uuid, internal);
				result.put(concept, newVersionStorage);

			}
		} finally {
			queryResult.close();
		}
		return result;
	}
	
    /**
     * Walks getFullParent from the baseline and adds every second configuration, resolving each
     * handle through the manager. Example: chain B→S1→B1→S2→B2 yields [B1, B2]; chain B→S1 yields
     * an empty list. The walk stops at the first null parent handle.
     */
    protected List<Configuration> getBaselineAncestors(Configuration baseline) throws TeamRepositoryException {
    	/*
    	 * Configuration baseline is a baseline, however this doesn't imply its ancestors (i.e parent) are also baselines.
    	 * getFullParent is used here, which includes the parent streams ancestry too. We are looking for all the baselines in the parent stream ancestry.
    	 */
    	List<Configuration> ancestors = new LinkedList<Configuration>();
        ConfigurationHandle ancestorHandle = baseline.getFullParent();
        while( ancestorHandle != null ) {
            Configuration ancestor = cacheManager.getConfigurationFromCache( ancestorHandle );
            ancestorHandle = ancestor.getFullParent();
            if(ancestorHandle != null ) { 
            	Configuration baselineAncestor = cacheManager.getConfigurationFromCache( ancestorHandle );
            ancestors.add(baselineAncestor);
            ancestorHandle = baselineAncestor.getFullParent();
            }else{
            	break;
            }
        }
        return ancestors;
    }
    
   /**
    * Interns version and storage in place on the passed values, so the caller's objects are
    * changed, then stores each entry under its concept.
    */
   public void update (ConcurrentHashMap<String,VersionInfoInternal> localUpdatesInConfig){
	    for (Map.Entry<String, VersionInfoInternal> updateEntry: localUpdatesInConfig.entrySet()) {
	    	String concept = updateEntry.getKey();
	        VersionInfoInternal value = updateEntry.getValue();
				if (isStringInternEnabled()) {
					value.version = value.version.intern();
					value.storage = value.storage.intern();
				}
	      /* Explicitly putting instead of putIfAbsent(), so that an already existing version is replaced. */
	       put(concept, value);
	    }
}

	/**
	 * Each event hook forwards to the matching CacheCounterHandler counter; the key and value are
	 * not used.
	 */
	@Override
	protected void handleCacheAdded(String key, VersionInfoInternal value) {
		handlerForConceptToVersionCache.cacheAdded();
	}

	@Override
	protected void handleCacheGarbageCollected(String key, VersionInfoInternal value) {
		handlerForConceptToVersionCache.cacheGarbageCollected();
	}

	@Override
	protected void handleCacheRemoved(String key, VersionInfoInternal value) {
		handlerForConceptToVersionCache.cacheRemoved();		
	}

	@Override
	protected void handleCacheReplaced(String key, VersionInfoInternal value) {
		handlerForConceptToVersionCache.cacheReplaced();
		
	}

	@Override
	protected void handleCacheMiss(String key, VersionInfoInternal value) {
		handlerForConceptToVersionCache.cacheMiss();		
	}

	@Override
	protected void handleCacheHit(String key, VersionInfoInternal value) {
		handlerForConceptToVersionCache.cacheHit();		
	}

	@Override
	protected void handleCacheComputed(String key, long duration) {
		handlerForConceptToVersionCache.cacheComputed(duration);	
	}
	
}
