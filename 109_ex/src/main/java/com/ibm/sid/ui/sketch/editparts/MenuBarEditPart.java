/*
 * A sketched menu bar that lays out its menus in a row on the menu background color.
 */
package com.ibm.sid.ui.sketch.editparts;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.ecore.EObject;

/**
 * A sketched menu bar: its menus side by side.
 */
public class MenuBarEditPart extends WidgetEditPart {

	public MenuBarEditPart(EObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		Figure figure = new Figure();
		// true makes the layout horizontal, so the menus appear side by side.
		figure.setLayoutManager(new ToolbarLayout(true));
		// Without opaque, the figure would not fill its background with the menu color.
		figure.setOpaque(true);
		figure.setBackgroundColor(ColorConstants.menuBackground);
		return figure;
	}
}
