/*
 * A clickable draw2d figure that shows a left-aligned hyperlink label in link colour, with a hand
 * cursor and rollover, and never takes keyboard focus. Every mouse-motion event it receives is
 * passed to its parent figure, so the parent reacts to entering, moving, dragging and hovering as
 * if the pointer were over the parent itself.
 */
package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.ui.figures.HyperlinkLabel;

import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class AddAttributeFigure extends Clickable {

	private HyperlinkLabel label;
	
	/**
	 * Applied to the label's text in the constructor.
	 */
	public static Color DEFAULT_LINK_COLOR = new Color(null, 49, 106, 197);

	public AddAttributeFigure(String name, Image image)
	{
		super();
		label = new HyperlinkLabel(name, image);
		label.setOpaque(false);
		label.setLabelAlignment(PositionConstants.LEFT);
		label.setForegroundColor(DEFAULT_LINK_COLOR);
		setOpaque(false);
		setContents(label);
		setCursor(Cursors.HAND);
		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		setRolloverEnabled(true);

		// Passes each motion event to the parent, so covering the parent with this link does not
		// hide the pointer from it.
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
}
