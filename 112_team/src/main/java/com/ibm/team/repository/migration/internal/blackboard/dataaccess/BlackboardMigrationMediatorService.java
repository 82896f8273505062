/*
 * Stores and reads migration blackboard data through JDBC: unknown items, unknown properties,
 * deferred item states, deleted items, replacement mappings and arbitrary keyed properties. Writes
 * that must reject duplicates run a presence query first, then build an IRow object and hand it to
 * the row receiver for the connection as an insert, update, early update or delete. Reads rewrite
 * a placeholder query, bind string or integer parameters, and pass the result set to a fetcher
 * that either decodes an encoded value or builds item handles. Each statement and result set is
 * closed in a finally block, and a SQL failure is rethrown as InternalRepositoryException whose
 * message carries the query and its parameters.
 */
package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.blackboard.IArbitraryProperties;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.migration.internal.export.ExportedItem;
import com.ibm.team.repository.migration.internal.impl.BlackboardSchemaProvider;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.dataaccess.AbstractDocumentMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IBlackboardMigrationMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public class BlackboardMigrationMediatorService extends AbstractDocumentMediatorService implements IBlackboardMigrationMediatorService {

    /**
     * Keys looked up through Messages.getServerString; each error path binds the offending state,
     * handle or id into the pattern found under its key.
     */
    private static final String NLS_ERROR_FETCHING_ITEM_VALUES = "BlackboardMigrationMediatorService.ErrorFetchingItemValues"; //$NON-NLS-1$
    private static final String NLS_MORE_THAN_ONE_REPLACEMENT_FOUND = "BlackboardMigrationMediatorService.MoreThanOneReplacementFound"; //$NON-NLS-1$
    private static final String NLS_UNKNOWN_PROPERTIES_PRESENT = "BlackboardMigrationMediatorService.UnknownPropertiesPresent"; //$NON-NLS-1$
    private static final String NLS_REPLACEMENT_ITEM_PRESENT = "BlackboardMigrationMediatorService.ReplacementItemPresent"; //$NON-NLS-1$
    private static final String NLS_DEFERRED_ITEM_STATE_PRESENT = "BlackboardMigrationMediatorService.DeferredItemStatePresent"; //$NON-NLS-1$
    private static final String NLS_UNKNOWN_ITEM_STATE_PRESENT = "BlackboardMigrationMediatorService.UnknownItemStatePresent"; //$NON-NLS-1$

    /**
     * Table and column names in braces are placeholders; every query constant passes through
     * getQueryRewriter().rewriteQuery before it is prepared, and each ? is bound from a parameters
     * array in order.
     */
    private static final String SELECT_UNKNOWN_ITEM_BY_ITEM_UUID =
        "Select {VAL_ENCODING}, {ITEM_VALUE} From {BLACKBOARD.UNKNOWN_ITEMS} Where {ITEM_UUID} = ?"; //$NON-NLS-1$
    private static final String SELECT_UNKNOWN_PROPERTIES_BY_KEY_UUID =
        "Select {VAL_ENCODING}, {UNKNOWN_PROPERTIES_VALUE} From {BLACKBOARD.UNKNOWN_PROPERTIES} Where {KEY_UUID} = ?"; //$NON-NLS-1$
    private static final String SELECT_ARBITRARY_PROPERTIES_BY_KEY =
        "Select {VAL_ENCODING}, {ARBITRARY_PROPERTIES_VALUE} From {BLACKBOARD.ARBITRARY_PROPERTIES} Where {KEY_COL} = ?"; //$NON-NLS-1$

    /**
     * DISTINCT collapses the several state rows of one deferred item into a single row, so the
     * type query yields one handle per item and not one per stored state.
     */
    private static final String SELECT_ALL_DEFERRED_ITEMS_FOR_TYPE =
        "Select DISTINCT {ITEM_UUID}, {ITEM_TYPE_DBID} From {BLACKBOARD.DEFERRED_ITEMS} Where {ITEM_TYPE_DBID} = ?"; //$NON-NLS-1$
    /**
     * Column order matters: the with-current handle fetcher receives this result set with state
     * ids and the current flag requested.
     */
    private static final String SELECT_DEFERRED_ITEM_STATES =
        "Select {ITEM_UUID}, {KEY_UUID}, {ITEM_TYPE_DBID}, {IS_CURRENT} From {BLACKBOARD.DEFERRED_ITEMS} Where {ITEM_UUID} = ?"; //$NON-NLS-1$
    /**
     * Unlike the other value queries, this one also selects IS_CURRENT first, and its result goes
     * to DeferredItemFetcher rather than the plain item fetcher.
     */
    private static final String SELECT_DEFERRED_ITEM_BY_KEY_UUID = "Select {IS_CURRENT}, {VAL_ENCODING}, {ITEM_VALUE} From {BLACKBOARD.DEFERRED_ITEMS} Where {KEY_UUID} = ?"; //$NON-NLS-1$
    private static final String SELECT_DEFERRED_UNKNOWN_PROPERTIES_BY_KEY_UUID = "Select {VAL_ENCODING}, {UNKNOWN_PROPERTIES_VALUE} From {BLACKBOARD.DEFERRED_ITEMS} Where {KEY_UUID} = ?"; //$NON-NLS-1$

    private static final String SELECT_REPLACEMENT_ITEM_BY_ITEM_ID =
        "Select {REPLACEMENT_ITEM_UUID}, {REPLACEMENT_TYPE_DBID} from {BLACKBOARD.REPLACEMENT_ITEMS} where {ITEM_UUID} = ?"; //$NON-NLS-1$

    /**
     * The IS_ presence queries feed isPresent, which counts every returned row, so the selected
     * column only matters for producing one row per match.
     */
    private static final String IS_UNKNOWN_ITEM_PRESENT =
    "Select {ITEM_UUID} From {BLACKBOARD.UNKNOWN_ITEMS} Where {KEY_UUID} = ?"; //$NON-NLS-1$
    private static final String IS_UNKNOWN_PROPERTIES_PRESENT =
    "Select {KEY_UUID} From {BLACKBOARD.UNKNOWN_PROPERTIES} Where {KEY_UUID} = ?"; //$NON-NLS-1$
    /**
     * DISTINCT is needed here because isPresent demands exactly one row; without it an item with
     * two stored states would return two rows and be reported absent.
     */
    private static final String IS_DEFERRED_ITEM_PRESENT =
    "Select DISTINCT {ITEM_UUID} From {BLACKBOARD.DEFERRED_ITEMS} Where {ITEM_UUID} = ?"; //$NON-NLS-1$
    private static final String IS_DEFERRED_ITEM_STATE_PRESENT =
        "Select {ITEM_UUID} From {BLACKBOARD.DEFERRED_ITEMS} Where {ITEM_UUID} = ? AND {KEY_UUID} = ?"; //$NON-NLS-1$
    private static final String IS_DEFERRED_ITEM_CURRENT_PRESENT =
        "Select {ITEM_UUID} From {BLACKBOARD.DEFERRED_ITEMS} Where {ITEM_UUID} = ? AND {IS_CURRENT} = 1"; //$NON-NLS-1$
    private static final String IS_REPLACEMENT_ITEM_PRESENT =
        "Select {REPLACEMENT_ITEM_UUID} From {BLACKBOARD.REPLACEMENT_ITEMS} Where {ITEM_UUID} = ?"; //$NON-NLS-1$
    /**
     * Narrower than IS_REPLACEMENT_ITEM_PRESENT: it also matches the namespace URI and type name
     * of the dynamic handle.
     */
    private static final String IS_REPLACEMENT_ITEM_PRESENT2 =
        "Select {REPLACEMENT_ITEM_UUID} From {BLACKBOARD.REPLACEMENT_ITEMS} Where {ITEM_UUID} = ? AND {NS_URI} = ? AND {TYPE_NAME} = ?"; //$NON-NLS-1$

    private static final String IS_ARBITRARY_KEY_PRESENT =
    "Select {KEY_COL} From {BLACKBOARD.ARBITRARY_PROPERTIES} Where {KEY_COL} = ?"; //$NON-NLS-1$

    private static final String IS_DELETED_ITEM_PRESENT =
    "Select {ITEM_UUID} From {BLACKBOARD.DELETED_ITEMS} Where {ITEM_UUID} = ?"; //$NON-NLS-1$

    /**
     * Keeps the database provider and time service of the shared mediator dependencies but builds
     * a fresh RepositoryQueryRewriter from the blackboard schema, which is the rewriter handed to
     * the superclass.
     */
    private static MediatorDependencies getBlackboardMediatorDependencies(IComponentMetadataProviderManagerService cmpms) throws InternalRepositoryException {
        MediatorDependencies dependencies = cmpms.getMediatorDependencies();
        RepositoryQueryRewriter blackboardRewriter = new RepositoryQueryRewriter(BlackboardSchemaProvider.getSchema(cmpms));
        return new MediatorDependencies(dependencies.getDbProvider(), blackboardRewriter, dependencies.getTimeService());
    }

    public BlackboardMigrationMediatorService(IComponentMetadataProviderManagerService cmpms) throws InternalRepositoryException {
        super(getBlackboardMediatorDependencies(cmpms));
    }

    /**
     * Rejects a second copy of the same state: if a row already exists for the item's state id, a
     * TeamRepositoryException is thrown and nothing is queued; otherwise one UnknownItemInserter
     * is handed to the receiver.
     */
    public void storeUnknownItem(Connection conn, DynamicItem dynamicItem) throws TeamRepositoryException {
        if (isUnknownItemStatePresent(conn, dynamicItem.getStateId().getUuidValue())) {
            String pattern =
                Messages.getServerString(NLS_UNKNOWN_ITEM_STATE_PRESENT);
            String message =
                NLS.bind(pattern, dynamicItem.getStateId(), new Object[] {});
            throw new TeamRepositoryException(message);
        }
        IRowReceiver rowReceiver = getRowReciever(conn);
        IRow row = new UnknownItemInserter(dynamicItem);
        rowReceiver.receiveInsert(row);
    }

    /**
     * Order matters: first a state already stored for this item id and state id is rejected; then,
     * only when the new state is current and exactly one current row exists, that item is passed
     * to updateDeferredItemCurrentState; the insert is queued last. A non-current state never
     * triggers the update.
     */
    public void storeDeferredItem(Connection conn, Item item, boolean isCurrent, UnknownProperties unknownProperties) throws TeamRepositoryException {
        if (deferredItemStateExists(conn, item)) {
            String message = NLS.bind(Messages.getServerString(NLS_DEFERRED_ITEM_STATE_PRESENT), item, new Object[] {});
            throw new TeamRepositoryException(message);
        }
        if (isCurrent && isDeferredCurrentItemStatePresent(conn, item.getItemId().getUuidValue())) {
            updateDeferredItemCurrentState(conn, item.getItemId());
        }
        storeNewDeferredItem(conn, item, isCurrent, unknownProperties);
    }

    /**
     * Goes through receiveEarlyUpdate rather than receiveUpdate, using only the item id, so the
     * row is identified by item and not by state.
     */
    private void updateDeferredItemCurrentState(Connection conn, UUID itemId) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(conn);
        IRow row = new DeferredItemUpdater(itemId.getUuidValue());
        rowReceiver.receiveEarlyUpdate(row);    
    }

    /**
     * Performs no presence checks; callers using it directly must already know the state is not
     * stored, or storeDeferredItem should be used instead.
     */
    public void storeNewDeferredItem(Connection conn, Item item, boolean isCurrent, UnknownProperties unknownProperties) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(conn);
        IRow row = new DeferredItemInserter(item, isCurrent, unknownProperties);
        rowReceiver.receiveInsert(row);        
    }

    /**
     * No duplicate check is made, unlike the other store methods.
     */
    public void storeDeletedItem(Connection conn, IDynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(conn);
        IRow row = new DeletedItemInserter(dynamicItemHandle);
        rowReceiver.receiveInsert(row);        
    }

    /**
     * The duplicate check is by the dynamic item id alone, so a second replacement for the same id
     * is rejected even if it names a different target handle.
     */
    public void storeReplacement(Connection conn, DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException {
        if (isReplacementPresent(conn, dynamicItemHandle.getItemId().getUuidValue())) {
            String message = NLS.bind(Messages.getServerString(NLS_REPLACEMENT_ITEM_PRESENT), dynamicItemHandle, new Object[] {});
            throw new TeamRepositoryException(message);
        }
        storeNewReplacement(conn, dynamicItemHandle, itemHandle);
    }

    /**
     * The replacement's item type is converted to its database id here so the inserted row records
     * the target type alongside the handle; no presence check is made.
     */
    public void storeNewReplacement(Connection conn, DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(conn);
        int itemTypeDBId = ItemTypesToDBIDs.INSTANCE.getDBID(itemHandle.getItemType());
        IRow row = new ReplacementItemInserter(dynamicItemHandle, itemHandle, itemTypeDBId);
        rowReceiver.receiveInsert(row);        
    }

    /**
     * Answers whether the stored replacement for this dynamic item id, namespace URI and type name
     * points at the given handle's item id. Only the first matching row is examined; a null
     * replacement id or a different id yields false.
     */
    public boolean isReplacementItemPresent(Connection conn, DynamicItemHandle dynamicItemHandle, ItemHandle itemHandle) throws TeamRepositoryException {
        String query = IS_REPLACEMENT_ITEM_PRESENT2;
        query = getQueryRewriter().rewriteQuery(query);
        
        String[] parameters = new String[3];
        parameters[0] = dynamicItemHandle.getItemId().getUuidValue();
        parameters[1] = dynamicItemHandle.getNamespaceURI();
        parameters[2] = dynamicItemHandle.getTypeName();
        
        PreparedStatement ps = prepareQuery(conn, query, parameters);
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            // A null result set is treated as no match; the finally block still closes the
            // statement after this return.
            if (rs == null)
                return false;
            if (rs.next()) {
                String replacementItemId = rs.getString(1);
                return replacementItemId != null && replacementItemId.equals(itemHandle.getItemId().getUuidValue());                
            }    
            return false;

        } catch (Exception e) {
            String exceptionMessage = handleException(e, query, parameters);
            throw new InternalRepositoryException(exceptionMessage, e);
        } finally {
            closeResultSet(rs);
            closePreparedStatement(ps);
        }    
    }

    /**
     * Keyed by the handle's state id: properties already stored for that state cause a
     * TeamRepositoryException instead of an overwrite.
     */
    public void storeUnknownProperties(Connection conn, ItemHandle itemHandle, UnknownProperties unknownProperties) throws TeamRepositoryException {
        if (isUnknownPropertiesPresent(conn, itemHandle.getStateId().getUuidValue())) {
            String message = NLS.bind(Messages.getServerString(NLS_UNKNOWN_PROPERTIES_PRESENT), itemHandle, new Object[] {});
            throw new TeamRepositoryException(message);
        }
        IRowReceiver rowReceiver = getRowReciever(conn);
        IRow row = new UnknownPropertiesInserter(itemHandle, unknownProperties);
        rowReceiver.receiveInsert(row);
    }

    /**
     * Upsert by key: an existing key gets an ArbitraryPropertiesUpdater through receiveUpdate,
     * otherwise an inserter through receiveInsert; the presence test needs exactly one stored row
     * for the key.
     */
    public void storeArbitraryProperties(Connection conn, String key, ArbitraryProperties arbitraryProperties) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(conn);
        if (isArbitraryPropertiesPresent(conn, key)) {
            IRow row = new ArbitraryPropertiesUpdater(key, arbitraryProperties);
            rowReceiver.receiveUpdate(row);
        } else {
            IRow row = new ArbitraryPropertiesInserter(key, arbitraryProperties);
            rowReceiver.receiveInsert(row);
        }
    }

    /**
     * Always queues an insert with no presence check, so it relies on the caller knowing the key
     * is new.
     */
    public void storeNewArbitraryProperties(Connection conn, String key, ArbitraryProperties arbitraryProperties) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(conn);
        IRow row = new ArbitraryPropertiesInserter(key, arbitraryProperties);
        rowReceiver.receiveInsert(row);
    }

    /**
     * Uses one ReplacementItemRemover row with no key, passed to receiveDelete.
     */
    public void removeAllReplacementItems(Connection conn) throws TeamRepositoryException {
        IRowReceiver rowReceiver = getRowReciever(conn);
        IRow row = new ReplacementItemRemover();
        rowReceiver.receiveDelete(row, 0, false);    
    }

    /**
     * Reads the stored encoded unknown item for the given state key; returns null when
     * doReadObject yields nothing, otherwise casts the decoded object to DynamicItem.
     */
    public DynamicItem fetchUnknownItem(Connection conn, UUID key) throws TeamRepositoryException {
        String query = SELECT_UNKNOWN_ITEM_BY_ITEM_UUID;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = key.getUuidValue();

        Object object = doReadObject(conn, query, parameters);
        if (object != null) {
            return (DynamicItem) object;
        }
        return null;
    }

    /**
     * Same read path as fetchUnknownItem, against the unknown properties table keyed by state id,
     * cast to UnknownProperties.
     */
    public UnknownProperties fetchUnknownProperties(Connection conn, UUID key) throws TeamRepositoryException {
        String query = SELECT_UNKNOWN_PROPERTIES_BY_KEY_UUID;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = key.getUuidValue();

        Object object = doReadObject(conn, query, parameters);
        if (object != null) {
            return (UnknownProperties) object;
        }
        return null;
    }

    /**
     * The key is bound as a plain string, and the decoded object is cast to the concrete
     * ArbitraryProperties type before being returned as the interface.
     */
    public IArbitraryProperties fetchArbitraryProperties(Connection conn, String key) throws TeamRepositoryException {
        String query = SELECT_ARBITRARY_PROPERTIES_BY_KEY;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = key;

        Object object = doReadObject(conn, query, parameters);
        if (object != null) {
            return (ArbitraryProperties) object;
        }
        return null;
    }

    /**
     * Converts the item type to its database id so the deferred rows can be filtered on
     * ITEM_TYPE_DBID.
     */
    public List<IItemHandle> fetchDeferredItemsForType(Connection conn, ItemType itemType) throws TeamRepositoryException {
        int dbid = ItemTypesToDBIDs.INSTANCE.getDBID(itemType);
        return doFetchDeferredItemsForType(conn, dbid);
    }

    /**
     * The id is boxed into an Integer array because this query binds a number rather than a UUID
     * string; handles come back without state ids.
     */
    private List<IItemHandle> doFetchDeferredItemsForType(Connection conn, int dbid) throws TeamRepositoryException {
        String query = SELECT_ALL_DEFERRED_ITEMS_FOR_TYPE;
        query = getQueryRewriter().rewriteQuery(query);
        Integer[] parameters = new Integer[1];
        parameters[0] = new Integer(dbid);
        return doReadItemHandles(conn, query, parameters, false);
    }

    /**
     * Returns one handle per stored state of the item, with state id and current flag, because
     * both flags passed to doReadItemHandles are true.
     */
    public List<IItemHandle> fetchDeferredItemStates(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException {
        String query = SELECT_DEFERRED_ITEM_STATES;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = itemHandle.getItemId().getUuidValue();
        return doReadItemHandles(conn, query, parameters, true, true);
    }

    /**
     * Looks up by the handle's state id only; the item id is not used.
     */
    public ExportedItem fetchDeferredItemState(Connection conn, ItemHandle itemHandle) throws TeamRepositoryException {
        UUID stateId = itemHandle.getStateId();
        return doFetchDeferredItemByKey(conn, stateId.getUuidValue());
    }

    private ExportedItem doFetchDeferredItemByKey(Connection conn, String rawKeyId) throws InternalRepositoryException {
        String query = SELECT_DEFERRED_ITEM_BY_KEY_UUID;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = rawKeyId;
        Object object = doReadExportedItem(conn, query, parameters);
        if (object != null) {
            return (ExportedItem) object;
        }
        return null;    
    }

    /**
     * Reads the unknown properties column of the deferred items row for the handle's state id, so
     * these are the properties stored alongside a deferred state, not those in the separate
     * unknown properties table.
     */
    public UnknownProperties fetchDeferredUnknownProperties(Connection conn, IItemHandle itemHandle) throws TeamRepositoryException {
        UUID stateId = itemHandle.getStateId();
        return fetchDeferredUnknownPropertiesByKey(conn, stateId.getUuidValue());
    }

    private UnknownProperties fetchDeferredUnknownPropertiesByKey(Connection conn, String rawKeyId) throws InternalRepositoryException {
        String query = SELECT_DEFERRED_UNKNOWN_PROPERTIES_BY_KEY_UUID;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = rawKeyId;
        Object object = doReadObject(conn, query, parameters);
        if (object != null) {
            return (UnknownProperties) object;
        }
        return null;    
    }

    /**
     * Returns null when no replacement is stored for the dynamic item id.
     */
    public ItemHandle fetchReplacement(Connection conn, DynamicItemHandle dynamicItemHandle) throws TeamRepositoryException {
        UUID dynamicItemId = dynamicItemHandle.getItemId();
        return doFetchReplacement(conn, dynamicItemId.getUuidValue());
    }

    /**
     * Zero rows gives null, one row gives that handle, and two or more rows raise
     * InternalRepositoryException with the dynamic id in the message. The handles carry no state
     * id since includeStateId is false.
     */
    private ItemHandle doFetchReplacement(Connection conn, String dynamicItemId) throws TeamRepositoryException {
        String query = SELECT_REPLACEMENT_ITEM_BY_ITEM_ID;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = dynamicItemId;

        List<IItemHandle> itemHandles = doReadItemHandles(conn, query, parameters, false);
        if (itemHandles == null || itemHandles.size() == 0) {
            return null;
        } else if (itemHandles.size() > 1) {
            String message = NLS.bind(Messages.getServerString(NLS_MORE_THAN_ONE_REPLACEMENT_FOUND), dynamicItemId, new Object[] {});
            throw new InternalRepositoryException(message);            
        }
        return (ItemHandle) itemHandles.get(0);
    }

    /**
     * Shared read path for the queries that select an encoding column followed by a value column;
     * failures of execution or decoding are wrapped in InternalRepositoryException with the query
     * text and parameters.
     */
    private Object doReadObject(Connection conn, String query, Object[] parameters) throws InternalRepositoryException {
        PreparedStatement ps = prepareQuery(conn, query, parameters);
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            return doFetchObject(conn, rs);
        } catch (Exception e) {
            String message = handleException(e, query, parameters);
            throw new InternalRepositoryException(message, e);
        } finally {
            closeResultSet(rs);
            closePreparedStatement(ps);
        }    
    }

    /**
     * The fetcher is built on the inherited eObjectMarshaller and consumes the result set on
     * execute; getEncodedObject is then read. The connection argument is not used.
     */
    private Object doFetchObject(Connection conn, ResultSet resultSet) throws InternalRepositoryException {
        BlackboardItemFetcher itemFetcher = new BlackboardItemFetcher(eObjectMarshaller, resultSet);
        itemFetcher.execute();
        return itemFetcher.getEncodedObject();
    }

    private ExportedItem doReadExportedItem(Connection conn, String query, Object[] parameters) throws InternalRepositoryException {
        PreparedStatement ps = prepareQuery(conn, query, parameters);
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            return doFetchExportedItem(conn, rs);
        } catch (Exception e) {
            String message = handleException(e, query, parameters);
            throw new InternalRepositoryException(message, e);
        } finally {
            closeResultSet(rs);
            closePreparedStatement(ps);
        }    
    }

    /**
     * DeferredItemFetcher is used in place of the plain fetcher because this result set also
     * carries the IS_CURRENT column, and the result is cast to ExportedItem.
     */
    private ExportedItem doFetchExportedItem(Connection conn, ResultSet resultSet) throws InternalRepositoryException {
        BlackboardItemFetcher itemFetcher = new DeferredItemFetcher(eObjectMarshaller, resultSet);
        itemFetcher.execute();
        return (ExportedItem)itemFetcher.getEncodedObject();
    }

    /**
     * Builds the diagnostic text: the localized error message, a newline, the SQL, then one line
     * per parameter. For example, a one-parameter lookup ends with "SQL Statement = <rewritten
     * query>" followed by "  parameter[0] = <uuid>". Parameters are appended with their string
     * form, so a null one prints as null.
     */
    private String handleException(Exception e, String query, Object[] parameters) {
        StringBuilder sb = new StringBuilder();
        sb.append(Messages.getServerString(NLS_ERROR_FETCHING_ITEM_VALUES));
        sb.append("\n"); //$NON-NLS-1$
        sb.append("SQL Statement = "); //$NON-NLS-1$
        sb.append(query);
        for (int i = 0; i < parameters.length; i++) {
            Object object = parameters[i];
            sb.append("\n  parameter["); //$NON-NLS-1$
            sb.append(i);
            sb.append("] = "); //$NON-NLS-1$
            sb.append(object);
        }
        return sb.toString();
    }

    /**
     * Convenience overload that leaves out the current flag.
     */
    private List<IItemHandle> doReadItemHandles(Connection conn, String query, Object[] parameters, boolean includeStateId)  throws InternalRepositoryException {
        return doReadItemHandles(conn, query, parameters, includeStateId, false);
    }

    /**
     * includeCurrent chooses the with-current fetcher, which the deferred state query needs;
     * includeStateId is passed through to whichever fetcher is chosen.
     */
    private List<IItemHandle> doReadItemHandles(Connection conn, String query, Object[] parameters, boolean includeStateId, boolean includeCurrent)  throws InternalRepositoryException {
        PreparedStatement ps = prepareQuery(conn, query, parameters);
        ResultSet rs = null;
        try {
            rs = ps.executeQuery();
            if (includeCurrent) {
                return doFetchItemHandlesWithCurrent(conn, rs, includeStateId);
            } else {
                return doFetchItemHandles(conn, rs, includeStateId);
            }
        } catch (Exception e) {
            String message = handleException(e, query, parameters);
            throw new InternalRepositoryException(message, e);
        } finally {
            closeResultSet(rs);
            closePreparedStatement(ps);
        }
    }

    private List<IItemHandle> doFetchItemHandles(Connection conn, ResultSet resultSet, boolean includeStateId) throws InternalRepositoryException {
        BlackboardItemHandleFetcher itemFetcher = new BlackboardItemHandleFetcher(resultSet, includeStateId);
        itemFetcher.execute();
        return itemFetcher.getItemHandles();
    }

    private List<IItemHandle> doFetchItemHandlesWithCurrent(Connection conn, ResultSet resultSet, boolean includeStateId) throws InternalRepositoryException {
        BlackboardItemHandleWithCurrentFetcher itemFetcher = new BlackboardItemHandleWithCurrentFetcher(resultSet, includeStateId);
        itemFetcher.execute();
        return itemFetcher.getItemHandles();
    }

    /**
     * Although the argument is a state id, it is bound to the KEY_UUID column of the unknown items
     * table.
     */
    private boolean isUnknownItemStatePresent(Connection conn, String stateId) throws InternalRepositoryException {
        String query = IS_UNKNOWN_ITEM_PRESENT;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = stateId;
        return isPresent(conn, query, parameters);
    }

    /**
     * Matches on item id alone, so any stored state of the item counts; DISTINCT in the query
     * keeps several states from becoming several rows.
     */
    public boolean deferredItemExists(Connection conn, ItemHandle itemHandle) throws InternalRepositoryException {
        String query = IS_DEFERRED_ITEM_PRESENT;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = itemHandle.getItemId().getUuidValue();
        return isPresent(conn, query, parameters);
    }

    /**
     * Requires both item id and state id to match, which is how storeDeferredItem detects an exact
     * duplicate state.
     */
    public boolean deferredItemStateExists(Connection conn, ItemHandle itemHandle) throws InternalRepositoryException {
        String query = IS_DEFERRED_ITEM_STATE_PRESENT;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[2];
        parameters[0] = itemHandle.getItemId().getUuidValue();
        parameters[1] = itemHandle.getStateId().getUuidValue();
        return isPresent(conn, query, parameters);
    }

    /**
     * Looks only for rows flagged current; if two current rows were stored for one item this
     * returns false, since isPresent requires exactly one.
     */
    private boolean isDeferredCurrentItemStatePresent(Connection conn, String itemId) throws InternalRepositoryException {
        String query = IS_DEFERRED_ITEM_CURRENT_PRESENT;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = itemId;
        return isPresent(conn, query, parameters);
    }

    /**
     * Takes the raw item id string, not a handle, and checks the deleted items table.
     */
    public boolean isItemDeleted(Connection connection, String itemId) throws TeamRepositoryException {
        String query = getQueryRewriter().rewriteQuery(IS_DELETED_ITEM_PRESENT);
        String[] parameters = new String[1];
        parameters[0] = itemId;
        return isPresent(connection, query, parameters);
    }

    /**
     * Matches on the dynamic item id only, ignoring namespace URI and type name.
     */
    private boolean isReplacementPresent(Connection conn, String itemId) throws InternalRepositoryException {
        String query = IS_REPLACEMENT_ITEM_PRESENT;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = itemId;
        return isPresent(conn, query, parameters);
    }

    private boolean isUnknownPropertiesPresent(Connection conn, String stateId) throws InternalRepositoryException {
        String query = IS_UNKNOWN_PROPERTIES_PRESENT;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = stateId;
        return isPresent(conn, query, parameters);
    }

    /**
     * Used by storeArbitraryProperties to choose between update and insert.
     */
    private boolean isArbitraryPropertiesPresent(Connection conn, String key) throws InternalRepositoryException {
        String query = IS_ARBITRARY_KEY_PRESENT;
        query = getQueryRewriter().rewriteQuery(query);
        String[] parameters = new String[1];
        parameters[0] = key;

        return isPresent(conn, query, parameters);
    }

    /**
     * Runs the query and reports whether it returned exactly one row.
     */
    private boolean isPresent(Connection conn, String query, Object[] parameters) throws InternalRepositoryException {
        PreparedStatement ps = prepareQuery(conn, query, parameters);
        ResultSet rs = null;
        // Counting walks the whole result set instead of stopping at the first row, so a second
        // row can be told apart from one; a null result set leaves the count at zero.
        int numberOfRows = 0;
        try {
            rs = ps.executeQuery();
            if (rs != null) {
                while (rs.next()) {
                    ++numberOfRows;
                }
            }
        } catch (Exception e) {
            String exceptionMessage = handleException(e, query, parameters);
            throw new InternalRepositoryException(exceptionMessage, e);
        } finally {
            closeResultSet(rs);
            closePreparedStatement(ps);
        }

        // The count is tested only after the finally block has closed the result set and
        // statement, so a true or false answer never leaves them open.
        if (numberOfRows == 1)
            return true;
        return false;
    }
}
