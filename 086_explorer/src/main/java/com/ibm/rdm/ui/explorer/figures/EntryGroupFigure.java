/*
 * Builds a vertical group block headed by a mid-grey caption holding the group's display value.
 * Entries added later stack below the caption, two pixels apart, each stretched to the full width.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.repository.client.query.EntryGroup;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ToolbarLayout;

public class EntryGroupFigure extends Figure {

	private Label label;

	public EntryGroupFigure(EntryGroup group) {
		ToolbarLayout toolbar = new ToolbarLayout();
		toolbar.setStretchMinorAxis(true);
		toolbar.setMinorAlignment(ToolbarLayout.ALIGN_TOPLEFT);
		toolbar.setSpacing(2);
		setLayoutManager(toolbar);
		// Ten pixels above keep this group apart from the one before it, and two pixels below add
		// a little room.
		setBorder(new MarginBorder(10, 0, 2, 0));
		label = new Label();
		// Mixing white and black at a weight of 0.5 gives a mid grey.
		label.setForegroundColor(FigureUtilities.mixColors(ColorConstants.white, ColorConstants.black, .5));
		label.setText(group.getDisplayValue());
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setBorder(new MarginBorder(0, 9, 0, 0));
		// Index 0 puts the caption above any children added so far.
		add(label, 0);
	}

	/**
	 * Moves the caption back to the first child position, for use after other children have been
	 * inserted ahead of it.
	 */
	public void updateLabelLocation() {
		remove(label);
		add(label, 0);
	}

	public Label getLabel() {
		return label;
	}
}
