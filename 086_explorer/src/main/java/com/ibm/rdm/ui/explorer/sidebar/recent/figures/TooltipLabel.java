/*
 * Lays out one tooltip row as a gray "tag: " caption followed by its value. Both labels are
 * left-aligned in a horizontal flow with a 2-pixel left margin.
 */
package com.ibm.rdm.ui.explorer.sidebar.recent.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;

public class TooltipLabel extends Figure {

	public TooltipLabel(String tagName, String value) {
		this.setBorder(new MarginBorder(0, 2, 0, 0));
		FlowLayout layout = new FlowLayout();
		this.setLayoutManager(layout);
		// The separator is appended here, so callers pass the bare tag text.
		Label label = new Label(tagName + ": "); //$NON-NLS-1$
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setForegroundColor(ColorConstants.gray);
		this.add(label);
		label = new Label(value);
		label.setLabelAlignment(PositionConstants.LEFT);
		this.add(label);
	}
}
