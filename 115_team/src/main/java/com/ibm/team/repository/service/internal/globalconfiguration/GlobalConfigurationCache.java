/*
 * Resolves a global configuration URI to the handle of its persisted item by querying, and
 * memoizes the result in the size-bounded helper cache it extends. The cache capacity is read
 * once, when the class loads, from a system property, and is never set below 10000.
 * computeValueForKey accepts exactly one match; it fails when there are none or when there are
 * several.
 */
package com.ibm.team.repository.service.internal.globalconfiguration;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationHandle;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.query.BaseGlobalConfigurationQueryModel.GlobalConfigurationQueryModel;
import com.ibm.team.repository.service.internal.globalconfiguration.nls.Messages;
import com.ibm.team.repository.service.internal.vvc.AbstractHelperCache;

public class GlobalConfigurationCache extends AbstractHelperCache<String, GlobalConfigurationHandle, IServerQueryService> {
    
    /**
     * Property name for the capacity. UrlPairCache reads the same property.
     */
    private static final String NUM_OF_CONFIGS_TO_CACHE = "com.ibm.team.repository.service.internal.globalconfiguration.noOfConfigsToCache"; //$NON-NLS-1$
    private static Integer noOfConfigsToCache;
    static {
        // Integer.valueOf throws NumberFormatException on a non-numeric value, which makes class
        // initialization fail. For example, a value of 500 is raised to 10000, while 25000 is kept
        // as is.
        int configValue = Integer.valueOf(System.getProperty(
                NUM_OF_CONFIGS_TO_CACHE, "10000")); //$NON-NLS-1$
        if (configValue < 10000)
            noOfConfigsToCache = 10000;
        else
            noOfConfigsToCache = configValue;
        if(LOGGER.isInfoEnabled())
        {
            LOGGER.info("GlobalConfigurationCache/" + NUM_OF_CONFIGS_TO_CACHE + " = " + noOfConfigsToCache);  //$NON-NLS-1$//$NON-NLS-2$
        }
    }
    
    protected GlobalConfigurationCache(ICounterService counterService, IServerQueryService queryService) {
        super(counterService, queryService, true, noOfConfigsToCache, false, "Global configuration cache Statistics"); 
    }

    @Override
    protected GlobalConfigurationHandle computeValueForKey(String key, IServerQueryService service)
            throws TeamRepositoryException
    {
        GlobalConfigurationHandle result = null;
        // The key is bound to the single string parameter that queryGlobalConfigurationByUrl
        // declares.
        IItemQueryResult queryResult = service.queryItems(queryGlobalConfigurationByUrl(), new String[]{key});
        try {
            // No match raises ItemNotFoundException. A second match raises
            // TeamRepositoryException, so a normal return always carries exactly one non-null
            // handle.
            if (queryResult.hasNext())
                result = (GlobalConfigurationHandle) queryResult.nextHandle();
            else
                throw new ItemNotFoundException(NLS.bind(Messages.getServerString("GlobalConfigurationCacheService.ConfigurationNotFound"), key)); //$NON-NLS-1$

            if (queryResult.hasNext())
                throw new TeamRepositoryException(NLS.bind(Messages.getServerString("GlobalConfigurationCacheService.DuplicateGlobalConfiguration"), key)); //$NON-NLS-1$
        } finally {
            // The query result is closed in the finally block, so it is released on both exception
            // paths as well.
            queryResult.close();
        }
        return result;
    }

    @Override
    public String getCacheName() {
        return "GlobalConfigurationUrlCache"; //$NON-NLS-1$
    }
    
    private IItemQuery queryGlobalConfigurationByUrl() {
        GlobalConfigurationQueryModel gcQuery = GlobalConfigurationQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(gcQuery);
        // Filters on configurationURI equal to a string placeholder, which is filled in at
        // execution time.
        query.filter(gcQuery.configurationURI()._eq(query.newStringArg()));
        return query;
    }
    
}
