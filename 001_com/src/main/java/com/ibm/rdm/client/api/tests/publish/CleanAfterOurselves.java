package com.ibm.rdm.client.api.tests.publish;

/**
 * Just a simple test to help of warranty the repository is left in a state
 * in which it can be used for more test cases without interfering with
 * them in case that the test cases above were passed successfully.
 * No attention is paid to potential failures, so this can be removed
 * if some specific test fails because of them leaving the repository in
 * a bad state.
 */
public class CleanAfterOurselves extends ReportTestCase
{
	private final PublishFixture __publish;
	
	public CleanAfterOurselves()
	{
		__publish = new PublishFixture( this );
	}
	
	
	
	@Override
	protected void setUp() throws Exception
	{
		// The flag is set before super.setUp() so the base setup skips creating a project area for
		// this test.
		shouldCreateProjectArea = false;
		super.setUp();
		//set overlap
		setServerProp( "RDMPublishDeletesOverlapPeriod", "60" );
	}


	public void testCleanUpAllTheProjects()
	{
		try
		{
			// Failures are only logged, so this test passes even when some projects stay in the
			// repository.
			__publish.archiveAllProjectsPresentInRepository();
		}
		catch( Exception e )
		{
			//failure, not a big deal
			System.err.println( "Could not leave behind a nice and clean repository: " + e.getMessage() );
		}
	}
}
