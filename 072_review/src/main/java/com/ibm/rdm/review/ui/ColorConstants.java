/*
 * Holds the RGB values the review UI shares for text, banners and the progress widget.
 */
package com.ibm.rdm.review.ui;

import org.eclipse.swt.graphics.RGB;

public interface ColorConstants {
    public static final RGB BLUE_TEXT = new RGB(49, 106, 197);
    public static final RGB GRAYED_TEXT = new RGB(153,153, 153);
    public static final RGB PROGRESS_WIDGET_GREEN_BACKGROUND = new RGB(139, 181, 139);
    public static final RGB PROGRESS_WIDGET_OUTER_BORDER = new RGB (172, 168, 153);
    public static final RGB SECTION_BANNER_BG = new RGB(241, 241, 241);
    public static final RGB SECTION_BANNER_BORDER = new RGB(210, 210, 210);
    public static final RGB WHITE = new RGB(255, 255, 255);
    public static final RGB ACTIVE_STATE_BANNER_BORDER = new RGB(181, 198, 206);
    /**
     * Active-state banners reuse the section banner background, so changing SECTION_BANNER_BG
     * changes both.
     */
    public static final RGB ACTIVE_STATE_BANNER_BACKGROUND = SECTION_BANNER_BG;
    public static final RGB HELP_TEXT = new RGB(156,148,168);
}
