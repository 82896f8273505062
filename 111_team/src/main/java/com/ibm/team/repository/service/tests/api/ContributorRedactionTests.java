package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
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
 * These tests ensure that
 * <ol>
 * <li>existing behaviour is preserved if the feature is off</li>
 * <li>the "admin" user can see full data</li>
 * <li>users other than admin and the fetched user themselves only see redacted
 * copies when the feature is on</li>
 * <li>direct manipulation of redacted copies cannot occur</li>
 * </ol>
 */
public class ContributorRedactionTests extends AbstractRepositoryServiceTest {

    public ContributorRedactionTests(String name) {
        super(name);
    }
    
    /**
     * When the redaction feature is off and the user is an admin, they should
     * be able to see full data for all users.
     */
    @Secure(userid="TestJazzAdmin1")
    @ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active", propertyValue="false", postSetRunnable=ReinitializeCachedItemCopier.class)
    public void testContributorAsAdminRedactOff() throws TeamRepositoryException {
        // Each test runs under the user named in its Secure annotation, with the redaction
        // property set before the test and the copier reinitialized afterwards so cached copies
        // follow the new setting.
        IContributorService cs = getContributorService();
        IRepositoryItemService ris =  getRepoItemService();
        
        IContributorHandle handle = cs.fetchContributorByUserId("TestJazzUser1");
        IContributor contrib = (IContributor) ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        // Redaction is off, so the copy comes back complete even though it belongs to another
        // user.
        assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        // A non-empty address is the sign that the full data is visible. It also means the restore
        // step below has a real value to write back.
        assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
        IContributor contribWC = (IContributor) contrib.getWorkingCopy();
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            // contrib is replaced with the saved result, so the finally block takes its working
            // copy from the newest state. The restore then overwrites the "foo" suffix.
            contrib = cs.saveContributor(contribWC);
        } finally {
            // The finally block puts the original address back even when the save fails, so later
            // tests see an unchanged user. If the first save threw, contrib is still the fetched
            // item.
            IContributor contribWC2 = (IContributor) contrib.getWorkingCopy();
            contribWC2.setEmailAddress(emailAddress);
            cs.saveContributor(contribWC2);
        }
    }
    
    /**
     * When the redaction feature is on and the user is an admin, they should
     * be able to see full data for all users
     */
    @Secure(userid="TestJazzAdmin1")
    @ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active", propertyValue="true", postSetRunnable=ReinitializeCachedItemCopier.class)
    public void testContributorAsAdminRedactOn() throws TeamRepositoryException {
        IContributorService cs = getContributorService();
        IRepositoryItemService ris =  getRepoItemService();
        
        IContributorHandle handle = cs.fetchContributorByUserId("TestJazzUser1");
        IContributor contrib = (IContributor) ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        // An admin gets full data even with redaction on, so this must stay false.
        assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
        
        IContributor contribWC = (IContributor) contrib.getWorkingCopy();
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            contrib = cs.saveContributor(contribWC);
        } finally {
            IContributor contribWC2 = (IContributor) contrib.getWorkingCopy();
            contribWC2.setEmailAddress(emailAddress);
            cs.saveContributor(contribWC2);
        }
    }
    
    /**
     * When the redaction feature is off and the user is not an admin,
     * they should still be able to see full data for themselves
     */
    @Secure(userid="TestJazzUser1")
    @ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active", propertyValue="false", postSetRunnable=ReinitializeCachedItemCopier.class)
    public void testContributorAsFetchedUserRedactOff() throws TeamRepositoryException {
        IContributorService cs = getContributorService();
        IRepositoryItemService ris =  getRepoItemService();
        
        IContributorHandle handle = cs.fetchContributorByUserId("TestJazzUser1");
        IContributor contrib = (IContributor) ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        // Users always see their own full record, whether or not redaction is on.
        assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
        
        IContributor contribWC = (IContributor) contrib.getWorkingCopy();
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            contrib = cs.saveContributor(contribWC);
        } finally {
            IContributor contribWC2 = (IContributor) contrib.getWorkingCopy();
            contribWC2.setEmailAddress(emailAddress);
            cs.saveContributor(contribWC2);
        }
    }
    
    /**
     * When the redaction feature is on and the user is not an admin,
     * they should still be able to see full data for themselves
     */
    @Secure(userid="TestJazzUser1")
    @ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active", propertyValue="true", postSetRunnable=ReinitializeCachedItemCopier.class)
    public void testContributorAsFetchedUserRedactOn() throws TeamRepositoryException {
        IContributorService cs = getContributorService();
        IRepositoryItemService ris =  getRepoItemService();
        
        IContributorHandle handle = cs.fetchContributorByUserId("TestJazzUser1");
        IContributor contrib = (IContributor) ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        // With redaction on, fetching your own record still returns the full, unredacted copy.
        assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
        
        IContributor contribWC = (IContributor) contrib.getWorkingCopy();
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            contrib = cs.saveContributor(contribWC);
        } finally {
            IContributor contribWC2 = (IContributor) contrib.getWorkingCopy();
            contribWC2.setEmailAddress(emailAddress);
            cs.saveContributor(contribWC2);
        }
    }
    
    /**
     * When the redaction feature is off and the user is not an admin,
     * they see full data for another user but cannot save it
     */
    @Secure(userid="TestJazzUser2")
    @ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active", propertyValue="false", postSetRunnable=ReinitializeCachedItemCopier.class)
    public void testContributorAsOtherUserRedactOff() throws TeamRepositoryException {
        IContributorService cs = getContributorService();
        IRepositoryItemService ris =  getRepoItemService();
        
        IContributorHandle handle = cs.fetchContributorByUserId("TestJazzUser1");
        IContributor contrib = (IContributor) ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        // Redaction is off, so another user's record reads in full. Changing it is still refused
        // below.
        assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
        
        IContributor contribWC = (IContributor) contrib.getWorkingCopy();
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            // Saving another user's record is refused by permissions alone, whatever the redaction
            // setting.
            cs.saveContributor(contribWC);
            fail("saveContributor should have thrown an exception on save of a different user.");
        } catch (PermissionDeniedException pde) {
            // expected
        }
    }
    
    /**
     * When the redaction feature is on and the user is not an admin,
     * they only see a redacted copy of another user, and saving it
     * fails with the expected type of exception
     */
    @Secure(userid="TestJazzUser2")
    @ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active", propertyValue="true", postSetRunnable=ReinitializeCachedItemCopier.class)
    public void testContributorAsOtherUserRedactOn() throws TeamRepositoryException {
        final IContributorService cs = getContributorService();
        IRepositoryItemService ris =  getRepoItemService();
        
        IContributorHandle handle = cs.fetchContributorByUserId("TestJazzUser1");   // this user is redacted
        IContributor contrib = (IContributor) ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        // This is the only case that gets a redacted copy: redaction is on, and the caller is
        // neither an admin nor the fetched user.
        assertTrue("Should have been redacted but was not.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        // Redaction empties the email address, so the suffixed value being saved is just "foo".
        assertTrue("Should not have an email address but did.", emailAddress.length() == 0);
        
        final IContributor contribWC = (IContributor) contrib.getWorkingCopy();
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            // The permission check fails first for a non-admin, so a PermissionDeniedException is
            // expected here rather than the redaction error.
            cs.saveContributor(contribWC);
            fail("saveContributor should have thrown an exception on save of a different user.");
        } catch (PermissionDeniedException ie) {
            // expected
        }
        
        // if we run it as an admin we get an illegal argument because the working copy is redacted
        
        TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
            // Running as admin gets past the permission check, so the redaction check must be what
            // rejects the save. The message text must match the service's message exactly.
            public Object run() throws TeamRepositoryException {
                IContributor localContrib = null;
                try {
                    localContrib = cs.saveContributor(contribWC);
                    fail("saveContributor should have thrown an exception on save of a redacted copy.");
                } catch (IllegalArgumentException iae) {
                    assertEquals("Contributor must not have been redacted", iae.getMessage());
                }
                
                // This stays null when the expected exception is thrown.
                return localContrib;
            }
        });
    }
    
    /**
     * When the redaction feature is off and the user is an admin,
     * saving an explicitly redacted copy is still rejected
     * with the expected type of exception
     */
    @Secure(userid="TestJazzAdmin1")
    @ModifiedRepositoryServiceProperty(propertyName="com.ibm.team.repository.service.internal.redaction.active", propertyValue="false", postSetRunnable=ReinitializeCachedItemCopier.class)
    public void testContributorAsAdminRedactOffExplicitRedaction() throws TeamRepositoryException {
        IContributorService cs = getContributorService();
        IRepositoryItemService ris =  getRepoItemService();
        
        IContributorHandle handle = cs.fetchContributorByUserId("TestJazzUser1");   // this user is not modified here
        IContributor contrib = (IContributor) ris.fetchItem(handle, IRepositoryItemService.COMPLETE);
        assertFalse("Should not have been redacted but was.", contrib.isRedactedCopy());
        String emailAddress = contrib.getEmailAddress();
        assertTrue("Should have an email address but did not.", emailAddress.length() > 0);
        
        IContributor contribWC = (IContributor) contrib.getWorkingCopy();
        contribWC.setEmailAddress(emailAddress + "foo");
        try {
            // Redaction is off here, yet a copy redacted by hand is still rejected. This shows the
            // check depends on the copy itself, not on the property.
            IContributor contribWCRedacted = (IContributor) contribWC.getRedactedCopy();
            cs.saveContributor(contribWCRedacted);
            fail("saveContributor should have thrown an exception on save of a redacted copy.");
        } catch (IllegalArgumentException iae) {
            assertEquals("Contributor must not have been redacted", iae.getMessage());
        }
    }
    

    /**
     * This runs after the redaction property is changed, so CachedItemCopier picks up the new
     * value.
     */
    public static class ReinitializeCachedItemCopier implements Runnable {
        public void run() {
            CachedItemCopier.reinitialize();
        }
    }

}
