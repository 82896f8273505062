/*
 * Places and sizes the SWT Text control of a direct-edit cell editor over a TextFigure's text
 * area, converting that area's location to absolute viewer coordinates so the typed text lines up
 * with the drawn text.
 */
package com.ibm.rdm.ui.gef.editpolicies;

import com.ibm.rdm.ui.gef.figures.TextFigure;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Text;

public class TextFigureLocator implements CellEditorLocator {
	private static final int MINIMUM_WIDTH = 10;
	
	private final TextFigure label;
	
	public TextFigureLocator(TextFigure figure) {
		this.label = figure;
	}

	public void relocate(CellEditor cellEditor) {
		Point pt = label.getTextBounds().getLocation();
		label.translateToAbsolute(pt);
		
		final Text text = (Text)cellEditor.getControl();
		final org.eclipse.swt.graphics.Point size = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);		
		
		final Rectangle trim = text.computeTrim(0, 0, 0, 0);

		// add an extra 2 pixels so the text fits into the SWT text field
		int newWidth = Math.max(size.x + 2, MINIMUM_WIDTH);
		
		// allow the text to go completely blank
		if (text.getText().length() == 0) {
			newWidth = MINIMUM_WIDTH;
		}
		
		// Adding trim.x and trim.y offsets the control by its own border, so its client area
		// begins at the translated point.
		text.setBounds(pt.x + trim.x, pt.y + trim.y, newWidth, size.y);
	}
}
