/*
 * Creates and fills one database temp table for each large in-list in a query whose values come
 * from a value source, so the SQL can read the values from a table. The constructor walks the
 * query's in-lists and records, for each value source, a column type and, for strings, a byte
 * size. build asks the provider for a table per entry, stores its name, and inserts every value
 * either in batches or one row at a time. get returns a table name and gives null before build;
 * drop removes the named tables and empties the map, and build calls it itself when loading fails.
 */
package com.ibm.team.repository.service.internal.db.util;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.internal.queryast.InList;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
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

public class InListValueTempTableManager implements ISchemaGenConstants {

    /**
     * Number of rows queued with addBatch before executeBatch is called; it is static and not
     * final, so a change affects every manager.
     */
    static int BATCHLIMIT = 5000;

    private static final String UNABLE_TO_BUILD_TEMP_TABLE_MSG = "unable to build temp table";
    private static final String CONNECTION_READ_ONLY_RESET_FAILED = "unable to reset connection read only property";

    /**
     * Keyed by value source; a repeated source keeps only the entry put last.
     */
    private final Map<IInListValueSource, TempTableDetails> fTables;
    private final IDbProvider fProvider;

    public InListValueTempTableManager(AstQuery aQuery, IDbProvider aProvider) {
        fProvider = aProvider;
        fTables = new HashMap<IInListValueSource, InListValueTempTableManager.TempTableDetails>();
        initialize(aQuery);
    }

    private void initialize(AstQuery aQuery) {
        // Raw list whose elements are cast to InList below.
        List aList = aQuery.allInListsWithValueSources();
        if (aList.isEmpty()) {
            return;
        }

        Iterator it = aList.iterator();
        while (it.hasNext()) {
            InList each = (InList) it.next();
            // A later in-list with the same value source replaces the earlier entry, so both end
            // up using one table.
            tables().put(each.getInputValueSource(), newEntry(each));
        }
    }

    private TempTableDetails newEntry(InList anInList) {

        IN_LIST_SOURCE_TYPE type;
        // Stays -1 for INT and UUID columns; only STRING computes a size.
        int maxSize = -1;
        // large in-lists are built on a field (AstBuilder.inLargeList), i.e. a feature path
        FeaturePath field = (FeaturePath) anInList.getField();
        // The field path's kind picks the column type; any other kind makes the constructor throw
        // IllegalStateException.
        if (field.getKind() == ElementType.STRING_LITERAL) {
            type = IN_LIST_SOURCE_TYPE.STRING;
            // The byte limit of the model feature, narrowed from long to int, is passed to the
            // provider when the table is created.
            maxSize = (int) ItemUtil.getMaxSizeInBytes(field.getEFeature());
        } else if (field.getKind() == ElementType.INT_LITERAL) {
            type = IN_LIST_SOURCE_TYPE.INT;
        } else if (field.getKind() == ElementType.UUID_LITERAL) {
            type = IN_LIST_SOURCE_TYPE.UUID;
        } else {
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
     * Gives null until build has named the table, and throws NullPointerException for a source
     * that has no entry, because the lookup result is dereferenced.
     */
    public String get(IInListValueSource source) {
        return (tables().get(source)).getName();
    }

    public void build(Connection connection) throws InternalRepositoryException, TeamRepositoryException {
        if (isEmpty()) {
            return;
        }
        Iterator<IInListValueSource> it = tables().keySet().iterator();
        try {
            // The returned flag records the connection's earlier setting so that the finally block
            // can restore it even when table creation or loading fails.
            boolean isReadOnlyFlag = dbProvider().prepareConnectionForLargeInListValueTempTable(connection);
            try {
                while (it.hasNext()) {
                    IInListValueSource each = it.next();
                    TempTableDetails details = tables().get(each);
                    String aTable = dbProvider().newLargeInListValueTempTable(details.getType(), details.getMaxSize(), connection);
                    details.setName(aTable);
                    // Batch support is checked again for each table.
                    if (dbProvider().supportsBatchUpdates(connection)) {
                        loadTableBatch(aTable, details.getType(), each, connection);
                    } else {
                        loadTableNonBatch(aTable, details.getType(), each, connection);
                    }
                }

            } finally {
                dbProvider().resetConnectionForLargeInListValueTempTable(connection, isReadOnlyFlag);
            }
        } catch (TeamRepositoryException e) {
            drop(connection);
            throw e;
        } catch (SQLException e) {
            drop(connection);
            throw TeamRepositoryExceptionHelper.wrapInternalException(UNABLE_TO_BUILD_TEMP_TABLE_MSG, e);
        }
    }

    /**
     * Returns the number of values added. Example: 12,000 values with a limit of 5,000 run
     * executeBatch at 5,000 and 10,000, and then once after the loop for the remaining 2,000; j is
     * 12,000.
     */
    private int loadTableBatch(String aTable, IN_LIST_SOURCE_TYPE aType, IInListValueSource in, Connection c) throws SQLException, TeamRepositoryException {
        PreparedStatement ps = null;
        int i = 0;
        int j = 0;
        try {
            ps = c.prepareStatement(dbProvider().createInsertForInLargeListTempTable(aTable));
            while (in.hasNext()) {
                Object aToken = in.next();
                setArg(aType, ps, aToken);
                ps.addBatch();
                j++;
                i++;
                if (i == BATCHLIMIT) {
                    ps.executeBatch();
                    i = 0;
                }
            }
            // i is reset whenever it reaches the limit, so this runs only for a partial batch that
            // is still queued; an empty source runs no batch at all.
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
     * Adds up the row counts that the provider's executeUpdate returns, one insert per value.
     */
    private int loadTableNonBatch(String aTable, IN_LIST_SOURCE_TYPE aType, IInListValueSource in, Connection c) throws SQLException, TeamRepositoryException {
        PreparedStatement ps = null;
        int n = 0;
        try {
            IDbProvider dbProvider = dbProvider();
            ps = c.prepareStatement(dbProvider.createInsertForInLargeListTempTable(aTable));
            while (in.hasNext()) {
                Object aToken = in.next();
                setArg(aType, ps, aToken);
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
     * The cast must match the type chosen in newEntry; any other object type throws
     * ClassCastException. A UUID is stored as its string value in the first parameter.
     */
    private void setArg(IN_LIST_SOURCE_TYPE aType, PreparedStatement ps, Object value) throws SQLException {
        if (aType == IN_LIST_SOURCE_TYPE.STRING) {
            ps.setString(1, dbProvider().convertInputStringData((String) value));
        } else if (aType == IN_LIST_SOURCE_TYPE.INT) {
            ps.setInt(1, ((Integer) value).intValue());
        } else {
            ps.setString(1, ((UUID) value).getUuidValue());
        }
    }

    public void drop(Connection connection) throws TeamRepositoryException {
        if (isEmpty()) {
            return;
        }
        try {
            Iterator<TempTableDetails> it = tables().values().iterator();
            boolean isReadOnlyFlag = dbProvider().prepareConnectionForLargeInListValueTempTable(connection);
            while (it.hasNext()) {
                String table = it.next().getName();
                // A null name means build failed before this table was created, so there is
                // nothing to drop.
                if (table != null) {
                    dbProvider().dropTempTable(table, connection);
                }
                // Removing entries leaves the map empty, so a second drop returns at once and
                // later get calls throw.
                it.remove();
            }
            dbProvider().resetConnectionForLargeInListValueTempTable(connection, isReadOnlyFlag);
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(CONNECTION_READ_ONLY_RESET_FAILED, e);
        }
    }

    /**
     * Holds the column type and size fixed at construction and the table name that build assigns.
     */
    private class TempTableDetails {

        private final IN_LIST_SOURCE_TYPE type;
        private final int maxSize;
        private String name;

        public TempTableDetails(IN_LIST_SOURCE_TYPE type, int maxSize) {
            super();
            this.type = type;
            this.maxSize = maxSize;
        }

        public int getMaxSize() {
            return maxSize;
        }

        public IN_LIST_SOURCE_TYPE getType() {
            return type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
