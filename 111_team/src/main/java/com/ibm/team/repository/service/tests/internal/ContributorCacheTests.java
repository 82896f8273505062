/*
 * Tests that ContributorCache resolves a user ID to a contributor record regardless of case. Each
 * test creates contributors whose IDs carry a random UUID suffix so repeated runs don't collide.
 * It then builds a fresh cache and calls get with the primitive transaction and query services.
 * Where the check is positive, it fetches the returned record and looks for the created
 * contributor among its identities. Other tests add a second contributor whose ID differs only by
 * case, or only where a wildcard character stands, to see which of two near-identical users the
 * lookup picks.
 */
package com.ibm.team.repository.service.tests.internal;

import java.util.Iterator;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.ContributorCache;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

public class ContributorCacheTests extends AbstractRepositoryServiceTest {

	public ContributorCacheTests(String name) {
		super(name);
	}
	
	public void testCaseInsensitive() throws Exception {
		String userId = "alex_smith" + UUID.generate().getUuidValue();
		IContributor contrib = getNewContrib(userId);
		ContributorCache cache = newContributorCache();
		// get returns the item ID of a contributor record, not of the contributor itself, so the
		// record is fetched next to link it back through its identities.
		UUID itemId = cache.get(userId,
				getService(IInternalPrimitiveTransactionService.class),
				getService(IServerQueryService.class));
		IItemHandle crh = IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
		IContributorRecord cr = (IContributorRecord) getRepoItemService().fetchItem(crh, IRepositoryItemService.COMPLETE);
		boolean found = false;
		// Any identity whose ID equals the contributor's item ID is enough; the loop stops at the
		// first match.
		for (Iterator iter = cr.getIdentities().iterator(); iter.hasNext();) {
			IContributorIdentity id = (IContributorIdentity) iter.next();
			if (id.getId().equals(contrib.getItemId())) {
				found = true;
				break;
			}
		}
		assertTrue("normal itemId", found);

		// Upper-casing the same ID must resolve to the identical record; for example,
		// 'alex_smith…' and 'ALEX_SMITH…' both give itemId.
		UUID itemId2 = cache.get(userId.toUpperCase(),
				getService(IInternalPrimitiveTransactionService.class),
				getService(IServerQueryService.class));

		assertEquals("upper itemId", itemId, itemId2);
	}
	

	private ContributorCache newContributorCache() throws TeamRepositoryException {
		// The name is built from Class.toString plus the test method, so it reads like 'class
		// …ContributorCacheTests.testCaseInsensitive'.
		return new ContributorCache(true, getClass() + "." + getName(),
				getService(IDistributedOperationService.class));
	}
	
	public void testCaseInsensitiveEscaping1() throws Exception { // wildcard '_'
		String userId = "alex_smith" + UUID.generate().getUuidValue();
		IContributor contrib = getNewContrib(userId);		
		// Replacing '_' with '1' adds a second user whose ID would match userId if '_' were
		// treated as a one-character wildcard. The later check proves the cache returned the
		// record for the exact ID.
		String secondUserId = userId.replace("_", "1");
		getNewContrib(secondUserId);
		ContributorCache cache = newContributorCache();
		UUID itemId = cache.get(userId,
				getService(IInternalPrimitiveTransactionService.class),
				getService(IServerQueryService.class));
		IItemHandle crh = IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
		IContributorRecord cr = (IContributorRecord) getRepoItemService().fetchItem(crh, IRepositoryItemService.COMPLETE);
		boolean found = false;
		for (Iterator iter = cr.getIdentities().iterator(); iter.hasNext();) {
			IContributorIdentity id = (IContributorIdentity) iter.next();
			if (id.getId().equals(contrib.getItemId())) {
				found = true;
				break;
			}
		}
		assertTrue("escaped itemId", found);
	}
	
	public void testCaseInsensitiveEscaping2() throws Exception { // wildcard '%'
		String userId = "alex%smith" + UUID.generate().getUuidValue();
		IContributor contrib = getNewContrib(userId);		
		// Replacing '%' with '1' adds a user whose ID would match if '%' were treated as a
		// multi-character wildcard.
		String secondUserId = userId.replace("%", "1");
		getNewContrib(secondUserId);
		ContributorCache cache = newContributorCache();
		UUID itemId = cache.get(userId,
				getService(IInternalPrimitiveTransactionService.class),
				getService(IServerQueryService.class));
		IItemHandle crh = IContributorRecord.ITEM_TYPE.createItemHandle(itemId, null);
		IContributorRecord cr = (IContributorRecord) getRepoItemService().fetchItem(crh, IRepositoryItemService.COMPLETE);
		boolean found = false;
		for (Iterator iter = cr.getIdentities().iterator(); iter.hasNext();) {
			IContributorIdentity id = (IContributorIdentity) iter.next();
			if (id.getId().equals(contrib.getItemId())) {
				found = true;
				break;
			}
		}
		assertTrue("escaped itemId", found);
	}
	
	public void testCaseInsensitiveUserIdCollision() throws Exception {
		String userId = "alex_smith" + UUID.generate().getUuidValue();
		getNewContrib(userId);
		// The upper-cased twin is a separate contributor that equals userId when case is ignored.
		// The lookup therefore has two candidates and get must throw TeamRepositoryException; a
		// normal return reaches fail.
		String secondUserId = userId.toUpperCase();
		getNewContrib(secondUserId);
		ContributorCache cache = newContributorCache();
		try {
			cache.get(userId,
					getService(IInternalPrimitiveTransactionService.class),
					getService(IServerQueryService.class));
			fail("There should have been a user ID collision");
		} catch (TeamRepositoryException e) {
			// expected
		}
	}

}
