/*
 * Groups the server-side link test classes into one JUnit 3 suite. The constructor registers each
 * class, and the static suite() is the entry point runners call, which just builds this suite.
 */
package com.ibm.team.links.service.test;

import junit.framework.Test;
import junit.framework.TestSuite;

@SuppressWarnings("nls")
public class AllLinksServiceTests extends TestSuite {
	
    public AllLinksServiceTests() {
    	addTestSuite(ConstrainedLinkTest.class);
    	
    	addTestSuite(ServiceFollowLinksTest.class);
    	addTestSuite(ServiceBasicAuditableLinksTest.class);
    	addTestSuite(ServiceMultipleAuditableLinksTest.class);
    	addTestSuite(ServiceAuditableLinksToVersionablesTest.class);
    	addTestSuite(LinkRegistryLocalizationTest.class);
    }
	
	public static Test suite() {
	    return new AllLinksServiceTests();
	}
}
