/*
 * Reads and writes items of one EMF class whose states are stored as marshalled documents in the
 * ITEM_STATES table, with ITEM_TYPES, ITEM_CURRENTS and DELETED_ITEMS holding item identity,
 * current-state pointers and deletion records. Read methods pass a braced logical SQL string
 * through the query rewriter and run it through FetchRows or MediatorUtils. Document reads decode
 * each row by its encoding column (1 plain, 2 GZIP), demarshal it, fill in unset defaults and drop
 * partially deleted items. Write methods run no SQL directly: they build row objects and hand them
 * to the connection's row receiver. Behaviour branches on the inherited isAuditable, isSimpleItem
 * and isVersionable flags, and the constructor registers each instance with the shared generic
 * mediator.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectMarshaller;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.UnmanagedItem;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.ItemQueryResult;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.dataaccess.delete.AbstractBackgroundDeleter;
import com.ibm.team.repository.service.internal.dataaccess.delete.DocumentStatesCleanup;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.GZIPInputStream;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A general access service for items of a specific type, persisted as a document.
 */
@SuppressWarnings("rawtypes")
public final class DocumentMediatorService extends BaseMediatorService implements IMediatorService,
        IMigrationMediatorService, IDataAccessConstants {

    /**
     * Localized server messages used as exception text by the read paths below; the binding
     * versions take the offending encoding value as their argument.
     */
    static final String ERROR_FETCHING_ITEM_MSG = Messages
            .getServerString("DocumentMediatorService.errorFetchingStates"); //$NON-NLS-1$

    static final String ERROR_FETCHING_VALUES_MSG = Messages
            .getServerString("DocumentMediatorService.errorFetchingItemValues"); //$NON-NLS-1$

    static final String ERROR_FETCHING_DELETED_ITEMS_MSG = Messages
            .getServerString("DocumentMediatorService.errorFetchingDeletedItems"); //$NON-NLS-1$

    /**
     * PARMS and CLOSE_AND_EQ build the parameter dump appended to fetch errors, so parameter 0
     * with value abc renders as a new line reading "  parameter[0] = abc".
     */
    static final String PARMS = "\n  parameter["; //$NON-NLS-1$
    static final String CLOSE_AND_EQ = "] = "; //$NON-NLS-1$

    static final String UNABLE_TO_READ_VALUE_ENCODING_MSG = Messages
            .getServerString("DocumentMediatorService.unableToReadValueEncoding"); //$NON-NLS-1$

    static final String UNABLE_TO_READ_ITEM_VLAUE_MSG = Messages
            .getServerString("DocumentMediatorService.unableToReadValueColumn"); //$NON-NLS-1$

    static final String UNABLE_TO_EXTRACT_STREAM_MSG = Messages
            .getServerString("DocumentMediatorService.unableToExtractBinaryStream"); //$NON-NLS-1$

    static final String UNABLE_TO_CREATE_DECOMPRESSOR_MSG = Messages
            .getServerString("DocumentMediatorService.unableToCreateDecompressorStream"); //$NON-NLS-1$

    static final String UNKNOWN_VALUE_ENCODING_MSG = Messages
            .getServerString("DocumentMediatorService.unknowValueEncoding"); //$NON-NLS-1$

    static final String UNABLE_TO_DEMARSHALL_ITEM_MSG = Messages
            .getServerString("DocumentMediatorService.unableToDemarshall"); //$NON-NLS-1$

    static final String UNABLE_TO_READ_AUDITABLE_MSG = Messages
            .getServerString("DocumentMediatorService.UnableToReadCurrent"); //$NON-NLS-1$

    /**
     * Generic mediator this instance registered itself with in the constructor;
     * getGenericMediatorService hands it back to callers.
     */
    private GenericDocumentMediatorService genericMediator;

    /**
     * Returns true unconditionally, so every row this class writes carries encoding 2 and a
     * GZIP-compressed document.
     */
    private boolean shouldUseGZIPCompression() {
        return true;
    }

    /**
     * Fixed once at construction and copied into every InsertLOBRow and UpdateLOBRow, where it
     * picks encoding 2 (GZIP) over encoding 1 (plain).
     */
    private final boolean useGZIP;

    /**
     * @param dependencies
     * @param clazz
     * @param genericMediator
     */
    public DocumentMediatorService(MediatorDependencies dependencies, EClass clazz,
            GenericDocumentMediatorService genericMediator) {
        super(dependencies, clazz);
        useGZIP = shouldUseGZIPCompression();
        // Registration happens before the field below is assigned, so addDMS sees this instance
        // while genericMediator is still unset.
        genericMediator.addDMS(this);
        this.genericMediator = genericMediator;
    }

    public IGenericMediatorService getGenericMediatorService() {
        return genericMediator;
    }

    /**
     * All work is delegated to baseDelete; this method queues no ITEM_STATES rows itself, so
     * stored documents are left for backgroundDelete.
     */
    public void delete(Connection conn, ItemHandle handle, ContributorHandle contributor)
            throws TeamRepositoryException {
        if (!super.baseDelete(conn, handle, contributor))
            return;
    }

    /**
     * Removes the stored states of the item, then performs the base background delete.
     */
    public void backgroundDelete(Connection conn, ItemHandle anItemHandle)
            throws TeamRepositoryException {

        // The state cleanup deleter runs before baseBackgroundDelete, so the item's document rows
        // are handled first and the base deletion steps run only after runDeleter returns.
        AbstractBackgroundDeleter deleter = new DocumentStatesCleanup(anItemHandle);
        super.runDeleter(conn, anItemHandle, deleter);
        super.baseBackgroundDelete(conn, anItemHandle);
    }

    /**
     * Fetch the number of persisted ItemStates for this item type.
     * 
     * @param connection
     * @return the number of persisted ItemStates
     * @throws InternalRepositoryException
     */
    @Override
    public long getNumberOfItemStates(Connection connection) throws InternalRepositoryException {
        // Counts every state row of this item type, so an auditable item with five saved states
        // adds five to this total.
        return doGetNumberOfItemOrItemStates(connection,
                "select count(*) from {REPOSITORY.ITEM_STATES} where {ITEM_TYPE_DBID} = ?");
    }

    @Override
    public long getNumberOfUniqueItems(Connection connection)
            throws InternalRepositoryException {
        // Counts distinct item ids instead, so the same item with five states adds one here but
        // five in getNumberOfItemStates.
        return doGetNumberOfItemOrItemStates(connection,
                "select count(distinct {ITEM_UUID}) from {REPOSITORY.ITEM_STATES} where {ITEM_TYPE_DBID} = ?");
    }

    /**
     * Shared by both counters: binds this type's database id as the only parameter, and processRow
     * writes column 1 into a one-element array because the anonymous subclass cannot assign a
     * local. A count query yields one row; if none came back the result stays 0.
     */
    private long doGetNumberOfItemOrItemStates(Connection connection, String queryString)
            throws InternalRepositoryException {
        String query = getQueryRewriter().rewriteQuery(queryString);
        // The type code 0 is the one every query in this class uses for the ITEM_TYPE_DBID
        // parameter.
        int[] parmTypes = new int[] { 0 };
        Object[] parameters = new Object[] { getItemTypeDbId(connection) };
        final long[] result = new long[1];
        FetchRows fetcher;
        try {
            fetcher = new FetchRows(connection, query, parmTypes, parameters) {
                @Override
                protected void processRow() throws InternalRepositoryException, SQLException {
                    result[0] = getLong(1);
                }
            };
        } catch (SQLException e) {
            throw new InternalRepositoryException(ERROR_FETCHING_ITEM_MSG, e);
        }
        fetcher.execute();
        
        return result[0];
    }

    /**
     * Returns the ids of this type's items as UUID objects, not raw rows: each Object[] row is
     * replaced in place by its parsed UUID, or removed when isPartiallyDeleted reports true.
     */
    @SuppressWarnings("unchecked")
    public List findAllItemIds(Connection conn) throws InternalRepositoryException {

        // new int[1] yields the parameter-type array {0}, the same code used for the type id
        // elsewhere.
        List rows = MediatorUtils.fetchData(conn, getQueryRewriter().rewriteQuery(
                "Select {ITEM_UUID} From {REPOSITORY.ITEM_TYPES} Where {ITEM_TYPE_DBID} = ?"),
            new int[1], new Object[] { getItemTypeDbId(conn) }, new int[] { 1 }, 0);

        // ListIterator set and remove rewrite the list in one pass, so its element type changes
        // from Object[] to UUID and no second list is allocated.
        for (ListIterator iter = rows.listIterator(); iter.hasNext();) {
            Object[] row = (Object[]) iter.next();
            String rawUUID = (String) row[0];
            UUID itemId = UUID.valueOf(rawUUID);
            if (isPartiallyDeleted(itemId)) {
                iter.remove();
            } else {
                iter.set(itemId);
            }
        }
        return rows;
    }

    /**
     * Distinct is needed because one item can own many states before the cutoff; the bound is
     * strict, so a state modified exactly at modifiedBeforeTime is not counted.
     */
    @SuppressWarnings("unchecked")
    public List findItemIdsModifiedBefore(Connection conn, Timestamp modifiedBeforeTime)
            throws InternalRepositoryException {

        String query = "select distinct {ITEM_UUID} from {REPOSITORY.ITEM_STATES} where {MODIFIED} < ? AND {ITEM_TYPE_DBID} = ?";
        query = getQueryRewriter().rewriteQuery(query);

        int[] parmTypes = new int[] { 3, 0 };

        List rows = MediatorUtils.fetchData(conn, query, parmTypes, 
        				new Object[] { modifiedBeforeTime , getItemTypeDbId(conn) }, 
        				new int[] { 1 }, 0);
        
        // Same in-place conversion as findAllItemIds: rows become UUIDs, and partially deleted
        // items are dropped.
        for (ListIterator iter = rows.listIterator(); iter.hasNext();) {
            Object[] row = (Object[]) iter.next();
            String rawUUID = (String) row[0];
            UUID itemId = UUID.valueOf(rawUUID);
            if (isPartiallyDeleted(itemId)) {
                iter.remove();
            } else {
                iter.set(itemId);
            }
        }
        return rows;
    }

    /**
     * Selects items with a state in the half-open window (since, before]: with since 10:00 and
     * before 11:00, a state at 11:00 matches and one at 10:00 does not, so back-to-back windows
     * neither overlap nor skip.
     */
    @SuppressWarnings("unchecked")
    public List findItemIdsModifiedBetween(Connection conn, Timestamp modifiedSinceTime,
            Timestamp modifiedBeforeTime) throws InternalRepositoryException {

        String query = getQueryRewriter()
                .rewriteQuery(
                    "Select Distinct {ITEM_UUID} From {REPOSITORY.ITEM_STATES} Where {MODIFIED} > ? And {MODIFIED} <= ? AND {ITEM_TYPE_DBID} = ?"); //$NON-NLS-1$
        // Two timestamp codes for the window bounds, then the type-id code 0, in the same order as
        // the placeholders.
        int[] parmTypes = new int[] { 3, 3, 0 };		

        List rows = MediatorUtils.fetchData(conn, query, parmTypes, new Object[]{modifiedSinceTime, modifiedBeforeTime, getItemTypeDbId(conn)}, new int[] { 1 }, 0);
        
        for (ListIterator iter = rows.listIterator(); iter.hasNext();) {
            Object[] row = (Object[]) iter.next();
            String rawUUID = (String) row[0];
            UUID itemId = UUID.valueOf(rawUUID);
            if (isPartiallyDeleted(itemId)) {
                iter.remove();
            } else {
                iter.set(itemId);
            }
        }
        return rows;
    }

    /**
     * Picks one of three queries: only deletedAfter set gives the lower bound, only deletedBefore
     * set gives the upper bound, and any other combination uses both. Both bounds are inclusive
     * here, unlike the modified-time window.
     */
    public IItemQueryResult fetchDeletedItems(Connection connection, IItemType itemType, Timestamp deletedAfter, Timestamp deletedBefore)
            throws TeamRepositoryException {
        String query;
        int[] parmTypes;
        Object[] parameters;

        int[] outputShape = { 4 };
        if ((deletedAfter != null) && (deletedBefore == null)) {
            query = "Select {ITEM_UUID} From {REPOSITORY.DELETED_ITEMS} Where {ITEM_TYPE_DBID} = ? And {DELETED_WHEN} >= ?";
            query = getQueryRewriter().rewriteQuery(query);
            parmTypes = new int[] { 0, 3 };
            parameters = new Object[] { getItemTypeDbId(connection), deletedAfter };
        } else if ((deletedAfter == null) && (deletedBefore != null)) {
            query = "Select {ITEM_UUID} From {REPOSITORY.DELETED_ITEMS} Where {ITEM_TYPE_DBID} = ? And {DELETED_WHEN} <= ?";
            query = getQueryRewriter().rewriteQuery(query);
            parmTypes = new int[] { 0, 3 };
            parameters = new Object[] { getItemTypeDbId(connection), deletedBefore };
        } else {
            query = "Select {ITEM_UUID} From {REPOSITORY.DELETED_ITEMS} Where {ITEM_TYPE_DBID} = ? And {DELETED_WHEN} >= ? And {DELETED_WHEN} <= ?";
            query = getQueryRewriter().rewriteQuery(query);
            parmTypes = new int[] { 0, 3, 3 };
            parameters = new Object[] { getItemTypeDbId(connection), deletedAfter, deletedBefore };
        }
        // The rows are wrapped in a QueryFetchRows and handed to ItemQueryResult together with the
        // requested itemType; only an SQLException raised while building them is converted here.
        try {
            QueryFetchRows data = new QueryFetchRows(connection, query, parmTypes, parameters, outputShape, this.getProvider());
            return new ItemQueryResult(data, itemType);
        } catch (SQLException e) {
            throw new TeamRepositoryException(ERROR_FETCHING_DELETED_ITEMS_MSG, e);
        }
    }

    /**
     * True when some ITEM_STATES row matches both the handle's item id and state id; item type and
     * partial deletion are not checked, so any matching key answers true.
     */
    public boolean itemStateExists(Connection connection, ItemHandle itemHandle)
            throws InternalRepositoryException {

        Object[] parameters = new Object[] { itemHandle.getItemId().getUuidValue(),
                itemHandle.getStateId().getUuidValue() };

        String query = "Select {A.KEY_UUID} From {REPOSITORY.ITEM_STATES A} Where {A.ITEM_UUID} = ? and {A.KEY_UUID} = ?"; //$NON-NLS-1$

        query = getQueryRewriter().rewriteQuery(query);
        // processRow stores the state id it reads, so a non-null value after execute means at
        // least one matching row was returned.
        final UUID[] current = new UUID[] { null };
        FetchRows fetcher;
        try {
            fetcher = new FetchRows(connection, query, parameters) {
                @Override
                protected void processRow() throws SQLException {
                    UUID stateId = UUID.valueOf(getString(1));
                    current[0] = stateId;
                }
            };
        } catch (SQLException e) {
            throw new InternalRepositoryException(ERROR_FETCHING_ITEM_MSG, e);
        }

        fetcher.execute();

        if (current[0] != null)
            return true;
        return false;

    }

    /**
     * Lists every stored state of an item as handles. Simple items have no state history and are
     * rejected; a partially deleted item yields an empty array.
     */
    public ItemHandle[] fetchAllStates(Connection conn, final UUID itemId)
            throws InternalRepositoryException {
        if (isSimpleItem) {
            throw new InternalRepositoryException(new UnsupportedOperationException());
        }
        if (isPartiallyDeleted(itemId)) {
            return new ItemHandle[0];
        }

        Object[] parameters = new Object[] { itemId.getUuidValue() };

        String query;
        final boolean fetchingCurrentAuditableState;
        // For auditable types the query joins ITEM_CURRENTS so each row also carries the current
        // state id, which lets the loop put that state first.
        if (isAuditable) {
            query = "Select {A.KEY_UUID}, {C.STATE_UUID} From {REPOSITORY.ITEM_STATES A} Join {REPOSITORY.ITEM_CURRENTS C} on {C.ITEM_UUID} = {A.ITEM_UUID} Where {C.ITEM_UUID} = ?"; //$NON-NLS-1$	
            fetchingCurrentAuditableState = true;
        } else {
            query = "Select {A.KEY_UUID} From {REPOSITORY.ITEM_STATES A} Where {A.ITEM_UUID} = ?"; //$NON-NLS-1$	
            fetchingCurrentAuditableState = false;
        }

        query = getQueryRewriter().rewriteQuery(query);
        // The current state id is taken from the first row and cached; every row shares it because
        // the join is restricted to a single item.
        final UUID[] current = new UUID[1];

        final List<ItemHandle> handles = new ArrayList<ItemHandle>();
        FetchRows fetcher;
        try {
            fetcher = new FetchRows(conn, query, parameters) {
                @Override
                protected void processRow() throws SQLException {

                    UUID stateId = UUID.valueOf(getString(1));
                    ItemHandle itemHandle = (ItemHandle) itemType.createItemHandle(itemId, stateId);

                    // The current state goes to index 0 and the rest are appended: rows s1, s2, s3
                    // with s2 current build [s1], then [s2, s1], then [s2, s1, s3].
                    if (fetchingCurrentAuditableState) {
                        // add to front of list if item state is current auditable state
                        if (current[0] == null) {
                            current[0] = UUID.valueOf(getString(2));
                        }
                        if (stateId.equals(current[0])) {
                            handles.add(0, itemHandle);
                        } else {
                            handles.add(itemHandle);
                        }
                    } else {
                        handles.add(itemHandle);
                    }
                }
            };
        } catch (SQLException e) {
            throw new InternalRepositoryException(ERROR_FETCHING_ITEM_MSG, e);
        }

        fetcher.execute();

        ItemHandle[] results = new ItemHandle[handles.size()];
        return handles.toArray(results);
    }

    /**
     * Auditable items resolve their current state through ITEM_CURRENTS and then read that
     * document; simple items store their single document under the item id itself. Returns null
     * when no current row exists, when a simple item is partially deleted, or when no document
     * matches.
     */
    public Item fetchCurrent(Connection conn, UUID itemId, String[] properties)
            throws InternalRepositoryException {
        String rawCurrentStateId;
        Item result;
        if (isAuditable) {
            UUID[] itemIds = new UUID[] { itemId };
            List<String> stateIds = fetchMultipleCurrentStateIds(conn, getQueryRewriter(), itemIds);
            if (stateIds.isEmpty()) {
                return null;
            }
            rawCurrentStateId = stateIds.get(0);
            result = fetchByKeyId(conn, rawCurrentStateId, properties);
        } else if (isSimpleItem) {
            if (this.isPartiallyDeleted(itemId)) {
                return null;
            }
            rawCurrentStateId = itemId.getUuidValue();
            result = fetchByKeyId(conn, rawCurrentStateId, properties);
        } else {
            throw new InternalRepositoryException("Undefined operation for versionable types"); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Returns the current documents for several items in result-set order, not input order; items
     * without a current row or document are simply absent, so the array can be shorter than
     * itemIds.
     */
    public Item[] fetchMultipleCurrents(Connection conn, UUID[] itemIds, String[] properties)
            throws InternalRepositoryException {
        // An empty input returns at once, before any IN list is built.
        if (itemIds.length == 0) {
            return new Item[0];
        }
        String[] keyIdsArray;
        if (isAuditable) {
            List<String> stateIds = fetchMultipleCurrentStateIds(conn, getQueryRewriter(), itemIds);
            keyIdsArray = new String[stateIds.size()];
            keyIdsArray = stateIds.toArray(keyIdsArray);
        } else {
            if (!isSimpleItem) {
                throw new InternalRepositoryException("Undefined operation for versionable types"); //$NON-NLS-1$
            }
            keyIdsArray = getRawValues(itemIds);
        }
        // The last argument is fetchingOnlyImmutableStates: true for auditable types, whose saved
        // states are only inserted, and false for simple items, whose single row is rewritten in
        // place by UpdateLOBRow.
        List<Item> result = doReadItemValuesByBlocks(getProvider(), conn, getQueryRewriter().rewriteQuery("Select {VAL_ENCODING}, {ITEM_VALUE} From {REPOSITORY.ITEM_STATES} Where {KEY_UUID} IN "), keyIdsArray, properties, !isSimpleItem); //$NON-NLS-1$
        return result.toArray(new Item[result.size()]);
    }

    /**
     * Maps item ids to current state ids through ITEM_CURRENTS, returning raw id strings in row
     * order; items with no current row contribute nothing, so the list can be shorter than the
     * input.
     */
    static List<String> fetchMultipleCurrentStateIds(Connection conn, RepositoryQueryRewriter rewriter, UUID[] itemIds)
            throws InternalRepositoryException {
        String query = rewriter.rewriteQuery("Select {C.STATE_UUID} From {REPOSITORY.ITEM_CURRENTS C} Where {C.ITEM_UUID} IN "); //$NON-NLS-1$
        Object[] itemIdValues = getRawValues(itemIds);
        final List<String> results = new ArrayList<String>();
        // The IN-list query is run through QueryByBlocksFactory with the raw id strings as values.
        ResultSet rs = QueryByBlocksFactory.exec(conn, query, null, itemIdValues, null);
        FetchRows fetcher;
        try {
        	fetcher = new FetchRows(rs) {
        		protected void processRow() throws SQLException {
        			String stateId = getString(1);
        			results.add(stateId);
        		}
        	};
        	// Once FetchRows holds the result set, the local is cleared so the finally block
        	// leaves it open for execute; if the FetchRows constructor throws, the local is still
        	// set and the result set is closed.
        	rs = null;
        }finally{
        	closeResultSet(rs);
        }
        fetcher.execute();
        
        return results;
    }

    /**
     * Reads the documents for a set of state handles, keyed by state id. Simple items are
     * rejected, and an empty array short-circuits before any query is built.
     */
    public Item[] fetchMultipleStates(Connection conn, IItemHandle[] stateHandles,
            String[] properties) throws InternalRepositoryException {
        if (isSimpleItem) {
            throw new InternalRepositoryException(new UnsupportedOperationException());
        }
        if (stateHandles.length == 0) {
            return new Item[0];
        }
        String[] rawStateIds = getRawValues(stateHandles);
        // false is passed for fetchingOnlyImmutableStates, so this path never switches the
        // connection to dirty reads.
        List<Item> states = fetchMultipleByKeyId(getProvider(), conn, getQueryRewriter(), rawStateIds,
                properties, false);
        Item[] newResult = new Item[states.size()];
        states.toArray(newResult);
        return newResult;
    }

    /**
     * Reads one state document by the handle's state id; simple items are rejected, and null comes
     * back when the row is missing or the item is partially deleted.
     */
    public Item fetchState(Connection conn, IItemHandle handle, String[] properties)
            throws InternalRepositoryException {
        if (isSimpleItem) {
            throw new InternalRepositoryException(new UnsupportedOperationException());
        }
        Item result = fetchByKeyId(conn, handle.getStateId().getUuidValue(), properties);
        if (result == null) {
            return null;
        }
        if (isPartiallyDeleted(result)) {
            return null;
        }
        return result;
    }

    /**
     * Single-key read; the query selects only encoding and value, so false is passed and no third
     * column is expected. Returns the first decoded item, or null when nothing matched or the only
     * match was filtered out as partially deleted.
     */
    protected Item fetchByKeyId(Connection conn, String rawKeyId, String[] properties)
            throws InternalRepositoryException {
        String query = getQueryRewriter().rewriteQuery("Select {VAL_ENCODING}, {ITEM_VALUE} From {REPOSITORY.ITEM_STATES} Where {KEY_UUID} = ?"); //$NON-NLS-1$
        String[] parameters = new String[] { rawKeyId };
        List<Item> result = doReadItemValues(conn, query, parameters, properties, false);
        if (result.isEmpty()) {
            return null;
        }
        return result.get(0);
    }

    /**
     * Static entry point for reading many documents by key, usable without an instance; it builds
     * the IN-list prefix and delegates to the block reader.
     */
    @SuppressWarnings("unchecked")
    static List<Item> fetchMultipleByKeyId(IDbProvider provider, Connection conn, RepositoryQueryRewriter rewriter, String[] rawKeyIds,
            String[] properties, boolean fetchingOnlyImmutableStates)
            throws InternalRepositoryException {

        return doReadItemValuesByBlocks(provider, conn, rewriter.rewriteQuery("Select {VAL_ENCODING}, {ITEM_VALUE} From {REPOSITORY.ITEM_STATES} Where {KEY_UUID} IN "), rawKeyIds, properties, fetchingOnlyImmutableStates); //$NON-NLS-1$
    }

    /**
     * Lists handles of an item's states modified strictly before the cutoff. Simple items and
     * abstract classes throw an UnsupportedOperationException that is not wrapped, and partially
     * deleted items give an empty list.
     */
    @SuppressWarnings("unchecked")
    public List fetchModifiedStatesBefore(Connection conn, UUID itemId, Timestamp modifiedBeforeTime)
            throws InternalRepositoryException {
        if (isSimpleItem) {
            throw new UnsupportedOperationException();
        }
        if (clazz.isAbstract()) {
            // can't do it.
            throw new UnsupportedOperationException();
        }

        if (isPartiallyDeleted(itemId)) {
            return Collections.EMPTY_LIST;
        }

        List modifiedStateHandles = new ArrayList();

        // For auditable types each row also carries the item's current state id, so the current
        // state can be moved to the front as in fetchAllStates.
        if (isAuditable) {
            List rows = MediatorUtils.fetchData(
                conn,
                getQueryRewriter()
                        .rewriteQuery(
                            "Select {A.KEY_UUID}, {C.STATE_UUID} From {REPOSITORY.ITEM_STATES A} Join {REPOSITORY.ITEM_CURRENTS C} on {C.ITEM_UUID} = {A.ITEM_UUID} Where {C.ITEM_UUID} = ? And {A.MODIFIED} < ?"), //$NON-NLS-1$
                new int[] { 4, 3 }, new Object[] { itemId,
                        modifiedBeforeTime }, new int[] { 1, 2 }, 0);

            // Unlike fetchAllStates, the current id is parsed again from each row instead of being
            // cached.
            for (Iterator iter = rows.iterator(); iter.hasNext();) {
                Object[] row = (Object[]) iter.next();
                UUID stateId = UUID.valueOf((String) row[0]);

                IItemHandle itemHandle = itemType.createItemHandle(itemId, stateId);

                // add to front of list if item state is current auditable state
                UUID currentStateId = UUID.valueOf((String) row[1]);
                if (currentStateId.equals(stateId)) {
                    modifiedStateHandles.add(0, itemHandle);
                } else {
                    modifiedStateHandles.add(itemHandle);
                }
            }
        } else {
            // Non-auditable types have no ITEM_CURRENTS join, so handles are simply appended in
            // row order.
            List rows = MediatorUtils.fetchData(
                conn,
                getQueryRewriter()
                        .rewriteQuery(
                            "Select {S.KEY_UUID} From {REPOSITORY.ITEM_STATES S} Where {S.ITEM_UUID} = ? And {S.MODIFIED} < ?"), //$NON-NLS-1$
                new int[] { 4, 3 }, new Object[] { itemId,
                        modifiedBeforeTime }, new int[] { 1 }, 0);
            for (Iterator iter = rows.iterator(); iter.hasNext();) {
                Object[] row = (Object[]) iter.next();
                UUID stateId = UUID.valueOf((String) row[0]);
                IItemHandle itemHandle = itemType.createItemHandle(itemId, stateId);

                modifiedStateHandles.add(itemHandle);
            }
        }
        return modifiedStateHandles;
    }

    /**
     * Same as fetchModifiedStatesBefore but for the half-open window (since, before], matching the
     * bounds of findItemIdsModifiedBetween.
     */
    @SuppressWarnings("unchecked")
    public List fetchModifiedStates(Connection conn, UUID itemId, Timestamp modifiedSinceTime,
            Timestamp modifiedBeforeTime) throws InternalRepositoryException {
        if (isSimpleItem) {
            throw new UnsupportedOperationException();
        }
        if (clazz.isAbstract()) {
            // can't do it.
            throw new UnsupportedOperationException();
        }

        if (isPartiallyDeleted(itemId)) {
            return Collections.EMPTY_LIST;
        }

        List modifiedStateHandles = new ArrayList();

        // Auditable branch: joins ITEM_CURRENTS so the current state, when it lies in the window,
        // ends up at index 0.
        if (isAuditable) {
            List rows = MediatorUtils.fetchData(
                conn,
                getQueryRewriter()
                        .rewriteQuery(
                            "Select {S.KEY_UUID}, {C.STATE_UUID} From {REPOSITORY.ITEM_STATES S} Join {REPOSITORY.ITEM_CURRENTS C} On {S.ITEM_UUID} = {C.ITEM_UUID} Where {S.ITEM_UUID} = ? And {S.MODIFIED} > ? And {S.MODIFIED} <= ?"), //$NON-NLS-1$
                new int[] { 4, 3, 3 }, new Object[] {
                        itemId, modifiedSinceTime, modifiedBeforeTime }, new int[] { 1,
                        2 }, 0);
            for (Iterator iter = rows.iterator(); iter.hasNext();) {
                Object[] row = (Object[]) iter.next();
                UUID stateId = UUID.valueOf((String) row[0]);
                IItemHandle itemHandle = itemType.createItemHandle(itemId, stateId);

                // add to front of list if item state is current auditable state
                UUID currentStateId = UUID.valueOf((String) row[1]);
                if (currentStateId.equals(stateId)) {
                    modifiedStateHandles.add(0, itemHandle);
                } else {
                    modifiedStateHandles.add(itemHandle);
                }
            }
        } else {
            // Other types: every state in the window is appended in row order.
            List rows = MediatorUtils.fetchData(
                conn,
                getQueryRewriter()
                        .rewriteQuery(
                            "Select {S.KEY_UUID} From {REPOSITORY.ITEM_STATES S} Where {S.ITEM_UUID} = ? And {S.MODIFIED} > ? And {S.MODIFIED} <= ?"), //$NON-NLS-1$
                new int[] { 4, 3, 3 }, new Object[] {
                        itemId, modifiedSinceTime, modifiedBeforeTime }, new int[] { 1 }, 0);
            for (Iterator iter = rows.iterator(); iter.hasNext();) {
                Object[] row = (Object[]) iter.next();
                UUID stateId = UUID.valueOf((String) row[0]);
                IItemHandle itemHandle = itemType.createItemHandle(itemId, stateId);

                modifiedStateHandles.add(itemHandle);
            }
        }
        return modifiedStateHandles;
    }

    /**
     * Reads DELETED_ITEMS for this type with both bounds inclusive; unlike the live-item finders,
     * no partial-deletion filter is applied, and each row becomes a UUID in a new list.
     */
    public List findDeletedItemIds(Connection conn, Timestamp modifiedSinceTime,
            Timestamp modifiedBeforeTime) throws InternalRepositoryException {

        String query = "Select {ITEM_UUID} From {REPOSITORY.DELETED_ITEMS} Where {ITEM_TYPE_DBID} = ? And {DELETED_WHEN} >= ? And {DELETED_WHEN} <= ?"; //$NON-NLS-1$
        query = getQueryRewriter().rewriteQuery(query);

        int[] parmTypes = new int[] { 0, 3, 3 };		

        List rows = MediatorUtils.fetchData(conn, query, parmTypes, new Object[] { getItemTypeDbId(conn), modifiedSinceTime,
            modifiedBeforeTime }, new int[] { 1 }, 0);

        List itemIds = new ArrayList(rows.size());
        for (Iterator iter = rows.iterator(); iter.hasNext();) {
            Object[] row = (Object[]) iter.next();
            UUID itemId = UUID.valueOf((String) row[0]);
            itemIds.add(itemId);
        }

        return itemIds;
    }

    protected List<Item> doReadItemValues(Connection conn, String query, Object[] parameters,
            String[] properties, boolean includesCurrentAuditableState)
            throws InternalRepositoryException {
        return doReadItemValues(conn, query, parameters, includesCurrentAuditableState);
    }

    /**
     * Prepares, runs and decodes a query. On any failure the exception message lists the statement
     * and each parameter, for example "statement = Select ..." followed by one parameter line per
     * bound value. The finally block closes the result set and then the statement on both success
     * and failure.
     */
    protected List<Item> doReadItemValues(Connection conn, String query, Object[] parameters,
            boolean includesCurrentAuditableState) throws InternalRepositoryException {
        // prepareQuery runs outside the try, so a failure while preparing is not wrapped with the
        // parameter dump.
        PreparedStatement ps = prepareQuery(conn, query, parameters);
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            return doFetchItemValues(conn, rs, includesCurrentAuditableState);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append(ERROR_FETCHING_VALUES_MSG).append("\n  statement = ").append(query);
            for (int i = 0; i < parameters.length; i++) {
                Object object = parameters[i];
                sb.append(PARMS).append(i).append(CLOSE_AND_EQ).append(object);
            }
            throw new InternalRepositoryException(sb.toString(), e);
        } finally {
            closeResultSet(rs);
            closePreparedStatement(ps);
        }
    }

    /**
     * Reads item values in blocks; uses dirty reads when only immutable states are fetched and
     * the provider supports it.
     * 
     * @param provider
     * @param conn
     * @param query
     * @param parameters
     * @param properties
     * @param fetchingOnlyImmutableStates
     * @return
     * @throws InternalRepositoryException
     * @see #doReadItemValuesByBlocks(IDbProvider, Connection, String, Object[], String, boolean)
     */
    protected static List<Item> doReadItemValuesByBlocks(IDbProvider provider, Connection conn,
            String query, Object[] parameters, String[] properties,
            boolean fetchingOnlyImmutableStates) throws InternalRepositoryException {
        // The one-part form passes an empty suffix, so the IN-list values end the statement.
        return doReadItemValuesByBlocks(provider, conn, query, parameters, "",
            fetchingOnlyImmutableStates);
    }

    /**
     * Reads item values in blocks; uses dirty reads when only immutable states are fetched and
     * the provider supports it.
     * 
     * @param provider
     * @param conn
     * @param queryBeforeParams
     * @param parameters
     * @param queryAfterParams
     * @param fetchingOnlyImmutableStates
     * @return
     * @throws InternalRepositoryException
     */
    @SuppressWarnings("unchecked")
    protected static List<Item> doReadItemValuesByBlocks(IDbProvider provider, Connection conn,
            String queryBeforeParams,

            Object[] parameters,

            String queryAfterParams, boolean fetchingOnlyImmutableStates)
            throws InternalRepositoryException {
        // Dirty reads are attempted only when the caller promises immutable states and the
        // provider allows it; startDirtyRead can still decline, and then endDirtyRead is skipped
        // in the finally.
        boolean useDirtyRead = fetchingOnlyImmutableStates && canEnterDirtyReadMode(provider, conn);
        List<Item> items = null;
        try {
            if (useDirtyRead) {
                useDirtyRead = startDirtyRead(provider, conn);
            }

            ResultSet rs = QueryByBlocksFactory.exec(conn, queryBeforeParams, null, parameters,
                queryAfterParams);
            try {
                items = doFetchItemValues(conn, rs, false);
                // Closing and clearing the result set here stops the inner finally from closing it
                // a second time; on an exception the local is still set and the finally closes it.
                rs.close();
                rs = null;
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append(ERROR_FETCHING_VALUES_MSG)

                .append("\n  statement = ").append(queryBeforeParams)

                .append("\n  statement suffix =").append(queryAfterParams);
                for (int i = 0; i < parameters.length; i++) {
                    Object object = parameters[i];
                    sb.append(PARMS)

                    .append(i).append(CLOSE_AND_EQ).append(object);
                }
                // The message lists the statement prefix, its suffix and each IN-list value, so a
                // failed batch shows exactly which keys were being read.
                throw new InternalRepositoryException(sb.toString(), e);
            } finally {
                closeResultSet(rs);
            }
        } finally {
            // Runs even when the fetch throws, so a connection switched into dirty-read mode is
            // always switched back.
            if (useDirtyRead) {
                endDirtyRead(provider, conn);
            }
        }

        return items;
    }

    /**
     * Decodes result rows into items. Column 1 is the encoding, column 2 the stored document, and
     * column 3 the current state id when requested. Each document is demarshalled, completed with
     * default values, optionally tagged as current or not, and collected; partially deleted items
     * are removed once all rows have been read.
     */
    @SuppressWarnings("unchecked")
    private static List<Item> doFetchItemValues(Connection conn, ResultSet resultSet,
            final boolean includesCurrentAuditableState) throws InternalRepositoryException {
        final EObjectMarshaller marshaller = (EObjectMarshaller) eObjectMarshaller;

        final ArrayList<Item> list = new ArrayList<Item>();
        FetchRows fetcher = new FetchRows(resultSet) {
            @Override
            protected void processRow() throws InternalRepositoryException {

                int encoding = -1;
                InputStream inputStream = null;
                InputStream rawStream = null;
                try {
                    encoding = getInt(1);
                } catch (SQLException e) {
                    throw new InternalRepositoryException(UNABLE_TO_READ_VALUE_ENCODING_MSG, e);
                }
                try {
                    rawStream = getBinaryStream(2);
                } catch (SQLException e) {
                    throw new InternalRepositoryException(UNABLE_TO_READ_ITEM_VLAUE_MSG, e);
                }
                // Encoding 1 is read as is and encoding 2 through a GZIP stream with an 8192-byte
                // buffer; any other value, including the -1 left if reading failed, raises an
                // error naming it.
                if (encoding == 1) {
                    inputStream = rawStream;
                } else if (encoding == 2) {
                    try {
                        inputStream = new GZIPInputStream(rawStream, 8192);
                    } catch (IOException e) {
                        throw new InternalRepositoryException(UNABLE_TO_CREATE_DECOMPRESSOR_MSG, e);
                    }
                } else {
                    throw new InternalRepositoryException(NLS.bind(UNKNOWN_VALUE_ENCODING_MSG,
                            encoding));
                }
                Object o = null;
                try {
                    // The stream is demarshalled with the UTF8 charset constant; the result is
                    // cast to Item, so a document of another type fails with a ClassCastException.
                    o = marshaller.demarshalInputStreamToObject(inputStream, UTF8);
                } catch (MarshallingException e) {
                    throw new InternalRepositoryException(NLS.bind(UNABLE_TO_DEMARSHALL_ITEM_MSG,
                            encoding), e);
                }
                Item item = (Item) o;
                EObject eObject = (EObject) item.getAdapter(EObject.class);
                fillInDefaultValues(eObject);
                if (!ItemEmfUtils.hasOnlyPersistentValues(item)) {
                    InternalRepositoryException ex = new InternalRepositoryException();
                    ex.fillInStackTrace();
                }

                // When requested, the state is tagged with an auditable-state adapter: 1 when its
                // state id equals the current id in column 3, else 0.
                if (includesCurrentAuditableState) {
                    String raw_current_state;
                    try {
                        raw_current_state = getString(3);
                    } catch (SQLException e) {
                        throw new InternalRepositoryException(UNABLE_TO_READ_AUDITABLE_MSG, e);
                    }
                    UUID currentStateId = UUID.valueOf(raw_current_state);
                    final boolean isCurrentState = item.getStateId().equals(currentStateId);
                    AuditableStateAdapterFactory.addAuditableStateAdapter((Auditable) item,
                        isCurrentState ? 1 : 0);
                }
                list.add(item);
            }

            // sets unset persistent features to their defaults (empty list for many-valued ones)
            private void fillInDefaultValues(EObject eObject) {
                // Walks every structural feature, including inherited ones; only persistent
                // features that are still unset are filled, many-valued ones with an empty list
                // and the rest with their model default.
                EClass eClass = eObject.eClass();
                for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
                    if (!eObject.eIsSet(feature) && ItemUtil.isPersistent(eClass, feature)) {
                        if (feature.isMany()) {
                            eObject.eSet(feature, Collections.EMPTY_LIST);
                        } else {
                            eObject.eSet(feature, feature.getDefaultValue());
                        }
                    }
                }
            }
        };

        fetcher.execute();

        // Partially deleted items are filtered after the fetch rather than inside processRow, so
        // the read loop itself does no filtering.
        Iterator<Item> itr = list.iterator();
        while (itr.hasNext()) {
            Item item = itr.next();
            if (isPartiallyDeleted(item)) {
                itr.remove();
            }
        }
        return list;
    }

    /**
     * Converts ids to the raw string form used as SQL parameters, keeping input order.
     */
    private static String[] getRawValues(UUID[] uuids) {
        String[] output = new String[uuids.length];
        for (int i = 0; i < uuids.length; i++) {
            UUID uuid = uuids[i];
            output[i] = uuid.getUuidValue();
        }
        return output;
    }

    /**
     * Takes each handle's state id, not its item id, since state documents are keyed by state.
     */
    private static String[] getRawValues(IItemHandle[] stateHandles) {
        String[] output = new String[stateHandles.length];
        for (int i = 0; i < stateHandles.length; i++) {
            IItemHandle handle = stateHandles[i];
            output[i] = handle.getStateId().getUuidValue();
        }
        return output;
    }

    /**
     * Auditable items insert one document row per new state and then queue a single early update
     * moving the current pointer from currentState to the last new state. With new states s4, s5,
     * s6 that means three inserts and one pointer move to s6; an empty array queues nothing.
     * Simple items take exactly one state, updated in place under the item id; versionable types
     * throw.
     */
    public void update(Connection conn, Item currentState, Item... newStates)
            throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(conn);
        if (isAuditable) {
            int limit = newStates.length - 1;
            for (int i = 0; i <= limit; i++) {
                final Auditable auditable = (Auditable) newStates[i];

                IRow row = new InsertLOBRow(auditable, auditable.getStateId(),
                        getItemTypeDbIdInt(conn), useGZIP);
                rowReceiver.receiveInsert(row);

                // The pointer update is queued only once, with the last element, so intermediate
                // states stay in the history without ever becoming current.
                if (i == limit) {
                    row = new UpdateItemCurrentRow(currentState.getStateId(), auditable);
                    rowReceiver.receiveEarlyUpdate(row);
                }
            }
        } else if (isSimpleItem) {
            if (newStates.length != 1) {
                throw new InternalRepositoryException(NLS.bind(
                    "Must pass in exactly 1 new SimpleItem state, not {0}", newStates.length)); //$NON-NLS-1$
            }
            SimpleItem newState = (SimpleItem) newStates[0];
            // The current-row update goes through receiveEarlyUpdate and the document rewrite
            // through receiveUpdate, keyed by the item id because a simple item has one row.
            IRow row = new UpdateItemCurrentRow(currentState.getStateId(), newState);
            rowReceiver.receiveEarlyUpdate(row);
        
            row = new UpdateLOBRow(newState, newState.getItemId(), useGZIP);
            rowReceiver.receiveUpdate(row);
        } else {
            throw new TeamRepositoryException(new UnsupportedOperationException(
                "update of Versionable")); //$NON-NLS-1$
        }
    }

    /**
     * Pending insert of one document row. The key is chosen by the caller: state id for auditable
     * and versionable states, item id for simple items. The SQL keeps its braced names, and
     * needsRewrite returning true marks it for rewriting, unlike the read queries that are
     * rewritten in place.
     */
    private static class InsertLOBRow extends AbstractRow {

        private final Item itemToSave;
        private final UUID keyUUID;
        private final int itemTypeDbId;
        private final boolean useGZIP;

        private final String INSERT_SQL = "Insert Into {REPOSITORY.ITEM_STATES} ({ITEM_UUID}, {KEY_UUID}, {MODIFIED}, {ITEM_TYPE_DBID}, {VAL_ENCODING}, {ITEM_VALUE}) VALUES (?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$

        public InsertLOBRow(Item itemToSave, UUID keyUUID, int itemTypeDbId, boolean useGZIP) {
            super(itemToSave);
            this.itemToSave = itemToSave;
            this.keyUUID = keyUUID;
            this.itemTypeDbId = itemTypeDbId;
            this.useGZIP = useGZIP;
        }

        @Override
        public String getSQL() {
            return INSERT_SQL;
        }

        /**
         * Binds the six placeholders in column order; the encoding in slot 5 must agree with how
         * slot 6 is written, 2 for GZIP and 1 for plain, or the reader will decode it wrongly.
         */
        @Override
        public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
            setUUID(ps, "ITEM_UUID", 1, itemToSave.getItemId()); //$NON-NLS-1$
            setUUID(ps, "KEY_UUID", 2, keyUUID); //$NON-NLS-1$
            setTimestamp(ps, "MODIFIED", 3, itemToSave.getModified()); //$NON-NLS-1$
            setInt(ps, "ITEM_TYPE_DBID", 4, itemTypeDbId); //$NON-NLS-1$
            if (useGZIP) {
                setInt(ps, "VAL_ENCODING", 5, 2); //$NON-NLS-1$
                setDocumentGZIP(ps, "ITEM_VALUE", 6, itemToSave); //$NON-NLS-1$
            } else {
                setInt(ps, "VAL_ENCODING", 5, 1); //$NON-NLS-1$
                setDocument(ps, "ITEM_VALUE", 6, itemToSave); //$NON-NLS-1$
            }
        }

        @Override
        public boolean needsRewrite() {
            return true;
        }
    }

    /**
     * Pending in-place rewrite of an existing document row, matched by key UUID; only modified
     * time, encoding and value change, so item id and type id stay as first inserted.
     */
    private static class UpdateLOBRow extends AbstractRow {

        private final Item itemToSave;
        private final UUID keyUUID;
        private final boolean useGZIP;

        private final String UPDATE_SQL = "Update {REPOSITORY.ITEM_STATES} Set {MODIFIED} = ?, {VAL_ENCODING} = ?, {ITEM_VALUE} = ? Where {KEY_UUID} = ?"; //$NON-NLS-1$

        public UpdateLOBRow(Item itemToSave, UUID keyUUID, boolean useGZIP) {
            super(itemToSave);
            this.itemToSave = itemToSave;
            this.keyUUID = keyUUID;
            this.useGZIP = useGZIP;
        }

        @Override
        public String getSQL() {
            return UPDATE_SQL;
        }

        /**
         * Slot order follows UPDATE_SQL, with the key in slot 4 because it belongs to the WHERE
         * clause, after the three SET columns.
         */
        @Override
        public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
            setTimestamp(ps, "MODIFIED", 1, itemToSave.getModified()); //$NON-NLS-1$
            if (useGZIP) {
                setInt(ps, "VAL_ENCODING", 2, 2); //$NON-NLS-1$
                setDocumentGZIP(ps, "ITEM_VALUE", 3, itemToSave); //$NON-NLS-1$
            } else {
                setInt(ps, "VAL_ENCODING", 2, 1); //$NON-NLS-1$
                setDocument(ps, "ITEM_VALUE", 3, itemToSave); //$NON-NLS-1$
            }
            setUUID(ps, "KEY_UUID", 4, keyUUID); //$NON-NLS-1$
        }

        /**
         * The update count is passed to oneOrNotFound for checking.
         */
        @Override
        public void validateResult(int result) throws TeamRepositoryException {
            oneOrNotFound(result);
        }

        @Override
        public boolean needsRewrite() {
            return true;
        }
    }

    /**
     * Rewrites one stored document in place. Auditable items are keyed by state id and all others
     * by item id, so a simple item overwrites its single row. The row receiver is fetched before
     * the null check.
     */
    public void updateState(Connection conn, Item oldItem, Item newItem, boolean isCurrent)
            throws TeamRepositoryException {
        // ignore isCurrent flag.
        IRowReceiver rowReceiver = getRowReciever(conn);

        if (newItem == null) {
            throw new InternalRepositoryException("Must pass in non-null item"); //$NON-NLS-1$
        }
        UUID keyUUID = newItem.isAuditable() ? newItem.getStateId() : newItem.getItemId();
        IRow row = new UpdateLOBRow(newItem, keyUUID, useGZIP);
        rowReceiver.receiveUpdate(row);
    }

    /**
     * A versionable item not yet present is routed to saveNew, and the existence check runs only
     * for versionable types because of short-circuit evaluation. Otherwise auditable items queue a
     * current-pointer update and a new state row, existing versionable items add a state row, and
     * simple items are rejected in favour of update.
     */
    public void save(Connection conn, Item anItem) throws TeamRepositoryException {
        if (isVersionable && !itemExistsPreSave(conn, anItem)) {
            saveNew(conn, anItem);
        } else {
            IRowReceiver rowReceiver = getRowReciever(conn);
            if (isAuditable) {
                Auditable auditable = (Auditable) anItem;

                UUID keyUUID = auditable.getStateId();

                // The pointer update goes to the early-update channel, while the document goes in
                // as a normal insert.
                IRow row = new UpdateItemCurrentRow(auditable);
                rowReceiver.receiveEarlyUpdate(row);

                row = new InsertLOBRow(anItem, keyUUID, getItemTypeDbIdInt(conn), useGZIP);
                rowReceiver.receiveInsert(row);
            } else if (isVersionable) {
                UnmanagedItem unmanagedItem = (UnmanagedItem) anItem;

                UUID keyUUID = unmanagedItem.getStateId();

                IRow row = new InsertLOBRow(anItem, keyUUID, getItemTypeDbIdInt(conn), useGZIP);
                rowReceiver.receiveInsert(row);
            } else {
                if (isSimpleItem) {
                    throw new TeamRepositoryException(new UnsupportedOperationException(
                        "save of SimpleItem; must update instead")); //$NON-NLS-1$
                } else {
                    throw new UnsupportedOperationException(clazz.toString());
                }
            }
        }
    }

    /**
     * First save of an item: an ITEM_TYPES row, an ITEM_CURRENTS row unless the type is
     * versionable, then the document. The document is keyed by state id for versionable or
     * auditable types and by item id otherwise.
     */
    public void saveNew(Connection conn, Item anItem) throws TeamRepositoryException {

        IRowReceiver rowReceiver = getRowReciever(conn);

        IRow row = new InsertItemTypeRow(anItem, getItemTypeDbIdInt(conn));
        rowReceiver.receiveInsert(row);

        if (!isVersionable) {
            row = new InsertItemCurrentRow(anItem);
            rowReceiver.receiveInsert(row);
        }

        UUID keyUUID;
        if (isVersionable || isAuditable) {
            keyUUID = anItem.getStateId();
        } else {
            keyUUID = anItem.getItemId();
        }

        row = new InsertLOBRow(anItem, keyUUID, getItemTypeDbIdInt(conn), useGZIP);
        rowReceiver.receiveInsert(row);
    }

    /**
     * Saves every state of a new item. Each state must match this mediator's item type, and simple
     * items must supply exactly one state. One document row is written per state, then the type
     * and current rows are built from the last state in the list.
     */
    @SuppressWarnings("unchecked")
    public void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException {

        int size = statesOfNewItem.size();
        if (isSimpleItem && size != 1) {
            throw new InternalRepositoryException(NLS.bind(
                "Must pass in exactly 1 new {0} state, not {1}", itemType.getName(), size)); //$NON-NLS-1$
        }
        IRowReceiver rowReceiver = getRowReciever(conn);

        Item anItem = null;
        for (int i = 0; i < size; i++) {
            anItem = statesOfNewItem.get(i);
            IItemType type = anItem.getItemType();
            if (!itemType.equals(type)) {
                // The message binds {0} to the expected type, {1} to the actual type and {2} to
                // the offending item.
                throw new InternalRepositoryException(
                    NLS
                            .bind(
                                "Item type of \"{2}\" was wrong.  The expected type was \"{0}\" but the actual type was \"{1}\".", //$NON-NLS-1$
                                itemType, new Object[] {
                                    type,
                                    anItem }));
            }

            UUID keyUUID;
            if (isSimpleItem) {
                keyUUID = anItem.getItemId();
            } else {
                keyUUID = anItem.getStateId();
            }
            IRow row = new InsertLOBRow(anItem, keyUUID, getItemTypeDbIdInt(conn), useGZIP);
            rowReceiver.receiveInsert(row);
        }
        // The type row and, for non-versionable types, the current row are queued after all
        // documents and use the final loop value of anItem.
        IRow row = new InsertItemTypeRow(anItem, getItemTypeDbIdInt(conn));
        rowReceiver.receiveInsert(row);

        if (!isVersionable) {
            row = new InsertItemCurrentRow(anItem);
            rowReceiver.receiveInsert(row);
        }
    }

    /**
     * Imports one item state. A new auditable item gets a type row and a document but no current
     * row; other new items go through saveNew. An existing simple item has its current row deleted
     * and re-inserted and its document rewritten in place, while other existing items gain one
     * more state row.
     */
    public void importItem(Connection conn, Item item, ItemImportStatus itemStatus)
            throws TeamRepositoryException {

        IRowReceiver rowReceiver = getRowReciever(conn);

        boolean itemExists = super.itemExistsPreImport(conn, item, itemStatus);
        if (!itemExists) {
            if (isAuditable) {

                Auditable auditable = (Auditable) item;
                int dbId = getItemTypeDbIdInt(conn);
                IRow row = new InsertItemTypeRow(auditable, dbId);
                rowReceiver.receiveInsert(row);
                row = new InsertLOBRow(auditable, auditable.getStateId(), dbId, useGZIP);
                rowReceiver.receiveInsert(row);
            } else {
                saveNew(conn, item);
            }
        } else {
            if (isSimpleItem) {
                SimpleItem simpleItem = (SimpleItem) item;
                IRow row = new DeleteItemRows(simpleItem, "REPOSITORY.ITEM_CURRENTS", "ITEM_UUID"); //$NON-NLS-1$ //$NON-NLS-2$
                rowReceiver.receiveDelete(row, 0, true);
                row = new InsertItemCurrentRow(simpleItem);
                rowReceiver.receiveInsert(row);
                row = new UpdateLOBRow(simpleItem, simpleItem.getItemId(), useGZIP);
                rowReceiver.receiveUpdate(row);
            } else {
                IRow row = new InsertLOBRow(item, item.getStateId(), getItemTypeDbIdInt(conn), useGZIP);
                rowReceiver.receiveInsert(row);
            }
        }
    }

    /**
     * Imports an auditable item as current. When it already exists, a current row and a state
     * document are inserted without first deleting any existing current row.
     */
    public void importAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus itemStatus)
            throws TeamRepositoryException {
        boolean itemExists = super.itemExistsPreImport(conn, auditable, itemStatus);
        if (!itemExists) {
            saveNew(conn, auditable);
        } else {
            IRowReceiver rowReceiver = getRowReciever(conn);
            IRow row = new InsertItemCurrentRow(auditable);
            rowReceiver.receiveInsert(row);
            row = new InsertLOBRow(auditable, auditable.getStateId(),
                    getItemTypeDbIdInt(conn), useGZIP);
            rowReceiver.receiveInsert(row);
        }
    }

    /**
     * Like importAuditableCurrent, but an existing item's ITEM_CURRENTS row is deleted before the
     * new one is inserted, so the imported state replaces the old current pointer.
     */
    public void importNewAuditableCurrent(Connection conn, Auditable auditable, ItemImportStatus itemStatus)
            throws TeamRepositoryException {
        boolean itemExists = super.itemExistsPreImport(conn, auditable, itemStatus);
        if (!itemExists) {
            saveNew(conn, auditable);
        } else {
            IRowReceiver rowReceiver = getRowReciever(conn);
            IRow row = new DeleteItemRows(auditable, "REPOSITORY.ITEM_CURRENTS", "ITEM_UUID"); //$NON-NLS-1$ //$NON-NLS-2$
            rowReceiver.receiveDelete(row, 0, true);
            row = new InsertItemCurrentRow(auditable);
            rowReceiver.receiveInsert(row);
            row = new InsertLOBRow(auditable, auditable.getStateId(),
                    getItemTypeDbIdInt(conn), useGZIP);
            rowReceiver.receiveInsert(row);
        }
    }

}
