/*
 * Brings a ComponentSyncModel up to date once the plugin is running. init must be called with the
 * model before the operation executes. execute first waits while the plugin bundle is still
 * starting, and returns at once if there is no plugin instance. It then holds the model's
 * acquire/release pair while it updates the sync manager, refreshes every component context and
 * its local change source, and finally initializes the local synchronization manager.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.operations;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.operations.FileSystemOperation;
import com.ibm.team.filesystem.client.operations.DilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.LocalSynchronizationManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncModel;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.Bundle;

public class ComponentSyncModelInitOperation extends FileSystemOperation {

	/**
	 * Assigned only by init and dereferenced straight away by execute, so execute fails if init
	 * was not called first.
	 */
	ComponentSyncModel model;
	
	public ComponentSyncModelInitOperation(DilemmaHandler handler) {
		super(handler);
	}
	public void init(ComponentSyncModel model) {
		this.model = model;
	}
	@Override
	protected void execute(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		// wait(100) needs the model's monitor, and each wait gives that lock up for at most 100 ms
		// between bundle-state polls; an interrupt just ends the polling and initialization
		// carries on.
		synchronized (model) {
			FileSystemResourcesPlugin plugin = FileSystemResourcesPlugin.getDefault();
			if (plugin != null) {
				Bundle bundle = plugin.getBundle();
				// wait until the plugin has finished starting
				while ((bundle.getState() & Bundle.STARTING) != 0) {
				    try {
				        model.wait(100);
				    } catch (InterruptedException ex) {
				        break;
				    }
				}
			} else {
				// Without a plugin instance nothing is acquired and the monitor is never started.
				return;
			}
		}
		try {
			// The finally block below pairs release with this acquire and ends the monitor even if
			// an update or refresh throws.
			model.acquire();
			// Of the 100 units, 30 go to the sync manager update and 70 to the per-context refresh
			// loop.
			monitor.beginTask(Messages.ComponentSyncModel_3, 100);
			((ComponentSyncManager)model.getComponentSyncManager()).update(new SubProgressMonitor(monitor, 30));
			IComponentSyncContext[] contexts = model.getComponentSyncContexts();
			SubProgressMonitor sub = new SubProgressMonitor(monitor, 70);
			try {
				sub.beginTask(Messages.ComponentSyncModel_4, contexts.length);
				for (int i = 0; i < contexts.length; i++) {
					contexts[i].refresh(true, new SubProgressMonitor(monitor, 1));
					contexts[i].getLocalChangeSource().update();
				}
			} finally {
				// Closing the 70-unit slice in finally keeps the parent monitor consistent when a
				// refresh throws.
				sub.done();
			}
			((LocalSynchronizationManager)model.getLocalSynchronizationManager()).init();
		} finally {
			model.release();
			monitor.done();
		}
	}
}
