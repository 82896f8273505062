/*
 * Base for caches that look up a key and, on a miss, compute the value through the abstract
 * computeValueForKey with a held service, then store it for later calls. The map holds values
 * either directly or wrapped in SoftReferences, chosen by the memory-optimization flag, and is
 * bounded and LRU-ordered or unbounded. One policy read from a system property switches every
 * instance on or off. When that policy is inactive, lookups return null or an empty map and
 * updates are ignored. Each hit, miss, computation, addition, replacement and collected reference
 * goes through an overridable handle* hook that feeds the inherited counters, and String keys and
 * values may be interned before storing.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.counters.ICounterService;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Base class for caches that compute missing values on demand.
 * 
 * @param <K> Cache key
 * @param <V> Cache value
 * @param <S> Service used to compute values
 */
public abstract class AbstractHelperCache<K, V, S> extends AbstractCacheCounters {

  protected static final Logger   LOGGER                                   = Logger.getLogger(AbstractHelperCache.class);

  protected final static String   UPDATE_POLICY_PROPERTY                   = "com.ibm.team.repository.service.internal.vvc.cache.updatePolicy";

  protected final static String   NO_OF_THREADS_WRITING_TO_CACHE           = "com.ibm.team.repository.service.internal.vvc.noOfThreadsWritingToCache";

  protected final static String   ENABLE_STRING_INTERN_PROPERTY            = "com.ibm.team.repository.service.internal.vvc.enableInternStrings";

  /**
   * Boolean.valueOf is true only for "true" in any letter case, so any other value of the property
   * turns interning off; when it is unset, the default "true" keeps interning on.
   */
  protected final static boolean  isStringInternEnabled                    = Boolean.valueOf(System.getProperty(ENABLE_STRING_INTERN_PROPERTY, "true"));

  /**
   * Used as the concurrency level of whichever map the constructor builds; the static block below
   * raises anything under 16 to 16 before any instance exists.
   */
  private static Integer          noOfThreadsWritingToCache                = Integer.valueOf(System.getProperty(NO_OF_THREADS_WRITING_TO_CACHE,
                                                                                                       "16"));                                         //$NON-NLS-1$

  protected final static String   updatePolicy                             = System.getProperty(UPDATE_POLICY_PROPERTY);

  /**
   * Initialized after updatePolicy because static fields are set in textual order, so
   * getCacheUpdatePolicy sees the property value already read.
   */
  private static CacheUpdatePolicy policy                                  = getCacheUpdatePolicy();

  /**
   * Raw map whose values are SoftReference<V> when isMemoryOptEnabled is set and V otherwise;
   * every read and write must follow that flag or the casts fail.
   */
  private final Map               cache;

  private final S                 serviceHandle;

  private final boolean           isMemoryOptEnabled;

  static {

    // only need a minimum of 16
    if (noOfThreadsWritingToCache < 16) {
      noOfThreadsWritingToCache = 16;
    }

    // Runs once, at class initialization, so it logs the effective settings, including the clamped
    // thread count.
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("AbstractHelperCache/" + UPDATE_POLICY_PROPERTY + " = " + updatePolicy);
      LOGGER.info("AbstractHelperCache/" + ENABLE_STRING_INTERN_PROPERTY + " = " + isStringInternEnabled);
      LOGGER.info("AbstractHelperCache/" + NO_OF_THREADS_WRITING_TO_CACHE + " = " + noOfThreadsWritingToCache);

      //enableCounters property is defined in super class AbstractCacheCounters
      LOGGER.info("AbstractCacheCounters/com.ibm.team.repository.service.internal.vvc.enableCounters = " + AbstractCacheCounters.areCountersEnabled);
    }
  }

  public AbstractHelperCache(
    ICounterService counterService,
    S serviceHandle,
    boolean useLRU,
    int lruMaxLimit,
    boolean enableMemoryOpt,
    String summaryGroupName) {

    super(counterService, summaryGroupName);

    this.isMemoryOptEnabled = enableMemoryOpt;

    this.serviceHandle = serviceHandle;

    // The map type depends only on useLRU; memory optimization changes what is stored, not the
    // map. With the library's default weigher, each entry weighs one, so lruMaxLimit is an entry
    // count.
    if (useLRU && enableMemoryOpt) {
      this.cache = new ConcurrentLinkedHashMap.Builder().maximumWeightedCapacity(lruMaxLimit)
          .concurrencyLevel(noOfThreadsWritingToCache)
          .build();
    } else if (useLRU && !enableMemoryOpt) {
      this.cache = new ConcurrentLinkedHashMap.Builder().maximumWeightedCapacity(lruMaxLimit)
          .concurrencyLevel(noOfThreadsWritingToCache)
          .build();
    } else if (!useLRU && enableMemoryOpt) {
      // Initial size of 1 with load factor 0.75; values are wrapped in SoftReferences
      this.cache = new ConcurrentHashMap(1, 0.75f, noOfThreadsWritingToCache);
    } else {
      this.cache = new ConcurrentHashMap(1, 0.75f, noOfThreadsWritingToCache);
    }
  }

  /**
   * Wraps computeValueForKey with timing; the finally block reports the duration even when the
   * computation throws, and a null result is passed back unchanged.
   */
  @SuppressWarnings("unchecked")
  protected V computeValue(K key, S serviceHandle) throws TeamRepositoryException {

    final long start;
    V value = null;

    start = System.currentTimeMillis();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Computing value for cache " + this.getCacheName());
    }

    try {
      value = computeValueForKey(key, serviceHandle);
    } finally {
      handleCacheComputed(key, System.currentTimeMillis() - start);
    }

    return value;
  }

  /**
   * The empty check also guarantees keys.size() is nonzero for the division in the finally block.
   */
  @SuppressWarnings("unchecked")
  protected Map<K, V> computeValues(Collection<K> keys, S serviceHandle) throws TeamRepositoryException {
    if (keys == null || keys.isEmpty()) {
      throw new TeamRepositoryException("keys is null or empty");
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Computing " + keys.size() + " values for cache " + this.getCacheName());
    }
    final long start = System.currentTimeMillis();
    try {
      return computeValuesForKeys(keys, serviceHandle);
    } finally {
      // Integer division spreads the elapsed time over the keys, for example 250 ms over 3 keys
      // gives 83 ms each, and each key is reported even if the batch failed.
      long averageDuration = (System.currentTimeMillis() - start) / keys.size();
      for (K key : keys) {
        handleCacheComputed(key, averageDuration);
      }
    }
  }

  protected abstract V computeValueForKey(K key, S serviceHandle) throws TeamRepositoryException;

  /**
   * Default batch computes one key at a time; a key whose value is null still appears in the map
   * with null, which callers skip when storing.
   */
  protected Map<K, V> computeValuesForKeys(Collection<K> keys, S serviceHandle) throws TeamRepositoryException {
    final Map<K, V> map = new HashMap(keys.size());
    for (K key : keys) {
      map.put(key, computeValueForKey(key, serviceHandle));
    }
    return map;
  }

  /**
   * Only String keys are interned, through intern, which is a no-op when interning is disabled;
   * other types pass through unchanged.
   */
  @SuppressWarnings("unchecked")
  protected K internKey(K key) {

    if (key instanceof String) {
      return (K) intern((String) key);
    }

    return key;
  }

  @SuppressWarnings("unchecked")
  protected V internValue(V value) {

    if (value instanceof String) {
      return (V) intern((String) value);
    }

    return value;
  }

  /**
   * Tells three cases apart: a live reference is a hit, a reference whose value was collected is
   * counted as garbage-collected rather than as a miss, and an absent key is a miss. Both of the
   * last two recompute and store a fresh SoftReference.
   */
  @SuppressWarnings("unchecked")
  private V getFromSoftRef(K key) throws TeamRepositoryException {

    SoftReference<V> ref = null;
    V value = null;
    ref = (SoftReference<V>) cache.get(key);

    if (ref != null) {

      value = ref.get();

      if (value == null) {

        handleCacheGarbageCollected(key, null);

      } else {

        handleCacheHit(key, value);

      }
    } else {
      handleCacheMiss(key, null);
    }

    // Cache miss or missed reference.
    if (value == null) {

      V newVar = computeValue(key, this.serviceHandle);

      // A null result is not stored, so the same key is computed again on every call.
      if (newVar != null) {

        newVar = internValue(newVar);
        key = internKey(key);

        cache.put(key, new SoftReference<V>(newVar));

        handleCacheAdded(key, newVar);

        value = newVar;
        newVar = null;
      }
    }

    return value;
  }

  /**
   * Collects every absent or collected key and computes them in one computeValues call. Keys for
   * which the computation returns nothing or null are left out of the result.
   */
  @SuppressWarnings("unchecked")
  private Map<K, V> getFromSoftRefs(Collection<K> keys) throws TeamRepositoryException {

    SoftReference<V> ref = null;
    Map<K, V> map = new HashMap<K, V>();
    List<K> missingKeys = new ArrayList<K>();
    for (K key : keys) {
      V value = null;
      ref = (SoftReference<V>) cache.get(key);
      if (ref != null) {
        value = ref.get();
        if (value == null) {
          missingKeys.add(key);
          handleCacheGarbageCollected(key, null);
        } else {
          map.put(key, value);
          handleCacheHit(key, value);
        }
      } else {
        missingKeys.add(key);
        handleCacheMiss(key, null);
      }
    }
    if (!missingKeys.isEmpty()) {
      Map<K, V> computedValues = computeValues(missingKeys, this.serviceHandle);
      for (Map.Entry<K, V> computedValuesEntry : computedValues.entrySet()) {
        V newVar = computedValuesEntry.getValue();
        if (newVar != null) {
          newVar = internValue(newVar);
          K key = internKey(computedValuesEntry.getKey());
          cache.put(key, new SoftReference<V>(newVar));
          map.put(key, newVar);
          handleCacheAdded(key, newVar);
          newVar = null;
        }
      }
    }
    return map;
  }

  /**
   * A null key or an inactive cache returns null without computing or counting anything.
   */
  @SuppressWarnings("unchecked")
  public V get(K key) throws TeamRepositoryException {

    V value = null;
    if (key == null || !isCacheActive()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(this.getCacheName() + " inactive get: " + key);
      }
      return null;
    }

    if (isMemoryOptEnabled) {

      return getFromSoftRef(key);

    } else {

      // Check-then-put is not atomic, so two threads missing on the same key can both compute it,
      // and the later put wins.
      value = (V) cache.get(key);
      if (value == null) {
        handleCacheMiss(key, value);
        value = computeValue(key, this.serviceHandle);
        if (value != null) {
          key = internKey(key);
          value = internValue(value);
          cache.put(key, value);
          handleCacheAdded(key, value);
        }
      } else {
        handleCacheHit(key, value);
      }

      return value;
    }
  }

  /**
   * A null collection throws, but a null element is passed to the map lookup as is. When the cache
   * is inactive, the result is an immutable empty map.
   */
  public Map<K, V> get(Collection<K> keys) throws TeamRepositoryException {
    if (keys == null) {
      throw new TeamRepositoryException("keys is null");
    }
    if (!isCacheActive()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(this.getCacheName() + " inactive get: " + keys.toString());
      }
      return Collections.emptyMap();
    }

    if (isMemoryOptEnabled) {
      return getFromSoftRefs(keys);
    } else {
      @SuppressWarnings("unchecked")
      Map<K, V> map = new HashMap<K, V>(keys.size());
      List<K> missingKeys = new ArrayList<K>(1);
      for (K key : keys) {
        V value = (V) cache.get(key);
        if (value == null) {
          missingKeys.add(key);
        } else {
          map.put(key, value);
          handleCacheHit(key, value);
        }
      }

      // In this path a miss is counted only for keys that computeValues returns, after computing,
      // whereas getFromSoftRefs counts every missing key before computing.
      if (!missingKeys.isEmpty()) {
        Map<K, V> computedValues = computeValues(missingKeys, this.serviceHandle);
        for (Map.Entry<K, V> computedValueEntry : computedValues.entrySet()) {
          K key = computedValueEntry.getKey();
          handleCacheMiss(key, null);
          V value = computedValueEntry.getValue();
          if (value != null) {
            key = internKey(key);
            value = internValue(value);
            cache.put(key, value);
            map.put(key, value);
            handleCacheAdded(key, value);
          }
        }
      }

      return map;
    }
  }

  /**
   * Applies one update to a map of SoftReferences and reports it as a replacement when a previous
   * entry existed and as an addition otherwise.
   */
  @SuppressWarnings("unchecked")
  private void updateCacheUsingSoftRef(CacheOperations operation, K key, V value) {

    Object previous = null;
    boolean didOperationSucceed = true;

    switch (operation) {

    case remove:

      previous = cache.remove(key);
      break;

    case putIfAbsent:

      // containsKey and put are separate steps, so a concurrent put between them can still be
      // overwritten. An existing key, even one whose reference was collected, makes the operation
      // a no-op that counts nothing.
      if (!cache.containsKey(key)) {

        previous = cache.put(key, new SoftReference<V>(value));

      } else {

        didOperationSucceed = false;

      }

      break;

    case put:

      previous = cache.put(key, new SoftReference<V>(value));
      break;

    }

    if (didOperationSucceed) {

      if (previous != null) {

        handleCacheReplaced(key, value);

        // The replaced reference is cleared so any other holder of it sees null from then on.
        SoftReference<V> oldEntry = (SoftReference<V>) previous;
        oldEntry.get();
        oldEntry.clear();

      } else {

        handleCacheAdded(key, value);
      }
    }

    return;
  }

  /**
   * Same steps as updateCacheUsingSoftRef, but values are stored directly and nothing needs
   * clearing.
   */
  @SuppressWarnings("unchecked")
  private void updateCache(CacheOperations operation, K key, V value) {

    Object previous = null;
    boolean didOperationSucceed = true;

    switch (operation) {

    case remove:
      previous = cache.remove(key);
      break;

    case putIfAbsent:

      if (!cache.containsKey(key)) {

        previous = cache.put(key, value);

      } else {

        didOperationSucceed = false;

      }

      break;

    case put:

      previous = cache.put(key, value);
      break;

    }

    if (didOperationSucceed) {

      if (previous != null) {

        handleCacheReplaced(key, value);

      } else {

        handleCacheAdded(key, value);
      }
    }

    return;
  }

  /**
   * Entries with a null key or value are skipped. Every other entry is interned and stored with
   * put semantics, so existing keys count as replaced.
   */
  public void addAndReplace(Map<K, V> updates) {

    if (!isCacheActive() || updates == null) {
      return;
    }

    for (Map.Entry<K, V> updateEntry : updates.entrySet()) {

      K key = updateEntry.getKey();
      V value = updateEntry.getValue();

      if (key == null || value == null) {
        continue;
      }

      key = internKey(key);
      value = internValue(value);
      if (isMemoryOptEnabled) {
        updateCacheUsingSoftRef(CacheOperations.put, key, value);
      } else {
        updateCache(CacheOperations.put, key, value);
      }
    }
    return;
  }

  protected S getServiceHandle() {
    return serviceHandle;
  }

  /**
   * The cached value of the key, or null when none is cached; nothing is computed or counted.
   */
  @SuppressWarnings("unchecked")
  protected V getIfPresent(K key) {
    if (key == null || !isCacheActive()) {
      return null;
    }
    Object cached = cache.get(key);
    if (isMemoryOptEnabled && cached != null) {
      // A reference whose value was collected yields null here, the same as an absent key.
      return ((SoftReference<V>) cached).get();
    }
    return (V) cached;
  }

  public void put(K key, V value) {

    if (!isCacheActive() || key == null || value == null) {
      return;
    }

    key = internKey(key);
    value = internValue(value);
    if (isMemoryOptEnabled) {
      updateCacheUsingSoftRef(CacheOperations.put, key, value);
    } else {
      updateCache(CacheOperations.put, key, value);
    }

    return;
  }

  /**
   * Does nothing when the key is already mapped; the existing value and the counters stay
   * unchanged.
   */
  public void putIfAbsent(K key, V value) {

    if (!isCacheActive() || key == null || value == null) {
      return;
    }

    key = internKey(key);
    value = internValue(value);
    if (isMemoryOptEnabled) {
      updateCacheUsingSoftRef(CacheOperations.putIfAbsent, key, value);
    } else {
      updateCache(CacheOperations.putIfAbsent, key, value);
    }

    return;
  }

  public void remove(K key) {

    if (key == null || !isCacheActive()) {
      return;
    }

    if (isMemoryOptEnabled) {
      updateCacheUsingSoftRef(CacheOperations.remove, key, null);
    } else {
      updateCache(CacheOperations.remove, key, null);
    }

    return;
  }

  // Default is on demand
  private static CacheUpdatePolicy getCacheUpdatePolicy() {
    String policy = updatePolicy;
    // Matching is exact and case-sensitive: "inactive" gives inactive, "pre_populate" gives
    // pre_populate, and "INACTIVE", any other text or an unset property gives on_demand.
    if ((policy != null) && (!policy.equals(CacheUpdatePolicy.on_demand.name()))) {
      if (policy.equals(CacheUpdatePolicy.inactive.name())) {
        return CacheUpdatePolicy.inactive;
      } else if (policy.equals(CacheUpdatePolicy.pre_populate.name())) {
        return CacheUpdatePolicy.pre_populate;
      }
    }
    return CacheUpdatePolicy.on_demand;
  }

  protected void handleCacheComputed(K key, long duration) {
    this.cacheComputed(duration);
  }

  protected void handleCacheAdded(K key, V value) {
    this.cacheAdded();
  }

  protected void handleCacheGarbageCollected(K key, V value) {
    this.cacheGarbageCollected();
  }

  protected void handleCacheRemoved(K key, V value) {
    this.cacheRemoved();
  }

  protected void handleCacheReplaced(K key, V value) {
    this.cacheReplaced();
  }

  protected void handleCacheMiss(K key, V value) {
    this.cacheMiss();
  }

  protected void handleCacheHit(K key, V value) {
    this.cacheHit();
  }

  /**
   * Policy is static, so every cache built on this class in the JVM is active or inactive
   * together; both on_demand and pre_populate count as active.
   */
  public boolean isCacheActive() {
    if (policy != CacheUpdatePolicy.inactive) return true;
    return false;
  }

  /**
   * Only reports the policy; any prefilling is left to callers that check it.
   */
  protected static boolean isCachePrePopulate() {
    if (policy == CacheUpdatePolicy.pre_populate) return true;
    return false;
  }

  protected static String intern(String input) {

    if (input == null) {
      return input;
    }

    if (isStringInternEnabled) {
      return input.intern();
    }

    return input;
  }

  protected static boolean isStringInternEnabled() {
    return isStringInternEnabled;
  }

  /**
   * Internal operation selector for updateCache and updateCacheUsingSoftRef.
   */
  private enum CacheOperations {
    put, putIfAbsent, remove
  }

  /**
   * Constant names are the exact values accepted by the update-policy system property.
   */
  public enum CacheUpdatePolicy {
    inactive, pre_populate, on_demand
  }
}
