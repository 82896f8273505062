/*
 * An item of a sketched menu or drop-down list, shown as left-aligned text.
 */
package com.ibm.sid.ui.sketch.editparts;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.emf.ecore.EObject;

/**
 * An item of a sketched menu or drop-down list.
 */
public class MenuItemEditPart extends WidgetEditPart {

	public MenuItemEditPart(EObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		Label label = new Label();
		label.setLabelAlignment(PositionConstants.LEFT);
		// 8 pixels on the left and right and 2 on the top and bottom keep items apart inside the
		// popup.
		label.setBorder(new MarginBorder(2, 8, 2, 8));
		return label;
	}
}
