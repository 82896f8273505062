/*
 * For a query whose IN lists take their values from a value source, creates one temporary table
 * per source, fills it with that source's values, and hands back the table name for the query SQL.
 * The constructor records the column type and size for each InList. build(c) must run before get()
 * returns a name, and drop(c) deletes the tables and forgets them. Both build and drop do their
 * work between the provider's prepare and reset calls, passing the flag returned by prepare back
 * to reset. Rows go in by JDBC batch when the provider reports batch support, and one at a time
 * otherwise.
 */
package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.InList;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.IDbProvider.IN_LIST_SOURCE_TYPE;
import com.ibm.team.repository.service.internal.schemagen.ISchemaGenConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * managed temp tables used to hold the large list of values
 */
@SuppressWarnings("nls")
public class InListValueTempTableManager implements ISchemaGenConstants {

    
    /**
     * Number of rows per executeBatch call; for example, 12,000 values run as batches of 5000,
     * 5000 and 2000. It is static and not final, so every instance shares it.
     */
    static int BATCHLIMIT = 5000;
    
    private static final String UNABLE_TO_BUILD_TEMP_TABLE_MSG = "unable to build temp table";

    private static final String CONNECTION_READ_ONLY_RESET_FAILED = "unable to reset connection read only property";

    /**
     * A HashMap, so tables are built and dropped in no fixed order; two InLists with equal sources
     * share one entry, and the later one's details win.
     */
    private final Map<IInListValueSource, TempTableDetails> fTables;

    private final IDbProvider fProvider;

    public InListValueTempTableManager(AstQuery aQuery, IDbProvider aProvider) {
        fProvider = aProvider;
        fTables = new HashMap<IInListValueSource, TempTableDetails>();
        initialize(aQuery);
    }

    private void initialize(AstQuery aQuery) {
      
        List aList = aQuery.allInListsWithValueSources();
        
        // With no sources the map stays empty, so isEmpty is true and build and drop return at
        // once.
        if (aList.isEmpty()) {
            return;
        }
        
        for (Iterator it = aList.iterator(); it.hasNext();) {
            InList each = (InList) it.next();
            tables().put(each.getInputValueSource(), newEntry(each));
        }
  
    }
    
    /**
     * The column type follows the field's literal kind. Only strings get a size, taken from the
     * feature's maximum byte size; INT and UUID keep -1, and any other kind makes the constructor
     * throw.
     */
    private TempTableDetails newEntry(InList anInList) {
        IDbProvider.IN_LIST_SOURCE_TYPE type;
        int maxSize = -1;
        if (anInList.getField().getKind() == ElementType.STRING_LITERAL) {
            type = IN_LIST_SOURCE_TYPE.STRING;
            maxSize = (int) ItemUtil.getMaxSizeInBytes(anInList.getField().getEFeature());
        }
        else if (anInList.getField().getKind() == ElementType.INT_LITERAL) {
           type = IN_LIST_SOURCE_TYPE.INT;
        }
        else if (anInList.getField().getKind() == ElementType.UUID_LITERAL) {
            type = IN_LIST_SOURCE_TYPE.UUID;
        }
        else {
            throw new IllegalStateException("illegal type for large in list");
        }
        
        return new TempTableDetails(type, maxSize);
        
    }
    
    
    public Map<IInListValueSource, TempTableDetails> tables() {
        return fTables;
    }
  
    private IDbProvider dbProvider() {
        return fProvider;
    }
    
    public boolean isEmpty() {
        return tables().isEmpty();
    }
    
    /**
     * Returns null until build has named the table, and throws NullPointerException for a source
     * that is not in this query.
     */
    public String get(IInListValueSource s) {
        return tables().get(s).getName();
    }
    
    public void build(Connection c) throws InternalRepositoryException, TeamRepositoryException {
        if (isEmpty()) {
            return;
        }
        // reset read only to false
        Iterator<IInListValueSource> it = tables().keySet().iterator();
        try {
            boolean isReadOnlyFlag =  dbProvider().prepareConnectionForLargeInListValueTempTable(c);
            while (it.hasNext()) {
                
                IInListValueSource each = it.next();
                TempTableDetails details = tables().get(each);
                // The provider chooses the table name; storing it in the details is how get and
                // drop find the table later.
                String aTable = dbProvider().newLargeInListValueTempTable(details.getType(), details.getMaxSize(), c);
                details.setName(aTable);
                // Batch support is checked again for each table on the same connection.
                if (dbProvider().supportsBatchUpdates(c)) {
                    loadTableBatch(aTable, details.getType(), each, c);
                } else {
                    loadTableNonBatch(aTable, details.getType(), each, c);
                }
            }
            dbProvider().resetConnectionForLargeInListValueTempTable(c, isReadOnlyFlag);
        } 
        catch (SQLException e) {
            throw new InternalRepositoryException(UNABLE_TO_BUILD_TEMP_TABLE_MSG, e);
        }
    }
    
    
    /**
     * j counts all values inserted and is returned, while i counts the rows pending in the current
     * batch and is reset after each executeBatch.
     */
    private int loadTableBatch(String aTable, IN_LIST_SOURCE_TYPE aType, IInListValueSource in, Connection c) throws SQLException, TeamRepositoryException {
        PreparedStatement ps = null;
        int i = 0;
        int j = 0;
        try {
            ps = c.prepareStatement(dbProvider().createInsertForInLargeListTempTable(aTable));
            
            while (in.hasNext()) {
                setArg(aType, ps, in.next());
                ps.addBatch();
                j++;
                i++;
                if (i == BATCHLIMIT) {
                    ps.executeBatch();
                    i=0;
                }
            }
            // The i != 0 check skips an empty final batch when the value count is an exact
            // multiple of BATCHLIMIT.
            if (i != 0 && i < BATCHLIMIT) {
                ps.executeBatch();
            }
       
            return j;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
       
    }

    
    /**
     * Returns the sum of the update counts that the provider reports for each single-row insert.
     */
    private int loadTableNonBatch(String aTable, IN_LIST_SOURCE_TYPE aType, IInListValueSource in,
        Connection c) throws SQLException, TeamRepositoryException {
        PreparedStatement ps = null;
        int n = 0;
        try {
            IDbProvider dbProvider = dbProvider();
            ps = c.prepareStatement(dbProvider.createInsertForInLargeListTempTable(aTable));
            while (in.hasNext()) {
                setArg(aType, ps, in.next());
                n += dbProvider.executeUpdate(ps);
            }
            return n;
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }
    
    /**
     * Always binds parameter 1, the insert's only placeholder. Strings pass through the provider's
     * conversion, and any type other than STRING or INT is treated as a UUID; a value of the wrong
     * class throws ClassCastException.
     */
    private void setArg(IN_LIST_SOURCE_TYPE aType, PreparedStatement ps, Object value) throws SQLException {
        if (aType == IN_LIST_SOURCE_TYPE.STRING) {
            ps.setString(1, dbProvider().convertInputStringData((String) value));
        } else if (aType == IN_LIST_SOURCE_TYPE.INT) {
            ps.setInt(1, ((Integer) value).intValue());
        } else {
            ps.setString(1, ((UUID)value).getUuidValue());
        }
    }
    
    
    /**
     * Each entry is removed right after its table is dropped. If a drop throws, the entries not
     * yet reached stay in the map, and isEmpty stays false.
     */
    public void drop(Connection c) throws TeamRepositoryException {
        if (isEmpty()) {
            return;
        }
        try {
            Iterator<TempTableDetails> it=  tables().values().iterator();
            
            boolean isReadOnlyFlag =  dbProvider().prepareConnectionForLargeInListValueTempTable(c);
            while (it.hasNext()) {
                String table = it.next().getName();
                dbProvider().dropTempTable(table, c);
                it.remove();
            }
            dbProvider().resetConnectionForLargeInListValueTempTable(c, isReadOnlyFlag);
        } 
        catch (SQLException e) {
            throw new InternalRepositoryException(CONNECTION_READ_ONLY_RESET_FAILED, e);
        }
    }
    
    /**
     * Holds the column type and size fixed at construction; name stays null until build sets it.
     */
    private class TempTableDetails{
        private final IN_LIST_SOURCE_TYPE type; 
        private final int maxSize;
        private String name;
        
        public TempTableDetails(IN_LIST_SOURCE_TYPE aType, int aMaxSize) {
            type = aType;
            maxSize = aMaxSize;
        }
        
        public int getMaxSize() {
            return maxSize;
        }
        
        public IN_LIST_SOURCE_TYPE getType() {
            return type;
        }
        
        public void setName(String aName) {
            name = aName;
        }
        
        public String getName() {
            return name;
        }
        
    }

}
