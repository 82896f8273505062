package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;

/**
 * This interface represents a set of operations that the Mediator service must
 * support in order to perform reads and writes into the data store.  The 
 * implementation of this service is expected to utilize a 
 * IGenericMediatorService which is responsible for performing generic operations.
 * The IMediatorService operations are expected to focus on reading and writing
 * the database, performing database lookups etc.
 *
 */
public interface IMediatorService {

    /**
     * Creates a new item record and populates its various subrecords by extracting the
     * corresponding relationship target ids (if any)
     * 
     * @param connection - DB connection to use
     * @param item - Item content to be saved
     * @throws TeamRepositoryException
     */
    public void saveNew(Connection connection, Item item) throws TeamRepositoryException;

    /**
     * Creates a new set of item records
     * 
     * @param connection - DB connection to use
     * @param items - Item contents to be saved
     * @throws TeamRepositoryException
     */
    public void saveNew(Connection connection, List<Item> items) throws TeamRepositoryException;

    /**
     * Saves the state of the item in the database
     * 
     * @param connection - DB connection to use
     * @param item - item to be saved
     * @throws TeamRepositoryException
     */
    public void save(Connection connection, Item item) throws TeamRepositoryException;
    
    /**
     * Updates a set of states of an item, deletes/inserts the appropriate number 
     * of related attribute values.  This method is optimized when it is known that 
     * the caller only modifies a single state of the item
     * 
     * @param connection - DB connection to use
     * @param newState - new state of item being updated
     * @param oldStates array of old states 
     * @throws TeamRepositoryException
     */
    public void update(Connection connection, Item newState, Item... oldStates) throws TeamRepositoryException;
    
    /**
     * Returns true if the specified item exists, false otherwise
     * 
     * @param connection - DB connection to use
     * @param itemHandle - item to be examined
     * @return true, if the item exists
     * @throws TeamRepositoryException
     */
    public boolean itemExists(Connection connection, ItemHandle itemHandle) throws TeamRepositoryException;

    /**
     * Soft deletes the item specified by the given handle.  This marks the item
     * as deleted so that persistence content knows to delete the item.  
     * 
     * @param connection - DB connection to use
     * @param item - Handle of item to be deleted
     * @param contributor - Who did the delete
     * @throws TeamRepositoryException
     */
    public void delete(Connection connection, ItemHandle item, ContributorHandle contributor) throws TeamRepositoryException;
    
    /**
     * Performs a true delete of the item specified by the given handle.
     *  
     * @param connection - DB connection to use
     * @param itemToDelete - Handle of item to be deleted
     * @throws TeamRepositoryException
     */
    public void backgroundDelete(Connection connection, ItemHandle itemToDelete) throws TeamRepositoryException;

    /**
     * Retrieves the item by EXACT ITEM VERSION (meaning, stateId).
     * 
     * Param requestedProperties is encoded as follows:
     *  "*" - retrieve all properties
     *  "!" - retrieve the IDs of versionable objects with the state Id, and for leaf versionables, the parent ids, but NONE of the "*" stuff  
     *  "property.sub1.sub2.*" - retrieve all sub properties of the property (to any level)
     *  "property.sub1...." - retrieve a sub-property of the property.
     *    
     *  The context UUID is set in the returned item, but not retrieved from the DB.
     *   
     * @param connection - DB connection to use
     * @param itemHandle - Item Handle to fetch
     * @param requestedProperties - Properties to fetch (as described above)
     * @return item - Item with requested properties set as described above.
     * @throws InternalRepositoryException
     */
    public Item fetchState(Connection connection, IItemHandle itemHandle, String[] requestedProperties) throws InternalRepositoryException;

    /**
     * Extends fetchState(...) for Items whose requestedKey is known
     * 
     * @param connection - DB connection to use
     * @param itemHandles - item handles to be fetched
     * @param requestedProperties - Properties to fetch (pass IMediatorService.COMPLETE for everything)
     * @return Items with requested properties set as described above.
     * @throws InternalRepositoryException
     */
    public Item[] fetchMultipleStates(Connection connection, IItemHandle[] itemHandles, String[] requestedProperties) throws InternalRepositoryException;

    /**
     * Retrieves the auditable handles and the corresponding current state id.
     *      
     * @param connection - DB connection to use
     * @param persistentLinkUUID - UUID of persistent link id
     * @return Tuple of auditable handle and curent state UUID.
     * @throws InternalRepositoryException
     */
    public ItemHandle[] fetchAllStates(Connection connection, UUID persistentLinkUUID) throws InternalRepositoryException;

    /**
     * Retrieves the current state of the item.  
     * 
     * Param requestedProperties is encoded as follows:
     *  "*" - retrieve all properties
     *  "!" - retrieve the IDs of versionable objects but NONE of the "*" stuff 
     *  "property.sub1.sub2.*" - retrieve all sub properties of the property 
     *  "property" - retrieve a sub-property of the property.
     *    
     *  The context UUID is set in the returned item, but not retrieved from the DB.  
     * 
     * @param connection - DB connection to use
     * @param uuid - item uuid
     * @param requestedProperties - Properties to fetch (as described above)
     * @return the current state of the item
     * @throws InternalRepositoryException
     */
    public Item fetchCurrent (Connection connection, UUID uuid, String[] requestedProperties) throws InternalRepositoryException;
        
    /**
     * Retrieves the current state of each of the items specified.
     * 
     * Param requestedProperties is encoded as follows:
     *  "*" - retrieve all properties
     *  "!" - retrieve the IDs of versionable objects but NONE of the "*" stuff  
     *  "property.sub1.sub2.*" - retrieve all sub properties of the property 
     *  "property" - retrieve a sub-property of the property.
     * 
     *  The context UUID's are set in the returned item, but not retrieved from the DB.
     * 
     * @param connection - DB connection to use
     * @param uuids - item uuids
     * @param requestedProperties - Properties to fetch (as described above)
     * @return the current states of the items
     * @throws InternalRepositoryException
     */
    public Item[] fetchMultipleCurrents (Connection connection, UUID[] uuids, String[] requestedProperties) throws InternalRepositoryException;

    /**
     * Returns the generic mediator that the class comment says implementations delegate generic
     * operations to.
     */
    IGenericMediatorService getGenericMediatorService();
    
    /**
     * Returns the set of requestedProperties for performing a complete fetch of an object 
     */
    public static final String[] COMPLETE = null;
    
    /**
     * Writes newState over originalState. The isSave flag lets the implementation tell a save
     * apart from other updates; its exact effect is up to the implementation.
     */
    public void updateState(Connection c, Item newState, Item originalState, boolean isSave) 
    throws TeamRepositoryException;
    
    /**
     * Returns items of the given type deleted within the supplied time bounds, as a query result
     * rather than an array.
     */
    public IItemQueryResult fetchDeletedItems(Connection cn, IItemType itemType, 
                Timestamp deletedAfter, Timestamp deletedBefore) 
    throws TeamRepositoryException;

    /**
     * Fetches the current state; rewrite tells whether URLs kept in their stored (JPI) form are
     * given back as URLs. A service that keeps no such forms fetches as without it.
     */
    public default Item fetchCurrent(Connection connection, UUID uuid, String[] requestedProperties, boolean rewrite) throws InternalRepositoryException {
        return fetchCurrent(connection, uuid, requestedProperties);
    }

    /**
     * Fetches the state; rewrite as for {@link #fetchCurrent(Connection, UUID, String[], boolean)}.
     */
    public default Item fetchState(Connection connection, IItemHandle itemHandle, String[] requestedProperties, boolean rewrite) throws InternalRepositoryException {
        return fetchState(connection, itemHandle, requestedProperties);
    }

    /**
     * The state handles of all the items, item after item.
     */
    public default ItemHandle[] fetchAllStates(Connection connection, UUID[] itemIds) throws InternalRepositoryException {
        List<ItemHandle> states = new java.util.ArrayList<ItemHandle>();
        for (UUID itemId : itemIds) {
            ItemHandle[] itemStates = fetchAllStates(connection, itemId);
            if (itemStates != null) {
                states.addAll(java.util.Arrays.asList(itemStates));
            }
        }
        return states.toArray(new ItemHandle[states.size()]);
    }

    /**
     * The states of the item, newest first, modified after the given time: the current state and
     * its predecessors back to the first one modified no later than that.
     */
    public default ItemHandle[] fetchStatesModifiedSince(Connection connection, UUID itemId, Timestamp modifiedSince) throws InternalRepositoryException {
        List<ItemHandle> handles = new java.util.ArrayList<ItemHandle>();
        Item state = fetchCurrent(connection, itemId, COMPLETE);
        while (state instanceof com.ibm.team.repository.common.model.Auditable && state.modified() != null
                && state.modified().getTime() > modifiedSince.getTime()) {
            handles.add((ItemHandle) state.getItemHandle());
            IItemHandle predecessor = ((com.ibm.team.repository.common.model.Auditable) state).getPredecessorState();
            state = predecessor == null ? null : fetchState(connection, predecessor, COMPLETE);
        }
        return handles.toArray(new ItemHandle[handles.size()]);
    }

    /**
     * The states of the item in the configurations, modified after the given time (all states
     * for null). An item that is not configuration aware has the same states in every
     * configuration.
     */
    public default ItemHandle[] fetchAllStatesWithConfigurations(Connection connection, UUID itemId, List<IConfiguration> configurations,
            Timestamp modifiedSince) throws InternalRepositoryException {
        return modifiedSince == null ? fetchAllStates(connection, itemId) : fetchStatesModifiedSince(connection, itemId, modifiedSince);
    }

    /**
     * Deletes the item with all its states (in every configuration).
     */
    public default void deleteAllStates(Connection connection, ItemHandle item, ContributorHandle contributor) throws TeamRepositoryException {
        delete(connection, item, contributor);
    }

    /**
     * Deletes all states of the auditable but the current one.
     */
    public void deleteHistory(Connection connection, com.ibm.team.repository.common.model.AuditableHandle auditable, UUID currentState) throws TeamRepositoryException;

    /**
     * Saves a new state of an auditable in the item states table only, without making it the
     * item's current state.
     */
    public void saveItemStateOnly(Connection connection, com.ibm.team.repository.common.model.Auditable state) throws TeamRepositoryException;
}
