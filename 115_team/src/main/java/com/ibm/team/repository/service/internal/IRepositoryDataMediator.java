package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;
import com.ibm.team.repository.service.internal.db.filestorage.CompressionMethod;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;
import com.ibm.team.repository.service.internal.permission.read.content.IContentReadPermissionChecker;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * Data access layer for items, their states and stored content. Several methods work inside the
 * current transaction and queue notifications until executePendingChanges runs.
 */
public interface IRepositoryDataMediator {

  /**
   * Interface fields are implicitly public static final, so this is as visible as GUEST_UUID.
   */
  static final UUID ADMIN_UUID = Contributor.ADMIN_UUID;
  public static final UUID GUEST_UUID = Contributor.GUEST_UUID;
  /**
   * COMPLETE is null, so a whichState argument may be null when the caller asks for the complete
   * state. Null must not be treated as an empty property list.
   */
  public static final String[] COMPLETE = null;

  IMediatorService serviceFor(EClass itemType) throws InternalRepositoryException;

  RepositoryRoot getRepositoryRoot(IComponentMetadataProviderManagerService providers,
      IMappingService mapping) throws TeamRepositoryException;

  boolean itemExists(IItemHandle handle) throws TeamRepositoryException;

  void createSimpleItem(SimpleItem item) throws TeamRepositoryException;

  void createAuditable(Auditable auditable) throws TeamRepositoryException;

  void createUnmanagedItem(UnmanagedItem item) throws TeamRepositoryException;

  SimpleItem updateSimpleItem(SimpleItem item) throws TeamRepositoryException, StaleDataException;

  void saveAuditable(Auditable auditable) throws TeamRepositoryException, StaleDataException;

  void saveUnmanagedItem(UnmanagedItem item) throws TeamRepositoryException;

  void delete(SimpleItemHandle handle, ContributorHandle contributor) throws TeamRepositoryException;

  void delete(AuditableHandle handle, ContributorHandle contributor) throws TeamRepositoryException;

  /**
   * Deletes all states of the given item.
   * 
   * @param handle item to unlink
   * @param contributor user doing the delete
   * @throws TeamRepositoryException
   */
  void deleteAllStates(IConfigurationAwareItemHandle handle, ContributorHandle contributor)
      throws TeamRepositoryException;

  void deleteHistory(AuditableHandle handle, ContributorHandle contributor)
      throws TeamRepositoryException;

  /**
   * Returns all result rows as a list of Object arrays; serverQueryData takes the same inputs but
   * returns a QueryFetchRows.
   */
  List<Object[]> queryData(IComponentMetadataProviderManagerService providers,
      IMappingService mapping, AstQuery query, Object[] inputParameters, Boolean firstResults,
      UUID[] configurationIds) throws InternalRepositoryException, TeamRepositoryException;

  QueryFetchRows serverQueryData(IComponentMetadataProviderManagerService providers,
      IMappingService mapping, AstQuery query, Object[] inputParameters, Boolean firstResults,
      UUID[] configurationIds) throws InternalRepositoryException, TeamRepositoryException;

  Item fetchItem(ItemHandle key, String[] whichState) throws TeamRepositoryException;

  List<ManagedItem> fetchItems(ItemType type, final List<UUID> keys, String[] whichState)
      throws TeamRepositoryException;

  List<Item> fetchItems(List<IItemHandle> keys) throws TeamRepositoryException;

  IItem fetchState(ItemHandle handle, String[] whichState) throws TeamRepositoryException;

  List<Item> fetchStates(final List<? extends IItemHandle> keys, String[] whichState)
      throws TeamRepositoryException;

  IItemHandle[] fetchAllStates(ItemHandle handle) throws InternalRepositoryException;

  IItemHandle[] fetchAllStates(ItemHandle[] handles) throws InternalRepositoryException;

  IItemHandle[] fetchStatesModifiedSince(ItemHandle handle, Timestamp modifiedSince)
      throws InternalRepositoryException;

  /**
   * These overloads read straight from storage, skipping the cache. removeHandleIfNotFound
   * controls what happens when the state no longer exists.
   */
  Item fetchStateBypassCache(IItemHandle key) throws InternalRepositoryException;

  Item fetchStateBypassCache(IItemHandle handle, boolean removeHandleIfNotFound)
      throws InternalRepositoryException;

  Item fetchStateBypassCache(IItemHandle key, String[] whichState)
      throws InternalRepositoryException;

  Item fetchStateBypassCache(IItemHandle handle, String[] whichState,
      boolean removeHandleIfNotFound) throws InternalRepositoryException;

  /**
   * Transaction callbacks. preCommitNotify runs before commit, postCommitNotify after it, and
   * rolledBack when the transaction is rolled back.
   */
  void preCommitNotify() throws TeamRepositoryException;

  void postCommitNotify() throws TeamRepositoryException;

  void rolledBack();

  /**
   * Save the managed item to the database within the current transaction. create/save notifications
   * to participants are saved for processing later (see method executePendingChanges) so that the
   * item is only queried at most once.
   * 
   * @param item the item to save
   * @param binding the contributor doing the save
   * @param streamsHandler the content service
   */
  UUID saveItemInTxn(IItem item, IContributorHandle binding, IInternalContentService streamsHandler)
      throws TeamRepositoryException;

  /**
   * Save the managed item to the database within the current transaction. create/save notifications
   * to participants are saved for processing later (see method executePendingChanges) so that the
   * item is only queried at most once.
   * 
   * If an item is being saved which does not contain a binding, updateACLsToMatchItem indicates that
   * a new state which does not participate in the bindings should be created based on the current
   * state of the item. If updateACLsToMatchItem is set to false, a new state which has no bindings is
   * created. The appropriate state will only be fixed into the history when a binding exists.
   * 
   * @param item the item to save
   * @param binding the contributor doing the save
   * @param streamsHandler the content service
   * @param updateACLsToMatchItem whether ACL participation should default to that of the current state
   */
  UUID saveItemInTxn(IItem item, IContributorHandle binding,
      IInternalContentService streamsHandler, boolean updateACLsToMatchItem)
      throws TeamRepositoryException;

  /**
   * Delete an item/state within the current transaction. create/save notifications to participants
   * are saved for processing later (see method executePendingChanges) so that the item is only
   * queried at most once.
   * 
   * @param handle handle of the state that is being deleted
   * @param contributor user doing the delete
   * @throws TeamRepositoryException
   */
  void deleteItemInTxn(IItemHandle handle, IContributorHandle contributor)
      throws TeamRepositoryException;

  /**
   * True while the handle has queued notifications from saveItemInTxn or deleteItemInTxn that
   * executePendingChanges has not yet processed.
   */
  boolean hasPendingChanges(IItemHandle handle);

  /**
   * Delivers the notifications queued by saveItemInTxn and deleteItemInTxn.
   */
  void executePendingChanges() throws TeamRepositoryException;

  /**
   * Walks the queued changes without executing them.
   */
  void visitPendingChanges(PendingChangesVisitor visitor);

  List<IItemHandle> statesSavedInTxn();

  List<IItemHandle> itemsDeletedInTxn();

  /**
   * Ends the current transaction if the given item was modified, so later work does not run on a
   * changed item.
   */
  void abortTxnIfModified(IManagedItemHandle handle) throws TeamRepositoryException;

  /**
   * Both the uncompressed and the compressed length are passed, together with the compression
   * method and hash, so the stored bytes can be checked and expanded.
   */
  void rememberFutureContent(String fileName, LineDelimiter lineDelimiter, UUID uuid, UUID baseUid,
      InputStream content, long uncompressedLength, long compressedLength,
      CompressionMethod compression, HashCode hash, String charset) throws TeamRepositoryException;

  void claimOrConfirmContent(Item item, Content content, boolean repairContent)
      throws TeamRepositoryException;

  List<StoredContent> getContentMetadata(List<?> uuids) throws TeamRepositoryException;

  void fetchContent(UUID contentId, IContentReceiver receiver, IContentReadPermissionChecker checker)
      throws TeamRepositoryException;

  /**
   * Removes content that was stored but never claimed by an item, scoped to the given cluster
   * operation id.
   */
  void cleanupUnclaimedContent(long clusterOpid) throws InternalRepositoryException;

  UUID getContentDeltaPredecessor(UUID contentId) throws InternalRepositoryException;

  void readContent(UUID contentId, IStoredContentExtractor extractor)
      throws InternalRepositoryException;

  void saveContent(StoredContent stored) throws InternalRepositoryException;

  UUID updateContent(StoredContent content) throws InternalRepositoryException;

  boolean contentExists(UUID contentId) throws InternalRepositoryException;

  IItemQueryResult fetchDeletedItems(IItemType type, Timestamp start, Timestamp end) throws TeamRepositoryException;

  /**
   * NOT a general purpose method. For use only in content repair jobs.
   */
  IContentClaimInfo fetchContentClaimInfo(UUID contentId) throws InternalRepositoryException;

  void findAndRemoveOldUnreferencedContent() throws TeamRepositoryException;

  void unclaimContent(final UUID contentId) throws TeamRepositoryException;

  IConfigurationHandle getPredecessorConfiguration(IConfigurationAwareItemHandle state)
      throws TeamRepositoryException;
  
  List<IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp> getPredecessorConfigurations(IConfigurationAwareItemHandle state,
    IConfiguration currentConfig) throws TeamRepositoryException;

  void setPredecessorConfiguration(IConfigurationAwareItemHandle state, IConfigurationHandle predecessor)
      throws TeamRepositoryException;

  IConfigurationHandle getOriginalStreamForState(IConfigurationAwareItemHandle handle)
      throws TeamRepositoryException;

  /**
   * Callback used by fetchContent to deliver stored content after the read-permission checker has
   * been applied.
   */
  public interface IContentReceiver {

    void receiveContent(StoredContent content) throws InternalRepositoryException;

  }

  /**
   * Receives queued changes from visitPendingChanges. A state may arrive with delete set to true,
   * and deleted states also come through acceptDelete.
   */
  public interface PendingChangesVisitor {

    void acceptState(IItem item, boolean delete);

    void acceptDelete(IItemHandle deletedStateHandle);

  }

  /**
   * Returns the configuration handles for all the configurations where the given item state appears to the user
   * 
   * @param addBaselineReceivers Indicates if the returned configuration handles should be baseline or ProcessArea streams 
   * @param addPartialMergeConfigs Indicates if the returned configuration handles is from partial merge operation
   */
  List<IConfigurationHandle> getConfigurationsContainingItem(IConfigurationAwareItemHandle itemState,
      boolean addBaselineReceivers, boolean addPartialMergeConfigs)
      throws TeamRepositoryException;

  /**
   * The current states of the configuration (for a change set: the states it holds), one per item,
   * of all configuration-aware item types.
   */
  List<IConfigurationAwareItemHandle> getCurrentStatesInConfiguration(IConfigurationHandle configuration)
      throws TeamRepositoryException;
  
  /**
   * Returns true if the given configuration item version is included in the given baseline or Process area stream
   * @param configParent could be a baseline or Process area stream
   * @throws TeamRepositoryException
   */
  boolean isStateInConfiguration(IConfigurationAwareItemHandle itemState,
	  IConfiguration configParent) throws TeamRepositoryException;
  
}
