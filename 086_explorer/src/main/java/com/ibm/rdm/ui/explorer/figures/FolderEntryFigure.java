/*
 * A clickable folder link with a blue hyperlink label, a hand cursor and rollover tracking.
 * setImage can place a fixed-size icon in front of the text.
 */
package com.ibm.rdm.ui.explorer.figures;

import com.ibm.rdm.repository.client.query.Entry;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Image;

public class FolderEntryFigure extends Clickable {

	static final Border MARGIN = new MarginBorder(2, 2, 1, 2);

	HyperlinkLabel name;
	ImageFigure icon;

	public FolderEntryFigure(Entry entry) {
		setBorder(MARGIN);
		setCursor(Cursors.HAND);
		FlowLayout figLayout = new FlowLayout();
		figLayout.setStretchMinorAxis(true);
		setLayoutManager(figLayout);
		// The label shows the short name plus "(...)" until updateName replaces the text.
		name = new HyperlinkLabel(entry.getShortName() + "(...)"); //$NON-NLS-1$
		name.setForegroundColor(ColorConstants.blue);
		add(name);
		// Clicking does not take keyboard focus, and tabbing skips this figure. Rollover must stay
		// on so the HyperlinkLabel child can see mouse-over and underline itself.
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		setRolloverEnabled(true);
	}

	public void updateName(String name) {
		this.name.setText(name);
	}

	/**
	 * Each call adds a new ImageFigure at index 0, in front of the name, and does not remove an
	 * earlier one. The preferred size is fixed at 16x16 whatever the image's own size.
	 */
	public void setImage(Image folderImage) {
		icon = new ImageFigure(folderImage) {
			public Dimension getPreferredSize(int wHint, int hHint) {
				return new Dimension(16, 16);
			}
		};
		add(icon, 0);
	}
}
