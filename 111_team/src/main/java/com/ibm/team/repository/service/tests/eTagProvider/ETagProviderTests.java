/*
 * Checks ItemETagProviderRegistry lookups by component id, which return a provider only for the
 * tests component. It also checks that this provider's eTag for a new item equals the item's UUID
 * string.
 */
package com.ibm.team.repository.service.tests.eTagProvider;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.internal.tests.LogProblem;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.service.IItemETagProvider;
import com.ibm.team.repository.service.internal.eTagProvider.ItemETagProviderRegistry;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

@Secure
public class ETagProviderTests extends AbstractRemoteServiceTestCase {

	public ETagProviderTests() {
		super();
	}

	public ETagProviderTests(String name) {
		super(name);
	}

	public void testETagProviderRegistry() throws Exception {
		// An unknown component id has no registered provider.
		IItemETagProvider eTagProvider = ItemETagProviderRegistry.INSTANCE.getETagProviderFor("dummyComponentId");
		assertNull(eTagProvider);
		// our repository component doesn't have an etag provider
		eTagProvider = ItemETagProviderRegistry.INSTANCE.getETagProviderFor("com.ibm.team.repository");
		assertNull(eTagProvider);
		eTagProvider = ItemETagProviderRegistry.INSTANCE
				.getETagProviderFor("com.ibm.team.repository.tests");
		assertNotNull(eTagProvider);
	}
	
	public void testETagProvider() throws Exception {
		IItemETagProvider eTagProvider = ItemETagProviderRegistry.INSTANCE
				.getETagProviderFor("com.ibm.team.repository.tests");
		assertNotNull(eTagProvider);
		LogProblem problem = TestsFactory.eINSTANCE.createLogProblem();
		// The item needs an ID because the assertion below expects the eTag to equal that ID's
		// string value; the request is passed as null.
		problem.setItemId(UUID.generate());
		// uses the test etag provider registered for the tests component
		String eTag = eTagProvider.getETagForRequest(null, problem);
		assertNotNull(eTag);
		assertEquals(problem.getItemId().getUuidValue(), eTag);
	}
}
