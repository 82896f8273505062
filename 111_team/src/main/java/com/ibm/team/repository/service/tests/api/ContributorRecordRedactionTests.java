/*
 * Tests saving contributor records under each combination of caller and redaction setting. Each
 * test runs as an admin, as the record's own user or as a second user, with the redaction property
 * set to true or false and the cached item copier reinitialized after the change. It fetches the
 * first user's complete record, checks whether the copy came back redacted, changes the email
 * address and tries to save. Saves that succeed are undone in a finally block, and saves that must
 * fail are checked for the expected exception.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.ModifiedRepositoryServiceProperty;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.rdb.CachedItemCopier;

/**
 * Tests attempting to modify contributor record items.
 */
public class ContributorRecordRedactionTests extends AbstractRepositoryServiceTest {

    public ContributorRecordRedactionTests(String name) {
        super(name);
    }

    /**
     * As admin with redaction off, the record comes back whole and the admin may save a change to
     * another user's email.
     */
    @Secure(userid = "TestJazzAdmin1")
    @ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "false", postSetRunnable = ReinitializeCachedItemCopier.class)
    public void testContributorRecordAsAdminRedactOff() throws TeamRepositoryException
    {
        IContributorService cs = getContributorService();
        IRepositoryItemService ris = getRepoItemService();
        // Every test targets the record of user 1; only the calling user and the redaction setting
        // vary.
        IContributorRecordHandle handle = cs.fetchContributorRecordByUserId(IContributorUserId.FACTORY.create("TestJazzUser1"));
        IContributorRecord contrib = (IContributorRecord)ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
        // The edit is made on the working copy, not on the fetched record.
        IContributorRecord contribWC = (IContributorRecord)contrib.getWorkingCopy();
        // Appending "foo" yields a value that differs from the stored one; an address x is saved
        // as xfoo.
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            // contrib is replaced by the saved record, so the restoring working copy starts from
            // the state just written; if this save throws, contrib is still the fetched copy.
            contrib = cs.updateContributorRecords(new IContributorRecord[] { contribWC }, null)[0];
        } finally {
            // Writing the original address back returns user 1's record to its earlier email for
            // the tests that follow.
            IContributorRecord contribWC2 = (IContributorRecord)contrib.getWorkingCopy();
            contribWC2.setEmailAddress(emailAddress);
            // The returned record is discarded; only the write matters here.
            cs.updateContributorRecords(new IContributorRecord[] { contribWC2 }, null);
        }
    }
    
    /**
     * With redaction on, the admin still receives an unredacted copy, including the email, and may
     * save it.
     */
    @Secure(userid = "TestJazzAdmin1")
    @ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "true", postSetRunnable = ReinitializeCachedItemCopier.class)
    public void testContributorRecordAsAdminRedactOn() throws TeamRepositoryException
    {
        IContributorService cs = getContributorService();
        IRepositoryItemService ris = getRepoItemService();
        IContributorRecordHandle handle = cs.fetchContributorRecordByUserId(IContributorUserId.FACTORY.create("TestJazzUser1"));
        IContributorRecord contrib = (IContributorRecord)ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        // This assertion separates the admin case from the other-user case below, where the same
        // fetch with redaction on yields a redacted copy.
        assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
        IContributorRecord contribWC = (IContributorRecord)contrib.getWorkingCopy();
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            contrib = cs.updateContributorRecords(new IContributorRecord[] { contribWC }, null)[0];
        } finally {
            IContributorRecord contribWC2 = (IContributorRecord)contrib.getWorkingCopy();
            contribWC2.setEmailAddress(emailAddress);
            cs.updateContributorRecords(new IContributorRecord[] { contribWC2 }, null);
        }
    }

    /**
     * The record's own user, with redaction off, gets a full copy and may change its own email.
     */
    @Secure(userid = "TestJazzUser1")
    @ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "false", postSetRunnable = ReinitializeCachedItemCopier.class)
    public void testContributorRecordAsFetchedUserRedactOff() throws TeamRepositoryException
    {
        IContributorService cs = getContributorService();
        IRepositoryItemService ris = getRepoItemService();
        IContributorRecordHandle handle = cs.fetchContributorRecordByUserId(IContributorUserId.FACTORY.create("TestJazzUser1"));
        IContributorRecord contrib = (IContributorRecord)ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
        IContributorRecord contribWC = (IContributorRecord)contrib.getWorkingCopy();
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            contrib = cs.updateContributorRecords(new IContributorRecord[] { contribWC }, null)[0];
        } finally {
            IContributorRecord contribWC2 = (IContributorRecord)contrib.getWorkingCopy();
            contribWC2.setEmailAddress(emailAddress);
            cs.updateContributorRecords(new IContributorRecord[] { contribWC2 }, null);
        }
    }
    
    /**
     * Even with redaction on, a user fetching their own record sees it unredacted and may save it.
     */
    @Secure(userid = "TestJazzUser1")
    @ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "true", postSetRunnable = ReinitializeCachedItemCopier.class)
    public void testContributorRecordAsFetchedUserRedactOn() throws TeamRepositoryException
    {
        IContributorService cs = getContributorService();
        IRepositoryItemService ris = getRepoItemService();
        IContributorRecordHandle handle = cs.fetchContributorRecordByUserId(IContributorUserId.FACTORY.create("TestJazzUser1"));
        IContributorRecord contrib = (IContributorRecord)ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
        IContributorRecord contribWC = (IContributorRecord)contrib.getWorkingCopy();
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            contrib = cs.updateContributorRecords(new IContributorRecord[] { contribWC }, null)[0];
        } finally {
            IContributorRecord contribWC2 = (IContributorRecord)contrib.getWorkingCopy();
            contribWC2.setEmailAddress(emailAddress);
            cs.updateContributorRecords(new IContributorRecord[] { contribWC2 }, null);
        }
    }

    /**
     * A second user with redaction off can read the full record, including the email, but is
     * refused the save.
     */
    @Secure(userid = "TestJazzUser2")
    @ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "false", postSetRunnable = ReinitializeCachedItemCopier.class)
    public void testContributorRecordAsOtherUserRedactOff() throws TeamRepositoryException
    {
        IContributorService cs = getContributorService();
        IRepositoryItemService ris = getRepoItemService();
        IContributorRecordHandle handle = cs.fetchContributorRecordByUserId(IContributorUserId.FACTORY.create("TestJazzUser1"));
        // The read succeeds for a non-owner even though the write below is expected to be refused.
        IContributorRecord contrib = (IContributorRecord)ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
        IContributorRecord contribWC = (IContributorRecord)contrib.getWorkingCopy();
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            // There is no finally restore, since the test expects this save to be refused.
            cs.updateContributorRecords(new IContributorRecord[] { contribWC }, null);
            fail("saveContributor should have thrown an exception on save of a different user.");
        } catch (PermissionDeniedException e) {
            // Expected exception
        }
    }
    
    /**
     * With redaction on, the second user receives a redacted copy whose email is empty. The save
     * is first refused on permission grounds. Retried as admin, it passes the access check and is
     * refused instead because the copy is redacted.
     */
    @Secure(userid = "TestJazzUser2")
    @ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "true", postSetRunnable = ReinitializeCachedItemCopier.class)
    public void testContributorRecordAsOtherUserRedactOn() throws TeamRepositoryException
    {
        // These locals are declared final so the anonymous runnable below can capture them.
        final IContributorService cs = getContributorService();
        final IRepositoryItemService ris = getRepoItemService();
        IContributorRecordHandle handle = cs.fetchContributorRecordByUserId(IContributorUserId.FACTORY.create("TestJazzUser1"));
        IContributorRecord contrib = (IContributorRecord)ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        assertTrue("Should have been redacted but was not.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        assertTrue("Should not have an email address but did.", emailAddress.length() == 0);
        final IContributorRecord contribWC = (IContributorRecord)contrib.getWorkingCopy();
        // The redacted email is empty, so the working copy's new address is just "foo".
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            cs.updateContributorRecords(new IContributorRecord[] { contribWC }, null);
            fail("saveContributor should have thrown an exception on save of a different user.");
        } catch (PermissionDeniedException e) {
            // Expected exception
        }
        // Doing it as admin allows us to bypass the write access tests and gets to the redacted copy tests
        TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
            
            @Override
            public Object run() throws TeamRepositoryException {
                // localContrib stays null when the expected exception occurs, so the runnable then
                // returns null.
                IContributorRecord localContrib = null;
                try {
                    // This is the same working copy that was refused above, now submitted with
                    // admin rights.
                    localContrib = cs.updateContributorRecords(new IContributorRecord[] { contribWC }, null)[0];
                    fail("saveContributor should have thrown an exception on save of a redacted copy.");
                } catch (IllegalArgumentException iae) {
                    // Expected exception
                    assertEquals("Contributor Record must not have been redacted", iae.getMessage());
                }
                return localContrib;
            }
        });
    }

    /**
     * Even with redaction off and an admin caller, a copy made redacted explicitly through
     * getRedactedCopy is rejected on save with IllegalArgumentException. The check therefore
     * applies to the copy itself rather than to the setting.
     */
    @Secure(userid = "TestJazzAdmin1")
    @ModifiedRepositoryServiceProperty(propertyName = "com.ibm.team.repository.service.internal.redaction.active", propertyValue = "false", postSetRunnable = ReinitializeCachedItemCopier.class)
    public void testContributorRecordAsAdminRedactOffExplicitRedaction() throws TeamRepositoryException
    {
        IContributorService cs = getContributorService();
        IRepositoryItemService ris = getRepoItemService();
        IContributorRecordHandle handle = cs.fetchContributorRecordByUserId(IContributorUserId.FACTORY.create("TestJazzUser1"));
        IContributorRecord contrib = (IContributorRecord)ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
        IContributorRecord contribWC = (IContributorRecord)contrib.getWorkingCopy();
        contribWC.setEmailAddress(emailAddress + "foo");
        // Nothing is restored afterwards, since the save is expected to throw before writing.
        try {
            IContributorRecord contribWCRedacted = (IContributorRecord)contribWC.getRedactedCopy();
            cs.updateContributorRecords(new IContributorRecord[] { contribWCRedacted }, null);
            fail("saveContributor should have thrown an exception on save of a redacted copy.");
        } catch (IllegalArgumentException iae) {
            // Expected exception
            assertEquals("Contributor Record must not have been redacted", iae.getMessage());
        }
    }
    
    /**
     * Runs after each test's redaction property is set, as named by postSetRunnable, so
     * CachedItemCopier is reinitialized under the new value.
     */
    public static class ReinitializeCachedItemCopier implements Runnable {
        @Override
        public void run() {
            CachedItemCopier.reinitialize();
        }
   }
}
