/*
 * Shared fixed colours for the history view: hover and non-hover backgrounds for the version pane
 * and time sections, plus active, inactive and light-stroke colours.
 */
package com.ibm.rdm.ui.history;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public interface VersionColors {
	/**
	 * Display.getCurrent() returns a display only on a UI thread, so this interface must first be
	 * initialised from one.
	 */
	public final static Color VERSIONPANENONHOVER = new Color(Display.getCurrent(), new RGB(232, 232, 232));
	public final static Color TIMESECTIONNONHOVER = new Color(Display.getCurrent(), new RGB(246, 246, 246));
	public final static Color VERSIONPANEHOVER = new Color(Display.getCurrent(), new RGB(227, 235, 247));
	public final static Color TIMESECTIONHOVER = new Color(Display.getCurrent(), new RGB(226, 236, 246));
	public final static Color FONTACTIVE = new Color(Display.getCurrent(), new RGB(53, 87, 135));
	public final static Color FONTINACTIVE = new Color(Display.getCurrent(), new RGB(51, 153, 204));
	public final static Color LIGHTSTROKE = new Color(Display.getCurrent(), new RGB(163, 164, 159));
}
