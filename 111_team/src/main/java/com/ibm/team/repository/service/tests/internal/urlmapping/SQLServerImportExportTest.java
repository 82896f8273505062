/*
 * Manually driven checks of how JPI strings are stored in item tables before and after a database
 * export and import. The populate method saves items of each test type with artifact URIs built
 * from three mapped prefixes and two unmapped ones. It then builds a mapping event from the three
 * prefix pairs and calls the server rename. The verify methods resolve each table and its logical
 * URI column from the schema, gather them in a table-to-columns map, and read the stored value
 * back through JDBC inside a repository transaction. In hashed mode the value is found by joining
 * the queryable JPI mapping group on its SHA1 column and must be a 40-character string that does
 * not start with http; otherwise the column is matched directly against the plain JPI, and after
 * an import the gathered map is also checked against the indices the database provider reports.
 */
package com.ibm.team.repository.service.tests.internal.urlmapping;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditable;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditableSmallString;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditableWithHelper;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditableWithHelperList;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditableWithHelperListSmallString;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPIAuditableWithHelperSmallString;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItem;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemSmallString;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemWithHelper;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemWithHelperSmallString;
import com.ibm.team.repository.internal.tests.jpimappingtest.JPISimpleItemWithTwoURLs;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.IndexDescriptor;
import com.ibm.team.repository.service.internal.schemagen.util.DBStringBuffer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.AssertionFailedError;

import org.eclipse.emf.common.util.EList;

/**
 * Groups the populate and verify steps. The verify steps rely on the populate step's items being
 * in the database they read, since each lookup asserts that a row comes back.
 */
@SuppressWarnings("nls")
public class SQLServerImportExportTest extends AbstractJPIMappingServiceTest {


	/**
	 * Passes the test name to the JUnit 3 style base class.
	 */
	public SQLServerImportExportTest(String name) {
		super(name);
	}


	/*
	 * These tests are run by hand, not as part of every build.
	 * 
	 * 1. Run _testPopulateDbForImportTest to populate the database.
	 * 
	 * 2. Export and import the database.
	 * 
	 * 3. Run _testVerifyDbAfterImportTest or _testVerifyDbAfterExportTest to
	 * verify the stored JPI values.
	 */
	
	private static final String JPI_1 = "https://alpha.example:9443/jts";
	/**
	 * Each URL_n is the target paired with JPI_n in the populate step's mapping list; the verify
	 * steps still look up values built from the JPI_n prefixes.
	 */
	private static final String URL_1 = "https://bravo.example:9443/jts";

	private static final String JPI_2 = "https://charlie.example:9443/jazz";
	private static final String URL_2 = "https://delta.example:9443/jazz";

	private static final String JPI_3 = "https://echo.example:9443/jazz";
	private static final String URL_3 = "https://foxtrot.example:9443/jazz";

	private static final String ARTIFACT_1 = "/jpiAuditable";
	private static final String ARTIFACT_2 = "/jpiSimpleItem";
	private static final String ARTIFACT_3 = "/jpiAuditableWithHelper";
	private static final String ARTIFACT_4 = "/jpiSimpleItemWithHelper";
	private static final String ARTIFACT_5 = "/jpiAuditableWithHelperList";
	private static final String ARTIFACT_6 = "/helperUrl1";
	private static final String ARTIFACT_7 = "/helperUrl2";
	private static final String ARTIFACT_8 = "/jpiSimpleItemWithTwoUrls/url1";
	private static final String ARTIFACT_9 = "/jpiSimpleItemWithTwoUrls/url2";
	private static final String ARTIFACT_10 = "/notMapped";

	/**
	 * ARTIFACT_15 to ARTIFACT_17 repeat the strings of ARTIFACT_5 to ARTIFACT_7, but they are
	 * joined to JPI_3 instead of JPI_1 and JPI_2, so the resulting URIs still differ.
	 */
	private static final String ARTIFACT_11 = "/jpiAuditableSmallString";
	private static final String ARTIFACT_12 = "/jpiSimpleItemSmallString";
	private static final String ARTIFACT_13 = "/jpiAuditableWithHelperSmallString";
	private static final String ARTIFACT_14 = "/jpiSimpleItemWithHelperSmallString";
	private static final String ARTIFACT_15 = "/jpiAuditableWithHelperList";
	private static final String ARTIFACT_16 = "/helperUrl1";
	private static final String ARTIFACT_17 = "/helperUrl2";

	/**
	 * Prefixes that appear in no pair of the mapping list, so the rename has no pair for the items
	 * built from them.
	 */
	private static final String JPI_NOT_MAPPED_1 = "https://golf.example:9443/jts";

	private static final String JPI_NOT_MAPPED_2 = "https://hotel.example:9443/jts";

	/**
	 * Logical table names resolved through the test model schema, each paired with the logical
	 * name of the column that holds its URI; helper-based types name that column through the
	 * helper with a dotted path.
	 */
	private static final String TABLE_NAME_JPIAuditable = "JPIAuditable";
	private static final String HASH_COLUMN_NAME_JPIAuditable = "uri";
	
	private static final String TABLE_NAME_JPISimpleItem = "JPISimpleItem";
	private static final String HASH_COLUMN_NAME_JPISimpleItem = "uri";
	
	private static final String TABLE_NAME_JPIAuditableWithHelper = "JPIAuditableWithHelper";
	private static final String HASH_COLUMN_NAME_JPIAuditableWithHelper = "jpiHelper.uri";
	
	private static final String TABLE_NAME_JPISimpleItemWithHelper = "JPISimpleItemWithHelper";
	private static final String HASH_COLUMN_NAME_JPISimpleItemWithHelper = "jpiHelper.uri";
	
	private static final String TABLE_NAME_JPISimpleItemWithTwoURLs = "JPISimpleItemWithTwoURLs";
	/**
	 * This table has two URI columns, and both are registered for the index check, so that check
	 * needs a match for each.
	 */
	private static final String HASH_COLUMN_NAME1_JPISimpleItemWithTwoURLs = "uri1";
	private static final String HASH_COLUMN_NAME2_JPISimpleItemWithTwoURLs = "uri2";
	
	/**
	 * Small string variants are expected to keep the plain JPI in every mode.
	 */
	private static final String TABLE_NAME_JPIAuditableSmallString = "JPIAuditableSmallString";
	private static final String HASH_COLUMN_NAME_JPIAuditableSmallString = "uri";
	
	private static final String TABLE_NAME_JPISimpleItemSmallString = "JPISimpleItemSmallString";
	private static final String HASH_COLUMN_NAME_JPISimpleItemSmallString = "uri";
	
	private static final String TABLE_NAME_JPIAuditableWithHelperSmallString = "JPIAuditableWithHelperSmallString";
	private static final String HASH_COLUMN_NAME_JPIAuditableWithHelperSmallString = "jpiHelper.uri";
	
	private static final String TABLE_NAME_JPISimpleItemWithHelperSmallString = "JPISimpleItemWithHelperSmallString";
	private static final String HASH_COLUMN_NAME_JPISimpleItemWithHelperSmallString = "jpiHelper.uri";

	/**
	 * Model namespace passed to the component metadata service to get the schema that holds every
	 * table above.
	 */
	private static final String TEST_MODEL_NS_URI = "com.ibm.team.repository.tests.jpimappingtest";
	
	// SHA1 hashes will always be 20 bytes in binary format, and 40 bytes in string format.
	private static final int HASH_VARCHAR_LENGTH = 40;
	
	
	
	/**
	 * Run first: saves items for each test type, then remaps. A JUnit 3 suite built from the class
	 * only collects public methods whose names start with test, so the leading underscore keeps
	 * this method and the two verify methods out of automatic runs.
	 */
	public void _testPopulateDbForImportTest() throws Exception {

		// Saves items with mapped and unmapped JPIs, then remaps them.
		
		UUID mappingEventId = UUID.generate();
		
		// Three pairs, each mapping a JPI prefix to a URL prefix; the same list feeds both the
		// mapping event and the rename call.
		List<URIPair> urlMappings = new ArrayList<URIPair>();
		urlMappings.add(new URIPair(JPI_1, URL_1));
		urlMappings.add(new URIPair(JPI_2, URL_2));
		urlMappings.add(new URIPair(JPI_3, URL_3));
		
		String artifactJPI;
		
		artifactJPI = JPI_1 + ARTIFACT_1;
		JPIAuditable itemToSave = createJPIAuditable(artifactJPI );
		getUnlockedRepositoryItemService().saveItem(itemToSave);
		
		// Two items with unmapped prefixes, one auditable and one simple item, both using
		// ARTIFACT_10.
		artifactJPI = JPI_NOT_MAPPED_1 + ARTIFACT_10;
		JPIAuditable itemToSave2 = createJPIAuditable(artifactJPI );
		getUnlockedRepositoryItemService().saveItem(itemToSave2);
		
		artifactJPI = JPI_NOT_MAPPED_2 + ARTIFACT_10;
		JPISimpleItem simpleItemTosave = createJPISimpleItem(artifactJPI );
		getUnlockedRepositoryItemService().saveItem(simpleItemTosave);
		
		artifactJPI = JPI_2 + ARTIFACT_2;
		JPISimpleItem simpleItemTosave2 = createJPISimpleItem(artifactJPI );
		getUnlockedRepositoryItemService().saveItem(simpleItemTosave2);

		artifactJPI = JPI_1 + ARTIFACT_3;
		JPIAuditableWithHelper itemToSave3 = createJPIAuditableWithHelper(artifactJPI );
		getUnlockedRepositoryItemService().saveItem(itemToSave3);
		
		artifactJPI = JPI_2 + ARTIFACT_4;
		JPISimpleItemWithHelper itemToSave4 = createJPISimpleItemWithHelper(artifactJPI );
		getUnlockedRepositoryItemService().saveItem(itemToSave4);
		
		// The helper list mixes two mapped URIs with one unmapped URI, so one item carries both
		// kinds; the list grows past its initial capacity of two, which ArrayList allows.
		artifactJPI = JPI_1 + ARTIFACT_5;
		List<String> helperURLs = new ArrayList<String>(2);
		helperURLs.add(JPI_2 + ARTIFACT_6);
		helperURLs.add(JPI_2 + ARTIFACT_7);
		helperURLs.add(JPI_NOT_MAPPED_1 + ARTIFACT_10);
		JPIAuditableWithHelperList itemToSave5 = createJPIAuditableWithHelperList(artifactJPI, helperURLs);
		getUnlockedRepositoryItemService().saveItem(itemToSave5);
		
		// One item holding two URIs under different mapped prefixes, JPI_1 and JPI_2.
		artifactJPI = JPI_1 + ARTIFACT_8;
		String artifactJPI2 = JPI_2 + ARTIFACT_9;
		JPISimpleItemWithTwoURLs itemToSave6 = createJPISimpleItemWithMultipleURLs(artifactJPI, artifactJPI2);
		getUnlockedRepositoryItemService().saveItem(itemToSave6);
		
		// Every small string variant uses JPI_3, so the single pair for JPI_3 covers all of them.
		artifactJPI = JPI_3 + ARTIFACT_11;
		JPIAuditableSmallString itemToSave11 = createJPIAuditableSmallString(artifactJPI );
		getUnlockedRepositoryItemService().saveItem(itemToSave11);
		
		artifactJPI = JPI_3 + ARTIFACT_12;
		JPISimpleItemSmallString itemToSave12 = createJPISimpleItemSmallString(artifactJPI );
		getUnlockedRepositoryItemService().saveItem(itemToSave12);
		
		artifactJPI = JPI_3 + ARTIFACT_13;
		JPIAuditableWithHelperSmallString itemToSave13 = createJPIAuditableWithHelperSmallString(artifactJPI );
		getUnlockedRepositoryItemService().saveItem(itemToSave13);
		
		artifactJPI = JPI_3 + ARTIFACT_14;
		JPISimpleItemWithHelperSmallString itemToSave14 = createJPISimpleItemWithHelperSmallString(artifactJPI );
		getUnlockedRepositoryItemService().saveItem(itemToSave14);
		
		artifactJPI = JPI_3 + ARTIFACT_15;
		helperURLs = new ArrayList<String>(2);
		helperURLs.add(JPI_3 + ARTIFACT_16);
		helperURLs.add(JPI_3 + ARTIFACT_17);
		helperURLs.add(JPI_NOT_MAPPED_1 + ARTIFACT_10);
		JPIAuditableWithHelperListSmallString itemToSave15 = createJPIAuditableWithHelperListSmallString(artifactJPI, helperURLs);
		getUnlockedRepositoryItemService().saveItem(itemToSave15);
		
		
		// The event gets the id generated at the start; the rename then receives that event's UUID
		// value, the same pairs and the getTime value of the event's modified time.
		MappingEvent mappingEvent = createMappingEvent(urlMappings, mappingEventId);
		// call server rename to remap the urls
		serverRename(mappingEvent.getEventId().getUuidValue(), urlMappings, mappingEvent.getModified().getTime());
	}
	
	/**
	 * Verify after import: hashed columns must hold hashes, and every registered column must be
	 * indexed.
	 */
	public void _testVerifyDbAfterImportTest()  throws Exception {
		doTestVerifyDbAfterImportExportTest(true);
	}
	
	/**
	 * Verify after export: columns must hold the plain JPI, and no index check runs.
	 */
	public void _testVerifyDbAfterExportTest()  throws Exception {
		doTestVerifyDbAfterImportExportTest(false);
	}
	

	/** Verifies that the JPI columns hold hashed values after an import and the
	 * plain JPI otherwise; small string columns never hold a hash. After an
	 * import it also verifies that the columns are indexed.
	 * 
	 * @param isImport
	 */
	private void doTestVerifyDbAfterImportExportTest(boolean isImport) throws Exception {
		// Collects, for each table checked, the columns whose indices are verified after an
		// import; each table is put once, so no list replaces another.
		Map<Table, List<Column>> indexMap = new HashMap<Table, List<Column>>();
		String jpiArtifactString;
		List<Column> columns;
		Table table;
		Column column;
		
		// the column holds the hash after an import, the plain JPI after an export
		table = getTable(TEST_MODEL_NS_URI, TABLE_NAME_JPIAuditable);
		columns = new ArrayList<Column>();
		// getColumn throws instead of returning null, so a missing column fails inside it with a
		// message naming the column and the table.
		column = getColumn(table, HASH_COLUMN_NAME_JPIAuditable);
		assertNotNull(column);
		columns.add(column);
		indexMap.put(table, columns);
		// The expected value is the JPI-based URI saved by the populate step, JPI_1 + ARTIFACT_1,
		// not the one built from URL_1.
		jpiArtifactString = "https://alpha.example:9443/jts/jpiAuditable";
		assertItemColumnContainsCorrectJPIValue(JPIAuditable.ITEM_TYPE, 
				HASH_COLUMN_NAME_JPIAuditable, jpiArtifactString, isImport);
		
		// the column holds the hash after an import, the plain JPI after an export
		table = getTable(TEST_MODEL_NS_URI, TABLE_NAME_JPISimpleItem);
		columns = new ArrayList<Column>();
		column = getColumn(table, HASH_COLUMN_NAME_JPISimpleItem);
		assertNotNull(column);
		columns.add(column);
		indexMap.put(table, columns);
		jpiArtifactString = "https://charlie.example:9443/jazz/jpiSimpleItem";
		assertItemColumnContainsCorrectJPIValue(JPISimpleItem.ITEM_TYPE, 
				HASH_COLUMN_NAME_JPISimpleItem, jpiArtifactString, isImport);
		
		// the column holds the hash after an import, the plain JPI after an export
		table = getTable(TEST_MODEL_NS_URI, TABLE_NAME_JPIAuditableWithHelper);
		columns = new ArrayList<Column>();
		column = getColumn(table, HASH_COLUMN_NAME_JPIAuditableWithHelper);
		assertNotNull(column);
		columns.add(column);
		indexMap.put(table, columns);
		jpiArtifactString = "https://alpha.example:9443/jts/jpiAuditableWithHelper";
		assertItemColumnContainsCorrectJPIValue(JPIAuditableWithHelper.ITEM_TYPE, 
				HASH_COLUMN_NAME_JPIAuditableWithHelper, jpiArtifactString, isImport);
		
		// the column holds the hash after an import, the plain JPI after an export
		table = getTable(TEST_MODEL_NS_URI, TABLE_NAME_JPISimpleItemWithHelper);
		columns = new ArrayList<Column>();
		column = getColumn(table, HASH_COLUMN_NAME_JPISimpleItemWithHelper);
		assertNotNull(column);
		columns.add(column);
		indexMap.put(table, columns);
		jpiArtifactString = "https://charlie.example:9443/jazz/jpiSimpleItemWithHelper";
		assertItemColumnContainsCorrectJPIValue(JPISimpleItemWithHelper.ITEM_TYPE, 
				HASH_COLUMN_NAME_JPISimpleItemWithHelper, jpiArtifactString, isImport);
		
		// the columns hold the hash after an import, the plain JPI after an export
		table = getTable(TEST_MODEL_NS_URI, TABLE_NAME_JPISimpleItemWithTwoURLs);
		// Both URI columns of this table go into one list, and each is read back with its own
		// expected URI.
		columns = new ArrayList<Column>();
		column = getColumn(table, HASH_COLUMN_NAME1_JPISimpleItemWithTwoURLs);
		assertNotNull(column);
		columns.add(column);
		column = getColumn(table, HASH_COLUMN_NAME2_JPISimpleItemWithTwoURLs);
		assertNotNull(column);
		columns.add(column);
		indexMap.put(table, columns);
		assertItemColumnContainsCorrectJPIValue(JPISimpleItemWithTwoURLs.ITEM_TYPE, 
				HASH_COLUMN_NAME1_JPISimpleItemWithTwoURLs, "https://alpha.example:9443/jts/jpiSimpleItemWithTwoUrls/url1", 
						isImport);
		assertItemColumnContainsCorrectJPIValue(JPISimpleItemWithTwoURLs.ITEM_TYPE, 
				HASH_COLUMN_NAME2_JPISimpleItemWithTwoURLs, "https://charlie.example:9443/jazz/jpiSimpleItemWithTwoUrls/url2", 
						isImport);
		
		// Fixed to false, so small string tables are checked for the plain JPI in both modes; they
		// are still added to the index map.
		boolean shouldContainHash = false;

		// small string columns keep the plain JPI
		table = getTable(TEST_MODEL_NS_URI, TABLE_NAME_JPIAuditableSmallString);
		columns = new ArrayList<Column>();
		column = getColumn(table, HASH_COLUMN_NAME_JPIAuditableSmallString);
		assertNotNull(column);
		columns.add(column);
		indexMap.put(table, columns);
		jpiArtifactString = "https://echo.example:9443/jazz/jpiAuditableSmallString";
		assertItemColumnContainsCorrectJPIValue(JPIAuditableSmallString.ITEM_TYPE, 
				HASH_COLUMN_NAME_JPIAuditableSmallString, jpiArtifactString, shouldContainHash);
	
		// small string columns keep the plain JPI
		table = getTable(TEST_MODEL_NS_URI, TABLE_NAME_JPISimpleItemSmallString);
		columns = new ArrayList<Column>();
		column = getColumn(table, HASH_COLUMN_NAME_JPISimpleItemSmallString);
		assertNotNull(column);
		columns.add(column);
		indexMap.put(table, columns);
		jpiArtifactString = "https://echo.example:9443/jazz/jpiSimpleItemSmallString";
		assertItemColumnContainsCorrectJPIValue(JPISimpleItemSmallString.ITEM_TYPE, 
				HASH_COLUMN_NAME_JPISimpleItemSmallString, jpiArtifactString, shouldContainHash);
		
		// small string columns keep the plain JPI
		table = getTable(TEST_MODEL_NS_URI, TABLE_NAME_JPIAuditableWithHelperSmallString);
		columns = new ArrayList<Column>();
		column = getColumn(table, HASH_COLUMN_NAME_JPIAuditableWithHelperSmallString);
		assertNotNull(column);
		columns.add(column);
		indexMap.put(table, columns);
		jpiArtifactString = "https://echo.example:9443/jazz/jpiAuditableWithHelperSmallString";
		assertItemColumnContainsCorrectJPIValue(JPIAuditableWithHelperSmallString.ITEM_TYPE, 
				HASH_COLUMN_NAME_JPIAuditableWithHelperSmallString, jpiArtifactString, shouldContainHash);
		
		// small string columns keep the plain JPI
		table = getTable(TEST_MODEL_NS_URI, TABLE_NAME_JPISimpleItemWithHelperSmallString);
		columns = new ArrayList<Column>();
		column = getColumn(table, HASH_COLUMN_NAME_JPISimpleItemWithHelperSmallString);
		assertNotNull(column);
		columns.add(column);
		indexMap.put(table, columns);
		jpiArtifactString = "https://echo.example:9443/jazz/jpiSimpleItemWithHelperSmallString";
		assertItemColumnContainsCorrectJPIValue(JPISimpleItemWithHelperSmallString.ITEM_TYPE, 
				HASH_COLUMN_NAME_JPISimpleItemWithHelperSmallString, jpiArtifactString, shouldContainHash);
		
		// verify indices are present
		if(isImport) {
			// Only reached after an import; the export check never inspects indices.
			verifyIndicesForHashedColumns(indexMap);
		}
	}

	/**
	 * Opens a repository transaction to get the provider and its JDBC connection. For each table
	 * it asks the provider for the indices read through that connection and asserts that the
	 * table's columns are covered. The first table that fails stops the run with an assertion
	 * error, which propagates out of the runnable.
	 */
	private void verifyIndicesForHashedColumns(final Map<Table, List<Column>> indexMap) throws TeamRepositoryException {
		
		getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<Object>() {

			public Object run(IRepositoryDataMediator txMediator)
					throws TeamRepositoryException {
				// The casts assume the transaction service hands an RdbRepositoryDataMediator to
				// the runnable; any other mediator would raise a ClassCastException.
				IDbProvider provider = ((RdbRepositoryDataMediator) txMediator).getProvider();
				Connection connection = ((RdbRepositoryDataMediator) txMediator).getTxConnection();
				for(Table table : indexMap.keySet() ) {
					List<Column> columns = indexMap.get(table);
					List<IndexDescriptor> indicesFromDb = provider.getIndices(table, connection);
					boolean indicesExist = verifyIndicesExistForColumns(indicesFromDb, columns);
					assertTrue(indicesExist);
				}
				// The runnable returns nothing; only its assertions matter.
				return null;
			}
		});
	
	}

	/**
	 * For each index, records the index name once for every one of its column names that equals
	 * the database name of a requested column. Returns true when the number of recorded matches
	 * equals the number of requested columns. For example, with columns uri1 and uri2 and an index
	 * on each, two names are recorded and the result is true; with only the uri1 index, one name
	 * is recorded and the result is false.
	 */
	private boolean verifyIndicesExistForColumns(List<IndexDescriptor> indicesFromDb, List<Column> columns) {
		List<String> foundIndexNames = new ArrayList<String>();
		for(IndexDescriptor indexFromDb : indicesFromDb) {
			// Stops reading further indices once as many matches as columns have been recorded;
			// the check runs only between indices, so all matches within one index are added.
			if(foundIndexNames.size()== columns.size()) {
				break;
			}
			String indexName = indexFromDb.getName();
			List<String> indexColumns = indexFromDb.getColumns();
			for(String indexColumn : indexColumns) {
				for(Column column : columns) {
					// Index columns are compared with each column's database name, not with its
					// logical name.
					if(indexColumn.equals(column.getDbName())) {
						foundIndexNames.add(indexName);
					}
				}
			}
		}
		return foundIndexNames.size() == columns.size();
	}


	/**
	 * Looks up the schema registered for the model namespace, then the table by its logical name.
	 */
	private Table getTable(String itemModelName, String tableLogicalName) throws TeamRepositoryException {
		Schema schema = getComponentMetadataProviderManagerService().getSchema(itemModelName);
		return schema.getTable(tableLogicalName);
	}
	
	/**
	 * Linear search by logical name over the table's columns that returns the first match. It
	 * throws AssertionFailedError instead of returning null, so the calling test fails with the
	 * column and table names in its message.
	 */
	private Column getColumn(Table table, String columnName) {
		for (Iterator iterator = table.getColumns().iterator(); iterator.hasNext();) {
			Column eachColumn = (Column) iterator.next();
			if(eachColumn.getLogicalName().equals(columnName)) {
				return eachColumn;
			}
		}
		throw new AssertionFailedError(NLS.bind("The column \"{0}\" in table \"{1}\" could not be found.", columnName, new Object[] { table.getName() }));
	}

	/**
	 * Chooses the hash check or the plain check; for small string columns the caller passes false
	 * whatever the mode.
	 */
	@SuppressWarnings("rawtypes")
	private void assertItemColumnContainsCorrectJPIValue(IItemType itemType, String logicalColumnName, String jpiArtifactString, boolean shouldContainHash) throws TeamRepositoryException {
		if(shouldContainHash) {
			assertItemColumnContainsHashValue(itemType, logicalColumnName, jpiArtifactString);
		} else {
			assertItemColumnDoesNotContainHashValue(itemType, logicalColumnName, jpiArtifactString);
		}
	}

	/**
	 * Finds the physical schema, table and URI column for the item type through the mapping
	 * service, reads the value reached through the mapping group by the JPI, and requires it to
	 * look like a SHA1 hex string.
	 */
	@SuppressWarnings("rawtypes")
	private void assertItemColumnContainsHashValue(IItemType itemType, String logicalColumnName,
			String jpiArtifactString) throws TeamRepositoryException {
		
		ItemTableMap tableMap = getMappingService().getTableMapFor(itemType);
		String logicalSchemaName = tableMap.getTable().getSchema().getName();
		String physicalTableName = tableMap.getTable().getDbName();
		String physicalUriColumnName = null;
		// Scans every feature map: if more than one yields a match for the logical name, the last
		// one sets the physical column name, and if none does the name stays null.
		EList<FeatureMap> featureMaps = tableMap.getFeatureMaps();
			for (FeatureMap featureMap : featureMaps) {
			ColumnMap match = getMatchingColumn(featureMap, logicalColumnName);
				if (match != null) {
					physicalUriColumnName = match.getColumn().getDbName();
				}
			}
		// The query returns the item's own column value for the row whose mapping entry has this
		// JPI; if there is no such row, the test fails inside the query helper.
		String dbUriValue = doGetDbUriValueForJPIItemHashColumn(logicalSchemaName, physicalTableName, physicalUriColumnName,
					jpiArtifactString, true);
		assertEquals(HASH_VARCHAR_LENGTH, dbUriValue.length() );
		assertFalse(dbUriValue.startsWith("http"));
		assertFalse(dbUriValue.startsWith("https"));
	}

	/**
	 * Same lookup of physical names as the hash check, but the value is read by matching the
	 * column itself against the plain JPI.
	 */
	@SuppressWarnings("rawtypes")
	private void assertItemColumnDoesNotContainHashValue(IItemType itemType, String logicalColumnName,
			String jpiArtifactString) throws TeamRepositoryException {
		
		ItemTableMap tableMap = getMappingService().getTableMapFor(itemType);
		String logicalSchemaName = tableMap.getTable().getSchema().getName();
		String physicalTableName = tableMap.getTable().getDbName();
		String physicalUriColumnName = null;
		EList<FeatureMap> featureMaps = tableMap.getFeatureMaps();
			for (FeatureMap featureMap : featureMaps) {
			ColumnMap match = getMatchingColumn(featureMap, logicalColumnName);
				if (match != null) {
					physicalUriColumnName = match.getColumn().getDbName();
				}
			}
		String dbUriValue = doGetDbUriValueForJPIItemHashColumn(logicalSchemaName, physicalTableName, physicalUriColumnName,
					jpiArtifactString, false);
		
		// The row was selected by this very value, so the equality confirms that a row exists and
		// that the value still equals the JPI after the provider's output conversion.
		assertEquals(jpiArtifactString, dbUriValue );
		
	}
	
	/**
	 * Runs one select in a repository transaction and returns the first row's URI column as a
	 * string. The schema name is the provider's single schema when it uses one; otherwise the
	 * logical schema name is used as it is. The SQL text goes through the query rewriter before it
	 * is prepared.
	 */
	private String doGetDbUriValueForJPIItemHashColumn(
			final String logicalSchemaName, final String physicalTableName,
			final String physicalUriColumnName, final String jpiArtifactString, final boolean shouldContainHash) throws TeamRepositoryException {
		
		Object finalResult = getInternalTransactionService().runInTransaction(true, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {

				IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				Connection connection = mediator.getTxConnection();
				RepositoryQueryRewriter rewriter = mediator.getQueryRewriter();
				IDbProvider dbProvider = mediator.getProvider();		

				String physicalSchemaName;
				if(dbProvider.useSingleSchema()) {
					physicalSchemaName = dbProvider.getSingleSchemaName();
				} else {
					physicalSchemaName = logicalSchemaName;
				}
				
				DBStringBuffer buffer = shouldContainHash ? doBuildGetDbUriValueForJPIItemHashColumn(physicalUriColumnName, physicalTableName, physicalSchemaName, jpiArtifactString) : 
														doBuildGetDbUriValueForJPIItemHashColumnNoHash(physicalUriColumnName, physicalTableName, physicalSchemaName, jpiArtifactString);

				// Braced names in the built text are left for the rewriter to turn into SQL the
				// connection can run.
				String actualSQL = rewriter.rewriteQuery(buffer.toString());

				ResultSet rs = null;

				try {
					PreparedStatement statement = connection.prepareStatement(actualSQL);

					try {
						rs = statement.executeQuery();
						// Fails the test when no row matches; when several rows match, only the
						// first is read.
						assertTrue(rs.next());
						// Reads by column label, which is the bare physical column name selected
						// from the qualified table.
						String value = rs.getString(physicalUriColumnName);
						return dbProvider.convertOutputStringData(value);
					} finally {
						// Under JDBC rules, closing the statement also closes its result set, so
						// rs is not closed separately.
						statement.close();
					}
				} catch (SQLException e) {
					// SQL errors leave the runnable as TeamRepositoryException, the only checked
					// type its run method declares.
					throw TeamRepositoryExceptionHelper.wrapException(e);
				}
			}
		});

		// The runnable's result is the converted column value it returned.
		return (String)finalResult;
	}

	private DBStringBuffer doBuildGetDbUriValueForJPIItemHashColumn(
			String physicalUriColumnName, String physicalTableName, String physicalSchemaName, 
			String jpiArtifactString) {
		DBStringBuffer buffer = new DBStringBuffer(300);
		// One variable supplies the group name to the join and to both braced qualifiers, so all
		// three use the same name.
		String queryableRepoGroupName = "REPOSITORY.QUERYABLE_JPI_MAPPING"; // DON'T CHANGE!
		buffer.select().space().appendQualifiedName(physicalTableName, physicalSchemaName).dot().append(physicalUriColumnName)
						.space().from().space().appendQualifiedName(physicalTableName, physicalSchemaName).space()
						.append('{').innerJoin(queryableRepoGroupName).append('}').space().on().space()
						.append('{').append(queryableRepoGroupName).append('}').dot().append("JPI_SHA1").equal(physicalUriColumnName)
						.space().where().space().append('{').append(queryableRepoGroupName).append('}')
						.dot().append("JPI").equalLiteral(jpiArtifactString);
		return buffer;
	}
	
	/**
	 * Builds a plain select of the item column from the qualified table where that column equals
	 * the JPI literal; no mapping group is involved.
	 */
	private DBStringBuffer doBuildGetDbUriValueForJPIItemHashColumnNoHash(
			String physicalUriColumnName, String physicalTableName, String physicalSchemaName, 
			String jpiArtifactString) {
		DBStringBuffer buffer = new DBStringBuffer(300);
		buffer.select().space().appendQualifiedName(physicalTableName, physicalSchemaName).dot().append(physicalUriColumnName)
						.space().from().space().appendQualifiedName(physicalTableName, physicalSchemaName).space()
						.where().space().appendQualifiedName(physicalTableName, physicalSchemaName).dot().append(physicalUriColumnName)
						.equalLiteral(jpiArtifactString);
		return buffer;
	}
	
	/**
	 * Gives the metadata service that getTable uses to obtain model schemas.
	 */
	private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService() {
		return getService(IComponentMetadataProviderManagerService.class);
	}


}
