package com.ibm.rdm.ui.forms.figures;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MarginBorder;

/**
 * <p>The base class for property value figures.  It contains
 * a uniform inset to give the figures some padding.</p>
 *
 */
public class ValueFigure extends Figure {

	protected ValueFigure() {
		// Top 1, left 4, bottom 1, right 6 pixels of padding.
		setBorder(new MarginBorder(1,4,1,6));
	}
}
