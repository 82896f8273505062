/*
 * Gathers the automated JUnit tests into one suite tree that runs in the order the tests are
 * added. The constructor adds the license check first and then calls addTests, which adds each
 * area's suite. Some areas are added as TestCase classes through addTestSuite, and others as
 * ready-made Test objects through addTest. runTest is overridden so that every time it is called,
 * it first deletes all projects and expires a serialized model cache, and only then hands the test
 * to the inherited runTest. suite() is the static entry point a JUnit 3 runner uses to build the
 * whole tree.
 */
package com.ibm.rdm.client.api.tests;

import com.ibm.rdm.client.api.tests.bulk.MultiRequestServiceTest;
import com.ibm.rdm.client.api.tests.calm.AllOSLCTests;
import com.ibm.rdm.client.api.tests.compactrender.CompactRenderingTestSuite;
import com.ibm.rdm.client.api.tests.folders.AllFolderTests;
import com.ibm.rdm.client.api.tests.importer.ExportServiceTest;
import com.ibm.rdm.client.api.tests.importer.ImportServiceTest;
import com.ibm.rdm.client.api.tests.locks.LockServiceTest;
import com.ibm.rdm.client.api.tests.model.RRMTestModelCache;
import com.ibm.rdm.client.api.tests.modules.ModuleServiceTestSuite;
import com.ibm.rdm.client.api.tests.process.OperationsTestSuite;
import com.ibm.rdm.client.api.tests.publicapi.AllPublicAPITests;
import com.ibm.rdm.client.api.tests.publish.PublishTestSuite;
import com.ibm.rdm.client.api.tests.query.QueryServiceTest;
import com.ibm.rdm.client.api.tests.query.QueryTextSearchServiceTest;
import com.ibm.rdm.client.api.tests.query.SparqlQueryServiceTest;
import com.ibm.rdm.client.api.tests.reqif.AllReqIFServiceAcceptanceTests;
import com.ibm.rdm.client.api.tests.reqparser.AllRequirementsParsingAcceptanceTestSuites;
import com.ibm.rdm.client.api.tests.review.AllReviewDiffAndValidatorTests;
import com.ibm.rdm.client.api.tests.storedquery.AllStoredQueryTests;
import com.ibm.rdm.client.api.tests.url.bulk.BulkUriAllocationServiceTest;
import com.ibm.rdm.client.api.tests.url.bulk.BulkUriAllocatorUnitLevelTest;
import com.ibm.rdm.client.api.tests.util.JunitUtils;
import com.ibm.rdm.client.api.tests.validation.ValidationServiceTest;
import com.ibm.rdm.client.api.tests.views.ViewServiceTestSuite;
import com.ibm.rdm.client.api.tests.vvc.AllGcTests;
import com.ibm.rdm.client.api.tests.vvc.VVCWalkthroughTest;
import com.ibm.rdm.unit.tests.RmUnitTests;

import junit.framework.JUnit4TestAdapter;
import junit.framework.Test;
import junit.framework.TestResult;

public class AllAutomatedTests extends AbstractTestSuite {

	public AllAutomatedTests() {

		// Added before addTests so the license check comes ahead of every other suite.
		addTestSuite(LicenseAvailabilityTest.class);

		// addTests is protected, so a subclass can replace the set of suites and still keep the
		// license check first.
		addTests();
	}

	protected void addTests() {

		// RmUnitTests is wrapped in JUnit4TestAdapter so a JUnit 4 style class can sit inside this
		// JUnit 3 suite.
		addTest(new JUnit4TestAdapter(RmUnitTests.class));

		addTest(VVCWalkthroughTest.suite());
		addTest(AllGcTests.suite());
		addTest(AutomatedBaseTests.suite());
		addTest(AllFolderTests.suite());
		// addTestSuite builds a suite from a TestCase class by reflection, while addTest takes a
		// Test that already exists, such as the result of a static suite() method or a suite
		// instance.
		addTestSuite(MultiRequestServiceTest.class);
		addTestSuite(ImportServiceTest.class);
		addTestSuite(ExportServiceTest.class);
		addTestSuite(SparqlQueryServiceTest.class);
		addTestSuite(QueryServiceTest.class);
		addTestSuite(QueryTextSearchServiceTest.class);
		addTest(AllRequirementsParsingAcceptanceTestSuites.suite());
		addTestSuite(ValidationServiceTest.class);
		addTestSuite(BulkUriAllocationServiceTest.class);
		addTestSuite(BulkUriAllocatorUnitLevelTest.class);
		addTest(new AllOSLCTests());
		addTest(CompactRenderingTestSuite.suite());
		addTest(OperationsTestSuite.suite());
		addTest(AllPublicAPITests.suite());
		addTest(new AllReviewDiffAndValidatorTests());
		addTest(new AllStoredQueryTests());
		addTestSuite(LockServiceTest.class);
		addTest(AllReqIFServiceAcceptanceTests.suite());
		addTestSuite(SuspectLinksTest.class);
		addTest(PublishTestSuite.suite());
		addTestSuite(LinkPreferencesServiceTest.class);
		addTestSuite(ReqProMigrationServiceTest.class);
		addTestSuite(HistoryServiceTest.class);
		
		addTest(ViewServiceTestSuite.suite());
		addTest(ModuleServiceTestSuite.suite());
	}

	@Override
	public void runTest(Test test, TestResult result) {
      try
      {
    	  // Removing every project means each test starts from a server with no projects left
    	  // behind by earlier tests.
    	  JunitUtils.deleteAllProjects();
		  RRMTestModelCache cache = new RRMTestModelCache("viewtestmodel.ser");
		  // Expiring the cache stored under this file name keeps a later test from reusing a model
		  // cached by an earlier one.
		  cache.expireCache();
      } catch (Exception e)
      {
    	  // The exception is only printed, so a failed cleanup does not stop the test from
    	  // running.
    	  e.printStackTrace();
      }
	  super.runTest(test, result);
	}	
	
  public static Test suite()
  {
    return new AllAutomatedTests();
  }
}
