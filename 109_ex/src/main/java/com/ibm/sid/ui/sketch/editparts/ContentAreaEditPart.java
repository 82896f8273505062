/*
 * A framed area of a sketch that places its widgets at fixed positions inside a border.
 */
package com.ibm.sid.ui.sketch.editparts;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.emf.ecore.EObject;

/**
 * A framed area of a sketch whose widgets are placed inside its margins.
 */
public class ContentAreaEditPart extends WidgetEditPart {

	public ContentAreaEditPart(EObject model) {
		super(model);
	}

	/**
	 * XYLayout places children from the client area, inside the 1 pixel line and the 4 pixel
	 * margin, so a widget at (0, 0) is drawn 5 pixels in from each edge.
	 */
	protected IFigure createFigure() {
		Figure figure = new Figure();
		figure.setLayoutManager(new XYLayout());
		figure.setBorder(new CompoundBorder(new LineBorder(ColorConstants.lightGray, 1), new MarginBorder(4)));
		return figure;
	}
}
