/*
 * Removes flow nodes from the diagram as one undoable command. It queues an update that drops the
 * nodes from the diagram's node set. For each node it then detaches outgoing connections from
 * their targets and incoming connections from their sources. Finally execute() runs the queued
 * updates, each carrying a first value that re-adds and a second that removes.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.commands;

import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisConnection;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisDiagram;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisNode;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;
import java.util.List;

public class RemoveFlowNodesCommand extends FlowVisCommand {
	private FlowVisDiagram diagram;

	private Collection<FlowNode> flowNodes;

	@Override
	protected void createAndExecute() {
		add(new UpdateArg(diagram, FlowVisDiagram.PropertyId.FLOW_NODES, addRemove(flowNodes, null), addRemove(null, flowNodes)));
		// Remove any flowvis connections involving the removed flowNodes, update counts
		for (FlowNode flowNode : flowNodes) {
			List<FlowVisConnection> outgoing = flowNode.getOutgoing();
			Collection<FlowVisConnection>[] undo = FlowVisCommand.addRemove(outgoing, null);
			Collection<FlowVisConnection>[] redo = FlowVisCommand.addRemove(null, outgoing);
			add(new UpdateArg( flowNode, FlowVisNode.PropertyId.OUTGOING, undo, redo));
			// Each target loses the connection from its INCOMING list; flow-node targets also get
			// their incoming count reduced by one, but only when the removed node's repository
			// differs from the diagram's repository.
			for (FlowVisConnection connection : outgoing) {
				FlowVisNode target = connection.getTarget();
				add(new UpdateArg(target, FlowVisNode.PropertyId.INCOMING, addRemove(connection, null), addRemove(null, connection)));
				if (target instanceof FlowNode) {
					FlowNode targetFlowNode = (FlowNode) target;
					// If the repository lookup throws, the count update for that target is skipped
					// and the removal goes on.
					try{
						if (!flowNode.getTeamRepository().equals(diagram.getUtil().getRepository())) {
							int incomingCount = targetFlowNode.getIncomingCount();
							add(new UpdateArg(targetFlowNode, FlowNode.PropertyId.INCOMING_COUNT, incomingCount, incomingCount - 1));
						}
					}catch(TeamRepositoryException e){
						// could not get the team repository, do nothing
					}
				}
			}
			Collection<FlowVisConnection> incoming = flowNode.getIncoming();
			undo = FlowVisCommand.addRemove(incoming, null);
			redo = FlowVisCommand.addRemove(null, incoming);
			add(new UpdateArg( flowNode, FlowVisNode.PropertyId.INCOMING, undo, redo));
			
			for (FlowVisConnection connection : incoming) {
				add(new UpdateArg(connection.getSource(), FlowVisNode.PropertyId.OUTGOING, addRemove(connection, null), addRemove(null, connection)));
			}
		}
		execute();
	}

	public RemoveFlowNodesCommand(FlowVisDiagram diagram, Collection<FlowNode> toRemove) {
		this.diagram = diagram;
		flowNodes = toRemove;
	}

}
