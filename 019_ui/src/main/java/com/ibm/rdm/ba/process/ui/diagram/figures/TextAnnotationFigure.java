/*
 * Draws a text annotation as a left-hand bracket over a filled rounded background, and attaches
 * connections at the midpoint of its left edge. The constructor starts with a spaced toolbar
 * layout and a margin taken from the given insets, and registers an AssociationAnchor in the
 * figure's anchor map. On the first layout pass whose first child is a WrapLabel, layout runs the
 * toolbar layout once and then swaps in a BorderLayout that centres that label; later passes use
 * the BorderLayout directly. The anchor lookups hand out the registered association anchor for any
 * non-null point.
 */
package com.ibm.rdm.ba.process.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.figures.ConstrainedToolbarLayout;
import com.ibm.rdm.ba.infra.ui.figures.DefaultSizeNodeFigure;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.ui.diagram.figures.IElementFigure;
import com.ibm.rdm.ba.ui.diagram.util.BAColorUtil;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public abstract class TextAnnotationFigure extends DefaultSizeNodeFigure implements IElementFigure {

	/**
	 * Key under which the association anchor is stored in the connection anchor map and then
	 * looked up for every non-null point.
	 */
	private static final String ASSOCIATION_ANCHOR_ID = "AssociationAnchor"; //$NON-NLS-1$
	
	public TextAnnotationFigure(Dimension defaultSize, Insets inset) {
		super(defaultSize);
		
		ConstrainedToolbarLayout constrainedToolbarLayout = new ConstrainedToolbarLayout();
		constrainedToolbarLayout.setSpacing(5);
		constrainedToolbarLayout.setMinorAlignment(1);
		setLayoutManager(constrainedToolbarLayout);

		setBorder(new MarginBorder(inset.top, inset.left, inset.bottom, inset.right));
		
		AssociationAnchor anchor = new TextAnnotationFigure.AssociationAnchor(this);
		getConnectionAnchors().put(ASSOCIATION_ANCHOR_ID, anchor);
	}

	
	public class AssociationAnchor extends AbstractConnectionAnchor {

		/**
		 * Creates a new AssociationAnchor with the given owner.
		 * 
		 * @param owner
		 *            the Figure to which this anchor is attached
		 */
		public AssociationAnchor(IFigure owner) {
			super(owner);
		}

		public void ancestorMoved(IFigure figure) {
			// Moves of a ScalableFigure ancestor are ignored.
			if (figure instanceof ScalableFigure) {
				return;
			}
			super.ancestorMoved(figure);
		}

		/**
		 * The reference point is ignored: the result is the middle of the owner's left edge,
		 * translated to absolute coordinates. For bounds at (10, 20) sized 80 by 40, the point is
		 * (10, 40) before translation.
		 */
		public Point getLocation(Point reference) {
			Rectangle r = getOwner().getBounds();
			Point p = new PrecisionPoint(r.x, r.y + r.height / 2);
			getOwner().translateToAbsolute(p);
			return p;
		}

		public Point getReferencePoint() {
			return getLocation(null);
		}

	}


	@Override
	protected void layout() {
		
		// Once the BorderLayout is installed this block is skipped, so the swap happens only once;
		// until then the figure must have at least one child.
		if(!(getLayoutManager() instanceof BorderLayout)) {
			if(getChildren().get(0) instanceof WrapLabel) {
				// Lays out the children with the toolbar layout before the manager is replaced.
				super.layout();
				WrapLabel nameLabel = (WrapLabel) getChildren().get(0);
				nameLabel.setBorder(new MarginBorder(HiMetricMapMode.INSTANCE.DPtoLP(5)));
				setLayoutManager(new BorderLayout());
				getLayoutManager().setConstraint(nameLabel, BorderLayout.CENTER);
			}
		}
		
		super.layout();
	}

	
	protected void paintFigure(Graphics graphics) {
		Color backgroundColor = getLocalBackgroundColor();
		Color forgroundColor = getLocalForegroundColor();
		
		graphics.pushState();
		
		Rectangle boundsCopy = getBounds().getCopy();
		// Shrinking the height by one keeps the bottom-left corner, which the vertical lines end
		// at, inside the bounds.
		boundsCopy.height--;
		
		boundsCopy.width = Math.min(boundsCopy.width, HiMetricMapMode.INSTANCE.DPtoLP(30));
		
		// Thicker strokes are used at larger zoom: an absolute scale of 0.2 gives width 4, 0.08
		// gives 2, and 0.03 gives 1.
		if (0.1 < graphics.getAbsoluteScale()){
			graphics.setLineWidth(4);
		} else if (0.05 < graphics.getAbsoluteScale()){
			graphics.setLineWidth(2);
		} else 
			graphics.setLineWidth(1);
		
		int CORNER_SIZE = HiMetricMapMode.INSTANCE.DPtoLP(6);
		int ONE_PIXEL = HiMetricMapMode.INSTANCE.DPtoLP(1);
		
		// The bracket is drawn in three passes, each a vertical line plus two 90-degree arcs
		// starting at 90 (top-left) and 180 (bottom-left). The first pass is inset by one map-mode
		// pixel, the second is inset by two in a darker shade, and the third sits on the edge
		// itself. The colour comes from getForegroundColor whenever a local foreground is set or
		// the figure is opaque.
		if (forgroundColor != null || isOpaque()) {
			forgroundColor = getForegroundColor();
			//draw the outer line

			graphics.setForegroundColor(forgroundColor);
			graphics.drawLine(boundsCopy.getTopLeft().getCopy().translate(ONE_PIXEL, CORNER_SIZE), boundsCopy.getBottomLeft().getCopy().translate(ONE_PIXEL, -CORNER_SIZE));
			graphics.drawArc(getBounds().getTopLeft().x+ONE_PIXEL, getBounds().getTopLeft().y+ONE_PIXEL, (2*CORNER_SIZE)-2*ONE_PIXEL, 2*CORNER_SIZE-2*ONE_PIXEL, 90, 90);
			graphics.drawArc(getBounds().getBottomLeft().x + ONE_PIXEL , getBounds().getBottomLeft().y-2*CORNER_SIZE+ONE_PIXEL, 2*CORNER_SIZE-2*ONE_PIXEL, 2*CORNER_SIZE-2*ONE_PIXEL, 180, 90);
			
			graphics.setForegroundColor(BAColorUtil.darker(forgroundColor));
			graphics.drawLine(boundsCopy.getTopLeft().getCopy().translate(ONE_PIXEL*2, CORNER_SIZE), boundsCopy.getBottomLeft().getCopy().translate(ONE_PIXEL*2, -CORNER_SIZE));
			graphics.drawArc(getBounds().getTopLeft().x+ONE_PIXEL*2, getBounds().getTopLeft().y+ONE_PIXEL*2, (2*CORNER_SIZE)-ONE_PIXEL*2, 2*CORNER_SIZE-ONE_PIXEL*2, 90, 90);
			graphics.drawArc(getBounds().getBottomLeft().x + ONE_PIXEL*2 , getBounds().getBottomLeft().y-2*CORNER_SIZE, 2*CORNER_SIZE-ONE_PIXEL*2, 2*CORNER_SIZE-ONE_PIXEL*2, 180, 90);
			
			graphics.setForegroundColor(forgroundColor);
			graphics.drawLine(boundsCopy.getTopLeft().getCopy().translate(0, CORNER_SIZE), boundsCopy.getBottomLeft().getCopy().translate(0, -CORNER_SIZE));
			graphics.drawArc(getBounds().getTopLeft().x, getBounds().getTopLeft().y, 2*CORNER_SIZE, 2*CORNER_SIZE, 90, 90);
			graphics.drawArc(getBounds().getBottomLeft().x, getBounds().getBottomLeft().y-2*CORNER_SIZE, 2*CORNER_SIZE, 2*CORNER_SIZE, 180, 90);
			
		}

		// The background is sized from the parent's bounds, not this figure's. The first rounded
		// rectangle is moved by (4, 1) and shrunk by (10, 2) in device units; the second is moved
		// a further (15, 4) and shrunk a further (10, 8).
		if (backgroundColor != null || isOpaque()) {
			backgroundColor = getBackgroundColor();
			graphics.setBackgroundColor(backgroundColor);
			
			Rectangle r = getParent().getBounds().getCopy();
			r.translate(HiMetricMapMode.INSTANCE.DPtoLP(4), HiMetricMapMode.INSTANCE.DPtoLP(1)).resize(-HiMetricMapMode.INSTANCE.DPtoLP(10), -HiMetricMapMode.INSTANCE.DPtoLP(2));
			graphics.fillRoundRectangle(r, HiMetricMapMode.INSTANCE.DPtoLP(10), HiMetricMapMode.INSTANCE.DPtoLP(10));
			r.translate(HiMetricMapMode.INSTANCE.DPtoLP(15), HiMetricMapMode.INSTANCE.DPtoLP(4)).resize(-HiMetricMapMode.INSTANCE.DPtoLP(10), -HiMetricMapMode.INSTANCE.DPtoLP(8));
			graphics.fillRoundRectangle(r, HiMetricMapMode.INSTANCE.DPtoLP(15), HiMetricMapMode.INSTANCE.DPtoLP(15));
		}
		
		graphics.popState();
	}
	
	
	
	@Override
	public ConnectionAnchor getSourceConnectionAnchorAt(Point p) {
		// A null point goes to the lookup by the empty id; any other point gets the association
		// anchor, so connections meet the midpoint of the left edge.
		if (p == null)
			return getConnectionAnchor(""); //$NON-NLS-1$
		else
			return getConnectionAnchors().get(ASSOCIATION_ANCHOR_ID);
	}
	
	
	@Override
	public ConnectionAnchor getTargetConnectionAnchorAt(Point p) {
		// Mirrors the source lookup so that both ends of a connection attach the same way.
		if (p == null)
			return getConnectionAnchor(""); //$NON-NLS-1$
		else
			return getConnectionAnchors().get(ASSOCIATION_ANCHOR_ID);
	}


}
