/*
 * Maps a storage string to a concept string by querying versions with that storage and returning
 * the first distinct concept found, or null when no version has that storage. Both constructors
 * size the cache as the product of two counts inherited from AbstractConfigurationHelperCache. The
 * public constructor fixes the third and fifth superclass flags to false and true. The protected
 * one lets a subclass choose the third and always passes false for the fifth.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;

/**
 * Cache for finding a concept for a particular storage.
 *
 */
public class StorageConceptCache extends AbstractConfigurationHelperCache <String, String, IServerQueryService> {
    
    private static final String CACHE_NAME = "StorageConceptCache";

    public StorageConceptCache(ICounterService counterService, IServerQueryService queryService,
            String summaryGroupName)
    {
        // The capacity is the product of the two inherited counts, for example 100 versions per
        // configuration times 50 configurations gives 5000 entries.
        super(counterService, queryService, false, noOfVersionsToCacheInAConfig * noOfConfigsToCache, true, summaryGroupName);
    }

    protected StorageConceptCache(ICounterService counterService, IServerQueryService queryService,
            String summaryGroupName, boolean arrayUse)
    {
        super(counterService, queryService, arrayUse, noOfVersionsToCacheInAConfig * noOfConfigsToCache, false, summaryGroupName);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.internal.vvc.AbstractConfigurationHelperCache#computeValueForKey(java.lang.Object, java.lang.Object)
     */
    protected String computeValueForKey(String key, IServerQueryService queryService) throws TeamRepositoryException {
        BaseVersionQueryModel.VersionQueryModel queryModel = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
        query.filter(queryModel.storage()._eq(query.newStringArg()));
        query.select(queryModel.concept());
        query.distinct();
        // With distinct and a limit of one, a storage held by versions of several concepts yields
        // a single concept, and no ordering fixes which one.
        query.setResultLimit(1);

        IDataQueryResult result = queryService.queryData(query, new Object[] {key});
        try {
            // A storage no version uses gives null.
            if (!result.hasNext()) {
                return null;
            }
            IDataRow row = result.nextDataRow();
            return row.getString(0);
        } finally {
            // Runs on both the early null return and the normal return, so the result is always
            // closed.
            result.close();
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.internal.vvc.AbstractConfigurationHelperCache#getCacheName()
     */
    public String getCacheName() {
        return CACHE_NAME;
    }

}
