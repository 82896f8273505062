/*
 * Background palette whose seven entries take their RGB values from the current display's system
 * colors, so they follow the active theme.
 */
package com.ibm.rdm.ui.gef.actions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ThemeColorPalette extends ColorPalette {
	
	protected ThemeColorPalette() {
		super("System Colors","Background Colors based on current Theme","ibm.rdm.style.background");
		int [] colorIds = new int[] {
			SWT.COLOR_WHITE,
			SWT.COLOR_WIDGET_BACKGROUND,
			SWT.COLOR_WIDGET_NORMAL_SHADOW,
			SWT.COLOR_WIDGET_DARK_SHADOW,
			SWT.COLOR_BLACK,
			SWT.COLOR_LIST_SELECTION,
			SWT.COLOR_INFO_BACKGROUND,
	    };

		String [] colorNames = new String[] {
				"White",
				"Background",
				"Shadow",
				"Dark Shadow",
				"Black",
				"Selection",
				"Info"
		};
		// colorIds and colorNames are parallel by index. Display.getCurrent is null off the UI
		// thread, so this palette must be built there.
		for(int i = 0;i<colorIds.length;i++) {
			
			RGB rgb = Display.getCurrent().getSystemColor(colorIds[i]).getRGB();
			getEntries().add(new ColorEntry(rgb.red, rgb.green, rgb.blue, colorNames[i]));
		}
	}
	
}
