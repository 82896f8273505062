/*
 * Shows a plain text message as a part that cannot be selected. The model is the string, and the
 * figure draws it as a gray, left-aligned label docked at the top of a border layout.
 */
package com.ibm.rdm.ui.attributegrouplist.editparts;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class SearchMessageEditPart extends AbstractGraphicalEditPart {

	private static class TextFigure extends Figure {

		public TextFigure(String msg) {
			setLayoutManager(new BorderLayout());
			
			Label lbl = new Label(msg);
			lbl.setForegroundColor(ColorConstants.gray);
			lbl.setTextAlignment(PositionConstants.LEFT);
			
			add(lbl, BorderLayout.TOP);
		}
		
	}
	
	public SearchMessageEditPart(String msg) {
		setModel(msg);
	}
	
	@Override
	protected IFigure createFigure() {
		return new TextFigure((String)getModel());
	}

	@Override
	protected void createEditPolicies() {}

	/**
	 * Returning false keeps clicks on the message from selecting it.
	 */
	@Override
	public boolean isSelectable() {
		return false;
	}
}
