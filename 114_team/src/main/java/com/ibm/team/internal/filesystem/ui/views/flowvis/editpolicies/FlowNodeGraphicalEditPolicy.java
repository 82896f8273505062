/*
 * Controls how links are drawn from and to flow nodes. It handles two link kinds: collaborations
 * between flow nodes and user connections. Creation takes two steps: getConnectionCreateCommand on
 * the source node builds a command and stores it as the request's start command.
 * getConnectionCompleteCommand on the target node then takes that same command, checks the pair
 * with ConnectionCommand.canExecute, and fills in the target. createDummyConnection supplies the
 * figure shown while dragging. Moving a link's source end is always refused, and only some target
 * moves are accepted.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.editpolicies;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.AddRemoveCollaborationCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.ConnectionCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.SetCurrentTargetCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editparts.FlowVisEditPart;
import com.ibm.team.internal.filesystem.ui.views.flowvis.figures.CollaborationFigure;
import com.ibm.team.internal.filesystem.ui.views.flowvis.figures.UserConnectionFigure;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Collaboration;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowNode;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisNode;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Note;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.UserConnection;

import java.util.Iterator;

import org.eclipse.draw2d.Connection;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.jface.resource.ResourceManager;

public class FlowNodeGraphicalEditPolicy extends GraphicalNodeEditPolicy {
	
	private ResourceManager resourceManager;

	public FlowNodeGraphicalEditPolicy(ResourceManager resourceManager) {
		this.resourceManager=resourceManager;
	}
	
	/**
	 * Feedback for a new collaboration is a collaboration figure marked neither default nor
	 * current. Every other request, reconnects included, gets a user connection figure styled from
	 * the static UserConnection settings.
	 */
	protected Connection createDummyConnection(Request req) {
		if (req instanceof CreateConnectionRequest) {
			CreateConnectionRequest createConnectionRequest=(CreateConnectionRequest) req;
			if (Collaboration.class.equals(createConnectionRequest.getNewObjectType())) {
				CollaborationFigure collaborationFigure = new CollaborationFigure(resourceManager);
				collaborationFigure.setDefault(false);
				collaborationFigure.setCurrent(false);
				return collaborationFigure;
			}
		}
		UserConnectionFigure userConnectionFigure = new UserConnectionFigure();
		userConnectionFigure.setLineWidth(UserConnection.s_lineWidth);
		userConnectionFigure.setForegroundColor(FlowVisEditPart.createColor(resourceManager, UserConnection.s_color));
		userConnectionFigure.setLineStyle(UserConnection.s_lineStyle);
		userConnectionFigure.setLineDash(UserConnection.s_lineDash);
		userConnectionFigure.setTargetDecoration(UserConnection.s_targetDecoration);
		return userConnectionFigure;
	}

	protected Command getConnectionCompleteCommand(CreateConnectionRequest request) {
		// Assumes the host model is a FlowNode, so links can only be completed on flow node hosts.
		FlowNode node=(FlowNode) getHost().getModel();
		Command cmd = request.getStartCommand();
		ConnectionCommand connectionCommand=null;
		AddRemoveCollaborationCommand addRemoveCollaborationCommand=null;
		FlowVisNode source=null;
		if (cmd instanceof ConnectionCommand) {
			connectionCommand=(ConnectionCommand) cmd;
			source = connectionCommand.getNewSource();
		} else if (cmd instanceof AddRemoveCollaborationCommand) {
			addRemoveCollaborationCommand=(AddRemoveCollaborationCommand) cmd;
			source = addRemoveCollaborationCommand.getSource();
		}
		// When the start command is of neither known type, source stays null and the outcome rests
		// on canExecute(null, node).
		if (!ConnectionCommand.canExecute(source, node)) {
			return null;
		}
		// Completes the command object created on the source side, so the returned command is the
		// one stored in the request.
		if (connectionCommand!=null) {
			connectionCommand.setNewTarget(node);
		} else if (addRemoveCollaborationCommand!=null) {
			addRemoveCollaborationCommand.setTarget(node);
		}
		return cmd;
	}

	protected Command getConnectionCreateCommand(CreateConnectionRequest request) {
		Object type = request.getNewObjectType();
		if (type ==null) {
			return null;
		}
		if (Collaboration.class.equals(type)) {
			FlowNode node=(FlowNode) getHost().getModel();
			// The collaboration starts with the host as source and a null target; the target is
			// filled in on completion.
			AddRemoveCollaborationCommand cmd=new AddRemoveCollaborationCommand(new Collaboration(node, null), true);
			request.setStartCommand(cmd);
			return cmd;
		}
		if (UserConnection.class.equals(type)) {
			FlowNode node=(FlowNode) getHost().getModel();
			// Both endpoints start as null, and the source is set on the command rather than on
			// the connection.
			UserConnection<FlowNode, FlowVisNode> connection=new UserConnection<FlowNode, FlowVisNode>(FlowNode.class, FlowVisNode.class, null, null);
			ConnectionCommand cmd=new ConnectionCommand(connection,Messages.FlowNodeGraphicalEditPolicy_0);
			cmd.setNewSource(node);
			request.setStartCommand(cmd);
			return cmd;
		}
		return null;
	}

	/**
	 * Dragging a link's source end never yields a command.
	 */
	protected Command getReconnectSourceCommand(ReconnectRequest request) {
		return null;
	}

	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		Object model = request.getConnectionEditPart().getModel();
		// User connections can be retargeted only when their source is a Note and the new pair
		// passes canExecute.
		if (model instanceof UserConnection<?,?>) {
			UserConnection<?,?> conn=(UserConnection<?,?>) model;
			FlowVisNode node=(FlowVisNode) getHost().getModel();
			FlowVisNode source = conn.getSource();
			if (!(source instanceof Note)) {
				return null;
			}
			if (!ConnectionCommand.canExecute(source, node)) {
				return null;
			}
			ConnectionCommand cmd=new ConnectionCommand(conn,Messages.FlowNodeGraphicalEditPolicy_1);
			cmd.setNewTarget(node);
			return cmd;
		} else if (model instanceof Collaboration) {
			Collaboration retargetingCollaboration=(Collaboration) model;
			FlowNode flowNode=(FlowNode)getHost().getModel();
			// Dropping the end back onto its current target gives no command.
			if (flowNode.equals(retargetingCollaboration.getTarget())) {
				// no change
				return null;
			}
			// Only a current-flow collaboration whose target end is being dragged can be
			// retargeted. All other collaboration drags fall through to null.
			if (!request.isMovingStartAnchor() && retargetingCollaboration.isCurrentFlow()) {
				// allow retargeting of current collaborations to change target to another potentially already existing collaboration
				FlowNode source = retargetingCollaboration.getSource();
				Collaboration existingCollaboration=null;
				// Linear scan of the source's collaborations; the first one already pointing at
				// the host wins. If one exists, it is made the current target; otherwise a new
				// collaboration to the host is added.
				for (Iterator<Collaboration> iter = source.getCollaborations().iterator(); iter.hasNext();) {
					Collaboration c = iter.next();
					FlowNode target = c.getTarget();
					if (flowNode.equals(target)) {
						existingCollaboration=c;
						break;
					}
				}
				if (existingCollaboration==null) {
					// create a new collaboration to the new target
					return new AddRemoveCollaborationCommand(new Collaboration(source, flowNode),true,true);
				} else {
					// retarget to the existing collaboration
					return new SetCurrentTargetCommand(source,flowNode);
				}
			}
		}
		// Reached for any other link model and for collaborations that may not be retargeted.
		return null;
	}
}
