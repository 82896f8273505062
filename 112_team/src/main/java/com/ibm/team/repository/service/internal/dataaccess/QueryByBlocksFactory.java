package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Runs a query whose text ends with an <code>IN</code> list of values: the values are bound as
 * parameters, <code>(?, ?, ...)</code> appended to the text before the rest of the query. Long
 * lists are queried in blocks of {@link #BLOCK_SIZE} values and the rows of all blocks are
 * answered together.
 */
public final class QueryByBlocksFactory {

    /** the most values of one query's IN list */
    public static final int BLOCK_SIZE = 1000;

    private QueryByBlocksFactory() {
    }

    /**
     * @param sqlBeforeParams the query up to and including <code>IN</code>
     * @param fixedParams values of the parameters in sqlBeforeParams (bound first), or null
     * @param inListParams the values of the IN list
     * @param sqlAfterParams the rest of the query after the list, or null
     * @return the rows (the caller closes the result set)
     */
    public static ResultSet exec(Connection connection, String sqlBeforeParams, Object[] fixedParams, Object[] inListParams, String sqlAfterParams)
            throws InternalRepositoryException {
        // A null fixedParams means no fixed parameters, and a null sqlAfterParams means no
        // trailing text.
        Object[] fixed = fixedParams == null ? new Object[0] : fixedParams;
        String after = sqlAfterParams == null ? "" : sqlAfterParams; //$NON-NLS-1$
        try {
            if (inListParams.length <= BLOCK_SIZE) {
                // A list of up to BLOCK_SIZE values, including an empty one, runs as one query.
                // Its rows are read straight from the database, and closing the result also closes
                // the statement.
                return query(connection, sqlBeforeParams, fixed, inListParams, after);
            }
            // A longer list is split into blocks. For example, 2500 values give blocks of 1000,
            // 1000 and 500 values, that is, three queries, with the fixed parameters bound again
            // in each. Their rows are copied into memory, block after block, so ordering in
            // sqlAfterParams holds only within a block.
            CachedRowSet rows = null;
            for (int start = 0; start < inListParams.length; start += BLOCK_SIZE) {
                Object[] block = Arrays.copyOfRange(inListParams, start, Math.min(inListParams.length, start + BLOCK_SIZE));
                ResultSet rs = query(connection, sqlBeforeParams, fixed, block, after);
                try {
                    if (rows == null) {
                        rows = RowSetProvider.newFactory().createCachedRowSet();
                        rows.populate(rs);
                    } else {
                        append(rows, rs);
                    }
                } finally {
                    // Each block's result set and statement are closed once its rows are copied.
                    Statement.close(rs);
                }
            }
            // Rewound so the caller reads from the first row.
            rows.beforeFirst();
            return rows;
        } catch (SQLException e) {
            throw new InternalRepositoryException(NLS.bind("The query failed: {0}", sqlBeforeParams), e); //$NON-NLS-1$
        }
    }

    private static ResultSet query(Connection connection, String sqlBeforeParams, Object[] fixed, Object[] values, String after) throws SQLException {
        // Capacity is only a hint: about three characters per placeholder, plus the parentheses.
        StringBuilder sql = new StringBuilder(sqlBeforeParams.length() + 3 * values.length + after.length() + 8);
        sql.append(sqlBeforeParams).append('(');
        if (values.length == 0) {
            // An empty list gives "IN (NULL)", which matches no row, because "()" is not valid
            // SQL.
            sql.append("NULL"); //$NON-NLS-1$
        }
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        sql.append(')').append(after);
        PreparedStatement ps = connection.prepareStatement(sql.toString());
        // Fixed parameters are bound before the list values, so all their placeholders must come
        // before the IN list. The trailing text can hold no placeholders.
        int index = 1;
        for (Object value : fixed) {
            ps.setObject(index++, value);
        }
        for (Object value : values) {
            ps.setObject(index++, value);
        }
        // The statement stays open until the result set is closed.
        return Statement.closingWith(ps.executeQuery(), ps);
    }

    /**
     * Copies every row of rs into rows. Every block runs the same query, so its columns match
     * those of the first block.
     */
    private static void append(CachedRowSet rows, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        while (rs.next()) {
            rows.moveToInsertRow();
            for (int c = 1; c <= columns; c++) {
                rows.updateObject(c, rs.getObject(c));
            }
            rows.insertRow();
            // Returns the cursor from the insert row before the next row is copied.
            rows.moveToCurrentRow();
        }
    }

    /**
     * Result sets of the queries made here close their statements when they are closed.
     */
    private static final class Statement {

        /**
         * Forwards every call to rs. A call to close also closes ps, even if closing rs throws.
         * The driver's own exception is rethrown, not the reflection wrapper.
         */
        static ResultSet closingWith(final ResultSet rs, final PreparedStatement ps) {
            return (ResultSet) java.lang.reflect.Proxy.newProxyInstance(QueryByBlocksFactory.class.getClassLoader(), new Class<?>[] { ResultSet.class },
                    new java.lang.reflect.InvocationHandler() {
                        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
                            try {
                                return method.invoke(rs, args);
                            } catch (java.lang.reflect.InvocationTargetException e) {
                                throw e.getCause();
                            } finally {
                                if ("close".equals(method.getName())) { //$NON-NLS-1$
                                    ps.close();
                                }
                            }
                        }
                    });
        }

        static void close(ResultSet rs) throws SQLException {
            rs.close();
        }
    }
}
