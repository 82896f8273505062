package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelFactory;

// Given the item id (UUID text) of a component, return the component item
public class ComponentCache extends AbstractComponentHelperCache<String, Component, IRepositoryItemService> {

    private static final String CACHE_NAME = "ComponentCache"; //$NON-NLS-1$

    public ComponentCache(ICounterService counterService, IRepositoryItemService itemService, String summaryGroupName) {
        super(counterService, itemService, true, noOfComponentsToCache, false, summaryGroupName);
    }

    /**
     * Fetches the current state of the component; a missing item throws, so no value is cached for it.
     */
    @Override
    protected Component computeValueForKey(String itemId, IRepositoryItemService itemService) throws TeamRepositoryException {
        // The message is only built when debug logging is on, so lookups pay nothing for it
        // otherwise.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(getCacheName() + " computeValueForKey: " + itemId); //$NON-NLS-1$
        }
        // A new handle is made per lookup, with only its item id set from the key.
        ComponentHandle handle = VvcmodelFactory.eINSTANCE.createComponentHandle();
        handle.setItemId(UUID.valueOf(itemId));
        // The cast holds because the handle asks for a component; the fetched item becomes the
        // cached value.
        return (Component) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    @Override
    public String getCacheName() {
        return CACHE_NAME;
    }
}
