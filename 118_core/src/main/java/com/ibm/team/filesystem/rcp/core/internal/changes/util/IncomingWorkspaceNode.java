/*
 * Holds the incoming side of a component sync: the lists of activities and baselines, the context
 * they come from (a workspace or a baseline) and its owner, all replaced together by update. The
 * fields are volatile. The list getters return read-only views, or an empty list before any data
 * is set. setWorkspace resolves the context from a ConnectionFacade, and the static helpers turn
 * the context and the owner into display names.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingActivitySource;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspace;

import java.util.Collections;
import java.util.List;

public class IncomingWorkspaceNode implements IIncomingActivitySource {	
	
	volatile List activities;
	volatile List baselines;
	/**
	 * Holds an IWorkspace, an IBaseline or a bare handle. getWorkspace and getBaseline return null
	 * unless the value is of their type.
	 */
	volatile IContextHandle workspace;
	volatile IAuditable owner;
	
	final IComponentSyncContext context;
	
	public IncomingWorkspaceNode(IComponentSyncContext context, ConnectionFacade workspaceDescriptor) {
		this.context = context;
		setWorkspace(workspaceDescriptor);
	}

	public List getActivities() {
		return this.activities != null ? Collections.unmodifiableList(activities) : Collections.EMPTY_LIST;
	}

	public int size() {
		// Reads the volatile field once into a local, so the null check and the size use the same
		// list.
		List activities = this.activities;
		int nBaselines = baselines == null ? 0 : baselines.size();
		int nActivities = activities == null ? 0 : activities.size();
		return nBaselines + nActivities;
	}
	
	public List getBaselines() {
		return this.baselines != null ? Collections.unmodifiableList(baselines) : Collections.EMPTY_LIST;
	}
	
	public IComponentSyncContext getModel() {
		return this.context;
	}

	public String getName() {
		return getWorkspaceName(this.workspace);
	}

	public IAuditable getOwner() {
		return this.owner;
	}

	public String getOwnerName() {
		return getOwnerName(this.owner);
	}

	public ITeamRepository getTeamRepository() {
		return context.remoteTeamRepository();
	}
	
	public IContextHandle getContextHandle() {		
		return this.context.getIncomingConnection().getContextHandle();
	}
	
	public IWorkspace getWorkspace() {
		return (workspace instanceof IWorkspace) ? (IWorkspace) workspace : null;
	}
	
	public com.ibm.team.scm.common.IBaseline getBaseline() {
		return (workspace instanceof IBaseline) ? (IBaseline) workspace : null;
	}
	
	/**
	 * Replaces all incoming data. Each field is written separately, not as one atomic step.
	 */
	public void update(List activities, List baselines, ConnectionFacade workspace, IAuditable owner) {
		this.activities = activities;
		this.baselines = baselines;
		setWorkspace(workspace);	
		this.owner = owner;
	}

	private void setWorkspace(ConnectionFacade workspaceDescriptor) {
		// A cached connection supplies the resolved workspace or baseline. If the connection is
		// neither kind, the previous value is kept, which is null on the first call.
		IConnection connection = workspaceDescriptor.getCachedConnection();
		if (connection != null) {
			if (connection instanceof IWorkspaceConnection) {
				this.workspace = ((IWorkspaceConnection) connection).getResolvedWorkspace();
			}
			if (connection instanceof IBaselineConnection) {
				this.workspace = ((IBaselineConnection) connection).getResolvedBaseline();
			}	
		} else  {
			// Without a cached connection only the descriptor's handle is stored, so the typed
			// getters return null unless that handle is itself an IWorkspace or an IBaseline.
			this.workspace = workspaceDescriptor.connectionHandle;
		}
	}

	/**
	 * Only contributors and process areas yield names; null or any other auditable gives an empty
	 * string.
	 */
	public static String getOwnerName(IAuditable auditable) {
		if (auditable == null)
			return ""; //$NON-NLS-1$
		if (auditable instanceof IContributor)
			return ((IContributor) auditable).getName();
		if (auditable instanceof IProcessArea)
			return ((IProcessArea) auditable).getName();
		return ""; //$NON-NLS-1$		
	}
	
	static String getWorkspaceName(IContextHandle connectable) {
		if (connectable == null)
			return ""; //$NON-NLS-1$
		if (connectable instanceof IWorkspace)
			return ((IWorkspace) connectable).getName();
		// A baseline is labelled by its number, with its name appended when non-empty. For
		// example, id 12 with name "Beta" gives "12: Beta", and an empty name gives "12".
		if (connectable instanceof IBaseline) {
			IBaseline baseline = (IBaseline) connectable;
			String name = baseline.getName();
			int id = baseline.getId();
			StringBuffer label = new StringBuffer();
			label.append(id);
			if (name.length() > 0)
				label.append(": "+name); //$NON-NLS-1$
			return label.toString();
		}
		return ""; //$NON-NLS-1$		
	}

}
