package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;

/**
 * Writes an item state into the tables its type is mapped to.
 */
public interface ISaveItem {

    /**
     * Inserts the item's row of its type's table (only that row).
     */
    void savePrimaryRow(Item item, IRowReceiver rr) throws TeamRepositoryException;

    /**
     * Inserts the item's row and the rows of everything it holds (collections, nested helpers).
     */
    void saveState(Item item, IRowReceiver rr) throws TeamRepositoryException;
}
