/*
 * Adds nodes for the workspaces whose flows point at a chosen flow node. getHandles resolves that
 * node's workspace, asks getIncomingCollaborations for the workspaces that collaborate into it,
 * and converts them into flow entries with getFlowEntries. The inherited command places new nodes
 * at the chosen node's location and queries streams first when that node is a stream.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.FlowNodeEditPart;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IWorkspace;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.draw2d.geometry.Point;

/**
 * Command to add incoming flow targets to a flow node
 *
 */
public class ExpandIncomingCommand extends AddFlowNodesCommand {
	/**
	 * Supplies the node whose workspace, location and stream flag drive every override.
	 */
	private FlowNodeEditPart flowNodeEditPart;
	
	public ExpandIncomingCommand(FlowNodeEditPart flowNodeEditPart) {
		this.flowNodeEditPart = flowNodeEditPart;
		// The diagram comes from the edit part's model, so getUtil in getHandles works from that
		// node's diagram.
		setDiagram(flowNodeEditPart.getModel2().getDiagram());
		setLabel(Messages.ExpandIncomingCommand_0);
	}


	@Override
	protected List<? extends IFlowEntry> getHandles(IProgressMonitor monitor)
			throws TeamRepositoryException, OperationFailedException {
		// One unit goes to the connection lookup and 99 to the incoming-collaboration query.
		SubMonitor sub = SubMonitor.convert(monitor, 100);
		ITeamRepository repo = getUtil().getRepository();
		IWorkspace targetWorkspace = flowNodeEditPart.getModel2().getWorkspaceConnection(sub.newChild(1)).getResolvedWorkspace();
		List<IWorkspace> workspaces = getIncomingCollaborations(repo, targetWorkspace, sub.newChild(99)); 
		return getFlowEntries(repo, workspaces);
	}

	@Override
	protected String getTaskName() {
		return Messages.ExpandIncomingCommand_1;
	}
	@Override
	protected Point getLocation() {
		return flowNodeEditPart.getModel2().getConstraint().getLocation();
	}
	@Override
	protected boolean queryStreamsFirst() {
		return flowNodeEditPart.getModel2().isStream();
	}
}
