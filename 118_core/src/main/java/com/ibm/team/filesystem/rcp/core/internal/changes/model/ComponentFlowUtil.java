/*
 * Classifies how a component relates across the local and remote sides of a ComponentSyncInfo,
 * returning an integer code from 1 to 7. The code depends on whether the component is present in
 * the local connection and in the cached remote connection. For a workspace-to-workspace
 * comparison where the component is on only one side, it also depends on whether the local
 * workspace's deliver flow to the remote scopes the component. Private collaborations and
 * logged-out repositories short-circuit to 1.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowTable;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ComponentFlowUtil {

	public static int getComponentFlowType(ComponentSyncInfo info) throws TeamRepositoryException {
		// This check comes first, so no connection is read when collaborating privately or when
		// the remote repository is not logged in.
		if (info.isPrivateCollaboration() || ! info.getRemote().getTeamRepository().loggedIn())
			return 1;
		
		IComponent component = info.getComponent();
		
		boolean existsLocal = info.getLocal() != null && ModelUtil.hasComponent(info.getLocal(), component);
		// A missing cached remote connection counts as the component being absent remotely.
		boolean existsRemote = info.getRemote().getCachedConnection() != null && ModelUtil.hasComponent(info.getRemote().getCachedConnection(), component);
		
		if (existsLocal && existsRemote)
			return 2;
		if (! existsLocal && ! existsRemote)
			return 7;
		
		boolean workspaceComparison = info.getLocal() instanceof IWorkspaceConnection && info.getRemote().getCachedConnection() instanceof IWorkspaceConnection;
		if (workspaceComparison) {
		    boolean hasFlow = workspaceComparison && hasComponentSyncState(info);
		    // Local only gives 6 with a flow scope and 3 without; remote only gives 4 with a flow
		    // scope and 5 without.
		    if (existsLocal && ! existsRemote)
		        return hasFlow ? 6 : 3;
			return hasFlow ? 4 : 5;
		}
		// Outside workspace-to-workspace comparisons the flow table is not consulted: local only
		// gives 3 and remote only gives 4.
		return existsLocal && ! existsRemote ? 3 : 4;
	}

	private static boolean hasComponentSyncState(ComponentSyncInfo info) throws TeamRepositoryException {
		
		// A baseline remote never has a deliver flow, so it never counts as having a flow scope.
		if (info.getRemote().getContextHandle() instanceof IBaselineHandle) {
			return false;
		} else {
			IFlowTable flowTable = info.getLocalWorkspaceConnection().getFlowTable();
	        // Any remote context that is not a baseline is cast to a workspace handle, which is
	        // the deliver target looked up in the local flow table.
	        IWorkspaceHandle target = (IWorkspaceHandle)info.getRemote().getContextHandle();
	        List componentHandles = getComponentsSyncState(flowTable, target);
	        for (Iterator i = componentHandles.iterator(); i.hasNext();) {
	            IComponentHandle componentHandle = (IComponentHandle)i.next();
	            if (info.getComponent().sameItemId(componentHandle))
	                return true;
	        }
		}
        return false;
	}

    private static List getComponentsSyncState(IFlowTable flowTable, IWorkspaceHandle target) {
        IFlowEntry entry = flowTable.getDeliverFlow(target);
		// Without a deliver flow to the target an empty list is returned, so hasComponentSyncState
		// gives false.
		return entry == null ? Collections.EMPTY_LIST : entry.getComponentScopes();
    }
	
}
