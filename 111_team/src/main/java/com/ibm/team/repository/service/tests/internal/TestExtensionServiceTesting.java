/*
 * Checks that the test host service hands out the FeedItemQuery implementation of the
 * IFeedItemQuery extension service for direct testing. It asserts only that a non-null instance
 * comes back.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.service.feed.IFeedItemQuery;
import com.ibm.team.repository.service.feed.internal.FeedItemQuery;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

public class TestExtensionServiceTesting extends AbstractRepositoryServiceTest {

	public TestExtensionServiceTesting(String name) {
		super(name);
	}

	public void testGetExtensionServiceToTest() throws TeamServiceRegistryException {
		IFeedItemQuery extensionServiceToTest = getTestHostService().getExtensionServiceToTest(IFeedItemQuery.class, FeedItemQuery.class);
		assertNotNull(extensionServiceToTest);
	}
}
