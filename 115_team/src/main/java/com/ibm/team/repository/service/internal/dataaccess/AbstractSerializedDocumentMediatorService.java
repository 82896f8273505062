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
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.dataaccess.delete.AbstractBackgroundDeleter;
import com.ibm.team.repository.service.internal.dataaccess.delete.DocumentStatesCleanup;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * This is an abstraction of all services that store their items as a serialized value in a BLOB style column
 * of the item states table.
 * 
 * Insertion of the current row and of the state rows is left for the concrete implementations.
 */
public abstract class AbstractSerializedDocumentMediatorService extends BaseMediatorService {
    
    static final String ERROR_FETCHING_VALUES_MSG = Messages.getServerString("DocumentMediatorService.errorFetchingItemValues"); //$NON-NLS-1$
    static final String UNABLE_TO_READ_ITEM_VLAUE_MSG = Messages.getServerString("DocumentMediatorService.unableToReadValueColumn"); //$NON-NLS-1$
    static final String UNABLE_TO_CREATE_DECOMPRESSOR_MSG = Messages.getServerString("DocumentMediatorService.unableToCreateDecompressorStream"); //$NON-NLS-1$
    static final String UNABLE_TO_READ_VALUE_ENCODING_MSG = Messages.getServerString("DocumentMediatorService.unableToReadValueEncoding"); //$NON-NLS-1$
    static final String UNKNOWN_VALUE_ENCODING_MSG = Messages.getServerString("DocumentMediatorService.unknowValueEncoding"); //$NON-NLS-1$
    /**
     * PARMS and CLOSE_AND_EQ produce lines such as "\n  parameter[0] = value" in error messages.
     */
    static final String PARMS = "\n  parameter["; //$NON-NLS-1$
    static final String CLOSE_AND_EQ = "] = "; //$NON-NLS-1$
    static final String UNABLE_TO_DEMARSHALL_ITEM_MSG = Messages.getServerString("DocumentMediatorService.unableToDemarshall"); //$NON-NLS-1$
    static final String UNABLE_TO_READ_AUDITABLE_MSG = Messages.getServerString("DocumentMediatorService.UnableToReadCurrent"); //$NON-NLS-1$

    static final String ERROR_FETCHING_ITEM_MSG = Messages.getServerString("DocumentMediatorService.errorFetchingStates"); //$NON-NLS-1$
    private static final Log deletionLogger = LogFactory.getLog("deletionLogger"); //$NON-NLS-1$
    
    protected AbstractSerializedDocumentMediatorService(MediatorDependencies dependencies, EClass itemType) {
        super(dependencies, itemType);
    }

    
    /**
     * Fetch the item that has a particular "keyId".
     * The expectation is that there is only one.
     * The particular keyId is up to the implementing service.
     * 
     * @param conn
     * @param rawKeyId - the UUID value for the keyId used by the service in the table which holds unique keys for querying.
     * @param orderedConfig
     * @return The requested item or <code>null</code> if no such item is found.
     * @throws InternalRepositoryException
     */
    protected Item fetchByKeyId(Connection conn, String rawKeyId, String[] orderedConfig)
    throws InternalRepositoryException
    {
        // The join keeps only states whose item has a row in ITEM_TYPES.
        String stmtString = getQueryRewriter().rewriteQuery(
            "Select {S.VAL_ENCODING}, {S.ITEM_VALUE} From {REPOSITORY.ITEM_STATES S} Join {REPOSITORY.ITEM_TYPES T} on {T.ITEM_UUID} = {S.ITEM_UUID} Where {S.KEY_UUID} = ?"); //$NON-NLS-1$
        
        String[] params = new String[]{rawKeyId};
        List<Item> result = doReadItemValues(conn, stmtString, params, orderedConfig, false);
        
        // The system property is read on every empty lookup. Boolean.getBoolean is true only when
        // the property is "true", ignoring case. The retry changes only the first character. For
        // example, "_abc" is looked up again as "-abc".
        if (result.isEmpty()) {
        	// In deferred item inserts mode, retry with the first character of the key id replaced by '-'
        	boolean deferredItemInsertsMode = Boolean.getBoolean("com.ibm.team.repository.service.internal.deferredItemInsertsMode");
        	if (!deferredItemInsertsMode) {
        		return null;
        	}
        	char firstChar = '-';
        	String oneTimeOlderKeyId = firstChar + rawKeyId.substring(1); 
        	params = new String[]{oneTimeOlderKeyId};
        	result = doReadItemValues(conn, stmtString, params, orderedConfig, false);
        	if (result.isEmpty()) {
        		return null;
        	}
        }
        // When several rows share the key, only the first row returned is used.
        return result.get(0);
    }

    protected List<Item> doReadItemValues(Connection conn,
            String stmtString, Object[] params,
            String[] orderedConfig,
            boolean isThisTheCurrentState) throws InternalRepositoryException {
        // orderedConfig is not used.
        return doReadItemValues(conn, stmtString, params, isThisTheCurrentState);
    }
    
    /**
     * Fetch versions of items whose id matches the parameters of the query.
     * 
     * @param conn
     * @param stmtString - produces a list of the keyId/stateId column values for the table
     * @param params - the parms for the query.  May not be <code>null</code>.
     * @param readingCurrent
     * @return a list of items (which may be empty.)
     * @throws InternalRepositoryException
     */
    protected List<Item> doReadItemValues(Connection conn, String stmtString, Object[] params, 
            boolean readingCurrent) throws InternalRepositoryException
    {
        // prepareQuery runs outside the try, so a failure there leaves nothing to close. Any
        // failure inside the try, including a demarshalling error, is rethrown with the statement
        // and every parameter appended. Because of that, params must not be null. The result set
        // is closed before the statement.
        PreparedStatement stmt = prepareQuery(conn, stmtString, params);
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            return doFetchItemValues(rs, readingCurrent);
        }
        catch (Exception e) {
            StringBuilder info = new StringBuilder();
            info.append(ERROR_FETCHING_VALUES_MSG);
            info.append("\n  statement = ").append(stmtString); //$NON-NLS-1$
            for (int ix = 0; ix < params.length; ++ix) {
                Object param = params[ix];
                info.append(PARMS).append(ix).append(CLOSE_AND_EQ).append(param);
            }
            throw new InternalRepositoryException(info.toString(), e);
        }
        finally {
            closeResultSet(rs);
            closePreparedStatement(stmt);
        }
    }
    
    /**
     * Process a result set to produce a list of items.
     * Each row has to be processed to demarshal the encoded value as an item.
     * It is expected that the SQL statement used to generate this result set returns a list as follows: 
     * 	int STATES.VAL_ENCODING_COLUMN
     * 	BinaryStream STATES.ITEM_VALUE_COLUMN
     *  UUID ITEM_STATES.CURRENT_STATE_ID - optional
     * 
     * @param rs
     * @param getCurrentAuditableState
     * @return
     * @throws InternalRepositoryException
     */
    protected static List<Item> doFetchItemValues(ResultSet rs, final boolean getCurrentAuditableState) throws InternalRepositoryException {
        // One shared marshaller serves every row.
        final EObjectMarshaller marshaller = (EObjectMarshaller) eObjectMarshaller;
        final List<Item> list = new ArrayList<Item>();
        FetchRows fetcher = new FetchRows(rs) {
            @Override
            protected void processRow() throws InternalRepositoryException {
                int encoding = -1;
                InputStream inputStream = null;
                InputStream rawStream = null;
                
                try {
                    encoding = getInt(1);
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapInternalException(UNABLE_TO_READ_VALUE_ENCODING_MSG, e);
                	
                }
                try {
                    rawStream = getBinaryStream(2);
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapInternalException(UNABLE_TO_READ_ITEM_VLAUE_MSG, e);
                }
                // Column 1 selects the decoding. 1 means the bytes are read as stored, and 2 means
                // gzip with an 8192-byte buffer. Any other value fails the whole fetch. The
                // GZIPInputStream constructor reads the gzip header, so a corrupt header fails
                // here rather than during demarshalling.
                if (encoding == 1) {
                    inputStream = rawStream;
                }
                else if (encoding == 2) {
                    try {
                    	int bufferSize = 8192;
                    	inputStream = new GZIPInputStream(rawStream, bufferSize);
						
					} catch (IOException e) {
						throw new InternalRepositoryException(UNABLE_TO_CREATE_DECOMPRESSOR_MSG, e); 
					}
                }
                else {
                	throw new InternalRepositoryException(NLS.bind(UNKNOWN_VALUE_ENCODING_MSG, Integer.valueOf(encoding), new Object[0]));
                }
                
                Object o = null;
                try {
                    o = marshaller.demarshalInputStreamToObject(inputStream, UTF8);
                }
                catch(MarshallingException ex) {
                	throw new InternalRepositoryException(NLS.bind(UNABLE_TO_DEMARSHALL_ITEM_MSG, Integer.valueOf(encoding), new Object[0]), ex);
                }
                Item item = (Item) o;
                EObject eObject = (EObject)item.getAdapter(EObject.class);
                // Demarshalled items leave unset features unset. Filling in defaults means callers
                // see explicit values, and non-persistent features are left untouched.
                fillInDefaultValues(eObject);
                
                // Column 3 is read only in this mode, so queries for this mode must select the
                // current state id third. The adapter gets 1 when this row's state id equals the
                // current state id and 0 otherwise.
                if (getCurrentAuditableState) {
                    boolean isCurrentState;
                    final String rawCurrentState;
                    try {
                        rawCurrentState = getString(3);
                    } catch (SQLException e) {
                        throw TeamRepositoryExceptionHelper.wrapInternalException(UNABLE_TO_READ_AUDITABLE_MSG, e);
                    }
                    UUID currentStateId = UUID.valueOf(rawCurrentState);
                    isCurrentState = item.getStateId().equals(currentStateId);
                    Auditable auditable = (Auditable) item;
                    AuditableStateAdapterFactory.addAuditableStateAdapter(auditable, isCurrentState ? 1 : 0);
                }
                
                // Items keep the result-set order.
                list.add(item);
            }
            
            @SuppressWarnings("unchecked")
            private void fillInDefaultValues(EObject eObject) {
                // set every unset persistent feature to its default value (empty list for many-valued features)
                EClass eClass  = eObject.eClass();
                for(EStructuralFeature eStructuralFeature : eClass.getEAllStructuralFeatures()) {
                	if (!eObject.eIsSet(eStructuralFeature)) {
                		if (!ItemUtil.isPersistent(eClass, eStructuralFeature)) {
                			continue;
                		}
                			
                		if (eStructuralFeature.isMany()){
                			eObject.eSet(eStructuralFeature, Collections.EMPTY_LIST); }
                		else
                			eObject.eSet(eStructuralFeature,eStructuralFeature.getDefaultValue());
                	}
                }
            }
        };
        
        fetcher.execute();
        return list;
    }



    /**
     * Fetch the current state of an Item.
     * 
     * @param conn
     * @param itemId
     * @param requestedConfiguration
     * @return The state of the item or <code>null</code> if the itemId was not found.
     * @throws InternalRepositoryException
     */
    @Override
    public Item fetchCurrent(Connection conn, UUID itemId, String[] requestedConfiguration)
            throws InternalRepositoryException {
        
        // By default JPI properties are read.
        return fetchCurrent(conn, itemId, requestedConfiguration, true);
    }
    
    /**
     * fetch a state of an Item.
     * It is expected that the request is for a single attribute.
     * The configuration information is ignored because there is only one value requested.
     * 
     * @param conn
     * @param aStateHandle
     * @param orderedConfig
     * @return The state of the item or <code>null</code> if the itemId was not found.
     * @throws InternalRepositoryException
     */
    @Override
    public Item fetchState(Connection conn, IItemHandle aStateHandle, String[] orderedConfig)
            throws InternalRepositoryException {
        
        // By default JPI properties are read.
        return fetchState(conn, aStateHandle, orderedConfig, true);
    }

    /**
     * fetch a state of an Item.
     * It is expected that the request is for a single attribute.
     * The configuration information is ignored because there is only one value requested.
     * 
     * @param conn
     * @param aStateHandle
     * @param orderedConfig
     * @param readJPIProperties
     * @return The state of the item or <code>null</code> if the itemId was not found.
     * @throws InternalRepositoryException
     */
    @Override
    public Item fetchState(Connection conn, IItemHandle aStateHandle, String[] orderedConfig, boolean readJPIProperties)
        throws InternalRepositoryException {
        
        // Simple items have no separate states, so a state fetch is refused. Otherwise the state
        // id is the key looked up.
        validateFetchStateIsSupported();
        
        Item result = fetchByKeyId(conn, aStateHandle.getStateId().getUuidValue(), orderedConfig);
        if (result == null) {
            return null;
        }
        // JPI rewriting happens only when a state was found.
        if (readJPIProperties) {
            rewriteItem(result, getJPIMappingService());
        }
		
        return result;
    }

    protected void validateFetchStateIsSupported() throws InternalRepositoryException {
		if (isSimpleItem) {
		    throw new InternalRepositoryException(new UnsupportedOperationException());
		}
	}
    
    
    /**
     * Save a brand new state of an item. This method is usually called when an
     * item type is first created.
     *
     * @param conn
     * @param anItem
     * @throws TeamRepositoryException
     */
    @Override
    public void saveNew(Connection conn, Item anItem) throws TeamRepositoryException
    {
        // Rows are queued in this order: item type row, then the current row for non-versionable
        // items only, then the state row.
        IRowReceiver rr = getRowReciever(conn);
        int itemTypeDbId = getItemTypeDbIdInt(conn);

        // When we insert the first item, we will also create the item type
        // record.
        addItemTypeRowInsertionToRowReceiver(rr, anItem, itemTypeDbId);
        if (!isVersionable) {
            // Do Not use this for versionable Items.
            // It is handled by the state create call
            addCurrentRowInsertionToRowReceiver(rr, anItem);
        }
        addStateRowInsertionToRowReceiver(rr, anItem, itemTypeDbId);
    }
    

    /**
     * Save brand new state(s) to an item. The logic in this call is more
     * complicated than the other saveNew call because it must handle the
     * possibility that the item type record for the item types does not exist,
     * and therefore must be created.
     * <p>
     * It is expected that <code>statesOfNewItem</code> is actually an item type
     * state list. For simple items it must contain exactly one item.
     *
     * @param conn
     * @param statesOfNewItem
     * @throws TeamRepositoryException
     */
    @Override
    public void saveNew(Connection conn, List<Item> statesOfNewItem) throws TeamRepositoryException {
        // Simple items take exactly one state, and other types take any count. Each state must
        // carry this service's item type before its state row is queued.
        int size = statesOfNewItem.size();
        if (isSimpleItem) {
            if (size != 1) {
                throw new InternalRepositoryException
                ( NLS.bind( "Must pass in exactly 1 new {0} state, not {1}", itemType.getName(), new Object[] { Integer.valueOf(size) } ) ); //$NON-NLS-1$            
            }
        }
        IRowReceiver rr = getRowReciever(conn);
        Item anItem = null;
        int itemTypeDbId = getItemTypeDbIdInt(conn);
        for (int i = 0; i < size; ++i) {
            anItem = statesOfNewItem.get(i);
            IItemType anItemType = anItem.getItemType();
            if (!itemType.equals(anItemType)) {
                throw new InternalRepositoryException
                 ( NLS.bind("Item type of \"{2}\" was wrong.  The expected type was \"{0}\" but the actual type was \"{1}\".", itemType, new Object[] { anItemType, anItem })); //$NON-NLS-1$
            }
            addStateRowInsertionToRowReceiver( rr, anItem, itemTypeDbId );
        }
        // The item type row and the current row are built from the last state in the list.
        addItemTypeRowInsertionToRowReceiver(rr, anItem, itemTypeDbId);
        if (!isVersionable) {
            // Do Not use this for versionable Items.
            // It is handled by the state create call
            addCurrentRowInsertionToRowReceiver(rr, anItem);
        }
    }


    
    
    protected void addItemTypeRowInsertionToRowReceiver(IRowReceiver rr, Item anItem, int namespaceId)
        throws TeamRepositoryException {
        // Callers pass the item type db id as namespaceId.
        IRow row = new InsertItemTypeRow(anItem, namespaceId);
        rr.receiveInsert(row);
    }
    

    /**
     * Make a row to write the current_state_id value for an item. Only used
     * for non-versionable items; for versionable items it is handled by the
     * state create call.
     * 
     * @param rr
     * @param anItem
     */
    protected abstract void addCurrentRowInsertionToRowReceiver(IRowReceiver rr, Item anItem) throws TeamRepositoryException;

    protected abstract void addStateRowInsertionToRowReceiver(IRowReceiver rr, Item anItem, int namespaceId)
            throws TeamRepositoryException;

    @Override
    public void saveItemStateOnly(Connection conn, com.ibm.team.repository.common.model.Auditable state) throws TeamRepositoryException {
        addStateRowInsertionToRowReceiver(getRowReciever(conn), state, getItemTypeDbIdInt(conn));
    }

    
    /**
     * One LOB row is queued per state, keyed by that state's id. The item type id is looked up
     * again for each state.
     */
    protected void updateAuditableStates( Connection conn, boolean useGZIP, Item... newStates )
    throws TeamRepositoryException 
    {
        IRowReceiver rr = getRowReciever(conn);
        // Create insert rows for the value column
        // NOTE: for non-versioned items the keyId column is same as state column.  It works out either way
        for (int i = 0; i < newStates.length; ++i) {
            Auditable auditable = (Auditable) newStates[i];
            IRow row = new InsertLOBRow( auditable, auditable.getStateId(), getItemTypeDbIdInt(conn), useGZIP );
            rr.receiveInsert(row);
        }
    }

    
    
    /**
     * Fetch the current states of several items.
     * 
     * @param conn
     * @param itemIds
     * @param orderedConfig
     * @return
     * @throws InternalRepositoryException
     */
    @Override
    public Item[] fetchMultipleCurrents(Connection conn, UUID[] itemIds, String[] orderedConfig)
            throws InternalRepositoryException {
        
        return fetchMultipleCurrents(conn, itemIds, orderedConfig, true);
    }

    /**
     * Fetch the current states of several items.
     * 
     * @param conn
     * @param itemIds
     * @param orderedConfig
     * @param readJPIProperties
     * @return
     * @throws InternalRepositoryException
     */
    public Item[] fetchMultipleCurrents(Connection conn, UUID[] itemIds, String[] orderedConfig, boolean readJPIProperties)
            throws InternalRepositoryException {

        // An empty request returns at once, without running a query that has an empty IN list.
        if (itemIds.length == 0) {
            return new Item[0];
        }
        
        // The subclass maps item ids to the key ids stored in KEY_UUID.
        String[] gaps = computeStateIdsForMultiFetch(conn, itemIds);

        // Only states of non-simple items are treated as immutable, and only those may be read
        // dirty.
        final boolean fetchingOnlyImmutableStates = !isSimpleItem;
        
        // The prefix ends with "IN ". The blocked executor supplies the parameter lists after it.
        String stmtString = getQueryRewriter().rewriteQuery(
            "Select {S.VAL_ENCODING}, {S.ITEM_VALUE} From {REPOSITORY.ITEM_STATES S} Join {REPOSITORY.ITEM_TYPES T} on {T.ITEM_UUID} = {S.ITEM_UUID} Where {S.KEY_UUID} IN "); //$NON-NLS-1$
        
        List<Item> result = doReadItemValuesByBlocks(getDependencies(),
                conn, stmtString, gaps, orderedConfig, fetchingOnlyImmutableStates );

        if (readJPIProperties) {
            for (Item item : result) {
                rewriteItem(item, getJPIMappingService());
            }
        }
        // Length and order follow the rows returned, not the order of itemIds.
        return result.toArray(new Item[result.size()]);
    }

    protected abstract String[] computeStateIdsForMultiFetch(Connection conn, UUID[] itemIds) throws InternalRepositoryException;
    
    
    protected static List<Item> doReadItemValuesByBlocks(MediatorDependencies dependencies, 
            Connection conn, String queryPrefix, Object[] params, String[] orderedConfig, boolean fetchingOnlyImmutableStates)
        throws InternalRepositoryException
    {
        // orderedConfig is dropped here, and no suffix follows the blocked IN lists.
        List<Item> result = doReadItemValuesByBlocks(dependencies, conn, queryPrefix, params, "", fetchingOnlyImmutableStates); //$NON-NLS-1$
        return result;
    }

    
    /**
     * 
     * @param dependencies - provides the DbProvider
     * @param conn
     * @param queryPrefix - the part of the select statement before the query parms that need to be blocked
     * @param params - an Object array which defines the list of query parameters to be blocked on
     * @param querySuffix - anything at the end of the query.  May be an ""
     * @param fetchingOnlyImmutableStates - if <code>true</code> a dirty read is used when the database allows it.
     * @return
     * @throws InternalRepositoryException
     */
    protected static List<Item> doReadItemValuesByBlocks(
            MediatorDependencies dependencies, Connection conn,
            String queryPrefix, Object[] params, String querySuffix, boolean fetchingOnlyImmutableStates)
        throws InternalRepositoryException {
        
        // A dirty read needs three things: the caller asks for it, the provider allows it, and
        // startDirtyRead reports success. endDirtyRead is called only in that last case, and it
        // runs even when the fetch fails.
        boolean dirtyRead = fetchingOnlyImmutableStates;
        
        List<Item> items = null;
        
        dirtyRead = dirtyRead && canEnterDirtyReadMode(dependencies.getDbProvider(), conn);
        
        try {
            if(dirtyRead){
                dirtyRead = startDirtyRead(dependencies.getDbProvider(), conn);
            }
            ResultSet rs = QueryByBlocksFactory.exec(conn, queryPrefix, null, params, querySuffix);
            try {
                items = doFetchItemValues(rs,false);
                // The result set is closed and cleared on success, so the finally block does not
                // close it again. On failure the finally block closes it.
                rs.close();
                rs = null;
            }
            catch (Exception e) {
                StringBuilder info = new StringBuilder();
                info.append(ERROR_FETCHING_VALUES_MSG).append("\n  statement = ").append(queryPrefix); //$NON-NLS-1$
                info.append("\n  statement suffix =").append(querySuffix); //$NON-NLS-1$
                // Every blocked parameter is listed, so the message grows with the number of ids.
                for (int ix = 0, iz = params.length; ix < iz; ++ix) {
                    Object param = params[ix]; 
                    info.append(PARMS).append(ix).append(CLOSE_AND_EQ).append(param);
                }
                throw new InternalRepositoryException(info.toString(), e);
            }
            finally {
                closeResultSet(rs);
            }
        }
        finally{
            if(dirtyRead){
                endDirtyRead(dependencies.getDbProvider(), conn);
            }
        }
        return items;
    }

    /**
     * Fetch the states identified by the given state handles.
     *
     * @param conn
     * @param stateHandles
     * @param orderedConfig
     * @return
     * @throws InternalRepositoryException
     */
    public Item[] fetchMultipleStates(Connection conn, IItemHandle[] stateHandles, String[] orderedConfig)
        throws InternalRepositoryException {
        
        // Simple items cannot be fetched by state.
        if (isSimpleItem) {
            throw new InternalRepositoryException(new UnsupportedOperationException());
        }
        if (stateHandles.length == 0) {
            return new Item[0];
        }
        final String[] rawStateIds = getRawValues(stateHandles);
        // State ids serve as key ids, and no dirty read is used for these rows.
        List<Item> states = fetchMultipleByKeyId(getDependencies(), conn, rawStateIds, orderedConfig, false);
        
        Item[] newResult = new Item[states.size()];
        states.toArray(newResult);
        return newResult;
    }
    
    private static String[] getRawValues(IItemHandle[] stateHandles) {
        String[] output = new String[stateHandles.length];
        for (int i = 0; i < stateHandles.length; i++) {
            IItemHandle h = stateHandles[i];
            output[i] = h.getStateId().getUuidValue();
        }
        return output;
    }

    /**
     * Fetch a collection of items by the raw keyId from a table.
     * 
     * The return order is not necessarily the same as the order of the uuids in rawKeyIds.
     * 
     * @param dependencies
     * @param conn
     * @param rawKeyIds - the UUID values for the keyIds used by the service in the table which holds unique keys for querying.
     * @param orderedConfig
     * @param fetchingOnlyImmutableStates - if <code>true</code> a dirty read is used when the database allows it.
     * @return
     * @throws InternalRepositoryException
     */
    @SuppressWarnings("boxing")
    static List<Item> fetchMultipleByKeyId(
            MediatorDependencies dependencies,
            Connection conn,
            final String[] rawKeyIds,
            String[] orderedConfig,
            boolean fetchingOnlyImmutableStates) throws InternalRepositoryException {

        String sql =
            dependencies.getQueryRewriter().rewriteQuery(
                "Select {S.VAL_ENCODING}, {S.ITEM_VALUE} From {REPOSITORY.ITEM_STATES S} Join {REPOSITORY.ITEM_TYPES T} on {T.ITEM_UUID} = {S.ITEM_UUID} Where {S.KEY_UUID} IN "); //$NON-NLS-1$
        return doReadItemValuesByBlocks(dependencies, conn, sql, rawKeyIds, orderedConfig, fetchingOnlyImmutableStates);
    }


    @Override
    public long getNumberOfItemStates(Connection connection) throws InternalRepositoryException {
        // Counts every state row of this item type.
        return doGetNumberOfItemOrItemStates(connection, "select count(*) from {REPOSITORY.ITEM_STATES S} " +
        		"Join {REPOSITORY.ITEM_TYPES T} on {T.ITEM_UUID} = {S.ITEM_UUID} " +
        		"where {S.ITEM_TYPE_DBID} = ?");
    }
    
    @Override
    public long getNumberOfUniqueItems(Connection connection) throws InternalRepositoryException {
        // Counts each item of this item type once, however many states it has.
        return doGetNumberOfItemOrItemStates(connection, "select count(distinct {S.ITEM_UUID}) " +
                "from {REPOSITORY.ITEM_STATES S} " +
                "Join {REPOSITORY.ITEM_TYPES T} on {T.ITEM_UUID} = {S.ITEM_UUID} " +
                "where {S.ITEM_TYPE_DBID} = ?");
    }

    
    @SuppressWarnings("boxing")
    private long doGetNumberOfItemOrItemStates(Connection connection, String queryString) throws InternalRepositoryException {
        String query = getQueryRewriter().rewriteQuery(queryString);
        int[] parmTypes = new int[]{0};
        Object[] parameters = new Object[]{getItemTypeDbId(connection)};
        // A one-element array lets the anonymous fetcher store its result. If no row comes back,
        // the count is 0.
        final long[] result = new long[1];
        
        FetchRows fetcher;
        try {
			fetcher = new FetchRows(connection, query, parmTypes, parameters){
			    @Override
			    protected void processRow() throws InternalRepositoryException, SQLException {
			        // The count query yields one row. If more rows came back, the last would win.
			        result[0] = getLong(1);
			    }
			};
		} catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(ERROR_FETCHING_ITEM_MSG, e);
		}
        
        fetcher.execute();
        return result[0];
	}



	@Override
	@SuppressWarnings("unchecked")
	public List findAllItemIds(Connection conn) throws InternalRepositoryException {
        // Each row's ITEM_UUID is replaced in place, so the returned list holds UUIDs rather than
        // Object[] rows.
        String query = getQueryRewriter().rewriteQuery("Select {ITEM_UUID} From {REPOSITORY.ITEM_TYPES} Where {ITEM_TYPE_DBID} = ?");
        int[] parmTypes = new int[1];
        int[] colTypes = new int[]{1};
        Object[] parameters = new Object[]{getItemTypeDbId(conn)};
        
        List rows = MediatorUtils.fetchData(conn, query, parmTypes, parameters, colTypes, 0);
        ListIterator iter = rows.listIterator();
        while (iter.hasNext()) {
            Object[] row = (Object[]) iter.next();
            String rawUUID = (String) row[0];
            UUID itemId = UUID.valueOf(rawUUID);
            iter.set(itemId);
        }
        return rows;
    }



    @Override
    public void backgroundDelete(Connection conn, ItemHandle anItemHandle) throws TeamRepositoryException {
        // The message is built only when tracing is on.
        if (deletionLogger.isTraceEnabled()) {
            deletionLogger.trace("DocumentMediatorService backgroundDelete " + anItemHandle.getItemId().getUuidValue());
        }
        // The document-state cleanup runs before the base deletion.
        AbstractBackgroundDeleter deleter = new DocumentStatesCleanup(anItemHandle);
        super.runDeleter(conn, anItemHandle, deleter);
        super.baseBackgroundDelete(conn, anItemHandle);
    }



}
