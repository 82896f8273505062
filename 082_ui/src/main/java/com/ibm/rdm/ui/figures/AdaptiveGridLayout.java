/*
 * Sets the column count of a draw2d grid from the width of an SWT control and the expected width
 * of each child figure. It recomputes the count on every resize of the control and then
 * revalidates the figure so the grid lays out again.
 */
package com.ibm.rdm.ui.figures;

import java.util.List;

import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Control;

public class AdaptiveGridLayout extends GridLayout implements ControlListener
{
	private static final int HORIZONTAL_SPACING = 6;
	private Control control;
	private final int childWidth;
	private IFigure figure;

	public AdaptiveGridLayout(IFigure figure, Control control, int childWidth)
	{
		this.figure = figure;
		this.control = control;
		this.childWidth = childWidth;
		this.horizontalSpacing = HORIZONTAL_SPACING;
		this.updateNumColumns();
		control.addControlListener(this);
	}

	public void invalidate()
	{
		super.invalidate();
	}

	public void controlMoved(ControlEvent e)
	{
	}

	public void controlResized(ControlEvent e)
	{
		this.updateNumColumns();
		figure.revalidate();
	}

	private void updateNumColumns()
	{
		int widthAdjustment = 0;
		List children = this.figure.getChildren();
		if (!children.isEmpty())
		{
			// find out how much the first child is wider than the expected child width and compensate for it.
			widthAdjustment = (((IFigure)children.get(0)).getBounds().width - this.childWidth) * 4;
		}
		// With a 500-pixel control, childWidth 100 and a first child exactly 100 wide, this gives
		// (500 - 50 + 6 - 0) / (100 + 6) = 456 / 106, and integer division makes that 4 columns; a
		// first child 5 pixels wider subtracts 20 more, giving 436 / 106, which is still 4.
		this.numColumns = (this.control.getSize().x - (this.childWidth / 2) + HORIZONTAL_SPACING - widthAdjustment)
			/ (this.childWidth + (HORIZONTAL_SPACING * 4) / 4);
	}
}
