/*
 * Each method forwards its call to one of three services fixed at construction, returning their
 * results and letting their exceptions pass through unchanged. Item save, fetch, update, delete
 * and history calls go to the item mediator. Import, migration counts and modified-state queries
 * go to the migration service. Context membership, visibility, URL-mapping and lock calls go to
 * the context service. The class is abstract and keeps no state beyond the three references, so a
 * subclass can override single methods and inherit plain forwarding for the rest.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediatorService;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;

/**
 * Implements all three interfaces so one object can stand in wherever any of the three services is
 * expected.
 */
public abstract class MediatorServiceDelegator implements IMediatorService, IMigrationMediatorService, IItemContextMediatorService {

    /**
     * Target for item save, fetch, update, delete and history calls.
     */
    private final IMediatorService                mediatorSvc;
    /**
     * Target for import, state-count and modified-range queries.
     */
    private final IMigrationMediatorService       migrationSvc;
    /**
     * Target for context membership, visibility, URL-mapping and lock calls.
     */
    private final IItemContextMediatorService     itemContextMediatorSvc;

    /**
     * Casts realSvc to both other interfaces, so one object implementing all three serves every
     * call. An object lacking either interface fails here with ClassCastException, not at its
     * first call.
     */
    public MediatorServiceDelegator(IMediatorService realSvc) {
        this(realSvc, (IMigrationMediatorService) realSvc, (IItemContextMediatorService) realSvc);
    }

    /**
     * Passes the item calls, the migration calls and the context calls to three services.
     */
    protected MediatorServiceDelegator(IMediatorService realSvc, IMigrationMediatorService migrationSvc,
            IItemContextMediatorService itemContextMediatorSvc) {
        // No null checks are made, so a null service surfaces only when a call is first forwarded
        // to it.
        this.mediatorSvc = realSvc;
        this.migrationSvc = migrationSvc;
        this.itemContextMediatorSvc = itemContextMediatorSvc;
    }

    /**
     * Returns the wrapped object itself, so calls made on it skip any overrides a subclass adds
     * here.
     */
    public IMediatorService _getMediatorService() {
        return mediatorSvc;
    }
    
    /**
     * The migration target is exposed the same way, but no getter exists for the context service.
     */
    public IMigrationMediatorService _getMigrationMediatorService() {
        return migrationSvc;
    }

    /**
     * Single new item; the connection is the caller's, so transaction control stays with the
     * caller.
     */
    public void saveNew(Connection conn, Item anItem) throws TeamRepositoryException {
        mediatorSvc.saveNew(conn, anItem);
    }

    /**
     * List form for several states of one new item, passed as the same list object.
     */
    public void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException {
        mediatorSvc.saveNew( conn, statesOfNewItem );
    }
    
    /**
     * Existence checks go to the item mediator, while the state-level check below goes to the
     * migration service.
     */
    public boolean itemExists(Connection conn, ItemHandle handle) throws TeamRepositoryException{
        return mediatorSvc.itemExists(conn, handle);
    }

    /**
     * Routed to the migration service even though it takes an ItemHandle like itemExists.
     */
    public boolean itemStateExists(Connection connection, ItemHandle itemHandle) throws InternalRepositoryException {
        return migrationSvc.itemStateExists(connection, itemHandle);
    }

    /**
     * The boxed id comes from the migration service; the int variant below is forwarded
     * separately, so each can be overridden on its own.
     */
    public Integer getItemTypeDbId(Connection conn) throws InternalRepositoryException {
        return migrationSvc.getItemTypeDbId(conn);
    }

    public int getItemTypeDbIdInt(Connection conn) throws InternalRepositoryException {
        return migrationSvc.getItemTypeDbIdInt(conn);
    }

    /**
     * Counts all stored states, where the next method counts distinct items; both come from the
     * migration service.
     */
    public long getNumberOfItemStates(Connection connection) throws InternalRepositoryException {
        return migrationSvc.getNumberOfItemStates(connection);
    }

    public long getNumberOfUniqueItems(Connection connection) throws InternalRepositoryException {
        return migrationSvc.getNumberOfUniqueItems(connection);
    }

    /**
     * The contributor is passed along to the item mediator with the handle.
     */
    public void delete(Connection conn, ItemHandle anItemHandle, ContributorHandle contributor)
            throws TeamRepositoryException {
        mediatorSvc.delete(conn, anItemHandle, contributor);
    }
    
    /**
     * Unlike delete, this takes no contributor argument.
     */
    public void backgroundDelete(Connection conn, ItemHandle anItemHandle)
    throws TeamRepositoryException {
        mediatorSvc.backgroundDelete(conn, anItemHandle);
    }


    /**
     * Returns the state handles exactly as the item mediator builds them.
     */
    public ItemHandle[] fetchAllStates(Connection conn, UUID itemUuid) throws InternalRepositoryException {
        return mediatorSvc.fetchAllStates(conn, itemUuid);
    }
    
    /**
     * Without the rewrite flag; the overload below passes the flag through unchanged.
     */
    public Item fetchCurrent(Connection conn, UUID itemId, String[] properties) throws InternalRepositoryException {
        return mediatorSvc.fetchCurrent(conn, itemId, properties);
    }

    public Item fetchCurrent(Connection conn, UUID itemId, String[] properties, boolean rewrite) throws InternalRepositoryException {
        return mediatorSvc.fetchCurrent(conn, itemId, properties, rewrite);
    }

    /**
     * The rewrite flag is passed unchanged; the three-argument form further down forwards
     * separately.
     */
    public Item fetchState(Connection conn, IItemHandle handle, String[] properties, boolean rewrite) throws InternalRepositoryException {
        return mediatorSvc.fetchState(conn, handle, properties, rewrite);
    }

    /**
     * Only the lower time bound is given here; the next method adds a configuration list.
     */
    public ItemHandle[] fetchStatesModifiedSince(Connection conn, UUID itemId, Timestamp modifiedSince) throws InternalRepositoryException {
        return mediatorSvc.fetchStatesModifiedSince(conn, itemId, modifiedSince);
    }

    /**
     * The configuration list is passed as the same object, not copied.
     */
    public ItemHandle[] fetchAllStatesWithConfigurations(Connection conn, UUID itemId, List<com.ibm.team.repository.service.vvc.model.IConfiguration> configurations,
            Timestamp modifiedSince) throws InternalRepositoryException {
        return mediatorSvc.fetchAllStatesWithConfigurations(conn, itemId, configurations, modifiedSince);
    }

    /**
     * Removes every state of the item through the item mediator, carrying the contributor along.
     */
    public void deleteAllStates(Connection conn, ItemHandle anItemHandle, ContributorHandle contributor) throws TeamRepositoryException {
        mediatorSvc.deleteAllStates(conn, anItemHandle, contributor);
    }

    /**
     * Batch fetch of currents by id; the property list is shared across all ids.
     */
    public Item[] fetchMultipleCurrents(Connection conn, UUID[] itemIds, String[] properties) throws InternalRepositoryException {
        return mediatorSvc.fetchMultipleCurrents(conn, itemIds, properties);
    }

    /**
     * Returns whatever the wrapped mediator provides, not a wrapper, so a subclass's overrides do
     * not reach calls made on it.
     */
    public IGenericMediatorService getGenericMediatorService() {
        return mediatorSvc.getGenericMediatorService();
    }

    /**
     * Batch fetch of specific states by handle, as opposed to currents by id.
     */
    public Item[] fetchMultipleStates(Connection conn, IItemHandle[] stateHandles, String[] properties)
            throws InternalRepositoryException {
        return mediatorSvc.fetchMultipleStates(conn, stateHandles, properties);
    }

    public Item fetchState(Connection conn, IItemHandle handle, String[] properties) throws InternalRepositoryException {
        return mediatorSvc.fetchState(conn, handle, properties);
    }

    /**
     * The item mediator handles the save.
     */
    public void save(Connection conn, Item anItem) throws TeamRepositoryException {
        mediatorSvc.save(conn, anItem);

    }

	/**
	 * The varargs arrive as an array and are forwarded as that same array, so a call with no new
	 * states passes an empty array.
	 */
	public void update(Connection conn, Item currentState, Item ... newStates)
			throws TeamRepositoryException {
		mediatorSvc.update(conn, currentState, newStates);
	}
	
	/**
	 * The isCurrent flag reaches the item mediator unchanged.
	 */
	public void updateState(Connection conn, Item oldItem, Item newItem, boolean isCurrent)
	throws TeamRepositoryException {
		mediatorSvc.updateState(conn, oldItem, newItem, isCurrent);
	}

    /**
     * Imports go to the migration service; this variant and the next are forwarded to separate
     * methods there.
     */
    public void importAuditableCurrent(Connection connection, Auditable auditable, ItemImportStatus itemStatus)
            throws TeamRepositoryException {
        migrationSvc.importAuditableCurrent(connection, auditable, itemStatus);
    }
    
    public void importNewAuditableCurrent(Connection connection, Auditable auditable, ItemImportStatus itemStatus)
    throws TeamRepositoryException {
        migrationSvc.importNewAuditableCurrent(connection, auditable, itemStatus);
    }

    /**
     * Both time bounds are forwarded; the next method takes only the upper bound.
     */
    public List fetchModifiedStates(Connection connection, UUID itemId, Timestamp modifiedSinceTime,
            Timestamp modifiedBeforeTime) throws InternalRepositoryException {
        return migrationSvc.fetchModifiedStates(connection, itemId, modifiedSinceTime, modifiedBeforeTime);
    }

    public List fetchModifiedStatesBefore(Connection connection, UUID itemId, Timestamp modifiedBeforeTime) throws InternalRepositoryException {
        return migrationSvc.fetchModifiedStatesBefore(connection, itemId, modifiedBeforeTime);
    }

    /**
     * The list type is whatever the migration service returns.
     */
    public List findAllItemIds(Connection connection) throws InternalRepositoryException {
        return migrationSvc.findAllItemIds(connection);
    }

    /**
     * Deleted-item lookups over a time range go to the migration service, while fetchDeletedItems
     * below goes to the item mediator.
     */
    public List findDeletedItemIds(Connection connection, Timestamp modifiedSinceTime, Timestamp modifiedBeforeTime)
            throws InternalRepositoryException {
        return migrationSvc.findDeletedItemIds(connection, modifiedSinceTime, modifiedBeforeTime);
    }

    public List findItemIdsModifiedBetween(Connection connection, Timestamp modifiedSinceTime,
            Timestamp modifiedBeforeTime) throws InternalRepositoryException {
        return migrationSvc.findItemIdsModifiedBetween(connection, modifiedSinceTime, modifiedBeforeTime);
    }

    public List findItemIdsModifiedBefore(Connection connection, Timestamp modifiedBefore)
            throws InternalRepositoryException {
        return migrationSvc.findItemIdsModifiedBefore(connection, modifiedBefore);
    }

    /**
     * Routed to the item mediator although it sits among the migration calls.
     */
    public IItemQueryResult fetchDeletedItems(Connection connection, IItemType itemType, Timestamp deletedAfter, Timestamp deletedBefore)
            throws TeamRepositoryException {
        return mediatorSvc.fetchDeletedItems(connection, itemType, deletedAfter, deletedBefore);
    }

    /**
     * Imports a whole item through the migration service, carrying the import status object along.
     */
    public void importItem(Connection connection, Item item, ItemImportStatus itemStatus)
            throws TeamRepositoryException {
        migrationSvc.importItem(connection, item, itemStatus);
    }

    /**
     * From here on, context calls go to the context service; the array is forwarded as the same
     * object.
     */
    public void addUsersToContext( Connection connection, IContributorHandle [] contributor, UUID context ) throws TeamRepositoryException {
        itemContextMediatorSvc.addUsersToContext( connection, contributor, context );
    }
    
    /**
     * Takes raw ids, whereas the plural form above takes contributor handles.
     */
    public void addUserToContext( Connection connection, UUID contributorId, UUID contextId ) throws TeamRepositoryException {
        itemContextMediatorSvc.addUserToContext( connection, contributorId, contextId );
    }

    /**
     * Array form of removal; the singular form follows.
     */
    public void removeUsersFromContext( Connection connection, IContributorHandle [] contributor, UUID context ) throws TeamRepositoryException {
        itemContextMediatorSvc.removeUsersFromContext( connection, contributor, context );
    }

    public void removeUserFromContext( Connection connection, IContributorHandle contributor, UUID context ) throws TeamRepositoryException {
        itemContextMediatorSvc.removeUserFromContext( connection, contributor, context );
    }

    /**
     * Returns the context service's list unchanged.
     */
    public List<String> setPublic( Connection connection, UUID context, boolean isPublic ) throws TeamRepositoryException {
    	return itemContextMediatorSvc.setPublic( connection, context, isPublic );
    }
    
    /**
     * Membership tests also go to the context service.
     */
    public boolean isUserInContext( Connection connection, UUID contributorId, UUID contextId ) throws TeamRepositoryException {
    	return itemContextMediatorSvc.isUserInContext(connection, contributorId, contextId);
    }

    public List<String> fetchUserContexts( Connection connection, UUID contributorId ) throws TeamRepositoryException {
    	return itemContextMediatorSvc.fetchUserContexts(connection, contributorId);
    }

    /**
     * Lists every context known to the context service.
     */
    public List<String> fetchAllContexts( Connection connection )throws TeamRepositoryException {
    	return itemContextMediatorSvc.fetchAllContexts(connection);
    }

    public List<String> fetchContextMembers( Connection connection, UUID contextId ) throws TeamRepositoryException {
    	return itemContextMediatorSvc.fetchContextMembers( connection, contextId );
    }

    /**
     * The member array is passed as the same object, with no per-member handling here.
     */
    public void addMembersToContext( Connection connection, com.ibm.team.repository.service.internal.permission.read.ContextMember[] members, UUID contextId ) throws TeamRepositoryException {
    	itemContextMediatorSvc.addMembersToContext( connection, members, contextId );
    }

    public void removeMembersFromContext( Connection connection, com.ibm.team.repository.service.internal.permission.read.ContextMember[] members, UUID contextId ) throws TeamRepositoryException {
    	itemContextMediatorSvc.removeMembersFromContext( connection, members, contextId );
    }

    /**
     * includeSubContexts reaches the context service unchanged.
     */
    public boolean isMemberInContext( Connection connection, com.ibm.team.repository.service.internal.permission.read.ContextMember member, UUID contextId, boolean includeSubContexts ) throws TeamRepositoryException {
    	return itemContextMediatorSvc.isMemberInContext( connection, member, contextId, includeSubContexts );
    }

    /**
     * Same flag; returns the member array the context service builds.
     */
    public com.ibm.team.repository.service.internal.permission.read.ContextMember[] getContextMembers( Connection connection, UUID contextId, boolean includeSubContexts ) throws TeamRepositoryException {
    	return itemContextMediatorSvc.getContextMembers( connection, contextId, includeSubContexts );
    }

    public List<String> fetchMemberContexts( Connection connection, com.ibm.team.repository.service.internal.permission.read.ContextMember member ) throws TeamRepositoryException {
    	return itemContextMediatorSvc.fetchMemberContexts( connection, member );
    }

    /**
     * Public and publicly visible lists are forwarded separately, so each can be overridden on its
     * own.
     */
    public List<String> fetchPublicContexts( Connection connection ) throws TeamRepositoryException {
    	return itemContextMediatorSvc.fetchPublicContexts( connection );
    }

    public List<String> fetchPubliclyVisibleContexts( Connection connection ) throws TeamRepositoryException {
    	return itemContextMediatorSvc.fetchPubliclyVisibleContexts( connection );
    }

    /**
     * Removing a context is left entirely to the context service.
     */
    public void removeContext( Connection connection, UUID contextId ) throws TeamRepositoryException {
    	itemContextMediatorSvc.removeContext( connection, contextId );
    }

    /**
     * Lock calls go to the context service with the caller's connection; any ordering with
     * initializeLock is that service's rule.
     */
    public void acquireLock( Connection connection, UUID contextId ) throws TeamRepositoryException {
    	itemContextMediatorSvc.acquireLock( connection, contextId );
    }

    public void initializeLock( Connection connection ) throws TeamRepositoryException {
    	itemContextMediatorSvc.initializeLock( connection );
    }

    /**
     * Routed to the item mediator although it sits among the context calls.
     */
    public void deleteHistory( Connection connection, com.ibm.team.repository.common.model.AuditableHandle auditable, UUID currentState ) throws TeamRepositoryException {
    	mediatorSvc.deleteHistory( connection, auditable, currentState );
    }

    /**
     * Also goes to the item mediator.
     */
    public void saveItemStateOnly( Connection connection, com.ibm.team.repository.common.model.Auditable state ) throws TeamRepositoryException {
    	mediatorSvc.saveItemStateOnly( connection, state );
    }

    /**
     * URL mappings are kept by the context service.
     */
    public void addContextURLMapping( Connection connection, String contextURL, UUID contextId )throws TeamRepositoryException {
    	itemContextMediatorSvc.addContextURLMapping( connection, contextURL, contextId );
    }
    
    /**
     * Removes by URL and returns nothing; the overload below removes by id and returns a list.
     */
    public void removeContextURLMapping( Connection connection, String contextURL )throws TeamRepositoryException {
    	itemContextMediatorSvc.removeContextURLMapping( connection, contextURL );
    }
    
    /**
     * Returns the context service's list unchanged.
     */
    public List<String> removeContextURLMapping( Connection connection, UUID contextId )throws TeamRepositoryException {
    	return itemContextMediatorSvc.removeContextURLMapping(connection, contextId);
    }
    
    /**
     * Resolves a URL to a context id through the context service.
     */
    public UUID fetchContextId( Connection connection, String contextURL ) throws TeamRepositoryException {
    	return itemContextMediatorSvc.fetchContextId( connection, contextURL );
    }
    
    /**
     * Reverse of the lookup above: from an id to its URLs.
     */
    public List<String> fetchContextURLsForID( Connection connection, UUID contextId ) throws TeamRepositoryException {
    	return itemContextMediatorSvc.fetchContextURLsForID( connection, contextId );
    }

}
