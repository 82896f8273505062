/*
 * Draws a hint string as the background image of an empty text field. The image is rebuilt on
 * creation, on each resize and on each text change, in the foreground colour blended halfway with
 * the background. When the field has text or no area, the background image is cleared. The image
 * and blended colour are owned here and freed on disposal.
 */
package com.ibm.rdm.ui.widget;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class CustomText extends Text {
	
	private final String hint;
	/**
	 * Blended hint colour, recreated on each redraw; the previous one is disposed first.
	 */
	private Color mixColor;
	
	public CustomText(Composite parent, int style, String hint) {
		super(parent, style);
		this.hint = hint;
		// At construction the size is usually zero, so this normally just clears the image until
		// the first resize.
		updateImage();
		addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
            	updateImage();
            }
        });
		addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateImage();
			}
		});
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (getBackgroundImage() != null) {
					getBackgroundImage().dispose();
					setBackgroundImage(null);
				}
				if (mixColor != null) {
					mixColor.dispose();
				}
			}
		});
	}

	void updateImage() {
    	Image backgroundImage = getBackgroundImage();
    	// The old image is disposed on every call, so a new one is built only when still needed.
    	if (backgroundImage != null) {
    		backgroundImage.dispose();
    		backgroundImage = null;
    	}
    	Point size = getSize();
    	// A zero width or height would make Image creation fail, so nothing is drawn then.
    	if (size.x > 0 && size.y > 0) {
        	if (getText().length() == 0) {
				backgroundImage = new Image(getDisplay(), size.x, size.y);
				GC gc = new GC(backgroundImage);
				gc.setFont(getFont());
				if (mixColor != null) {
					mixColor.dispose();
				}
				mixColor = FigureUtilities.mixColors(getForeground(), getBackground(), 0.5);
				gc.setForeground(mixColor);
				gc.setBackground(getBackground());
				gc.fillRectangle(0, 0, size.x, size.y);
				Rectangle trim = computeTrim(0, 0, 0, 0);
				int border = 0;
				if ((getStyle() & SWT.BORDER) != 0) {
					border = 2;
				}
				// Negating the trim offset moves the hint to where typed text starts; with a trim
				// x of -3 and SWT.BORDER, x = 3 - 2 = 1.
				gc.drawString(hint, -trim.x - border, -trim.y - border, true);
				gc.dispose();
        	}
    	}
		setBackgroundImage(backgroundImage);
	}
	
	/**
	 * SWT rejects subclasses of Text unless this check is overridden.
	 */
	protected void checkSubclass () {
		// no-op
	}

}
