package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelFactory;

// Given the item id (UUID text) of a change set, return the change set item
public class ChangeSetCache extends AbstractChangeSetHelperCache<String, ChangeSet, IRepositoryItemService> {

    private static final String CACHE_NAME = "ChangeSetCache"; //$NON-NLS-1$

    public ChangeSetCache(ICounterService counterService, IRepositoryItemService itemService, String summaryGroupName) {
        super(counterService, itemService, true, noOfChangeSetsToCache, false, summaryGroupName);
    }

    /**
     * Fetches the current state of the change set; a missing item throws, so no value is cached for it.
     */
    @Override
    protected ChangeSet computeValueForKey(String itemId, IRepositoryItemService itemService) throws TeamRepositoryException {
        // The message is only built when debug logging is on, so lookups pay nothing for it
        // otherwise.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(getCacheName() + " computeValueForKey: " + itemId); //$NON-NLS-1$
        }
        // A new handle is made per lookup, with only its item id set from the key.
        ChangeSetHandle handle = VvcmodelFactory.eINSTANCE.createChangeSetHandle();
        handle.setItemId(UUID.valueOf(itemId));
        // The cast holds because the handle asks for a change set; the fetched item becomes the
        // cached value.
        return (ChangeSet) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    @Override
    public String getCacheName() {
        return CACHE_NAME;
    }
}
