package com.ibm.rdm.ui.tag.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Text;

/**
 * Places a text cell editor at the absolute location of the figure, sized to its text and never
 * narrower than 12 pixels.
 */
public class TagFigureLocator implements CellEditorLocator
{
	 private static final int MINIMUM_WIDTH = 12;
	/** The figure to which the cell editor will be locked */
	private final Figure label;
	/**
	 * Creates a new TagFigureLocator.
	 * 
	 * @param figure
	 *            the figure where the cell editor will be displayed.
	 */
	public TagFigureLocator(Figure figure)
	{
		this.label = figure;
	}

	public void relocate(CellEditor celleditor)
	{
		Point pt = label.getBounds().getLocation();
		label.translateToAbsolute(pt);
		Text text = (Text)celleditor.getControl();
		org.eclipse.swt.graphics.Point size = text.computeSize(SWT.DEFAULT,
			SWT.DEFAULT);
		Rectangle trim = text.computeTrim(0, 0, 0, 0);
		// Adds 2 pixels to the computed text width. An empty editor always uses exactly the
		// minimum width.
		int width = Math.max(size.x + 2, MINIMUM_WIDTH);
		if(text.getText().length() == 0)
			width = MINIMUM_WIDTH;
		
		// The trim offsets only shift the position; the width and height are not enlarged by the
		// trim.
		text.setBounds(pt.x + trim.x, pt.y + trim.y, width, size.y);
 
		
	}

}
