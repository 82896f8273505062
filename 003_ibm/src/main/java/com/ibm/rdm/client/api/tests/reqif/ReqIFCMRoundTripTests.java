/*
 * Round-trip import tests that upload two ReqIF archives into a fresh empty template project. One
 * test imports them into two sibling child streams of a project with configurations enabled. The
 * other imports both into the default configuration of a project without configurations enabled.
 * They only check that the imports complete without throwing, and each import is followed by a
 * thinkPlus(2500) pause.
 */
package com.ibm.rdm.client.api.tests.reqif;

import com.ibm.rdm.client.api.tests.ServerSetupTestCase;

public class ReqIFCMRoundTripTests extends ReqIfAcceptanceTestCase {

	private ExtendedReqIFFixture fixture = null;

	/**
	 * ReqIFCMRoundTripTests Constructor.
	 */
	public ReqIFCMRoundTripTests(String name) {
		super(name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The fixture is rebuilt in every setUp, so tests share no fixture instance.
		fixture = new ExtendedReqIFFixture(this);
	}

	private String FILE1 = "import1.reqifz";
	private String FILE2 = "import2.reqifz";

	public void test_basicTwoStreamImport() throws Exception {
		final ReqIfProjectDescriptor theProject = fixture.createEmptyProject();
		enableConfigurations(theProject.projectUrl);
		String parentConfigurationUrl = getDefaultConfiguration(theProject.projectUrl);
		// Both streams are children of the same default configuration, so each file is imported
		// into its own stream that starts from the same parent.
		final String streamOneConfigurationUrl = ServerSetupTestCase.createChildConfiguration(repository, parentConfigurationUrl,
				theProject.projectName + "STREAM_ONE");
		final String streamTwoConfigurationUrl = ServerSetupTestCase.createChildConfiguration(repository, parentConfigurationUrl,
				theProject.projectName + "STREAM_TWO");

		fixture.uploadAndImport(FILE1, theProject.projectUrl, streamOneConfigurationUrl, true);
		thinkPlus(2500);

		fixture.uploadAndImport(FILE2, theProject.projectUrl, streamTwoConfigurationUrl, true);
		thinkPlus(2500);
	}
	
	public void test_basicOneProjectImport_NonCM() throws Exception {
		final ReqIfProjectDescriptor theProject = fixture.createEmptyProject();
		// Configurations are not enabled here, so both files go into the same default
		// configuration and the second import lands on top of the first.
		final String componentUrl = getDefaultConfiguration(theProject.projectUrl);
		fixture.uploadAndImport(FILE1, theProject.projectUrl, componentUrl, true);
		thinkPlus(2500);

		fixture.uploadAndImport(FILE2, theProject.projectUrl, componentUrl, true);
		thinkPlus(2500);
	}

}
