/*
 * Checks which repository operations still work while the server is in an online migration or a
 * server rename, using base-class helpers to enter and leave each state. Each test saves an item
 * first, turns the state on, tries a read or write, turns the state off, and then checks that
 * ordinary writes succeed again. Contributor writes are expected to be rejected during migration
 * and rename. Change event saves, fetches and deletes must still go through during migration. New
 * contributors and change events come from the factory methods at the bottom. Services are looked
 * up anew on each call, so a test can see their availability change.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.MigrationInProgressException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.tests.TestRunMode;
import com.ibm.team.repository.common.tests.utils.TestMode;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.tests.common.service.IContributorTestService;

import java.sql.Timestamp;

@Secure
public class IRepositoryItemAccessValidateServiceTest extends AbstractReadOnlyServiceTest {

	public IRepositoryItemAccessValidateServiceTest(String name) {
		super(name);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	/**
	 * Reads must still work during an online migration. The finally block ends the migration even
	 * when the fetch or its assertion fails, so no later step runs inside it.
	 */
	public void testReadItem() throws Exception {
        // create a contributor
        IContributor newContrib = getUnsavedNewContrib();
        IContributor savedContributor = getContributorTestService().saveContributor(newContrib);
        assertNotNull(savedContributor);
        
        // read
        String applicationId = startOnlineMigration();
        try {
            IItem fetchedContributor = getRepoItemService().fetchItem(savedContributor, null);
            assertNotNull(fetchedContributor);
        } finally {
            finishOnlineMigration(applicationId);
        }
	}
	
	/**
	 * The ordinary contributor save must throw MigrationInProgressException while the migration
	 * runs, but the finalization save path is allowed. After the migration ends, the normal
	 * contributor service saves again.
	 */
	@TestRunMode(mode = TestMode.JTS)
    public void testWriteItem() throws Exception {
        // create a contributor
        IContributor newContrib = getUnsavedNewContrib();
        IContributor savedContributor = getContributorTestService().saveContributor(newContrib);
        assertNotNull(savedContributor);
        
        // write
        String applicationId = startOnlineMigration();
        IContributor newContrib2 = getUnsavedNewContrib();
        try {
            getContributorTestService().saveContributor(newContrib2);
            // fail raises an assertion error, which this MigrationInProgressException catch does
            // not intercept, so a save that wrongly succeeds still fails the test.
            fail("Should not be able to save contributor when migration is in progress");
        } catch (MigrationInProgressException e) {
            // expected
        }
        // Saves the same newContrib2 whose ordinary save was just rejected, this time through the
        // finalization path.
        savedContributor = getContributorTestService().saveContributorDuringMigrationFinalization(newContrib2);
        assertNotNull(savedContributor);
        finishOnlineMigration(applicationId);
        
        // write
        IContributor newContrib3 = getUnsavedNewContrib();
        // Uses getContributorService from the base class instead of the test service, to show that
        // writes are open again after finishOnlineMigration.
        savedContributor = getContributorService().saveContributor(newContrib3);
        assertNotNull(savedContributor);
    }
	
	/**
	 * Change events are exempt from the migration write block: save, fetch and delete are all
	 * expected to succeed while it runs, and saving again after it ends must also work.
	 */
	@TestRunMode(mode = TestMode.JTS)
    public void testWriteItem_ChangeEvent() throws Exception {
        // create a ChangeEvent
        IChangeEvent savedChangeEvent = getChangeEventService().save(getUnsavedNewChangeEvent());
        assertNotNull(savedChangeEvent);
        
        // read/write
        String applicationId = startOnlineMigration();
        try {
            IChangeEvent savedChangeEvent2 = getChangeEventService().save(getUnsavedNewChangeEvent());
            assertNotNull(savedChangeEvent2);
            IItem fetchedChangeEvent = getRepoItemService().fetchItem(savedChangeEvent2, null);
            assertNotNull(fetchedChangeEvent);
            
            try {
                // Deletes the event that was saved before the migration started, so the exemption
                // is checked for items that already existed as well.
                getChangeEventService().delete(savedChangeEvent);
            } catch (MigrationInProgressException e) {
                fail("Should be able to delete change event when migration is in progress");
            }
        } finally {
            finishOnlineMigration(applicationId);
        }
        
        IChangeEvent savedChangeEvent3 = getChangeEventService().save(getUnsavedNewChangeEvent());
        assertNotNull(savedChangeEvent3);
    }
	
	/**
	 * During a server rename, just looking up the repository item service is expected to throw.
	 */
	@TestRunMode(mode = TestMode.JTS)
    public void testWriteItem_ServerRename() throws Exception {
	    // create a contributor
        IContributor newContrib = getUnsavedNewContrib();
        IContributor savedContributor = getContributorTestService().saveContributor(newContrib);
        assertNotNull(savedContributor);
        
        // write
        try {
            startServerRename();
            
            getRepoItemService();
            // Any Exception from startServerRename or from the lookup counts as the expected
            // result. fail raises an Error, which escapes this catch, so a lookup that succeeds
            // still fails the test.
            fail("Should not be able to get the repo item service when the server rename is in progress");
        } catch (Exception e) {
            // expected
        } finally {
            endServerRename();
            // Only prints a diagnostic when the transaction service is missing or its lookup
            // throws after the rename ends; it never fails the test.
            try {
				ITransactionService transactionService = getTransactionService();
				if(transactionService == null) {
					System.out.println("XY: Transaction service must not be null");
				}
			} catch (Exception e) {
				System.out.println("XY: Transaction service must not be null");
			}
        }
        
        // Waits before the final save, because that save needs the contributor service to be
        // active again.
        waitForServicesToActivateAfterRename();
        
        IContributor newContrib3 = getUnsavedNewContrib();
        savedContributor = getContributorService().saveContributor(newContrib3);
        assertNotNull(savedContributor);
	}
	
	/**
	 * Unlike testWriteItem_ServerRename, looking up the change event service during a rename must
	 * return null rather than throw.
	 */
	@TestRunMode(mode = TestMode.JTS)
    public void testWriteItem_ChangeEvent_ServerRename() throws Exception {
        // create a ChangeEvent
        IChangeEvent savedChangeEvent = getChangeEventService().save(getUnsavedNewChangeEvent());
        assertNotNull(savedChangeEvent);
        
        // write
        try {
            startServerRename();
            
            IChangeEventService changeEventService = getChangeEventService();
            assertNull(changeEventService);
            
            // The transaction service is also expected to be gone during the rename, but this is
            // only logged, not asserted.
            ITransactionService transactionService = getTransactionService();
			if(transactionService != null) {
				System.out.println("XY: Inside testWriteItem_ChangeEvent_ServerRename: Transaction service must be null");
			}
        } finally {
            endServerRename();
            try {
				ITransactionService transactionService = getTransactionService();
				if(transactionService == null) {
					System.out.println("XY: Inside testWriteItem_ChangeEvent_ServerRename: Transaction service must not be null");
					// Also prints whether the server rename is still flagged as in progress, to
					// help explain why the lookup failed.
					System.out.println("XY: " + getServerRenameProgressService().isServerRenameInProgress());
				}
			} catch (Exception e) {
				System.out.println("XY: Exception: testWriteItem_ChangeEvent_ServerRename: Transaction service must not be null");
				System.out.println("XY: " + getServerRenameProgressService().isServerRenameInProgress());
				e.printStackTrace();
			}
        }
        
        waitForServicesToActivateAfterRename();
        
        IChangeEvent savedChangeEvent3 = getChangeEventService().save(getUnsavedNewChangeEvent());
        assertNotNull(savedChangeEvent3);
    }
	
	/**
	 * When the global rename flag is set by some application, the repository item service must
	 * still be obtainable, unlike during the local rename in testWriteItem_ServerRename.
	 */
	@TestRunMode(mode = TestMode.JTS)
    public void testRepoItemServer_GlobalServerRename() throws Exception {
        
        try {
            setGlobalServerRenameInProgress();
            
            IRepositoryItemService itemService = getRepoItemService();
            assertNotNull(itemService);
        } finally {
            resetGlobalServerRenameInProgress();
            try {
				ITransactionService transactionService = getTransactionService();
				if(transactionService == null) {
					System.out.println("XY: Inside testRepoItemServer_GlobalServerRename: Transaction service must not be null");
					System.out.println("XY: " + getServerRenameProgressService().isServerRenameInProgress());
					System.out.println("XY: Global Status " + getGlobalServerRenameProgressService().isApplicationRenameInProgress());
				}
			} catch (Exception e) {
				System.out.println("XY: Exception: Inside testRepoItemServer_GlobalServerRename: Transaction service must not be null");
				System.out.println("XY: " + getServerRenameProgressService().isServerRenameInProgress());
				System.out.println("XY: Global Status " + getGlobalServerRenameProgressService().isApplicationRenameInProgress());
				e.printStackTrace();
			}
        }
    }
	
	/**
	 * Under the global rename flag a contributor save must fail. Once the flag is reset, the same
	 * contributor must save. The change event saved first is only a precondition and is not
	 * touched again.
	 */
	@TestRunMode(mode = TestMode.JTS)
    public void testWriteItem_ChangeEvent_GlobalServerRename() throws Exception {
		// create a ChangeEvent
        IChangeEvent savedChangeEvent = getChangeEventService().save(getUnsavedNewChangeEvent());
        assertNotNull(savedChangeEvent);
        
        // write
        IContributor newContrib2 = getUnsavedNewContrib();
        try {
            setGlobalServerRenameInProgress();
            
            getContributorTestService().saveContributor(newContrib2);
            fail("Should not be able to save contributor when some application is renaming the server");
        } catch (Exception e) {
            // expected
        } finally {
            resetGlobalServerRenameInProgress();
            try {
				ITransactionService transactionService = getTransactionService();
				if(transactionService == null) {
					System.out.println("XY: Inside testWriteItem_ChangeEvent_GlobalServerRename: Transaction service must not be null");
					System.out.println("XY: " + getServerRenameProgressService().isServerRenameInProgress());
					System.out.println("XY: Global Status " + getGlobalServerRenameProgressService().isApplicationRenameInProgress());
				}
			} catch (Exception e) {
				System.out.println("XY: Exception: Inside testWriteItem_ChangeEvent_GlobalServerRename: Transaction service must not be null");
				System.out.println("XY: " + getServerRenameProgressService().isServerRenameInProgress());
				System.out.println("XY: Global Status " + getGlobalServerRenameProgressService().isApplicationRenameInProgress());
				e.printStackTrace();
			}
        }
        
        // Reuses newContrib2 after its rejected save, showing that resetting the flag reopens
        // writes for the same working copy.
        IContributor savedContributor = getContributorTestService().saveContributor(newContrib2);
        assertNotNull(savedContributor);
    }
	
    /**
     * Builds the name from a freshly generated UUID passed through uniqueName, so each call gets a
     * distinct contributor name.
     */
    @Override
    protected IContributor getUnsavedNewContrib() throws TeamRepositoryException {
        String newName = uniqueName("NewContributor" + UUID.generate().getUuidValue());
        return getUnsavedNewContrib(newName);
    }
    
    /**
     * Creates a working copy in the public context and uses the name as the user ID too. The
     * handle is registered for deletion before any save, so contributors whose save is rejected
     * during a migration or rename are on that list as well.
     */
    private IContributor getUnsavedNewContrib(String name) {
        IContributor newContrib = (IContributor)IContributor.ITEM_TYPE.createItem();
        assertNotNull(newContrib);
        assertTrue("new contributor must be a working copy", newContrib.isWorkingCopy());
        
        newContrib.setName(name);
        newContrib.setUserId(name);
        newContrib.setEmailAddress("new.contributor@mail.example");  
        newContrib.setContextId(IContext.PUBLIC);
        
        // add this contributor to a list, so that it will be deleted later
        addContribToDeletionList((IContributorHandle)newContrib.getItemHandle());
        
        return newContrib;
    }
    
    /**
     * Each event gets a category made unique by uniqueName, the current time as its timestamp, and
     * the public context. The event is not saved here.
     */
    private IChangeEvent getUnsavedNewChangeEvent() {
        IChangeEvent changeEvent = IChangeEvent.FACTORY.newInstance(null);
        changeEvent.setCategory(uniqueName("Category_"));
        changeEvent.setTime(new Timestamp(System.currentTimeMillis()));
        changeEvent.setContextId(IContext.PUBLIC);
        return changeEvent;
    }
    
    /**
     * Each of these helpers calls getService anew instead of caching the result. The rename tests
     * rely on this to see a service disappear and come back.
     */
    private IContributorTestService getContributorTestService() {
        return getService(IContributorTestService.class);
    }
    
    private IChangeEventService getChangeEventService(){
        return getService(IChangeEventService.class);
    }
    
    private ITransactionService getTransactionService() {
		return getService(ITransactionService.class);
	}
}
