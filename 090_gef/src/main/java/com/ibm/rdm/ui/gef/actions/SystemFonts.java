/*
 * Builds, once at class initialization, a sorted array of scalable font names from the current
 * display. Several names reported for one family are collapsed to one.
 */
package com.ibm.rdm.ui.gef.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class SystemFonts {

	public static final String[] FONT_NAMES;
	
	static {
		
		Set<String> fontnames = new HashSet<String>();
		// Display.getCurrent is null off the UI thread, so this class must first be touched on the
		// SWT thread.
		FontData[] fdata = Display.getCurrent().getFontList(null, true);
		for (int i = 0; i < fdata.length; i++) {
			fontnames.add(fdata[i].getName());
		}
		
		Set<String> fontnames2 = new HashSet<String>(fontnames);
		
		List<String> sorter = new ArrayList<String>(fontnames);
		Collections.sort(sorter);
		
		// drop the other names reported for a font family, keeping the first in sort order
		for (String fontname : sorter) {
			
			// Example: if querying "A" returns fonts named "A" and "B", then "B" is removed. When
			// the loop reaches "B", it skips it.
			if(fontnames2.contains(fontname)) {
			
				FontData [] fdatas = Display.getCurrent().getFontList(fontname, true);
				if(fdatas.length == 1)
					continue;
				for (FontData fontData : fdatas) {
					
					String name = fontData.getName();
					if(!fontname.equals(name)) {
						
						fontnames2.remove(name);
					}
				}
			}			
		}
		
		List<String> print_fonts = new ArrayList<String>(fontnames2);
		Collections.sort(print_fonts);
		
		FONT_NAMES = new String[print_fonts.size()];
		print_fonts.toArray(FONT_NAMES);
	}
}
