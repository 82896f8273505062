package com.ibm.rdm.ba.process.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.editparts.DescriptionCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.figures.ShapeCompartmentFigure;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.ui.diagram.figures.IElementFigure;
import com.ibm.rdm.ba.ui.diagram.util.BAColorUtil;

import org.eclipse.draw2d.AbstractBackground;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

/**
 * Paints a lane as a translucent, filled rounded rectangle with a double outline, and sizes it
 * from its label and shape compartment children. The owning LaneEditPart is kept so the name label
 * can be fetched from its primary child. Whether the inherited flag bit with value 2 is set
 * decides between the full paint and a fainter feedback paint.
 */
public class LaneFigure extends RectangleFigure implements IElementFigure
{
	static final int LANE_ALPHA = 175;
	static final int LANE_FEEDBACK_ALPHA = 75;
	static final int LANE_FLAG_OPAQUE = new Integer(2).intValue();
	private final LaneEditPart parent;

	public LaneFigure(LaneEditPart parent)
	{
		setFill(true);
		setFillXOR(false);
		setOutline(true);
		setOutlineXOR(false);
		// Make the background of this lane opaque
		setOpaque(true);
		setLineWidth(1);
		setLineStyle(Graphics.LINE_SOLID);
		this.parent = parent;
	}

	public boolean isOpaque()
	{
		// Tests the bit with value 2 of the inherited flags field instead of using the superclass
		// test.
		if ((flags & LANE_FLAG_OPAQUE) != 0)
		{
			return true;
		}
		return false;
	}

	public WrapLabel getNameLabel()
	{
		return parent == null ? null : ((DescriptionCompartmentEditPart) parent.getPrimaryChildEditPart()).getLabel();
	}

	public Dimension getMinimumSize(int wHint, int hHint)
	{
		int labelOffset = HiMetricMapMode.INSTANCE.DPtoLP(10);
		// With fewer than two children the label and compartment cannot both be read, so the
		// default minimum size applies.
		if (getChildren().size() < 2)
		{
			return super.getMinimumSize(wHint, hHint);
		}

		WrapLabel label = (WrapLabel) getChildren().get(0);
		ShapeCompartmentFigure compartment = (ShapeCompartmentFigure) getChildren().get(1);
		// Label and compartment sit side by side: a 300x200 compartment, a 40x80 label and spacing
		// 5 give 345 wide and 200 plus the label offset high.
		int width = compartment.getPreferredSize().width + label.getPreferredSize().width;
		int height = Math.max(compartment.getPreferredSize().height, label.getPreferredSize().height);

		if (getLayoutManager() instanceof ToolbarLayout)
		{
			width += ((ToolbarLayout) getLayoutManager()).getSpacing();
		}

		height += labelOffset;

		return new Dimension(width, height);
	}

	public void paintFigure(Graphics graphics)
	{

		if (!isOpaque())
		{
			// Feedback paint draws the plain rectangle at alpha 75, with no rounded corners or
			// double outline.
			graphics.setAlpha(LANE_FEEDBACK_ALPHA);			
			super.paintFigure(graphics);
			return;
		}

		int oldAlpha = graphics.getAlpha();

		graphics.setAlpha(LANE_ALPHA);

		graphics.fillRoundRectangle(getBounds(), 200, 200);

		graphics.pushState();
		
		// Above an absolute scale of 0.1 the outline is 4 wide, otherwise 2.
		double zoom = graphics.getAbsoluteScale();
		
		if (0.1 < zoom) {
			graphics.setLineWidth(4);
		}
		else {
			graphics.setLineWidth(2);
		}
		
		Color foreground = getForegroundColor();
		graphics.setForegroundColor(BAColorUtil.lighter(foreground));
		graphics.drawRoundRectangle(getBounds(), 200, 200);
		graphics.setForegroundColor(foreground);
		// The inner outline is inset on every side by one device pixel in logical units, with the
		// corner radius reduced by the same amount, and uses the original color.
		Rectangle resized = getBounds().getCopy();
		int unit = HiMetricMapMode.INSTANCE.DPtoLP(1);
		resized.translate(unit, unit);
		resized.resize(2 * -unit, 2 * -unit);
		graphics.drawRoundRectangle(resized, 200 - unit, 200 - unit);
		graphics.popState();

		if (getBorder() instanceof AbstractBackground)
			((AbstractBackground) getBorder()).paintBackground(this, graphics,
					NO_INSETS);

		graphics.setAlpha(oldAlpha);
		
	}

}
