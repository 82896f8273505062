/*
 * Reuses the entry row layout as a column header, drawn in mid grey. Each cell text that the base
 * figure would read from an entry is replaced by a fixed localized heading.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.MarginBorder;

public class EntryHeaderFigure extends EntryFigure {

	public EntryHeaderFigure(Entry entry) {
		super(entry);
		setBorder(new MarginBorder(2, 18, 1, 2));
		setForegroundColor(FigureUtilities.mixColors(ColorConstants.white, ColorConstants.black, .5));
	}

	/**
	 * The entry argument is ignored, so the header shows the same text whichever entry it is built
	 * from.
	 */
	@Override
	protected String getName(Entry entry) {
		return ExplorerMessages.EntryHeaderFigure_0;
	}

	@Override
	protected String getModifiedby(Entry entry) {
		return ExplorerMessages.EntryHeaderFigure_1;
	}

	@Override
	protected String getModifiedDate(Entry entry) {
		return ExplorerMessages.EntryHeaderFigure_2;
	}
}
