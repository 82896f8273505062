/*
 * RGB values for painting dashboard buttons in normal, hover, active and disabled states, each
 * given as an outline plus top and bottom colors. Active reuses the hover values, hover reuses the
 * normal outline, and disabled has a foreground color instead of an outline.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import org.eclipse.swt.graphics.RGB;

public interface DashboardButtonColorConstants {

	RGB OUTLINE_COLOR = new RGB(157,180,130);
	RGB TOP_COLOR = new RGB(219,248,187);
	RGB BOTTOM_COLOR = new RGB(155,209,98);
	
	
	RGB HOVER_OUTLINE_COLOR = OUTLINE_COLOR;
	RGB HOVER_TOP_COLOR = new RGB(231,250,211);
	RGB HOVER_BOTTOM_COLOR = new RGB(188,223,148);
	
	RGB ACTIVE_OUTLINE_COLOR = HOVER_OUTLINE_COLOR;
	RGB ACTIVE_TOP_COLOR = HOVER_TOP_COLOR;
	RGB ACTIVE_BOTTOM_COLOR = HOVER_BOTTOM_COLOR;
	
	RGB DISABLED_TOP_COLOR = new RGB(255,255,255);
	RGB DISABLED_BOTTOM_COLOR = new RGB(220,220,220);
	RGB DISABLED_FG_COLOR = new RGB(192,192,192);	
}
