/*
 * Declares the operations a mediator offers on the migration blackboard. It stores and fetches
 * dynamic (unknown) items, deferred item states with their unknown properties, replacements that
 * link a dynamic item handle to an item handle, and arbitrary properties keyed by a string. Every
 * method takes the caller's JDBC Connection, so each call runs on that connection. Deferred items,
 * replacements and arbitrary properties each have a store and a storeNew variant with the same
 * parameters.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import java.sql.Connection;
import java.util.List;
public interface IBlackboardMigrationMediatorService {

    DynamicItem fetchUnknownItem(Connection conn, UUID key) throws TeamRepositoryException;

    void storeDeletedItem(Connection conn, IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException;

    List<IItemHandle> fetchDeferredItemsForType(Connection conn, ItemType itemType) throws TeamRepositoryException;

    /**
     * Lists handles of an item's deferred states; fetchDeferredItemState returns the content of
     * one state as an ExportedItem.
     */
    List<IItemHandle> fetchDeferredItemStates(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException;

    ExportedItem fetchDeferredItemState(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException;

    UnknownProperties fetchDeferredUnknownProperties(Connection conn, IItemHandle itemHandle) throws TeamRepositoryException;

    /**
     * These two existence checks declare only InternalRepositoryException, while every other
     * method here declares TeamRepositoryException.
     */
    boolean deferredItemExists(Connection conn, ItemHandle itemHandle) throws InternalRepositoryException;

    boolean deferredItemStateExists(Connection conn, ItemHandle itemHandle) throws InternalRepositoryException;

    /**
     * Takes no handle, so it acts on all replacement items reachable through the connection.
     */
    void removeAllReplacementItems(Connection conn) throws TeamRepositoryException;

    UnknownProperties fetchUnknownProperties(Connection conn, UUID key) throws TeamRepositoryException;

    IArbitraryProperties fetchArbitraryProperties(Connection conn, String key) throws TeamRepositoryException;

    /**
     * The item id is passed as a String here, while fetchUnknownItem and fetchUnknownProperties
     * take a UUID key.
     */
    boolean isItemDeleted(Connection connection, String itemId) throws TeamRepositoryException;

    void storeUnknownItem(Connection conn, DynamicItem dynamicItem) throws TeamRepositoryException;

    /**
     * The isCurrent flag and the unknown properties are passed together with the item state in a
     * single call.
     */
    void storeDeferredItem(Connection conn, Item item, boolean isCurrent, UnknownProperties unknownProperties) throws TeamRepositoryException;

    void storeNewDeferredItem(Connection conn, Item item, boolean isCurrent, UnknownProperties unknownProperties) throws TeamRepositoryException;

    /**
     * The replacement links a DynamicItemHandle to an ItemHandle, and fetchReplacement reads it
     * back from the dynamic handle alone.
     */
    void storeReplacement(Connection conn, DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException;

    void storeNewReplacement(Connection conn, DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException;

    boolean isReplacementItemPresent(Connection conn, DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException;

    ItemHandle fetchReplacement(Connection conn, DynamicItemHandle dynamicItemHandle) throws TeamRepositoryException;

    void storeUnknownProperties(Connection conn, ItemHandle itemHandle, UnknownProperties unknownProperties) throws TeamRepositoryException;

    /**
     * Arbitrary properties are keyed by a plain String, unlike the unknown properties, which are
     * keyed by an item handle or UUID.
     */
    void storeArbitraryProperties(Connection conn, String key, ArbitraryProperties arbitraryProperties) throws TeamRepositoryException;

    void storeNewArbitraryProperties(Connection conn, String key, ArbitraryProperties arbitraryProperties) throws TeamRepositoryException;
}
