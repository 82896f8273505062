package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.ui.views.TeamPlaceEditorInput;
import com.ibm.team.filesystem.ui.views.TeamPlacePart2;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.AbstractWrapper;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContextWrapper;
import com.ibm.team.filesystem.ui.wrapper.ContributorPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.TeamPlaceWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IWorkspace;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Action that opens the team place editor for a single selected workspace, baseline or contributor
 * place.
 */
public class OpenTeamPlaceAction extends AbstractActionDelegate {

	@Override
    public void run(final Shell shell, IWorkbenchPage page, final IStructuredSelection structuredSelection) {
    	// Only a single-element selection has one place to open. selectionChanged disables the
    	// action otherwise.
    	if (structuredSelection.size() != 1) return;
    	// Always true here, so component sync contexts resolve to the local outgoing workspace and
    	// never the remote side.
    	boolean methodSelectedInPE = true;
    	Object selectedItem = structuredSelection.getFirstElement();
    	AbstractWrapper abstractWrapper = getAbstractWrapper(selectedItem, methodSelectedInPE);
    	// ContextWrapper results that are not AbstractPlaceWrapper, such as BaselineWrapper if it
    	// is not one, are ignored.
    	if (abstractWrapper instanceof AbstractPlaceWrapper) {
    		AbstractPlaceWrapper aw = (AbstractPlaceWrapper)abstractWrapper;
    		TeamPlacePart2.open(page, TeamPlaceEditorInput.newForEdit(aw));
    	}
    }

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		boolean enabled = false;
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection)selection;
			if (structuredSelection.size() == 1) {
				boolean methodSelectedInPE = true; 
				Object selectedItem = structuredSelection.getFirstElement();
				AbstractWrapper abstractWrapper = getAbstractWrapper(selectedItem, methodSelectedInPE);
				enabled = abstractWrapper instanceof AbstractPlaceWrapper;
			}
		}
		// Unlike OpenLocalFileAction, action is not null-checked here.
		action.setEnabled(enabled);
	}
	
	/**
	 * Return a generalized wrapper for the given object.
	 * @param object
	 * @param methodSelectedInPE true to use the local workspace for component
	 * 		sync contexts, false to use the remote side.
	 */
	public static AbstractWrapper getAbstractWrapper(Object object, boolean methodSelectedInPE) {
		// Sync contexts are checked before adapters, so a sync context that also adapts to a place
		// wrapper still goes through createAbstractWrapper.
		AbstractWrapper abstractWrapper = null;
		if (object instanceof IComponentSyncContext) {
			IComponentSyncContext comp = (IComponentSyncContext) object;
			abstractWrapper = createAbstractWrapper(comp, methodSelectedInPE);
		} else if (object instanceof IWorkspaceSyncContext) {
			IWorkspaceSyncContext ctx = (IWorkspaceSyncContext) object;
			abstractWrapper = createAbstractWrapper(ctx);
		} else if (object != null && Adapters.hasAdapter(object, TeamPlaceWrapper.class)) {
			abstractWrapper = (AbstractWrapper) Adapters.getAdapter(object, TeamPlaceWrapper.class);
		} else if (object != null && Adapters.hasAdapter(object, ContributorPlaceWrapper.class)) {
			abstractWrapper = (AbstractWrapper) Adapters.getAdapter(object, ContributorPlaceWrapper.class);
		}
		return abstractWrapper;
	}
	
	/**
	 * Creates an the appropriate wrapper for the Team Place associated with the
	 * given component object.
	 * @param comp The object that we need to get the Team Place info for.
	 * @param methodSelectedInPE true to use the local workspace, false to use
	 * 		the remote side of the component sync context.
	 * @return The wrapper that represents the given component OR
	 * Null if there is a problem creating the wrapper.
	 */
	public static ContextWrapper createAbstractWrapper(
			IComponentSyncContext comp, boolean methodSelectedInPE) {
		// Remote-side lookup for a component sync context of type 1 has no place, so null is
		// returned before sync info is read.
		if (!methodSelectedInPE && comp.getType() == 1) {
			return null;
		}
		ComponentSyncInfo componentSyncInfo = comp.getComponentSyncInfo();
		if (componentSyncInfo == null) {
			return null;
		}

		if (methodSelectedInPE) {
			// use the workspace of the outgoing (local) side
			IWorkspace workspace = comp.getOutgoingActivitySource().getWorkspace();
			if (workspace != null) {
				return AbstractPlaceWrapper.newWrapper(workspace);
			}
			return null;
		} else {
			// now, get the context for the remote item in the component sync context
			IConnection connection = componentSyncInfo.getRemote().getCachedConnection();
			// Without a cached remote connection, the local outgoing workspace is used as the
			// fallback.
			if (connection == null) {
				IWorkspace workspace = comp.getOutgoingActivitySource().getWorkspace();
				if (workspace != null) {
					return AbstractPlaceWrapper.newWrapper(workspace);
				}
				return null;
			}
			// The connection type decides which incoming source is read: a workspace for workspace
			// connections, a baseline for baseline connections. Any other type yields null.
			if (connection instanceof IWorkspaceConnection) {
				IWorkspace workspace = comp.getIncomingActivitySource().getWorkspace();
				if (workspace != null) {
					return AbstractPlaceWrapper.newWrapper(workspace);
				}
			} else if (connection instanceof IBaselineConnection) {
				IBaseline baseline = comp.getIncomingActivitySource().getBaseline();
				return baseline != null ? new BaselineWrapper(baseline, (IBaselineConnection)connection,componentSyncInfo.getComponent()) : null;
			}
			return null;
		}
	}
	
	/**
	 * Creates an the appropriate wrapper for the local workspace of the
	 * given workspace sync context.
	 * @param ctx The sync context that we need to get the Team Place info for.
	 * @return The wrapper that represents the given sync context OR
	 * Null if there is a problem creating the wrapper.
	 */
	private static AbstractWrapper createAbstractWrapper(IWorkspaceSyncContext ctx) {
		return WorkspaceUtil.toWrapper(ctx.getLocal());
	}
	
}
