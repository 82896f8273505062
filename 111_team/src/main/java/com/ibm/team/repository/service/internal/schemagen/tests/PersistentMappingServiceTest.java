/*
 * Unit tests for PersistentMappingService's choice of physical schema names for packages, in both
 * single-schema and multi-schema modes, run against mocked JDBC objects built with DBMockUtils
 * instead of a real database. Each test sets up a Schema and a PACKAGE_MAP Table, fills two maps
 * with canned results (metadata results keyed by method name, prepared statements keyed by SQL
 * text), and builds a mock Connection from them. The service gets that connection through an
 * anonymous subclass whose connection pool always returns it. Between calls the tests put new
 * entries into the same maps to model a database where a package mapping is stored, absent, or
 * where no tables or schemas exist, and then assert the name returned.
 */
package com.ibm.team.repository.service.internal.schemagen.tests;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.utest.framework.setup.RepositoryTestCase;
import com.ibm.team.repository.service.db.provider.AbstractDbProvider;
import com.ibm.team.repository.service.db.provider.BasicJDBCLocation;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.IJDBCLocation;
import com.ibm.team.repository.service.internal.rdb.IConnectionPool;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.IDeferredConnectionRunnable;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.RdbFactory;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.DataTypeMapper;
import com.ibm.team.repository.service.internal.schemagen.GenerationContext;
import com.ibm.team.repository.service.internal.schemagen.PersistentMappingService;
import com.ibm.team.repository.service.internal.schemagen.TableCreationHelper;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EcorePackage;

@SuppressWarnings("restriction")
public class PersistentMappingServiceTest extends RepositoryTestCase {


	/**
	 * Passed to getSchemaNameForPackage next to the upper-case form; each pair of calls expects
	 * the same result, so the lookup ignores the case of the requested schema.
	 */
	private static final String ADDITIONAL_SCHEMA_NAME_LOWERCASE = "test";
	private static final String ADDITIONAL_SCHEMA_NAME = "TEST";

	private static final String FILE_COM_IBM_URI_RESERVED = "com.ibm.team.repository";
	/**
	 * Works out to "com.ibm.team.repository.test", a package URI that extends
	 * FILE_COM_IBM_URI_RESERVED. The two URIs get different expected results in the tests.
	 */
	private static final String FILE_COM_IBM_URI = FILE_COM_IBM_URI_RESERVED + "." + ADDITIONAL_SCHEMA_NAME_LOWERCASE;

	private static final String DB_NAME = "test";
	private static final String SCHEMA_NAME = "JAZZ";
	/**
	 * Rows that the multi-schema tests return from getSchemas. TEST0 and JAZZ0 are already in the
	 * list, so the next free numbered names these tests expect are TEST1 and JAZZ1, not the 0
	 * suffix that the single-schema test expects.
	 */
	private static final String[] SCHEMA_NAMES =  { "JAZZ", "JAZZTEST", ADDITIONAL_SCHEMA_NAME+"0", "JAZZ0" };
	/**
	 * Schema-qualified table name used to build the SQL keys for prepared statements. Each key is
	 * the full query text, so it must match the SQL the service prepares, character for character,
	 * or the mock has no statement to return.
	 */
	private static final String LOGICAL_PACKAGE_MAP = SCHEMA_NAME + ".PACKAGE_MAP";
	/**
	 * Unqualified name given to createTable. The resulting table name feeds the getTables result,
	 * so the service sees the mapping table as present.
	 */
	private static final String LOGICAL_NQ_PACKAGE_MAP = "PACKAGE_MAP";
	
	/**
	 * Set by each test before createTable runs, because createTable reads this field and
	 * tableCreator and has no parameters for them.
	 */
	private Schema schema;
	private TableCreationHelper tableCreator;



	public PersistentMappingServiceTest() {
		super();
	}

	public PersistentMappingServiceTest(String name) {
		super(name);
	}

	/**
	 * Single-schema mode: the schema is virtual, getSchemas returns only JAZZ, and the expected
	 * names fall back to the 0-suffixed forms TEST0 and JAZZ0.
	 */
	public void testGetUsedSchemaNamesSingleSchema() throws TeamRepositoryException, SQLException {
		PersistentMappingService service = null;

		IDbProvider dbProvider = new DummyDbProvider(true);
		schema = createSchema(dbProvider, SCHEMA_NAME, DB_NAME);
		tableCreator = new ICTableCreationHelper(new DataTypeMapper(dbProvider), SCHEMA_NAME);
		Table t = createTable(LOGICAL_NQ_PACKAGE_MAP);
		
		// Canned statements: the extra lookup returns ADDITIONAL_SCHEMA_NAME, getTables returns
		// the PACKAGE_MAP name, and the max-order query returns 1.
		PreparedStatement psAdditionalLookup = DBMockUtils.createPreparedStatement(ADDITIONAL_SCHEMA_NAME);
		ResultSet rsSchemas = DBMockUtils.createResultSet("TABLE_SCHEM",SCHEMA_NAME);
		ResultSet rsTables = DBMockUtils.createResultSet(t.getName());
		PreparedStatement psMaxOrder = DBMockUtils.createIndextPreparedStatement(1);
		
		Map<String, ResultSet> dbMetaDataMapping = new HashMap<String, ResultSet>(10);
		dbMetaDataMapping.put("getSchemas", rsSchemas);
		dbMetaDataMapping.put("getTables", rsTables);
		DatabaseMetaData dmd = DBMockUtils.createMetadata(dbMetaDataMapping);

		Map<String, PreparedStatement> dbprepStMapping = new HashMap<String, PreparedStatement>(10);
		dbprepStMapping.put("SELECT MAX(ORDER_COL) FROM " + LOGICAL_PACKAGE_MAP, psMaxOrder);
		// A statement built with null stands for a package URI that has no stored row, so the
		// first lookups in this test fall through to the service's own choice of name.
		PreparedStatement emptyPsOrder = DBMockUtils.createPreparedStatement(null);
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", emptyPsOrder);

		Connection conn = DBMockUtils.createConnection(dbprepStMapping, psAdditionalLookup, dmd);
		// The service is built around the mock connection and then bound with an empty service map
		// before any lookups run.
		service = createPersistentMappingService(conn, createProvider(), schema);
		service.bindRequiredServices(new HashMap());

		// singleschema will save schema without a check
		service.savePackageSchema(conn, FILE_COM_IBM_URI,   schema);
		// In single-schema mode the test expects exactly two used names.
		Set<String> names = service.getUsedSchemaNames(conn);
		assertEquals(2, names.size());
		// With no stored mapping, both the lower-case and upper-case TEST requests give TEST0, and
		// JAZZ gives JAZZ0.
		String packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, ADDITIONAL_SCHEMA_NAME_LOWERCASE);
		assertEquals("TEST0", packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, ADDITIONAL_SCHEMA_NAME);
		assertEquals("TEST0", packageURI);
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, SCHEMA_NAME);
		assertEquals("JAZZ0", packageURI);

		PreparedStatement psMock = null;
		psMock = DBMockUtils.createPreparedStatement(ADDITIONAL_SCHEMA_NAME);
		// The map entry is replaced after the connection was built. From here on the
		// stored-mapping lookup returns ADDITIONAL_SCHEMA_NAME, and the service is expected to
		// return the stored name instead of a numbered one.
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psMock);
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, ADDITIONAL_SCHEMA_NAME_LOWERCASE);
		assertEquals(ADDITIONAL_SCHEMA_NAME, packageURI);
		
		psMock = DBMockUtils.createPreparedStatement(ADDITIONAL_SCHEMA_NAME);
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psMock);
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, ADDITIONAL_SCHEMA_NAME);
		assertEquals(ADDITIONAL_SCHEMA_NAME, packageURI);

		psMock = DBMockUtils.createPreparedStatement(SCHEMA_NAME);
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psMock);
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, SCHEMA_NAME);
		assertEquals(SCHEMA_NAME, packageURI);
		
		// The reserved URI is expected to resolve to SCHEMA_NAME even when TEST is requested,
		// because a mapping exists and tables are found.
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME_LOWERCASE);  // mappings exist in the database
		assertFalse(ADDITIONAL_SCHEMA_NAME.equals(packageURI));
		assertEquals(SCHEMA_NAME, packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME);  // mappings exist in the database
		assertFalse(ADDITIONAL_SCHEMA_NAME.equals(packageURI));
		assertEquals(SCHEMA_NAME, packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, SCHEMA_NAME);
		assertEquals(SCHEMA_NAME, packageURI);

		// now let check if from scratch.
		PreparedStatement psEmptyStatement = DBMockUtils.createPreparedStatement(null);
		// The stored-mapping lookup is reset to empty while getTables still lists PACKAGE_MAP. For
		// the reserved URI, the expected results switch to the numbered names TEST0 and JAZZ0.
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psEmptyStatement);

		// For the non-reserved URI with no stored row, the requested name TESTSCHEMA is expected
		// back unchanged in every scenario below.
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, "TESTSCHEMA");
		assertEquals("TESTSCHEMA", packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME_LOWERCASE);
		assertFalse(ADDITIONAL_SCHEMA_NAME.equals(packageURI));
		assertFalse(SCHEMA_NAME.equals(packageURI));
		assertEquals("TEST0", packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME);
		assertFalse(ADDITIONAL_SCHEMA_NAME.equals(packageURI));
		assertFalse(SCHEMA_NAME.equals(packageURI));
		assertEquals("TEST0", packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, SCHEMA_NAME);
		assertFalse(ADDITIONAL_SCHEMA_NAME.equals(packageURI));
		assertFalse(SCHEMA_NAME.equals(packageURI));
		assertEquals("JAZZ0", packageURI);


		// now let check if from scratch.
		ResultSet psEmptyResult = DBMockUtils.createResultSet((Object) null);
		// getTables now returns a result built from null, so the mapping table is not found. For
		// the reserved URI, the requested names TEST and JAZZ are then expected back as they are.
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psEmptyStatement);
		dbMetaDataMapping.put("getTables", psEmptyResult );

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, "TESTSCHEMA"); 
		assertEquals("TESTSCHEMA", packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME_LOWERCASE);
		assertEquals(ADDITIONAL_SCHEMA_NAME,packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME);
		assertEquals(ADDITIONAL_SCHEMA_NAME,packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, SCHEMA_NAME);
		assertEquals(SCHEMA_NAME, packageURI);

		// getSchemas is emptied as well. The expectations stay the same as in the previous block,
		// so with neither schemas nor tables visible the requested name is still used.
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psEmptyStatement);
		dbMetaDataMapping.put("getSchemas", psEmptyResult );
		dbMetaDataMapping.put("getTables", psEmptyResult );

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, "TESTSCHEMA");
		assertEquals("TESTSCHEMA", packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME_LOWERCASE);  // cannot find tables defaults to alt schema
		assertEquals(ADDITIONAL_SCHEMA_NAME, packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME);  // cannot find tables defaults to alt schema
		assertEquals(ADDITIONAL_SCHEMA_NAME, packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, SCHEMA_NAME);
		assertEquals(SCHEMA_NAME, packageURI);
	}
	
	/**
	 * Verify the physical schema name chosen for the Jazz schema when multiple
	 * schemas are used: an existing schema is kept, and when the tables are not
	 * found the next free numbered schema is chosen.
	 * 
	 * @throws TeamRepositoryException
	 * @throws SQLException
	 */
	public void testGetJazzDefaultPhysicalSchemaName_multischema() throws TeamRepositoryException, SQLException {

		// Multi-schema provider, with the four SCHEMA_NAMES rows returned from getSchemas.
		IDbProvider dbProvider = new DummyDbProvider(false);
		schema = createSchema(dbProvider, SCHEMA_NAME, DB_NAME);
		tableCreator = new ICTableCreationHelper(new DataTypeMapper(dbProvider), SCHEMA_NAME);
		Table t = createTable(LOGICAL_NQ_PACKAGE_MAP);
		
		PreparedStatement psAdditionalLookup = DBMockUtils.createPreparedStatement(ADDITIONAL_SCHEMA_NAME);
		ResultSet rsSchemas = DBMockUtils.createResultSetFromColumns("TABLE_SCHEM",SCHEMA_NAMES);
		ResultSet rsTables = DBMockUtils.createResultSet(t.getName());
		PreparedStatement psMaxOrder = DBMockUtils.createIndextPreparedStatement(1);
		
		Map<String, ResultSet> dbMetaDataMapping = new HashMap<String, ResultSet>(10);
		dbMetaDataMapping.put("getSchemas", rsSchemas);
		dbMetaDataMapping.put("getTables", rsTables);
		DatabaseMetaData dmd = DBMockUtils.createMetadata(dbMetaDataMapping);

		Map<String, PreparedStatement> dbprepStMapping = new HashMap<String, PreparedStatement>(10);
		dbprepStMapping.put("SELECT MAX(ORDER_COL) FROM " + LOGICAL_PACKAGE_MAP, psMaxOrder);
		PreparedStatement emptyPsOrder = DBMockUtils.createPreparedStatement(null);
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", emptyPsOrder);

		Connection conn = DBMockUtils.createConnection(dbprepStMapping, psAdditionalLookup, dmd);
		// A null last argument is passed in every call in these tests. The first two calls run
		// while getTables lists PACKAGE_MAP, so both requested names are expected back unchanged.
		String name = PersistentMappingService.getJazzDefaultPhysicalSchemaName(conn, SCHEMA_NAME, dbProvider,  null);
		assertEquals("JAZZ", name);

		name = PersistentMappingService.getJazzDefaultPhysicalSchemaName(conn, "JAZZ0", dbProvider,  null);
		assertEquals("JAZZ0", name); // the mapping is stored in the database so use it

		// A new getTables result built from an empty string replaces the PACKAGE_MAP row. The
		// metadata and connection are rebuilt from the updated map before the next call.
		rsTables = DBMockUtils.createResultSet("");
		dbMetaDataMapping.put("getTables", rsTables);

		dmd = DBMockUtils.createMetadata(dbMetaDataMapping);
		conn = DBMockUtils.createConnection(dbprepStMapping, psAdditionalLookup, dmd);
		name = PersistentMappingService.getJazzDefaultPhysicalSchemaName(conn, SCHEMA_NAME, dbProvider,  null);
		// With the tables not found and JAZZ0 among the listed schemas, the expected result is
		// JAZZ1.
		assertEquals("JAZZ1", name); // the mapping is not stored in database so choose the next based on database
	}

	/**
	 * Verify the physical schema name chosen for the Jazz schema when a single
	 * schema is used: the requested name is kept even when the tables are not
	 * found.
	 * 
	 * @throws TeamRepositoryException
	 * @throws SQLException
	 */
	public void testGetJazzDefaultPhysicalSchemaName_singleschema() throws TeamRepositoryException, SQLException {

		// Same data as the multi-schema variant except that the provider is single-schema and
		// getSchemas returns only JAZZ. Only the final expectation differs.
		IDbProvider dbProvider = new DummyDbProvider(true);
		schema = createSchema(dbProvider, SCHEMA_NAME, DB_NAME);
		tableCreator = new ICTableCreationHelper(new DataTypeMapper(dbProvider), SCHEMA_NAME);
		Table t = createTable(LOGICAL_NQ_PACKAGE_MAP);
		
		PreparedStatement psAdditionalLookup = DBMockUtils.createPreparedStatement(ADDITIONAL_SCHEMA_NAME);
		ResultSet rsSchemas = DBMockUtils.createResultSet("TABLE_SCHEM",SCHEMA_NAME);
		ResultSet rsTables = DBMockUtils.createResultSet(t.getName());
		PreparedStatement psMaxOrder = DBMockUtils.createIndextPreparedStatement(1);
		
		Map<String, ResultSet> dbMetaDataMapping = new HashMap<String, ResultSet>(10);
		dbMetaDataMapping.put("getSchemas", rsSchemas);
		dbMetaDataMapping.put("getTables", rsTables);
		DatabaseMetaData dmd = DBMockUtils.createMetadata(dbMetaDataMapping);

		Map<String, PreparedStatement> dbprepStMapping = new HashMap<String, PreparedStatement>(10);
		dbprepStMapping.put("SELECT MAX(ORDER_COL) FROM " + LOGICAL_PACKAGE_MAP, psMaxOrder);
		PreparedStatement emptyPsOrder = DBMockUtils.createPreparedStatement(null);
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", emptyPsOrder);

		Connection conn = DBMockUtils.createConnection(dbprepStMapping, psAdditionalLookup, dmd);
		String name = PersistentMappingService.getJazzDefaultPhysicalSchemaName(conn, SCHEMA_NAME, dbProvider,  null);
		assertEquals("JAZZ", name);

		name = PersistentMappingService.getJazzDefaultPhysicalSchemaName(conn, "JAZZ0", dbProvider,  null);
		assertEquals("JAZZ0", name); // the mapping is stored in the database so use it

		rsTables = DBMockUtils.createResultSet("");
		dbMetaDataMapping.put("getTables", rsTables);

		dmd = DBMockUtils.createMetadata(dbMetaDataMapping);
		conn = DBMockUtils.createConnection(dbprepStMapping, psAdditionalLookup, dmd);
		name = PersistentMappingService.getJazzDefaultPhysicalSchemaName(conn, SCHEMA_NAME, dbProvider,  null);
		assertEquals("JAZZ", name); // single schema keeps the requested name
	}

	
	/**
	 * Multi-schema counterpart of testGetUsedSchemaNamesSingleSchema. It uses the same sequence of
	 * map changes, but getSchemas returns all four SCHEMA_NAMES.
	 */
	public void testGetUsedSchemaNamesMultiSchema() throws TeamRepositoryException, SQLException {
		PersistentMappingService service = null;

		IDbProvider dbProvider = new DummyDbProvider(false);
		schema = createSchema(dbProvider, SCHEMA_NAME, DB_NAME);
		tableCreator = new ICTableCreationHelper(new DataTypeMapper(dbProvider), SCHEMA_NAME);
		Table t = createTable(LOGICAL_NQ_PACKAGE_MAP);
		
		PreparedStatement psAdditionalLookup = DBMockUtils.createPreparedStatement(ADDITIONAL_SCHEMA_NAME);
		ResultSet rsSchemas = DBMockUtils.createResultSetFromColumns("TABLE_SCHEM",SCHEMA_NAMES);
		ResultSet rsTables = DBMockUtils.createResultSet(t.getName());
		PreparedStatement psMaxOrder = DBMockUtils.createIndextPreparedStatement(1);
		
		Map<String, ResultSet> dbMetaDataMapping = new HashMap<String, ResultSet>(10);
		dbMetaDataMapping.put("getSchemas", rsSchemas);
		dbMetaDataMapping.put("getTables", rsTables);
		DatabaseMetaData dmd = DBMockUtils.createMetadata(dbMetaDataMapping);

		Map<String, PreparedStatement> dbprepStMapping = new HashMap<String, PreparedStatement>(10);
		dbprepStMapping.put("SELECT MAX(ORDER_COL) FROM " + LOGICAL_PACKAGE_MAP, psMaxOrder);
		PreparedStatement emptyPsOrder = DBMockUtils.createPreparedStatement(null);
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", emptyPsOrder);

		Connection conn = DBMockUtils.createConnection(dbprepStMapping, psAdditionalLookup, dmd);
		service = createPersistentMappingService(conn, createProvider(), schema);
		service.bindRequiredServices(new HashMap());

		service.savePackageSchema(conn, FILE_COM_IBM_URI,   schema);
		Set<String> names = service.getUsedSchemaNames(conn);
		// The expected count is five here, against two in single-schema mode. The only difference
		// in setup is the provider mode and the four getSchemas rows.
		assertEquals(names.size(), 5);
		String packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, ADDITIONAL_SCHEMA_NAME_LOWERCASE);
		// TEST0 and JAZZ0 are among the listed schemas, so the expected names for a package with
		// no stored row are TEST1 and JAZZ1.
		assertEquals("TEST1", packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, ADDITIONAL_SCHEMA_NAME);
		assertEquals("TEST1", packageURI);
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, SCHEMA_NAME);
		assertEquals("JAZZ1", packageURI);

		PreparedStatement psMock = null;
		
		psMock = DBMockUtils.createPreparedStatement(ADDITIONAL_SCHEMA_NAME);
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psMock);
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, ADDITIONAL_SCHEMA_NAME_LOWERCASE);
		assertEquals(ADDITIONAL_SCHEMA_NAME, packageURI);
		
		psMock = DBMockUtils.createPreparedStatement(ADDITIONAL_SCHEMA_NAME);
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psMock);
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, ADDITIONAL_SCHEMA_NAME);
		assertEquals(ADDITIONAL_SCHEMA_NAME, packageURI);

		psMock = DBMockUtils.createPreparedStatement(SCHEMA_NAME);
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psMock);
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, SCHEMA_NAME);
		assertEquals(SCHEMA_NAME, packageURI);
		
		psMock = DBMockUtils.createPreparedStatement(SCHEMA_NAME);
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psMock);
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, SCHEMA_NAME);
		assertEquals(SCHEMA_NAME, packageURI);

		// A stored mapping is present and the tables are found, so the reserved URI is expected to
		// get SCHEMA_NAME even when TEST is requested.
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME_LOWERCASE);  // not allowed with multi-schema
		assertFalse(ADDITIONAL_SCHEMA_NAME.equals(packageURI));
		assertEquals(SCHEMA_NAME, packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME);  // not allowed with multi-schema
		assertFalse(ADDITIONAL_SCHEMA_NAME.equals(packageURI));
		assertEquals(SCHEMA_NAME, packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, SCHEMA_NAME);
		assertEquals(SCHEMA_NAME, packageURI);

		PreparedStatement psEmptyStatement = DBMockUtils.createPreparedStatement(null);
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psEmptyStatement);

		// Once the stored mapping is emptied, the non-reserved URI gets the requested name back.
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, "TESTSCHEMA");  // multischema will just use the package
		assertEquals("TESTSCHEMA", packageURI);

		// For the reserved URI with no stored row, the asserts exclude TEST, JAZZ, TEST0 and TEST2
		// and pin the result to TEST1, the first numbered name not in the schema list.
		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME_LOWERCASE);  // not allowed with multi-schema
		assertFalse(ADDITIONAL_SCHEMA_NAME.equals(packageURI));
		assertFalse(SCHEMA_NAME.equals(packageURI));
		assertFalse("TEST0".equals(packageURI));
		assertFalse("TEST2".equals(packageURI));
		assertEquals("TEST1", packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME);  // not allowed with multi-schema
		assertFalse(ADDITIONAL_SCHEMA_NAME.equals(packageURI));
		assertFalse(SCHEMA_NAME.equals(packageURI));
		assertFalse("TEST0".equals(packageURI));
		assertFalse("TEST0".equals(packageURI));  // taken
		assertFalse("TEST2".equals(packageURI));
		assertEquals("TEST1", packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, SCHEMA_NAME);
		assertFalse(ADDITIONAL_SCHEMA_NAME.equals(packageURI));
		assertFalse(SCHEMA_NAME.equals(packageURI));
		assertFalse("JAZZ0".equals(packageURI));
		assertFalse("JAZZ2".equals(packageURI));
		assertEquals("JAZZ1", packageURI);


		// now let check if from scratch.
		ResultSet psEmptyResult = DBMockUtils.createResultSet((Object) null);
		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psEmptyStatement);
		// Hiding the tables makes the reserved URI keep the requested names TEST and JAZZ, as in
		// single-schema mode.
		dbMetaDataMapping.put("getTables", psEmptyResult );

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, "TESTSCHEMA");
		assertEquals("TESTSCHEMA", packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME_LOWERCASE);
		assertEquals(ADDITIONAL_SCHEMA_NAME,packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME);
		assertEquals(ADDITIONAL_SCHEMA_NAME,packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, SCHEMA_NAME);
		assertEquals(SCHEMA_NAME, packageURI);

		dbprepStMapping.put("SELECT SCHEMA_NAME FROM " + LOGICAL_PACKAGE_MAP + " WHERE PACKAGE_URI = ?", psEmptyStatement);
		// The getSchemas and getTables results are both emptied. The expectations are the same as
		// in the block above.
		dbMetaDataMapping.put("getSchemas", psEmptyResult );
		dbMetaDataMapping.put("getTables", psEmptyResult );

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI, "TESTSCHEMA");
		assertEquals("TESTSCHEMA", packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME_LOWERCASE);  // cannot find tables defaults to alt schema
		assertEquals(ADDITIONAL_SCHEMA_NAME, packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, ADDITIONAL_SCHEMA_NAME);  // cannot find tables defaults to alt schema
		assertEquals(ADDITIONAL_SCHEMA_NAME, packageURI);

		packageURI = service.getSchemaNameForPackage(FILE_COM_IBM_URI_RESERVED, SCHEMA_NAME);
		assertEquals(SCHEMA_NAME, packageURI);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
	}
	
	/**
	 * Builds a PersistentMappingService whose schema is the one passed in. Its connection pool
	 * hands back the given connection every time, so every query the service makes reaches the
	 * mock maps.
	 */
	private PersistentMappingService createPersistentMappingService(final Connection conn, final IDbProvider dbProvider, final Schema aSchema) {
		final PersistentMappingService service = new PersistentMappingService() {
			public Schema getSchema() {
				return aSchema;
			}
			// Returns a new pool service on each call. Release, discard, close and the idle-time
			// setter do nothing, and the idle-time getters return -1.
			protected IConnectionPoolService getConnectionPoolService() {
				return new IConnectionPoolService() {
					@Override
					public IConnectionPool getConnectionPool() {
						return new IConnectionPool() {
							public void close() {
							}
							public void discardConnection(Connection connection) throws InternalRepositoryException {
							}
							@Override
							public Connection getConnection() {
								return conn;
							}
							public String getLoggableDatabaseLocation() {
								return null;
							}
							@Override
							public void releaseConnection(Connection connection) {
							}
							public void setIdleTime(long i) {
								
							}
							public long getIdleTime() {
								return -1;
							}
						};
					}
					public String getLoggableDatabaseLocation() {
						return null;
					}
					@Override
					public IDbProvider getProvider() {
						return dbProvider;
					}
					public String getCanonicalDatabaseLocation() throws TeamRepositoryException {
						return null;
					}

					// The four with-connection helpers run nothing and return null. Any service
					// path that goes through them gets null rather than a result.
					public <E> E withCurrentConnection(IConnectionRunnable<E> runnable) throws TeamRepositoryException {
						return null;
					}
					public <E> E withNewConnection(IConnectionRunnable<E> runnable) throws TeamRepositoryException {
						return null;
					}
					
					public void setIdleTime(long i) {
						
					}
					public long getIdleTime() {
						return -1;
					}
					public <E> E withNewDeferredConnection(IDeferredConnectionRunnable<E> runnable) throws TeamRepositoryException {
						return null;
					}
					@Override
					public <E> E withCurrentDeferredConnection(IDeferredConnectionRunnable<E> runnable) throws TeamRepositoryException {
						return null;
					}
				};
			}
		};
		return service;
	}

	/**
	 * The no-argument constructor selects multi-schema mode.
	 */
	public static IDbProvider createProvider() {
		return new DummyDbProvider();
	}

	
	/**
	 * Minimal provider: SQL-producing hooks return null, encoding and version checks do nothing,
	 * and single-schema mode is set by the constructor.
	 */
	static class DummyDbProvider extends AbstractDbProvider {

		private boolean singleSchema;

		public DummyDbProvider() {
			this(false);
		}
		
		public DummyDbProvider(boolean singleSchema) {
			this.singleSchema = singleSchema;
		}

		protected String keepAliveSql() {
			return null;
		}

		protected String createInputArgTempTableStatement(String tableName, String columnType) throws TeamRepositoryException {
			return null;
		}

		/**
		 * Only the SQL state 55555 counts as retryable. Any other state, including null, returns
		 * false because the literal's equals is called on the state.
		 */
		public boolean isRetryable(SQLException exp) {
			if ("55555".equals(exp.getSQLState())) {
				return true;
			}
			return false;
 		}

		/**
		 * Chooses a fixed message by SQL state. A null state falls through to the generic message
		 * without error, because the literal's equals is called on it.
		 */
		public String getHumanReadableMessage(SQLException exp, Connection connection) throws SQLException {
			if ("12345".equals(exp.getSQLState())) {
				return "This is a nested human readable message";
			} else if ("55555".equals(exp.getSQLState())) {
				return "Retryable details";
			}
			return "Some unknown exception";
		}

		/**
		 * This flag decides whether createSchema marks the schema virtual and which naming
		 * behaviour the tests expect.
		 */
		@Override
		public boolean useSingleSchema() {
			return singleSchema;
		}

		/**
		 * Wraps the raw location string and passes null for every other component.
		 */
		protected IJDBCLocation createLocationFromUrl(String location) throws TeamRepositoryException {
			return new BasicJDBCLocation(location, null, null, null, null);
		}

		protected void assertUTF8Encoding(Connection connection) throws TeamRepositoryException {
		}

		public void assertRequiredVersion(Connection connection) throws TeamRepositoryException {
		}

		public boolean isRowVersioned(Connection c) throws SQLException {
			return false;
		}
		
	}

    /**
     * Adds nothing beyond TableCreationHelper. It exists so the tests can create an instance with
     * a mapper and a logical schema name.
     */
    private static class ICTableCreationHelper extends TableCreationHelper {

        public ICTableCreationHelper(GenerationContext context) {
            super(context);
        }
        
        public ICTableCreationHelper(DataTypeMapper mapper, String logicalSchemaName) {
            super(mapper, logicalSchemaName);
        }
    }

	/**
	 * Builds a schema for the given provider. It sets the virtual flag only for single-schema
	 * providers, before the logical and database names are set.
	 */
	private Schema createSchema(IDbProvider dbProvider, String logicalSchemaName, String dbName) {
		Schema aSchema = RdbFactory.eINSTANCE.createSchema();
		aSchema.setDbProvider(dbProvider);
		if (dbProvider.useSingleSchema()) {
			aSchema.setVirtual(true);
		}
		aSchema.setLogicalName(logicalSchemaName);
		aSchema.setDbName(dbName);
		return aSchema;
	}

    /**
     * Builds the mapping table with a UUID KEY_UUID column and a string SCHEMA_NAME column, both
     * passing false to createColumn. KEY_UUID serves as both the primary key and the single index
     * column.
     */
    private Table createTable(String tableName) throws MappingException {
        Table table = tableCreator.createTable(schema,tableName);
        Column keyColumn = tableCreator.createColumn(table, RepositoryPackage.eINSTANCE.getUUID(), "KEY_UUID", false);
        tableCreator.createColumn(table, EcorePackage.eINSTANCE.getEString(), "SCHEMA_NAME", false);
        tableCreator.addPrimaryKey(table, new Column[] {keyColumn});
        tableCreator.addIndex(table, new Column[] {keyColumn}, "KEY_UUID", false);
        return table;
    }

	/**
	 * Returns false for every instance of this test class.
	 */
	protected boolean hasEqualsSemantics() {
		return false;
	}

}
