/*
 * Declares the storage layer the repository service calls to create, save, fetch, query and delete
 * items, to track what a transaction has changed, and to store, read and clean up file content.
 * Item writes are split by kind, with separate methods for simple items, auditables and unmanaged
 * items, and delete is overloaded on the handle type. Changes made through saveItemInTxn and
 * deleteItemInTxn can be read back as handle lists or walked with a PendingChangesVisitor, next to
 * hooks for commit and rollback. Content moves as StoredContent, either returned as metadata or
 * pushed to an IContentReceiver.
 */
package com.ibm.team.repository.service.internal;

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
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;
import com.ibm.team.repository.service.internal.db.filestorage.CompressionMethod;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;
import com.ibm.team.repository.service.internal.permission.read.content.IContentReadPermissionChecker;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

public interface IRepositoryDataMediator {

	/**
	 * Callback taken by fetchContent, so content is handed over through receiveContent rather than
	 * returned; receiveContent may fail with InternalRepositoryException.
	 */
	public interface IContentReceiver {
		
		public void receiveContent(StoredContent content) throws InternalRepositoryException;
		
	}
	
	/** The admin contributor id */
	public  static final UUID ADMIN_UUID = Contributor.ADMIN_UUID;
	/** The guest contributor id */
	public  static final UUID GUEST_UUID = Contributor.GUEST_UUID;
	/** The String array to specifiy full precision */
	public static final String[] COMPLETE = null;

	/**
	 * Resolves the IMediatorService for an EMF class; the lookup itself can fail with
	 * InternalRepositoryException.
	 */
	public IMediatorService serviceFor(EClass type) throws InternalRepositoryException;

	/**
	 * Needs both the component metadata and the mapping service, the same pair the query methods
	 * take.
	 */
	public RepositoryRoot getRepositoryRoot(IComponentMetadataProviderManagerService components, IMappingService mappingService)
			throws TeamRepositoryException;

	public boolean itemExists(IItemHandle itemHandle) throws TeamRepositoryException;

	public void createSimpleItem(SimpleItem item) throws TeamRepositoryException;

	public void createAuditable(Auditable auditable) throws TeamRepositoryException;

	public void createUnmanagedItem(UnmanagedItem item) throws TeamRepositoryException;

	/**
	 * Unlike createSimpleItem it returns a SimpleItem and declares StaleDataException, which
	 * callers must handle; saveAuditable declares it too, but the create methods and
	 * saveUnmanagedItem do not.
	 */
	public SimpleItem updateSimpleItem(SimpleItem simpleItem) throws TeamRepositoryException, StaleDataException;

	public void saveAuditable(Auditable auditable) throws TeamRepositoryException, StaleDataException;

	public void saveUnmanagedItem(UnmanagedItem item) throws TeamRepositoryException;

	/**
	 * The two delete overloads are chosen by the static handle type, simple item or auditable;
	 * both take the contributor doing the delete, and neither takes an unmanaged item handle.
	 */
	public void delete(SimpleItemHandle itemHandle, ContributorHandle deletingContributor) throws TeamRepositoryException;

	public void delete(AuditableHandle itemHandle, ContributorHandle deletingContributor) throws TeamRepositoryException;

	/**
	 * Returns every row at once as a list of Object arrays, while serverQueryData below takes the
	 * same arguments and returns a QueryFetchRows cursor, the form ItemQueryResult can be built
	 * on.
	 */
	public List<Object[]> queryData(IComponentMetadataProviderManagerService components, IMappingService mappingService, AstQuery query,
			Object[] substitutionValues, Boolean requireResultSet, UUID[] memoizedRegisteredConfigurationContexts)
			throws InternalRepositoryException, TeamRepositoryException;

	public QueryFetchRows serverQueryData(IComponentMetadataProviderManagerService components, IMappingService mappingService, AstQuery query,
			Object[] substitutionValues, Boolean requireResultSet, UUID[] memoizedRegisteredConfigurationContexts)
			throws InternalRepositoryException, TeamRepositoryException;

	/**
	 * The fullModeProperties array names the properties to load; passing COMPLETE, which is null,
	 * asks for full precision.
	 */
	public Item fetchItem(ItemHandle itemHandle, String[] fullModeProperties) throws TeamRepositoryException;

	public List<ManagedItem> fetchItems(ItemType type, List<UUID> ids, String[] fullModeProperties) throws TeamRepositoryException;

	/**
	 * Retrieve the items associated with the handles.
	 * 
	 * @param handles
	 *            the handles of the items to retrieve
	 * @return list of retrieved items, if successful
	 * @throws TeamRepositoryException
	 */
	public List<Item> fetchItems(List<IItemHandle> handles) throws TeamRepositoryException;

	/**
	 * Gets the current state of the IItem with the given IItemHandle, with the
	 * given set of property names loaded.
	 */
	public IItem fetchState(ItemHandle handle, String[] propertyNames) throws TeamRepositoryException;

	/**
	 * Takes a list of any IItemHandle subtype, unlike fetchItems, which needs exactly a
	 * List<IItemHandle>.
	 */
	public List<Item> fetchStates(List<? extends IItemHandle> handles, String[] propertyNames) throws TeamRepositoryException;

	public IItemHandle[] fetchAllStates(ItemHandle forHandle) throws InternalRepositoryException;

	/**
	 * Retrieve the state associated with the handle, bypassing the cache.
	 * 
	 * @param handle
	 *            the handle of the state to retrieve
	 * @return state, if successful
	 * @throws InternalRepositoryException
	 */
	public Item fetchStateBypassCache(IItemHandle handle) throws InternalRepositoryException;

	/**
	 * Retrieve the state associated with the handle, bypassing the cache.
	 * 
	 * @param handle
	 *            the handle of the state to retrieve
	 * @param fullModeProperties
	 *            the properties to load
	 * @return state, if successful
	 * @throws InternalRepositoryException
	 */
	public Item fetchStateBypassCache(IItemHandle handle, String[] fullModeProperties) throws InternalRepositoryException;

	/**
	 * Commit hooks of the surrounding transaction: preCommitNotify belongs before the commit and
	 * postCommitNotify after it, and both may throw TeamRepositoryException.
	 */
	public void preCommitNotify() throws TeamRepositoryException;

	public void postCommitNotify() throws TeamRepositoryException;

	/**
	 * Counterpart for a rolled-back transaction; unlike the commit hooks it declares no checked
	 * exception.
	 */
	public void rolledBack();

	public UUID saveItemInTxn(IItem item, IContributorHandle saveDate, IInternalContentService provider) throws TeamRepositoryException;

	public void deleteItemInTxn(IItemHandle handle, IContributorHandle userProfile) throws TeamRepositoryException;

	/**
	 * Walks the saves and deletes pending in the transaction through the visitor; statesSavedInTxn
	 * and itemsDeletedInTxn give saved states and deleted items as plain handle lists instead.
	 */
	public void visitPendingChanges(PendingChangesVisitor visitor);

	public List<IItemHandle> statesSavedInTxn();

	public List<IItemHandle> itemsDeletedInTxn();

	public void abortTxnIfModified(IManagedItemHandle ref) throws TeamRepositoryException;

	/**
	 * Takes both the stored size and the uncompressed size together with the compression method, a
	 * hash code, a base content id and a delta algorithm name.
	 */
	public void rememberFutureContent(String fileTypeId, LineDelimiter lineDelimiter, UUID contentId, UUID baseFileContentId, InputStream content, long contentSize,
			long uncompressedSize, CompressionMethod compressionAlgorithm, HashCode hashcode, String deltaAlgorithm) throws TeamRepositoryException;

	/**
	 * acceptDelete receives the handle of a deleted item, and acceptState receives a saved item
	 * with a flag telling whether it is recorded as a delta.
	 */
	public  static interface PendingChangesVisitor {

		public void acceptDelete(IItemHandle item);

		public void acceptState(IItem item, boolean isDelta);

	}

	public void claimOrConfirmContent(Item savedItem, Content content, boolean b) throws TeamRepositoryException;

	public List<StoredContent> getContentMetadata(List<?> itemContentValues) throws TeamRepositoryException;

	public void fetchContent(UUID contentID, IContentReceiver contentReceiver, IContentReadPermissionChecker permissionChecker) throws TeamRepositoryException;

	public void cleanupUnclaimedContent(long deadline) throws InternalRepositoryException;
	
	public UUID getContentDeltaPredecessor(UUID contentId) throws InternalRepositoryException;

	public void readContent(UUID contentId, IStoredContentExtractor extractor) throws InternalRepositoryException;

	public void saveContent(StoredContent archiveContent) throws InternalRepositoryException;

	public UUID updateContent(StoredContent unprocessed) throws InternalRepositoryException;

	public boolean contentExists(UUID decodeHex) throws InternalRepositoryException;

	/**
	 * Returns the deleted items of a type between two timestamps as an IItemQueryResult, the
	 * interface ItemQueryResult implements, so callers can take handles in batches with
	 * nextHandles or drain them with toList.
	 */
	public IItemQueryResult fetchDeletedItems(IItemType itemType, Timestamp startTimestamp, Timestamp endTimestamp) throws TeamRepositoryException;
}
