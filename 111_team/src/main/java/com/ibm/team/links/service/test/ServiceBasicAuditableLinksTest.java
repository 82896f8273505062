/*
 * Exposes the BasicAuditableLinksTest cases as server-side JUnit tests. Each test method carries
 * the same name as a shared test body and forwards to it on commonTest. Before each method, the
 * base setUp installs a service-backed helper into that object and runs its setup, so the shared
 * bodies operate against the link service instead of a client.
 */
package com.ibm.team.links.service.test;

import com.ibm.team.links.common.test.BasicAuditableLinksTest;
import com.ibm.team.links.common.test.framework.AbstractCommonLinkTest;
import com.ibm.team.repository.common.TeamRepositoryException;

@SuppressWarnings("nls")
public class ServiceBasicAuditableLinksTest extends AbstractDelegatingLinkServiceTest {

	/**
	 * Each test case object gets its own shared test instance. Because field initializers run
	 * after super(name), the shared test takes this case's name.
	 */
	BasicAuditableLinksTest commonTest = new BasicAuditableLinksTest(getName());
	
    public ServiceBasicAuditableLinksTest(String name) {
        super(name);
    }

	@Override
	protected AbstractCommonLinkTest commonTest() {
		return commonTest;
	}

    public void testLargeURIs() throws Exception {
    	commonTest.testLargeURIs();
    }
    
	public void testBasicLinkMethods() throws TeamRepositoryException {
		commonTest.testBasicLinkMethods();
	}

    public void testLinkCollection() throws TeamRepositoryException {
    	commonTest.testLinkCollection();
	}

	public void testAuditableItemLinkCreation() throws TeamRepositoryException {
		commonTest.testAuditableItemLinkCreation();
	}

	public void testAuditableURILinkCreation() throws TeamRepositoryException {
		commonTest.testAuditableURILinkCreation();
	}
	
	public void testCreationByEndpoint() throws TeamRepositoryException {
		commonTest.testCreationByEndpoint();
	}

	public void testArchiveLink() throws TeamRepositoryException{
		commonTest.testArchiveLink();
	}

    public void testDeleteLinksOnAutoArchivedTypes() throws TeamRepositoryException {
    	commonTest.testDeleteLinksOnAutoArchivedTypes();
    }

}
