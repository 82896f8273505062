/*
 * Declares the repository's item operations: saving, deleting and fetching items and item states,
 * fetching deleted items as a query result, and reading or setting the configurations that
 * configuration-aware items and states belong to. Fetch methods take a property array where
 * COMPLETE asks for every property. ItemServiceIteratorFactory calls fetchItems and fetchStates in
 * blocks of at most 2048 handles and passes the caller's array through unchanged, so COMPLETE
 * keeps its identity.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.List;
public interface IRepositoryItemService {

    /**
     * Passed as the properties to fetch, asks for all properties of the items. It is a sentinel
     * compared by identity; an array with the same (no) elements does not mean the same.
     */
    String[] COMPLETE = new String[0];


    void deleteItem(IItemHandle itemHandle) throws TeamRepositoryException;

    /**
     * Returns a handle rather than the saved item, while saveItem below returns the same type T as
     * its working copy.
     */
    IItemHandle saveItemInTxn(IItem workingCopy) throws TeamRepositoryException;

    <T extends IManagedItem> T saveItem(T itemWorkingCopy) throws TeamRepositoryException;

    IItem fetchItem(IItemHandle itemHandle, String[] properties) throws TeamRepositoryException;

    IRepositoryRoot getRepositoryRoot() throws TeamRepositoryException;

    IAuditable fetchState(IAuditableHandle itemStateHandle, String[] properties) throws TeamRepositoryException;

    /**
     * Returns configuration-and-timestamp pairs, a type declared in
     * IConfigurationAwareRepositoryItemService.
     */
    List<ConfigurationAndTimestamp> getPredecessorConfigurations(IConfigurationAwareItemHandle stateHandle, IConfiguration configuration) throws TeamRepositoryException;

    void setPredecessorConfiguration(IConfigurationAwareItemHandle itemHandle, IConfigurationHandle predecessorConfiguration) throws TeamRepositoryException;

    IConfigurationHandle getOriginalStreamForState(IConfigurationAwareItemHandle stateHandle) throws TeamRepositoryException;

    List<IConfigurationHandle> getConfigurationsContainingItem(IConfigurationAwareItemHandle itemHandle, boolean includeBaselines) throws TeamRepositoryException;

    List<IConfigurationHandle> getConfigurationsContainingState(IConfigurationAwareItemHandle stateHandle, boolean includeBaselines) throws TeamRepositoryException;

    <T extends IConfigurationAwareItem> T saveItemInCommonConfiguration(T itemWorkingCopy) throws TeamRepositoryException;

    IConfigurationAwareItemHandle saveItemInCommonConfigurationInTxn(IConfigurationAwareItem workingCopy) throws TeamRepositoryException;

    boolean isStateInConfiguration(IConfigurationAwareItemHandle stateHandle, IConfiguration configuration) throws TeamRepositoryException;

    boolean itemExists(IItemHandle itemHandle) throws TeamRepositoryException;

    /**
     * ItemServiceIteratorFactory hands this at most 2048 handles at a time and reads the result by
     * position, so entry i must answer handle i. A null entry reaches the iterator's caller as a
     * null item.
     */
    IItem[] fetchItems(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException;

    /**
     * The filter is an untyped Object, and the saved and deleted handles come in separate lists.
     */
    void itemsModifiedInTxn(Object filter, List<IItemHandle> itemsSaved, List<IItemHandle> itemsDeleted) throws TeamRepositoryException;

    void deleteItemInTxn(IItemHandle itemHandle) throws TeamRepositoryException;

    IAuditable deleteHistory(IAuditableHandle auditableHandle) throws TeamRepositoryException;

    IAuditableHandle[] fetchAllStates(IAuditableHandle itemHandle) throws TeamRepositoryException;

    /**
     * Returns an IFetchResult instead of an item array, unlike fetchItems.
     */
    IFetchResult fetchItemsPermissionAware(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException;

    /**
     * The states iterator copies each IItemHandle block into an IAuditableHandle array before
     * calling this, and reads the result by position as it does for fetchItems.
     */
    IAuditable[] fetchStates(IAuditableHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException;

    /**
     * Takes plain item handles and returns plain items, whereas fetchStates needs auditable
     * handles and returns auditables.
     */
    IItem[] fetchStates2(IItemHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException;

    IFetchResult fetchStatesPermissionAware(IAuditableHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException;

    void abortTxnIfModified(IManagedItemHandle requiredItemState) throws TeamRepositoryException;

    List<IItemHandle> statesSavedInTxn() throws TeamRepositoryException;

    IManagedItem removeContentFromItem(IManagedItem itemWorkingCopy, IContent content) throws TeamRepositoryException;

    /**
     * Gives a query result of handles bounded by two timestamps, not fetched items.
     */
    IItemQueryResult fetchDeletedItems(IItemType itemType, Timestamp deletedAfter, Timestamp deletedBefore) throws TeamRepositoryException;

    void deleteAllStates(IConfigurationAwareItemHandle itemHandle) throws TeamRepositoryException;
}
