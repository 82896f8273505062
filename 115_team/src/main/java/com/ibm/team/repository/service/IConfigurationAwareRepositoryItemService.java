/*
 * Declares item and state operations for configuration-aware items. These find the configurations
 * that hold an item or state, record predecessor configurations with timestamps, and save, fetch
 * and delete items and states, with transaction-scoped variants. Fetches come in item and state
 * forms, single and array, plus permission-aware forms that return an IFetchResult instead of an
 * array.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.service.vvc.model.IChangeSet;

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
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.List;
import java.util.Set;
public interface IConfigurationAwareRepositoryItemService {

    /**
     * A configuration and the time at which it became the predecessor of a state.
     */
    public static class ConfigurationAndTimestamp {
        /**
         * Both fields are final and set only by the constructor, so a pair never changes once
         * built; neither field is checked for null.
         */
        public final IConfigurationHandle configuration;
        public final Timestamp timestamp;

        public ConfigurationAndTimestamp(IConfigurationHandle configuration, Timestamp timestamp) {
            this.configuration = configuration;
            this.timestamp = timestamp;
        }
    }

    /**
     * Returns pairs rather than bare handles, so each configuration comes with its timestamp.
     */
    List<ConfigurationAndTimestamp> getPredecessorConfigurations(IConfigurationAwareItemHandle stateHandle, IConfiguration configuration) throws TeamRepositoryException;

    void setPredecessorConfiguration(IConfigurationAwareItemHandle itemHandle, IConfigurationHandle predecessorConfiguration) throws TeamRepositoryException;

    IConfigurationHandle getOriginalStreamForState(IConfigurationAwareItemHandle stateHandle) throws TeamRepositoryException;

    /**
     * The item and state variants take a boolean for baselines, while the variant that follows
     * them picks its kinds from a set of ConfigurationQueryType values (stream, change set,
     * baseline).
     */
    List<IConfigurationHandle> getConfigurationsContainingItem(IConfigurationAwareItemHandle itemHandle, boolean includeBaselines) throws TeamRepositoryException;

    List<IConfigurationHandle> getConfigurationsContainingState(IConfigurationAwareItemHandle stateHandle, boolean includeBaselines) throws TeamRepositoryException;

    /**
     * The configurations of the given kinds in which the state is the current state (baselines:
     * the state was current when the baseline was made).
     */
    List<IConfigurationHandle> getConfigurationsForConfigurationTypesContainingState(IConfigurationAwareItemHandle stateHandle,
            Set<ConfigurationQueryType> configurationTypes) throws TeamRepositoryException;

    /**
     * The states the change set holds, one per item.
     */
    IConfigurationAwareItemHandle[] fetchStateHandlesInChangeSet(IChangeSet changeSet) throws TeamRepositoryException;

    <T extends IConfigurationAwareItem> T saveItemInCommonConfiguration(T itemWorkingCopy) throws TeamRepositoryException;

    /**
     * Unlike the generic variant, this takes the working copy as the interface type and returns
     * only a handle, not the saved item.
     */
    IConfigurationAwareItemHandle saveItemInCommonConfigurationInTxn(IConfigurationAwareItem workingCopy) throws TeamRepositoryException;

    boolean isStateInConfiguration(IConfigurationAwareItemHandle stateHandle, IConfiguration configuration) throws TeamRepositoryException;

    IRepositoryRoot getRepositoryRoot() throws TeamRepositoryException;

    void deleteItem(IItemHandle itemHandle) throws TeamRepositoryException;

    IAuditable deleteHistory(IAuditableHandle auditableHandle) throws TeamRepositoryException;

    /**
     * Takes and returns handles only; the fetchState and fetchStates methods turn such handles
     * into IAuditable objects.
     */
    IAuditableHandle[] fetchAllStates(IAuditableHandle itemHandle) throws TeamRepositoryException;

    IItem fetchItem(IItemHandle itemHandle, String[] properties) throws TeamRepositoryException;

    IItem[] fetchItems(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException;

    /**
     * The permission-aware forms return one IFetchResult instead of an array of items.
     */
    IFetchResult fetchItemsPermissionAware(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException;

    IAuditable fetchState(IAuditableHandle itemStateHandle, String[] properties) throws TeamRepositoryException;

    IAuditable[] fetchStates(IAuditableHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException;

    /**
     * Unlike fetchStates, this takes plain IItemHandle values and returns IItem rather than
     * IAuditable.
     */
    IItem[] fetchStates2(IItemHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException;

    IFetchResult fetchStatesPermissionAware(IAuditableHandle[] itemStateHandles, String[] properties) throws TeamRepositoryException;

    boolean itemExists(IItemHandle itemHandle) throws TeamRepositoryException;

    <T extends IManagedItem> T saveItem(T itemWorkingCopy) throws TeamRepositoryException;

    /**
     * The InTxn methods return a handle or void, unlike saveItem, which returns the saved item
     * typed as the caller's own type.
     */
    IItemHandle saveItemInTxn(IItem workingCopy) throws TeamRepositoryException;

    void deleteItemInTxn(IItemHandle itemHandle) throws TeamRepositoryException;

    void abortTxnIfModified(IManagedItemHandle requiredItemState) throws TeamRepositoryException;

    /**
     * Returns void, so anything it reports comes through the two lists passed in; the filter is an
     * untyped Object.
     */
    void itemsModifiedInTxn(Object filter, List<IItemHandle> itemsSaved, List<IItemHandle> itemsDeleted) throws TeamRepositoryException;

    List<IItemHandle> statesSavedInTxn() throws TeamRepositoryException;

    IManagedItem removeContentFromItem(IManagedItem itemWorkingCopy, IContent content) throws TeamRepositoryException;

    /**
     * Takes both bounds as Timestamps and returns an IItemQueryResult rather than an array.
     */
    IItemQueryResult fetchDeletedItems(IItemType itemType, Timestamp deletedAfter, Timestamp deletedBefore) throws TeamRepositoryException;

    void deleteAllStates(IConfigurationAwareItemHandle itemHandle) throws TeamRepositoryException;
}
