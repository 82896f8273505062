/*
 * Collects the CSV import and export tests into one JUnit 3 suite, filled by addTests from the
 * constructor and handed to runners through the static suite method. Most entries add whole test
 * classes, but two entries add single named cases.
 */
package com.ibm.rdm.client.api.tests;

import com.ibm.rdm.client.api.tests.importer.ExportServiceTest;
import com.ibm.rdm.client.api.tests.importer.ExportWorkflowTest;
import com.ibm.rdm.client.api.tests.importer.ImportAndUpdateServiceTest;
import com.ibm.rdm.client.api.tests.importer.ImportExportUtilsTest;
import com.ibm.rdm.client.api.tests.importer.ImportServiceTest;
import com.ibm.rdm.client.api.tests.modules.ModuleImportExportTest;
import com.ibm.rdm.client.api.tests.views.execution.ViewServiceExecutionTestServiceOnly;

import junit.framework.Test;

public class AllCSVTests extends AbstractTestSuite {

	public AllCSVTests() {
		super();
		addTests();
	}
	
	@Override
	protected void addTests() {
		addTestSuite(ImportServiceTest.class);
		addTestSuite(ExportServiceTest.class);
		addTestSuite(ImportExportUtilsTest.class);
		addTestSuite(ImportAndUpdateServiceTest.class);
		addTestSuite(ExportWorkflowTest.class);
		addTestSuite(ModuleImportExportTest.class);
		// Each instance gets one test method name, so only these two CSV export cases of that
		// class join the suite, not all of its tests.
		addTest(new ViewServiceExecutionTestServiceOnly("testCsvExportServiceSpecifications"));
		addTest(new ViewServiceExecutionTestServiceOnly("testCsvExportServiceSpecificationsProject2"));
	}
	
	public static Test suite() {
		return new AllCSVTests();
	}
}
