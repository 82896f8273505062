/*
 * Declares fetch, delete and save of single items by handle; fetch takes the names of the
 * properties to load, and COMPLETE is shared with IRepositoryItemService.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
public interface IRepositoryItemCrudService {

    /**
     * Fetches all properties of an item (the same array as IRepositoryItemService.COMPLETE).
     */
    String[] COMPLETE = IRepositoryItemService.COMPLETE;

    IItem fetchItem(IItemHandle itemHandle, String[] properties) throws TeamRepositoryException;

    /**
     * Removes the item the handle names.
     */
    void deleteItem(IItemHandle itemHandle) throws TeamRepositoryException;

    <T extends IManagedItem> T saveItem(T itemWorkingCopy) throws TeamRepositoryException;
}
