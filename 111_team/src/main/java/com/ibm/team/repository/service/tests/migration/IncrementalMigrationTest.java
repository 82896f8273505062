/*
 * Checks that importing a full export and then an incremental export gives the same contributor
 * data as importing one full export taken at the end. Each test saves log contributors, takes an
 * initial full export, and then makes more saves, plus one delete in the second test. It then
 * writes an incremental archive based on the initial one and a second full archive. The database
 * is rebuilt and the full archive imported, then rebuilt again and the initial and incremental
 * archives imported in turn. Unique-item counts, item-state counts and each contributor's fetched
 * fields must match between the two paths.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.internal.service.IIncrementalMigrationService;
import com.ibm.team.repository.migration.internal.service.IMigrationService;
import com.ibm.team.repository.migration.internal.stats.IDBTableSizeService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.tests.common.ILogContributor;
import com.ibm.team.repository.tests.common.ILogContributorHandle;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.io.File;

public class IncrementalMigrationTest extends AbstractServerMigrationTest {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Reset on every run because the property is JVM-wide; both tests take their incremental
		// export with this value of 0.
		System.setProperty("com.ibm.team.repository.service.internal.migration.overlapInterval", "0");
	}
	
	private ILogContributor saveContributor() throws TeamRepositoryException {
		return saveContributor(null);
	}
	
	/**
	 * With a null predecessor a new contributor is created; otherwise a working copy of the given
	 * one is saved as its next state. Each call draws a fresh UUID for email, user id and name, so
	 * every saved state carries different values, and the field comparisons can tell whether an
	 * import kept an older state.
	 */
	private ILogContributor saveContributor(ILogContributor predecessor) throws TeamRepositoryException {
		ILogContributor contrib;
		if (predecessor == null) {
			contrib = (ILogContributor)ILogContributor.ITEM_TYPE.createItem();
		} else {
			contrib = (ILogContributor) predecessor.getWorkingCopy();
		}
		UUID userUUID = UUID.generate();
		// The empty string adds nothing; the address is the UUID value followed directly by the
		// domain.
		contrib.setEmailAddress(userUUID.getUuidValue() + "" + "@users.example");
		contrib.setUserId("user" + userUUID);
		contrib.setName("name" + userUUID);
		contrib.setContextId(IContext.PUBLIC);
		
        return (ILogContributor) getService(ILogService.class).save(contrib);
	}
	
	private void deleteContributor(ILogContributorHandle handle) throws TeamRepositoryException {
        ILogService service = getService(ILogService.class);
        service.delete(handle);
        
	}
	
	/**
	 * Two contributors go into the initial export. Afterwards the first gets a second state and a
	 * third contributor is created, so both changes exist only in the incremental archive. The
	 * value returned for the first contributor's new state is not kept; every fetch below uses the
	 * original handles.
	 */
	public void testIncrementalMigrationMultipleStates() throws Exception {
		ILogContributor initialContributor = saveContributor();
		ILogContributor initialContributor2 = saveContributor();
        IMigrationService migrationService = getMigrationService();
        IIncrementalMigrationService incrementalMigrationService = getIncrementalMigrationService();
        File initialExport = File.createTempFile("initial-export-test", ".tar"); //$NON-NLS-1$
        File incrementalExport = File.createTempFile("incremental-export-test", ".tar");
        File fullExport = File.createTempFile("full-export-test", ".tar"); 
        try { 
	        migrationService.exportRepository(initialExport.getAbsolutePath(), true, true);
	        saveContributor(initialContributor);
	        ILogContributor newContributorAfterIncrement = saveContributor();
	        // Both the incremental archive and the second full archive are written after all
	        // changes, so the two import paths should rebuild the same contributors.
	        incrementalMigrationService.exportModifiedItems(incrementalExport.getAbsolutePath(), initialExport.getAbsolutePath(), false, true);
	        migrationService.exportRepository(fullExport.getAbsolutePath(), false, true);
	        cleanupDb();
	        createDb();
	        migrationService.importRepository(fullExport.getAbsolutePath());
	        // The full path's counts and fetched items are captured here, before the database is
	        // rebuilt for the incremental path.
	        long uniqueContribsUsingFullImport = getUniqueNumberOfItems(ILogContributor.ITEM_TYPE);
	        long contribStatesUsingFullImport = getNumberOfItemStates(ILogContributor.ITEM_TYPE);
	        // The same itemService reference is reused after the rebuild for the incremental
	        // fetches.
	        IRepositoryItemService itemService = getRepoItemService();
	        ILogContributor initialContribUsingFullImport = (ILogContributor) itemService.fetchItem(initialContributor, null);
	        ILogContributor initialContrib2UsingFullImport = (ILogContributor) itemService.fetchItem(initialContributor2, null);
	        ILogContributor newContribUsingFullImport = (ILogContributor) itemService.fetchItem(newContributorAfterIncrement, null);
	        
	        cleanupDb();
	        createDb();
	        // The initial archive is imported first, then the incremental one built from it,
	        // matching the order in which they were exported.
	        migrationService.importRepository(initialExport.getAbsolutePath());
	        migrationService.importRepository(incrementalExport.getAbsolutePath());
	        
	        long uniqueContribsUsingIncremental = getUniqueNumberOfItems(ILogContributor.ITEM_TYPE);
	        long contribStatesUsingIncremental = getNumberOfItemStates(ILogContributor.ITEM_TYPE);
	        
	        ILogContributor initialContribUsingIncremental = (ILogContributor) itemService.fetchItem(initialContributor, null);
	        ILogContributor initialContrib2UsingIncremental = (ILogContributor) itemService.fetchItem(initialContributor2, null);
	        ILogContributor newContribUsingIncremental = (ILogContributor) itemService.fetchItem(newContributorAfterIncrement, null);
	
	        assertEquals("No of unique contributor must be same", uniqueContribsUsingFullImport, uniqueContribsUsingIncremental);
	        assertEquals("No of contributor states must be same", contribStatesUsingFullImport, contribStatesUsingIncremental);
	        
	        assertContributorState(initialContribUsingFullImport, initialContribUsingIncremental);
	        assertContributorState(initialContrib2UsingFullImport, initialContrib2UsingIncremental);
	        assertContributorState(newContribUsingFullImport, newContribUsingIncremental);
        } finally {
        	if (initialExport.exists())
        		initialExport.delete();
        	if (incrementalExport.exists())
        		incrementalExport.delete();
        	if (fullExport.exists())
        		fullExport.delete();
        }
	}
	
	
	/**
	 * Like the multiple-states test, but after the initial export both contributors get a new
	 * state and the first is then deleted. The deleted contributor is compared only through
	 * itemExists, which must give the same answer on both paths. The other two are compared field
	 * by field.
	 */
	public void testIncrementalMigrationWithDeletes() throws Exception {
		ILogContributor initialContributor = saveContributor();
		ILogContributor initialContributor2 = saveContributor();
        IMigrationService migrationService = getMigrationService();
        IIncrementalMigrationService incrementalMigrationService = getIncrementalMigrationService();
        File initialExport = File.createTempFile("initial-export-test", ".tar"); //$NON-NLS-1$
        File incrementalExport = File.createTempFile("incremental-export-test", ".tar");
        File fullExport = File.createTempFile("full-export-test", ".tar"); 
        migrationService.exportRepository(initialExport.getAbsolutePath(), true, true);
        saveContributor(initialContributor);
        saveContributor(initialContributor2);
        deleteContributor(initialContributor);
        ILogContributor newContributorAfterIncrement = saveContributor();
        incrementalMigrationService.exportModifiedItems(incrementalExport.getAbsolutePath(), initialExport.getAbsolutePath(), false, true);
        migrationService.exportRepository(fullExport.getAbsolutePath(), false, true);
        cleanupDb();
        createDb();
        migrationService.importRepository(fullExport.getAbsolutePath());
        long uniqueContribsUsingFullImport = getUniqueNumberOfItems(ILogContributor.ITEM_TYPE);
        long contribStatesUsingFullImport = getNumberOfItemStates(ILogContributor.ITEM_TYPE);
        IRepositoryItemService itemService = getRepoItemService();
        boolean initialContribUsingFullImportExists = itemService.itemExists(initialContributor);
        ILogContributor initialContrib2UsingFullImport = (ILogContributor) itemService.fetchItem(initialContributor2, null);
        ILogContributor newContribUsingFullImport = (ILogContributor) itemService.fetchItem(newContributorAfterIncrement, null);
        
        cleanupDb();
        createDb();
        migrationService.importRepository(initialExport.getAbsolutePath());
        migrationService.importRepository(incrementalExport.getAbsolutePath());
        // Runs only on the incremental path, after both imports and before any count is read; the
        // full-import path has no such step.
        getService(IItemCleanupService.class).completePartialItemDeletions();
        long uniqueContribsUsingIncremental = getUniqueNumberOfItems(ILogContributor.ITEM_TYPE);
        long contribStatesUsingIncremental = getNumberOfItemStates(ILogContributor.ITEM_TYPE);
        
        boolean initialContribUsingIncrementalExists = itemService.itemExists(initialContributor);
        ILogContributor initialContrib2UsingIncremental = (ILogContributor) itemService.fetchItem(initialContributor2, null);
        ILogContributor newContribUsingIncremental = (ILogContributor) itemService.fetchItem(newContributorAfterIncrement, null);

        assertEquals("No of unique contributor must be same", uniqueContribsUsingFullImport, uniqueContribsUsingIncremental);
        assertEquals("No of contributor states must be same", contribStatesUsingFullImport, contribStatesUsingIncremental);
        assertEquals("Contributor must not exist in incremental", initialContribUsingFullImportExists, initialContribUsingIncrementalExists);
        
        assertContributorState(initialContrib2UsingFullImport, initialContrib2UsingIncremental);
        assertContributorState(newContribUsingFullImport, newContribUsingIncremental);
	}

    /**
     * Both items must be non-null before fields are compared, so a contributor missing from either
     * import fails here. Equal item and state ids show that the same state was imported, while
     * name, user id and email catch differing content.
     */
    private void assertContributorState(ILogContributor fullImport, ILogContributor incremental) {
        assertNotNull("Full import contributor must not be null", fullImport);
        assertNotNull("Incremental contributor must not be null", incremental);
        
        assertEquals("Item id must be same", fullImport.getItemId(), incremental.getItemId());
        assertEquals("State id must be same", fullImport.getStateId(), incremental.getStateId());
        assertEquals("Name must be same", fullImport.getName(), incremental.getName());
        assertEquals("User ID must be same", fullImport.getUserId(), incremental.getUserId());
        
        assertEquals("Name must be same", fullImport.getEmailAddress(), incremental.getEmailAddress());
    }

    /**
     * Both counters delegate to the table-size service for one item type; each test compares their
     * results between the full and incremental import paths.
     */
    private long getNumberOfItemStates(IItemType itemType) throws Exception {
        IDBTableSizeService dbTableSizeService = getDBTableSizeService();
        return dbTableSizeService.getNumberOfItemStatesForType(itemType);
    }

    private long getUniqueNumberOfItems(IItemType itemType) throws Exception {
        IDBTableSizeService dbTableSizeService = getDBTableSizeService();
        return dbTableSizeService.getNumberOfUniqueItemsForType(itemType);
    }

    private IMigrationService getMigrationService() {
        return getService(IMigrationService.class);
    }

    private IIncrementalMigrationService getIncrementalMigrationService() {
        return getService(IIncrementalMigrationService.class);
    }

    private IDBTableSizeService getDBTableSizeService() {
        return getService(IDBTableSizeService.class);
    }
}
