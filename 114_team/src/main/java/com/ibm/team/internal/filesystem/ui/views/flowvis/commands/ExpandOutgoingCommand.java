/*
 * Adds nodes for the accept sources listed in a chosen flow node's flow table. getHandles opens
 * that node's workspace connection and returns the table's acceptSources list directly. The new
 * nodes' location and the stream-first ordering come from the same node, as in the incoming
 * command.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.FlowNodeEditPart;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowTable;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.draw2d.geometry.Point;

/**
 * Command to add outgoing collaboration connections to a flow node
 *
 */
public class ExpandOutgoingCommand extends AddFlowNodesCommand {
	/**
	 * Supplies the node whose flow table, location and stream flag drive every override.
	 */
	private FlowNodeEditPart flowNodeEditPart;
	
	public ExpandOutgoingCommand(FlowNodeEditPart flowNodeEditPart) {
		this.flowNodeEditPart = flowNodeEditPart;
		setDiagram(flowNodeEditPart.getModel2().getDiagram());
		setLabel(Messages.ExpandOutgoingCommand_0);
	}


	@Override
	protected List<? extends IFlowEntry> getHandles(IProgressMonitor monitor)
	throws TeamRepositoryException, OperationFailedException {
		// Only one of the 100 units is consumed, by the connection lookup.
		SubMonitor sub = SubMonitor.convert(monitor, 100);
		IWorkspaceConnection workspaceConnection = flowNodeEditPart.getModel2().getWorkspaceConnection(sub.newChild(1));
		IFlowTable flowTable = workspaceConnection.getFlowTable();
		// The list is returned unchanged, so each accept source becomes a candidate node.
		return flowTable.acceptSources();
	}
	
	@Override
	protected String getTaskName() {
		return Messages.ExpandOutgoingCommand_1;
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
