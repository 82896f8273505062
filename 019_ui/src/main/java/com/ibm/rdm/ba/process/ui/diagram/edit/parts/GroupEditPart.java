/*
 * Draws a BPMN group as a translucent, dash-dot-dot rounded rectangle. Its semantic element is an
 * AnnotationElement kept among the notation view's EAnnotations, which the constructor creates
 * when it is absent. resolveSemanticElement returns that annotation, and registerModel indexes the
 * edit part in the viewer by the annotation's ID. Hit-testing accepts only points in a band around
 * the border, so the group declines located requests in its interior or far outside it.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.bpmn.extensions.AnnotationElement;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsFactory;
import com.ibm.rdm.ba.infra.ui.editparts.DescriptionCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.figures.DefaultSizeNodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.parts.DiagramGraphicalViewer;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.BPMNElementItemSemanticEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ConnectingObjectCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.edit.parts.DecoratedElementShapeEditPart;
import com.ibm.rdm.ba.ui.diagram.figures.IElementFigure;
import com.ibm.rdm.ba.ui.diagram.util.BAColorUtil;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.DropRequest;
import org.eclipse.gef.requests.LocationRequest;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.graphics.Color;

public class GroupEditPart extends DecoratedElementShapeEditPart {
	
	/**
	 * Width of the hit band on each side of the border, measured in absolute coordinates.
	 */
	private static final Insets MARGIN = new Insets(25);

	public GroupEditPart(View view) {
		super(view);
		
		// Need to create an EAnnotation on the EMF model to capture
		// the Group label.
		if (view != null && view.getEAnnotation("com.ibm.rdm.ba.bpmn.extensions.AnnotationElement") == null) {
			AnnotationElement elt = ExtensionsFactory.eINSTANCE.createAnnotationElement();
			view.getEAnnotations().add(elt);

			DescriptionCompartmentEditPart.DescriptionParser parser = DescriptionCompartmentEditPart.DescriptionParser.getInstance();
			// The name is seeded only when the annotation is created, from the parser's print
			// string of the view at that moment.
			elt.setName(parser.getPrintString(view));
		}
	}
	
	@Override
	public EObject resolveSemanticElement() {
		return getNotationView().getEAnnotation("com.ibm.rdm.ba.bpmn.extensions.AnnotationElement");
	}
	
    protected void registerModel() {
    	super.registerModel();
    	EObject element = resolveSemanticElement();
		// Registers at most once, because elementGuid stays set after the first success. No
		// registration happens when EcoreUtil.getID finds no ID on the annotation.
		if (elementGuid == null && element != null) {
			elementGuid = EcoreUtil.getID(element);
			if (elementGuid != null) {
				((DiagramGraphicalViewer)getViewer())
					.registerEditPartForElement(elementGuid, this);
			}
		}
    }
	
	/**
	 * True only for points inside the bounds grown by MARGIN but outside the bounds shrunk by
	 * MARGIN. Translation happens first, so the band stays 25 absolute units at any zoom. Example:
	 * bounds (100,100) 200x100 give outer (75,75) 250x150 and inner (125,125) 150x50, so (110,150)
	 * yields true and (200,150) false. A shape under 50 units in a dimension gets a negative inner
	 * size, so its whole outer area counts.
	 */
	public boolean isWithinBoundsMargin(Point location) {
		Point localLoc = location.getCopy();
		Rectangle bounds = getFigure().getBounds().getCopy();
		getFigure().translateToAbsolute(bounds);
		Rectangle outer = bounds.getCopy().expand(MARGIN);
		Rectangle inner = bounds.getCopy().crop(MARGIN);
		return outer.contains(localLoc) && !inner.contains(localLoc);
	}
	
	
	@Override
	public EditPart getTargetEditPart(Request request) {
		Point location = null;
		// Only drop and location requests carry a point. Any other request skips the margin test.
		if (request instanceof DropRequest) {
			location = ((DropRequest) request).getLocation();
		}else if (request instanceof LocationRequest) {
			location = ((LocationRequest) request).getLocation();
		}
		
		// Returning null means a located request that misses the border band does not target the
		// group.
		if (location != null && !isWithinBoundsMargin(location)) return null;
			
		return super.getTargetEditPart(request);
	}
	
	
	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy("SemanticPolicy", new BPMNElementItemSemanticEditPolicy());
		installEditPolicy("GraphicalNodeEditPolicy", new ConnectingObjectCreationGraphicalNodeEditPolicy());
	}
	
	protected IFigure createNodeShape() {
		// The label is fetched from the primary child on each call. That child must exist and be a
		// ProcessDescriptionCompartmentEditPart whenever getNameLabel runs.
		GroupFigure figure = new GroupFigure() {
			public WrapLabel getNameLabel() {
				return ((ProcessDescriptionCompartmentEditPart)getPrimaryChildEditPart()).getLabel();
			}
		};
		primaryShape = figure;
		return primaryShape;
	}		
	
	public static abstract class GroupFigure extends RoundedRectangle implements IElementFigure {
									
		public GroupFigure() {
			// The 25-pixel corner is converted to HiMetric logical units to match the diagram's
			// mapping mode.
			setCornerDimensions(new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(25), HiMetricMapMode.INSTANCE.DPtoLP(25)));
			setFill(true);       // Fill the body
			setFillXOR(false);      // No special XOR fill
			setOutline(true);       // Draw outline
			setOutlineXOR(false);   // No special XOR outline
			setLineWidth(1);
			setLineStyle(Graphics.LINE_DASHDOTDOT);
			setForegroundColor(ACTIONFIGURE_FORE);
			
			setMinimumSize(ProcessPropertiesUtil.getMinimumSize("Group")); //$NON-NLS-1$
		}
		
		protected void fillShape(Graphics graphics) {
			int alpha = graphics.getAlpha();
			// An alpha of 60 out of 255 keeps the fill mostly transparent. The old alpha is
			// restored so that the outline drawn after it stays opaque.
			graphics.setAlpha(60);
			super.fillShape(graphics);
			graphics.setAlpha(alpha);
		}
		
		public abstract WrapLabel getNameLabel();

	}

	static final Color ACTIONFIGURE_FORE = new Color(null, 0, 0, 0);

	protected NodeFigure createNodePlate() {
		DefaultSizeNodeFigure result = new DefaultSizeNodeFigure(ProcessPropertiesUtil.getMinimumSize("Group")); 
		getLayer(LayerConstants.CONNECTION_LAYER).add(result);
		return result;
	}

	protected void setBackgroundColor(Color color) {
		getPrimaryShape().setBackgroundColor(color);
	}

	protected void setForegroundColor(Color color) {
		// The outline uses a darker shade of the requested colour, while the background is applied
		// as given and is then drawn faintly by fillShape.
		getPrimaryShape().setForegroundColor(BAColorUtil.darker(color));
	}			

}
