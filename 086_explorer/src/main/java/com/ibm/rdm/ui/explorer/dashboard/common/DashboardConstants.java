/*
 * Holds two shared SWT colours, created once with a null device, for the top and bottom of a tab
 * gradient.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import org.eclipse.swt.graphics.Color;

public class DashboardConstants {
    
    public static final Color DASHBOARD_TAB_GRADIENT_TOP = new Color(null, 226, 226, 226);
    public static final Color DASHBOARD_TAB_GRADIENT_BOTTOM = new Color(null, 204, 204, 204);
}
