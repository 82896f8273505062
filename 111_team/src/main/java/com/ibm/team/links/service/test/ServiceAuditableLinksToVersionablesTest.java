/*
 * Runs the shared AuditableLinksToVersionablesTest body on the server. The base class wires its
 * service helper into the object returned by commonTest(), and the single test method forwards to
 * it.
 */
package com.ibm.team.links.service.test;

import com.ibm.team.links.common.test.AuditableLinksToVersionablesTest;
import com.ibm.team.links.common.test.framework.AbstractCommonLinkTest;
import com.ibm.team.repository.common.TeamRepositoryException;

@SuppressWarnings("nls")
public class ServiceAuditableLinksToVersionablesTest extends AbstractDelegatingLinkServiceTest {
	
	/**
	 * Initialized after super(name) returns, so getName() already yields this case's name.
	 */
	AuditableLinksToVersionablesTest commonTest= new AuditableLinksToVersionablesTest(getName());
	
	public ServiceAuditableLinksToVersionablesTest(String name) {
		super(name);
	}

	@Override
	protected AbstractCommonLinkTest commonTest() {
		return commonTest;
	}

	public void testAuditableItemLink() throws TeamRepositoryException
	{
		commonTest.testAuditableItemLink();
	}

}
