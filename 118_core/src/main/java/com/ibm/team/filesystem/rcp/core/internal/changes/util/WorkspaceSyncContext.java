/*
 * Compares one local workspace connection against a remote connection inside a multi-component
 * model. It keeps only the model's component contexts whose outgoing team place is this exact
 * local connection object, and it gathers those contexts' incoming connections. It fetches a
 * change history sync report from the shared SyncCache, but only when the remote resolves to a
 * workspace.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CompareInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SyncCache;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class WorkspaceSyncContext extends MultiComponentSyncContext implements IWorkspaceSyncContext {

	public final IWorkspaceConnection local;
	public volatile ConnectionFacade remote;

	public WorkspaceSyncContext(IComponentSyncModel model, ITeamRepository repo, IWorkspaceConnection local, ConnectionFacade remote,
		CompareInput input) {
		super(model, repo, input);
		this.local = local;
		this.remote = remote;
	}

	public IComponentSyncContext[] getComponentSyncContexts() {

		List result = new ArrayList();
		IComponentSyncContext[] contexts = model.getComponentSyncContexts();
		for (int i = 0; i < contexts.length; i++) {
			// This is a reference comparison, so a different connection object for the same
			// workspace is not matched.
			if (contexts[i].getOutgoingTeamPlace() == local) {
				result.add(contexts[i]);
			}
		}
		return (IComponentSyncContext[]) result.toArray(new IComponentSyncContext[result.size()]);
	}

	public IComponentSyncModel getComponentSyncModel() {
		return this.model;
	}

	public IWorkspaceConnection getLocal() {
		return local;
	}

	public ConnectionFacade getRemoteConnectionDescriptor() {
		return remote;
	}

	public void setRemote(ConnectionFacade remote) {
		// A null argument resets the remote to a facade over the local connection, so this setter
		// never leaves remote null.
		if (remote == null) {
			remote = new ConnectionFacade(local);
		}
		this.remote = remote;
	}

	/**
	 * Remote connections
	 * 
	 */
	public ConnectionFacade[] getRemoteConnectionDescriptors() {
		// A set, so contexts sharing an incoming connection add it once, as ConnectionFacade's
		// equals and hashCode decide.
		HashSet<ConnectionFacade> result = new HashSet<ConnectionFacade>();
		IComponentSyncContext[] contexts = model.getComponentSyncContexts();
		for (IComponentSyncContext context : contexts) {
			if (context.getOutgoingTeamPlace() == local) {
				result.add(context.getIncomingConnection());
			}
		}
		return result.toArray(new ConnectionFacade[result.size()]);
	}

	public IChangeHistorySyncReport getSyncReport(IProgressMonitor monitor) throws TeamRepositoryException {
		// Two units of work: one to resolve the remote connection and one for the fetch.
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		IConnection remoteConnection = getRemoteConnectionDescriptor().getConnection(progress.newChild(1));
		// A remote that resolves to anything other than a workspace connection is rejected before
		// any fetch.
		if (!(remoteConnection instanceof IWorkspaceConnection)) {
			throw new IllegalArgumentException("only supported when comparing against workspace"); //$NON-NLS-1$
		}
		// The fetch takes the local and remote workspaces and the model's compare flags; only the
		// syncReport field of its result is returned.
		return SyncCache.get().fetch(getLocal(), (IWorkspaceConnection) remoteConnection, model.getCompareToFlags(), progress.newChild(1)).syncReport;
	}

}
