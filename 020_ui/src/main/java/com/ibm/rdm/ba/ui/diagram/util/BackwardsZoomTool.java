/*
 * A zoom tool that starts in mode 2 and swaps modes 1 and 2 whenever a mode is set, so it works
 * opposite to its base ZoomTool; any other mode passes through unchanged.
 */
package com.ibm.rdm.ba.ui.diagram.util;

import com.ibm.rdm.ba.infra.ui.tools.ZoomTool;

public class BackwardsZoomTool extends ZoomTool {

    public BackwardsZoomTool() {
        zoommode = 2;
    }

    // swaps zoom in (1) and zoom out (2)
    @Override
    protected void setZoomMode(int mode) {
        int realMode = mode;
        if (mode == 1) {
            realMode = 2;
        } else if (mode == 2) {
            realMode = 1;
        }
        this.zoommode = realMode;
        setCursor(getDefaultCursor());
    }
}
