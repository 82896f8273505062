/*
 * Collects the storage URIs of a list of hits, asks the database for the concepts of the storages
 * not yet cached, and stores each storage-to-concept pair in the inherited cache. Missing storages
 * are queried in batches, with one IN filter per batch. A second pass over the same hits,
 * converted the same way, also collects the concepts of storages that were cached before the call.
 * The answer is the concepts in the order they were first found.
 */
package com.ibm.team.repository.service.internal.vvc;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutorBulkElement;

/**
 * A storage-to-concept cache for one scoped query: filled at once with the concepts of the
 * storages of all the query's hits, then asked for each hit.
 */
public class StorageConceptCacheForBulk extends StorageConceptCache {

    private static final String CACHE_NAME = "StorageConceptCacheForBulk"; //$NON-NLS-1$

    /** Storages asked for in one query. */
    private static final int STORAGES_PER_QUERY = 500;

    public StorageConceptCacheForBulk(ICounterService counterService, IServerQueryService queryService, String summaryGroupName) {
        super(counterService, queryService, summaryGroupName, false);
    }

    /**
     * Reads the concepts of the hits' storages (given to the converter first, when there is one),
     * a batch of storages per query, and caches them.
     * @return the concepts found, each once
     */
    public List<String> bulkLoadCache(List<IQueryFilterExecutorBulkElement> elements, IServerQueryService queryService, IVVCUriConverter converter)
            throws TeamRepositoryException {
        // A LinkedHashSet drops duplicate URIs but keeps the order of the hits, so a storage
        // shared by several hits is queried once.
        Set<String> storages = new LinkedHashSet<String>();
        for (IQueryFilterExecutorBulkElement element : elements) {
            String uri = element.getStorageURI();
            if (converter != null) {
                uri = converter.getVVCRelatedUri(uri);
            }
            // Null URIs are skipped, whether the hit had none or the converter returned null.
            // Storages already cached are skipped too, so only cache misses reach the database.
            if (uri != null && getIfPresent(uri) == null) {
                storages.add(uri);
            }
        }
        Set<String> concepts = new LinkedHashSet<String>();
        List<String> missing = new ArrayList<String>(storages);
        BaseVersionQueryModel.VersionQueryModel root = BaseVersionQueryModel.VersionQueryModel.ROOT;
        // Example: 1200 missing storages give the batches [0,500), [500,1000) and [1000,1200);
        // Math.min keeps the last batch at 200. With no missing storages, no query runs.
        for (int start = 0; start < missing.size(); start += STORAGES_PER_QUERY) {
            List<String> batch = missing.subList(start, Math.min(missing.size(), start + STORAGES_PER_QUERY));
            IDataQuery query = IDataQuery.FACTORY.newInstance(root);
            // There is one string argument per storage in the batch; they are bound in order from
            // batch.toArray() when the query runs.
            IStringInputArg[] args = new IStringInputArg[batch.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = query.newStringArg();
            }
            query.filter(root.storage()._in(args));
            query.select(new ISelectionElement[] { root.storage(), root.concept() });
            // Distinct returns each storage/concept pair once, even when a storage has many
            // versions.
            query.distinct();
            IDataQueryResult result = queryService.queryData(query, batch.toArray());
            try {
                while (result.hasNext()) {
                    IDataRow row = result.nextDataRow();
                    String storage = row.getString(0);
                    String concept = row.getString(1);
                    // An entry already in the cache is kept as it is.
                    putIfAbsent(storage, concept);
                    concepts.add(concept);
                }
            } finally {
                // The result is closed in finally, so it is released even when reading a row
                // throws.
                result.close();
            }
        }
        // concepts of storages cached before
        for (IQueryFilterExecutorBulkElement element : elements) {
            // The converter is applied exactly as in the first pass, so the same cache keys are
            // looked up.
            String uri = element.getStorageURI();
            if (converter != null) {
                uri = converter.getVVCRelatedUri(uri);
            }
            // A storage for which the query found nothing stays uncached and adds no concept.
            String concept = uri == null ? null : getIfPresent(uri);
            if (concept != null) {
                concepts.add(concept);
            }
        }
        // The concepts are copied into a list, with duplicates already removed by the set.
        return new ArrayList<String>(concepts);
    }

    @Override
    public String getCacheName() {
        return CACHE_NAME;
    }
}
