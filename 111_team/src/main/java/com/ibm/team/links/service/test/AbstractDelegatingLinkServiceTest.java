/*
 * Runs a shared link test body on the server against the link service. setUp gets the link
 * service, its service library and the unregistered-link save service, wraps them in a
 * ServiceLinkTestHelper, hands that helper to the subclass's commonTest() and then runs its
 * doSetup. tearDown runs its doTearDown. Subclasses supply commonTest() and forward each of their
 * test methods to it.
 */
package com.ibm.team.links.service.test;

import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.common.test.framework.AbstractCommonLinkTest;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.links.service.test.helpers.ServiceLinkTestHelper;
import com.ibm.team.links.tests.common.service.IRemoteSaveUnregisteredLinkService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("nls")
public abstract class AbstractDelegatingLinkServiceTest extends AbstractRemoteServiceTestCase {
    public static final Log logger = LogFactory.getLog(ILinkService.class);

    public AbstractDelegatingLinkServiceTest(String name) {
        super(name);
    }

    protected ServiceLinkTestHelper helper;

    protected abstract AbstractCommonLinkTest commonTest();

    @Override
    protected void setUp() throws Exception {
    	super.setUp();
        ILinkService linkService = getService(ILinkService.class);
        ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);


        IRemoteSaveUnregisteredLinkService unregSvc = getService(IRemoteSaveUnregisteredLinkService.class);
        helper = new ServiceLinkTestHelper(linkServiceLibrary, unregSvc);

    	// The helper has to be installed before doSetup runs, so that the shared setup works
    	// through the service-backed helper.
    	commonTest().setHelper(helper);
    	commonTest().doSetup();

    }



    @Override
    protected void tearDown() throws Exception {
    	// Unlike setUp, this step checks commonTest() for null, so tearDown does not fail when a
    	// subclass returns no common test.
    	if (commonTest() != null) {
    		commonTest().doTearDown();
    	}
    }


    /**
     * Reads the helper built in setUp, so it is only usable after setUp has run.
     */
    protected IReferenceFactory refFactory() {
        return helper.referenceFactory();
    }
}
