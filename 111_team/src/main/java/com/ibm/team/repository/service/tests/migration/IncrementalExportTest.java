/*
 * Exercises the incremental migration export against a running repository by comparing tar
 * archives. Each test makes a full export as the oldest baseline, saves log contributor items or
 * new states of them, and calls exportModifiedItems with an output path and a baseline path,
 * sometimes using an earlier incremental export as the baseline. The helpers build the tar entry
 * name expected for a saved state (type, item id, state id, .xml) or for a deleted item (item id,
 * .deleted), and the tests assert which of those names each archive holds. The order of saves,
 * deletes and exports inside a test fixes which entries are expected, and the three temporary
 * archives are removed in a finally block.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.content.util.tar.TarEntry;
import com.ibm.team.repository.common.internal.content.util.tar.TarFile;
import com.ibm.team.repository.migration.internal.service.IIncrementalMigrationService;
import com.ibm.team.repository.migration.internal.service.IMigrationService;
import com.ibm.team.repository.tests.common.ILogContributor;
import com.ibm.team.repository.tests.common.ILogContributorHandle;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.io.File;

public class IncrementalExportTest extends AbstractServerMigrationTest {
    
    /**
     * The property is set after the superclass setup and before any test body, so every export in
     * these tests runs with a zero overlap interval; the tests expect an item saved just after an
     * export to be missing from that export's archive.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        /*
         * Set the overlap interval of the incremental export to 0
         */
        System.setProperty("com.ibm.team.repository.service.internal.migration.overlapInterval","0");
    }
    
    /**
     * Saves a brand-new log contributor; see the one-argument overload.
     */
    private ILogContributor saveLog() throws TeamRepositoryException {
        return saveLog(null);
    }
    
    /**
     * With a null predecessor a new item is created; otherwise a working copy of the predecessor
     * is edited, so the save gives a new state of the same item, which the tests expect to share
     * the item id but have a different state id. A fresh random UUID makes the e-mail, user id and
     * name differ on each call, and the returned item's handle is what the entry-name helpers
     * read.
     */
    private ILogContributor saveLog(ILogContributor predecessor) throws TeamRepositoryException{
        ILogContributor contrib;
        if (predecessor == null) {
            contrib = (ILogContributor) ILogContributor.ITEM_TYPE.createItem();
        } else {
            contrib = (ILogContributor) predecessor.getWorkingCopy();
        }
        UUID userUUID = UUID.generate();
        contrib.setEmailAddress(userUUID.getUuidValue() + "@mail.example");
        contrib.setUserId("user" + userUUID);
        contrib.setName("name" + userUUID);
        contrib.setContextId(IContext.PUBLIC);
        
        return (ILogContributor) getService(ILogService.class).save(contrib);
    }

    /**
     * The tests pass the handle of one saved state and then expect a single per-item .deleted
     * entry, not one per state.
     */
    private void deleteLog(ILogContributorHandle handle) throws TeamRepositoryException {
        ILogService service = getService(ILogService.class);
        service.delete(handle);
    }
    
    private String getTarEntryForHandle(IItemHandle handle) {
        StringBuilder builder = new StringBuilder(100);
        builder.append(handle.getItemType().getNamespaceURI());
        builder.append("/");
        builder.append(handle.getItemType().getName());
        builder.append("/");
        builder.append(handle.getItemId().getUuidValue());
        builder.append("/");
        builder.append(handle.getStateId().getUuidValue());
        builder.append(".xml");
        
        return builder.toString();
    }

    /**
     * Same prefix as the state entry, but it stops at the item id and adds .deleted, so
     * N/T/I.deleted stands for the whole item whichever of its states' handles is passed in.
     */
    private String getDeletedTarEntryForHandle(IItemHandle handle) {
        StringBuilder builder = new StringBuilder(100);
        builder.append(handle.getItemType().getNamespaceURI());
        builder.append("/");
        builder.append(handle.getItemType().getName());
        builder.append("/");
        builder.append(handle.getItemId().getUuidValue());
        builder.append(".deleted");
        
        return builder.toString();
    }

    
    /**
     * Tracks two separate new items: A is saved between the full export and the first incremental
     * export, B only after that export. The later exports check that the baseline decides the
     * content: against the full export both items appear, against the first incremental export
     * only B does.
     */
    public void testExportModifiedSince() throws Exception {
        File initialExport = File.createTempFile("initial-export-test", ".tar");
        IMigrationService repoMigrationService = getService(IMigrationService.class);
        // This full export is the oldest baseline for every later incremental export in this test.
        repoMigrationService.exportRepository(initialExport.getAbsolutePath(), true, true);

        ILogContributor beforeTimestamp = saveLog();
        
        IIncrementalMigrationService incrementalService = getService(IIncrementalMigrationService.class);
        File incrementalExport = File.createTempFile("incremental-export-test", ".tar");
        File incrementalExport2 = File.createTempFile("incremental-export-test2", ".tar");
        
        try {
            // A was saved after the full export, so it is expected in this archive; B does not
            // exist yet.
            incrementalService.exportModifiedItems(incrementalExport.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
            // Saved after the incremental export was written, so it must be absent from that
            // archive.
            ILogContributor afterTimestamp = saveLog();
            
            String beforeEntryName = getTarEntryForHandle(beforeTimestamp);
            String afterEntryName = getTarEntryForHandle(afterTimestamp);
            
            /* Check that the modified entry appears in the second baseline */
            TarFile tar = new TarFile(incrementalExport);
            TarEntry beforeEntry = tar.getEntry(beforeEntryName);
            assertNotNull("Before entry does not exists", beforeEntry);
            
            TarEntry afterEntry = tar.getEntry(afterEntryName);
            assertNull("After entry must not be present in the tar", afterEntry);
            
            /* Check that exporting the second baseline with previous baseline appears everything */
            incrementalService.exportModifiedItems(incrementalExport2.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
            
            // incrementalExport2 is written again by each later export call, so each check opens a
            // new TarFile to read the newest archive.
            tar = new TarFile(incrementalExport2);
            beforeEntry = tar.getEntry(beforeEntryName);
            assertNotNull("Before entry does not exists", beforeEntry);
            
            afterEntry = tar.getEntry(afterEntryName);
            assertNotNull("After entry does not exists", afterEntry);
            
            /* Check that exporting the second baseline with first baseline excludes old entries */
            incrementalService.exportModifiedItems(incrementalExport2.getAbsolutePath(), incrementalExport.getAbsolutePath(), true, true);
            
            tar = new TarFile(incrementalExport2);
            beforeEntry = tar.getEntry(beforeEntryName);
            assertNull("Before entry must not be present in the tar", beforeEntry);
            
            afterEntry = tar.getEntry(afterEntryName);
            assertNotNull("After entry does not exists", afterEntry);
            
            /* Check that exporting the second baseline with first baseline excludes old entries */
            incrementalService.exportModifiedItems(incrementalExport2.getAbsolutePath(), incrementalExport.getAbsolutePath(), false, true);
            
            tar = new TarFile(incrementalExport2);
            beforeEntry = tar.getEntry(beforeEntryName);
            assertNull("Before entry must not be present in the tar", beforeEntry);
            
            afterEntry = tar.getEntry(afterEntryName);
            assertNotNull("After entry does not exists", afterEntry);
        } finally {
            // Runs whether the assertions pass or fail, so a failing check still removes the
            // temporary archives.
            if (initialExport.exists()) {
                initialExport.delete();
            }
            
            if (incrementalExport.exists()) {
                incrementalExport.delete();
            }
            
            if (incrementalExport2.exists()) {
                incrementalExport2.delete();
            }
        }
    }

    /**
     * Like testExportModifiedSince, but B is a second state of A's item rather than a new item, so
     * the two entry names share the item id and differ only in the state id; the assertions check
     * that the baseline filters states, not only items.
     */
    public void testExportModifiedSinceStates() throws Exception {
        File initialExport = File.createTempFile("initial-export-test", ".tar");
        IMigrationService repoMigrationService = getService(IMigrationService.class);
        repoMigrationService.exportRepository(initialExport.getAbsolutePath(), true, true);

        ILogContributor beforeTimestamp = saveLog();
        
        IIncrementalMigrationService incrementalService = getService(IIncrementalMigrationService.class);
        File incrementalExport = File.createTempFile("incremental-export-test", ".tar");
        File incrementalExport2 = File.createTempFile("incremental-export-test2", ".tar");
        
        try {
            incrementalService.exportModifiedItems(incrementalExport.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
            // Edits a working copy of A, giving a second state of the same item after the first
            // incremental export was written.
            ILogContributor afterTimestamp = saveLog(beforeTimestamp);
            
            String beforeEntryName = getTarEntryForHandle(beforeTimestamp);
            String afterEntryName = getTarEntryForHandle(afterTimestamp);
            
            /* Check that the modified entry appears in the second baseline */
            TarFile tar = new TarFile(incrementalExport);
            TarEntry beforeEntry = tar.getEntry(beforeEntryName);
            assertNotNull("Before entry does not exist", beforeEntry);
            
            // Only A's first state may be in the first incremental archive; the later state did
            // not exist when it was written.
            TarEntry afterEntry = tar.getEntry(afterEntryName);
            assertNull("After entry exists", afterEntry);
            
            /* Check that exporting the second baseline with previous baseline appears everything */
            incrementalService.exportModifiedItems(incrementalExport2.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
            
            // Against the full export both states are expected, so an item's earlier state stays
            // in the archive next to its newer one.
            tar = new TarFile(incrementalExport2);
            beforeEntry = tar.getEntry(beforeEntryName);
            assertNotNull("Before entry does not exists", beforeEntry);
            
            afterEntry = tar.getEntry(afterEntryName);
            assertNotNull("After does not entry exists", afterEntry);
            
            /* Check that exporting the second baseline with first baseline excludes old entries */
            incrementalService.exportModifiedItems(incrementalExport2.getAbsolutePath(), incrementalExport.getAbsolutePath(), true, true);
            
            // With the first incremental export as baseline, the state already held there is
            // dropped and only the new state remains.
            tar = new TarFile(incrementalExport2);
            beforeEntry = tar.getEntry(beforeEntryName);
            assertNull("Before entry exists", beforeEntry);
            
            afterEntry = tar.getEntry(afterEntryName);
            assertNotNull("After entry does not entry exists", afterEntry);
            
            /* Check that exporting the second baseline with first baseline excludes old entries */
            incrementalService.exportModifiedItems(incrementalExport2.getAbsolutePath(), incrementalExport.getAbsolutePath(), false, true);
            
            tar = new TarFile(incrementalExport2);
            beforeEntry = tar.getEntry(beforeEntryName);
            assertNull("Before entry exists", beforeEntry);
            
            afterEntry = tar.getEntry(afterEntryName);
            assertNotNull("After does not entry exists", afterEntry);
        } finally {
            if (initialExport.exists()) {
                initialExport.delete();
            }
            
            if (incrementalExport.exists()) {
                incrementalExport.delete();
            }
            
            if (incrementalExport2.exists()) {
                incrementalExport2.delete();
            }
        }
    }
    
    
    /**
     * Saves one state of an item, exports, saves a second state, then deletes the item and checks
     * that later exports carry only a per-item deletion marker.
     */
    public void testIncrementalExportWithDeletes() throws Exception {
        File initialExport = File.createTempFile("initial-export-test", ".tar");
        IMigrationService repoMigrationService = getService(IMigrationService.class);
        repoMigrationService.exportRepository(initialExport.getAbsolutePath(), true, true);

        ILogContributor beforeTimestamp = saveLog();
        
        IIncrementalMigrationService incrementalService = getService(IIncrementalMigrationService.class);
        File incrementalExport = File.createTempFile("incremental-export-test", ".tar");
        File incrementalExport2 = File.createTempFile("incremental-export-test2", ".tar");
        
        try {
            incrementalService.exportModifiedItems(incrementalExport.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
            
            /* Save a new state of the item */
            ILogContributor afterTimestamp = saveLog(beforeTimestamp);
            
            String beforeEntryName = getTarEntryForHandle(beforeTimestamp);
            String afterEntryName = getTarEntryForHandle(afterTimestamp);
            
            /* Check that the modified entry appears in the second baseline */
            TarFile tar = new TarFile(incrementalExport);
            TarEntry beforeEntry = tar.getEntry(beforeEntryName);
            assertNotNull("Before entry does not exists", beforeEntry);
            
            TarEntry afterEntry = tar.getEntry(afterEntryName);
            assertNull("After entry must not be present in the tar", afterEntry);
            
            /* Check that exporting the second baseline with previous baseline appears everything */
            incrementalService.exportModifiedItems(incrementalExport2.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
            
            tar = new TarFile(incrementalExport2);
            beforeEntry = tar.getEntry(beforeEntryName);
            assertNotNull("Before entry does not exists", beforeEntry);
            
            afterEntry = tar.getEntry(afterEntryName);
            assertNotNull("After entry does not exists", afterEntry);
            
            /* Delete the log contributor */
            deleteLog(afterTimestamp);
            // The item was deleted just above through its second state's handle; the marker name
            // has no state id, so it covers both states.
            String deletedContributorEntryName = getDeletedTarEntryForHandle(afterTimestamp);
            
            /* Export the deleted log contributor and check that the .deleted entry appears in the baseline */
            incrementalService.exportModifiedItems(incrementalExport2.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
            
            // After the delete, exporting against the full export must hold neither state entry,
            // only the .deleted marker, although both states were in this archive one export
            // earlier.
            tar = new TarFile(incrementalExport2);
            beforeEntry = tar.getEntry(beforeEntryName);
            assertNull("Before entry must not be present in the tar", beforeEntry);
            
            afterEntry = tar.getEntry(afterEntryName);
            assertNull("After entry must not be present in the tar", afterEntry);
            
            TarEntry deletedEntry = tar.getEntry(deletedContributorEntryName);
            assertNotNull("Deleted entry does not exists", deletedEntry);
            
            // With the third argument false the deleted item must show the same way: no state
            // entries and the marker present.
            incrementalService.exportModifiedItems(incrementalExport2.getAbsolutePath(), initialExport.getAbsolutePath(), false, true);
            
            tar = new TarFile(incrementalExport2);
            beforeEntry = tar.getEntry(beforeEntryName);
            assertNull("Before entry must not be present in the tar", beforeEntry);
            
            afterEntry = tar.getEntry(afterEntryName);
            assertNull("After entry must not be present in the tar", afterEntry);
            
            deletedEntry = tar.getEntry(deletedContributorEntryName);
            assertNotNull("Deleted entry does not exists", deletedEntry);

            // Against the first incremental export, which held the first state, the marker must
            // still appear, so a deletion after that baseline is reported.
            incrementalService.exportModifiedItems(incrementalExport2.getAbsolutePath(), incrementalExport.getAbsolutePath(), false, true);
            
            tar = new TarFile(incrementalExport2);
            beforeEntry = tar.getEntry(beforeEntryName);
            assertNull("Before entry must not be present in the tar", beforeEntry);
            
            afterEntry = tar.getEntry(afterEntryName);
            assertNull("After entry must not be present in the tar", afterEntry);
            
            deletedEntry = tar.getEntry(deletedContributorEntryName);
            assertNotNull("Deleted entry does not exists", deletedEntry);

        } finally {
            if (initialExport.exists()) {
                initialExport.delete();
            }
            
            if (incrementalExport.exists()) {
                incrementalExport.delete();
            }
            
            if (incrementalExport2.exists()) {
                incrementalExport2.delete();
            }
        }
    }

    /**
     * Mixes a new item B that is created and deleted between exports with a new state of the
     * original item A, then deletes A too, and checks the archives for the state entries and
     * .deleted markers of both items.
     */
    public void testIncrementalExportWithDelete2() throws Exception {
        File initialExport = File.createTempFile("initial-export-test", ".tar");
        IMigrationService repoMigrationService = getService(IMigrationService.class);
        repoMigrationService.exportRepository(initialExport.getAbsolutePath(), true, true);

        ILogContributor beforeTimestamp = saveLog();
        
        IIncrementalMigrationService incrementalService = getService(IIncrementalMigrationService.class);
        File incrementalExport = File.createTempFile("incremental-export-test", ".tar");
        File incrementalExport2 = File.createTempFile("incremental-export-test2", ".tar");
        
        try {
            incrementalService.exportModifiedItems(incrementalExport.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
            
            /* Save a new item and a new state of the original item */
            ILogContributor afterTimestamp = saveLog();
            // A new state of A; B is deleted right after, before any export could pick it up.
            ILogContributor afterTimestamp2 = saveLog(beforeTimestamp);

            /* Delete the new item */
            deleteLog(afterTimestamp);
            
            String beforeEntryName = getTarEntryForHandle(beforeTimestamp);
            String afterEntryName = getTarEntryForHandle(afterTimestamp);
            String afterEntryName2 = getTarEntryForHandle(afterTimestamp2);
            // Both marker names are built here; A's uses the item id shared by all its states, so
            // it still matches once A is deleted through its first-state handle.
            String deletedContributorAfterEntryName = getDeletedTarEntryForHandle(afterTimestamp);
            String deletedContributorBeforeEntryName = getDeletedTarEntryForHandle(beforeTimestamp);
            
            /* Check that only the original item appears in the first incremental export */
            TarFile tar = new TarFile(incrementalExport);
            // The first incremental export was written before B and A's second state were saved,
            // so only A's first state is expected.
            TarEntry beforeEntry = tar.getEntry(beforeEntryName);
            assertNotNull("Before entry does not exists", beforeEntry);
            
            TarEntry afterEntry = tar.getEntry(afterEntryName);
            assertNull("After entry must not be present in the tar", afterEntry);

            TarEntry afterEntry2 = tar.getEntry(afterEntryName2);
            assertNull("After entry must not be present in the tar", afterEntry2);
            
            /* Check that exporting the second baseline with previous baseline appears everything */
            incrementalService.exportModifiedItems(incrementalExport2.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
            
            // Against the full export B has no state entry, since it was deleted before this
            // export, yet its .deleted marker is expected; both states of A are present.
            tar = new TarFile(incrementalExport2);
            beforeEntry = tar.getEntry(beforeEntryName);
            assertNotNull("Before entry does not exists", beforeEntry);
            
            afterEntry = tar.getEntry(afterEntryName);
            assertNull("After entry must not be present", afterEntry);

            afterEntry2 = tar.getEntry(afterEntryName2);
            assertNotNull("After entry does not exists", afterEntry2);
            
            
            TarEntry deletedEntry = tar.getEntry(deletedContributorAfterEntryName);
            assertNotNull("Deleted entry does not exists", deletedEntry);
            
            /* Delete the original item */
            deleteLog(beforeTimestamp);
            
            /* Export the deleted log contributor and check that the .deleted entry appears in the baseline */
            incrementalService.exportModifiedItems(incrementalExport2.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
            
            // Once A is deleted, none of the three state entries may remain, and the archive must
            // hold a .deleted marker for each of the two items.
            tar = new TarFile(incrementalExport2);
            beforeEntry = tar.getEntry(beforeEntryName);
            assertNull("Before entry must not be present in the tar", beforeEntry);
            
            afterEntry = tar.getEntry(afterEntryName);
            assertNull("After entry must not be present in the tar", afterEntry);
            
            afterEntry2 = tar.getEntry(afterEntryName2);
            assertNull("After entry must not be present in the tar", afterEntry2);
            
            deletedEntry = tar.getEntry(deletedContributorAfterEntryName);
            assertNotNull("Deleted entry does not exists", deletedEntry);
            
            TarEntry deletedEntry2 = tar.getEntry(deletedContributorBeforeEntryName);
            assertNotNull("Deleted entry does not exists", deletedEntry2);
            
        } finally {
            if (initialExport.exists()) {
                initialExport.delete();
            }
            
            if (incrementalExport.exists()) {
                incrementalExport.delete();
            }
            
            if (incrementalExport2.exists()) {
                incrementalExport2.delete();
            }
        }
    }

}
