/*
 * Checks a database provider's schema and metadata calls against the live tables of the test
 * model, so the same checks run on every supported database. Each database step is wrapped in a
 * ConnectionRunnable and handed to the internal transaction service. The flag is mostly true for
 * metadata reads and false for statements that drop, add or change columns, indices, keys or rows.
 * Tests that alter the schema put it back afterwards: indices are rebuilt, the primary key is
 * reset and nullability is restored, most of it in finally blocks. Small helpers look up the
 * schema, tables, columns and indices from the model by logical name, then compare them with what
 * the provider reports from the database.
 */
package com.ibm.team.repository.service.db.provider.tests;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.internal.tests.DbProviderTestModel;
import com.ibm.team.repository.internal.tests.TestsPackage;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.IIndexStatement;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.db.util.JdbcDBBuilder;
import com.ibm.team.repository.service.internal.rdb.ConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.IDbHeartbeatService;
import com.ibm.team.repository.service.internal.rdb.PluggableJdbcDbBuilder;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;
import com.ibm.team.repository.service.internal.schemagen.util.DBStringBuffer;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.AssertionFailedError;

/**
 * These tests are common to all database types.
 */
public class BasicDbProviderTest extends AbstractRemoteServiceTestCase {

    /**
     * Matched against a table's logical name in getTable, not against its database name.
     */
    private static final String TEST_MODEL_TABLE_NAME = "DbProviderTestModel";
    /**
     * Logical name of the Log table, used only to borrow an index for the nullability test.
     */
    private static final String LOG_MODEL_TABLE_NAME = "Log";
    /**
     * The same namespace serves both to look up the schema and to create the test item type.
     */
    private static final String TEST_MODEL_NS_URI = "com.ibm.team.repository.tests";
    /**
     * Logical column names; getColumn and getIndexForColumn compare them with getLogicalName, not
     * getName.
     */
    private static final String TEST_MODEL_ADD_COLUMN_NAME = "testAddColumn";
    private static final String TEST_MODEL_QUERYABLE_NAME = "queryable";
    private static final String TEST_MODEL_QUERYABLE_UNIQUE_NAME = "queryableUnique";

    /**
     * Unqualified name handed to the persistent mapping schema; the qualified name is then taken
     * from the table found.
     */
    private static final String NONQUALIFIED_TABLE_MAP = "TABLE_MAP"; // $NON-NLS-1$

    public BasicDbProviderTest(String name) {
        super(name);
    }

    /**
     * Compares the column names the provider reads from the database with the column names of the
     * model table.
     */
    public void testGetColumnNames() throws TeamRepositoryException {
        Schema schema = getSchema(TEST_MODEL_NS_URI);
        ITable table = getTable(schema, TEST_MODEL_TABLE_NAME);

        List<String> columns = getColumnNames(table);

        verifyTestModelColumns(columns, table);
    }

    public void testAddAndUpdateColumn() throws TeamRepositoryException {
        // The item is saved before the provider check, so a row exists even on providers that skip
        // the rest.
        DbProviderTestModel testItem = addItemToTable();

        Schema schema = getSchema(TEST_MODEL_NS_URI);
        Table table = getTable(schema, TEST_MODEL_TABLE_NAME);

        Column column = getColumn(table, TEST_MODEL_ADD_COLUMN_NAME);

        // Skipped on db2z and db2i
        if (isDb2z() || isDb2i()) {
            return;
        }

        // The steps form one sequence: drop the test column, prove it is gone, add it back,
        // rebuild indices, prove it is present, then check the row's value before and after a bulk
        // update.
        try {
            // Does anything only for the provider named sqlserver, where every index of the table
            // is dropped first; rebuildIndices below recreates them from the model.
            dropIndicesIfNecessary(table);
            deleteTestColumn(column);
            assertColumnIsDeleted(column);
            addColumn(column);
            rebuildIndices(table);
            assertColumnIsPresent(column);

            // The re-added column starts empty, so the saved row reads null; the value
            // "value_should_be_erased" went with the dropped column.
            assertItemHasTestValue(column, testItem, null);
            // Sets the value in every row of the column, so the saved item must then read exactly
            // "new_value".
            updateAllValuesInColumn(column, "new_value"); // $NON-NLS-1$
            assertItemHasTestValue(column, testItem, "new_value"); // $NON-NLS-1$
        } catch (TeamRepositoryException e) {
            // Only an SQLException cause that the provider classifies as insufficient authority
            // ends the test without failing; any other failure, or a wrapped exception of another
            // kind, is rethrown.
            if (e.getCause() instanceof SQLException && getProvider().isInsufficientAuthorityException((SQLException) e.getCause())) {
                // The database user may lack the required privileges; that case is tolerated
                return;
            }
            throw e;
        }
    }

    /**
     * Runs the same drop, add, rebuild and update sequence as testAddAndUpdateColumn, with the
     * same skips and the same tolerance for insufficient authority.
     */
    public void testDropIndex() throws TeamRepositoryException {
        DbProviderTestModel testItem = addItemToTable();

        Schema schema = getSchema(TEST_MODEL_NS_URI);
        Table table = getTable(schema, TEST_MODEL_TABLE_NAME);

        Column column = getColumn(table, TEST_MODEL_ADD_COLUMN_NAME);

        // Skipped on db2z and db2i
        if (isDb2z() || isDb2i()) {
            return;
        }

        try {
            dropIndicesIfNecessary(table);
            deleteTestColumn(column);
            assertColumnIsDeleted(column);
            addColumn(column);
            rebuildIndices(table);
            assertColumnIsPresent(column);

            assertItemHasTestValue(column, testItem, null);
            updateAllValuesInColumn(column, "new_value"); // $NON-NLS-1$
            assertItemHasTestValue(column, testItem, "new_value"); // $NON-NLS-1$
        } catch (TeamRepositoryException e) {
            if (e.getCause() instanceof SQLException && getProvider().isInsufficientAuthorityException((SQLException) e.getCause())) {
                // The database user may lack the required privileges; that case is tolerated
                return;
            }
            throw e;
        }
    }

    /**
     * Finds model indices by logical column name, then asks the provider, through a live
     * connection, whether the database index is unique.
     */
    public void testIsIndexUnique() throws TeamRepositoryException {
        Schema schema = getSchema(TEST_MODEL_NS_URI);
        Table table = getTable(schema, TEST_MODEL_TABLE_NAME);

        // getIndexForColumn returns the first index in model order that contains the column, or
        // null, hence the assertNotNull before use.
        IIndex index = getIndexForColumn(table, TEST_MODEL_QUERYABLE_NAME);
        assertNotNull("Could not find index for column " + TEST_MODEL_QUERYABLE_NAME, index); // $NON-NLS-1$
        assertIndexIsUnique(index, false);

        index = getIndexForColumn(table, TEST_MODEL_QUERYABLE_UNIQUE_NAME);
        assertNotNull("Could not find index for column " + TEST_MODEL_QUERYABLE_UNIQUE_NAME, index); // $NON-NLS-1$
        assertIndexIsUnique(index, true);
    }

    /**
     * Baseline for the test table is 10 indices, 3 of them unique; two single-column indices are
     * dropped by name and the count is checked again.
     */
    public void testGetIndices() throws TeamRepositoryException {
        Schema schema = getSchema(TEST_MODEL_NS_URI);
        Table table = getTable(schema, TEST_MODEL_TABLE_NAME);

        List<IndexDescriptor> indicesFromDb = internalGetIndicesFromDb(table);

        assertIndexCountAndReturn(indicesFromDb, 10, 3);
        // The table must also carry a two-column index, with queryableUnique first and queryable
        // second.
        verifyTwoColumnIndex(indicesFromDb, table);

        Column column1 = getColumn(table, TEST_MODEL_ADD_COLUMN_NAME);
        Column column2 = getColumn(table, TEST_MODEL_QUERYABLE_UNIQUE_NAME);

        List<String> indicesToDrop = new ArrayList<String>();

        // Collects the names of single-column indices over testAddColumn or queryableUnique. The
        // size check skips the two-column index, and the loop stops once two names are held.
        for (IndexDescriptor indexFromDb : indicesFromDb) {
            if (indicesToDrop.size() == 2) {
                break;
            }

            if (indexFromDb.getColumns().size() != 1) {
                continue;
            }

            String indexName = indexFromDb.getName();

            List<String> indexColumns = indexFromDb.getColumns();
            for (String indexColumn : indexColumns) {
                if (indexColumn.equals(column1.getDbName()) || indexColumn.equals(column2.getDbName())) {
                    indicesToDrop.add(indexName);
                }
            }

        }
        // Exactly two names must be found, otherwise the counts asserted below would not hold.
        assertEquals("Two indices should be found", 2, indicesToDrop.size()); // $NON-NLS-1$
        internalDropIndex2(schema.getDbName(), table.getDbName(), indicesToDrop);
        try {
            indicesFromDb = internalGetIndicesFromDb(table);
            // Dropping two indices leaves 10 - 2 = 8, and the unique count falls from 3 to 2
            // because one of the two dropped indices is unique.
            assertIndexCountAndReturn(indicesFromDb, 8, 2);
        } finally {
            // The rebuild runs in finally, so a failed assertion still leaves the table with its
            // full set of indices for later tests.
            rebuildIndices(table);
        }
        indicesFromDb = internalGetIndicesFromDb(table);
        // After the rebuild the table must again show the 10 / 3 baseline.
        assertIndexCountAndReturn(indicesFromDb, 10, 3);
    }

    /**
     * Column order counts: a two-column index listing queryable before queryableUnique does not
     * match, and if no index matches the test fails.
     */
    private void verifyTwoColumnIndex(List<IndexDescriptor> indicesFromDb, Table table) {
        String firstColumnName = table.findColumn(TEST_MODEL_QUERYABLE_UNIQUE_NAME).getDbName();
        String secondColumnName = table.findColumn(TEST_MODEL_QUERYABLE_NAME).getDbName();

        for (IndexDescriptor indexFromDb : indicesFromDb) {
            List<String> columns = indexFromDb.getColumns();
            if (columns.size() == 2) {
                if (firstColumnName.equals(columns.get(0)) && secondColumnName.equals(columns.get(1))) {
                    return;
                }
            }
        }
        fail("Did not find expected two column index"); // $NON-NLS-1$
    }

    /**
     * Drops the primary key constraint by its model name, checks the index counts, then restores
     * the key from the model in finally.
     */
    public void testSetPrimaryKey() throws TeamRepositoryException {
        ItemTableMap testTableMap = getItemTableMap(TEST_MODEL_NS_URI, TEST_MODEL_TABLE_NAME);
        String schemaName = testTableMap.getTable().getSchema().getDbName();
        String tableName = testTableMap.getTable().getDbName();
        String pkName = testTableMap.getTable().getPrimaryKey().getName();
        internalDropPKConstraint(schemaName, tableName, pkName);
        try {
            List<IndexDescriptor> indicesFromDb = internalGetIndicesFromDb(testTableMap.getTable());
            // The primary key index is a unique one, so dropping it takes the counts from 10 total
            // / 3 unique to 9 / 2.
            assertIndexCountAndReturn(indicesFromDb, 9, 2);
        } finally {
            internalSetPrimaryKey(testTableMap.getTable());
        }
        List<IndexDescriptor> indicesFromDb = internalGetIndicesFromDb(testTableMap.getTable());
        // Once setPrimaryKey has run, the table is back at 10 indices, 3 of them unique.
        assertIndexCountAndReturn(indicesFromDb, 10, 3);
    }

    /**
     * Searches the schema map's root item table maps for the one whose item class name equals the
     * given name; the schema argument is a package namespace URI.
     */
    private ItemTableMap getItemTableMap(String schema, String itemClassName) throws MappingException {
        SchemaMap testSchemaMap = getComponentMetadataProviderManagerService().getProviderForPackage(schema).getSchemaMap();
        for (Iterator iterator = testSchemaMap.getRoots().iterator(); iterator.hasNext();) {
            ItemTableMap itemTableMap = (ItemTableMap) iterator.next();
            if (itemTableMap.getItemClass().getName().equals(itemClassName)) {
                return itemTableMap;
            }
        }
        fail(new StringBuilder("Did not find item table map for schema ").append(schema).append(", class ").append(itemClassName).toString());
        // fail always throws, so this line never runs; it only gives the method a way out that the
        // compiler accepts.
        throw new RuntimeException("Should not be reachable");
    }

    /**
     * Checks both the total number of index descriptors and how many report isUnique; nothing is
     * returned.
     */
    private void assertIndexCountAndReturn(List<IndexDescriptor> indicesFromDb, int expectedTotalCount, int expectedUniqueCount) {
        assertEquals("The number of indices in the index cache is wrong", expectedTotalCount, indicesFromDb.size()); // $NON-NLS-1$
        int actualUniqueCount = 0;
        for (IndexDescriptor index : indicesFromDb) {
            if (index.isUnique()) {
                actualUniqueCount++;
            }
        }
        assertEquals("The number of unique indices in the index cache is wrong", expectedUniqueCount, actualUniqueCount); // $NON-NLS-1$
    }

    /**
     * The provider fills indexMap and keyMap, both keyed by table name, reading from the table map
     * table whose qualified name and TABLE_NAME / SCHEMA_NAME column names are passed in.
     */
    public void testGetIndexDescriptorAndKeyMapForSchema() throws TeamRepositoryException {
        final IDbProvider provider = getProvider();
        Schema schema = getSchema(TEST_MODEL_NS_URI);
        final String schemaName = schema.getName();

        Schema pmsSchema = getPersistentMappingService().getSchema();

        Table tableMap = pmsSchema.getTable(NONQUALIFIED_TABLE_MAP);
        final String tableMapName = tableMap.getQualifiedName();
        // Column names come from the mapped table rather than literals, so provider-specific
        // naming is respected.
        final String tableMapTableNameCol = tableMap.getColumnName("TABLE_NAME");
        final String tableMapSchemaNameCol = tableMap.getColumnName("SCHEMA_NAME");

        // Output maps filled by the provider inside the transaction; declaring them final lets the
        // anonymous runnable use them.
        final Map<String, Map<IndexDescriptor, String>> indexMap = new HashMap<String, Map<IndexDescriptor, String>>();
        final Map<String, String> keyMap = new HashMap<String, String>();
        IRepositoryRunnable<Object> block = new ConnectionRunnable() {

            @Override
            protected void run(Connection c) throws TeamRepositoryException {
                try {
                    provider.getIndexDescriptorAndKeyMapForSchema(c, schemaName, tableMapName, tableMapTableNameCol, tableMapSchemaNameCol, indexMap,
                            keyMap);
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                }
            }

        };

        // Runs as a read with the flag true; any SQLException surfaces wrapped as a
        // TeamRepositoryException.
        getTransactionService().runInTransaction(true, block);

        Table table = getTable(schema, TEST_MODEL_TABLE_NAME);
        String tableName = table.getName();

        // The test table must have a key entry whose value is not blank after trimming.
        assertTrue(new StringBuilder("Key map did not contain ").append(tableName).toString(), keyMap.containsKey(tableName)); // $NON-NLS-1$
        String key = keyMap.get(tableName);
        assertTrue(new StringBuilder("Empty key map value for ").append(tableName).toString(), key.trim().length() > 0);

        assertTrue(new StringBuilder("Index map did not contain ").append(tableName).toString(), indexMap.containsKey(tableName)); // $NON-NLS-1$
        Map<IndexDescriptor, String> testModelIndexMap = indexMap.get(tableName);
        String queryableColumnName = table.getColumnName(TEST_MODEL_QUERYABLE_NAME);
        boolean found = false;
        // found becomes true if any index descriptor for the table lists the queryable column's
        // database name.
        for (IndexDescriptor id : testModelIndexMap.keySet()) {
            for (String colName : id.getColumns()) {
                if (queryableColumnName.equals(colName)) {
                    found = true;
                    continue;
                }
            }
        }
        assertTrue(new StringBuilder("Did not find column ").append(queryableColumnName).toString(), found);
    }

    /**
     * Asks the provider, on a live connection, whether the index is unique, and compares the
     * answer with the expected flag.
     */
    private void assertIndexIsUnique(IIndex index, boolean expectedUnique) throws TeamRepositoryException {
        IRepositoryRunnable<Boolean> block = new ConnectionRunnable<Boolean>() {

            @Override
            protected Boolean runWithResult(Connection c) throws TeamRepositoryException {
                return getProvider().isIndexUnique(index, c);
            }

        };
        // The Boolean result is unboxed for the comparison below.
        boolean isUnique = getTransactionService().runInTransaction(true, block);
        assertEquals(expectedUnique, isUnique);
    }

    /**
     * Only the provider named sqlserver has work here; every other provider leaves the table's
     * indices in place.
     */
    private void dropIndicesIfNecessary(ITable table) throws TeamRepositoryException {
        IDbProvider provider = getProvider();
        if (isSQLServer()) {
            List<? extends IIndex> indices = table.getIndices();
            for (final IIndex index : indices) {
                // The provider builds the drop statement text; each index is dropped in its own
                // write transaction.
                final IIndexStatement stmt = provider.getDropIndexStatement(index);
                IRepositoryRunnable<Object> block = new ConnectionRunnable() {

                    @Override
                    protected void run(Connection c) throws TeamRepositoryException {
                        internalDropIndex(c, stmt);
                        // After the drop, the provider's cached metadata for this index is cleared
                        // so later calls do not see it as existing.
                        getProvider().clearIndexMetadataCache(index);
                    }

                };
                getTransactionService().runInTransaction(false, block);
            }
        }
    }

    /**
     * Runs a provider-built statement as a prepared statement, closes it in finally even when
     * execution fails, and wraps any SQLException.
     */
    private void internalDropIndex(Connection c, IIndexStatement s) throws TeamRepositoryException {
        try {
            PreparedStatement statement = c.prepareStatement(s.getStatement());
            try {
                statement.execute();
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    /**
     * Drops the named indices through the provider, all of them in a single write transaction.
     */
    private void internalDropIndex2(final String schemaName, final String tableName, final List<String> indexNames) throws TeamRepositoryException {
        IRepositoryRunnable<Object> block = new ConnectionRunnable<Object>() {
            @Override
            protected Object runWithResult(Connection c) throws TeamRepositoryException {
                getProvider().dropIndices(schemaName, tableName, indexNames, c);
                return null;
            }

        };
        getTransactionService().runInTransaction(false, block);
    }

    /**
     * Drops the primary key through the provider, identified by schema, table and key name.
     */
    private void internalDropPKConstraint(final String schemaName, final String tableName, final String indexName) throws TeamRepositoryException {
        IRepositoryRunnable<Object> block = new ConnectionRunnable<Object>() {
            @Override
            protected Object runWithResult(Connection c) throws TeamRepositoryException {
                getProvider().dropPrimaryKeyIndex(schemaName, tableName, indexName, c);
                return null;
            }

        };
        getTransactionService().runInTransaction(false, block);
    }

    /**
     * Reads the indices the database currently holds for the table, as IndexDescriptor objects, in
     * a read transaction.
     */
    private List<IndexDescriptor> internalGetIndicesFromDb(final ITable table) throws TeamRepositoryException {
        IRepositoryRunnable<List<IndexDescriptor>> block = new ConnectionRunnable<List<IndexDescriptor>>() {

            @Override
            protected List<IndexDescriptor> runWithResult(Connection c) throws TeamRepositoryException {
                return getProvider().getIndices(table, c);
            }

        };
        return getTransactionService().runInTransaction(true, block);
    }

    /**
     * Recreates the primary key from the model table definition; the runnable returns null, cast
     * to fit its declared return type.
     */
    private void internalSetPrimaryKey(final ITable table) throws TeamRepositoryException {
        IRepositoryRunnable<Object> block = new ConnectionRunnable<Object>() {
            @Override
            protected List<Object> runWithResult(Connection c) throws TeamRepositoryException {
                getProvider().setPrimaryKey(table, c);
                return (List<Object>) null;
            }
        };
        getTransactionService().runInTransaction(false, block);
    }

    /**
     * Service accessors look up the service on every call; nothing is cached in fields.
     */
    private IPersistentMappingService getPersistentMappingService() {
        return getService(IPersistentMappingService.class);
    }
    
    private IDbHeartbeatService getDbHeartbeatService(){
        return getService(IDbHeartbeatService.class);
    }

    private IInternalTransactionService getTransactionService() {
        return getService(IInternalTransactionService.class);
    }

    private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
        return getService(IComponentMetadataProviderManagerService.class);
    }

    /**
     * The provider is reached through the component metadata provider manager each time it is
     * needed.
     */
    private IDbProvider getProvider() {
        return getComponentMetadataProviderManagerService().getDbProvider();
    }

    /**
     * Cast to the concrete Schema, since the helpers need its tables and columns as Table and
     * Column.
     */
    private Schema getSchema(String packageNsUri) throws TeamRepositoryException {
        return (Schema) getComponentMetadataProviderManagerService().getSchema(packageNsUri);
    }

    /**
     * Uses getName rather than getLogicalName so the names match those the provider reads from the
     * database.
     */
    private List<String> getColumnNamesFromModel(ITable table) {
        List<String> columnNames = new ArrayList<String>(table.getColumns().size());
        for (IColumn col : table.getColumns()) {
            columnNames.add(col.getName());
        }
        return columnNames;
    }

    /**
     * Creates and saves one test item with a value in each test column, giving the schema tests a
     * known row.
     */
    private DbProviderTestModel addItemToTable() throws TeamRepositoryException {
        DbProviderTestModel test = (DbProviderTestModel) IItemType.IRegistry.INSTANCE.getItemType(TestsPackage.eINSTANCE.getDbProviderTestModel().getName(),
                TEST_MODEL_NS_URI).createItem();
        test.setTestAddColumn("value_should_be_erased"); // $NON-NLS-1$
        test.setQueryable("queryable"); // $NON-NLS-1$
        test.setNotQueryable("not queryable"); // $NON-NLS-1$
        // Uses the current time in milliseconds as a string, for example 12345 becomes "12345", so
        // each saved item gets a new queryableUnique value; that column has a unique index.
        test.setQueryableUnique(Long.valueOf(new Date().getTime()).toString());
        test.setContextId(IContext.PUBLIC);
        test.setMakeNullable("make nullable"); // $NON-NLS-1$
        // The saved copy returned here carries the item id that internalGet later matches on.
        return (DbProviderTestModel) getService(ILogService.class).save(test);
    }

    /**
     * Verifies the value of the specified column in the specified item matches the expected value
     */
    private void assertItemHasTestValue(Column column, final DbProviderTestModel item, Object expectedValue) throws TeamRepositoryException {
        // Reads the column for this item on a live connection and compares the result with the
        // expected value, which may be null.
        IRepositoryRunnable<String> block = new ConnectionRunnable<String>() {

            @Override
            protected String runWithResult(Connection c) throws TeamRepositoryException {
                return internalGet(c, column, item);
            }

        };
        String value = getTransactionService().runInTransaction(false, block);
        assertEquals(expectedValue, value);
    }

    /**
     * Builds SELECT column FROM table WHERE itemId column = the item's UUID literal, with the
     * table qualified by the schema name from getSchemaName.
     */
    private String internalGet(Connection c, Column column, DbProviderTestModel item) throws TeamRepositoryException {
        Table table = column.getTable();
        Schema schema = table.getSchema();
        // The item id column is found by its logical name, while its database name goes into the
        // WHERE clause.
        Column itemIdColumn = getColumn(table, "itemId");
        String schemaName = getSchemaName(schema);
        DBStringBuffer buffer = new DBStringBuffer(100);
        buffer.select(column.getName()).space().from().space().appendQualifiedName(table.getName(), schemaName).space().where(itemIdColumn.getDbName())
                .equalLiteral(item.getItemId().getUuidValue());

        ResultSet rs = null;
        try {
            PreparedStatement statement = c.prepareStatement(buffer.toString());
            try {
                rs = statement.executeQuery();
                // The item must have a row; the value is then read by the column's name, as a
                // String.
                assertTrue(rs.next());
                return rs.getString(column.getName());
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
    }

    /**
     * Returns the column names the provider reads from the database for the table, in a read
     * transaction.
     */
    private List<String> getColumnNames(final ITable table) throws TeamRepositoryException {
        IInternalTransactionService transactionService = getTransactionService();
        final IDbProvider provider = getProvider();
        IRepositoryRunnable<List<String>> block = new ConnectionRunnable<List<String>>() {

            @Override
            protected List<String> runWithResult(Connection c) throws TeamRepositoryException {
                return provider.getColumnNames(table, c);
            }

        };
        return transactionService.runInTransaction(true, block);
    }

    /**
     * Drops the test column in a write transaction; the SQL itself is built by
     * internalDeleteTestColumn.
     */
    private void deleteTestColumn(final IColumn column) throws TeamRepositoryException {
        IRepositoryRunnable<Object> block = new ConnectionRunnable() {

            @Override
            protected void run(Connection c) throws TeamRepositoryException {
                internalDeleteTestColumn(c, column);
            }

        };
        getTransactionService().runInTransaction(false, block);
    }

    /**
     * Provider checks compare the provider name with a fixed string, ignoring case.
     */
    private boolean isDb2z() {
        return "db2z".equalsIgnoreCase(getProvider().getName());
    }

    private boolean isDb2i() {
        return "db2i".equalsIgnoreCase(getProvider().getName());
    }

    private boolean isOracle() {
        return "oracle".equalsIgnoreCase(getProvider().getName());
    }

    private boolean isSQLServer() {
        return "sqlserver".equalsIgnoreCase(getProvider().getName());
    }

    /**
     * Builds ALTER TABLE qualified-table DROP COLUMN column-name by hand instead of through the
     * provider, then reorganizes the table when needed.
     */
    private void internalDeleteTestColumn(Connection c, IColumn column) throws TeamRepositoryException {
        // Throws before any SQL is built, so no statement is run on the provider named db2z.
        if (isDb2z()) {
            // On db2z, dropping a column is not allowed
            throw new TeamRepositoryException("Cannot delete a column on db2z");
        }

        ITable table = column.getTable();
        ISchema schema = table.getSchema();
        String schemaName = getSchemaName(schema);
        DBStringBuffer sqlBuffer = DBStringBuffer.alterTable().space();
        sqlBuffer.appendQualifiedName(table.getName(), schemaName);
        sqlBuffer.append(" DROP COLUMN "); //$NON-NLS-1$
        sqlBuffer.append(column.getName());

        try {
            PreparedStatement statement = c.prepareStatement(sqlBuffer.toString());
            try {
                statement.execute();
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }

        // The reorganization runs on the same connection, inside the same transaction as the drop.
        reorgIfNecessary(c, table);
    }

    /*
     * On db2, the table is reorganized after dropping a column.
     */
    private void reorgIfNecessary(Connection c, ITable table) throws TeamRepositoryException {
        // Matches only a provider named exactly db2, ignoring case; db2z and db2i do not pass this
        // check.
        if ("db2".equalsIgnoreCase(getProvider().getName())) { // $NON-NLS-1$
            String schemaName = getSchemaName(table.getSchema());
            DBStringBuffer buffer = new DBStringBuffer(100);
            // The qualified table name is placed inside the quoted REORG TABLE command text that
            // is handed to the procedure call.
            buffer.append("CALL SYSPROC.ADMIN_CMD ( 'REORG TABLE ").appendQualifiedName(table.getName(), schemaName).append("' )"); //$NON-NLS-1$ //$NON-NLS-2$
            try {
                PreparedStatement statement = c.prepareStatement(buffer.toString());
                try {
                    statement.execute();
                } finally {
                    statement.close();
                }
            } catch (SQLException e) {
                throw TeamRepositoryExceptionHelper.wrapException(e);
            }
        }
    }

    /**
     * Returns the schema name only when the provider does not use a single schema; otherwise it
     * returns null for appendQualifiedName.
     */
    private String getSchemaName(ISchema schema) {
        String schemaName = null;
        if (!getProvider().useSingleSchema()) {
            // Properly qualify the table name (on some DBs, the table name must be unqualified)
            schemaName = schema.getName();
        }
        return schemaName;
    }

    /**
     * Passes only if the provider's live column list no longer holds the column's name.
     */
    private void assertColumnIsDeleted(IColumn column) throws TeamRepositoryException {
        ITable table = column.getTable();
        List<String> columns = getColumnNames(table);
        String deletedName = column.getName();
        assertFalse("Column was not deleted", columns.contains(deletedName)); //$NON-NLS-1$
    }

    /**
     * The column definition comes from the model column object; the provider adds it in a write
     * transaction.
     */
    private void addColumn(final IColumn column) throws TeamRepositoryException {
        final IDbProvider provider = getProvider();

        IRepositoryRunnable<Object> block = new ConnectionRunnable() {

            @Override
            protected void run(Connection c) throws TeamRepositoryException {
                provider.addColumn(column, null, null, true, c);
            }

        };
        getTransactionService().runInTransaction(false, block);
    }

    /**
     * Wraps the connection in a JdbcDB and lets the pluggable builder create the table's indices
     * from the model definitions, the same path used to restore indices after drops.
     */
    private void rebuildIndices(final ITable table) throws TeamRepositoryException {
        IRepositoryRunnable<Object> block = new ConnectionRunnable() {

            @Override
            protected void run(Connection c) throws TeamRepositoryException {
                JdbcDB db = new JdbcDB(c);
                JdbcDBBuilder builder = new PluggableJdbcDbBuilder(db, table.getSchema(), getProvider());
                try {
                    builder.createIndicesForTable(table, true);
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                }
            }

        };
        getTransactionService().runInTransaction(false, block);
    }

    /**
     * Sets one value in the column for every row of the table through the provider.
     */
    private void updateAllValuesInColumn(final IColumn column, final String newValue) throws TeamRepositoryException {
        final IDbProvider provider = getProvider();
        IRepositoryRunnable<Object> block = new ConnectionRunnable() {

            @Override
            protected void run(Connection c) throws TeamRepositoryException {
                provider.updateAllValuesInColumn(column, newValue, c);
            }

        };
        getTransactionService().runInTransaction(false, block);
    }

    /**
     * The reverse of assertColumnIsDeleted: the provider's live column list must hold the column's
     * name.
     */
    private void assertColumnIsPresent(IColumn column) throws TeamRepositoryException {
        ITable table = column.getTable();
        List<String> columns = getColumnNames(table);
        String deletedName = column.getName();
        assertTrue("Column was not found", columns.contains(deletedName)); //$NON-NLS-1$
    }

    /**
     * Throws AssertionFailedError instead of returning null, so callers can use the result without
     * checks.
     */
    private Table getTable(Schema schema, String tableName) {
        for (Iterator iterator = schema.getTables().iterator(); iterator.hasNext();) {
            Table table = (Table) iterator.next();
            if (table.getLogicalName().equals(tableName)) {
                return table;
            }
        }

        throw new AssertionFailedError(NLS.bind("The table \"{0}\" in schema \"{1}\" could not be found.", tableName, schema.getName())); //$NON-NLS-1$
    }

    /**
     * Same rule as getTable: a missing logical column name fails the test at once.
     */
    private Column getColumn(Table table, String columnName) {
        for (Iterator iterator = table.getColumns().iterator(); iterator.hasNext();) {
            Column eachColumn = (Column) iterator.next();
            if (eachColumn.getLogicalName().equals(columnName)) {
                return eachColumn;
            }
        }

        throw new AssertionFailedError(NLS.bind("The column \"{0}\" in table \"{1}\" could not be found.", columnName, table.getName())); //$NON-NLS-1$
    }

    /**
     * Unlike getTable and getColumn, this returns null when nothing matches, leaving the assertion
     * to the caller.
     */
    private IIndex getIndexForColumn(Table table, String columnName) {
        for (Iterator iterator = table.getIndices().iterator(); iterator.hasNext();) {
            Index eachIndex = (Index) iterator.next();
            for (Iterator columnIterator = eachIndex.getColumns().iterator(); columnIterator.hasNext();) {
                Column eachColumn = (Column) columnIterator.next();
                if (eachColumn.getLogicalName().equals(columnName)) {
                    return eachIndex;
                }
            }
        }

        return null;
    }

    /**
     * Passes only if the sizes are equal and every model column name appears among the names read
     * from the database.
     */
    private void verifyTestModelColumns(List<String> columns, ITable table) {
        List<String> libraryColumns = getColumnNamesFromModel(table);
        assertEquals("Wrong number of columns returned", libraryColumns.size(), columns.size()); //$NON-NLS-1$
        for (String expectedColumn : libraryColumns) {
            assertTrue(new StringBuilder("Did not find column ").append(expectedColumn).toString(), //$NON-NLS-1$
                columns.contains(expectedColumn));
        }
    }

    /**
     * Each data pair holds an input location and the exact string the provider must produce for
     * logging.
     */
    public void testGetLoggableDatabaseLocation() {
        IDbProvider provider = getProvider();
        for (String[] singleTestData : getTestGetLoggableDatabaseLocationData()) {
            String input = singleTestData[0];
            String expectedOutput = singleTestData[1];
            String actualOutput = provider.getLoggableDatabaseLocation(input);
            assertEquals(expectedOutput, actualOutput);
        }
    }
    
    /**
     * The heartbeat is forced first, so the age must be at most 60; an age of 60 passes and 61
     * fails, and the message reports whether the service is enabled.
     */
    public void testHeartbeat() throws Exception{
        IDbHeartbeatService heartbeatService = getDbHeartbeatService();
        heartbeatService.doBeat();
        int age = heartbeatService.getHeartbeatAge();
        if (age > 60) {
            fail(new StringBuilder( "Heartbeat age is not less than 60 seconds.  Age=[").append(age) //$NON-NLS-1$
                .append( "], isEnabled=[").append(heartbeatService.isEnabled()).append( "]").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * The data set depends on the provider: the provider named oracle gets slash-and-at style
     * locations, all others get semicolon-separated properties. In every expected output the user
     * and password values are replaced with xxxxxxxx, while other properties, empty segments and a
     * plain local path stay unchanged.
     */
    private String[][] getTestGetLoggableDatabaseLocationData() {
        if (isOracle()) {
            return new String[][] {
                // URL only
                { "thin:jazzDBuser/pass@localhost:1521/ORCL", "thin:jazzDBuser/xxxxxxxx@localhost:1521/ORCL" }, //$NON-NLS-1$ //$NON-NLS-2$
                // URL only
                { "thin:jazzDBuser/pass@//oracleserver.example.com:1521/ORCL", "thin:jazzDBuser/xxxxxxxx@//oracleserver.example.com:1521/ORCL" }, //$NON-NLS-1$ //$NON-NLS-2$
            };
        }
        return new String[][] {
            // URL only
            { "//localhost:60000/JAZZ3:user=user;password=pass;", "//localhost:60000/JAZZ3:user=xxxxxxxx;password=xxxxxxxx;" }, //$NON-NLS-1$ //$NON-NLS-2$
            // URL only with type
            { "DB2:jdbc:db2://localhost:60000/JAZZ3:user=user;password=pass;", "DB2:jdbc:db2://localhost:60000/JAZZ3:user=xxxxxxxx;password=xxxxxxxx;" }, //$NON-NLS-1$ //$NON-NLS-2$
            // URL with type and an additional property before the credentials
            { "DB2:jdbc:db2://localhost:60000/JAZZ3:fullyMaterializeLobData=false;user=user;password=pass;", //$NON-NLS-1$
                "DB2:jdbc:db2://localhost:60000/JAZZ3:fullyMaterializeLobData=false;user=xxxxxxxx;password=xxxxxxxx;" }, //$NON-NLS-1$
            // Local path
            { "c:/testdb", "c:/testdb" }, //$NON-NLS-1$ //$NON-NLS-2$
            // URL with additional properties
            { "//db2i.example;hold statements=true;user=user;password=pass;metadata source=1;", //$NON-NLS-1$
                "//db2i.example;hold statements=true;user=xxxxxxxx;password=xxxxxxxx;metadata source=1;" }, //$NON-NLS-1$
            // URL only
            { "//localhost:60000/JAZZ3:user=user;password=pass", "//localhost:60000/JAZZ3:user=xxxxxxxx;password=xxxxxxxx" }, //$NON-NLS-1$ //$NON-NLS-2$
            // URL only
            { "//localhost:60000/JAZZ3:password=pass;user=user", "//localhost:60000/JAZZ3:password=xxxxxxxx;user=xxxxxxxx" }, //$NON-NLS-1$ //$NON-NLS-2$
            // URL and with ';' separated params
            { "//localhost:60000/JAZZ3:password=pass;user=user;metadata source=1;", //$NON-NLS-1$
                "//localhost:60000/JAZZ3:password=xxxxxxxx;user=xxxxxxxx;metadata source=1;" }, //$NON-NLS-1$
            // URL and with ';' separated params
            { "//localhost:60000/JAZZ3:password=pass;metadata source=1;user=user", //$NON-NLS-1$
                "//localhost:60000/JAZZ3:password=xxxxxxxx;metadata source=1;user=xxxxxxxx" }, //$NON-NLS-1$
            // URL and with ';' separated params and empty ';'
            { "//localhost:60000/JAZZ3:password=pass;;user=user;;metadata source=1", //$NON-NLS-1$
                "//localhost:60000/JAZZ3:password=xxxxxxxx;;user=xxxxxxxx;;metadata source=1" }, //$NON-NLS-1$

        };
    }

    /**
     * Tests the API for checking column nullability works
     */
    public void testChangeColumnNullability() throws TeamRepositoryException {
        // Skipped on db2z and db2i
        if (isDb2z() || isDb2i()) {
            return;
        }

        // The column is matched by its database name MAKE_NULLABLE, not by its logical name.
        Schema schema = getSchema(TEST_MODEL_NS_URI);
        ITable table = getTable(schema, TEST_MODEL_TABLE_NAME);
        List<IColumn> columns = table.getColumns();
        Column finalColumn = null;
        for (IColumn column : columns) {
            // Column must be defined for this table - if it is not found, the test will assert
            if ("MAKE_NULLABLE".equals(column.getName())) { // $NON-NLS-1$
                finalColumn = (Column) column;
                break;
            }
        }
        assertNotNull("Did not find MAKE_NULLABLE column.", finalColumn); // $NON-NLS-1$

        // Temporarily add an index from another table's model to this table's indices
        Index indexFromOtherModel = (Index) getIndexFromOtherModel();
        // Mutates the shared model's index list in place; the finally block below removes the
        // index again, so other tests see the list as it was.
        finalColumn.getTable().getIndices().add(indexFromOtherModel);
        try {
            final Column c = finalColumn;
            final IDbProvider provider = getProvider();
            IRepositoryRunnable<Object> block = new ConnectionRunnable() {
                @Override
                protected void run(Connection conn) throws TeamRepositoryException {
                    assertFalse(provider.isColumnNullable(c, conn)); // Starts off not being nullable
                    // Changes the column to nullable and checks it within one write transaction on
                    // the same connection.
                    provider.changeColumnNullability(c, true, conn);
                    
                    try {
                        assertTrue(provider.isColumnNullable(c, conn)); // finishes with being nullable
                    } finally {
                        // Runs in finally so the column returns to not nullable even when the
                        // check fails.
                        provider.changeColumnNullability(c, false, conn);
                    }
                }
            };
            getTransactionService().runInTransaction(false, block);
        } finally {
            finalColumn.getTable().getIndices().remove(indexFromOtherModel);
        }
    }
    
    /**
     * Returns the first index of the Log table in model order; fails the test if there is none,
     * and the null return is never reached.
     */
    private IIndex getIndexFromOtherModel() throws TeamRepositoryException {
        Schema schema = getSchema(TEST_MODEL_NS_URI);
        Table table = getTable(schema, LOG_MODEL_TABLE_NAME);
        for (Iterator iterator = table.getIndices().iterator(); iterator.hasNext();) {
            return (IIndex) iterator.next();
        }
        fail("No indexes on Log model?");
        return null;
    }
}
