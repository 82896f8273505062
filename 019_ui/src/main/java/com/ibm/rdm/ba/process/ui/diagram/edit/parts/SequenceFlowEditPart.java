/*
 * Sequence flow connection: installs the semantic and connection-creation policies, and draws a
 * SequenceFlowFigure. That figure puts a filled triangle arrow at the target end. It adds a short
 * slash at the source end only when isDefault finds this flow is the default of its exclusive or
 * inclusive gateway source. The figure is built once, so refreshDecoration must be called to
 * rebuild both ends after the default changes.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.BPMNElementItemSemanticEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ConnectingObjectCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementConnectionEditPart;
import com.ibm.rdm.ba.ui.diagram.figures.BAPolylineConnectionEx;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.SWT;

public class SequenceFlowEditPart extends DecoratedElementConnectionEditPart{

	public SequenceFlowEditPart(View view) {
		super(view);
	}

	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		// These are installed after super, so they take the place of any policies the base class
		// put under the same keys.
		installEditPolicy(
			"SemanticPolicy", new BPMNElementItemSemanticEditPolicy()); //$NON-NLS-1$
		installEditPolicy(
			"GraphicalNodeEditPolicy", new ConnectingObjectCreationGraphicalNodeEditPolicy()); //$NON-NLS-1$
	}


	protected Connection createConnectionFigure() {
		return new SequenceFlowFigure();
	}


	public class SequenceFlowFigure extends BAPolylineConnectionEx {
		
		public SequenceFlowFigure() {
			setFill(true);
			setFillXOR(false);
			setOutline(true);
			setOutlineXOR(false);
			setLineWidth(1);
			setLineStyle(Graphics.LINE_SOLID);
			// The decorations are built here once; later changes need refreshDecorations.
			refreshDecorations();
		}
		
		/**
		 * Only delegates to the polyline hit test.
		 */
		public boolean containsPoint(int x, int y) {
			return super.containsPoint(x, y);
		}

		public void refreshDecorations() {
			setTargetDecoration(createTargetDecoration());
			setSourceDecoration(createSourceDecoration());
		}

		/**
		 * Creates the arrow at the target end
		 * @return the target decoration
		 */
		private RotatableDecoration createTargetDecoration() {
			PolygonDecoration decor = new PolygonDecoration(){
				@Override
				public void paintFigure(Graphics graphics) {
					// Antialiasing and miter joins keep the two-pixel outline of the arrowhead a
					// sharp point.
					graphics.setAntialias(SWT.ON);
					graphics.setLineJoin(SWT.JOIN_MITER);
					super.paintFigure(graphics);
				}
			};
			decor.setFill(true);
			decor.setOutline(true);
			decor.setLineWidth(2);
			decor.setLineStyle(Graphics.LINE_SOLID);
			// TRIANGLE_TIP spans (0,0) to (-1,±1), so this scale gives an arrow 11 device pixels
			// long and 12 wide, converted into logical units by HiMetricMapMode.
			decor.setScale(
					HiMetricMapMode.INSTANCE.DPtoLP(11),
					HiMetricMapMode.INSTANCE.DPtoLP(6));
			
			decor.setTemplate(PolygonDecoration.TRIANGLE_TIP);
			return decor;
		}

		/**
		 * Creates the source decoration of the connection if the 
		 * sequence flow is the default of the source node.  
		 * 
		 * @return the source decoration or null
		 */
		private RotatableDecoration createSourceDecoration() {
			if(isDefault())
			{
				PolylineDecoration df = new PolylineDecoration();
				df.setOutline(true);
				df.setLineWidth(2);
				df.setLineStyle(Graphics.LINE_SOLID);
				PointList pl = new PointList();
				// The template is a short segment from (-1,1) to (-2,-1) device pixels behind the
				// source point. Once rotated along the line, it crosses the flow as a slash.
				pl.addPoint(HiMetricMapMode.INSTANCE.DPtoLP(-1), HiMetricMapMode.INSTANCE.DPtoLP(1));
				pl.addPoint(HiMetricMapMode.INSTANCE.DPtoLP(-2), HiMetricMapMode.INSTANCE.DPtoLP(-1));
				df.setTemplate(pl);
				return df;
			}
			// Returning null clears any old slash, so a flow that stops being the default loses it
			// on the next refresh.
			return null;
		}
		
		/**
		 * Returns whether or not the sequence flow is the default
		 * of the source element.
		 * 
		 * @return true if the sequence flow is the default
		 */
		public boolean isDefault(){
			Object model = SequenceFlowEditPart.this.getModel();
			// Only edges whose semantic element is a SequenceFlow can be a default.
			if(model instanceof Edge && ((Edge)model).getElement() instanceof SequenceFlow)
			{
				View source = ((Edge)model).getSource();
				EStructuralFeature feature = null;
				// For any source element other than these two gateways, feature stays null and the
				// method returns false.
				if(source != null) {
					// classifier IDs of the exclusive and inclusive gateways
					switch(source.getElement().eClass().getClassifierID())
					{
						case 36:
							feature = Bpmn20Package.Literals.EXCLUSIVE_GATEWAY__DEFAULT;
							break;
							
						case 46:
							feature = Bpmn20Package.Literals.INCLUSIVE_GATEWAY__DEFAULT;
							break;
					}
				}
				if(feature != null)
				{
					// True when the gateway's default reference points at this edge's own semantic
					// element.
					return SequenceFlowEditPart.this.getNotationView().getElement().equals(
							source.getElement().eGet(feature));
				}
			}
			return false;
		}
	}

	/**
	 * The cast holds because createConnectionFigure always makes a SequenceFlowFigure.
	 */
	public void refreshDecoration() {
		((SequenceFlowFigure)this.getFigure()).refreshDecorations();
	}
}
