/*
 * Runs the AbstractFollowLinksTest cases against the server link service as a remote service test.
 * Control starts in run(). With no injected host service, RemoteServiceTestCaseHelper takes over;
 * otherwise JUnit runs the test normally. setUp then uses the injected host service to get the
 * link service, its library and the unregistered-link save service, and builds the helper before
 * calling super.setUp. tearDown clears these references after the superclass cleanup.
 */
package com.ibm.team.links.service.test;

import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.common.test.AbstractFollowLinksTest;
import com.ibm.team.links.common.test.framework.ILinkTestHelper;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.links.service.test.helpers.ServiceLinkTestHelper;
import com.ibm.team.links.tests.common.service.IRemoteSaveUnregisteredLinkService;
import com.ibm.team.repository.service.tests.ITestHostService;
import com.ibm.team.repository.service.tests.remotetests.IRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.remotetests.RemoteServiceTestCaseHelper;

import junit.framework.TestResult;

@SuppressWarnings("nls")
public class ServiceFollowLinksTest extends AbstractFollowLinksTest implements IRemoteServiceTestCase {

	private ILinkService service;
	private ILinkServiceLibrary library;
    private ServiceLinkTestHelper helper;
    private ITestHostService testHostService;

    public ServiceFollowLinksTest(String name) {
        super(name);
    }

    @Override
	protected void setUp() throws Exception {
    	
    	// testHostService must already have been set through setTestHostService, or this call
    	// throws a NullPointerException.
    	service = testHostService.getServiceToTest(ILinkService.class);
    	library = (ILinkServiceLibrary) service.getServiceLibrary(ILinkServiceLibrary.class);

    	IRemoteSaveUnregisteredLinkService unregSvc = testHostService.getServiceToTest(IRemoteSaveUnregisteredLinkService.class);
    	helper = new ServiceLinkTestHelper(library, unregSvc);
    	// Called last so that helper() already returns the service helper when the superclass
    	// setup runs.
    	super.setUp();
    }


    @Override
	protected void tearDown() throws Exception {
    	super.tearDown();
    	helper = null;
    	library = null;
    	service = null;
    }
    
    /**
     * Returns null before setUp and after tearDown.
     */
    protected ILinkTestHelper helper() {
    	return helper;
	}

	@Override
	public ITestHostService getTestHostService() {
		return testHostService;
	}

	@Override
	public void setTestHostService(ITestHostService testHostService) {
		this.testHostService = testHostService;
	}

	@Override
	public void run(TestResult result) {
		if (getTestHostService() == null) {
			RemoteServiceTestCaseHelper.run(this, result);
		}
		else {
			super.run(result);
		}
	}


}
