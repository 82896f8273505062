/*
 * Renders a message string as a gray, centered, non-selectable label; the string is stored as the
 * model and read back when the figure is created.
 */
package com.ibm.rdm.ba.glossary.ui.ga.editparts;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class NoResultsEditPart extends AbstractGraphicalEditPart {

	/**
	 * The label sits in the CENTER slot of a BorderLayout, so it fills the figure and its centered
	 * alignment puts the text in the middle.
	 */
	private static class TextFigure extends Figure {
		public TextFigure(String msg) {
			setLayoutManager( new BorderLayout() );
			Label lbl = new Label(msg);
			lbl.setForegroundColor(ColorConstants.gray);
			lbl.setTextAlignment(PositionConstants.CENTER);
			add(lbl, BorderLayout.CENTER);
		}
	}

	public NoResultsEditPart(String msg) {
		setModel(msg);
	}

	@Override
	protected IFigure createFigure() {
		return new TextFigure((String) getModel());
	}

	@Override
	protected void createEditPolicies() {
	}

	@Override
	public boolean isSelectable() {
		return false;
	}
}
