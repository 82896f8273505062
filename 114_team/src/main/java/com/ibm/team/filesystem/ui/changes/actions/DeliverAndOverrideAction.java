/*
 * Replaces components in a target connection with those of the selected workspaces or component
 * contexts, after the user confirms a dialog. getTargetName works out a single target name for the
 * menu label. selectionChanged enables the action only when the selection holds component sync
 * contexts alone, all from one workspace. run splits the selection into workspace and component
 * contexts and builds one ReplaceOperationData per source, grouped by the connection to be
 * changed; it requires that all of them point at exactly one connection. It then sends one replace
 * op per component in a single applyComponentOperations call.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IFlowNodeConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class DeliverAndOverrideAction extends AbstractActionDelegate {
	
	/**
	 * Returns one shared target name for the selection, or the fallback message when none can be
	 * settled. A single selected workspace seeds the name from its cached remote connection, and
	 * each component context's incoming connection name must then match it. Example: workspace
	 * target A with component targets A and B keeps A, hits a mismatch at B, and returns the
	 * fallback.
	 */
	public static String getTargetName(List selection) {
		// get list of sync contexts selected from first array
		// if 1 sync context, get target name from cache
		// get list of component sync  selected from second array
		// get target name from each, must be unique
		
		// determine the target
		String targetName = null;
		Set<IWorkspaceSyncContext> workspaces;
		Set<IComponentSyncContext>contexts;
		{
			// Three classes are passed to filter, and only the first two result sets are read
			// here, by index.
			Set[] filter = ComponentSyncUtil.filter(selection,
				new Class[] {IWorkspaceSyncContext.class, IComponentSyncContext.class, Object.class});
			workspaces = filter[0];
			contexts = filter[1];
		}
		if (workspaces.size() == 1) {
			ConnectionFacade desc = workspaces.iterator().next().getRemoteConnectionDescriptor();
			// Only an already cached connection is consulted; when there is none, the first
			// component context's name becomes the candidate instead.
			IConnection remote = desc.getCachedConnection();
			if (remote != null) {
				targetName = remote.getName();
			}
		}
		for (IComponentSyncContext context : contexts) {
			String name = context.getIncomingConnection().getName();
			
			if (targetName == null) {
				targetName = name;
			} else if (!targetName.equals(name)) {
				targetName = null;
				break;
			}
		}

		return targetName != null ? targetName : Messages.DeliverAndOverrideAction_0;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		super.selectionChanged(action, selection);
		List selected = ((IStructuredSelection)selection).toList();
		
		Set[] filter = ComponentSyncUtil.filter(selected, new Class[] {IComponentSyncContext.class,
		Object.class});
		
		// Enabled only when the Object.class set is empty, the selection resolves to exactly one
		// workspace context, and allType accepts the component contexts with the argument 2.
		boolean enable = filter[1].isEmpty() &&
			ComponentSyncUtil.getWorkspaceContexts(selected).size() == 1 &&
			ComponentSyncUtil.allType(filter[0], 2);
		
		action.setEnabled(enable);
		// The label is rebound on every selection change, even when the action ends up disabled.
		action.setText(NLS.bind(Messages.DeliverAndOverrideAction_1, getTargetName(selected)));
	}
 
	/**
	 * One replacement request: the connection to change, the components to replace in it, and the
	 * connection that seeds the replacement.
	 */
	protected static class ReplaceOperationData {
		public IWorkspaceConnection connection;
		public List<? extends	IComponentHandle> sources;
		public IConnection seed;
	}

	@Override
	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection selection) {
		List selected = selection.toList();
		
		Set[] filter = ComponentSyncUtil.filter(selected,
				new Class[] {IWorkspaceSyncContext.class, IComponentSyncContext.class, Object.class});
		final Set<IWorkspaceSyncContext>workspaces = filter[0];
		final Set<IComponentSyncContext>contexts = filter[1];
		// Twin component contexts in the selection stop the action with a message before any
		// confirmation dialog is shown.
		if (ComponentSyncUtil.hasComponentContextTwins(contexts)) {
    		JFaceUtils.showMessage(Messages.DeliverAndOverrideAction_7,
    				Messages.ContextTwinsSelected_0,
        			2);
		} else if (JFaceUtils.showMessageBlocking(Messages.DeliverAndOverrideAction_2,
				Messages.DeliverAndOverrideAction_3,
				new String[] { Messages.DeliverAndOverrideAction_4, Messages.DeliverAndOverrideAction_5 },
				2)){
			// The job runs only when the blocking confirmation returns true, and it is registered
			// against the team repositories of the whole selection.
			getOperationRunner().enqueue(Messages.DeliverAndOverrideAction_6, new RepositoryOperation(ComponentSyncUtil.getTeamRepositories(selected)) {
				@Override
				public void repositoryRun(IProgressMonitor m, IStatusCollector status) throws FileSystemException, TeamRepositoryException, OperationFailedException {
					try {
						SubMonitor progress = SubMonitor.convert(m, 2);
						
						// replace workspace components
						// map replace opData by connection
						Map<IWorkspaceConnection, List<ReplaceOperationData>>groupedReplaces
							= new HashMap<IWorkspaceConnection, List<ReplaceOperationData>>();
						// A selected workspace replaces every component it has sync contexts for,
						// in its remote connection, seeded from the local workspace. Opening each
						// remote connection takes one progress unit.
						for (IWorkspaceSyncContext workspaceContext: workspaces) {
							// get replacements & components
							IComponentSyncContext[] workspaceComponentContexts = workspaceContext.getComponentSyncContexts();
							List<IComponentHandle>components = new ArrayList<IComponentHandle>(workspaceComponentContexts.length);
							for (IComponentSyncContext context : workspaceComponentContexts) {
								components.add(context.getComponent());
							}
							ReplaceOperationData data = new ReplaceOperationData();
							data.connection = (IWorkspaceConnection)workspaceContext.getRemoteConnectionDescriptor().getConnection(progress.newChild(1));
							data.sources=components;
							data.seed=workspaceContext.getLocal();
							List<ReplaceOperationData>replaces = groupedReplaces.get(data.connection);
							if (replaces==null) {
								replaces = new ArrayList<ReplaceOperationData>();
								groupedReplaces.put(data.connection, replaces);
							}
							replaces.add(data);
						}
						// replace component contexts
						for (IComponentSyncContext context : contexts) {
							ReplaceOperationData data = new ReplaceOperationData();
							data.connection = context.getIncomingTeamPlace();
							data.sources = Arrays.asList(context.getComponent());
							data.seed = context.getOutgoingTeamPlace();
							List<ReplaceOperationData>replaces = groupedReplaces.get(data.connection);
							if (replaces==null) {
								replaces = new ArrayList<ReplaceOperationData>();
								groupedReplaces.put(data.connection, replaces);
							}
							replaces.add(data);
						}

						Set<IWorkspaceConnection> connections = groupedReplaces.keySet();
						// Zero connections, from an empty selection, and several distinct targets
						// both fail here before any change is applied. For example, two component
						// contexts with different incoming team places give two keys.
						if (connections.size() != 1) {
							throw new OperationFailedException(new Status(IStatus.ERROR,
								"com.ibm.team.filesystem.ide.ui", Messages.DeliverAndOverrideAction_8)); //$NON-NLS-1$
						}
						// Do all ops as one
						List<IFlowNodeConnection.IComponentOp> replaceOps = new ArrayList<IFlowNodeConnection.IComponentOp>();
						IWorkspaceConnection connection = connections.iterator().next();
						List<ReplaceOperationData> replaces = groupedReplaces.get(connection);
						// Each source component of each request becomes its own replace op, so two
						// workspaces with three components each produce six ops.
						for (ReplaceOperationData data : replaces) {
							for (int count = 0; count < data.sources.size(); ++count) {
								// build component metas for replacement 
								replaceOps.add(connection.componentOpFactory().replaceComponent(
									data.sources.get(count), data.seed, false));
							}
						}
						// All ops are applied in one call on the single target connection, using
						// one progress unit.
						connection.applyComponentOperations(replaceOps, progress.newChild(1));
					} finally {
						// The caller's monitor is finished even when opening a connection or
						// applying the ops throws.
						m.done();
					}
				}});
		}
	}
}
