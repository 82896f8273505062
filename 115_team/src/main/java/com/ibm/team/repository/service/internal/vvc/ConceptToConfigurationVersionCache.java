package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps a concept string to the versions of that concept in each configuration, loaded from a query
 * when the key is missing, for the local configuration management. A version that marks the concept
 * as deleted in its configuration is kept with the version and storage of
 * {@link LocalConfigMgmtCacheManager#DELETED_MARKER}.
 */
public class ConceptToConfigurationVersionCache extends AbstractConfigurationHelperCache<String, ConfigToVersionInfos, IServerQueryService> {

  private static final String CACHE_NAME = "ConceptToConfigurationVersionCache";

  /** Concepts asked for in one query when versions are loaded in bulk. */
  private static final int CONCEPTS_PER_QUERY = 500;

  private final ConfigurationCache configurationCache;

  private final StorageConceptCache storageConceptCache;

  public ConceptToConfigurationVersionCache(ConfigurationCache configurationCache, StorageConceptCache storageConceptCache,
      ICounterService counterService, IServerQueryService queryService, IComponentMetadataProviderManagerService providerManagerService,
      String summaryGroupName) {

    // Uses an unbounded ConcurrentHashMap whose values are held through SoftReferences.
    super(
          counterService,
          queryService,
          //No LRU map
          false,
          //Specifies LRU max limit
          noOfVersionsToCacheInAConfig.intValue() * noOfConfigsToCache.intValue(),
          //Memory optimization (SoftReference values) enabled
          true,
          summaryGroupName);

    this.configurationCache = configurationCache;
    this.storageConceptCache = storageConceptCache;
  }

  //For subclasses: values are stored directly; there is no storage-to-concept cache to fill
  protected ConceptToConfigurationVersionCache(ConfigurationCache configurationCache, ICounterService counterService, IServerQueryService queryService,
      IComponentMetadataProviderManagerService providerManagerService, String summaryGroupName) {
    super(
          counterService,
          queryService,
          false,
          noOfVersionsToCacheInAConfig.intValue() * noOfConfigsToCache.intValue(),
          false,
          summaryGroupName);

    this.configurationCache = configurationCache;
    this.storageConceptCache = null;
  }

  //Removes all entries for all the keys in the updates map, so they are read again when next asked for
  @Override
  public void addAndReplace(Map<String, ConfigToVersionInfos> updates) {

    if (!isCacheActive() || updates == null) {
      return;
    }

    for (Map.Entry<String, ConfigToVersionInfos> updateEntry : updates.entrySet()) {
      String key = updateEntry.getKey();
      if (key == null) {
        continue;
      }
      remove(key);
    }
    return;
  }

  /**
   * Removes the concepts from the cache.
   * @return whether any of them was cached
   */
  public boolean removeConceptsFromCache(List<String> concepts) {
    boolean removed = false;
    for (String concept : concepts) {
      if (getIfPresent(concept) != null) {
        removed = true;
      }
      remove(concept);
    }
    return removed;
  }

  /**
   * The selection every version query of this cache uses, in the order {@link #toVersionInfo(IDataRow, int)} reads it,
   * after the concept at position 0.
   */
  private static ISelectionElement[] versionSelection(BaseVersionQueryModel.VersionQueryModel root) {
    return new ISelectionElement[] { root.concept(), root.configuration().itemId(), root.storage(), root.version(), root.current(),
        root.creationTime(), root.internal(), root.ignored(), root.itemId(), root.deleted() };
  }

  private static VersionInfoInternal toVersionInfo(IDataRow dataRow) {
    String storage = dataRow.getString(2);
    String version = dataRow.getString(3);
    boolean current = dataRow.getBoolean(4);
    Timestamp creationTime = dataRow.getTimestamp(5);
    boolean internal = dataRow.getBoolean(6);
    boolean ignored = dataRow.getBoolean(7);
    UUID itemId = dataRow.getUUID(8);
    boolean deleted = dataRow.getBoolean(9);
    if (deleted) {
      version = LocalConfigMgmtCacheManager.DELETED_MARKER.version;
      storage = LocalConfigMgmtCacheManager.DELETED_MARKER.storage;
    } else if (isStringInternEnabled()) {
      version = version.intern();
      storage = storage.intern();
    }
    return new VersionInfoInternal(version, storage, creationTime, itemId, internal, ignored, current);
  }

  private static boolean isDeleted(VersionInfoInternal versionInfo) {
    return LocalConfigMgmtCacheManager.DELETED_MARKER.version.equals(versionInfo.version)
        && LocalConfigMgmtCacheManager.DELETED_MARKER.storage.equals(versionInfo.storage);
  }

  /**
   * Runs a version query (concept first in each row) and adds the rows to the entries of their
   * concepts; rows come newest first.
   * @return the number of versions read
   */
  protected static long readVersions(IServerQueryService queryService, IDataQuery query, Object[] parameters,
      Map<String, ConfigToVersionInfos> entries) throws TeamRepositoryException {
    long count = 0;
    final IDataQueryResult queryResult = queryService.queryData(query, parameters);
    try {
      while (queryResult.hasNext()) {
        final IDataRow dataRow = queryResult.nextDataRow();
        String concept = dataRow.getString(0);
        ConfigToVersionInfos infos = entries.get(concept);
        if (infos == null) {
          infos = new ConfigToVersionInfos();
          entries.put(concept, infos);
        }
        infos.add(dataRow.getUUID(1), toVersionInfo(dataRow));
        count++;
      }
    } finally {
      queryResult.close();
    }
    return count;
  }

  /**
   * Makes the query a query of the versions, newest first, with the given filter (whose arguments
   * belong to the query).
   */
  protected static IDataQuery versionQuery(IDataQuery query, BaseVersionQueryModel.VersionQueryModel root, IPredicate filter) {
    query.filter(filter);
    query.distinct();
    query.orderByDsc(root.creationTime());
    query.select(versionSelection(root));
    return query;
  }

  @Override
  protected ConfigToVersionInfos computeValueForKey(final String concept, IServerQueryService serviceHandle) throws TeamRepositoryException {
    final BaseVersionQueryModel.VersionQueryModel root = BaseVersionQueryModel.VersionQueryModel.ROOT;
    final IDataQuery query = IDataQuery.FACTORY.newInstance(root);
    versionQuery(query, root, root.concept()._eq(query.newStringArg()));
    Map<String, ConfigToVersionInfos> entries = new HashMap<String, ConfigToVersionInfos>(1);
    readVersions(serviceHandle, query, new Object[] { concept }, entries);
    // A concept with no rows yields null, which is never cached.
    return entries.get(concept);
  }

  /**
   * Reads the versions of all the given concepts that are not cached yet, a batch of concepts per
   * query, and caches them.
   * @return the entries read, by concept
   */
  protected Map<String, ConfigToVersionInfos> loadConcepts(Collection<String> concepts, IServerQueryService queryService) throws TeamRepositoryException {
    Map<String, ConfigToVersionInfos> entries = new LinkedHashMap<String, ConfigToVersionInfos>();
    if (!isCacheActive()) {
      return entries;
    }
    List<String> missing = new ArrayList<String>();
    for (String concept : new LinkedHashSet<String>(concepts)) {
      if (concept != null && getIfPresent(concept) == null) {
        missing.add(concept);
      }
    }
    final BaseVersionQueryModel.VersionQueryModel root = BaseVersionQueryModel.VersionQueryModel.ROOT;
    for (int start = 0; start < missing.size(); start += CONCEPTS_PER_QUERY) {
      List<String> batch = missing.subList(start, Math.min(missing.size(), start + CONCEPTS_PER_QUERY));
      IDataQuery query = IDataQuery.FACTORY.newInstance(root);
      IStringInputArg[] args = new IStringInputArg[batch.size()];
      for (int i = 0; i < args.length; i++) {
        args[i] = query.newStringArg();
      }
      versionQuery(query, root, root.concept()._in(args));
      readVersions(queryService, query, batch.toArray(), entries);
    }
    for (Map.Entry<String, ConfigToVersionInfos> entry : entries.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
    return entries;
  }

  /**
   * Fills the cache with the versions of the concepts the given configurations hold (all their
   * versions, in all configurations), and the storage-to-concept cache with the storages of these
   * configurations. Concepts already cached are left as they are.
   * @return the number of versions of the given configurations added
   */
  public long populateCacheForConfigurations(List<Configuration> configurations) throws TeamRepositoryException {
    if (configurations.isEmpty() || !isCacheActive()) {
      return 0;
    }
    final BaseVersionQueryModel.VersionQueryModel root = BaseVersionQueryModel.VersionQueryModel.ROOT;
    IDataQuery query = IDataQuery.FACTORY.newInstance(root);
    IPredicate filter = null;
    Object[] parameters = new Object[configurations.size()];
    for (int i = 0; i < configurations.size(); i++) {
      IPredicate p = root.configuration().itemId()._eq(query.newUUIDArg());
      filter = filter == null ? p : filter._or(p);
      parameters[i] = configurations.get(i).getItemId();
    }
    query.filter(filter);
    query.distinct();
    query.select(root.concept());
    List<String> concepts = new ArrayList<String>();
    IDataQueryResult queryResult = getServiceHandle().queryData(query, parameters);
    try {
      while (queryResult.hasNext()) {
        concepts.add(queryResult.nextDataRow().getString(0));
      }
    } finally {
      queryResult.close();
    }

    Map<String, ConfigToVersionInfos> entries = loadConcepts(concepts, getServiceHandle());
    long added = 0;
    for (Map.Entry<String, ConfigToVersionInfos> entry : entries.entrySet()) {
      for (Configuration configuration : configurations) {
        List<VersionInfoInternal> versions = entry.getValue().get(configuration.getItemId());
        if (versions == null) {
          continue;
        }
        added += versions.size();
        if (storageConceptCache != null) {
          for (VersionInfoInternal version : versions) {
            if (!isDeleted(version)) {
              storageConceptCache.putIfAbsent(version.storage, entry.getKey());
            }
          }
        }
      }
    }
    return added;
  }

  /**
   * The concepts that have a current version in the configuration itself, with that version;
   * concepts deleted there are left out.
   */
  public Map<String, VersionInfoInternal> getActiveConceptsAndVersions(Configuration configuration) throws TeamRepositoryException {
    final BaseVersionQueryModel.VersionQueryModel root = BaseVersionQueryModel.VersionQueryModel.ROOT;
    IDataQuery query = IDataQuery.FACTORY.newInstance(root);
    versionQuery(query, root, root.configuration().itemId()._eq(query.newUUIDArg())._and(root.current()._isTrue())._and(root.deleted()._isFalse()));
    Map<String, ConfigToVersionInfos> entries = new LinkedHashMap<String, ConfigToVersionInfos>();
    readVersions(getServiceHandle(), query, new Object[] { configuration.getItemId() }, entries);
    Map<String, VersionInfoInternal> result = new LinkedHashMap<String, VersionInfoInternal>(entries.size());
    for (Map.Entry<String, ConfigToVersionInfos> entry : entries.entrySet()) {
      result.put(entry.getKey(), entry.getValue().get(configuration.getItemId()).get(0));
    }
    return result;
  }

  /**
   * The current version of the concept in the configuration itself (not through its parents), or
   * null when it has none there or the concept is deleted there.
   */
  public VersionInfoInternal getVersionInfoInternal(String concept, Configuration configuration) throws TeamRepositoryException {
    ConfigToVersionInfos configToVersionInfos = get(concept);
    if (configToVersionInfos == null) {
      return null;
    }
    List<VersionInfoInternal> versions = configToVersionInfos.get(configuration.getItemId());
    if (versions != null) {
      for (VersionInfoInternal version : versions) {
        if (version.current) {
          return isDeleted(version) ? null : version;
        }
      }
    }
    return null;
  }

  /**
   * The versions of the concepts visible in the configurations (taken in order, the first one
   * holding a version decides). A concept deleted there maps to
   * {@link LocalConfigMgmtCacheManager#DELETED_MARKER} when deleted versions are asked for and is
   * left out otherwise, like a concept that has no version there.
   */
  public Map<String, VersionInfoInternal> getVersions(Collection<String> concepts, Set<Configuration> relevantConfigs,
      boolean returnDeletedVersions) throws TeamRepositoryException {
    Map<String, VersionInfoInternal> result = new HashMap<String, VersionInfoInternal>(concepts.size());
    for (String concept : concepts) {
      ConfigToVersionInfos configToVersionInfos = get(concept);
      if (configToVersionInfos == null) {
        continue;
      }
      VersionInfoInternal version = findVersion(configToVersionInfos, relevantConfigs);
      if (version == null) {
        continue;
      }
      if (isDeleted(version)) {
        if (returnDeletedVersions) {
          result.put(concept, LocalConfigMgmtCacheManager.DELETED_MARKER);
        }
      } else {
        result.put(concept, version);
      }
    }
    return result;
  }

  public String getVersion(String conceptURL, String storageURL, Set<Configuration> relevantConfigs) throws TeamRepositoryException {
    ConfigToVersionInfos configToVersionInfos = get(conceptURL);
    if (configToVersionInfos == null) {
      return null;
    }
    VersionInfoInternal version = findVersion(configToVersionInfos, relevantConfigs);
    if (version == null || isDeleted(version) || !storageURL.equals(version.storage)) {
      return null;
    }
    return version.version;
  }

  /**
   * The version of the concept the configurations show, or null. A baseline shows the newest
   * version its stream (and the streams its parent baselines came from) had before the baseline was
   * created, unless that one is internal; a stream or change set shows its current version, where
   * in a request that involves a change set an internal version counts only in change set
   * configurations (types 2 and 3).
   */
  private VersionInfoInternal findVersion(ConfigToVersionInfos configToVersionInfos, Set<Configuration> relevantConfigs)
      throws TeamRepositoryException {
    boolean isChangeSet = false;
    for (Configuration config : relevantConfigs) {
      int type = config.getType().getValue();
      if (type == 2 || type == 3) {
        isChangeSet = true;
        break;
      }
    }

    for (Configuration config : relevantConfigs) {
      if (config.getType().equals(ConfigurationType.BASELINE_LITERAL)) {
        Configuration baseline = config;
        ConfigurationHandle streamHandle = baseline.getFullParent();
        while (streamHandle != null) {
          List<VersionInfoInternal> versions = configToVersionInfos.get(streamHandle.getItemId());
          if (versions != null) {
            for (VersionInfoInternal version : versions) {
              if (version.creationTime.before(baseline.getCreationTime())) {
                // the newest version before the baseline decides; internal ones are not in baselines
                return version.internal ? null : version;
              }
            }
          }
          // no version in this stream before the baseline: go on with the baseline the stream came from
          Configuration stream = this.configurationCache.get(streamHandle.getItemId().getUuidValue());
          ConfigurationHandle baselineHandle = stream == null ? null : stream.getFullParent();
          if (baselineHandle == null) {
            break;
          }
          baseline = this.configurationCache.get(baselineHandle.getItemId().getUuidValue());
          streamHandle = baseline == null ? null : baseline.getFullParent();
        }
      } else {
        List<VersionInfoInternal> versions = configToVersionInfos.get(config.getItemId());
        if (versions != null) {
          int type = config.getType().getValue();
          for (VersionInfoInternal version : versions) {
            if (version.current && (!isChangeSet || !version.internal || type == 2 || type == 3)) {
              return version;
            }
          }
        }
      }
    }
    return null;
  }

  @Override
  public String getCacheName() {
    return CACHE_NAME;
  }
}
