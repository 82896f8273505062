package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IConfigurationData;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * Import-side operations for configuration management; mapItemState calls must be followed by
 * finalizeMappedStates in the same transaction.
 */
public interface IConfigurationManagementImportService
{
   /**
    * <code>MapType</code> enumerates the kinds of mapping.
    * <ul>
    * <li><code>notCurrent</code> - mapping with non-current IItem version</li>
    * <li><code>current</code> - mapping with current IItem version </li>
    * <li><code>deleted</code> - mapping with deleted IItem </li>
    * </ul>
    */
   public enum MapType {
      /**
       * Order and names matter wherever ordinal or name is stored or compared.
       */
      notCurrent, current, deleted
   }

   /**
    * Import an item.
    * @param item
    * @param specialContributor
    * @throws TeamRepositoryException
    */
   void importItem(IItem item, boolean specialContributor) throws TeamRepositoryException;

   /**
    * This is similar to importItem, but it allows a bunch of items to be imported AND it causes
    * other items to be included in processing - but they're not actually imported.
    *
    * @param items
    * @param referencedItems
    * @throws TeamRepositoryException
    */
   void importItems(Collection<IItem> items, Collection<IItem> referencedItems) throws TeamRepositoryException;

   /**
    * Maps an item state into a configuration. Once everything is done, at the end of the
    * transaction, a call to finalizeMappedStates must be done.
    *
    * @param itemHandle
    * @param config
    * @param cd
    * @param type
    * @param contributor
    * @param timeStamp
    * @throws TeamRepositoryException
    */
   void mapItemState(IConfigurationAwareItemHandle itemHandle, IConfigurationHandle config,
         IConfigurationData cd, MapType type, IContributorHandle contributor,
         Timestamp timeStamp) throws TeamRepositoryException;

   /**
    * This finalizes mappings for a single configuration and flushes all caches.
    * @throws TeamRepositoryException
    */
   void finalizeMappedStates() throws TeamRepositoryException;

   /**
    * This initializes the import services for use.
    * @throws TeamRepositoryException
    */
   public void initialize() throws TeamRepositoryException;

   /**
    * Runs the given runnable as a consolidated import transaction; can be run over and over again.
    * @param <T>
    * @param readOnly
    * @param t
    * @return the result of the runnable
    * @throws TeamRepositoryException
    */
   public <T> T runAsConsolidatedImportTransaction(boolean readOnly, ITransactionRunnable<T> t) throws TeamRepositoryException;

   /**
    * @param schema - table that contains IFS Item Ids
    * @throws TeamRepositoryException
    */
   public void collectStatistics(ISchema schema)throws TeamRepositoryException;

}
