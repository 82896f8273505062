package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.ModifiedRepositoryServiceProperty;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.rdb.CachedItemCopier;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;

/**
 * Test for {@link CachedItemCopier}.
 * 
 */
public class CachedItemCopierTest extends AbstractRepositoryServiceTest {

	/**
	 * @param name
	 */
	public CachedItemCopierTest(String name) {
		super(name);
	}

	/**
	 * @throws TeamRepositoryException
	 */
	@Secure(userid = "TestJazzAdmin1")
	public void testMakeCopyNoRedact() throws TeamRepositoryException {
		IContributorService cs = getContributorService();
		IRepositoryItemService ris = getRepoItemService();
		IContributorHandle handle = cs.fetchContributorByUserId("TestJazzUser1");
		Contributor contrib = (Contributor) ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
		assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
		String emailAddress = contrib.getEmailAddress();
		assertTrue("Should have an email address but did not.", emailAddress.length() > 0);

		assertFalse("Should not be a working copy but was.", contrib.isWorkingCopy());
		// item fetch by default returns an immutable item
		assertTrue("Should have been immutable but was not.", contrib.isImmutable());

		// always copy?
		Contributor copiedContrib = (Contributor) CachedItemCopier.makeCopy(contrib, true);
		// we should have a different item
		assertTrue("Should have gotten a copy but did not.", contrib != copiedContrib);
		assertFalse("Should not have been redacted but was.", copiedContrib.isRedactedCopy());
		// fetch does not return managed (working copies) by default
		assertFalse("Should not be a working copy but was.", copiedContrib.isWorkingCopy());
		// we should be mutable
		assertFalse("Should not have been immutable but was.", copiedContrib.isImmutable());

		// no copy?
		Contributor notCopiedContrib = (Contributor) CachedItemCopier.makeCopy(contrib, false);
		// we should have the same item
		assertTrue("Should not have gotten a copy but did.", contrib == notCopiedContrib);
		assertFalse("Should not have been redacted but was.", notCopiedContrib.isRedactedCopy());
		// fetch does not return managed (working copies) by default
		assertFalse("Should not be a working copy but was.", notCopiedContrib.isWorkingCopy());
		// we should still be immutable
		assertTrue("Should have been immutable but was not.", notCopiedContrib.isImmutable());
	}

	/**
	 * @throws TeamRepositoryException
	 */
	@Secure(userid = "TestJazzUser2")
	@ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "true", postSetRunnable = ReinitializeCachedItemCopier.class)
	public void testMakeCopyRedact() throws TeamRepositoryException {
		final IContributorService cs = getContributorService();
		final IRepositoryItemService ris = getRepoItemService();
		// The contributor is fetched as admin so it comes back whole with its email address; the
		// redaction is then checked for the less privileged TestJazzUser2.
		Contributor contrib = (Contributor) TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
			@Override
			public Object run() throws TeamRepositoryException {
				IContributorHandle handle = cs.fetchContributorByUserId("TestJazzUser1");
				Contributor c = (Contributor) ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
				assertFalse("Should not have been redacted but was.", c.isRedactedCopy());
				String emailAddress = c.getEmailAddress();
				assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
				assertFalse("Should not be a working copy but was.", c.isWorkingCopy());
				// item fetch by default returns an immutable item
				assertTrue("Should have been immutable but was not.", c.isImmutable());
				return c;
			}
		});

		// always copy?
		Contributor copiedContrib = (Contributor) CachedItemCopier.makeCopy(contrib, true);
		// we should have a different item
		assertTrue("Should have gotten a copy but did not.", contrib != copiedContrib);
		assertTrue("Should have been redacted but was not.", copiedContrib.isRedactedCopy());
		// fetch does not return managed (working copies) by default
		assertFalse("Should not be a working copy but was.", copiedContrib.isWorkingCopy());
		// we should be mutable
		assertFalse("Should not have been immutable but was.", copiedContrib.isImmutable());

		// no copy?
		Contributor notCopiedContrib = (Contributor) CachedItemCopier.makeCopy(contrib, false);
		// redaction still forces a different item
		assertTrue("Should have gotten a copy but did not.", contrib != notCopiedContrib);
		assertTrue("Should have been redacted but was not.", notCopiedContrib.isRedactedCopy());
		// fetch does not return managed (working copies) by default
		assertFalse("Should not be a working copy but was.", notCopiedContrib.isWorkingCopy());
		// we should be mutable
		assertFalse("Should not have been immutable but was.", notCopiedContrib.isImmutable());
	}
	
	/**
	 * Runs after the redaction property is changed; CachedItemCopier is reinitialized so it picks
	 * up the new value.
	 */
	static public class ReinitializeCachedItemCopier implements Runnable {
		@Override
		public void run() {
			CachedItemCopier.reinitialize();
		}
	}
}
