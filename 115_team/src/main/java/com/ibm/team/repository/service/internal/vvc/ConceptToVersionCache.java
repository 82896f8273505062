/*
 * Resolves a concept to its version in one configuration with a data query over version rows,
 * ordered newest first and limited to one row. For a baseline the query searches the parent
 * configuration's rows up to the baseline's creation time; otherwise it takes the row flagged
 * current in the configuration itself. The superclass gets no counter service or summary group, so
 * each cache hook below forwards its event to the shared handler instead. getActiveConcepts runs
 * its own uncached query.
 */
package com.ibm.team.repository.service.internal.vvc;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService.VersionAndStorage;

/**
 * Caches, for one configuration, the version each concept has there: a stream's or change set's
 * current version, or for a baseline the newest version its stream had when the baseline was
 * created. A concept deleted there maps to {@link VVCConfigurationCacheService#DELETED_MARKER}; a
 * concept without a version there has no value. The statistics of all these caches are kept
 * together by the counter handler the cache manager hands in.
 */
public class ConceptToVersionCache extends AbstractConfigurationHelperCache<String, VersionAndStorage, IServerQueryService> {

    private static final String CACHE_NAME = "ConceptToVersionCache"; //$NON-NLS-1$

    private final Configuration configuration;

    /**
     * Fixed at construction; chooses between the two filters in computeValueForKey.
     */
    private final boolean isConfigurationBaseline;

    /**
     * Receives every cache event through the handle overrides below.
     */
    private final CacheCounterHandler counterHandler;

    public ConceptToVersionCache(Configuration configuration, boolean isConfigurationBaseline, VVCCacheManager cacheManager,
            CacheCounterHandler counterHandler) {
        // bounded (LRU) map of the versions of one configuration; counting goes to the handler
        super(null, cacheManager.getServerQueryService(), true, noOfVersionsToCacheInAConfig.intValue(), false, null);
        this.configuration = configuration;
        this.isConfigurationBaseline = isConfigurationBaseline;
        this.counterHandler = counterHandler;
    }

    @Override
    public String getCacheName() {
        return CACHE_NAME;
    }

    @Override
    protected VersionAndStorage computeValueForKey(String concept, IServerQueryService queryService) throws TeamRepositoryException {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        Object[] parameters;
        IPredicate filter;
        if (isConfigurationBaseline) {
            // the stream's versions up to the baseline's creation, newest first
            filter = model.concept()._eq(query.newStringArg())._and(model.configuration()._eq(query.newItemHandleArg()))
                ._and(model.creationTime()._ltOrEq(query.newDateTimeArg()));
            // Parameters follow placeholder order: concept, the parent configuration's handle,
            // then the baseline's creation time. Because the comparison is less-or-equal, a
            // version created at exactly that time is included.
            parameters = new Object[] { concept, configuration.getParent(), configuration.getCreationTime() };
        } else {
            filter = model.concept()._eq(query.newStringArg())._and(model.configuration()._eq(query.newItemHandleArg()))
                ._and(model.current()._isTrue());
            // Two parameters, the concept and then this configuration itself.
            parameters = new Object[] { concept, configuration };
        }
        query.filter(filter);
        // With the limit of one row, the descending order keeps only the newest match. If several
        // rows are current, the newest of them wins.
        query.orderByDsc(model.creationTime());
        // The row is read back by position: 0 version, 1 storage, 2 creation time, 3 item id, 4
        // deleted flag. Change this list and the reads below together.
        query.select(new ISelectionElement[] { model.version(), model.storage(), model.creationTime(), model.itemId(), model.deleted() });
        query.setResultLimit(1);

        IDataQueryResult result = queryService.queryData(query, parameters);
        try {
            if (!result.hasNext()) {
                // Returns null rather than throwing, so a concept without a version here is not an
                // error.
                return null;
            }
            IDataRow row = result.nextDataRow();
            // Only the newest row is read, so a deleted newest version hides any older version
            // that is not deleted.
            if (row.getBoolean(4)) {
                return VVCConfigurationCacheService.DELETED_MARKER;
            }
            String version = row.getString(0);
            String storage = row.getString(1);
            Timestamp creationTime = row.getTimestamp(2);
            UUID itemId = row.getUUID(3);
            // Interning shares one String instance among equal version and storage values across
            // cached entries.
            if (isStringInternEnabled()) {
                version = version.intern();
                storage = storage.intern();
            }
            return new VersionAndStorage(version, storage, creationTime, itemId);
        } finally {
            // Closes the result on every path, including both early returns.
            result.close();
        }
    }

    /**
     * The concepts that have a current, not deleted version in the configuration itself.
     */
    public Collection<String> getActiveConcepts(IServerQueryService queryService) throws TeamRepositoryException {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        // Filters on this configuration directly even when it is a baseline, unlike the baseline
        // branch of computeValueForKey.
        query.filter(model.configuration()._eq(query.newItemHandleArg())._and(model.current()._isTrue())._and(model.deleted()._isFalse()));
        query.select(model.concept());
        // Distinct, so a concept with several matching rows is listed only once.
        query.distinct();
        // The list is built fresh on each call and is not stored in the cache.
        Collection<String> concepts = new ArrayList<String>();
        IDataQueryResult result = queryService.queryData(query, new Object[] { configuration });
        try {
            while (result.hasNext()) {
                concepts.add(result.nextDataRow().getString(0));
            }
        } finally {
            result.close();
        }
        return concepts;
    }

    /**
     * Each hook forwards its event to the shared handler, so the counts of all per-configuration
     * caches are added together under that handler's cache name.
     */
    @Override
    protected void handleCacheAdded(String key, VersionAndStorage value) {
        counterHandler.cacheAdded();
    }

    @Override
    protected void handleCacheGarbageCollected(String key, VersionAndStorage value) {
        counterHandler.cacheGarbageCollected();
    }

    @Override
    protected void handleCacheRemoved(String key, VersionAndStorage value) {
        counterHandler.cacheRemoved();
    }

    @Override
    protected void handleCacheReplaced(String key, VersionAndStorage value) {
        counterHandler.cacheReplaced();
    }

    /**
     * Hits and misses also feed the handler's running totals, which updateCacheHitRatio turns into
     * a percentage.
     */
    @Override
    protected void handleCacheMiss(String key, VersionAndStorage value) {
        counterHandler.cacheMiss();
    }

    @Override
    protected void handleCacheHit(String key, VersionAndStorage value) {
        counterHandler.cacheHit();
    }

    @Override
    protected void handleCacheComputed(String key, long duration) {
        counterHandler.cacheComputed(duration);
    }
}
