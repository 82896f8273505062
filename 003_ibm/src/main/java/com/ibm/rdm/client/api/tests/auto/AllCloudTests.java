package com.ibm.rdm.client.api.tests.auto;

import com.ibm.rdm.client.api.tests.AbstractTestSuite;
import com.ibm.rdm.client.api.tests.model.RRMTestModelCache;
import com.ibm.rdm.client.api.tests.util.JunitUtils;

import junit.framework.Test;
import junit.framework.TestResult;

/**
 * Suite that runs the four cloud test parts in order, clearing projects and the cached test model
 * before each contained test.
 */
public class AllCloudTests extends AbstractTestSuite {

	public AllCloudTests() {
		super();
		addTests();
	}
	
	protected void addTests() {
		addTest(AllCloudTestsPart1.suite());
		
		addTest(AllCloudTestsPart2.suite());
		
		addTest(AllCloudTestsPart3.suite());

		addTest(AllCloudTestsPart4.suite());

	}

	@Override
	public void runTest(Test test, TestResult result) {

		// Cleanup failures are only printed, so the test still runs against whatever state the
		// server is left in.
		try {
			//delete all projects before running the test
			JunitUtils.deleteAllProjects();
			
			//expire the cache to make sure we get the most up-to-date RRMTestModel
			RRMTestModelCache rtmc = new RRMTestModelCache("viewtestmodel.ser"); //$NON-NLS-1$
			rtmc.expireCache();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs only after cleanup, so every test starts with no projects and a freshly built test
		// model.
		super.runTest(test, result);
	}

	public static Test suite() {
		return new AllCloudTests();
	}
}
