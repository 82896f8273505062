/*
 * Refreshes a chosen set of flow nodes in the flow visualization diagram against their
 * repositories. getHandles groups each node's workspace handle by repository, fetches the
 * connections in one batch per repository and reattaches them to the nodes. filterAndGetNames then
 * fetches each node's connection and collects owner names. Any node whose workspace cannot be
 * found is recorded in noConnections with an INFO status. addRemoveFlowNodes later shows those
 * statuses in one dialog and, on OK, removes the nodes and all their collaborations, while
 * createUpdateArgs reloads component data per node.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.filesystem.rcp.ui.internal.util.StatusDialog;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Collaboration;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisDiagram;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisNode;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;

public class RefreshFlowNodesCommand extends FlowNodesCommand{
	
	/**
	 * Nodes to refresh as given by the caller; the constructor stores the list reference as is,
	 * and only getHandles reads it.
	 */
	private List<FlowNode> flowNodes;
	
	/**
	 * Flow nodes whose workspace could not be found, with the status to report
	 */
	private Map<FlowNode, IStatus> noConnections;

	public RefreshFlowNodesCommand(List<FlowNode> flowNodes) {
		this.flowNodes = flowNodes;
		noConnections = new HashMap<FlowNode, IStatus>();
		setLabel(Messages.RefreshFlowNodesCommand_0);
	}

	@Override
	protected List<? extends IFlowEntry> getHandles(IProgressMonitor monitor) throws TeamRepositoryException, OperationFailedException {
		// One handle list per repository, so each repository gets a single batched connection
		// fetch; for example, nodes A and B on one repository and C on another give two fetches.
		HashMap<ITeamRepository, List<IWorkspaceHandle>> toFetch = new HashMap<ITeamRepository, List<IWorkspaceHandle>>();
		
		// A node's UUID doubles as its workspace item id (see the handle built from it below), so
		// fetched workspaces are matched back to their nodes here by item id.
		Map<UUID, FlowNode> flowNodesMap = new HashMap<UUID, FlowNode>();
		
		for (FlowNode flowNode : flowNodes) {
			IWorkspaceConnection connection = flowNode.getWorkspaceConnection();
			IWorkspaceHandle handle = null;
			flowNodesMap.put(flowNode.getUUID(), flowNode);
			/*
			 * If the connection is null, create a workspace handle from the node's UUID
			 * so the refresh can check whether the workspace still exists.
			 */
			if(connection == null){
				handle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(flowNode.getUUID(), null);
			}else{
				handle = connection.getResolvedWorkspace();
			}
			List<IWorkspaceHandle> handlesToFetch = toFetch.get(flowNode.getTeamRepository());
			if (handlesToFetch == null) {
				handlesToFetch = new ArrayList<IWorkspaceHandle>();
				toFetch.put(flowNode.getTeamRepository(), handlesToFetch);
			}
			handlesToFetch.add(handle);
		}
		
		// One tick per repository in the map.
		SubMonitor sub = SubMonitor.convert(monitor, toFetch.size());
		List<IFlowEntry> entries = new ArrayList<IFlowEntry>();
		
		if (toFetch.size() > 0) {
			for (ITeamRepository repo : toFetch.keySet()) {
				List<IWorkspace> workspaces = new ArrayList<IWorkspace>();
				List<? extends IWorkspaceConnection> fetched = SCMPlatform.getWorkspaceManager(repo).
						getWorkspaceConnections(toFetch.get(repo), sub.newChild(toFetch.size()));
				for (int i = 0; i < fetched.size(); i++) {
					IWorkspaceConnection connection = fetched.get(i);
					// Null entries in the fetched list are skipped, so that node keeps its
					// previous connection and contributes no workspace to getFlowEntries.
					if(connection != null){
						IWorkspace workspace = connection.getResolvedWorkspace();
						workspaces.add(workspace);
						FlowNode flowNode = flowNodesMap.get(workspace.getItemId());
						if(flowNode != null){
							flowNode.setWorkspaceConnection(connection);
						}
					}
				}
				entries.addAll(getFlowEntries(repo, workspaces));
			}
			return entries;
		}
		return entries;
	}

	@Override
	protected String getTaskName() {
		return Messages.RefreshFlowNodesCommand_1;
	}

	@Override
	protected Map<IWorkspaceConnection, String> filterAndGetNames(Collection<? extends IFlowEntry> flowNodes,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// Allocates n ticks for the per-node connection fetches plus one for the owner names;
		// three entries give four ticks.
		SubMonitor sub = SubMonitor.convert(monitor, flowNodes.size() + 1);
		List<IWorkspaceConnection> connections = new ArrayList<IWorkspaceConnection>(flowNodes.size());
		for (IFlowEntry entry : flowNodes) {
			// Entries whose flow node is no longer in the diagram are dropped without any report.
			FlowNode flowNode = getDiagram().getFlowNode(entry.getFlowNode().getItemId());
			if (flowNode != null) {
				try {
					IWorkspaceConnection connection = flowNode.getWorkspaceConnection(sub.newChild(1));
					connections.add(connection);
				} catch (ItemNotFoundException e) {
					handleException(flowNode, e);
				}
			}
		}

		return getOwnerNames(connections, sub.newChild(1));
	}

	/**
	 * Builds an INFO status naming the node and its owner and wrapping the exception; the map is
	 * keyed by node, so a second failure for the same node replaces the first status.
	 */
	private void handleException(FlowNode flowNode, ItemNotFoundException e) {
		IStatus status = StatusUtil.newStatus(this, 
				IStatus.INFO, NLS.bind(Messages.RefreshFlowNodesCommand_6, 
						flowNode.getName(), flowNode.getOwner()), 
						e);
		noConnections.put(flowNode, status);
	}
	
	@Override
	protected FlowNode getFlowNode(IWorkspaceConnection connection) {
		// Reuses the diagram's existing node for this workspace so refreshed data lands on it; a
		// new node is created only for a workspace not yet in the diagram.
		FlowNode flowNode = getDiagram().getFlowNode(connection.getResolvedWorkspace().getItemId());
		if(flowNode != null){
			return flowNode;
		}
		return new FlowNode(getDiagram(), connection);
	}
	
	@Override
	protected void addRemoveFlowNodes(Map<UUID, FlowNode> flowNodes) {
		if(noConnections.size() > 0){
			// One-element array so the anonymous Runnable can hand the dialog result back to this
			// method.
			final int[] ok = new int[1];
			// syncExec runs the dialog on the display thread and blocks until it closes, so ok[0]
			// is set before it is read below.
			getUtil().getDisplay().syncExec(new Runnable() {
				
				@Override
				public void run() {
					final MultiStatus multiStatus = new MultiStatus("com.ibm.team.filesystem.client", IStatus.INFO, 
							noConnections.values().toArray(new IStatus[noConnections.size()]), 
							NLS.bind(Messages.RefreshFlowNodesCommand_4, noConnections.size()), null);
					StatusDialog dialog = new StatusDialog(getUtil().getShell(), Messages.RefreshFlowNodesCommand_5,
							null, null, multiStatus, IStatus.INFO | IStatus.WARNING | IStatus.ERROR);
					ok[0] = dialog.open();
				}
			});
	
			Set<FlowNode> removeFlowNodes = noConnections.keySet();
			// The nodes leave the diagram, and the connection updates below are added, only if the
			// user presses OK.
			if(ok[0] != Window.OK){
				return;
			}
			add(new UpdateArg(getDiagram(), FlowVisDiagram.PropertyId.FLOW_NODES, FlowVisCommand.addRemove(removeFlowNodes, null), FlowVisCommand.addRemove(null, removeFlowNodes)));
			
			// Outgoing collaborations of the removed nodes, grouped by target, so each target gets
			// a single INCOMING update and a single count update in the loop at the end.
			Map<FlowNode, List<Collaboration>> removing = new HashMap<FlowNode, List<Collaboration>>();
			for (FlowNode flowNode : removeFlowNodes) {
				List<Collaboration> collaborations = flowNode.getCollaborations();
				for (Collaboration collaboration : collaborations) {
					FlowNode target = collaboration.getTarget();
					List<Collaboration> toRemove = removing.get(target);
					if (toRemove == null) {
						toRemove = new ArrayList<Collaboration>();
						removing.put(target, toRemove);
					}
					toRemove.add(collaboration);
				}
				
				// Each update pairs a first value that re-adds the collaborations with a second
				// that removes them.
				add(new UpdateArg(flowNode, FlowVisNode.PropertyId.OUTGOING, addRemove(collaborations, null), addRemove(null, collaborations)));
				add(new UpdateArg(flowNode, FlowNode.PropertyId.OUTGOING_COUNT, 0));
				
				List<Collaboration> incomingCollaborations = flowNode.getIncomingCollaborations();
				// The source of each incoming collaboration loses it from its OUTGOING list; that
				// source's outgoing count is not changed here.
				for (Collaboration collaboration : incomingCollaborations) {
					FlowNode source = collaboration.getSource();
					add(new UpdateArg(source, FlowVisNode.PropertyId.OUTGOING, addRemove(collaboration, null), addRemove(null, collaboration)));
				}
				
				add(new UpdateArg(flowNode, FlowVisNode.PropertyId.INCOMING, addRemove(incomingCollaborations, null), addRemove(null, incomingCollaborations)));
				add(new UpdateArg(flowNode, FlowNode.PropertyId.INCOMING_COUNT, 0));
				
			}
			
			for (Map.Entry<FlowNode, List<Collaboration>> entry : removing.entrySet()) {
				FlowNode target = entry.getKey();
				List<Collaboration> toRemove = entry.getValue();
				add(new UpdateArg(target, FlowVisNode.PropertyId.INCOMING, addRemove(toRemove, null), addRemove(null, toRemove)));
				// The count drops by the number grouped for that target: if removed nodes X and Y
				// both flow to T whose count is 5, T's count becomes 3.
				add(new UpdateArg(target, FlowNode.PropertyId.INCOMING_COUNT, target.getIncomingCount() - toRemove.size()));
			}
		}
	}
	
	@Override
	protected void createUpdateArgs(FlowNode flowNode, IProgressMonitor monitor) throws TeamRepositoryException {
		// if components are expanded, then expand them
		if(flowNode.isComponentsExpanded()){
			try{
				List<UpdateArg> updates = ExpandComponentsCommand.getComponents(flowNode, monitor);
				for(UpdateArg updateArg : updates){
					add(updateArg);
				}
				return;
			}catch(ItemNotFoundException e){
				handleException(flowNode, e);
			}
		}else{
			// Collapsed nodes are marked as not loaded and only get a recomputed component count.
			flowNode.setComponentsLoaded(false);
			add(new UpdateArg(flowNode, FlowNode.PropertyId.COMPONENT_COUNT, flowNode.computeComponentCount(monitor)));
		}
	}

}
