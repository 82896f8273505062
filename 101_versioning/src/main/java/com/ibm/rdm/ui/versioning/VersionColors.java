/*
 * Shared colors for the versions dialog, kept in hover and non-hover pairs for version panes and
 * time sections, plus text and stroke colors.
 */
package com.ibm.rdm.ui.versioning;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 *  General color constants used by the versions dialog
 */
public interface VersionColors
{
	/**
	 * Each constant is built once, when the interface is first initialized, on the display current
	 * to that thread, so first use belongs on the UI thread.
	 */
	Color VERSIONPANENONHOVER = new Color(Display.getCurrent(), new RGB(213,225,243));
	Color TIMESECTIONNONHOVER = new Color(Display.getCurrent(), new RGB(239, 245, 252));
	Color VERSIONPANEHOVER = new Color(Display.getCurrent(), new RGB(227, 235, 247));	
	Color TIMESECTIONHOVER = new Color(Display.getCurrent(), new RGB(226, 236, 246));
	Color FONTACTIVE = new Color(Display.getCurrent(), new RGB(53,87,135));
	Color FONTINACTIVE = new Color(Display.getCurrent(), new RGB(51, 153, 204));
	Color LIGHTSTROKE = new Color(Display.getCurrent(), new RGB(236, 242, 249));
	Color MEDIUMBLUESTROKE = new Color(Display.getCurrent(), new RGB(124, 162, 237));	
}
