/*
 * Keeps a lazily loaded cache that maps item type strings to the integer ids stored in the
 * REPOSITORY.ALL_TYPES table, and answers lookups in both directions from it. setState supplies
 * the connection pool and metadata service that loading needs. getTypesMap then borrows a pooled
 * connection, reads every row once, and keeps the map until clearTypesMap runs or a different pool
 * is set. initDatabase numbers every registered item type from 1, while updateAllTypesTable
 * inserts only the types the table lacks, numbering them after the highest id present. Both clear
 * the cache so the next lookup rereads the table.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.rdb.IConnectionPool;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

/**
 * <p>
 * Contains mappings between the itemTypes supported and a database id.
 * 
 */
public class ItemTypesToDBIDs {

    /**
     * The constructor is private, so every caller shares this one cache and one pool setting.
     */
    public static final ItemTypesToDBIDs               INSTANCE                                  = new ItemTypesToDBIDs();

    /**
     * The braced names are placeholders that RepositoryQueryRewriter.rewriteQuery resolves before
     * execution; parameter 1 is the id and parameter 2 the type string.
     */
    private static final String                        INSERT_ITEM_TYPE_DBIDS                    =
            "Insert Into {REPOSITORY.ALL_TYPES} ({DBID}, {ITEM_TYPE}) VALUES (?, ?)";                       //$NON-NLS-1$

    /**
     * getTypesMap(Connection) reads column 1 as the int id and column 2 as the type string.
     */
    private static final String                        SELECT_ALL_ITEM_TYPE_DBIDS                =
            "Select {DBID}, {ITEM_Type} From {REPOSITORY.ALL_TYPES}";                                    //$NON-NLS-1$

    /**
     * getDBID(String) binds this message to the type string that had no entry.
     */
    static final String                                UNABLE_TO_FIND_DBID_MSG                   = Messages.getServerString("ItemTypesToDBIDs.unableToFIndDbid");                //$NON-NLS-1$

    static final String                                FAILED_TO_FIND_TYPE_DBID_MSG              = Messages.getServerString("ItemTypesToDBIDs.failedToFindType");              //$NON-NLS-1$

    static final String                                MEDIATOR_POOL_NOT_SET_MSG                 = Messages.getServerString("ItemTypesToDBIDs.mediatorPoolNotSet");            //$NON-NLS-1$

    static final String MEDIATOR_DID_NOT_PROVIDE_CONNECTION_MSG = Messages.getServerString("ItemTypesToDBIDs.mediatorDidNotProvideConnection"); //$NON-NLS-1$

    static final String                                ERROR_EXECUTING_STMT_MSG                  = Messages.getServerString("ItemTypesToDBIDs.errorExecutingStatement");       //$NON-NLS-1$

    static final String                                MEDIATOR_COULD_NOT_BE_CREATED_MSG         = Messages.getServerString("ItemTypesToDBIDs.mediatorCouldNotBeCreated");    //$NON-NLS-1$

    /**
     * Null means not loaded yet or invalidated; it is assigned only inside synchronized methods.
     */
    private Map<String, Integer>                       allTypes;

    /**
     * setState compares this reference by identity to decide whether cached ids are still valid.
     */
    private IConnectionPoolService                     pool;

    /**
     * Supplies the query rewriter used when loading the map.
     */
    private IComponentMetadataProviderManagerService   cmpms;

    private ItemTypesToDBIDs() {
        super();
    }

    /**
     * Handle classes are first mapped to their item type, and other classes are converted to a
     * string directly. Both paths end in the private string lookup, so an unknown type throws
     * rather than returning null.
     */
    public Integer getDBID(EClass clazz) throws InternalRepositoryException {
        if (ItemUtil.isHandle(clazz)) {
            return getDBID(ItemUtil.itemTypeFor(clazz));
        }
        else {
            return getDBID(ItemUtil.itemType2String(clazz));
        }
    }

    public Integer getDBID(IItemType type) throws InternalRepositoryException {
        return getDBID(ItemUtil.itemType2String(type));
    }

    /**
     * @return whether the type has an id (a row in the types table)
     */
    public boolean hasDBID(IItemType type) throws InternalRepositoryException {
        // Unlike getDBID, this returns false for a missing type instead of throwing. It still
        // loads the cache first, and that load can throw.
        return getTypesMap().get(ItemUtil.itemType2String(type)) != null;
    }

    /**
     * The id of any type (e.g. a type named by the model before an attribute was generalised).
     */
    public Integer getDBID(IType type) throws InternalRepositoryException {
        return getDBID(ItemUtil.itemType2String(type));
    }

    /**
     * Loads the cache if needed before the lookup. A null result means the table has no row for
     * that exact string, and it is reported as an exception naming the string.
     */
    private Integer getDBID(String itemTypeString) throws InternalRepositoryException {
        Map typeMap = getTypesMap();
        Integer dbid = (Integer) typeMap.get(itemTypeString);
        if (dbid == null) {
            throw new InternalRepositoryException(NLS.bind(UNABLE_TO_FIND_DBID_MSG, itemTypeString));
        }

        return dbid;
    }

    /**
     * The map is keyed by string, so this scans every entry for a matching value; for example,
     * dbid 5 finds the key whose value is 5 and converts that string back to an ItemType.
     */
    public ItemType getType(int dbid) throws InternalRepositoryException {
        Map typeMap = getTypesMap();
        Set entries = typeMap.entrySet();
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            if (((Integer) entry.getValue()).intValue() == dbid) {
                String typeName = (String) entry.getKey();
                return ItemUtil.string2ItemType(typeName);
            }
        }
        throw new InternalRepositoryException(NLS.bind(FAILED_TO_FIND_TYPE_DBID_MSG, Integer.valueOf(dbid)));
    }

    public synchronized void setState(IConnectionPoolService p, IComponentMetadataProviderManagerService c) {
        // Only a different pool object drops the cache; passing the same pool keeps the cached
        // ids, while cmpms is replaced either way.
        if (pool != p) allTypes = null;
        pool = p;
        cmpms = c;
    }

    public synchronized void clearTypesMap() {
        allTypes = null;
    }

    /**
     * Creates a datastructure (cache) which associates various itemTypes
     * supported by the metadata contributions with a database identifier.
     * <br>
     * <br>
     * Uses a connection of its own taken from the connection pool.
     */
    public synchronized Map getTypesMap() throws InternalRepositoryException {
        if (allTypes != null) {
            return allTypes;
        }
        // Without a prior setState there is no source of connections.
        if (pool == null) {
            throw new InternalRepositoryException(MEDIATOR_POOL_NOT_SET_MSG);
        }
        IConnectionPool connectionPool = pool.getConnectionPool();

        try {
            Connection conn = connectionPool.getConnection();
            try {
                try {
                    // Auto-commit and read-only are set because the load only selects.
                    conn.setAutoCommit(true);
                    conn.setReadOnly(true);

                    return getTypesMap(conn);
                } finally {
                    // Rolls back only if auto-commit was turned off during the read, so the
                    // connection goes back to the pool without an open transaction.
                    if (conn.getAutoCommit() == false) conn.rollback();
                }

            } finally {
                // This sits in the outer finally, so the connection is released even when setting
                // flags or loading throws.
                connectionPool.releaseConnection(conn);
            }
        } catch (SQLException e) {
            throw new InternalRepositoryException(e);
        } catch (TeamRepositoryException e) {
            throw new InternalRepositoryException(MEDIATOR_COULD_NOT_BE_CREATED_MSG, e);
        }
    }

    /**
     * The cache is checked again because updateAllTypesTable calls this directly with its own
     * connection, bypassing the public loader.
     */
    private synchronized Map getTypesMap(Connection conn) throws InternalRepositoryException {
        if (allTypes != null) {
            return allTypes;
        }
        RepositoryQueryRewriter rewriter = cmpms.getMediatorDependencies().getQueryRewriter();
        String query = rewriter.rewriteQuery(SELECT_ALL_ITEM_TYPE_DBIDS);

        try {
            // The field is set to the empty map before the fetch and filled through results, one
            // row at a time.
            allTypes = new HashMap();
            final Map results = allTypes;
            FetchRows fetcher = new FetchRows(conn, query, null) {

                @Override
                protected void processRow() throws SQLException {
                    int dbid = getInt(1);
                    String itemType = getString(2);
                    // If two rows carry the same type string, the later row's id overwrites the
                    // earlier one.
                    results.put(itemType, new Integer(dbid));
                }

            };
            fetcher.execute();
        } catch (SQLException e) {
            // Resets the cache so a partly filled map is not served on the next call.
            allTypes = null;
            throw new InternalRepositoryException(NLS.bind(ERROR_EXECUTING_STMT_MSG, query), e);
        } catch (InternalRepositoryException e) {
            throw new InternalRepositoryException(MEDIATOR_COULD_NOT_BE_CREATED_MSG, e);
        }

        return allTypes;
    }

    /**
     * Gives every registered type an id equal to its array position plus 1; for example, three
     * types get 1, 2 and 3. It then clears the shared instance's cache.
     */
    public synchronized static void initDatabase(Connection conn, RepositoryQueryRewriter rewriter)
            throws InternalRepositoryException {
        IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
        doInitDatabase(conn, rewriter, allTypes, 0);
        INSTANCE.clearTypesMap();
    }

    public synchronized static void doInitDatabase(Connection conn, RepositoryQueryRewriter rewriter,
			IItemType[] itemTypesToCreate, final int startIndex) throws InternalRepositoryException {
		BatchUpdate bu = new BatchUpdate() {
		    @Override
		    public void setParams(PreparedStatement ps, Object arg, int index) throws SQLException {
                IItemType itemType = (IItemType) arg;
                // The id is the array index plus startIndex plus 1; for example, startIndex 40 and
                // index 1 give id 42.
                ps.setInt(1, index + startIndex + 1);
                ps.setString(2, ItemUtil.itemType2String(itemType));
            }

		    @Override
		    public boolean resultMustBe1() {
		        return true;
		    }
		};

        bu.execute(conn, rewriter.rewriteQuery(INSERT_ITEM_TYPE_DBIDS), itemTypesToCreate);
    }

    public synchronized void updateAllTypesTable(Connection conn, RepositoryQueryRewriter rewriter)
			throws TeamRepositoryException {
    	// Uses the caller's connection rather than the pool, and returns the cached map if one is
    	// present.
    	Map<String, Integer> allTypesMap = getTypesMap(conn);
    	int maxDBID = getMaxDBId(allTypesMap);
    	IItemType[] allTypes = IItemType.IRegistry.INSTANCE.getAllItemTypes();
    	IItemType[] itemTypesNotPresentInDB = findItemTypesNotPresentInDB(allTypes, allTypesMap);
    	// If the table holds ids up to 40 and two types are missing, they get 41 and 42. Gaps
    	// below the maximum are never reused.
    	doInitDatabase(conn, rewriter, itemTypesNotPresentInDB, maxDBID);
    	// Cleared so the next lookup reads the rows just inserted.
    	clearTypesMap();
	}

	private int getMaxDBId(Map<String, Integer> allTypesMap) {
		Collection<Integer> values = allTypesMap.values();
		// Starting at 0 means an empty map yields 0, so new ids then begin at 1, matching
		// initDatabase.
		int max = 0;
		for (Integer value : values) {
			int integerValue = value.intValue();
			if (integerValue > max) {
				max = integerValue;
			}
		}
		return max;
	}

	/**
	 * Types are matched by type string, and registry order is kept, which fixes the ids that
	 * doInitDatabase assigns.
	 */
	private IItemType[] findItemTypesNotPresentInDB(IItemType[] itemTypes, Map<String, Integer> allTypesMap) {
		Collection<String> itemTypesInDatabase = allTypesMap.keySet();
		Collection<IItemType> itemTypesNotPresentInDB = new ArrayList<IItemType>(20);
		for (IItemType itemType : itemTypes) {
			String itemTypeName = ItemUtil.itemType2String(itemType);
			if (!itemTypesInDatabase.contains(itemTypeName)) {
				itemTypesNotPresentInDB.add(itemType);
			}
		}
		return itemTypesNotPresentInDB.toArray(new IItemType[itemTypesNotPresentInDB.size()]);
	}

}
