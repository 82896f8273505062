package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelFactory;

// Given the item id (UUID text) of a configuration, return the configuration item
public class ConfigurationCache extends AbstractConfigurationHelperCache<String, Configuration, IRepositoryItemService> {

    private static final String CACHE_NAME = "ConfigurationCache"; //$NON-NLS-1$

    public ConfigurationCache(ICounterService counterService, IRepositoryItemService itemService, String summaryGroupName) {
        super(counterService, itemService, true, noOfConfigsToCache, false, summaryGroupName);
    }

    /**
     * Fetches the current state of the configuration; a missing item throws, so no value is cached for it.
     */
    @Override
    protected Configuration computeValueForKey(String itemId, IRepositoryItemService itemService) throws TeamRepositoryException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(getCacheName() + " computeValueForKey: " + itemId); //$NON-NLS-1$
        }
        ConfigurationHandle handle = VvcmodelFactory.eINSTANCE.createConfigurationHandle();
        handle.setItemId(UUID.valueOf(itemId));
        return (Configuration) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    @Override
    public String getCacheName() {
        return CACHE_NAME;
    }
}
