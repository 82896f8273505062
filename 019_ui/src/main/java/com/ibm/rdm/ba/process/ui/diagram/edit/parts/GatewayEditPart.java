/*
 * Base edit part for gateway nodes, drawn as a rounded rectangle with outline and fill turned off,
 * holding an SVG icon and an empty name label. The icon comes once from the default SVG for the
 * element's class and is not swapped here, unlike event icons. Subclasses can supply their own
 * figure through createGatewayFigure and can handle model changes in their own notification code.
 * The node plate is 50 by 70 device units converted to logical units. getCurrentDecoration gives
 * callers of the ImageDecoration interface the icon figure.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.render.RenderedImage;
import com.ibm.rdm.ba.infra.ui.render.factory.RenderedImageFactory;
import com.ibm.rdm.ba.infra.ui.render.figures.ScalableImageFigure;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.BPMNElementItemSemanticEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ConnectingObjectCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ProcessSVGHaloEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ImageDecoration;
import com.ibm.rdm.ba.ui.diagram.figures.BAWrapLabel;
import com.ibm.rdm.ba.ui.diagram.figures.FixedSizeScalableImageFigure;
import com.ibm.rdm.ba.ui.diagram.figures.IImageElementFigure;
import com.ibm.rdm.ba.ui.diagram.figures.ImageElementNodeFigure;
import com.ibm.rdm.ba.ui.diagram.util.BAColorUtil;
import com.ibm.rdm.ui.gef.editpolicies.DecorationEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.FragmentHoverEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.SelectionNotifierEditPolicy;

import java.net.URL;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.graphics.Color;

public abstract class GatewayEditPart extends ProcessComponentEditPart implements
		ImageDecoration {

	public GatewayEditPart(View view) {
		super(view);
	}
	
	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy("SemanticPolicy", new BPMNElementItemSemanticEditPolicy());
		// Unlike the event and data object parts, gateways also receive a layout policy, taken
		// from createLayoutEditPolicy.
		installEditPolicy("LayoutEditPolicy", createLayoutEditPolicy());
		installEditPolicy("HandleDecoration", new DecorationEditPolicy());
		installEditPolicy("GraphicalNodeEditPolicy", new ConnectingObjectCreationGraphicalNodeEditPolicy());
		installEditPolicy("Selection Feedback", new ProcessSVGHaloEditPolicy());
		installEditPolicy("FragmentHover", new FragmentHoverEditPolicy());
		installEditPolicy("SelectionNotifier", new SelectionNotifierEditPolicy());
	}
	
	protected IFigure createNodeShape() {
		// Subclass overrides of createGatewayFigure land in primaryShape here, and
		// getCurrentDecoration reads them from there.
		GatewayFigure figure = createGatewayFigure();
		primaryShape = figure;
		return primaryShape;
	}
	
	/**
	 * Hook for subclasses to return a GatewayFigure subtype; the base version builds the plain
	 * figure.
	 */
	protected GatewayFigure createGatewayFigure() {
		return new GatewayFigure();
	}
	
    protected URL getDefaultEventSVGURL() {
		// Needs a resolved semantic element; a null element would throw when eClass() is called.
		return ProcessPropertiesUtil.getDefaultSVG(resolveSemanticElement().eClass());
	}
	
	protected NodeFigure createNodePlate() {
		return new ImageElementNodeFigure(HiMetricMapMode.INSTANCE.DPtoLP(50), HiMetricMapMode.INSTANCE.DPtoLP(70));
	}
	
	/**
	 * An inner class, so createContents can call the outer part's getDefaultEventSVGURL and
	 * resolveSemanticElement while the figure is being built.
	 */
	public class GatewayFigure extends RoundedRectangle implements
			IImageElementFigure {

		private WrapLabel nameLabel;
		private ScalableImageFigure defaultGatewayDecoration;
		/**
		 * Kept so that callers can reach the rendered SVG itself through getDefaultRenderedImage,
		 * apart from the figure that displays it.
		 */
		private RenderedImage defaultRenderedImage;
		
		@Override
		public IFigure getImageFigure(){
			return getDefaultGatewayDecoration();
		}
		
		public ScalableImageFigure getDefaultGatewayDecoration() {
			return defaultGatewayDecoration;
		}

		public GatewayFigure() {
			setOutline(false);
			setFill(false);

			// The icon and label exist as soon as the constructor returns, so the colour setters
			// below can use defaultGatewayDecoration without a null check.
			createContents();
		}
		
		public RenderedImage getDefaultRenderedImage() {
			return defaultRenderedImage;
		}

		private void createContents() {
			nameLabel = new BAWrapLabel();
			nameLabel.setText("");

			URL eventSVGURL = getDefaultEventSVGURL();
			if (defaultRenderedImage == null) {
				defaultRenderedImage = RenderedImageFactory.getInstance(eventSVGURL);
			}
			// Built with the same three flags as the event icons, and its minimum size comes from
			// the element's class, as for events.
			defaultGatewayDecoration = new FixedSizeScalableImageFigure(defaultRenderedImage,true, false, true);
			defaultGatewayDecoration.setMinimumSize(ProcessPropertiesUtil.getMinimumSize(resolveSemanticElement().eClass()));
			// The icon is added before the label, so it is child 0 and sits ahead of the name
			// label.
			add(defaultGatewayDecoration);
			add(nameLabel);
		}
		
		public WrapLabel getNameLabel() {
			return nameLabel;
		}

		@Override
		public void setForegroundColor(Color fg) {
			super.setForegroundColor(fg);
			// The icon gets a darker shade of the colour given to the figure, while the rectangle
			// keeps the original colour.
			defaultGatewayDecoration.setForegroundColor(BAColorUtil.darker(fg));
		}
		
		public void setBackgroundColor(Color bg) {
			// There is no super call: the rectangle, whose fill is off, keeps its own background,
			// and only the icon receives bg.
			defaultGatewayDecoration.setBackgroundColor(bg);
		}
	}
	
	public ScalableImageFigure getCurrentDecoration() {
		// Returns null before createNodeShape has run, or if primaryShape holds a figure that is
		// not a GatewayFigure.
		if(primaryShape instanceof GatewayFigure) {
			return ((GatewayFigure)primaryShape).getDefaultGatewayDecoration();
		}
		return null;
	}

}
