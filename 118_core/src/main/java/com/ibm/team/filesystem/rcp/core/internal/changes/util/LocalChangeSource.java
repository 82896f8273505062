/*
 * Gathers the pending local changes of one component in the sync context's local workspace, across
 * every registered sandbox, and groups them into folder nodes. update rebuilds the change list,
 * merges the folder list, refreshes the unresolved source, and queues refresh events here and on
 * the local synchronization manager. updateJob runs update and, when auto check-in is armed,
 * enqueues this source with AutoCommitManager, whose work reaches autoCheckin to commit the
 * collected changes. The auto check-in mode, arming and auto-complete flags are volatile state
 * shared between these calls.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.LocalSynchronizationManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentConflictUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalChangeSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalFolder;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class LocalChangeSource extends EventSource implements ILocalChangeSource {
	
	/**
	 * Replaced wholesale by update rather than mutated. It starts empty so size and
	 * getLocalChanges work before the first update.
	 */
	private volatile List localChanges = new ArrayList();
	/**
	 * Null until the first update, when getFolders returns an empty list.
	 */
	private volatile List folders;
	private volatile boolean autoSave;
	/**
	 * Can only be set while autoSave is on, and turning autoSave off clears it.
	 */
	private volatile boolean autoCheckinArmed;
	private volatile boolean autoComplete;
	private volatile Throwable autoCheckinLastError;
	
	private final ComponentSyncContext context;

	public LocalChangeSource(ComponentSyncContext context, EventSource parent) {
		super(parent);
		this.context = context;
		// The initial modes are copied once from the plugin's local synchronization manager.
		setAutoCheckinMode(FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager().getAutoSave());
		setAutoComplete(FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager().getAutoComplete());
	}

	public IComponentSyncContext getModel() {
		return this.context;
	}
	
    public void dispose() {
	}

	public List getLocalChanges() {
		return Collections.unmodifiableList(localChanges);
	}
	
	public List getLocalChanges(ILocalFolder folder) {
		List result = new ArrayList();
		// Keeps only direct children of the folder (see LocalFolderNode.contains). The folder must
		// be a LocalFolderNode for the cast to succeed.
		for (Iterator iter = localChanges.iterator(); iter.hasNext();) {
			ILocalChange change = (ILocalChange) iter.next();
			if (((LocalFolderNode)folder).contains(change)) {
				result.add(change);
			}
		}
		return result;
	}
	
	public int size() {
		return localChanges.size();
	}
	
	public List getFolders() {
		return this.folders != null ? Collections.unmodifiableList(folders) : Collections.EMPTY_LIST;
	}
	
	public void update() {
		long traceBegin = 0L;
		if (ModelUtil.TRACE_REFRESH) {
			traceBegin = ModelUtil.logBegin("LocalChangeSource.update"); //$NON-NLS-1$
		}
		// Checked before acquire, so a disposed context returns without taking the lock or queuing
		// events.
		if (context.isDisposed()) return;
		try {
			// acquire and release from EventSource bracket the rebuild. release sits in finally,
			// so every exit, including the early return below, lets go.
			acquire();
			FileSystemCore.getSharingManager();
			List newLocalChanges = new ArrayList();
			List newFolders = new ArrayList();
			
			// Find the workspace that we are syncing with
			ComponentSyncInfo info = context.getComponentSyncInfo();
			// Only a workspace connection is queried for pending changes. Any other local side
			// leaves the lists untouched and queues no events.
			if (!(info.getLocal() instanceof IWorkspaceConnection))
				return;
			IWorkspaceHandle workspace = ((IWorkspaceConnection)info.getLocal()).getResolvedWorkspace();
			IComponentHandle component = info.getComponent();

			Collection<ISandbox> sandboxes = FileSystemCore.getSharingManager().getRegisteredSandboxes();
			for (ISandbox sandbox : sandboxes) {
				ILocalChange[] changes = FileSystemCore.getSharingManager().getLocalChangeManager().getPendingChanges(workspace, component, sandbox);
				for (int j = 0; j < changes.length; j++) {
					ILocalChange change = changes[j];
					// Changes of type 16 are skipped and reach neither the list nor the folders.
					if (change.isType(16))
						continue;
					newLocalChanges.add(change);
					// Adds a folder node for the change's parent unless an existing one already
					// holds the change directly.
					LocalFolderNode.add(newFolders, change, this);
				}
			}
			localChanges = Collections.unmodifiableList(newLocalChanges);
			List mergedFolders;
			// On the first update the new folders are used as they are. Later updates copy the old
			// list and merge the new one into it, using path equality as identity and an empty
			// update for matches, since a folder node holds only its path and its source.
			if (folders == null) {
				mergedFolders = newFolders;
			} else {
				mergedFolders = new ArrayList(folders);
				ComponentConflictUtil.update(mergedFolders, newFolders, new ComponentConflictUtil.UpdateItem() {
					public boolean sameItem(Object object, Object other) {
						LocalFolderNode node = (LocalFolderNode) object;
						LocalFolderNode otherNode = (LocalFolderNode) other;
						return node.path.equals(otherNode.path);
					}
					public void updateSameItem(Object object, Object other) {
						return;
					}
				});
			}
			folders = mergedFolders;
			((UnresolvedSource)getModel().getUnresolvedSource()).update();
			// The unresolved source is refreshed before the events go out. The same
			// "shareablesChangedRefreshed" event is queued on this source and on the local
			// synchronization manager.
			queueEvent(new Event(this, "shareablesChangedRefreshed")); //$NON-NLS-1$
			
			((LocalSynchronizationManager)FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager()).queueEvent(new Event(this, "shareablesChangedRefreshed")); //$NON-NLS-1$
			
		} finally {
			release();
			if (ModelUtil.TRACE_REFRESH) {
				ModelUtil.logEnd("LocalChangeSource.update", traceBegin);			 //$NON-NLS-1$
			}
		}
	}
	
	public boolean getAutoCheckinMode()  {
		return autoSave;
	}
	
	public void setAutoCheckinMode(boolean enable) {
    	this.autoSave = enable;
    	// Disabling also disarms, so autoCheckin returns without committing after the mode is
    	// turned off.
    	if (!enable) {
    		autoCheckinArmed = false;
    	}
	}

	public Throwable getAutoCheckinLastError() {
		return autoCheckinLastError;
	}

	public void setAutoCheckinLastError(Throwable t) {
		this.autoCheckinLastError = t;
	}
	
	public void setAutoCheckinArmed(boolean armed) {
		// Ignored while auto check-in mode is off, so arming only takes effect when the mode is
		// on.
		if (! autoSave) return;
		autoCheckinArmed = armed;
	}
	
	public boolean isAutoCheckinArmed() {
		return autoCheckinArmed;
	}
	
	public void setAutoComplete(boolean enable) {
		this.autoComplete = enable;
	}
	
	public IStatus updateJob(CommitDilemmaHandler problemHandler, IProgressMonitor monitor) {
		try {
			SubMonitor progress = SubMonitor.convert(monitor, Messages.LocalChangeSource_2, 100);
			// A disposed context skips both the refresh and the commit and still reports OK.
			if (context.isDisposed()) return Status.OK_STATUS;
			update();
			monitor.worked(20);
			// The remaining 80 of 100 units go to AutoCommitManager, which receives this source
			// only when it is armed.
			if (autoCheckinArmed) {
				AutoCommitManager.getInstance().enqueueSource(this, problemHandler, progress.newChild(80));
			}
		} finally {
			monitor.done();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Returns null rather than a status when not armed. Otherwise it commits the current snapshot
	 * of localChanges, with force false and auto-complete only when enabled and the context type
	 * is 1. A TeamRepositoryException becomes an error status instead of propagating.
	 */
	IStatus autoCheckin(CommitDilemmaHandler problemHandler, IProgressMonitor progress) {
		if (! autoCheckinArmed)
			return null;
		try {
			context.autoCommitLocalChanges(localChanges, autoComplete && context.getType() == 1, /*force*/ false, problemHandler, progress);
		} catch (TeamRepositoryException e) {
			return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, Messages.LocalChangeSource_3, e);
		}
		return Status.OK_STATUS;	
	}


}
