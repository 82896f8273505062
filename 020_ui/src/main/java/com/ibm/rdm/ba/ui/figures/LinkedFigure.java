package com.ibm.rdm.ba.ui.figures;

import com.ibm.rdm.ui.figures.HyperlinkLabel;

import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.graphics.Color;

/**
 * A figure that can be used to show a hyperlink
 * for the 'As-Is/To-Be' overview section
 * 
 */
public class LinkedFigure extends Clickable {

	/**
	 * Default color for the link figure
	 */
	public static Color DEFAULT_LINK_COLOR = new Color(null, 0x31, 0x6A, 0xC5);
	
	/**
	 * Hyperlink label
	 */
	private HyperlinkLabel label;
	
	/**
	 * Constructor
	 * @param text title to be shown
	 */
	public LinkedFigure(String text) {
		label = new HyperlinkLabel(text);
		label.setOpaque(false);
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setForegroundColor(DEFAULT_LINK_COLOR);
		// The figure and its label are both transparent, so the link draws over whatever
		// background the parent paints.
		setOpaque(false);
		setContents(label);
		setCursor(Cursors.HAND);
		// The link takes no keyboard focus and is skipped in traversal; it responds to mouse
		// clicks only.
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		setRolloverEnabled(true);

		// Mouse motion is forwarded to the parent so that hover and drag handling there still
		// works while the pointer is over the link.
		addMouseMotionListener(new MouseMotionListener() {

			public void mouseEntered(MouseEvent me) {
				getParent().handleMouseEntered(me);
			}

			public void mouseExited(MouseEvent me) {
				getParent().handleMouseExited(me);
			}

			public void mouseDragged(MouseEvent me) {
				getParent().handleMouseDragged(me);
			}

			public void mouseHover(MouseEvent me) {
				getParent().handleMouseHover(me);
			}

			public void mouseMoved(MouseEvent me) {
				getParent().handleMouseMoved(me);
			}

		});
	}
	
	/**
	 * Set the text for a hyperlink
	 * @param text
	 */
	public void setText(String text) {
		label.setText(text);
	}

}
