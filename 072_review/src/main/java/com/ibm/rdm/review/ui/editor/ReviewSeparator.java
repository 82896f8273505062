/*
 * Canvas that paints a line in the given color across its full width, filling its grid row
 * horizontally with a height hint of verticalPixels.
 */
package com.ibm.rdm.review.ui.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class ReviewSeparator extends Canvas{
	
	public ReviewSeparator(Composite parent, final Color color, final int verticalPixels){		
		super(parent, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, -1, true, false);
		gd.heightHint = verticalPixels;
		setLayoutData(gd);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				Point size = getSize();
				e.gc.setForeground(color);
				// Runs from the top-left corner to the right edge at y = verticalPixels; the color
				// is only used here and is never disposed.
				e.gc.drawLine(0, 0, size.x, verticalPixels);
			}
		});		
	}
}
