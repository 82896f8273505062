/*
 * Reads and writes migration data: tells whether an item id was deleted, and stores or fetches
 * arbitrary properties under a string key.
 */
package com.ibm.team.repository.migration.blackboard;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
public interface IMigrationDataStore {

    boolean isItemDeleted(UUID itemId) throws TeamRepositoryException;

    void storeArbitraryProperties(String key, IArbitraryProperties arbitraryProperties) throws TeamRepositoryException;

    IArbitraryProperties fetchArbitraryProperties(String key) throws TeamRepositoryException;
}
