/*
 * Tracks the migration state of applications in a repository. Each application's status is stored
 * as an ApplicationMigrationStatus item and mirrored in an in-memory map keyed by application id.
 * The map is filled lazily from the database on the first progress check, then kept current by
 * every save made through this service. Start, update and report calls check and change state
 * under the instance lock, persist the item and republish an "inProgress" service property. They
 * then notify the listeners registered for that application outside the lock. Activation publishes
 * the initial property value, loading stored statuses when the migration package is installed.
 */
package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatus;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationmigrationFactory;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationStatusDTO;
import com.ibm.team.repository.migration.internal.applicationmigration.query.BaseApplicationMigrationStatusQueryModel.ApplicationMigrationStatusQueryModel;
import com.ibm.team.repository.migration.internal.util.MigrationStatusChangeListenerRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IRepositoryItemCrudService;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All cache reads and writes synchronize on this instance; nested calls, such as
 * doUpdateMigrationStatus into isApplicationMigrationInProgress, rely on that lock being
 * reentrant.
 */
public class MigrationProgressService extends AbstractService 
	implements IMigrationProgressService, IInternalMigrationProgressService {

	/**
	 * Holds the last loaded or saved status per application id; entries are replaced but only
	 * purge removes them, so a finished migration's final state stays visible to
	 * getMigrationStatus.
	 */
	private Map<String, ApplicationMigrationStatus> migrationStatusById;
	/**
	 * Null until the first progress check has loaded stored statuses; only a null value triggers
	 * that load.
	 */
	private Boolean migrationStatusInitialized = null;
	
	@Override
	protected void activate() {
		super.activate();
		
		// Created before the progress check below, which fills it from the database.
		migrationStatusById = new HashMap<String, ApplicationMigrationStatus>(3);
		
		try {
			// Stays false when the migration package is absent, and the database is then not
			// queried at all.
			boolean inProgress = false;
			if (isMigrationPackageInstalled()) {
				// So far we know migration is possible in repository
				inProgress = isMigrationInProgress();
			}
			updateMigrationStatusServiceProperties(inProgress);
		} catch (TeamRepositoryException exp) {
			// Must not get here
			throw new RuntimeException(exp);
		}
	}
	
	/**
	 * Publishes the flag as the string "true" or "false" under the key "inProgress" on the
	 * IMigrationProgressService registration.
	 */
	private void updateMigrationStatusServiceProperties(boolean inProgress) {
		Dictionary<String, String> properties = new Hashtable<String, String>();
		properties.put("inProgress", Boolean.toString(inProgress));  //$NON-NLS-1$
		setProvidedServiceProperties(IMigrationProgressService.class, properties);		
	}

	/**
	 * Delegates with a null timestamp, so the start time becomes the current time.
	 */
	public void startTrackingOnlineMigrationStatus(String applicationId, String applicationName) throws TeamRepositoryException {
		startTrackingOnlineMigrationStatusInternal(applicationId, applicationName, null);
	}
	
	public void startTrackingOnlineMigrationStatusInternal(String applicationId, String applicationName, Timestamp timestamp) throws TeamRepositoryException {
		if (applicationId == null) {
			throw new IllegalArgumentException("Application id must not be null");  //$NON-NLS-1$
		}
		if (timestamp == null) {
			timestamp = new java.sql.Timestamp(System.currentTimeMillis());
		}
		ApplicationMigrationStatus migrationStatus;
		
		// The check and the save share one lock so two concurrent starts for the same application
		// cannot both pass; the check is per application id, so different applications may migrate
		// at once.
		synchronized (this) {
			if (isApplicationMigrationInProgress(applicationId)) {
				String pattern = "The application ''{0}'' is currently migrating its resources. Only one migration is allowed at a time"; //$NON-NLS-1$
				String message = NLS.bind(pattern, applicationId);
				throw new TeamRepositoryException(message);
			}
			
			// The new item starts in the pending state and, once saved, replaces any earlier
			// cached entry for this id, such as a completed or failed one.
			migrationStatus = createMigrationStatus(applicationId, applicationName, timestamp);
			saveMigrationStatusChange(migrationStatus);
		}
		// Listeners are called after the lock is released, so they run without holding this
		// service's lock.
		notifyMigrateStateChanged(applicationId, MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);
	}

	private ApplicationMigrationStatus createMigrationStatus(String applicationId, String applicationName, Timestamp startTime) {
		ApplicationMigrationStatus migrationStatus = (ApplicationMigrationStatus) ApplicationMigrationStatus.ITEM_TYPE.createItem();
		migrationStatus.setContextId(IContext.PUBLIC);
		migrationStatus.setApplicationId(applicationId);
		// A null, empty or blank name such as " " falls back to the id, so the stored name is
		// never blank.
		if (applicationName == null || applicationName.trim().length() == 0) {
			applicationName = applicationId;
		}
		migrationStatus.setApplicationName(applicationName);
		migrationStatus.setMigrationState(MigrationState.ONLINE_MIGRATION_PENDING_LITERAL);
		migrationStatus.setStartTime(startTime);
		return migrationStatus;
	}

	public boolean isApplicationMigrationInProgress(String applicationId) throws TeamRepositoryException {
		boolean migrationInProgress = false;
		
		synchronized (this) {
			// The first call loads the stored active statuses once; later calls answer from the
			// cache.
			if (migrationStatusInitialized == null) {
				getInProgressMigrationFromDB();
				migrationStatusInitialized = Boolean.TRUE;
			}
			ApplicationMigrationStatus migrationStatus = migrationStatusById.get(applicationId);
			// An id with no cached entry counts as not in progress.
			migrationInProgress = isMigrationInProgress(migrationStatus);
		}
		return migrationInProgress;
	}
	
	public boolean isMigrationInProgress() throws TeamRepositoryException {
		boolean migrationInProgress = false;
		
		synchronized (this) {
			if (migrationStatusInitialized == null) {
				getInProgressMigrationFromDB();
				migrationStatusInitialized = Boolean.TRUE;
			}
			// True as soon as any cached application is in one of the four active states.
			migrationInProgress = isMigrationInProgress(migrationStatusById.values());
		}
		return migrationInProgress;
	}
	
	private boolean isMigrationInProgress(Collection<ApplicationMigrationStatus> migrationStatuses) {
		if (migrationStatuses == null || migrationStatuses.size() == 0) {
			return false;
		}
		for (ApplicationMigrationStatus migrationStatus: migrationStatuses) {
			if (isMigrationInProgress(migrationStatus)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isMigrationPackageInstalled() throws TeamRepositoryException {
		return getService(IPersistentMappingService.class).getInstalledPackages().contains("com.ibm.team.applicationmigration"); //$NON-NLS-1$
	}

	private void getInProgressMigrationFromDB() throws TeamRepositoryException {
		// As on activation: without the migration package no migration status is stored.
		if (!isMigrationPackageInstalled()) {
			return;
		}
		ApplicationMigrationStatusQueryModel model = ApplicationMigrationStatusQueryModel.ROOT;
		// The filter ORs the stored state values 1 through 4, so only items in those states are
		// loaded.
		IPredicate p1 = model.migrationState()._eq(1);
		IPredicate p2 = model.migrationState()._eq(3);
		IPredicate p3 = model.migrationState()._eq(2);	
		IPredicate p4 = model.migrationState()._eq(4);

		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		
		query.filter(p1._or(p2)._or(p3)._or(p4));
		
		IServerQueryService queryService = getQueryService();
		IItemQueryResult result = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS);
		
		if (!result.hasNext()) {
			return;   // No migration is in progress
		}
		while (result.hasNext()) {
			IItemHandle itemHandle = result.nextHandle();
			ApplicationMigrationStatus migrationStatus = fetchMigrationStatus(itemHandle);
			// Rows are cached by application id, so when two rows share an id the one returned
			// later wins.
			cacheMigrationStatus(migrationStatus);
		}
	}
	
	/**
	 * Reads the application ids straight from the database with the same four-value filter, not
	 * from the cache.
	 */
	public String[] getMigrationsInProgress() throws TeamRepositoryException {
		ApplicationMigrationStatusQueryModel model = ApplicationMigrationStatusQueryModel.ROOT;
		IPredicate p1 = model.migrationState()._eq(1);
		IPredicate p2 = model.migrationState()._eq(3);
		IPredicate p3 = model.migrationState()._eq(2);	
		IPredicate p4 = model.migrationState()._eq(4);

		IDataQuery query =  IDataQuery.FACTORY.newInstance(model);
		
		query.filter(p1._or(p2)._or(p3)._or(p4));
		query.select(model.applicationId());
		
		IServerQueryService queryService = getQueryService();
		IDataQueryResult result = queryService.queryData(query, IQueryService.EMPTY_PARAMETERS);
		try
		{
		    List<String> returnValue = new ArrayList<String>();
		    while (result.hasNext())
		    {
		        IDataRow dataRow = result.nextDataRow();
		        returnValue.add(dataRow.getString(0));
		    }
		    return returnValue.toArray(new String[returnValue.size()]);
		}
		finally
		{
		    // The result is closed in finally even when reading a row throws.
		    result.close();
		}
		
	}

	/**
	 * Null means no migration is tracked for the id, which reads as not in progress; only pending,
	 * online, finalization and verification states count as active.
	 */
	private boolean isMigrationInProgress(ApplicationMigrationStatus migrationStatus) {
		if (migrationStatus == null) {
			return false;
		}
		MigrationState migrationState = migrationStatus.getMigrationState();
		if (migrationState.equals(MigrationState.ONLINE_MIGRATION_PENDING_LITERAL) || 
			migrationState.equals(MigrationState.ONLINE_MIGRATION_IN_PROGRESS_LITERAL) ||
			migrationState.equals(MigrationState.FINALIZATION_IN_PROGRESS_LITERAL) ||
			migrationState.equals(MigrationState.VERIFICATION_IN_PROGRESS_LITERAL)) {
			return true;
		}
		return false;
	}

	public MigrationStatusDTO getMigrationStatus(String applicationId) throws TeamRepositoryException {
		if (applicationId == null) {
			throw new IllegalArgumentException("Application id must not be null");   //$NON-NLS-1$
		}
		boolean inProgress = false;
		ApplicationMigrationStatus migrationStatus = null;
		
		synchronized (this) {
			// The nested call takes the same reentrant lock, so the flag and the entry are read as
			// one consistent snapshot.
			inProgress = isApplicationMigrationInProgress(applicationId);
			migrationStatus = migrationStatusById.get(applicationId);
		}
		
		MigrationStatusDTO statusDTO = ApplicationmigrationFactory.eINSTANCE.createMigrationStatusDTO();
		// Any cached entry yields its state name, application name and start time whether active
		// or finished; for example, after reportMigrationCompleted the DTO carries the completed
		// state's name rather than MIGRATION_NOT_RUNNING.
		if (inProgress) {     
			updateMigrationState(statusDTO, migrationStatus);
		} else {
			if (migrationStatus == null) {
				// Only an application with no cached entry, never tracked since the last load or
				// purge, reports this fixed value.
				statusDTO.setState("MIGRATION_NOT_RUNNING");  //$NON-NLS-1$
			} else {
				updateMigrationState(statusDTO, migrationStatus);
			}
		}
		return statusDTO;
	}
	
	private void updateMigrationState(MigrationStatusDTO dto, ApplicationMigrationStatus migrationStatus) {
		MigrationState state = migrationStatus.getMigrationState();
		dto.setState(state.getName());
		dto.setApplicationName(migrationStatus.getApplicationName());
		dto.setStartTime(migrationStatus.getStartTime());
	}

	public void reportMigrationCompleted(String applicationId) throws TeamRepositoryException {
		doUpdateMigrationStatus(applicationId, MigrationState.COMPLETED_SUCCESSFULLY_LITERAL, null);
	}

	public void reportMigrationFailedWithErrors(String applicationId, String errorMessage) throws TeamRepositoryException {
		doUpdateMigrationStatus(applicationId, MigrationState.FAILED_LITERAL, errorMessage);
	}

	public void updateMigrationStatus(String applicationId, MigrationState migrationState) throws TeamRepositoryException {
		doUpdateMigrationStatus(applicationId, migrationState, null);
	}

	/**
	 * Only an active migration can change state: the cached item is copied, given the new state
	 * and saved, and the saved item replaces the cache entry before listeners hear of it. Any
	 * MigrationState is accepted, so moving to a state outside the four active ones ends tracking
	 * as far as the progress checks are concerned.
	 */
	private void doUpdateMigrationStatus(String applicationId, MigrationState migrationState, String error) 
			throws TeamRepositoryException {
		if (applicationId == null) {
			throw new IllegalArgumentException("Application id must not be null");   //$NON-NLS-1$
		}
		
		synchronized (this) {
			if (!isApplicationMigrationInProgress(applicationId)) {
				throw new TeamRepositoryException("Application migration is not in progress");			
			}
			ApplicationMigrationStatus migrationStatus = migrationStatusById.get(applicationId);

			ApplicationMigrationStatus workingCopy = (ApplicationMigrationStatus) migrationStatus.getWorkingCopy();
			workingCopy.setMigrationState(migrationState);
			// A null error leaves any error text already on the item unchanged.
			if (error != null) {
				workingCopy.setErrors(error);
			}
			saveMigrationStatusChange(workingCopy);
		}
		notifyMigrateStateChanged(applicationId, migrationState);
	}
	
	/**
	 * Caching the returned item rather than the working copy keeps the cache in step with what was
	 * stored; the property is recomputed across all applications, so it stays true while any other
	 * migration is active.
	 */
	private void saveMigrationStatusChange(ApplicationMigrationStatus workingCopy) throws TeamRepositoryException {
		ApplicationMigrationStatus migrationStatus = saveStatus(workingCopy);
		cacheMigrationStatus(migrationStatus);
		updateMigrationStatusServiceProperties(isMigrationInProgress());
	}
	
	public IServerQueryService getQueryService() {
		return getService(IServerQueryService.class);
	}

	/**
	 * Deletes every stored status item, whatever its state, and keeps going past failures; for
	 * example, if the second of three deletes fails, the other two are still deleted, the cache is
	 * emptied, and the first failure is rethrown wrapped.
	 */
	public void purgeExistingMigrationStatuses() throws TeamRepositoryException {
		synchronized (this) {
			ApplicationMigrationStatusQueryModel model = ApplicationMigrationStatusQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(model);
			IServerQueryService queryService = getQueryService();
			IItemQueryResult result = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS);
			Exception busted = null;
			while (result.hasNext()) {
				try {
					getRepositoryItemCrudService().deleteItem(result.nextHandle());
				} catch (TeamRepositoryException e) {
					e.printStackTrace();
					if (busted == null) {
						busted = e;
					}
				}
			}
			migrationStatusById.clear();
			// Being false rather than null, this keeps later checks from reloading the database,
			// so they rely on the emptied cache.
			migrationStatusInitialized = false;
			// Reset to false without a query, since the cache is now empty.
			updateMigrationStatusServiceProperties(false);
			if (busted != null) {
				throw new TeamRepositoryException(busted);
			}
		}
	}

	public ApplicationMigrationStatus fetchMigrationStatus(IItemHandle itemHandle) throws TeamRepositoryException {
		IRepositoryItemCrudService itemCrudService = getRepositoryItemCrudService();
		// COMPLETE asks for the full item, whose state, name, start time and working copy are used
		// by the callers.
		return (ApplicationMigrationStatus) itemCrudService.fetchItem(itemHandle, IRepositoryItemCrudService.COMPLETE);
	}
	
	/**
	 * Takes the lock itself; callers already holding it simply re-enter it.
	 */
	private void cacheMigrationStatus(ApplicationMigrationStatus migrationStatus) {
		synchronized (this) {
			migrationStatusById.put(migrationStatus.getApplicationId(), migrationStatus);
		}
	}

	private void notifyMigrateStateChanged(String applicationId, MigrationState migrationState) {
		// Listeners are looked up per application id, so only those registered for this
		// application are told.
		Set<IMigrationStatusChangeListener> statusChangeListeners = MigrationStatusChangeListenerRegistry.INSTANCE.getMigrationStatusChangeListeners(applicationId);
		if (statusChangeListeners == null || statusChangeListeners.size() == 0) {
			return;
		}
		for (IMigrationStatusChangeListener statusChangeListener: statusChangeListeners) {
			try {
				statusChangeListener.migrationStatusChanged(applicationId, migrationState);
			} catch (Exception e) {
				// A failing listener must not keep the remaining listeners from being notified
				getLog().error("Error from migration status change listener", e);
			}
		}
	}

	private ApplicationMigrationStatus saveStatus(ApplicationMigrationStatus status) throws TeamRepositoryException {
		return getRepositoryItemCrudService().saveItem(status);
	}

	private IRepositoryItemCrudService getRepositoryItemCrudService() {
		return getService(IRepositoryItemCrudService.class);
	}
}
