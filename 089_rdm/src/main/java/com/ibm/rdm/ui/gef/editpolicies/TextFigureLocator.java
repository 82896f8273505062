/*
 * Positions a Text cell editor at the absolute location of a TextFigure's text bounds, shifted by
 * the widget's trim so its content lines up with the label, and gives it its preferred height.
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
	
	public void relocate(CellEditor celleditor) {
		Point pt = label.getTextBounds()
				.getLocation();
		label.translateToAbsolute(pt);
		Text text = (Text) celleditor.getControl();
		org.eclipse.swt.graphics.Point size = text.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle trim = text.computeTrim(0, 0, 0, 0);
		// Width is the preferred width plus 2 with a floor of 10: preferred 40 gives 42, preferred
		// 5 gives 10, and an empty text always gets 10.
		int width = Math.max(size.x + 2, MINIMUM_WIDTH);
		if (text.getText().length() == 0)
			width = MINIMUM_WIDTH;
		text.setBounds(pt.x + trim.x, pt.y + trim.y, width, size.y);
	}
	
}
