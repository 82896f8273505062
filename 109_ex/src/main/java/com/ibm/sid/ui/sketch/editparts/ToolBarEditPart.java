/*
 * Builds the figure for a sketched tool bar. The inherited widget edit part handles model
 * listening, bounds, text and children; only the figure differs here.
 */
package com.ibm.sid.ui.sketch.editparts;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.ecore.EObject;

/**
 * A sketched tool bar: its items side by side.
 */
public class ToolBarEditPart extends WidgetEditPart {

	public ToolBarEditPart(EObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		Figure figure = new Figure();
		// true makes the layout horizontal, so the items sit in one row with 2 pixels between each
		// pair.
		ToolbarLayout layout = new ToolbarLayout(true);
		layout.setSpacing(2);
		figure.setLayoutManager(layout);
		figure.setBorder(new MarginBorder(2));
		figure.setOpaque(true);
		figure.setBackgroundColor(ColorConstants.button);
		return figure;
	}
}
