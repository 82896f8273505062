/*
 * Declares the operations the migration uses on its blackboard store. They cover the blackboard
 * schema and where the contents of blackboard items are read from. They also cover existence
 * checks and fetches of deferred items and their states, by handle or by item type. The rest store
 * deleted items, keep arbitrary properties under a string key, and remove all replacement items.
 */
package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.blackboard.IUnknownProperties;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.IContentLocator;
public interface IInternalMigrationDataStore {

    ISchema getBlackboardSchema();

    /**
     * Sets where the content of the items kept on the blackboard is read from (the archive being
     * imported).
     */
    void setBlackboardContentLocator(IContentLocator locator);

    boolean deferredItemExists(IItemHandle itemHandle) throws TeamRepositoryException;

    void storeDeletedItem(IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException;

    boolean deferredItemStateExists(IItemHandle itemHandle) throws TeamRepositoryException;

    /**
     * Returns handles for a whole item type at once; fetchDeferredItemStates lists the states of
     * one item handle instead.
     */
    IItemHandle[] fetchDeferredItemsForType(IItemType itemType) throws TeamRepositoryException;

    IItemHandle[] fetchDeferredItemStates(IItemHandle itemHandle) throws TeamRepositoryException;

    /**
     * Returns a single exported item for the handle; the unknown properties for the same handle
     * come from fetchDeferredUnknownProperties.
     */
    ExportedItem fetchDeferredItemState(IItemHandle itemHandle) throws TeamRepositoryException;

    IUnknownProperties fetchDeferredUnknownProperties(IItemHandle itemHandle) throws TeamRepositoryException;

    void readDeferredItemContents(IItem item) throws TeamRepositoryException;

    /**
     * Properties stored under a key are read back by fetchArbitraryProperties with the same key.
     */
    void storeArbitraryProperties(String key, IArbitraryProperties arbitraryProperties) throws TeamRepositoryException;

    IArbitraryProperties fetchArbitraryProperties(String key) throws TeamRepositoryException;

    void removeAllReplacementItems() throws TeamRepositoryException;
}
