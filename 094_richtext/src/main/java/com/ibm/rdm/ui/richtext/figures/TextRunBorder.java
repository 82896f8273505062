/*
 * Reserves a 14-pixel left margin in the flow and paints a small arrow icon into it; only the left
 * side draws anything, and other sides are ignored.
 */
package com.ibm.rdm.ui.richtext.figures;

import com.ibm.rdm.draw2d.text.AbstractFlowBorder;
import com.ibm.rdm.draw2d.text.FlowBox;
import com.ibm.rdm.draw2d.text.FlowFigure;
import com.ibm.rdm.ui.richtext.actions.RichTextActionIds;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public class TextRunBorder extends AbstractFlowBorder {
	/**
	 * Loaded once for the class from the bundled icon and shared by every instance.
	 */
	private static final Image IMAGE= ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/text_arrow.png").createImage();

	public int getLeftMargin() {
		return 14;
	}

	public void paint(FlowFigure figure, Graphics g, Rectangle where,
			int which, FlowBox box) {
		
			switch (which) {
			case SWT.LEFT:
				// Placed one pixel in from the left edge with its top 12 pixels above the box's
				// descent line; e.g. bottom 40 with descent 4 puts the icon at y 24.
				g.drawImage(IMAGE, where.x + 1, where.bottom() - box.getDescent()-12);
				
			}
		
		}
	}
