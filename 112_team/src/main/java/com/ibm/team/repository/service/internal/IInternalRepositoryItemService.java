/*
 * Declares server-side item operations: package validation, updating state from one item to
 * another, writing, removing and checking server version records, and fetching deleted items and
 * all states of auditables.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IItemQueryResult;

import java.sql.Timestamp;
import java.util.Map;

public interface IInternalRepositoryItemService
{
   public abstract String[] validatePackages() throws TeamRepositoryException;

   void updateState(IItem fromItem, IItem toItem) throws TeamRepositoryException;

   /**
    * Writes records in bulk from a String-to-String map, while removeServerVersionRecord drops one
    * by a single String.
    */
   void updateServerVersionRecords(Map<String, String> arg0) throws TeamRepositoryException;

   void removeServerVersionRecord(String arg0) throws TeamRepositoryException;

   boolean isServerVersionRecordPresentForComponent(String componentId) throws TeamRepositoryException;

   /**
    * Filters by item type and by the two timestamps.
    */
   IItemQueryResult fetchDeletedItems(IItemType criteriaItemType, Timestamp lastUpdate, Timestamp before) throws TeamRepositoryException;

   /**
    * Returns the handles of all states of the auditables.
    */
   IAuditableHandle[] fetchMultipleAllStates(IAuditableHandle[] auditableHandles) throws TeamRepositoryException;
}
