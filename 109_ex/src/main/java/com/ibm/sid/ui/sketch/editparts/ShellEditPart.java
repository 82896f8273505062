/*
 * A sketched window that shows the widget's text as its title and puts child widgets in its
 * contents.
 */
package com.ibm.sid.ui.sketch.editparts;

import com.ibm.sid.ui.sketch.figures.ThemedShell;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;

/**
 * A sketched window; its widgets are placed in the window's contents.
 */
public class ShellEditPart extends WidgetEditPart {

	public ShellEditPart(EObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		return new ThemedShell();
	}

	/**
	 * Children go into the window's contents, not onto the whole figure, so they do not cover the
	 * title.
	 */
	public IFigure getContentPane() {
		return ((ThemedShell) getFigure()).getContents();
	}

	/**
	 * The widget's text becomes the window title.
	 */
	protected void setFigureText(String text) {
		((ThemedShell) getFigure()).setTitle(text);
	}
}
