/*
 * Places a cell editor's text control over an EMFTextBoxFlow, using the viewer's absolute
 * coordinates.
 */
package com.ibm.rdm.ba.ui.util;

import com.ibm.rdm.ba.ui.figures.EMFTextBoxFlow;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Text;

public class EMFTextBoxLocator implements CellEditorLocator {
	
	private EMFTextBoxFlow textFigure;
	
	public EMFTextBoxLocator(EMFTextBoxFlow figure){
		this.textFigure = figure;
	}

	public void relocate(CellEditor celleditor) {
		Rectangle bounds = textFigure.getBounds().getCopy();
		textFigure.translateToAbsolute(bounds);
		Text text = (Text)celleditor.getControl();
		// Cropping by the insets keeps the control inside the 2-pixel margin border. The height is
		// at least one text line, so the text still fits when the figure is shorter.
		bounds.crop(textFigure.getInsets());
		text.setBounds(bounds.x, bounds.y, bounds.width, Math.max(bounds.height, text.getLineHeight()));
	}

}
