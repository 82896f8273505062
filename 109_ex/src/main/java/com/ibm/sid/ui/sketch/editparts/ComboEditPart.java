package com.ibm.sid.ui.sketch.editparts;

import com.ibm.sid.ui.sketch.figures.ThemedCombo;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;

/**
 * A sketched drop-down list, shown open with its items in the popup.
 */
public class ComboEditPart extends WidgetEditPart {

	public ComboEditPart(EObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		return new ThemedCombo();
	}

	/**
	 * Item figures go into the popup rather than the combo's own figure, so the list is shown
	 * open.
	 */
	public IFigure getContentPane() {
		return ((ThemedCombo) getFigure()).getPopup();
	}

	protected void setFigureText(String text) {
		((ThemedCombo) getFigure()).setText(text);
	}
}
