/*
 * Shared images, fonts and colours, all created on the default display when the class loads. The
 * images are read from gif files that sit next to this class, resolved through its package.
 */
package com.ibm.rdm.ui.forms.figures;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class Resources {
	
	static final Image IMG_BOLD = new Image(Display.getDefault(), Resources.class.getResourceAsStream("bold.gif")); //$NON-NLS-1$
	
	static final Image IMG_ITALIC = new Image(Display.getDefault(), Resources.class.getResourceAsStream("italic.gif")); //$NON-NLS-1$
	
	static final Image IMG_UNDERLINE = new Image(Display.getDefault(), Resources.class.getResourceAsStream("underline.gif")); //$NON-NLS-1$
	
	/**
	 * H1 is one point larger than BOLD; PageBookFigure titles use H1 and section labels use BOLD.
	 */
	static final Font H1 = new Font(Display.getDefault(), "Tahoma", 9, SWT.BOLD); //$NON-NLS-1$

	static final Font BOLD = new Font(Display.getDefault(), "Tahoma", 8, SWT.BOLD); //$NON-NLS-1$
	
	static final Color COLOR_ENTRY_TITLE = new Color(Display.getDefault(), 80, 80, 80);
	
	static final Color SECTION_TITLE = new Color(Display.getDefault(), 102, 102, 102);
	
}
