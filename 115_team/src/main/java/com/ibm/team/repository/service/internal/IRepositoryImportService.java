/*
 * Declares the repository operations an import uses. It can locate item ids of a type, either all
 * of them or limited to a modification time or range, and can list deleted ones. It can fetch
 * single item states, in plain and JPIs variants as the method names separate them. It writes
 * imported data as new or updated simple items, auditable current or previous states, and
 * versionables. The auditable-state and versionable writes take an ItemImportStatus, and existence
 * checks plus an in-transaction delete complete the set.
 */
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

public interface IRepositoryImportService {

  UUID[] findItemIdsForType(ItemType itemType) throws TeamRepositoryException;

  UUID[] findItemIdsModifiedBeforeForType(ItemType itemType, Timestamp modifiedBefore)
      throws TeamRepositoryException;

  /**
   * Unlike the two finders above, this takes an IItemType rather than the model ItemType and
   * bounds the modification time on both sides; findDeletedItemsForType uses the same from/until
   * pair.
   */
  UUID[] findItemIdsModifiedBetweenForType(IItemType itemType, Timestamp from, Timestamp until)
      throws TeamRepositoryException;

  UUID[] findDeletedItemsForType(IItemType itemType, Timestamp from, Timestamp until) 
      throws TeamRepositoryException;
      
  /**
   * Returns the state handles of one item, chosen by type and id, that were modified before the
   * given time; fetchModifiedStates does the same for a from/up-to range.
   */
  IItemHandle[] fetchModifiedStatesBefore(IItemType type, UUID id, Timestamp modifiedBefore)
      throws TeamRepositoryException;

  IItemHandle[] fetchModifiedStates(IItemType type, UUID id, Timestamp modifiedFrom,
      Timestamp modifiedUpTo) throws TeamRepositoryException;

  ISimpleItem fetchSimpleItem(ISimpleItemHandle handle) throws TeamRepositoryException;

  ISimpleItem fetchSimpleItemWithJPIs(ISimpleItemHandle handle) throws TeamRepositoryException;

  IItem fetchHistoriedItemState(IItemHandle handle) throws TeamRepositoryException;

  IItem fetchHistoriedItemStateWithJPIs(IItemHandle handle) throws TeamRepositoryException;

  List<IItem> fetchItemStates(List<IItemHandle> handles) throws TeamRepositoryException;

  void importSimpleItem(ISimpleItem item) throws TeamRepositoryException;

  void updateSimpleItem(ISimpleItem item) throws TeamRepositoryException;

  void importPreviousCurrent(IAuditable auditable, ItemImportStatus status) throws TeamRepositoryException;

  void importAuditableCurrent(IAuditable auditable, ItemImportStatus status) throws TeamRepositoryException;

  void importNewAuditableCurrent(IAuditable auditable) throws TeamRepositoryException;

  void importNewAuditableCurrentPreserveAuditTrail(IAuditable auditable)
      throws TeamRepositoryException;

  void importVersionable(IUnmanagedItem unmanaged, ItemImportStatus status) throws TeamRepositoryException;

  boolean itemExists(IItemHandle handle) throws TeamRepositoryException;

  boolean itemStateExists(IItemHandle itemHandle) throws TeamRepositoryException;

  void deleteItemInTxn(IItemHandle itemHandle) throws TeamRepositoryException;

}
