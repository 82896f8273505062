/*
 * Caches, per concept string, the versions of that concept in every configuration, loaded by one
 * query the first time a concept is asked for. getVersion takes a concept, a storage URL and a set
 * of configurations. For a baseline, it walks up its stream chain through the configuration cache,
 * looking for the first version created before the baseline. For other configurations, it looks
 * for the current version. It returns that version only if its storage URL matches the one given.
 * addAndReplace drops the affected concepts so the next lookup reloads them.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps a concept string to the versions of that concept in each configuration, loaded from a query
 * when the key is missing (the form the VVC cache manager uses; the local configuration management
 * uses {@link ConceptToConfigurationVersionCache}).
 */
public class OldConceptToConfigurationVersionCache extends AbstractConfigurationHelperCache<String, OldConfigToVersionInfos, IServerQueryService> {

  /**
   * This is the name getCacheName reports for this cache.
   */
  private static final String CACHE_NAME = "ConceptToConfigurationVersionCache";

  /**
   * Used in getVersion to turn stream and baseline handles into Configuration objects by their
   * UUID string.
   */
  private final ConfigurationCache configurationCache;

  public OldConceptToConfigurationVersionCache(ConfigurationCache configurationCache, ICounterService counterService, IServerQueryService queryService, String summaryGroupName) {

    // The limit is the product of the two counts, for example 100 versions times 50 configurations
    // gives 5000.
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
  }

  //For subclasses
  protected OldConceptToConfigurationVersionCache(ConfigurationCache configurationCache, ICounterService counterService, IServerQueryService queryService, String summaryGroupName, boolean enableMemoryOpt) {

    // Unlike the public constructor, the LRU flag comes from the argument and soft-reference
    // values are always off.
    super(
          counterService,
          queryService,
          //Use an LRU map if enableMemoryOpt is set
          enableMemoryOpt,
          //Specifies LRU max limit
          noOfVersionsToCacheInAConfig.intValue() * noOfConfigsToCache.intValue(),
          //Memory optimization disabled
          false,
          summaryGroupName);

    this.configurationCache = configurationCache;

  }

  //Removes all entries for all the keys in the updates map
  @Override
  public void addAndReplace(Map<String, OldConfigToVersionInfos> updates) {

    // With the cache inactive or no map given, nothing is done.
    if (!isCacheActive() || updates == null) {
      return;
    }
    
    for (Map.Entry<String, OldConfigToVersionInfos> updateEntry : updates.entrySet()) {
      String key = updateEntry.getKey();
      if (key == null) {
        continue;
      }
      // The given values are not stored; removing the key makes the next get run
      // computeValueForKey again and load fresh rows from the query.
      remove(key);
    }
    return;
  }

  @Override
  protected OldConfigToVersionInfos computeValueForKey(final String concept, IServerQueryService serviceHandle) throws TeamRepositoryException {

    // Builds a distinct query on the version model, filtered by concept and ordered newest
    // creation time first.
    final BaseVersionQueryModel.VersionQueryModel root = BaseVersionQueryModel.VersionQueryModel.ROOT;

    final IDataQuery query = IDataQuery.FACTORY.newInstance(root);
    query.filter(root.concept()._eq(query.newStringArg()));
    query.distinct();
    query.orderByDsc(root.creationTime());

    // The six columns are read back by position 0 to 5 in the loop below, so this order and the
    // getter indexes must change together.
    query.select(new ISelectionElement[] { root.configuration().itemId(), root.storage(), root.version(), root.current(), root.creationTime(), root.internal() });

    // The concept fills the single string argument of the filter.
    final IDataQueryResult queryResult = serviceHandle.queryData(query, new Object[] { concept });

    // The finally block closes the result on every path, including the early return when no rows
    // came back.
    try {
      // A concept with no versions yields null rather than an empty map.
      if (!queryResult.hasNext()) {
        return null;
      }

      final OldConfigToVersionInfos result = new OldConfigToVersionInfos();

      do {
        final IDataRow dataRow = queryResult.nextDataRow();

        UUID configItemId = dataRow.getUUID(0);
        String storage = dataRow.getString(1);
        String version = dataRow.getString(2);
        boolean current = dataRow.getBoolean(3);
        Timestamp creationTime = dataRow.getTimestamp(4);
        boolean internal = dataRow.getBoolean(5);

        if (OldConceptToConfigurationVersionCache.isStringInternEnabled()) {
          version = version.intern();
          storage = storage.intern();
        }

        // Rows are grouped under their configuration's item id, one StorageVersionInfo per row.
        result.add(configItemId, new StorageVersionInfo(
                                                        storage,
                                                        version,
                                                        current,
                                                        creationTime,
                                                        internal));

      } while (queryResult.hasNext());

      return result;

    } finally {
      queryResult.close();
    }
  }

  @Override
  public String getCacheName() {
    return CACHE_NAME;
  }

  /**
   * Returns null when the concept has no cached versions, when the first deciding version belongs
   * to another storage URL or is internal, or when no configuration decides.
   */
  public String getVersion(String conceptURL, String storageURL, Set<Configuration> relevantConfigs) throws TeamRepositoryException {
    OldConfigToVersionInfos configToVersionInfos = get(conceptURL);
    if (configToVersionInfos == null) {
      return null;
    }

    boolean isChangeSet = false;

    // The first configuration of type 2 or 3 sets the flag; the break inside the switch leaves
    // only the switch, so the check after it ends the loop.
    for (Configuration config : relevantConfigs) {
      // configuration types 2 and 3 belong to a changeset
      switch (config.getType().getValue()) {
        case 2:
        case 3:
          isChangeSet = true;
          break;
      }

      if (isChangeSet) {
        break;
      }
    }

    // The configurations are tried in the set's iteration order, and the first one that decides
    // ends the call with a return.
    for (Configuration config : relevantConfigs) {
      boolean isConfigurationBaseline = config.getType().equals(ConfigurationType.BASELINE_LITERAL);
      if (isConfigurationBaseline) {
        Configuration baseline = config;
        ConfigurationHandle streamHandle = baseline.getFullParent();

        // Each pass checks a stream for a version older than the current baseline; the first such
        // version it meets settles the answer either way.
        while (streamHandle != null) {
          List<StorageVersionInfo> storageVersionInfos = configToVersionInfos.get(streamHandle.getItemId());
          if (storageVersionInfos != null) {
            for (StorageVersionInfo storageVersionInfo : storageVersionInfos) {
              // Only versions created strictly before the baseline count, since the baseline
              // captured the stream as it was then.
              if (storageVersionInfo.creationTime.before(baseline.getCreationTime())) {
                if (storageURL.equals(storageVersionInfo.storage)) {

                  if (storageVersionInfo.internal) {
                    // internal, don't look at baselines
                    return null;
                  } else {
                    return storageVersionInfo.version;
                  }
                } else {
                  // the storage didn't match: don't go further in the stream tree
                  return null;
                }
              }
            }
          }

          // if we can't find any relevant version, we go on to find the baseline
          Configuration stream = this.configurationCache.get(streamHandle.getItemId().getUuidValue());
          // With no version in this stream, the walk climbs to the stream's parent baseline and
          // then to that baseline's parent stream. The next pass compares against the newer
          // baseline's creation time, and it stops when either lookup misses.
          ConfigurationHandle baselineHandle = stream == null ? null : stream.getFullParent();
          if (baselineHandle != null) {
            baseline = this.configurationCache.get(baselineHandle.getItemId().getUuidValue());
            streamHandle = baseline == null ? null : baseline.getFullParent();
          } else {
            break;
          }
        }
      } else {
        // Non-baseline configurations are matched by their own item id.
        List<StorageVersionInfo> storageVersionInfos = configToVersionInfos.get(config.getItemId());
        if (storageVersionInfos != null) {
          for (StorageVersionInfo storageVersionInfo : storageVersionInfos) {
            if (storageVersionInfo.current) {
              // A current version is skipped, and the scan goes on, only when a changeset is in
              // play, the version is internal, and this configuration is neither type 2 nor type
              // 3.
              if (!isChangeSet || (!storageVersionInfo.internal || (2 == config.getType().getValue() || 3 == config.getType().getValue()))) {
                // not changeset, not internal, or in a changeset but the configuration is part of the changeset: return the found version
                // otherwise, the workspace config is allowed to have more recent changes than configs in a changeset
                if (storageURL.equals(storageVersionInfo.storage)) {
                  return storageVersionInfo.version;
                } else {
                  return null;
                }
              }
            }
          }
        }
      }
    }

    // Reached when no configuration in the set produced a deciding version.
    return null;

  }

}
