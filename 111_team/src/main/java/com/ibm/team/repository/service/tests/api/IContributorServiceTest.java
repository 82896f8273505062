/*
 * JUnit tests that drive IContributorService, and in a few places its internal variant, against a
 * running repository. They cover saving, updating, archiving and deleting contributors and
 * contributor records, and looking them up by user id, identity and URI. setUp resolves the
 * contributor and item services the tests share, and tearDown deletes each handle in
 * deleteIfExists that still exists before the superclass teardown runs. Expected save failures go
 * through failToSaveContributor, which checks the exception type while a log filter is installed.
 * Two tests start a second transaction on a background thread while a first one is still open, to
 * check what the second can see of an uncommitted user id change.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.ImmutablePropertyException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.IInternalContributorService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.FlushingMediatorService;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.tests.utils.CallableUtils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.Callable;

import junit.framework.AssertionFailedError;

/**
 * getService, getRepoItemService, uniqueName and the contributor factory helpers are not declared
 * here, so they come from AbstractRepositoryServiceTest or its ancestors.
 */
public class IContributorServiceTest extends AbstractRepositoryServiceTest
{
    /**
     * Set in setUp and null before that, so no helper that uses it can run earlier.
     */
    private IContributorService contribService = null;
    /**
     * Holds the result of getRepoItemService() from setUp; some tests call getRepoItemService()
     * again instead of using this field.
     */
    private IRepositoryItemService itemServiceForRead = null;

    // Collect any items that should be deleted at tearDown time
    private List<IContributorHandle> deleteIfExists = new ArrayList<IContributorHandle>();

    public IContributorServiceTest(String name)
    {
        super(name);
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();

        contribService = getService(IContributorService.class);
        itemServiceForRead = getRepoItemService();
        // Failing here stops the test before any later call can hit a null service.
        assertNotNull("Cannot continue without a Contributor service", contribService);
        assertNotNull("Cannot continue without an item service", itemServiceForRead);
    }

    @Override
    protected void tearDown() throws Exception
    {
        // cleanup any items that were addded to the 'deleteIfExists' list.
        for (IContributorHandle handle : deleteIfExists)
        {
            // Skipping handles that no longer exist keeps tearDown from deleting items the test
            // already removed. The last case of testDeleteContributor shows that delete throws
            // TeamRepositoryException for an item that was never saved.
            if (itemServiceForRead.itemExists(handle))
            {
                contribService.deleteContributor(handle);
            }
        }

        super.tearDown();
    }

    public void testDeleteContributor() throws Exception
    {
        // Make a contributor
        IContributor contributor = getUnsavedNewContrib();
        // state1 and state2 are two distinct states of one item, so the fetchState checks below
        // show that delete removes every state and not only the current one.
        IContributor state1 = contribService.saveContributor(contributor);

        // Save it again to get a second state
        IContributor workingCopy = (IContributor) state1.getWorkingCopy();
        workingCopy.setName(uniqueName("NewName"));

        IContributor state2 = contribService.saveContributor(workingCopy);

        // Now delete
        contribService.deleteContributor(contributor);

        // Try to fetch the contributor
        try
        {
            // The original unsaved object is used as the handle here and for the delete above: it
            // carries the item id that both saved states share.
            itemServiceForRead.fetchItem(contributor, IRepositoryItemService.COMPLETE);
            fail("Fetched deleted contributor");
        }
        catch (ItemNotFoundException e)
        {
            /* expected */
        }

        // Try to fetch each state
        try
        {
            itemServiceForRead.fetchState(state1, IRepositoryItemService.COMPLETE);
            fail("Fetched deleted contributor");
        }
        catch (ItemNotFoundException e)
        {
            /* expected */
        }

        try
        {
            itemServiceForRead.fetchState(state2, IRepositoryItemService.COMPLETE);
            fail("Fetched deleted contributor");
        }
        catch (ItemNotFoundException e)
        {
            /* expected */
        }

        // Try to delete a contributor that was never saved
        try
        {
            // A fresh contributor has an item id the repository has never stored, so deleting it
            // must throw rather than do nothing.
            contributor = getUnsavedNewContrib();
            contribService.deleteContributor(contributor);
            fail("Deleted contributor that does not exist");
        }
        catch (TeamRepositoryException e)
        {
            // expected
        }
    }

    /**
     * Tests that a contributor cannot delete another contributor.
     * 
     * @throws Exception
     */
    @Secure(userid = "TestJazzUser1")
    public void testUserCannotDeleteOtherContributor() throws Exception
    {
        // Fetch other contributor
        IContributorHandle contrib = contribService.fetchContributorByUserId("TestJazzUser2");

        // Test that deletion fails
        try
        {
            // Only TeamRepositoryException counts as the expected outcome; any other exception
            // type propagates and fails the test.
            contribService.deleteContributor(contrib);
            fail("Should not be allowed to delete other contributor");
        }
        catch (TeamRepositoryException e)
        {
            // expected
        }
    }

    /**
     * Walks contributors through the fetch, read-only, duplicate id, stale state, null, empty,
     * trimming, completeness and archive checks. Later steps reuse fetchedContributor and name
     * from earlier ones, so reordering the sections changes what they test.
     */
    public void testSaveContributor() throws Throwable
    {
        IContributor contributor = null;
        IContributor savedContributor = null;
        IContributor fetchedContributor = null;

        //
        // ASSERT: first save with a good contributor returns the contributor
        //

        contributor = getUnsavedNewContrib();

        // ensure that the contributor is a complete working copy
        assertTrue("Contributor must be a working copy", contributor.isWorkingCopy());
        // If either check fails, the helper's output is at fault, not the service.
        assertTrue("Contributor must be complete", contributor.isComplete());

        // Besides returning a non-null state, the save must fill in the modification time and the
        // modifying contributor.
        savedContributor = contribService.saveContributor(contributor);
        assertNotNull("Saved contributor must not be null", savedContributor);
        assertNotNull("Modified must not be null", savedContributor.modified());
        assertNotNull("Modified by must not be null", savedContributor.getModifiedBy());

        //
        // ASSERT: test fetching the contributor
        //

        try
        {
            // check that we can fetch the contributor
            fetchedContributor = (IContributor) itemServiceForRead.fetchItem(contributor,
                    IRepositoryItemService.COMPLETE);
            assertNotNull("Fetched contributor must not be null", fetchedContributor);
            // The fetch goes through the unsaved object, which shares the saved item's id. Name
            // and email must come back unchanged.
            assertEquals("Incorrect contributor name returned", contributor.getName(), fetchedContributor.getName());
            assertEquals("Incorrect contributor email address returned", contributor.getEmailAddress(),
                    fetchedContributor.getEmailAddress());
        }
        catch (TeamRepositoryException exception)
        {
            // A fetch failure becomes an assertion failure that carries the exception message.
            String message = exception.getMessage();

            StringBuilder error = new StringBuilder();
            error.append("Failed to save/update contributor: ").append(message);

            fail(error.toString());
        }

        //
        // ASSERT: failure cases
        //

        // contributor is null
        failToSaveContributor(null, IllegalArgumentException.class, "Contributor must not be null");

        // fetched contributor is not a working copy
        String name = uniqueName("John Doe");
        // A fetched item is read-only, so setting a property on it must throw
        // ImmutablePropertyException. The same object must then be rejected by saveContributor
        // because it is not a working copy.
        try
        {
            fetchedContributor.setName(name);
            fail("Item should be protected");
        }
        catch (ImmutablePropertyException e)
        {
            // expected
        }

        failToSaveContributor(fetchedContributor, IllegalArgumentException.class, "Contributor must be a working copy");

        // Refetch the contributor
        fetchedContributor = (IContributor) itemServiceForRead.fetchItem(fetchedContributor.getItemHandle(),
                IRepositoryItemService.COMPLETE);

        // Try again
        IContributor wc = (IContributor) fetchedContributor.getWorkingCopy();
        // The name doubles as the user id, so the next two cases can collide with this saved
        // contributor, first on item id and then on user id.
        wc.setName(name);
        wc.setUserId(name);
        fetchedContributor = contribService.saveContributor(wc);

        // item id is not unique
        contributor = getUnsavedNewContrib();
        // Copying the stored item id into a new contributor makes the save look like a second item
        // with an existing id. The cast to the model class is used to reach setItemId.
        UUID uuid = fetchedContributor.getItemId();
        ((Contributor) contributor).setItemId(uuid);

        failToSaveContributor(contributor, TeamRepositoryException.class, "Contributor must have a unique item id");

        // user id is not unique
        contributor = getUnsavedNewContrib();
        // Reusing the user id of the contributor saved above must also fail, even though this item
        // id is new.
        contributor.setUserId(name);
        failToSaveContributor(contributor, TeamRepositoryException.class, "Contributor must have a unique user id");

        //
        // ASSERT: updating an existing contributor replaces the old contributor
        //

        IContributor copyOfFetchedContributor = (IContributor) fetchedContributor.getWorkingCopy();
        // A normal update through a working copy of the latest state must succeed; the returned
        // state is not kept.
        name = uniqueName("John Doe");
        copyOfFetchedContributor.setName(name);
        contribService.saveContributor(copyOfFetchedContributor);

        //
        // ASSERT: state corruption cases
        //

        // stale working copy
        contributor = getUnsavedNewContrib();
        contributor = contribService.saveContributor(contributor);

        // Both working copies start from the same state. Once contributor11 is saved, contributor2
        // is based on a state that is no longer current, so saving it raises StaleDataException.
        IContributor contributor11 = (IContributor) contributor.getWorkingCopy();
        IContributor contributor2 = (IContributor) contributor.getWorkingCopy();

        contributor11.setName(uniqueName("John Doe"));
        contributor2.setName(uniqueName("Jane Roe"));

        // this call is ok
        contributor = contribService.saveContributor(contributor11);

        // second call is not - because the passed in contributor is not relative to the latest state
        failToSaveContributor(contributor2, StaleDataException.class, "Updated a stale item");

        //
        //
        // ASSERT: nulls
        //
        //

        IContributor nullNameContributor = getUnsavedNewContrib();

        try
        {
            // A null value may be refused either by the setter or by the service, so
            // IllegalArgumentException and TeamRepositoryException are both accepted. If the
            // setter throws, the save never runs.
            nullNameContributor.setName(null);
            savedContributor = contribService.saveContributor(nullNameContributor);
            fail("Contributor name must not be null");
        }
        catch (TeamRepositoryException e)
        {
            // ok
        }
        catch (IllegalArgumentException e)
        {
            // ok
        }

        //
        // ASSERT: empty strings
        //

        IContributor emptyNameContributor = getUnsavedNewContrib();

        // A value made only of whitespace counts as empty, and the service must reject it with
        // IllegalArgumentException.
        emptyNameContributor.setName("    ");

        failToSaveContributor(emptyNameContributor, IllegalArgumentException.class,
                "Contributor name must not be empty");

        //
        //
        // null user id
        //
        //

        IContributor nullUserIdContributor = getUnsavedNewContrib();

        try
        {
            // The same two failure paths as for the null name are accepted here.
            nullUserIdContributor.setUserId(null);
            savedContributor = contribService.saveContributor(nullUserIdContributor);
            fail("Contributor User Id must not be null");
        }
        catch (TeamRepositoryException e)
        {
            // ok
        }
        catch (IllegalArgumentException e)
        {
            // ok
        }

        //
        // empty user id
        //

        IContributor emptyUserIdContributor = getUnsavedNewContrib();

        // The whitespace-only user id must be refused in the same way as the empty name.
        emptyUserIdContributor.setUserId("    ");

        failToSaveContributor(emptyUserIdContributor, IllegalArgumentException.class,
                "Contributor User id must not be empty");

        //
        // null Email address
        //

        IContributor nullEmailContributor = getUnsavedNewContrib();

        try
        {
            // The same two failure paths are accepted for a null email address.
            nullEmailContributor.setEmailAddress(null);
            savedContributor = contribService.saveContributor(nullEmailContributor);
            fail("Contributor Email address must not be null");
        }
        catch (TeamRepositoryException e)
        {
            // ok
        }
        catch (IllegalArgumentException e)
        {
            // ok
        }

        //
        //
        // empty Email address
        //
        //

        IContributor emptyEmailContributor = getUnsavedNewContrib();

        // The whitespace-only email address must be refused in the same way as the empty name.
        emptyEmailContributor.setEmailAddress("    ");

        failToSaveContributor(emptyEmailContributor, IllegalArgumentException.class,
                "Contributor Email address must not be empty");

        //
        //
        // ASSERT: Name is trimmed
        //
        //

        IContributor contributorWithExtraSpaces = getUnsavedNewContrib();

        // Four leading and six trailing spaces around the unique name must both be stripped, so
        // the stored name equals trim() of the input.
        contributorWithExtraSpaces.setName("    " + uniqueName("John Doe") + "      ");

        savedContributor = contribService.saveContributor(contributorWithExtraSpaces);
        assertTrue("Contributor must be complete", savedContributor.isComplete());
        assertTrue(savedContributor.getName().equals(contributorWithExtraSpaces.getName().trim()));

        //
        //
        // ASSERT: contributor must be complete
        //
        //

        // Fetch an incomplete contributor
        fetchedContributor = (IContributor) itemServiceForRead.fetchItem(savedContributor,
                new String[] { "name" });
        // Fetching only the name property gives a partial item, and its working copy is still
        // partial. Saving it must fail the completeness check even though it is a working copy.
        assertFalse("Contributor must not be complete", fetchedContributor.isComplete());
        fetchedContributor = (IContributor) fetchedContributor.getWorkingCopy();
        fetchedContributor.setName(uniqueName("John Doe"));

        failToSaveContributor(fetchedContributor, IllegalArgumentException.class, "Contributor must be complete");

        //
        // ASSERT can't archive ADMIN
        //

        IContributorHandle adminContribHandle = contribService.fetchContributorByUserId("ADMIN");
        // The ADMIN and GUEST cases compare the exact exception message, so changing that message
        // in the service breaks this test.
        fetchedContributor = (IContributor) itemServiceForRead.fetchItem(adminContribHandle, null);

        IContributor contribToModify = (IContributor) fetchedContributor.getWorkingCopy();
        contribToModify.setArchived(true);

        try
        {
            contribService.saveContributor(contribToModify);
            fail("Must not be able to archive an admin user");
        }
        catch (IllegalArgumentException e)
        {
            assertEquals("Admin and Guest users cannot be archived.", e.getMessage());
        }

        //
        // ASSERT can't archive GUEST
        //

        IContributorHandle guestContribHandle = contribService.fetchContributorByUserId("GUEST");
        fetchedContributor = (IContributor) itemServiceForRead.fetchItem(guestContribHandle, null);

        contribToModify = (IContributor) fetchedContributor.getWorkingCopy();
        contribToModify.setArchived(true);

        try
        {
            contribService.saveContributor(contribToModify);
            fail("Must not be able to archive an guest user");
        }
        catch (IllegalArgumentException e)
        {
            assertEquals("Admin and Guest users cannot be archived.", e.getMessage());
        }

        //
        // ASSERT can archive new contributor
        //

        IContributor newContrib = getUnsavedNewContrib();
        // An ordinary contributor, unlike ADMIN and GUEST, may be archived, and the archived flag
        // must survive the save.
        IContributor savedContrib = contribService.saveContributor(newContrib);

        contribToModify = (IContributor) savedContrib.getWorkingCopy();
        contribToModify.setArchived(true);
        savedContrib = contribService.saveContributor(contribToModify);

        assertTrue(savedContrib.isArchived());

    }

    public void testSaveContributorThenFetchContributorByUserId() throws TeamRepositoryException
    {
        IContributor contributor = null;
        IContributor savedContributor = null;

        // Built by hand rather than through the helper, so the user id has a known value to look
        // up below: the name plus the suffix "userid".
        contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
        assertNotNull(contributor);
        String name = uniqueName("NewContributor");
        contributor.setName(name);
        contributor.setEmailAddress(name + "@hotmail.com");
        contributor.setUserId(name + "userid");

        // ensure that the contributor is a complete working copy
        assertTrue("Contributor must be a working copy", contributor.isWorkingCopy());
        assertTrue("Contributor must be complete", contributor.isComplete());

        savedContributor = contribService.saveContributor(contributor);
        assertNotNull("Saved contributor must not be null", savedContributor);

        // test fetching the contributor by userId
        IInternalContributorService internalSvc = getService(IInternalContributorService.class);
        // The internal service returns only the item id. It must equal the id the object had
        // before saving, because saving keeps the item id.
        UUID itemId = internalSvc.fetchContributorItemIdByUserId(name + "userid");
        assertNotNull("Fetched contributor itemId must not be null", itemId);
        assertTrue("Wrong itemId returned", itemId.equals(contributor.getItemId()));

        // cleanup
        contribService.deleteContributor(contributor);
    }

    public void testDeleteGuestOrAdmin() throws Exception
    {
        IContributorHandle adminUser = contribService.fetchContributorByUserId("ADMIN");
        try
        {
            // Both system users must be refused with IllegalArgumentException specifically. A
            // TeamRepositoryException or any other type escapes the catch and fails the test.
            contribService.deleteContributor(adminUser);
            fail("Should not be able to delete ADMIN");
        }
        catch (IllegalArgumentException e)
        {
            // expected
        }

        IContributorHandle guestUser = contribService.fetchContributorByUserId("GUEST");
        try
        {
            contribService.deleteContributor(guestUser);
            fail("Should not be able to delete GUEST");
        }
        catch (IllegalArgumentException e)
        {
            // expected
        }
    }

    public void testUserIdIsUnique() throws Exception
    {
        IContributor a = getUnsavedNewContrib();
        a = contribService.saveContributor(a);
        // assertUserIdMatches checks both directions: the user id resolves to this item, and the
        // stored state still carries that user id.
        assertUserIdMatches(a);

        // can't have two contributers with the same UserId
        IContributor b = getUnsavedNewContrib();
        try
        {
            // b's save must be refused, and a must still own the user id afterwards.
            b.setUserId(a.getUserId());
            b = contribService.saveContributor(b);
            fail("userId uniqueness not enforced");
        }
        catch (TeamRepositoryException e)
        {
            deleteIfExists.remove(b); // should not have been saved
        }
        assertUserIdMatches(a);

        IContributor c = getUnsavedNewContrib();
        c = contribService.saveContributor(c);
        assertUserIdMatches(c);

        // can't change userId to something that's in use
        try
        {
            // c is reassigned to its working copy before the save. When the save throws, c stays
            // that working copy, still holding a's user id, and is reused in the multiSaveDelete
            // calls below.
            c = (IContributor) c.getWorkingCopy();
            c.setUserId(a.getUserId());
            c = contribService.saveContributor(c);
            fail("userId uniqueness not enforced");
        }
        catch (TeamRepositoryException e)
        {
            /* expected */
        }
        assertUserIdMatches(a);

        // The uniqueness check is per save: c can only take a's old
        // UserID once a's change to a new UserID has been saved.
        a = (IContributor) a.getWorkingCopy();
        // a's working copy gets a fresh user id but is not saved yet, so the stored a still holds
        // the old one.
        a.setUserId(uniqueName("new name"));

        try
        {
            // save c then a
            multiSaveDelete(c, a);
            // c is saved first and still collides with the stored a, so the first save throws. a
            // is never saved and nothing is deleted.
            fail("userId uniqueness not enforced (in the manner expected)");
        }
        catch (TeamRepositoryException e)
        {
            /* expected */
        }

        // Saving a then c should succeed
        multiSaveDelete(a, c);
    }

    /**
     * Saves every contributor in argument order, then deletes them all. A failed save ends the
     * loop, so later arguments are not saved and none are deleted. The returned states are
     * discarded, and the passed objects serve as delete handles.
     */
    private void multiSaveDelete(IContributor... list) throws TeamRepositoryException
    {
        for (IContributor contributor : list)
        {
            contribService.saveContributor(contributor);
        }
        for (IContributor contributor : list)
        {
            contribService.deleteContributor(contributor);
        }
    }

    public void testNewUserIdIsUniqueMultiThreaded() throws Exception
    {
        // Only runs when flushOnWrite is off
        boolean flushOnWrite = isFlushOnWriteOn();
        // The property defaults to true when unset. So unless flush-on-write is switched off, this
        // test returns at once and passes without checking anything.
        if (flushOnWrite)
        {
            return;
        }

        // Both transactions below give their contributor this same user id.
        final String X = uniqueName("MultiThreaded");

        final IInternalTransactionService txSvc = getService(IInternalTransactionService.class);

        final IRepositoryRunnable<IContributor> txn2 = new IRepositoryRunnable<IContributor>()
        {
            @Override
            public IContributor run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
            {
                // Runs in a separate transaction on a background thread while txn1, which has
                // already saved a with X, is still open.
                IContributor b = getUnsavedNewContrib();
                b.setUserId(X);
                b = contribService.saveContributor(b);
                return b;
            }
        };

        final Callable<IContributor> call = new Callable<IContributor>()
        {
            public IContributor call() throws Exception
            {
                return txSvc.runInTransaction(false, txn2);
            }
        };

        IRepositoryRunnable<IContributor> txn1 = new IRepositoryRunnable<IContributor>()
        {
            @Override
            public IContributor run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
            {
                IContributor a = getUnsavedNewContrib();
                a.setUserId(X);
                a = contribService.saveContributor(a);
                assertNotNull(a);
                assertEquals(X, a.getUserId());

                try
                {
                    // run txn2 on a background thread
                    IContributor b = CallableUtils.callInBackgroundContext(call);
                    assertNotNull(b);
                    assertEquals(X, b.getUserId());

                    assertEquals(b.getUserId(), a.getUserId());
                }
                catch (Throwable ex)
                {
                    fail("Expected background save to succeed\n" + ex);
                }

                // We'll expect to be unable to commit this operation, due to the txn map conflict filter
                return a;
            }
        };

        // The conflict is accepted as ConcurrentModificationException, as StaleDataException, or
        // as a TeamRepositoryException whose direct cause is one of those two. Only one level of
        // wrapping is looked through, and any other TeamRepositoryException is rethrown.
        try
        {
            // Committing txn1 must fail because b, committed by the background transaction,
            // already holds X.
            txSvc.runInTransaction(false, txn1);
            fail("txn1 should have failed due to a txn map conflict");
        }
        catch (ConcurrentModificationException e)
        {
            // expected
        }
        catch (AssertionFailedError e)
        {
            // Assertion failures, including the fail call just above, pass through unchanged
            // rather than being taken as the expected conflict.
            throw e;
        }
        catch (StaleDataException e)
        {
            // expected
        }
        catch (TeamRepositoryException e)
        {
            // ConcurrentModificationException is sometimes wrapped
            if (!(e.getCause() instanceof ConcurrentModificationException)
                    && !(e.getCause() instanceof StaleDataException))
                throw e;
        }
    }

    /**
     * Checks that moving a record's user id inside an open transaction is handled consistently
     * within that transaction, in a second concurrent transaction, and after commit.
     */
    public void testChangeUserIdCacheIsSafeMultiThreaded() throws Exception
    {
        // Three distinct user ids: X goes to record a, Y to record b, and Z to no one until txn1
        // moves a from X to Z.
        IContributorUserId X = IContributorUserId.FACTORY.create(uniqueName("MultiThreaded X"));
        IContributorUserId Y = IContributorUserId.FACTORY.create(uniqueName("MultiThreaded Y"));
        IContributorUserId Z = IContributorUserId.FACTORY.create(uniqueName("MultiThreaded Z"));
        IContributorRecord tmp = getUnsavedNewContribRecord();
        tmp.getUserIds().clear();
        tmp.getUserIds().add(X);

        // Index 0 is the saved form of the single input record, and the lookup by X must resolve
        // to its item id.
        final IContributorRecord a = contribService.updateContributorRecords(new IContributorRecord[] { tmp }, null)[0];
        IContributorRecordHandle h = contribService.fetchContributorRecordByUserId(X);
        assertNotNull(h);
        assertEquals("Should have same item id", a.getItemId(), h.getItemId());

        tmp = getUnsavedNewContribRecord();
        tmp.getUserIds().clear();
        tmp.getUserIds().add(Y);

        final IContributorRecord b = contribService.updateContributorRecords(new IContributorRecord[] { tmp }, null)[0];
        h = contribService.fetchContributorRecordByUserId(Y);
        assertNotNull(h);
        assertEquals("Should have same item id", b.getItemId(), h.getItemId());

        // Z is confirmed free before txn1 claims it, so a later hit on Z can only come from txn1.
        h = contribService.fetchContributorRecordByUserId(Z);
        assertNull("There should be no such contributor yet", h);

        final IInternalTransactionService txSvc = getService(IInternalTransactionService.class);

        final IRepositoryRunnable<Object> txn2 = new IRepositoryRunnable<Object>()
        {
            @Override
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
            {
                // a is the state saved before txn1, so its first user id is X, and X must still
                // resolve to a here while txn1 is uncommitted. This check runs in both modes; the
                // check that Z does not resolve yet runs only in deferred mode.
                assertUserIdMatches(a);
                if (inDeferredMode())
                {
                    IContributorRecordHandle handle = contribService.fetchContributorRecordByUserId(Z);
                    assertNull(handle);
                }
                return null;
            }
        };

        final Callable<Object> call = new Callable<Object>()
        {
            public Object call() throws Exception
            {
                return txSvc.runInTransaction(false, txn2);
            }
        };

        IRepositoryRunnable<IContributorRecord> txn1 = new IRepositoryRunnable<IContributorRecord>()
        {
            @Override
            public IContributorRecord run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
            {
                // a is the saved state from before this transaction, so its first user id must
                // still be X.
                assertEquals(X.getUserId(), ((IContributorUserId) a.getUserIds().get(0)).getUserId());

                // The working copy drops X and takes Z. After the update, inside the same
                // transaction, X must no longer resolve and Z must resolve to the updated record.
                IContributorRecord wc = (IContributorRecord) a.getWorkingCopy();
                wc.getUserIds().clear();
                wc.getUserIds().add(Z);
                IContributorRecord tmpRecord = contribService.updateContributorRecords(new IContributorRecord[] { wc },
                        null)[0];
                assertNotNull(tmpRecord);
                assertEquals(Z.getUserId(), ((IContributorUserId) tmpRecord.getUserIds().get(0)).getUserId());
                IContributorRecordHandle h = contribService.fetchContributorRecordByUserId(X);
                assertNull(h);
                assertUserIdMatches(tmpRecord);

                // run txn2 on a background thread
                CallableUtils.callInBackgroundContext(call);
                // txn2 has already run in the background by this point. The updated record is
                // returned so the outer code can check it after commit.
                return tmpRecord;
            }
        };

        // After commit, Z must resolve to a's item, and b's mapping for Y must be unchanged.
        tmp = txSvc.runInTransaction(false, txn1);
        assertNotNull(tmp);
        assertUserIdMatches(tmp);
        assertUserIdMatches(b);
    }

    public void testGetURI() throws TeamRepositoryException
    {
        // getNewContrib is used here as an already stored contributor, since its item id is looked
        // up through the service below.
        IContributor contributor = getNewContrib();
        String userId = contributor.getUserId();
        // Plain concatenation with no separator added: for server URI S and user id u1, the
        // expected value is S followed by "users/u1". getURIForUserId and getURIForContributor
        // must both build exactly that string.
        String expectedURI = getService(IServerDescriptionService.class).getJazzTeamServerURI() + "users/"
                + userId;
        String uriForUserId = contribService.getURIForUserId(userId);
        assertEquals("Wrong URI from getURIForUserId()", expectedURI, uriForUserId);

        assertEquals("Wrong URI from getURIForContributor()", expectedURI, contribService
                .getURIForContributor(contributor));

        // The reverse mapping must take that URI back to the same item id.
        IContributorHandle contribForURI = contribService.getContributorForURI(uriForUserId);
        assertNotNull("Error fetching contributor using URI " + uriForUserId, contribForURI);
        assertEquals("Wrong contributor from getContributorForURI", contributor.getItemId(), contribForURI.getItemId());
    }

    public void testFetchByIdentity() throws TeamRepositoryException
    {
        IContributor contrib0 = getNewContrib();
        // The identity is built from the contributor's item id and state id. The record found
        // through it must carry exactly one user id, the contributor's own.
        IContributorIdentity id0 = getIdentityForContrib(contrib0);
        IContributorRecordHandle handle = contribService.fetchContributorRecordByIdentity(id0);
        IContributorRecord record = (IContributorRecord) getRepoItemService().fetchItem(handle,
                IRepositoryItemService.COMPLETE);
        List<IContributorUserId> ids = record.getUserIds();
        assertEquals("wrong number of ids", 1, ids.size());
        assertEquals("user id did not match", contrib0.getUserId(), ids.get(0).getUserId());

        // Now do a bulk fetch
        IContributor contrib1 = getNewContrib();
        IContributorIdentity id1 = getIdentityForContrib(contrib1);
        IContributorIdentity[] identities = new IContributorIdentity[] { id0, id1 };
        // The bulk lookup must return one handle per identity. Order is not checked, so each user
        // id is accepted in either record.
        IContributorRecordHandle[] handles = contribService.fetchContributorRecordsByIdentities(identities);
        assertEquals("wrong number of handles returned", 2, handles.length);
        IItem records[] = getRepoItemService().fetchItems(handles, IRepositoryItemService.COMPLETE);

        IContributorRecord record0 = (IContributorRecord) records[0];
        IContributorRecord record1 = (IContributorRecord) records[1];

        assertEquals("wrong number of ids", 1, record0.getUserIds().size());
        assertEquals("wrong number of ids", 1, record1.getUserIds().size());
        String userId0 = ((IContributorUserId) record0.getUserIds().get(0)).getUserId();
        String userId1 = ((IContributorUserId) record1.getUserIds().get(0)).getUserId();
        assertTrue("user id not found", contrib0.getUserId().equals(userId0)
                || contrib0.getUserId().equals(userId1));
        assertTrue("user id not found", contrib1.getUserId().equals(userId0)
                || contrib1.getUserId().equals(userId1));
    }

    public void testSimpleUpdate() throws TeamRepositoryException
    {
        IContributor contrib0 = getNewContrib();
        // The record is renamed, then the contributor is read by user id. This shows that the
        // record update reaches the contributor view of the same user.
        IContributorRecord record = getRecordForContrib(contrib0);
        record = (IContributorRecord) record.getWorkingCopy();
        String oldName = record.getName();
        // A record named "abc" becomes "mod_abc".
        String newName = "mod_" + oldName;
        record.setName(newName);

        IContributorRecord[] contribsToUpdate = { record };
        contribService.updateContributorRecords(contribsToUpdate, null);

        IContributorHandle fetchedHandle = contribService.fetchContributorByUserId(contrib0.getUserId());
        IContributor fetchedContrib = (IContributor) getRepoItemService().fetchItem(fetchedHandle,
                IRepositoryItemService.COMPLETE);
        assertEquals("wrong name after update", newName, fetchedContrib.getName());
    }

    public void testSaveContributorRecordAndDetails() throws TeamRepositoryException
    {
        // The helper uses the method name plus a fresh UUID value as user id, name and email, so
        // repeated runs do not clash.
        final IContributorRecord record = getNewUnsavedContribRecord("testSaveContributorRecordAndDetails"
                + UUID.generate().getUuidValue(), true);
        final IContributorDetails details = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();

        final IInternalContributorService internalSvc = getService(IInternalContributorService.class);
        details.setBooleanExtension("changed", true);

        ITransactionRunnable txn = new ITransactionRunnable()
        {

            public Object run() throws TeamRepositoryException
            {
                try
                {
                    // Flushing is turned off only around the combined save. The finally turns it
                    // back on even when the save throws. The test passes if the transaction
                    // completes without an exception.
                    FlushingMediatorService.disableFlush();
                    internalSvc.saveContributorRecordAndDetails(record, details);
                }
                finally
                {
                    FlushingMediatorService.enableFlush();
                }
                return null;
            }
        };

        getTransactionService().runInTransaction(false, txn);
    }

    private IContributorRecord getNewUnsavedContribRecord(String id, boolean saveUserId)
    {
        // Builds an unsaved record whose name and email are both the given id. With saveUserId
        // true the id also becomes its only user id; with false the record has none, which
        // testContributorWithNoUserIds relies on. Every record gets one identity with a fresh UUID
        // and the public context.
        IContributorRecord newContrib = (IContributorRecord) IContributorRecord.ITEM_TYPE.createItem();
        if (saveUserId)
        {
            ContributorUserId userId = RepositoryFactory.eINSTANCE.createContributorUserId();
            userId.setUserId(id);
            newContrib.getUserIds().add(userId);
        }
        ContributorIdentity identity = RepositoryFactory.eINSTANCE.createContributorIdentity();
        identity.setId(UUID.generate());
        newContrib.getIdentities().add(identity);
        newContrib.setName(id);
        newContrib.setEmailAddress(id);
        newContrib.setContextId(IContext.PUBLIC);
        return newContrib;
    }

    private ITransactionService getTransactionService()
    {
        return (ITransactionService) getService(ITransactionService.class);
    }

    /**
     * This tests moving a user id from one contributor record to another, and making sure that fetching by that user
     * id returns the contributor that received it.
     * 
     * @throws TeamRepositoryException
     */
    public void testMultipleIds() throws TeamRepositoryException
    {
        IContributor contrib0 = getNewContrib();
        IContributorRecord record0 = getRecordForContrib(contrib0);
        record0 = (IContributorRecord) record0.getWorkingCopy();
        String contrib0Name = record0.getName();

        IContributor contrib1 = getNewContrib();
        IContributorRecord record1 = getRecordForContrib(contrib1);
        record1 = (IContributorRecord) record1.getWorkingCopy();
        String contrib1Name = record1.getName();

        // now move the first userId from contrib1 to contrib0
        IContributorUserId xferId = (IContributorUserId) record1.getUserIds().remove(0);
        // remove(0) takes the first user id off record1's working copy, and sending both records
        // in one update moves it to record0. A fresh contributor's record carries one user id (see
        // testFetchByIdentity), so record1 is left with none.
        record0.getUserIds().add(xferId);

        IContributorRecord[] contribsToUpdate = { record0, record1 };
        contribService.updateContributorRecords(contribsToUpdate, null);

        // Verify that we get contrib0 with the new id
        IContributorHandle contribHandle0 = contribService.fetchContributorByUserId(xferId.getUserId());
        // The moved id must now resolve to contrib0's contributor, which is checked by comparing
        // names.
        IContributor contrib = (IContributor) getRepoItemService().fetchItem(contribHandle0,
                IRepositoryItemService.COMPLETE);
        assertEquals("names did not match", contrib0Name, contrib.getName());
        assertFalse("names should not have matched", contrib1Name.equals(contrib.getName()));

        // Verify that contrib1 is now bereft
        IContributorIdentity identity1 = getIdentityForContrib(contrib1);
        // record1 has no user id left to look it up by, so it is found through the identity built
        // from contrib1.
        IContributorRecordHandle recordHandle1 = contribService.fetchContributorRecordByIdentity(identity1);
        record1 = (IContributorRecord) getRepoItemService().fetchItem(recordHandle1, IRepositoryItemService.COMPLETE);
        assertEquals("this record should not have any userids", 0, record1.getUserIds().size());
    }

    /**
     * This tests pulling an identity from one contributor record to another. That is legal only when the changes are
     * made in the same call.
     * 
     * @throws TeamRepositoryException
     */
    public void testMultipleIdentities() throws TeamRepositoryException
    {
        IContributor contrib0 = getNewContrib();
        IContributorRecord record0 = getRecordForContrib(contrib0);
        record0 = (IContributorRecord) record0.getWorkingCopy();
        String contrib0Name = record0.getName();

        IContributor contrib1 = getNewContrib();
        IContributorRecord record1 = getRecordForContrib(contrib1);
        record1 = (IContributorRecord) record1.getWorkingCopy();
        String contrib1Name = record1.getName();
        // Kept before the move, so record1 can still be found by user id after it has lost its
        // identity.
        IContributorUserId contrib1UserId = (IContributorUserId) record1.getUserIds().get(0);

        // now move the first identity from contrib1 to contrib0
        IContributorIdentity xferIdentity = (IContributorIdentity) record1.getIdentities().remove(0);
        record0.getIdentities().add(xferIdentity);

        // This is illegal, as the changes must be made together
        IContributorRecord[] contribsToUpdate = { record0 };
        try
        {
            // record0 alone claims an identity that the stored record1 still holds, so the service
            // refuses the update.
            contribService.updateContributorRecords(contribsToUpdate, null);
            fail("Did not trigger expected exception");
        }
        catch (TeamRepositoryException e)
        {
            // OK
        }

        // this is legal
        contribsToUpdate = new IContributorRecord[] { record0, record1 };
        // Sending both records together releases the identity from record1 and adds it to record0
        // in one call.
        contribService.updateContributorRecords(contribsToUpdate, null);

        // Verify that we get contrib0 with the new id
        IContributorRecordHandle contribHandle0 = contribService.fetchContributorRecordByIdentity(xferIdentity);
        IContributorRecord contrib = (IContributorRecord) getRepoItemService().fetchItem(contribHandle0,
                IRepositoryItemService.COMPLETE);
        assertEquals("names did not match", contrib0Name, contrib.getName());
        assertFalse("names should not have matched", contrib1Name.equals(contrib.getName()));

        // Verify that contrib1 is now bereft
        IContributorRecordHandle recordHandle1 = contribService.fetchContributorRecordByUserId(contrib1UserId);
        // record1 is reached through the user id kept earlier, and it must have no identities
        // left.
        record1 = (IContributorRecord) getRepoItemService().fetchItem(recordHandle1, IRepositoryItemService.COMPLETE);
        assertEquals("this record should not have any identities", 0, record1.getIdentities().size());
    }

    public void testSetContributorRecordDetails() throws TeamRepositoryException
    {
        IContributor contrib = getNewContrib();
        IContributorIdentity id0 = getIdentityForContrib(contrib);
        IContributorRecordHandle recordHandle = contribService.fetchContributorRecordByIdentity(id0);
        // The details are read through the contributor's details handle, edited as a working copy,
        // then attached to the record through setContributorRecordDetails.
        IContributorDetailsHandle detailsHandle = contrib.getDetails();
        IContributorDetails details = (IContributorDetails) getRepoItemService().fetchItem(detailsHandle,
                IRepositoryItemService.COMPLETE);
        details = (IContributorDetails) details.getWorkingCopy();
        // A fresh UUID as the extension key keeps this value apart from any value stored by
        // another run.
        String extKey = UUID.generate().getUuidValue();
        String extValue = "med string ext";
        details.setMediumStringExtension(extKey, extValue);

        getContributorService().setContributorRecordDetails(recordHandle, details);

        // Refetching the contributor and then its details shows that the new extension is stored
        // and reachable from the contributor.
        IContributorHandle contribHandle = getContributorService().fetchContributorByUserId(contrib.getUserId());
        contrib = (IContributor) getRepoItemService().fetchItem(contribHandle, IRepositoryItemService.COMPLETE);
        detailsHandle = contrib.getDetails();
        details = (IContributorDetails) getRepoItemService().fetchItem(detailsHandle,
                IRepositoryItemService.COMPLETE);

        assertEquals("did not get correct extension value", extValue, details.getMediumStringExtension(extKey));
    }

    public void testFetchNonexistentContributorId() throws TeamRepositoryException
    {
        String nonexistentUserIdString = uniqueName("IContributorServiceTest.testFetchNonexistentContributorId.1");
        // Both lookups must return null for an unknown user id rather than throwing.
        IContributorHandle result = contribService.fetchContributorByUserId(nonexistentUserIdString);
        assertNull(result);

        IContributorUserId nonexistentUserId = IContributorUserId.FACTORY.create(uniqueName("IContributorServiceTest.testFetchNonexistentContributorId.2"));
        IContributorRecordHandle resultRecord = contribService.fetchContributorRecordByUserId(nonexistentUserId);
        assertNull(resultRecord);
    }

    public void testContributorWithNoUserIds() throws TeamRepositoryException
    {
        String name = uniqueName("testContributorWithNoUserIds");
        IContributorRecord record = getNewUnsavedContribRecord(name, false);
        IContributorRecord[] contribsToUpdate = { record };
        // The update accepts a record with no user ids and returns exactly one saved record that
        // still has none.
        IContributorRecord[] savedRecords = contribService.updateContributorRecords(contribsToUpdate, null);
        assertEquals(1, savedRecords.length);
        record = savedRecords[0];
        assertEquals("Attempt to save a record with no userids failed", 0, record.getUserIds().size());

        // Now that the record is saved, verify by querying for it
        BaseContributorQueryModel.ContributorQueryModel queryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;

        // Counts Contributor items whose name equals the record's name. A count query yields one
        // row, whose first column is the count.
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);
        query.select(query.count());
        query.filter(queryModel.name()._eq(query.newStringArg()));

        IServerQueryService queryService = getService(IServerQueryService.class);
        IDataQueryResult result = queryService.queryData(query, new Object[] { name });

        assertTrue("Query should have a result", result.hasNext());

        IDataRow row = result.nextDataRow();

        // A count of 0 means a record without user ids does not appear in the contributor query
        // model.
        int numRecords = row.getInt(0);
        assertEquals("Should not have found a record for this user (because it does not have a user id)", 0,
                numRecords);

        assertFalse("Query should not have more than one result", result.hasNext());
    }

    private IContributorRecord getRecordForContrib(IContributor contrib) throws TeamRepositoryException
    {
        // Finds the contributor's record through an identity made from its item id and state id,
        // then fetches that record completely.
        IContributorIdentity id0 = getIdentityForContrib(contrib);
        IContributorRecordHandle handle = contribService.fetchContributorRecordByIdentity(id0);
        return (IContributorRecord) getRepoItemService().fetchItem(handle,
                IRepositoryItemService.COMPLETE);
    }

    private IContributorIdentity getIdentityForContrib(IContributor contrib)
    {
        // Builds an identity from the contributor's item id and state id without saving anything.
        // Both values are copied as they are, so an object holding an older state gives an
        // identity with that older state id.
        ContributorIdentity identity = RepositoryFactory.eINSTANCE.createContributorIdentity();
        identity.setId(contrib.getItemId());
        identity.setStateId(contrib.getStateId());
        return identity;
    }

    private void assertUserIdMatches(IContributor contrib) throws TeamRepositoryException
    {
        // Checks both directions: the contributor's user id resolves to its item id, and the
        // current stored state still has that user id.
        String userId = contrib.getUserId();
        IContributorHandle h = contribService.fetchContributorByUserId(userId);
        assertNotNull(h);
        assertEquals(contrib.getItemId(), h.getItemId());

        IContributor current = (IContributor) itemServiceForRead.fetchItem(h, IRepositoryItemService.COMPLETE);
        assertNotNull(current);
        assertEquals(userId, current.getUserId());
    }

    private void assertUserIdMatches(IContributorRecord contrib) throws TeamRepositoryException
    {
        // Only the first user id is checked. A record with none makes get(0) throw
        // IndexOutOfBoundsException.
        IContributorUserId userId = (IContributorUserId) contrib.getUserIds().get(0);
        IContributorRecordHandle h = contribService.fetchContributorRecordByUserId(userId);
        assertNotNull(h);
        assertEquals(contrib.getItemId(), h.getItemId());

        IContributorRecord current = (IContributorRecord) itemServiceForRead
                .fetchItem(h, IRepositoryItemService.COMPLETE);
        assertNotNull(current);
        assertEquals(userId.getUserId(), ((IContributorUserId) current.getUserIds().get(0)).getUserId());
    }

    private boolean isFlushOnWriteOn()
    {
        // Reads the flush-on-write switch and returns true when the property is not set.
        return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.flushOnWrite", true); //$NON-NLS-1$
    }

    private boolean inDeferredMode()
    {
        // Deferred mode is flush-on-write turned off.
        boolean flushOnWrite = isFlushOnWriteOn();
        return !flushOnWrite;
    }

    private void failToSaveContributor(IContributor contrib, Class<? extends Throwable> expectedException,
            String successMessage) throws Throwable
    {

        // The log filter is installed before the save and removed in the finally, so it is gone
        // whether the save succeeds, fails as expected or fails some other way.
        EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs.filterByThread(null);
        EliminateExpectedLogs.installFilter(filter);

        try
        {
            contribService.saveContributor(contrib);
            // If the save succeeds, fail throws AssertionFailedError, which the catch below also
            // receives. Unless expectedException covers that type, it is rethrown and the test
            // fails with successMessage.
            fail(successMessage);
        }
        catch (Throwable t)
        {
            // isInstance also accepts subclasses of the expected type, so a more specific
            // exception still counts as expected.
            if (expectedException.isInstance(t))
            {
                return;
            }
            throw t;
        }
        finally
        {
            EliminateExpectedLogs.uninstallFilter(filter);
        }
    }

}
