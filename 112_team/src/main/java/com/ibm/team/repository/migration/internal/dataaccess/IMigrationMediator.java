/*
 * Declares the data-access operations that a repository migration works through, and holds no
 * state of its own. Import calls take a source item of a given kind, mostly together with an
 * ItemImportStatus. Query calls take an EClass or ItemType, often with timestamp bounds, and
 * return arrays of UUIDs or handles, or counts. Most store calls have fetch or exists counterparts
 * keyed by a handle or a string. The id queries, the counts, itemStateExists and exportSimpleItem
 * declare InternalRepositoryException; every other method declares TeamRepositoryException.
 */
package com.ibm.team.repository.migration.internal.dataaccess;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;

import java.sql.Timestamp;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

public interface IMigrationMediator {

    public abstract void importSimpleItem(SimpleItem sourceItem, ItemImportStatus status) throws TeamRepositoryException;

    /**
     * Takes the target SimpleItem instead of an ItemImportStatus, so the caller must already hold
     * the target's state when it makes this call.
     */
    public abstract void importSimpleItemUpdate(SimpleItem sourceItem, SimpleItem targetItem) throws TeamRepositoryException;

    public abstract void importAuditableCurrent(Auditable currentItem, ItemImportStatus status) throws TeamRepositoryException;
    
    public abstract void importNewAuditableCurrent(Auditable currentItem, ItemImportStatus status) throws TeamRepositoryException;

    /**
     * Takes an Auditable state plus a status, like the current-state imports above, but the
     * argument is a previous state rather than the current one.
     */
    public abstract void importPreviousCurrent(Auditable previousState, ItemImportStatus status) throws TeamRepositoryException;

    public abstract void importVersionable(UnmanagedItem versionableItem, ItemImportStatus status) throws TeamRepositoryException;

    /**
     * Takes no time bound, while the next three add either a single cutoff or a begin/end window
     * to the same EClass query.
     */
    public abstract UUID[] findAllItemIdsForType(EClass type) throws InternalRepositoryException;

    public abstract UUID[] findItemIdsModifiedBeforeForType(EClass type, Timestamp exportBegin) throws InternalRepositoryException;
    
    public abstract UUID[] findItemIdsModifiedBetweenForType(EClass type, Timestamp importBegin, Timestamp importEnd) throws InternalRepositoryException;
    
    /**
     * Uses the same begin/end window parameters as the modified-ids query, so a caller can ask for
     * changed ids and deleted ids over one interval.
     */
    public abstract UUID[] findDeletedItemIdsForType(EClass type, Timestamp importBegin, Timestamp importEnd) throws InternalRepositoryException;
    
    /**
     * Unlike the id queries, these two also filter by a modifiedBy UUID and return handles rather
     * than raw ids.
     */
    public abstract IItemHandle[] fetchModifiedStatesBefore(EClass type, UUID modifiedBy, Timestamp exportBegin) throws TeamRepositoryException;

    public abstract IItemHandle[] fetchModifiedStates(EClass type, UUID modifiedBy, Timestamp importBegin, Timestamp importEnd) throws TeamRepositoryException;
    
    public abstract Item exportSimpleItem(SimpleItemHandle itemHandle, String[] properties) throws InternalRepositoryException;

    /**
     * As exportSimpleItem(itemHandle, properties), choosing whether the item's references are
     * rewritten for the export (the two-argument form rewrites them).
     */
    public abstract Item exportSimpleItem(SimpleItemHandle itemHandle, String[] properties, boolean rewrite) throws InternalRepositoryException;
    
    public abstract void storeUnknownItem(DynamicItem item) throws TeamRepositoryException;

    public abstract DynamicItem fetchUnknownItem(DynamicItemHandle item) throws TeamRepositoryException;

    /**
     * The makeDefaultOwner flag and the UnknownProperties travel with the item in one call;
     * storeNewDeferredItem has the same parameter shapes.
     */
    public abstract void storeDeferredItem(Item item, boolean makeDefaultOwner, UnknownProperties unknownProperties) throws TeamRepositoryException;

    public abstract IItemHandle[] fetchDeferredItemsForType(ItemType type) throws TeamRepositoryException;

    /**
     * Returns state handles for one item handle; fetchDeferredItemState takes a version handle and
     * returns an ExportedItem.
     */
    public abstract IItemHandle[] fetchDeferredItemStates(ItemHandle itemHandle) throws TeamRepositoryException;

    public abstract ExportedItem fetchDeferredItemState(ItemHandle versionHandle) throws TeamRepositoryException;

    public abstract UnknownProperties fetchDeferredUnknownProperties(ItemHandle itemHandle) throws TeamRepositoryException;

    /**
     * The existence checks split the same way: deferredItemExists takes an item handle, and
     * deferredItemStateExists takes a version handle.
     */
    public abstract boolean deferredItemExists(ItemHandle itemHandle) throws TeamRepositoryException;
    
    public abstract boolean deferredItemStateExists(ItemHandle versionHandle) throws TeamRepositoryException;

    public abstract void storeDeletedItem(IDynamicItemHandle itemHandle) throws TeamRepositoryException;

    /**
     * Takes a string where storeDeletedItem takes an IDynamicItemHandle, so callers must supply
     * the handle in string form.
     */
    public abstract boolean isItemDeleted(String deletedItemHandleString) throws TeamRepositoryException;

    public abstract void storeReplacement(DynamicItemHandle deletedItemHandle, ItemHandle newItemHandle) throws TeamRepositoryException;

    public abstract ItemHandle fetchReplacement(DynamicItemHandle deletedItemHandle) throws TeamRepositoryException;
    
    /**
     * Takes both handles, unlike fetchReplacement, which takes only the deleted one.
     */
    public abstract boolean isReplacementItemPresent(DynamicItemHandle deletedItemHandle, ItemHandle newItemHandle) throws TeamRepositoryException;

    /**
     * Takes no handle, unlike the other replacement calls, which are each scoped to a deleted
     * handle.
     */
    public abstract void removeAllReplacementItems() throws TeamRepositoryException;

    public abstract void storeUnknownProperties(ItemHandle itemHandle, UnknownProperties properties) throws TeamRepositoryException;
    
    public abstract UnknownProperties fetchUnknownProperties(ItemHandle versionHandle) throws TeamRepositoryException;
    
    public abstract void storeArbitraryProperties(String key, ArbitraryProperties properties) throws TeamRepositoryException;
    
    /**
     * Stores the concrete ArbitraryProperties but returns the IArbitraryProperties interface,
     * keyed by the same string.
     */
    public abstract IArbitraryProperties fetchArbitraryProperties(String key) throws TeamRepositoryException;

    public abstract boolean itemStateExists(IItemHandle versionHandle) throws InternalRepositoryException;

    public abstract long getNumberOfUniqueItemsForType(ItemType itemType) throws InternalRepositoryException;

    public abstract long getNumberOfItemStatesForType(ItemType itemType) throws InternalRepositoryException;

    public abstract List<IItem> fetchStatesForExport(List<IItemHandle> itemHandleList) throws TeamRepositoryException;

	public abstract void storeNewDeferredItem(Item sourceItem, 
			boolean generateOwner, UnknownProperties unknownProperties) throws TeamRepositoryException;
	
	public abstract void storeNewReplacement(DynamicItemHandle olditemHandle,
			ItemHandle newItemHandle) throws TeamRepositoryException;

	public abstract void storeNewArbitraryProperties(String i2iKey,
			ArbitraryProperties arbitraryProperties) throws TeamRepositoryException;

	/**
	 * Takes the current state and a separate update payload, both as Items.
	 */
	public abstract void updateState(Item currentState, Item updateData) throws TeamRepositoryException;

}
