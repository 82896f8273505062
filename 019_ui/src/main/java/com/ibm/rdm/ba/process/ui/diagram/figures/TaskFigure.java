/*
 * Draws a task as a rounded rectangle whose only child is a wrapping name label, centred by a
 * BorderLayout inside a uniform margin. Painting overrides both the fill and the outline so that
 * both use the same rectangle. That rectangle is inset from the bounds by a fixed fractional
 * amount on every side, and its corners use the corner dimension set in the constructor.
 */
package com.ibm.rdm.ba.process.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.ui.diagram.figures.BAWrapLabel;
import com.ibm.rdm.ba.ui.diagram.figures.IElementFigure;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PrecisionDimension;
import org.eclipse.draw2d.geometry.PrecisionRectangle;

public class TaskFigure extends RoundedRectangle implements IElementFigure {

	/**
	 * Inset applied to every side before filling and outlining; it is computed once from the map
	 * mode's scale when the class loads.
	 */
	private static double scale = 1.5 / HiMetricMapMode.INSTANCE.getScale();

	private BorderLayout layout;
	
	private WrapLabel nameLabel;
	
	public TaskFigure()
	{
		setCornerDimensions(new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(25), HiMetricMapMode.INSTANCE.DPtoLP(25)));
		setFill(true);
		setFillXOR(false);
		setOutline(true);
		setOutlineXOR(false);

		setLineWidth(1);
		setLineStyle(Graphics.LINE_SOLID);
		
		createContents();
	}

	private void createContents()
	{
		final int innerWidth = HiMetricMapMode.INSTANCE.DPtoLP(15);

		// Name label
		{
			nameLabel = new BAWrapLabel();
			nameLabel.setText(""); //$NON-NLS-1$
			
			setBorder(new MarginBorder(innerWidth, innerWidth, innerWidth, innerWidth));
			
			add(nameLabel);
		}
		
		layout = new BorderLayout();
		
		layout.setConstraint(nameLabel, BorderLayout.CENTER);

		setLayoutManager(layout);
	}

	public WrapLabel getNameLabel() {
		return nameLabel;
	}

	@Override
	protected void outlineShape(Graphics graphics) {
		graphics.pushState();
		// The wider stroke is set only inside the pushed state, so popState restores the line
		// width set in the constructor.
		graphics.setLineWidth(3);

		PrecisionRectangle f = new PrecisionRectangle(getBounds().getCopy());
		PrecisionDimension d = new PrecisionDimension(this.corner.getCopy());

		shrink(f, scale);
		graphics.drawRoundRectangle(f, d.width, d.height);
		
		graphics.popState();
	}

	@Override
	protected void fillShape(Graphics graphics) {
		PrecisionRectangle f = new PrecisionRectangle(getBounds().getCopy());
		PrecisionDimension d = new PrecisionDimension(this.corner.getCopy());

		// This uses the same inset as outlineShape, so the outline runs along the edge of the
		// filled shape.
		shrink(f, scale);

		graphics.fillRoundRectangle(f, d.width, d.height);
	}

	/**
	 * Shrinks the rectangle by the given precise amount on each side.
	 */
	private static void shrink(PrecisionRectangle r, double amount) {
		// For example, bounds at (0, 0) sized 100 by 50 with an amount of 1.5 become (1.5, 1.5)
		// sized 97 by 47; updateInts then refreshes the integer fields from these precise values.
		r.preciseX += amount;
		r.preciseY += amount;
		r.preciseWidth -= amount * 2;
		r.preciseHeight -= amount * 2;
		r.updateInts();
	}
}
