package com.ibm.sid.ui.sketch.editparts;

import com.ibm.sid.ui.sketch.figures.ThemedMenu;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;

/**
 * A sketched menu, shown open with its items in the popup.
 */
public class MenuEditPart extends WidgetEditPart {

	public MenuEditPart(EObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		return new ThemedMenu();
	}

	/**
	 * Item figures go into the popup rather than the menu's own figure, so the menu is shown open.
	 */
	public IFigure getContentPane() {
		return ((ThemedMenu) getFigure()).getPopup();
	}

	protected void setFigureText(String text) {
		((ThemedMenu) getFigure()).setText(text);
	}
}
