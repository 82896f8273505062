/*
 * Edit part for a pool in a process diagram. It builds a translucent rectangle figure that holds a
 * vertical name label and lays its children out with a west-gravity flow layout. It keeps the
 * label's font, underline and strike-through, and the figure's fill color, in step with changes to
 * the notation style. Each notification is routed by feature to a refresh method, which reads the
 * primary view's style and applies it to the figure. createNodeShape must run before any refresh
 * method, because they all use poolFigure. Direct edit and open requests that carry a location act
 * only when the point lands on the name label.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.GraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.figures.DefaultSizeNodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.GravityConstrainedFlowLayout;
import com.ibm.rdm.ba.infra.ui.figures.GravityDirectionType;
import com.ibm.rdm.ba.infra.ui.figures.NodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.ShapeCompartmentFigure;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.l10n.DiagramColorRegistry;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.CompartmentContainerResizableEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.ConnectingObjectCreationGraphicalNodeEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.PoolHaloEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.PoolSemanticEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.figures.VerticalLabel;
import com.ibm.rdm.ba.ui.diagram.figures.IElementFigure;
import com.ibm.rdm.ba.ui.diagram.util.BAColorUtil;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.requests.SelectionRequest;
import org.eclipse.gmf.runtime.notation.FillStyle;
import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;

public class PoolEditPart extends ProcessComponentEditPart {

	/**
	 * Converted from device pixels as the plate's default height, and used unconverted, with
	 * POOL_WIDTH, as the lowest minimum size the plate reports.
	 */
	public static final int POOL_HEIGHT = 160;
	public static final int POOL_WIDTH = 350;
	
	/**
	 * Set in createNodeShape; the refresh methods read its name label and background from here.
	 */
	private PoolFigure poolFigure;

	public PoolEditPart(View view) {
		super(view);
	}
	
	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		
		installEditPolicy("SemanticPolicy",  new PoolSemanticEditPolicy());
		installEditPolicy("GraphicalNodeEditPolicy", new ConnectingObjectCreationGraphicalNodeEditPolicy());
		installEditPolicy("Selection Feedback", new PoolHaloEditPolicy());
	}

	/**
	 * Copies the underline flag from the primary view's font style onto the label; with no font
	 * style the label keeps its current state.
	 */
	protected void refreshUnderline() {
		FontStyle style = (FontStyle) getPrimaryView().getStyle(
				NotationPackage.eINSTANCE.getFontStyle());
		if (style != null) {
			poolFigure.nameLabel.setTextUnderline(style.isUnderline());
		}
	}
	
	@Override
	protected void handleNotificationEvent(Notification event) {
		Object feature = event.getFeature();
		// Only font and fill features get a refresh here; every event, handled or not, still
		// reaches the superclass afterwards.
		if (NotationPackage.eINSTANCE.getFontStyle_FontColor().equals(feature)) {
			// The new font color arrives as an Integer, which the color registry turns into an SWT
			// Color.
			Integer c = (Integer) event.getNewValue();
			setFontColor(DiagramColorRegistry.getInstance().getColor(c));
		} else if (NotationPackage.eINSTANCE.getFontStyle_Underline().equals(feature)) {
			refreshUnderline();
		} else if (NotationPackage.eINSTANCE.getFontStyle_StrikeThrough().equals(feature)) {
			refreshStrikeThrough();
		}  else if (NotationPackage.eINSTANCE.getFontStyle_FontHeight().equals(feature) ||
					NotationPackage.eINSTANCE.getFontStyle_FontName().equals(feature) ||
					NotationPackage.eINSTANCE.getFontStyle_Bold().equals(feature) ||
					NotationPackage.eINSTANCE.getFontStyle_Italic().equals(feature)) {
			refreshFont();
		} else if (NotationPackage.eINSTANCE.getFillStyle_FillColor().equals(feature)) {
			refreshFillColor();
		}
		super.handleNotificationEvent(event);
	}

	protected void refreshFont() {
		FontStyle style = (FontStyle) getPrimaryView().getStyle(
				NotationPackage.eINSTANCE.getFontStyle());
		if (style != null) {
			// The style bits are OR'd together, so bold plus italic gives SWT.BOLD | SWT.ITALIC,
			// and neither gives SWT.NORMAL.
			FontData fontData = new FontData(style.getFontName(), style
					.getFontHeight(), (style.isBold() ? SWT.BOLD : SWT.NORMAL)
					| (style.isItalic() ? SWT.ITALIC : SWT.NORMAL));
			setFont(fontData);
		}
	}
	
	protected void refreshStrikeThrough() {
		FontStyle style = (FontStyle) getPrimaryView().getStyle(
				NotationPackage.eINSTANCE.getFontStyle());
		if (style != null) {
			poolFigure.nameLabel.setTextStrikeThrough(style.isStrikeThrough());
		}
	}
	
	protected void refreshFillColor() {
		// A missing fill style leaves the current background in place.
		FillStyle style = (FillStyle)getPrimaryView().getStyle(NotationPackage.Literals.FILL_STYLE);
		if(style != null) {
			poolFigure.setBackgroundColor(DiagramColorRegistry.getInstance()
					.getColor(style.getFillColor()));
		}
	}
	
	protected IFigure createNodeShape() {
		poolFigure = new PoolFigure();		
		// Also stores the figure in the inherited primaryShape.
		return primaryShape = poolFigure;
	}

	/**
	 * Outlined, filled rectangle whose first child is the vertical name label.
	 */
	static public class PoolFigure extends RectangleFigure implements IElementFigure {
		/**
		 * Alpha from 0 to 255 used while painting, so the pool is drawn partly see-through.
		 */
		public static final int POOL_ALPHA = 175;
		private VerticalLabel nameLabel;

		public PoolFigure() {
			super();
			this.setFill(true);
			this.setFillXOR(false);
			this.setOutline(true);
			this.setOutlineXOR(false);
			this.setLineWidth(1);
			this.setLineStyle(Graphics.LINE_SOLID);

			// create the contents pane
			createContents();
		}

		/**
		 * Create the pool name label
		 */
		private void createContents() {
			nameLabel = new VerticalLabel();
			this.add(nameLabel);
		}
		
		public WrapLabel getNameLabel() {
			return nameLabel;
		}

		/**
		 * With fewer than two children the inherited size is used. Otherwise child 0 must be the
		 * label and child 1 a ShapeCompartmentFigure. Width is the sum of their preferred widths,
		 * plus the spacing if the layout is a ToolbarLayout. Height is the larger preferred height
		 * plus 200. Example: compartment 300x100 and label 20x150 with no toolbar layout give
		 * 320x350.
		 */
		public Dimension getMinimumSize(int wHint, int hHint) {
			int labelOffset = 200;
			if (getChildren().size() < 2) {
				return super.getMinimumSize(wHint, hHint);
			}

			WrapLabel label = (WrapLabel) getChildren().get(0);
			ShapeCompartmentFigure compartment = (ShapeCompartmentFigure) getChildren().get(1);

			int width = compartment.getPreferredSize().width + label.getPreferredSize().width;
			int height = Math.max(compartment.getPreferredSize().height, label.getPreferredSize().height);
			if (this.getLayoutManager() instanceof ToolbarLayout) {
				width += ((ToolbarLayout) this.getLayoutManager()).getSpacing();
			}

			height = height + labelOffset;

			return new Dimension(width, height);
		}
		
		
		/**
		 * pushState/popState keep the background change from leaking into later drawing.
		 */
		protected void fillShape(Graphics graphics) {
			graphics.pushState();
			graphics.setBackgroundColor(getBackgroundColor());
			super.fillShape(graphics);
			graphics.popState();
		}
	
		public void paintFigure(Graphics graphics) {
			int oldAlpha = graphics.getAlpha();
			
			// The old alpha is restored afterwards so that figures painted later are not made
			// translucent.
			graphics.setAlpha(POOL_ALPHA);
			super.paintFigure(graphics);
			graphics.setAlpha(oldAlpha);			
		}

		/**
		 * Draws only the top and bottom edges, with no sides. The outer lines are in a lighter
		 * color and the inner lines in the foreground color, each inner line one device pixel (in
		 * logical units) inside. Lines are 4 wide when the absolute scale is above 0.1, otherwise
		 * 2.
		 */
		protected void outlineShape(Graphics graphics) {
			graphics.pushState();

			if ( 0.1 < graphics.getAbsoluteScale() ) {
				graphics.setLineWidth(4);
			} else {
				graphics.setLineWidth(2);
			}
			
			Color foreground = getForegroundColor();
			graphics.setForegroundColor(BAColorUtil.lighter(foreground));

			graphics.drawLine(getBounds().getTopLeft(), getBounds().getTopRight());
			graphics.drawLine(getBounds().getBottomLeft(), getBounds().getBottomRight());
			
			graphics.setForegroundColor(foreground);
			
			graphics.drawLine(
					getBounds().getTopLeft().x,
					getBounds().getTopLeft().y + HiMetricMapMode.INSTANCE.DPtoLP(1), 
					getBounds().getTopRight().x,
					getBounds().getTopRight().y + HiMetricMapMode.INSTANCE.DPtoLP(1));
			
			graphics.drawLine(
					getBounds().getBottomLeft().x,
					getBounds().getBottomLeft().y - HiMetricMapMode.INSTANCE.DPtoLP(1), 
					getBounds().getBottomRight().x,
					getBounds().getBottomRight().y - HiMetricMapMode.INSTANCE.DPtoLP(1));
			
			graphics.popState();
		}
	}

	/**
	 * The default width is the parent figure's width less two device pixels, so the parent edit
	 * part must be a GraphicalEditPart. The default height is POOL_HEIGHT converted to logical
	 * units.
	 */
	protected NodeFigure createNodePlate() {
		Rectangle parentBounds = ((GraphicalEditPart)getParent()).getFigure().getBounds();
		
		DefaultSizeNodeFigure result = new DefaultSizeNodeFigure(parentBounds.width - HiMetricMapMode.INSTANCE.DPtoLP(2), HiMetricMapMode.INSTANCE.DPtoLP(POOL_HEIGHT)){
			public Dimension getMinimumSize(int hint, int hint2) {
				Dimension result = super.getMinimumSize(hint, hint2);
				if(result.width < POOL_WIDTH || result.height < POOL_HEIGHT) {
					// Copies before raising the values so the Dimension returned by the superclass
					// is not changed in place.
					result = result.getCopy();
					result.width = Math.max(result.width, POOL_WIDTH);
					result.height = Math.max(result.height, POOL_HEIGHT);
				}
				return result;
			}
		};
		return result;
	}

	/**
	 * The node shape itself serves as the content pane; a layout already set on it is kept.
	 */
	protected IFigure setupContentPane(IFigure nodeShape) {
		//use the flow layout for the diagram compartment

		if (nodeShape.getLayoutManager() == null) {
			GravityConstrainedFlowLayout layout = new GravityConstrainedFlowLayout();
			layout.setGravity(GravityDirectionType.WEST);
			layout.setSpacing(HiMetricMapMode.INSTANCE.DPtoLP(5));
			nodeShape.setLayoutManager(layout);
		}
		return nodeShape;
	}

	public EditPolicy getPrimaryDragEditPolicy() {
		// Returns a new policy instance on each call.
		return new CompartmentContainerResizableEditPolicy();		
	}
	
	/**
	 *  Direct edit only applies when the request lands on the name label
	 */
	protected void performDirectEditRequest(Request request) {
		if( request instanceof DirectEditRequest ) { 
 			Point location = ((DirectEditRequest)request).getLocation();
			if( location != null ) {
				// translateToRelative changes the request's Point in place before the hit test.
				getFigure().translateToRelative(location);
				IFigure underMouse = getFigure().findFigureAt(location);
				if( underMouse instanceof VerticalLabel ) {
					super.performDirectEditRequest(request);
				}							
			} else {
				// A direct edit request without a location is passed on with no hit test.
				super.performDirectEditRequest(request);
			}
		} else if( RequestConstants.REQ_DIRECT_EDIT == request.getType() ) {
			// A request of the direct-edit type that is not a DirectEditRequest is passed on
			// unchecked.
			super.performDirectEditRequest(request);
		}
	}

	/**
	 * Returns null unless a SelectionRequest has a location that hits the vertical label; unlike
	 * direct edit, a missing location yields no command.
	 */
	public Command getOpenCommand( Request request ) {
		if( request instanceof SelectionRequest ) { 
			SelectionRequest openRequest = (SelectionRequest)request;
			Point location = openRequest.getLocation();		
			if( location != null )
			{
				getFigure().translateToRelative(location);
				IFigure underMouse = getFigure().findFigureAt(location);
				if( underMouse instanceof VerticalLabel )
				{
					return super.getOpenCommand(request);					
				}							
			}
		}
		   
		return null;
	}
}
