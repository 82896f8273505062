package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.IUnmanagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.internal.dataaccess.ItemImportStatus;

import java.sql.Timestamp;
import java.util.List;

/**
 * Reads and writes repository items so they can be imported, including their history states.
 */
public interface IRepositoryImportService {

	/** Returns all of the uuid's of the non-deleted items of the specified type */
	public UUID[] findItemIdsForType(ItemType type) throws TeamRepositoryException;

	/**
	 * Returns the id's of the items of the specified type not modified since
	 * the specified time
	 */
	public UUID[] findItemIdsModifiedBeforeForType(ItemType type, Timestamp timestampUTC) throws TeamRepositoryException;

	/**
	 * Returns a list of item ids that have state modifications between the
	 * given date range when <code>itemType</code> is IAuditable. The given
	 * start and end timestamp are inclusive.
	 * 
	 * @param itemType
	 *            One of the items of IAuditable
	 * @param startTimestampUTC
	 *            the timestamp representing the start timestamp (UTC time) of
	 *            the query
	 * @param endTimestampUTC
	 *            the timestamp representing the end timestamp (UTC time) of the
	 *            query
	 * @throws TeamRepositoryException
	 */
	public UUID[] findItemIdsModifiedBetweenForType(IItemType itemType, Timestamp startTimestampUTC, Timestamp endTimestampUTC)
			throws TeamRepositoryException;

	/**
	 * Returns the id's of the items of the specified type between the specified
	 * start and end timestamp that were deleted
	 */
	public UUID[] findDeletedItemsForType(IItemType itemType, Timestamp fromTimestampUTC, Timestamp toTimestampUTC) throws TeamRepositoryException;

	/**
	 * Returns the item handles for all historical states up until, but not
	 * including the given date. Ordered in descending order (i.e. lastest to
	 * earliest), meaning that the first element is the latest state, the last
	 * element is the earliest state (the latter predates the itemModifiedBefore
	 * date).
	 */
	public IItemHandle[] fetchModifiedStatesBefore(IItemType returnType, UUID itemId, Timestamp uptoTimeUTC) throws TeamRepositoryException;

	/**
	 * Returns all historical IItems that were modified in the specified
	 * timestamp range.
	 */
	public IItemHandle[] fetchModifiedStates(IItemType returnType, UUID itemId, Timestamp fromTimestampUTC, Timestamp toTimestampUTC)
			throws TeamRepositoryException;

	/**
	 * Returns the simple item for the given handle
	 */
	public ISimpleItem fetchSimpleItem(ISimpleItemHandle handle) throws TeamRepositoryException;

	/**
	 * Retrieve the state associated with the given handle, NOT using the cache
	 */
	public IItem fetchHistoriedItemState(IItemHandle handle) throws TeamRepositoryException;

	/**
	 * Retrieve the states associated with the given handles, NOT using the
	 * cache
	 */
	public List<IItem> fetchItemStates(List<IItemHandle> handles) throws TeamRepositoryException;

	/**
	 * Creates the simple item. updateSimpleItem overwrites one that already exists.
	 */
	public void importSimpleItem(ISimpleItem item) throws TeamRepositoryException;

	public void updateSimpleItem(ISimpleItem item) throws TeamRepositoryException;

	/**
	 * This method will modify the itemId of the given IAuditable to have a
	 * negative value. Then it would create a new IAuditable with the negative
	 * itemId passed in. It then creates the history of this item as stored in
	 * the fiven ItemImportStatus. The newly created negative item will be
	 * updated to have the positive itemId of the item.
	 * 
	 * @param item
	 *            the item to import
	 * @param status
	 *            the import status holding the item history
	 */
	public void importPreviousCurrent(IAuditable item, ItemImportStatus status) throws TeamRepositoryException;

	/**
	 * The item history is imported as well as its current item.
	 */
	public void importAuditableCurrent(IAuditable iAuditable, ItemImportStatus optionalStatus) throws TeamRepositoryException;

	/**
	 * Imports the current item only. The quoteId value of the IAuditable will
	 * be checked against the quoteId for the same id in the repository. If a
	 * match is found then this method assumes that it is importing the current
	 * state of the item and update the repository current item it already has
	 * with the given IAuditable. If a match is not found, then a Tracked object
	 * is created then update with the given IAuditable.
	 * 
	 */
	public void importNewAuditableCurrent(IAuditable iAuditable) throws TeamRepositoryException;

	/**
	 * Imports the current item only. Also reset and reassigned the creation and modification dates to the new audit details.
	 * The quoteId value of the IAuditable will
	 * be checked against the quoteId for the same id in the repository. If a
	 * match is found then this method assumes that it is importing the current
	 * state of the item and update the repository current item it already has
	 * with the given IAuditable. If a match is not found, then a Tracked object
	 * is created then update with the given IAuditable.
	 * 
	 */
	public void importNewAuditableCurrentPreserveAuditTrail(IAuditable iAuditable) throws TeamRepositoryException;

	/**
	 * Imports the current state of an IVersionable and update with the
	 * ItemImportStatus to mark which BaseVersionable had been imported.
	 */
	public void importVersionable(IUnmanagedItem item, ItemImportStatus status) throws TeamRepositoryException;

	/**
	 * itemExists checks for the item. itemStateExists checks for one particular state of it.
	 */
	public boolean itemExists(IItemHandle handle) throws TeamRepositoryException;

	public boolean itemStateExists(IItemHandle handle) throws TeamRepositoryException;

	/**
	 * Deletes the item as part of the current transaction.
	 */
	public void deleteItemInTxn(IItemHandle handle) throws TeamRepositoryException;
}
