/*
 * Builds JDBC mocks (ResultSet, PreparedStatement, Connection and DatabaseMetaData) with
 * MockObject, each answering chosen methods from a list of MethodCall entries. Row data passes
 * from arrays through _formResultSetMatrix into lists of lists, wrapped in a ResetableIterator and
 * handed to mockResultSet. Result sets are then wrapped in statements that return them from
 * executeQuery, and statements in connections that return them from prepareStatement, with
 * metadata alongside. Each mock result set's iterator is shared state: getters consume it and
 * close rewinds it.
 */
package com.ibm.team.repository.service.internal.schemagen.tests;

import com.ibm.team.repository.common.utest.framework.mock.MockObject;
import com.ibm.team.repository.common.utest.framework.mock.MockObject.ExecMethodCall;
import com.ibm.team.repository.common.utest.framework.mock.MockObject.IFunctor;
import com.ibm.team.repository.common.utest.framework.mock.MockObject.MethodCall;
import com.ibm.team.repository.common.utest.framework.utils.IResetableIterator;
import com.ibm.team.repository.common.utest.framework.utils.ResetableIterator;
import com.ibm.team.repository.common.utest.framework.utils.StringUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DBMockUtils {

    /**
     * Rows in data are lists indexed from zero, while JDBC column indexes start at 1. next only
     * asks whether a row remains and never advances; each getInt or getString call is what pulls
     * the next row.
     */
    public static ResultSet mockResultSet(final String[] colNames, final IResetableIterator<?> data) {

        // The list is passed to createMock before it is filled, so the entries added below reach
        // the mock only through this shared list reference.
        final List<MethodCall> calls = new ArrayList<MethodCall>(10);
        final ResultSet rs = (ResultSet) MockObject.createMock(ResultSet.class, calls, new EmptyResultSet());

        ExecMethodCall emc = new ExecMethodCall("next", new IFunctor() {

            public Object execute(Object[] args) {
                if (data != null && data.hasNext())
                    return true;
                return false;
            }
        }) {
            // Delegates to the functor only while rows remain, so once the iterator is exhausted
            // next answers false.
            @Override
            public Object execute(Object[] args) {
                if (data.hasNext())
                    return super.execute(args);
                else
                    return false;
            }

            // Resetting the count also rewinds the row iterator, which is what lets close below
            // restart the rows.
            @Override
            public void resetCallCount() {
                super.resetCallCount();
                data.reset();
            }
        };
        calls.add(emc);

        // closing the result set rewinds the row iterator
        ExecMethodCall emcClose = new ExecMethodCall("close", null) {
            @Override
            public Object execute(Object[] args) {
                // Resetting emc rewinds data: after reading rows [1] and [2], close makes the next
                // call to next answer true again, and getInt(1) returns 1.
                resetCallCount();
                emc.resetCallCount();
                return null;
            }
        };
        calls.add(emcClose);

        // Checked once at creation, so a result set with no rows has no getInt or getString entry
        // and those calls fall to the EmptyResultSet default.
        if (data != null && data.hasNext()) {
            calls.add(new ExecMethodCall("getInt", new IFunctor() {
                public Object execute(Object[] args) {
                    Object o = args[0];
                    if (o instanceof Integer) {
                        // The row is consumed only for an Integer index; getInt(2) on row [a, b]
                        // returns b as the raw object, which need not be an Integer.
                        Object row = data.next();
                        return ((List<?>) row).get(((Integer) o).intValue() - 1);
                    }
                    return null;
                }
            }));
        }

        if (data != null && data.hasNext()) {
            calls.add(new ExecMethodCall("getString", new IFunctor() {
                public Object execute(Object[] args) {
                    Object o = args[0];
                    // Unlike getInt, the row is consumed before the argument type is checked, so a
                    // lookup that returns null still uses up a row.
                    Object row = data.next();
                    if (o instanceof Integer) {
                        return ((List<?>) row).get(((Integer) o).intValue() - 1);
                    } else if (o instanceof String) {
                        // A column name is matched by a linear search of colNames; with colNames
                        // {"ID", "NAME"}, getString("NAME") returns the second element of the row.
                        for (int colIndex = 0; colIndex < colNames.length; colIndex++) {
                            if (o.equals(colNames[colIndex])) {
                                return ((List<?>) row).get(colIndex);
                            }
                        }
                        return null;
                    }
                    return null;
                }
            }));
        }

        return rs;
    }

    /**
     * executeQuery is answered by the SQL string passed to it; a string missing from mappings
     * yields null.
     */
    public static PreparedStatement createPreparedSatement(final Map<String, ResultSet> mappings) {
        List<MethodCall> calls = new ArrayList<MethodCall>(10);
        PreparedStatement ps = (PreparedStatement) MockObject.createMock(PreparedStatement.class, calls, new EmptyResultSet());
        calls.add(new MethodCall("close", null));
        calls.add(new ExecMethodCall("executeQuery", new IFunctor() {
            public Object execute(Object[] args) {
                return mappings.get(args[0]);
            }
        }));
        return ps;
    }

    /**
     * Every executeQuery call returns the same rs, whatever SQL it receives, so repeated queries
     * share one row iterator.
     */
    public static PreparedStatement createPreparedSatement(final ResultSet rs) {
        List<MethodCall> calls = new ArrayList<MethodCall>(10);
        PreparedStatement ps = (PreparedStatement) MockObject.createMock(PreparedStatement.class, calls, new EmptyPreparedStatement());
        calls.add(new MethodCall("close", null));
        calls.add(new ExecMethodCall("executeQuery", new IFunctor() {
            public Object execute(Object[] args) {
                return rs;
            }
        }));
        return ps;
    }

    /**
     * prepareStatement looks up the SQL string in mappings and returns null for unknown SQL.
     */
    public static Connection createConnection(final Map<String, PreparedStatement> mappings, final DatabaseMetaData metadata) {
        List<MethodCall> calls = new ArrayList<MethodCall>(10);
        Connection c = (Connection) MockObject.createMock(Connection.class, calls, new EmptyResultSet());
        calls.add(new MethodCall("close", null));
        ExecMethodCall emc = new ExecMethodCall("getMetaData", null) {
            @Override
            public Object execute(Object[] args) {
                // The entry resets its own call count on each call, so repeated getMetaData calls
                // keep returning the same metadata object without their count building up.
                resetCallCount();
                return metadata;
            }
        };
        calls.add(emc);
        calls.add(new ExecMethodCall("prepareStatement", new IFunctor() {
            public Object execute(Object[] args) {
                return mappings.get(args[0]);
            }
        }));

        return c;
    }

    public static Connection createConnection(final Map<String, PreparedStatement> mappings, final PreparedStatement defaultPreparedStatement,
                    final DatabaseMetaData metadata) {
        List<MethodCall> calls = new ArrayList<MethodCall>(10);
        Connection c = (Connection) MockObject.createMock(Connection.class, calls, new EmptyResultSet());
        calls.add(new MethodCall("close", null));
        ExecMethodCall emc = new ExecMethodCall("getMetaData", null) {
            @Override
            public Object execute(Object[] args) {
                resetCallCount();
                return metadata;
            }
        };
        calls.add(emc);
        calls.add(new ExecMethodCall("prepareStatement", new IFunctor() {
            public Object execute(Object[] args) {
                // containsKey is checked rather than the mapped value, so a key mapped to null
                // returns null instead of defaultPreparedStatement.
                if (mappings.keySet().contains(args[0]))
                    return mappings.get(args[0]);
                else
                    return defaultPreparedStatement;
            }
        }));
        return c;
    }

    public static Connection createConnection(PreparedStatement statement, DatabaseMetaData metadata) {
        List<MethodCall> calls = new ArrayList<MethodCall>(10);
        Connection c = (Connection) MockObject.createMock(Connection.class, calls, new EmptyConnection());
        // A plain MethodCall with a fixed return: every prepareStatement call gets statement,
        // whatever SQL it receives.
        calls.add(new MethodCall("prepareStatement", statement));
        ExecMethodCall emc = new ExecMethodCall("getMetaData", null) {
            @Override
            public Object execute(Object[] args) {
                resetCallCount();
                return metadata;
            }
        };
        calls.add(emc);
        calls.add(new MethodCall("close", null));
        return c;
    }

    /**
     * mappings must hold result sets under the keys "getSchemas" and "getTables"; getTables also
     * scans both sets to filter by pattern.
     */
    public static DatabaseMetaData createMetadata(final Map<String, ResultSet> mappings) {
        List<MethodCall> calls = new ArrayList<MethodCall>(10);
        DatabaseMetaData mtdt = (DatabaseMetaData) MockObject.createMock(DatabaseMetaData.class, calls, new EmptyConnection());
        ExecMethodCall emcSchemas = new ExecMethodCall("getSchemas", null) {
            @Override
            public Object execute(Object[] args) {
                resetCallCount();
                return mappings.get("getSchemas");
            }
        };
        calls.add(emcSchemas);
        ExecMethodCall emcTables = new ExecMethodCall("getTables", null) {
            @Override
            public Object execute(Object[] args) {
                resetCallCount();
                // Follows JDBC getTables(catalog, schemaPattern, tableNamePattern, types), so the
                // catalog argument is ignored.
                String schemaPattern = (String) args[1];
                String tableNamePattern = (String) args[2];

                // An empty or null pattern counts as a match, so getTables(null, null, null, null)
                // always returns the mapped "getTables" set.
                if ((StringUtils.isEmpty(schemaPattern) || isValidSchema(schemaPattern))
                                && (StringUtils.isEmpty(tableNamePattern) || isValidTable(tableNamePattern))) {
                    return mappings.get("getTables");
                }

                // A fresh empty result set is returned on no match, rather than null.
                return new EmptyResultSet();
            }

            private boolean isValidSchema(String schemaPattern) {
                ResultSet set = mappings.get("getSchemas");
                try {
                    // Each getString(1) consumes one row of the schema set, and the finally block
                    // closes it, which rewinds it for later callers.
                    while (set.next()) {
                        String tmpSchema = set.getString(1);
                        // The pattern must start with a listed schema, not the reverse: schema row
                        // "REPO" accepts pattern "REPOSITORY".
                        if (schemaPattern.startsWith(tmpSchema)) {
                            return true;
                        }
                    }
                } catch (SQLException e) {
                    //ignore.
                } finally {
                    // Closing rewinds the mock iterator, so the "getTables" set that getTables
                    // returns after isValidTable has scanned it starts again from its first row.
                    try {
                        set.close();
                    } catch (SQLException e) {
                    }
                }
                return false;
            }

            private boolean isValidTable(String tableNamePattern) {
                ResultSet set = mappings.get("getTables");
                try {
                    while (set.next()) {
                        String tmpTable = set.getString(1);
                        // The pattern is used as a regular expression, not a SQL LIKE pattern:
                        // "ITEM" matches table "WORKITEM_DATA", and a "%" is taken literally.
                        if (tmpTable.matches(".*" + tableNamePattern + ".*")) { //$NON-NLS-1$ //$NON-NLS-2$
                            return true;
                        }
                    }
                } catch (SQLException e) {
                    //ignore.
                } finally {
                    try {
                        set.close();
                    } catch (SQLException e) {
                    }
                }
                return false;
            }
        };
        calls.add(emcTables);
        return mtdt;
    }

    /**
     * Uses the empty column name, so the value can be read only by index.
     */
    public static ResultSet createResultSet(Object token) {
        return createResultSet("", token);
    }

    /**
     * An empty column-name array means getString by name always returns null.
     */
    public static ResultSet createResultSetFromRows(Object[] tokens) {
        return createResultSetFromRows(new String[0], tokens);
    }

    /**
     * Each token becomes its own one-column row under the empty name.
     */
    public static ResultSet createResultSetFromColumns(Object[] tokens) {
        return createResultSetFromColumns("", tokens);
    }

    public static ResultSet createResultSet(Object[][] tokens) {
        return createResultSet(new String[0], tokens);
    }

    /**
     * A null token yields zero rows, so next answers false at once.
     */
    public static ResultSet createResultSet(String colName, Object token) {
        List<Object[]> results = new ArrayList<Object[]>(1);
        if (token != null) {
            results.add(new Object[] { token });
        }
        return _formResultSetMatrix(new String[] { colName }, results);
    }

    /**
     * All tokens form a single row; a null array yields zero rows.
     */
    public static ResultSet createResultSetFromRows(String[] colNames, Object[] tokens) {
        List<Object[]> results = new ArrayList<Object[]>(1);
        if (tokens != null) {
            results.add(tokens);
        }
        return _formResultSetMatrix(colNames, results);
    }

    /**
     * Tokens {"a", "b"} give rows [a] and [b], so two calls to next answer true before the rows
     * run out.
     */
    public static ResultSet createResultSetFromColumns(String colName, Object[] tokens) {
        List<Object[]> results = new ArrayList<Object[]>((tokens == null ? 0 : tokens.length));
        if (tokens != null) {
            for (int i = 0; i < tokens.length; i++) {
                Object[] row = new Object[1];
                row[0] = tokens[i];
                results.add(row);
            }
        }
        return _formResultSetMatrix(new String[] { colName }, results);
    }

    public static ResultSet createResultSet(String[] colNames, Object[][] tokens) {
        return _formResultSetMatrix(colNames, tokens);
    }

    /**
     * Each array is copied element by element into a new list, so the rows are read from those
     * lists rather than from the caller's arrays.
     */
    private static ResultSet _formResultSetMatrix(String[] colNames, List<Object[]> rows) {
        List<List<?>> resultSet = new ArrayList<List<?>>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            List<Object> row = new ArrayList<Object>(rows.get(i).length);
            for (int j = 0; j < rows.get(i).length; j++) {
                row.add(rows.get(i)[j]);
            }
            resultSet.add(row);
        }
        // The iterator is taken once here; later rewinds go through ResetableIterator rather than
        // through a new iterator.
        return mockResultSet(colNames, new ResetableIterator<List<?>>(resultSet.iterator()));
    }

    /**
     * Unlike the list version, a null rows array yields one empty row rather than none, so next
     * answers true once.
     */
    private static ResultSet _formResultSetMatrix(String[] colNames, Object[][] rows) {
        List<List<?>> resultSet = new ArrayList<List<?>>((rows == null ? 1 : rows.length));
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                List<Object> row = new ArrayList<Object>(rows[i].length);
                for (int j = 0; j < rows[i].length; j++) {
                    row.add(rows[i][j]);
                }
                resultSet.add(row);
            }
        } else {
            List<Object> row = new ArrayList<Object>();
            resultSet.add(row);
        }
        return mockResultSet(colNames, new ResetableIterator<List<?>>(resultSet.iterator()));
    }

    public static PreparedStatement createIndextPreparedStatement(ResultSet rs) {
        return createPreparedSatement(rs);
    }

    /**
     * Builds a one-row result set holding the boxed index under the empty column name.
     */
    public static PreparedStatement createIndextPreparedStatement(int index) {
        return createIndextPreparedStatement("", index);
    }

    /**
     * A null str gives a statement whose result set has no rows.
     */
    public static PreparedStatement createPreparedStatement(String str) {
        return createPreparedStatement("", str);
    }

    public static PreparedStatement createIndextPreparedStatement(String colName, int index) {
        // Integer.valueOf boxes the index, so the getInt entry, which requires an Integer
        // argument, still reads it by column index 1.
        ResultSet rsOrder = createResultSet(colName, Integer.valueOf(index));
        return createPreparedSatement(rsOrder);
    }

    public static PreparedStatement createPreparedStatement(String colName, String str) {
        ResultSet rsStringOrder = createResultSet(colName, str);
        return createPreparedSatement(rsStringOrder);
    }

}
