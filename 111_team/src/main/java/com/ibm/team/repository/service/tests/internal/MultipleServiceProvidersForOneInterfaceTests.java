package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

public class MultipleServiceProvidersForOneInterfaceTests extends AbstractRemoteServiceTestCase {

	public MultipleServiceProvidersForOneInterfaceTests() {
	}
	
	public MultipleServiceProvidersForOneInterfaceTests(String name) {
		super(name);
	}
	
	private ITestServiceWithStateChange testSvcWithStateChange = null;
	
	/**
	 * Several of the tests in this test class require invoking services.  The services must first be retrieved from the operation context,
	 * which happens in this method.
     */
	@Override
	protected void setUp() throws Exception {
	    // The service is looked up before super.setUp runs, so the lookup must not rely on state
	    // that setUp initializes.
	    testSvcWithStateChange = getService(ITestServiceWithStateChange.class);
		super.setUp();
	}
	
	/*
	 * This test verifies that when another component extends the ITestServiceForMultipleImpl service by overriding the service impl,
	 * the tests component's service impl will be removed and the service provided by another component will be activated.
	 * 
	 * For this test to work properly, the change in state has to be made in a later carrier transaction based on how carrier processes
	 * services.  
	 */
	public void testMultipleServiceProvidersDeclared() throws Exception {
		// The current state is passed back unchanged first so the provider should not switch; the
		// second call flips it and should switch providers.
		boolean isValid = testSvcWithStateChange.isValid();
	
		// invoke the service first
		ITestServiceForMultipleImpl impl = getService(ITestServiceForMultipleImpl.class);
		
		// make state change
		testSvcWithStateChange.changeState(isValid);
			
		// retrieve the same service, should be the same instance since the state did not change
		ITestServiceForMultipleImpl impl2 = getService(ITestServiceForMultipleImpl.class);
		// Same instance is expected because passing the unchanged state must not swap the
		// provider.
		assertEquals("Expected implementations to be the same", impl, impl2);
		
		// make second state change
		testSvcWithStateChange.changeState(!isValid);
			
		// retrieve the same service, should be a new instance, which proves the state change succeeded and
		// is applied to the next carrier transaction
		impl2 = getService(ITestServiceForMultipleImpl.class);
		// A different instance proves the flipped state took effect on the next carrier
		// transaction.
		assertNotEquals("Expected new implementation", impl, impl2);
	}
}
