/*
 * Shows a message flow as a dashed connection with a filled circle at the source end and a filled
 * triangular arrowhead at the target end. It installs the semantic and graphical-node policies. It
 * sends requests to create a Message to the diagram's edit part. createConnectionFigure supplies
 * the figure built by the inner class.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ConnectingObjectCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.MessageFlowEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.figures.CircleFigure;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementConnectionEditPart;
import com.ibm.rdm.ba.ui.diagram.figures.BAPolylineConnectionEx;
import com.ibm.rdm.ba.ui.diagram.requests.RequestConstants;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.SWT;

public class MessageFlowEditPart extends DecoratedElementConnectionEditPart 
{
	public MessageFlowEditPart(View view) {
		super(view);
	}
	

	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy("SemanticPolicy", new MessageFlowEditPolicy());
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new ConnectingObjectCreationGraphicalNodeEditPolicy());
	}
	
	/**
	 * target creation request requires special handling for Message.  Since the Message
	 * is a free floating element...no target will exist!! So, forward request off to the
	 * process diagram.
	 * @override
	 */
	@Override
	public EditPart getTargetEditPart(Request request) 
	{
		// Only REQ_CREATE_CHILD requests whose new object type is the Message EClass are
		// redirected. Any other request, or a lookup that finds no diagram part, falls back to the
		// superclass target.
		if ( request.getType() == RequestConstants.REQ_CREATE_CHILD ) {
			CreateRequest createReqeuest= (CreateRequest) request;
			if ( Bpmn20Package.Literals.MESSAGE == createReqeuest.getNewObjectType() ) {
				// The registry lookup is keyed by the diagram's notation view, so it yields the
				// diagram's edit part when one is registered.
				EditPart diagramEditPart = (EditPart) getViewer().getEditPartRegistry().get(getDiagramView());
				if ( diagramEditPart != null ) 
					return diagramEditPart;
			}
		}
		return super.getTargetEditPart(request);
	}

	public class MessageFlowFigure extends BAPolylineConnectionEx {
		
		public MessageFlowFigure() {
			setFill(true);
			setFillXOR(false);
			setOutline(true);
			setOutlineXOR(false);
			setLineWidth(1);
			setLineStyle(Graphics.LINE_DASH);
			
			// Both decorations read the connection's background color at paint time, so changing
			// that color later also recolors both ends.
			setSourceDecoration(createSourceDecoration());
			setTargetDecoration(createTargetDecoration());
		}

		private RotatableDecoration createSourceDecoration() {
			CircleFigure decor = new CircleFigure() {				
				@Override
				public void paintFigure(Graphics graphics) {
					// Antialiasing and mitered joins are set on the Graphics before the circle
					// paints, with its fill taken from the connection.
					graphics.setAntialias(SWT.ON);
					graphics.setLineJoin(SWT.JOIN_MITER);
					graphics.setBackgroundColor(MessageFlowFigure.this.getBackgroundColor());
					super.paintFigure(graphics);
				}
			};
			decor.setFill(true);
			decor.setLineWidth(2);
			decor.setLineStyle(Graphics.LINE_SOLID);
			// The circle is 6 by 6 device pixels, converted to logical HiMetric units.
			decor.setSize(HiMetricMapMode.INSTANCE.DPtoLP(6), HiMetricMapMode.INSTANCE.DPtoLP(6));
			return decor;
		}
		
		private RotatableDecoration createTargetDecoration() {
			PolygonDecoration decor = new PolygonDecoration() {				
				@Override
				public void paintFigure(Graphics graphics) {
					graphics.setAntialias(SWT.ON);
					graphics.setLineJoin(SWT.JOIN_MITER);
					graphics.setBackgroundColor(MessageFlowFigure.this.getBackgroundColor());
					super.paintFigure(graphics);
				}
			};
			decor.setFill(true);
			decor.setOutline(true);
			decor.setLineWidth(2);
			decor.setLineStyle(Graphics.LINE_SOLID);
			// The TRIANGLE_TIP template scaled by 11 by 6 pixels gives a tip 11 pixels long along
			// the line, reaching 6 pixels to each side of it.
			decor.setScale(HiMetricMapMode.INSTANCE.DPtoLP(11), HiMetricMapMode.INSTANCE.DPtoLP(6));
			decor.setTemplate(PolygonDecoration.TRIANGLE_TIP);
			return decor;
		}
		
	}

	/**
	 * Supplies the dashed MessageFlowFigure with its circle and arrowhead decorations as this
	 * part's connection figure.
	 */
	protected Connection createConnectionFigure() {
		return new MessageFlowFigure();
	}
}
