/*
 * Checks which migration callbacks fire when a repository is exported in full, changed, exported
 * incrementally against that first archive, and then both archives are imported in order after
 * cleanupDb and createDb. Each test saves MigratedAuditable items through the unlocked item
 * service, some flagged to defer. It writes the first archive with exportRepository and the second
 * with exportModifiedItems. A recording data service, reset and switched on in setUp and switched
 * off in tearDown, collects pre-save, pre-delete and deferred-save calls. Those lists keep growing
 * across the two imports of one test, so the second import's call is read at index 1.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.internal.migrationhandlertest.MigratedAuditable;
import com.ibm.team.repository.migration.internal.service.IIncrementalMigrationService;
import com.ibm.team.repository.migration.internal.service.IMigrationService;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;
import com.ibm.team.repository.tests.service.migration.IRecordingMigrationDataService;
import com.ibm.team.repository.tests.service.migration.PreDeleteData;
import com.ibm.team.repository.tests.service.migration.SaveData;

import java.io.File;
import java.util.List;

public class IncrementalMigrationHandlerTest extends AbstractServerMigrationTest {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// System properties are JVM-wide, so resetting overlapInterval to 0 before every test
		// keeps the 1000000 value set by the overlap tests from carrying into later tests.
		System.setProperty("com.ibm.team.repository.service.internal.migration.overlapInterval", "0");
		IRecordingMigrationDataService dataService = getService(IRecordingMigrationDataService.class);
		// Clearing and then enabling recording gives each test empty call lists; every count
		// asserted below, such as 1 after the first import, assumes this starting point.
		dataService.resetData();
		dataService.setRecording(true);
	}	
	
	@Override
	protected void tearDown() throws Exception {
		IRecordingMigrationDataService dataService = getService(IRecordingMigrationDataService.class);
		// Recording is switched off before super.tearDown runs, the reverse of setUp, which
		// enables it only after super.setUp.
		dataService.setRecording(false);
		super.tearDown();
	}
	
	private IUnlockedRepositoryItemService getUnlockedRepoService() {
		return getService(IUnlockedRepositoryItemService.class);
	}

	private MigratedAuditable saveMigratedAuditable() throws TeamRepositoryException {
		return saveMigratedAuditable(false);
	}
	/**
	 * Creates a new MigratedAuditable, sets its defer flag and saves it, returning the saved copy
	 * rather than the local object; the tests compare that copy's item id and state id against
	 * recorded calls, so the returned value is the one to keep.
	 */
	private MigratedAuditable saveMigratedAuditable(boolean shouldDefer) throws TeamRepositoryException {
		MigratedAuditable auditable = (MigratedAuditable) MigratedAuditable.ITEM_TYPE.createItem();
		auditable.setShouldDefer(shouldDefer);
		return (MigratedAuditable)getUnlockedRepoService().saveItem(auditable);
	}
	
	/**
	 * Asserts that one recorded pre-save call matches an item: same item id, same state id, the
	 * given current flag, and no unknown properties (getProperties must be null). The message
	 * prefix names the failing check, e.g. "second state: state id".
	 */
	private void assertPreSave(String message, IItem expectedItem, boolean isCurrent, SaveData data) {
		assertEquals(message + ": item id", expectedItem.getItemId(), data.getItem().getItemId());
		assertEquals(message + ": state id", expectedItem.getStateId(), data.getItem().getStateId());
		assertEquals(message + ": is current", isCurrent, data.isCurrent());
		assertEquals(message + ": unknown properties", null, data.getProperties());
	}
	
	/**
	 * Baseline case: one item, one full export, database rebuilt, one full import; exactly one
	 * pre-save call must be recorded, for that item's state, marked current.
	 */
	public void testSingleItem() throws Exception {
		MigratedAuditable migratedAuditable = saveMigratedAuditable();
		File initialExport = File.createTempFile("initial-export-test", ".tar"); //$NON-NLS-1$
		IMigrationService repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.exportRepository(initialExport.getAbsolutePath(), true, true);
		cleanupDb();
		createDb();
		repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.importRepository(initialExport.getAbsolutePath());
		IRecordingMigrationDataService dataService = getService(IRecordingMigrationDataService.class);
		List<SaveData> preSaveCalls = dataService.getPreSaveCalls();
		assertEquals("Num pre save calls", 1, preSaveCalls.size());
		SaveData data = preSaveCalls.get(0);
		assertPreSave("single item", migratedAuditable, true, data);
	}
	
	/**
	 * A second state saved after the full export appears only in the incremental archive: the
	 * first import records one pre-save call for the original state, and importing the second
	 * archive adds exactly one more, for the new state, also marked current.
	 */
	public void testTwoStates() throws Exception {
		MigratedAuditable migratedAuditable = saveMigratedAuditable();
		File initialExport = File.createTempFile("initial-export-test", ".tar"); //$NON-NLS-1$
		IMigrationService repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.exportRepository(initialExport.getAbsolutePath(), true, true);
		MigratedAuditable secondState = (MigratedAuditable) migratedAuditable.getWorkingCopy();
		secondState = (MigratedAuditable)getUnlockedRepoService().saveItem(secondState);
        IIncrementalMigrationService incrementalRepoMigrationService = getService(IIncrementalMigrationService.class);
        File secondExport = File.createTempFile("second-export-test", ".tar"); //$NON-NLS-1$
        // The new archive's path comes first and the earlier full export's path second; the two
        // booleans here are true, true.
        incrementalRepoMigrationService.exportModifiedItems(secondExport.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
		cleanupDb();
		createDb();
		repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.importRepository(initialExport.getAbsolutePath());
		IRecordingMigrationDataService dataService = getService(IRecordingMigrationDataService.class);
		List<SaveData> preSaveCalls = dataService.getPreSaveCalls();
		assertEquals("Num pre save calls", 1, preSaveCalls.size());
		assertPreSave("first state", migratedAuditable, true, preSaveCalls.get(0));
		repoMigrationService.importRepository(secondExport.getAbsolutePath());
		preSaveCalls = dataService.getPreSaveCalls();
		// The list is cumulative, so 2 means the first import's entry is still at index 0 and the
		// incremental import's entry is at index 1.
		assertEquals("Num pre save calls", 2, preSaveCalls.size());
		assertPreSave("second state", secondState, true, preSaveCalls.get(1));
	}

	/**
	 * An item deleted after the full export: the first import records its save and no delete; the
	 * incremental import adds no save and exactly one pre-delete whose handle carries the deleted
	 * item's id.
	 */
	public void testIncrementalDelete() throws Exception {
		MigratedAuditable migratedAuditable = saveMigratedAuditable();
		File initialExport = File.createTempFile("initial-export-test", ".tar"); //$NON-NLS-1$
		IMigrationService repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.exportRepository(initialExport.getAbsolutePath(), true, true);
		getUnlockedRepoService().deleteItem(migratedAuditable);
        IIncrementalMigrationService incrementalRepoMigrationService = getService(IIncrementalMigrationService.class);
        File secondExport = File.createTempFile("second-export-test", ".tar"); //$NON-NLS-1$
        incrementalRepoMigrationService.exportModifiedItems(secondExport.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
		cleanupDb();
		createDb();
		repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.importRepository(initialExport.getAbsolutePath());
		IRecordingMigrationDataService dataService = getService(IRecordingMigrationDataService.class);
		List<SaveData> preSaveCalls = dataService.getPreSaveCalls();
		assertEquals("Num pre save calls", 1, preSaveCalls.size());
		assertPreSave("first state", migratedAuditable, true, preSaveCalls.get(0));
		List<PreDeleteData> preDeleteCalls = dataService.getPreDeleteCalls();
		assertEquals("Num pre delete calls", 0, preDeleteCalls.size());
		repoMigrationService.importRepository(secondExport.getAbsolutePath());
		preSaveCalls = dataService.getPreSaveCalls();
		// Still 1 after the incremental import: replaying the deletion must not record another
		// save.
		assertEquals("Num pre save calls", 1, preSaveCalls.size());
		preDeleteCalls = dataService.getPreDeleteCalls();
		assertEquals("Num pre delete calls", 1, preDeleteCalls.size());
		PreDeleteData data = preDeleteCalls.get(0);
		assertEquals("Delete item id", migratedAuditable.getItemId(), data.getHandle().getItemId());
	}

	/**
	 * A deferred item is deleted after the full export, and this incremental export passes false
	 * as its third argument. The first import still records one ordinary pre-save, but the
	 * deferred-save list must stay empty after both the first and the incremental import.
	 */
	public void testDeferedSaveWithDelete() throws Exception {
		MigratedAuditable migratedAuditable1 = saveMigratedAuditable(true);
		File initialExport = File.createTempFile("initial-export-test", ".tar"); //$NON-NLS-1$
		IMigrationService repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.exportRepository(initialExport.getAbsolutePath(), true, true);
		getUnlockedRepoService().deleteItem(migratedAuditable1);
        IIncrementalMigrationService incrementalRepoMigrationService = getService(IIncrementalMigrationService.class);
        File secondExport = File.createTempFile("second-export-test", ".tar"); //$NON-NLS-1$
        incrementalRepoMigrationService.exportModifiedItems(secondExport.getAbsolutePath(), initialExport.getAbsolutePath(), false, true);
		cleanupDb();
		createDb();
		repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.importRepository(initialExport.getAbsolutePath());
		IRecordingMigrationDataService dataService = getService(IRecordingMigrationDataService.class);
		List<SaveData> preSaveCalls = dataService.getPreSaveCalls();
		assertEquals("Num pre save calls", 1, preSaveCalls.size());
		assertPreSave("first state", migratedAuditable1, true, preSaveCalls.get(0));
		List<SaveData> deferredSaveCalls = dataService.getDeferredSaveCalls();
		assertEquals("Num deferred save calls", 0, deferredSaveCalls.size());
		repoMigrationService.importRepository(secondExport.getAbsolutePath());
		deferredSaveCalls = dataService.getDeferredSaveCalls();
		assertEquals("Num deferred save calls", 0, deferredSaveCalls.size());
	}

	/**
	 * Same flow and expectations as testTwoStates, except overlapInterval is raised to 1000000
	 * before the incremental export; the result must still be exactly two pre-save calls, the
	 * second for the new state.
	 */
	public void testOverlap() throws Exception {
		MigratedAuditable migratedAuditable = saveMigratedAuditable(false);
		File initialExport = File.createTempFile("initial-export-test", ".tar"); //$NON-NLS-1$
		IMigrationService repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.exportRepository(initialExport.getAbsolutePath(), true, true);
		MigratedAuditable secondState = (MigratedAuditable) migratedAuditable.getWorkingCopy();
		secondState = (MigratedAuditable)getUnlockedRepoService().saveItem(secondState);
		// Set after the second save and before exportModifiedItems, so only the incremental export
		// runs with this value; setUp puts 0 back for the next test.
		System.setProperty("com.ibm.team.repository.service.internal.migration.overlapInterval", "1000000");
        IIncrementalMigrationService incrementalRepoMigrationService = getService(IIncrementalMigrationService.class);
        File secondExport = File.createTempFile("second-export-test", ".tar"); //$NON-NLS-1$
        incrementalRepoMigrationService.exportModifiedItems(secondExport.getAbsolutePath(), initialExport.getAbsolutePath(), false, true);
		cleanupDb();
		createDb();
		repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.importRepository(initialExport.getAbsolutePath());
		IRecordingMigrationDataService dataService = getService(IRecordingMigrationDataService.class);
		List<SaveData> preSaveCalls = dataService.getPreSaveCalls();
		assertEquals("Num pre save calls", 1, preSaveCalls.size());
		assertPreSave("first state", migratedAuditable, true, preSaveCalls.get(0));
		repoMigrationService.importRepository(secondExport.getAbsolutePath());
		preSaveCalls = dataService.getPreSaveCalls();
		assertEquals("Num pre save calls", 2, preSaveCalls.size());
		assertPreSave("second state", secondState, true, preSaveCalls.get(1));
	}

	/**
	 * A deferred item goes into the full export, then a second, non-deferred item is saved. With
	 * overlapInterval at 1000000, the incremental import must add exactly one pre-save call, at
	 * index 1 and for the second item, so the first item is not saved again.
	 */
	public void testOverlapWithDefer() throws Exception {
		MigratedAuditable migratedAuditable1 = saveMigratedAuditable(true);
		File initialExport = File.createTempFile("initial-export-test", ".tar"); //$NON-NLS-1$
		IMigrationService repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.exportRepository(initialExport.getAbsolutePath(), true, true);
		MigratedAuditable migratedAuditable2 = saveMigratedAuditable(false);
		System.setProperty("com.ibm.team.repository.service.internal.migration.overlapInterval", "1000000");
        IIncrementalMigrationService incrementalRepoMigrationService = getService(IIncrementalMigrationService.class);
        File secondExport = File.createTempFile("second-export-test", ".tar"); //$NON-NLS-1$
        incrementalRepoMigrationService.exportModifiedItems(secondExport.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
		cleanupDb();
		createDb();
		repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.importRepository(initialExport.getAbsolutePath());
		IRecordingMigrationDataService dataService = getService(IRecordingMigrationDataService.class);
		List<SaveData> preSaveCalls = dataService.getPreSaveCalls();
		assertEquals("Num pre save calls", 1, preSaveCalls.size());
		assertPreSave("first state", migratedAuditable1, true, preSaveCalls.get(0));
		repoMigrationService.importRepository(secondExport.getAbsolutePath());
		preSaveCalls = dataService.getPreSaveCalls();
		assertEquals("Num pre save calls", 2, preSaveCalls.size());
		assertPreSave("second state", migratedAuditable2, true, preSaveCalls.get(1));
	}

	/**
	 * Two states of a deferred item are saved and the item is deleted before any export. Neither
	 * the full import nor the incremental import may record a pre-save or pre-delete call.
	 */
	public void testOverlapWithDelete() throws Exception {
		MigratedAuditable migratedAuditable = saveMigratedAuditable(true);
		// Timestamp taken after the first state and before the second; it is written into the
		// exportStartTime property just before the incremental export.
		long betweenStates = System.currentTimeMillis();
		MigratedAuditable secondState = (MigratedAuditable) migratedAuditable.getWorkingCopy();
		secondState = (MigratedAuditable)getUnlockedRepoService().saveItem(secondState);
		getUnlockedRepoService().deleteItem(secondState);
		File initialExport = File.createTempFile("initial-export-test", ".tar"); //$NON-NLS-1$
		IMigrationService repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.exportRepository(initialExport.getAbsolutePath(), true, true);
		System.setProperty("com.ibm.team.repository.service.internal.migration.exportStartTime", Long.toString(betweenStates));
        IIncrementalMigrationService incrementalRepoMigrationService = getService(IIncrementalMigrationService.class);
        File secondExport = File.createTempFile("second-export-test", ".tar"); //$NON-NLS-1$
        incrementalRepoMigrationService.exportModifiedItems(secondExport.getAbsolutePath(), initialExport.getAbsolutePath(), true, true);
		cleanupDb();
		createDb();
		repoMigrationService = getService(IMigrationService.class);
		repoMigrationService.importRepository(initialExport.getAbsolutePath());
		IRecordingMigrationDataService dataService = getService(IRecordingMigrationDataService.class);
		List<SaveData> preSaveCalls = dataService.getPreSaveCalls();
		assertEquals("Num pre save calls", 0, preSaveCalls.size());
		List<PreDeleteData> preDeleteCalls = dataService.getPreDeleteCalls();
		assertEquals("Num pre delete calls", 0, preDeleteCalls.size());
		repoMigrationService.importRepository(secondExport.getAbsolutePath());
		preSaveCalls = dataService.getPreSaveCalls();
		assertEquals("Num pre save calls", 0, preSaveCalls.size());
		preDeleteCalls = dataService.getPreDeleteCalls();
		assertEquals("Num pre delete calls", 0, preDeleteCalls.size());
	}
}
