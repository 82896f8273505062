/*
 * Drives the migration progress service against the repository and checks it in two ways: through
 * the service's own queries, and by reading the stored ApplicationMigrationStatus items directly
 * in validateMigrationStatus. Each test tracks applications under freshly generated ids, then
 * moves them through pending, in-progress, finalization, completed or failed states using
 * updateMigrationStatus, reportMigrationCompleted and reportMigrationFailedWithErrors.
 * assertMigrationServiceAvailablity uses an OSGi Filter built by getProgressFilter to check that
 * the registered service's "inProgress" property follows the tracking state. Several tests end
 * tracking in finally blocks so that checks elsewhere, which expect no migration in progress when
 * they begin, can hold.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatus;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationStatusDTO;
import com.ibm.team.repository.migration.internal.applicationmigration.query.BaseApplicationMigrationStatusQueryModel;
import com.ibm.team.repository.migration.internal.impl.IInternalMigrationProgressService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.tests.common.service.IMigrationTestService;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;

@Secure
public class MigrationProgressServiceTest extends AbstractRemoteServiceTestCase {

	public MigrationProgressServiceTest() {
	}

	public MigrationProgressServiceTest(String name) {
		super(name);
	}

	/**
	 * Each of these three helpers fetches its service through the base class getService. The
	 * internal one adds a start method that takes an explicit start time.
	 */
	private IMigrationProgressService getMigrationProgressService() {
        return getService(IMigrationProgressService.class);
    }

	private IInternalMigrationProgressService getInternalMigrationProgressService() {
        return getService(IInternalMigrationProgressService.class);
    }

	private IMigrationTestService getMigrationTestService() {
		return getService(IMigrationTestService.class);
	}

	/**
	 * Covers the argument rules: a null id is rejected while a null name is accepted, and a second
	 * start for an id that is still tracked throws TeamRepositoryException.
	 */
	public void testStartTrackingOnlineMigrationStatus() throws Exception {
		// Fresh ids keep each run apart from status items left by earlier runs, since
		// validateMigrationStatus requires exactly one stored item per id.
		String applicationId = UUID.generate().getUuidValue();
		String applicationId2 = UUID.generate().getUuidValue();
		String applicationName = uniqueName("TestOnlineMigration");

		IMigrationProgressService migrationProgressService = getMigrationProgressService();

		try {
			// a null application id is rejected
			migrationProgressService.startTrackingOnlineMigrationStatus(null, applicationName);
			fail("application id must not be null"); //$NON-NLS-1$
		} catch (IllegalArgumentException e) {
			// expected failure
		}

		try {
			// test starting and stopping of migration
			migrationProgressService.startTrackingOnlineMigrationStatus(applicationId, null);
			migrationProgressService.startTrackingOnlineMigrationStatus(applicationId2, applicationName);
			validateMigrationStatus(applicationId, MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);
			validateMigrationStatus(applicationId2, MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);

			try {
				// Restarting a tracked id throws the checked TeamRepositoryException, not the
				// IllegalArgumentException thrown for a null id.
				migrationProgressService.startTrackingOnlineMigrationStatus(applicationId, "testing");
				fail("cannot start migration of the same application");
			} catch (TeamRepositoryException e2) {
				// expected failure
			}
		} finally {
			// Both ids are completed even when an assertion fails, so no pending migration is left
			// behind to change the in-progress results of other tests.
			migrationProgressService.reportMigrationCompleted(applicationId);
			migrationProgressService.reportMigrationCompleted(applicationId2);
		}
	}
	
	/**
	 * Builds an OSGi Filter that matches when the "inProgress" property, read as a String and
	 * parsed with Boolean.parseBoolean, equals requiredStatus. Because parseBoolean returns false
	 * for null or any text other than "true" in any case, a missing property matches only when
	 * requiredStatus is false.
	 */
	private Filter getProgressFilter(final boolean requiredStatus) {
		return new Filter() {
			public boolean match(ServiceReference reference) {
				if (requiredStatus == Boolean.parseBoolean((String)reference.getProperty("inProgress"))) {
					return true;
				} else {
					return false;
				}
			}
			// All three match variants apply the same comparison, whether the property comes from
			// a service reference or from a dictionary.
			public boolean matchCase(Dictionary dictionary) {
				if (requiredStatus == Boolean.parseBoolean((String)dictionary.get("inProgress"))) {
					return true;
				} else {
					return false;
				}
			}
			public boolean match(Dictionary dictionary) {
				if (requiredStatus == Boolean.parseBoolean((String)dictionary.get("inProgress"))) {
					return true;
				} else {
					return false;
				}
			}
		};

	}

	/**
	 * Checks that the service advertises inProgress=false before tracking starts, true while one
	 * application is tracked, and false again once it is completed.
	 */
	public void testStartTrackingOnlineMigrationStatusServiceProperties() throws Exception {

		// test service properties
		boolean inProgress = getMigrationProgressService().isMigrationInProgress();
		// A precondition: if another migration were still in progress, the "before" availability
		// check would be invalid.
		assertEquals("Migrations in progress at start of test", false, inProgress);
		
		assertMigrationServiceAvailablity(false, "before");
		
		String applicationId = UUID.generate().getUuidValue();
		String applicationName = UUID.generate().getUuidValue();

		IMigrationProgressService migrationProgressService = getMigrationProgressService(); 
		migrationProgressService.startTrackingOnlineMigrationStatus(applicationId, applicationName);
		try {
			assertMigrationServiceAvailablity(true, "during");
		} finally {
			// Completing inside finally ensures the "after" check sees tracking ended even if the
			// "during" check fails.
			migrationProgressService.reportMigrationCompleted(applicationId);
		}
		
		assertMigrationServiceAvailablity(false, "after");
	}

	/**
	 * Expects the lookup filtered on the given state to find the service, and the lookup for the
	 * opposite state to throw TeamServiceRegistryException. Together these show the service is
	 * registered under exactly one of the two values.
	 */
	private void assertMigrationServiceAvailablity(boolean inProgressState, String migrationPhase)
			throws TeamServiceRegistryException {
		IMigrationProgressService progressService;
		progressService = (IMigrationProgressService) OsgiServicesManager.INSTANCE.getService(IMigrationProgressService.class, getProgressFilter(inProgressState));
		// NLS.bind fills {0} with the state and {1} with the phase word, for example
		// "inProgress=true available during migration".
		assertNotNull(NLS.bind("inProgress={0} available {1} migration", Boolean.valueOf(inProgressState), migrationPhase), progressService); //$NON-NLS-1$
		try {
			boolean oppositeInProgressState = !inProgressState;
			OsgiServicesManager.INSTANCE.getService(IMigrationProgressService.class, getProgressFilter(oppositeInProgressState));
			fail(NLS.bind("inProgress={0} should not be available {1} migration", Boolean.valueOf(oppositeInProgressState), migrationPhase )); //$NON-NLS-1$
		} catch (TeamServiceRegistryException e) {
			// expected
		}
	}
	

	/**
	 * Brackets the start call with two timestamps, and the stored start time must lie between
	 * them. Both comparisons allow equality because all three values can fall in the same
	 * millisecond.
	 */
	public void testStartTrackingOnlineMigrationStatusStartTime() throws Exception {
		String applicationId = UUID.generate().getUuidValue();
		String applicationName = UUID.generate().getUuidValue();

		IMigrationProgressService migrationProgressService = getMigrationProgressService();

		// ensure start time is set to time migration was tracked
		Timestamp beforeStart = new Timestamp(System.currentTimeMillis());

		migrationProgressService.startTrackingOnlineMigrationStatus(applicationId, applicationName);

		Timestamp afterStart = new Timestamp(System.currentTimeMillis());

		try {
			MigrationStatusDTO status = migrationProgressService.getMigrationStatus(applicationId);
			Timestamp startTime = status.getStartTime();

			assertTrue("Start time after expected time", startTime.compareTo(beforeStart) >= 0);
			assertTrue("Start time before expected time", startTime.compareTo(afterStart) <= 0);
		} finally {
			migrationProgressService.reportMigrationCompleted(applicationId);
		}
	}

	/**
	 * The internal start method takes the start time from the caller, so the stored time must
	 * equal migrationStartTime exactly (compareTo returns 0) rather than just fall inside a
	 * window.
	 */
	public void testStartTrackingOnlineMigrationStatusInternal() throws Exception {
		String applicationId = UUID.generate().getUuidValue();
		String applicationName = UUID.generate().getUuidValue();

		IInternalMigrationProgressService internalMigrationProgressService = getInternalMigrationProgressService();
		IMigrationProgressService migrationProgressService = getMigrationProgressService();

		Timestamp migrationStartTime = new Timestamp(System.currentTimeMillis());
		
		internalMigrationProgressService.startTrackingOnlineMigrationStatusInternal(applicationId, applicationName,	migrationStartTime);

		Timestamp afterStart = new Timestamp(System.currentTimeMillis());

		try {
			MigrationStatusDTO status = migrationProgressService.getMigrationStatus(applicationId);
			Timestamp startTime = status.getStartTime();

			assertTrue("Start time", startTime.compareTo(migrationStartTime) == 0);
			assertTrue("Start time before expected time", startTime.compareTo(afterStart) <= 0);
		} finally {
			migrationProgressService.reportMigrationCompleted(applicationId);
		}
	}

	/**
	 * Follows the count of tracked ids as 0, 1, 2, 1, 0. The nested finally blocks complete the
	 * second id before the first, even when an assertion fails.
	 */
	public void testGetMigrationsInProgress() throws Exception {
		String applicationId = UUID.generate().getUuidValue();
		String applicationName = UUID.generate().getUuidValue();

		String application2Id = UUID.generate().getUuidValue();
		String application2Name = UUID.generate().getUuidValue();

		IMigrationProgressService migrationProgressService = getMigrationProgressService();

		String[] migrationsInProgress = migrationProgressService.getMigrationsInProgress();
		// Requires that no earlier test left a migration in progress.
		assertEquals("Migrations in progress before starting migration", 0, migrationsInProgress.length);

		// test services in progress
		migrationProgressService.startTrackingOnlineMigrationStatus(applicationId, applicationName);
		try {

			migrationsInProgress = migrationProgressService.getMigrationsInProgress();
			assertEquals("Migrations in progress after starting migration 1", 1, migrationsInProgress.length);
			assertEquals("correct migrations in progress after starting migration 1", applicationId, migrationsInProgress[0]);

			migrationProgressService.startTrackingOnlineMigrationStatus(application2Id, application2Name);
			try {
				migrationsInProgress = migrationProgressService.getMigrationsInProgress();
				// The order of the returned ids is not relied on. Sorting is required because
				// Arrays.binarySearch gives defined results only on a sorted array.
				Arrays.sort(migrationsInProgress);
				assertEquals("Migrations in progress after starting migration 2", 2, migrationsInProgress.length);
				assertTrue("correct migrations in progress after starting migration 2", Arrays.binarySearch(migrationsInProgress, applicationId) >= 0);
				assertTrue("correct migrations in progress after starting migration 2", Arrays.binarySearch(migrationsInProgress, application2Id) >= 0);
			} finally {
				migrationProgressService.reportMigrationCompleted(application2Id);
			}

			migrationsInProgress = migrationProgressService.getMigrationsInProgress();
			// After the second id is completed, only the first should remain, which shows
			// completion removes an id from the list.
			assertEquals("Migrations in progress after stopping migration 2", 1, migrationsInProgress.length);
			assertEquals("correct migrations in progress after stopping migration 2", applicationId, migrationsInProgress[0]);

		} finally {
			migrationProgressService.reportMigrationCompleted(applicationId);
		}
		migrationsInProgress = migrationProgressService.getMigrationsInProgress();
		assertEquals("Migrations in progress after stopping migration 1", 0, migrationsInProgress.length);

	}

	

	/**
	 * The test service creates and completes the status item by itself, and each state is checked
	 * against the stored item rather than through the progress service.
	 */
	public void testMigrationTestService() throws Exception {
		String applicationId = UUID.generate().getUuidValue();

		// add the in-progress migration status item
		getMigrationTestService().startApplicationMigration(applicationId);

        validateMigrationStatus(applicationId, MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);

		// update the migration status to successful
		getMigrationTestService().completeApplicationMigration(applicationId);

        validateMigrationStatus(applicationId, MigrationState.COMPLETED_SUCCESSFULLY_LITERAL);
	}

	/**
	 * The global flag stays true while any tracked application is unfinished. With two tracked,
	 * completing the first still leaves true because the second is pending, and the flag becomes
	 * false only after the second is reported failed.
	 */
	public void testIsMigrationInProgress() throws Exception {
		String applicationId = UUID.generate().getUuidValue();
		String applicationId2 = UUID.generate().getUuidValue();

		IMigrationProgressService migrationProgressService = getMigrationProgressService();

		// add the in-progress migration status item
		migrationProgressService.startTrackingOnlineMigrationStatus(applicationId, null);
        validateMigrationStatus(applicationId, MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);

        boolean migrationInProgress = migrationProgressService.isMigrationInProgress();

		// One pending application is enough to make the global flag true.
		assertTrue("Migration progress test", migrationInProgress);
		
		// add second application for service tracking
		migrationProgressService.startTrackingOnlineMigrationStatus(applicationId2, null);
        validateMigrationStatus(applicationId, MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);

        migrationInProgress = migrationProgressService.isMigrationInProgress();

		assertTrue("Migration progress test", migrationInProgress);

		// update the migration status to successful
		migrationProgressService.reportMigrationCompleted(applicationId);

		// verify that migration check the application state 
		migrationInProgress = migrationProgressService.isMigrationInProgress();
		assertTrue("Migration progress test", migrationInProgress);
		
		// update the migration status to failed
		migrationProgressService.reportMigrationFailedWithErrors(applicationId2, null);

		// verify that the tracking service is invoked and application2 tracking is removed
		migrationInProgress = migrationProgressService.isMigrationInProgress();
		assertTrue("Migration progress test", !migrationInProgress);
	}

	/**
	 * The per-application check is independent for each id. The second id reads false before it is
	 * tracked, true while pending, and false after it fails, and completing the first id does not
	 * affect the second.
	 */
	public void testIsApplicationMigrationInProgress() throws Exception {
		String applicationId = UUID.generate().getUuidValue();
		String applicationId2 = UUID.generate().getUuidValue();

		IMigrationProgressService migrationProgressService = getMigrationProgressService();

		// add the in-progress migration status item
		migrationProgressService.startTrackingOnlineMigrationStatus(applicationId, null);
        validateMigrationStatus(applicationId, MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);

        boolean migrationInProgress = migrationProgressService.isApplicationMigrationInProgress(applicationId);
        
		assertTrue("Migration progress test", migrationInProgress);
		
        migrationInProgress = migrationProgressService.isApplicationMigrationInProgress(applicationId2);

		// An id that was never tracked reads as not in progress; no exception is expected.
		assertTrue("Migration progress test", !migrationInProgress);
		
		// add second application for service tracking
		migrationProgressService.startTrackingOnlineMigrationStatus(applicationId2, null);
        validateMigrationStatus(applicationId, MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);

        migrationInProgress = migrationProgressService.isApplicationMigrationInProgress(applicationId);

		assertTrue("Migration progress test", migrationInProgress);

    	migrationInProgress = migrationProgressService.isApplicationMigrationInProgress(applicationId2);

		assertTrue("Migration progress test", migrationInProgress);

		// update the migration status to successful
		migrationProgressService.reportMigrationCompleted(applicationId);

		// verify that migration tracking removed the application
    	migrationInProgress = migrationProgressService.isApplicationMigrationInProgress(applicationId);
		// Completion alone clears the first id, while the second id is still pending.
		assertTrue("Migration progress test", !migrationInProgress);

    	migrationInProgress = migrationProgressService.isApplicationMigrationInProgress(applicationId2);
		assertTrue("Migration progress test", migrationInProgress);
		
		// update the migration status to failed
		migrationProgressService.reportMigrationFailedWithErrors(applicationId2, null);

		// verify that the tracking service is invoked and application2 tracking is removed
    	migrationInProgress = migrationProgressService.isApplicationMigrationInProgress(applicationId);
		assertTrue("Migration progress test", !migrationInProgress);

    	migrationInProgress = migrationProgressService.isApplicationMigrationInProgress(applicationId2);
		assertTrue("Migration progress test", !migrationInProgress);
	}

	/**
	 * Shows that updateMigrationStatus can set any state directly: one id goes from pending to
	 * online in progress, and the other jumps from pending straight to finalization. The report
	 * calls then store COMPLETED_SUCCESSFULLY and FAILED.
	 */
	public void testUpdateMigrationStatus() throws Exception {
		String applicationId = UUID.generate().getUuidValue();
		String applicationId2 = UUID.generate().getUuidValue();

		IMigrationProgressService migrationProgressService = getMigrationProgressService();

		// add the in-progress migration status item for two applications
		migrationProgressService.startTrackingOnlineMigrationStatus(applicationId, null);
        validateMigrationStatus(applicationId, MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);

		migrationProgressService.startTrackingOnlineMigrationStatus(applicationId2, null);
        validateMigrationStatus(applicationId, MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);

		// update the migration status to in-progress
        migrationProgressService.updateMigrationStatus(applicationId, MigrationState.ONLINE_MIGRATION_IN_PROGRESS_LITERAL);
        validateMigrationStatus(applicationId, MigrationState.ONLINE_MIGRATION_IN_PROGRESS_LITERAL);

        migrationProgressService.updateMigrationStatus(applicationId2, MigrationState.FINALIZATION_IN_PROGRESS_LITERAL);
        validateMigrationStatus(applicationId2, MigrationState.FINALIZATION_IN_PROGRESS_LITERAL);

        // update the migration status to successful
		migrationProgressService.reportMigrationCompleted(applicationId);
        validateMigrationStatus(applicationId, MigrationState.COMPLETED_SUCCESSFULLY_LITERAL);

		// update the migration status to failed
		migrationProgressService.reportMigrationFailedWithErrors(applicationId2, null);
        // A null error argument is accepted, and the item still ends in the FAILED state.
        validateMigrationStatus(applicationId2, MigrationState.FAILED_LITERAL);
	}

	/**
	 * Checks that the DTO keeps the tracked name and reflects each new state. It also shows the
	 * status can still be read after completion, so the stored item is not removed.
	 */
	public void testGetMigrationStatus() throws Exception {
		String applicationId = UUID.generate().getUuidValue();
		String applicationName = uniqueName("testGetMigrationStatus");

		IMigrationProgressService migrationProgressService = getMigrationProgressService();

		// add the in-progress migration status item for an application
		migrationProgressService.startTrackingOnlineMigrationStatus(applicationId, applicationName);
        validateMigrationStatus(applicationId, MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);

		MigrationStatusDTO statusDTO = migrationProgressService.getMigrationStatus(applicationId);
		
		assertTrue("application name test", applicationName.equals(statusDTO.getApplicationName()));
		// The DTO carries its state as a String, so it is compared with the literal's getName
		// rather than with the literal itself.
		assertTrue("application status", statusDTO.getState().equals(MigrationState.ONLINE_MIGRATION_PENDING_LITERAL.getName()));
		
		// update the migration status to in-progress
        migrationProgressService.updateMigrationStatus(applicationId, MigrationState.FINALIZATION_IN_PROGRESS_LITERAL);

		statusDTO = migrationProgressService.getMigrationStatus(applicationId);
		assertTrue("application name test", applicationName.equals(statusDTO.getApplicationName()));
		assertTrue("application status", statusDTO.getState().equals(MigrationState.FINALIZATION_IN_PROGRESS_LITERAL.getName()));

		// update the migration status to successful
		migrationProgressService.reportMigrationCompleted(applicationId);

		statusDTO = migrationProgressService.getMigrationStatus(applicationId);
		assertTrue("application name test", applicationName.equals(statusDTO.getApplicationName()));
		assertTrue("application status", statusDTO.getState().equals(MigrationState.COMPLETED_SUCCESSFULLY_LITERAL.getName()));
	}

	
    /**
     * Reads the stored status directly: it builds an item query on the status model filtered by
     * applicationId equality, runs it on the server query service, requires exactly one matching
     * handle, fetches that item, and compares both the name and the value of its state with the
     * expected literal.
     */
    private void validateMigrationStatus(String applicationId,
			MigrationState migrationState) throws Exception {
		BaseApplicationMigrationStatusQueryModel.ApplicationMigrationStatusQueryModel model = BaseApplicationMigrationStatusQueryModel.ApplicationMigrationStatusQueryModel.ROOT;
		IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// The id is embedded as a literal in the predicate, which is why the query below runs with
		// empty parameters.
		IPredicate predicate = model.applicationId()._eq(applicationId);
		
		itemQuery.filter(predicate);
		IItemQueryResult queryResult = getServerQueryService().queryItems(itemQuery, IQueryService.EMPTY_PARAMETERS);
	
		assertNotNull(queryResult);
		
		List<IItemHandle> itemHandles = queryResult.toList();
		
		// Exactly one item must exist for the id: zero means tracking never stored an item, and
		// two would mean the same id was tracked twice.
		assertTrue("No of application status objects", itemHandles.size() == 1);
		
		ApplicationMigrationStatus migrationStatus = (ApplicationMigrationStatus) getRepoItemService().fetchItem(itemHandles.get(0), null);
		assertNotNull(migrationStatus);
		// Name and value are checked separately, so a state that matches on one but differs on the
		// other still fails.
		assertEquals("Migration State test1", migrationState.getName(), migrationStatus.getMigrationState().getName());
		assertEquals("Migration State test2", migrationState.getValue(), migrationStatus.getMigrationState().getValue());
	}
}
