/*
 * Bundles a broad set of cloud acceptance tests into one JUnit 3 suite and clears server state
 * before each of its direct children runs. The constructor first adds the license check and then
 * the rest through addTests, so the run order is the order of the add calls. The runTest override
 * deletes all projects and expires two cached test models, then hands control to the normal
 * TestSuite run.
 */
package com.ibm.rdm.client.api.tests.auto;

import com.ibm.rdm.client.api.tests.AbstractTestSuite;
import com.ibm.rdm.client.api.tests.AllLinkConstraintsServiceTest;
import com.ibm.rdm.client.api.tests.AllLinkPreferencesServiceTest;
import com.ibm.rdm.client.api.tests.CleanupServiceTest;
import com.ibm.rdm.client.api.tests.DumpServiceTest;
import com.ibm.rdm.client.api.tests.LicenseAvailabilityTest;
import com.ibm.rdm.client.api.tests.ReqProMigrationServiceTest;
import com.ibm.rdm.client.api.tests.artifact.ArtifactInfoServiceTest;
import com.ibm.rdm.client.api.tests.artifact.ArtifactUpdateServiceTest;
import com.ibm.rdm.client.api.tests.compactrender.CompactRenderingTestSuite;
import com.ibm.rdm.client.api.tests.components.AllComponentTests;
import com.ibm.rdm.client.api.tests.documentpreview.DocumentPreviewTest;
import com.ibm.rdm.client.api.tests.folders.AllFolderTests;
import com.ibm.rdm.client.api.tests.gadgets.TestServiceProvidingGadgetsService;
import com.ibm.rdm.client.api.tests.importer.ExportServiceTest;
import com.ibm.rdm.client.api.tests.importer.ExportWorkflowTest;
import com.ibm.rdm.client.api.tests.importer.ImportAndUpdateServiceTest;
import com.ibm.rdm.client.api.tests.importer.ImportExportUtilsTest;
import com.ibm.rdm.client.api.tests.importer.ImportServiceTest;
import com.ibm.rdm.client.api.tests.importer.TestRrsXhtmlToTextProcessor;
import com.ibm.rdm.client.api.tests.links.AllLinkByAttributeTests;
import com.ibm.rdm.client.api.tests.model.RRMTestModelCache;
import com.ibm.rdm.client.api.tests.modules.ModuleMergeAPIStructureTest;
import com.ibm.rdm.client.api.tests.modules.ModuleStructureServiceTest;
import com.ibm.rdm.client.api.tests.modules.ModuleStructureUpdateTest;
import com.ibm.rdm.client.api.tests.query.QueryServiceTest_ComponentsEnabled;
import com.ibm.rdm.client.api.tests.query.QueryTextSearchServiceTest_ComponentsEnabled;
import com.ibm.rdm.client.api.tests.query.SparqlQueryServiceTest_ComponentsEnabled;
import com.ibm.rdm.client.api.tests.reqif.AllReqIFServiceAcceptanceTests;
import com.ibm.rdm.client.api.tests.util.JunitUtils;
import com.ibm.rdm.client.api.tests.validity.ValidityServiceTest;
import com.ibm.rdm.client.api.tests.validity.ValidityServiceTest_ComponentsSpecific;
import com.ibm.rdm.client.api.tests.vvc.AllGcTests;
import com.ibm.rdm.continuous.delivery.rm.RmAcceptanceTestsForClm;
import com.ibm.rdm.unit.tests.LinkValidity.ValidityHasherTest;

import junit.framework.Test;
import junit.framework.TestResult;

public class AllCloudTestsPart4 extends AbstractTestSuite {

	public AllCloudTestsPart4() {
		super();
		// Added before addTests is called, so this license check runs ahead of every other test in
		// the suite.
		addTestSuite(LicenseAvailabilityTest.class);
		addTests();
	}
	
	@Override
	protected void addTests() {
		// Prebuilt nested suites added through addTest and whole classes added through
		// addTestSuite go into the same ordered list, so moving a line here changes when that
		// group runs.
		addTest(CompactRenderingTestSuite.suite());
		addTestSuite(ModuleStructureServiceTest.class);
		addTestSuite(ModuleStructureUpdateTest.class);
		addTestSuite(ModuleMergeAPIStructureTest.class);
		addTest(AllGcTests.suite());
		addTestSuite(DocumentPreviewTest.class);
		addTest(AllFolderTests.suite());
		
		addTest(AllLinkPreferencesServiceTest.suite());
		addTest(AllLinkConstraintsServiceTest.suite());
		addTest(AllLinkByAttributeTests.suite());
		// These five import and export classes also make up most of the CSV-only suite, so they
		// run in both collections.
		addTestSuite(ImportServiceTest.class);
		addTestSuite(ExportServiceTest.class);
		addTestSuite(ImportExportUtilsTest.class);
		addTestSuite(ImportAndUpdateServiceTest.class);
		addTestSuite(ExportWorkflowTest.class);
		addTestSuite(TestRrsXhtmlToTextProcessor.class);
		addTestSuite(ReqProMigrationServiceTest.class);
		addTest(AllReqIFServiceAcceptanceTests.suite());
		addTestSuite(ValidityServiceTest.class);
		addTestSuite(ValidityServiceTest_ComponentsSpecific.class);
		addTestSuite(ValidityHasherTest.class);
		addTestSuite(SparqlQueryServiceTest_ComponentsEnabled.class); 
		addTestSuite(QueryServiceTest_ComponentsEnabled.class); 
		addTestSuite(QueryTextSearchServiceTest_ComponentsEnabled.class); 
		addTest(AllComponentTests.suite());
		addTestSuite(TestServiceProvidingGadgetsService.class);
		addTestSuite(CleanupServiceTest.class);
		addTestSuite(DumpServiceTest.class);
		addTest(RmAcceptanceTestsForClm.suite());
		addTestSuite(ArtifactInfoServiceTest.class);
		addTestSuite(ArtifactUpdateServiceTest.class);
	}
	
	@Override
	public void runTest(Test test, TestResult result)
	{
		// TestSuite calls runTest once for each direct child, so this cleanup runs before each
		// class or nested suite added above. For a nested suite such as AllGcTests it runs only
		// once, before all of that suite's tests, not between them.
		try {
			//Delete all the projects in RRM and expire the cached test models before each test.
			JunitUtils.deleteAllProjects();
			// Each cache is selected by its own file name, so a separate RRMTestModelCache
			// instance is created to expire each one, and the variable is reused for the second.
			RRMTestModelCache model = new RRMTestModelCache( "viewtestmodel.ser" );
			model.expireCache();
			model = new RRMTestModelCache( "viewtestmodelWithComponents.ser" );
			model.expireCache();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		// This always runs, even after a cleanup failure, so the child test is never skipped.
		super.runTest(test, result);		
	}
	
	/**
	 * JUnit 3 runners look for this static method to get the suite. Each call builds a new
	 * instance with the full test list.
	 */
	public static Test suite() {
		return new AllCloudTestsPart4();
	}
}
