package com.ibm.sid.ui.sketch.editparts;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.emf.ecore.EObject;

/**
 * A cell of a sketched table row or header: its text in a grid box.
 */
public class CellEditPart extends WidgetEditPart {

	public CellEditPart(EObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		Label label = new Label();
		label.setLabelAlignment(PositionConstants.LEFT);
		// The grey one-pixel box draws the grid lines. The margin keeps the text 1 pixel off the
		// top and bottom and 3 pixels off the sides.
		label.setBorder(new CompoundBorder(new LineBorder(ColorConstants.lightGray, 1), new MarginBorder(1, 3, 1, 3)));
		return label;
	}
}
