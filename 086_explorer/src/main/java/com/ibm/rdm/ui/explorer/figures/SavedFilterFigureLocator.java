package com.ibm.rdm.ui.explorer.figures;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Text;

/**
 * Places the text editor that renames a saved filter over the saved filter's figure, as wide as
 * its text and never narrower than 12 pixels.
 */
public class SavedFilterFigureLocator implements CellEditorLocator {

	private static final int MINIMUM_WIDTH = 12;

	private final IFigure figure;

	public SavedFilterFigureLocator(IFigure figure) {
		this.figure = figure;
	}

	public void relocate(CellEditor celleditor) {
		Point pt = figure.getBounds().getLocation();
		// This converts from figure coordinates to the coordinates of the viewer's control, where
		// the text widget is placed.
		figure.translateToAbsolute(pt);
		Text text = (Text) celleditor.getControl();
		org.eclipse.swt.graphics.Point size = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// The trim's x and y are the border offsets, so the text area, not the border, starts at
		// the figure's location.
		Rectangle trim = text.computeTrim(0, 0, 0, 0);
		// For example, a preferred width of 40 gives 42, and 5 gives 12.
		int width = text.getText().length() == 0 ? MINIMUM_WIDTH : Math.max(size.x + 2, MINIMUM_WIDTH);
		text.setBounds(pt.x + trim.x, pt.y + trim.y, width, size.y);
	}
}
