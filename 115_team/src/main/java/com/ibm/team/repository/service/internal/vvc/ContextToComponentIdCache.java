/*
 * Looks up, for a project area UUID, the ids of the components whose project area id equals it,
 * and hands them to the generic helper cache it extends. The cache capacity is read once from a
 * system property when the class loads and is passed to the superclass constructor.
 * computeValueForKey runs one data query per key and returns null instead of an empty collection
 * when nothing matches.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseComponentQueryModel;

import java.util.ArrayList;
import java.util.Collection;

// caches the ids of the components that belong to a project area
public class ContextToComponentIdCache extends AbstractHelperCache<UUID, Collection<String>, IServerQueryService> {

	private static final String CACHE_NAME = "ContextToComponentIdCache";
    private static final String NUM_OF_CONTEXTS_TO_CACHE = "com.ibm.team.repository.service.internal.vvc.noOfContextsToCache";
    
    private static Integer noOfContextsToCache;
    static {
        // Defaults to 50 when the property is unset; a value that is not an integer makes
        // Integer.valueOf throw, which fails class initialization.
        int temp = Integer.valueOf(System.getProperty(NUM_OF_CONTEXTS_TO_CACHE, "50")).intValue();
        // The value is never allowed below 50, so a property of 20 gives 50 while 200 stays 200.
        if (temp < 50) noOfContextsToCache = 50;
        else noOfContextsToCache = temp;
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(CACHE_NAME + "/" + NUM_OF_CONTEXTS_TO_CACHE + " = " + noOfContextsToCache);
        }
    }
    
	public ContextToComponentIdCache(ICounterService counterService, IServerQueryService queryService,
			String summaryGroupName) {
		super(counterService, queryService, true, noOfContextsToCache, false, summaryGroupName);
	}

	@Override
	public String getCacheName() {
		return CACHE_NAME;
	}

	@Override
	protected Collection<String> computeValueForKey(UUID context,
			IServerQueryService queryService) throws TeamRepositoryException {
	    
        BaseComponentQueryModel.ComponentQueryModel queryModel = BaseComponentQueryModel.ComponentQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
        // The single UUID input argument created here is bound to the context passed as the only
        // query parameter below.
        query.filter(queryModel.projectAreaId()._eq(query.newUUIDArg()));
        query.select(queryModel.id());

	    Collection<String> components = new ArrayList<String>();
	    IDataQueryResult queryServiceResult = queryService.queryData(query, new Object[] {context});

        try {
            while (queryServiceResult.hasNext()) {
                IDataRow row = queryServiceResult.nextDataRow();
                String componentId = row.getString(0);
                // Interning lets equal component ids held across cache entries share one String
                // instance.
                if (isStringInternEnabled()) {
                    componentId = componentId.intern();
                }
                components.add(componentId);
            }
        } finally {
            // Closing in finally releases the result even when reading a row throws.
            queryServiceResult.close();
	    }
        // A context with no components gives null, not an empty list.
        return components.size() == 0 ? null : components;
	}
	
}
