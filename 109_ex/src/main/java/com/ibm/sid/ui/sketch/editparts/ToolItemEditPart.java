/*
 * Gives a tool bar item a label figure framed like a button. Its text, style and place come from
 * the inherited widget edit part.
 */
package com.ibm.sid.ui.sketch.editparts;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.emf.ecore.EObject;

/**
 * A button of a sketched tool bar.
 */
public class ToolItemEditPart extends WidgetEditPart {

	public ToolItemEditPart(EObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		Label label = new Label();
		// A 1-pixel dark line on the outside, then padding of 2 pixels above and below and 6 on
		// each side.
		label.setBorder(new CompoundBorder(new LineBorder(ColorConstants.buttonDarker, 1), new MarginBorder(2, 6, 2, 6)));
		return label;
	}
}
