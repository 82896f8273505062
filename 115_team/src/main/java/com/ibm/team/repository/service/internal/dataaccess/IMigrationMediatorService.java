/*
 * Declares the per-type reads and imports a mediator offers for migration. These cover the type's
 * database id, counts of item states and unique items, item ids and modified states bounded by
 * timestamps, and imports of items and current auditable states. The reads declare only
 * InternalRepositoryException, while the three imports declare TeamRepositoryException.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;
public interface IMigrationMediatorService {

    /**
     * The type's database id is offered both as a boxed Integer and, below, as an int.
     */
    Integer getItemTypeDbId(Connection conn) throws InternalRepositoryException;

    int getItemTypeDbIdInt(Connection conn) throws InternalRepositoryException;

    long getNumberOfItemStates(Connection connection) throws InternalRepositoryException;

    long getNumberOfUniqueItems(Connection connection) throws InternalRepositoryException;

    boolean itemStateExists(Connection connection, ItemHandle itemHandle) throws InternalRepositoryException;

    /**
     * The list results here are raw Lists, so callers get Object elements and must cast them.
     */
    List fetchModifiedStates(Connection conn, UUID itemId, Timestamp modifiedSinceTime, Timestamp modifiedBeforeTime) throws InternalRepositoryException;

    List fetchModifiedStatesBefore(Connection conn, UUID itemId, Timestamp modifiedBeforeTime) throws InternalRepositoryException;

    List findAllItemIds(Connection conn) throws InternalRepositoryException;

    List findDeletedItemIds(Connection conn, Timestamp modifiedSinceTime, Timestamp modifiedBeforeTime) throws InternalRepositoryException;

    List findItemIdsModifiedBetween(Connection conn, Timestamp modifiedSinceTime, Timestamp modifiedBeforeTime) throws InternalRepositoryException;

    List findItemIdsModifiedBefore(Connection conn, Timestamp modifiedBeforeTime) throws InternalRepositoryException;

    void importItem(Connection connection, Item item, ItemImportStatus itemStatus) throws TeamRepositoryException;

    void importAuditableCurrent(Connection connection, Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException;

    /**
     * Kept separate from importAuditableCurrent, though it takes the same parameters.
     */
    void importNewAuditableCurrent(Connection connection, Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException;
}
