/*
 * Starts database creation or repair on a background thread for a JazzAdmins caller. When the
 * database exists and is not partially created, it returns false and does nothing. Otherwise the
 * thread rebuilds all schemas or creates them, waits on the latch the creation service returns,
 * and then updates the server version records as admin. The thread is registered with the progress
 * service before it starts, and any failure goes to that service rather than to the caller.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.rdb.IDatabaseCreationService;
import com.ibm.team.repository.service.internal.rdb.IDatabaseStateService;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.util.ThreadHelper;

import java.util.concurrent.CountDownLatch;

public class DatabaseCreationRestService extends AbstractService implements IDatabaseCreationRestService {

	@Override
	public boolean postInitalizeDatabase() throws TeamRepositoryException {
		getPermissionService().assertPermission("JazzAdmins");
		
		// Both states are read on the request thread before the worker exists and are captured as
		// finals for the worker to use.
		final boolean isDatabaseInitialized = isDatabaseInitalized();
		final boolean isDatabasePartiallyCreated = getPersistentMappingService().isDatabasePartiallyCreated();

		if (isDatabaseInitialized && !isDatabasePartiallyCreated)
			return false;
		
		// The services are looked up here, so the worker uses these instances rather than looking
		// them up from its own thread.
		final IDatabaseCreationService databaseCreationService = getCreationService();
		final IInternalDatabaseCreationProgressService progressService = getInternalCreationProgressService();
		Thread t = ThreadHelper.createThread(new Runnable() {

			@Override
			public void run() {
				try {
					CountDownLatch latch;
					if (isDatabasePartiallyCreated)
						latch = databaseCreationService.rebuildAllSchemas(true);
					else
						latch = databaseCreationService.createAllSchemas();
					// Only the background thread blocks; the request has already returned true by
					// then.
					latch.await();
					// The schemas are in place once the latch is released.
					final IInternalRepositoryItemService itemService = OsgiServicesManager.INSTANCE.getServiceByClass(IInternalRepositoryItemService.class);
					TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
						@Override
						public Object run() throws TeamRepositoryException {
							itemService.updateServerVersionRecords(null);
							return null;
						}
						
					});
				} catch (Throwable t) {
					// Catching Throwable sends every failure to the progress service, including an
					// interrupted wait or a failed version update, since the caller has already
					// returned.
					progressService.reportFailure(Thread.currentThread(), t);
				}
			}
		}, "Database creation", getService(IServerDescriptionService.class)); 
		// Registration comes before start, so the progress service knows the thread before it can
		// report anything.
		progressService.trackProgress(t);
		
		t.start();
		// True means the work was scheduled, not that it finished.
		return true;
	}

	private IInternalDatabaseCreationProgressService getInternalCreationProgressService() {
		return getService(IInternalDatabaseCreationProgressService.class);
	}

	private IPermissionService getPermissionService() {
		return getService(IPermissionService.class);
	}

	private IDatabaseCreationService getCreationService() {
		return getService(IDatabaseCreationService.class);
	}

	protected IInternalTransactionService getInternalTransactionService() throws TeamRepositoryException {
		return getService(IInternalTransactionService.class);
	}
	
	private IPersistentMappingService getPersistentMappingService() {
		return getService(IPersistentMappingService.class);
	}

	private boolean isDatabaseInitalized() throws TeamRepositoryException {
		return getService(IDatabaseStateService.class).databaseExists();
	}
}
