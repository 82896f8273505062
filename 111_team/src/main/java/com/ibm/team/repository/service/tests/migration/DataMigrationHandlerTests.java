package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.migration.internal.events.MigrationEventDispatcher;
import com.ibm.team.repository.migration.internal.service.IInternalMigrationInfoService;
import com.ibm.team.repository.migration.internal.service.MigrationHandlerDispatcher;
import com.ibm.team.repository.migration.internal.stats.ImportStats;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.ByteArrayInputStream;

public class DataMigrationHandlerTests extends AbstractRemoteServiceTestCase {

	public DataMigrationHandlerTests() {
		// empty
	}

	public DataMigrationHandlerTests(String name) {
		super(name);
	}
	
	public void testRawDataImportWarning() throws Exception {
		IInternalMigrationInfoService migrationInfoService = getService(IInternalMigrationInfoService.class);
		MigrationHandlerDispatcher migrationHandlerDispatcher = migrationInfoService.getMigrationHandlerDispatcher();
		
		// ImportStats is a shared singleton, so counts left over from other imports in the same
		// server are cleared before the assertions below.
		MigrationEventDispatcher.INSTANCE.addRepositoryImportExportListener(ImportStats.INSTANCE);
		
		String testComponentId1 = uniqueName("testRawDataImportWarning1");
		String testComponentId2 = uniqueName("testRawDataImportWarning2");
		String testComponentId3 = uniqueName("testRawDataImportError");
		
		// One stream is shared by all imports; since no handler exists for these ids, the content
		// is apparently never read, and the stream is not reset between calls.
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream("test".getBytes());
		
		ImportStats.INSTANCE.resetRawDataErrorCount();
		
		// Case 1: ignore property is not defined --> error count is expected to be 1
		migrationHandlerDispatcher.importData(testComponentId1, "testFileName", byteArrayInputStream);
		
		long errorCount = ImportStats.INSTANCE.getRawDataErrorCount();
		long warnCount = ImportStats.INSTANCE.getRawDataWarnCount();
		assertTrue("Error count", errorCount == 1);
		assertTrue("Warn count", warnCount == 0);
		
		// Only the error count is reset here; the warn count keeps adding up, which is why the
		// later expectations rise 1, 2, 3.
		ImportStats.INSTANCE.resetRawDataErrorCount();
		
		// Case 2: ignore property is defined --> warn count is expected to be 1
		String componentIds = testComponentId1 + ";" + testComponentId2;
		
		// The list is separated by semicolons. The property is global to the JVM and is never
		// cleared, so it stays set for any test that runs later.
		System.setProperty("com.ibm.team.migration.ignoreDataMigrationHandlerNotPresentForComponents", componentIds);
		
		// importing testComponentId1 --> handler not present, ignored --> warning
		migrationHandlerDispatcher.importData(testComponentId1, "testFileName", byteArrayInputStream);
		
		errorCount = ImportStats.INSTANCE.getRawDataErrorCount();
		warnCount = ImportStats.INSTANCE.getRawDataWarnCount();
		assertTrue("Error count", errorCount == 0);
		assertTrue("Warn count", warnCount == 1);
		
		// importing testComponentId3 --> handler not present, not ignored --> error
		migrationHandlerDispatcher.importData(testComponentId3, "testFileName", byteArrayInputStream);
		
		errorCount = ImportStats.INSTANCE.getRawDataErrorCount();
		warnCount = ImportStats.INSTANCE.getRawDataWarnCount();
		assertTrue("Error count", errorCount == 1);
		assertTrue("Warn count", warnCount == 1);
		
		// importing testComponentId2 --> handler not present, ignored --> warning
		migrationHandlerDispatcher.importData(testComponentId2, "testFileName", byteArrayInputStream);
		
		errorCount = ImportStats.INSTANCE.getRawDataErrorCount();
		warnCount = ImportStats.INSTANCE.getRawDataWarnCount();
		assertTrue("Error count", errorCount == 1);
		assertTrue("Warn count", warnCount == 2);
		
		// re-importing testComponentId1 --> still ignored --> warning
		migrationHandlerDispatcher.importData(testComponentId1, "testFileName", byteArrayInputStream);
		
		errorCount = ImportStats.INSTANCE.getRawDataErrorCount();
		warnCount = ImportStats.INSTANCE.getRawDataWarnCount();
		assertTrue("Error count", errorCount == 1);
		assertTrue("Warn count", warnCount == 3);
	}
}
