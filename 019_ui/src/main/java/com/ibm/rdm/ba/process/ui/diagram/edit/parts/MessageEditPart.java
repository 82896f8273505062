package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Message;
import com.ibm.bpmn20.MessageFlow;
import com.ibm.rdm.ba.infra.ui.figures.DefaultSizeNodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.MessageEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.process.ui.diagram.figures.MessageFigure;
import com.ibm.rdm.ba.process.ui.diagram.figures.MessageLocator;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;

import java.net.URL;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.util.EList;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Edit part for a message that floats along its message flow connection and follows it when the
 * connection moves.
 */
public class MessageEditPart extends ProcessComponentEditPart {
	
	private Connection messageFlowConnection;
	private FigureListener figureListener;
	
	public MessageEditPart(View view) {
		super(view);
	}

	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();

		// install the message edit policy which constraints the "editable space"
		// to the connected message flow figure.
		installEditPolicy("MessageMove", new MessageEditPolicy());
		
		// no selection feedback for messages...so remove the policy.
		removeEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE);
	}
	
	/**
	 * Returns the svg url of the element's class.
	 * @override
	 */
	protected URL getDefaultEventSVGURL() {
		return ProcessPropertiesUtil.getDefaultSVG(resolveSemanticElement().eClass());
	}

	protected NodeFigure createNodePlate() {
		return new DefaultSizeNodeFigure(ProcessPropertiesUtil
				.getMinimumSize(resolveSemanticElement().eClass()));
	}

	/**
	 * @override
	 */
	protected IFigure createNodeShape() {
		primaryShape = new MessageFigure();
		return primaryShape;
	}
	
	/**
	 * Connect to the connection figure for this message and incorporate
	 * an MessageLocator to update postion and rotate the message as needed.
	 */
	private void connectToConnectionFigure() {
		messageFlowConnection = getConnectionFigure();
		if (messageFlowConnection != null) {
			((MessageFigure) getPrimaryShape()).setLocator(new MessageLocator(messageFlowConnection, 4));
			figureListener = new FigureListener() {
				// Repositions the message each time the connection figure moves.
				public void figureMoved(IFigure source) {
					MessageFigure msg = (MessageFigure) getPrimaryShape();
					if(msg != null)
						msg.notifyLocationChanged();
				}
			};
			messageFlowConnection.addFigureListener(figureListener);
		}
	}
	
	/**
	 * @return The connection figure representing the messageFlow for the Message.  Null if we
	 * cannot find the MessageFlow.
	 */
	private Connection getConnectionFigure() {
		BaseElement elem = (BaseElement) resolveSemanticElement();
		// Scans the collaboration's message flows for the one whose messageRef equals this
		// message, then looks up its edit part by the flow id.
		EList<MessageFlow> messages = ProcessSemanticUtil.getAssociatedCollaboration(elem).getMessageFlow();
		
		/*
		 * Iterate through the list of message flows and find the one whose
		 * messageRef matches this message.
		 */
		for(int msgIdx = 0; msgIdx < messages.size(); msgIdx++) {
			// if the messageFlow msg ref and this message match
			if(((Message) elem).equals(messages.get(msgIdx).getMessageRef())) {
				MessageFlowEditPart msgFlowPart = 
					(MessageFlowEditPart) getViewer().getEditPartRegistry().get(messages.get(msgIdx).getId());
				// Assumes the flow's edit part is already registered under that id; if it is not,
				// this throws.
				return msgFlowPart.getConnectionFigure();
			}
		}
		
		return null;
	}
	
	private void disconnectFromConnectionFigure() {
		if (messageFlowConnection != null) {
			messageFlowConnection.removeFigureListener(figureListener);
			((MessageFigure) getPrimaryShape()).setLocator(null);
		}
	}
	
	@Override
	public void activate() {
		super.activate();
		// Attached only after super.activate(), so the viewer and the semantic element can be
		// reached.
		connectToConnectionFigure();
	}
	
	@Override
	public void deactivate() {
		// Detached before super.deactivate() so no listener stays on the connection after this
		// part is gone.
		disconnectFromConnectionFigure();
		super.deactivate();
	}
}
