/*
 * Derives a darker or lighter variant of an SWT color by scaling each RGB channel by 0.8, packing
 * the channels into one integer and asking DiagramColorRegistry for the color under that key.
 */
package com.ibm.rdm.ba.ui.diagram.util;

import com.ibm.rdm.ba.infra.ui.l10n.DiagramColorRegistry;

import org.eclipse.swt.graphics.Color;

public class BAColorUtil {

    public static final float COLOR_MULTIPLIER = 0.8f;

    public static Color darker(Color currentColor) {
        int color_red = (int) (currentColor.getRed() * COLOR_MULTIPLIER);
        int color_green = (int) (currentColor.getGreen() * COLOR_MULTIPLIER);
        int color_blue = (int) (currentColor.getBlue() * COLOR_MULTIPLIER);

        // Blue goes in bits 16 to 23 and red in the low byte; for example, red 200 becomes 160
        // when darker, and 200/0.8 = 250 when lighter, while 240/0.8 = 300 is clamped to 255.
        int darkerColorRGB = color_blue << 16 | color_green << 8 | color_red;

        Integer newKey = new Integer(darkerColorRGB);
        return DiagramColorRegistry.getInstance().getColor(newKey);
    }

    public static Color lighter(Color currentColor) {
        int color_red = Math.min((int) (currentColor.getRed() / COLOR_MULTIPLIER), 255);
        int color_green = Math.min((int) (currentColor.getGreen() / COLOR_MULTIPLIER), 255);
        int color_blue = Math.min((int) (currentColor.getBlue() / COLOR_MULTIPLIER), 255);

        int darkerColorRGB = color_blue << 16 | color_green << 8 | color_red;

        Integer newKey = new Integer(darkerColorRGB);
        return DiagramColorRegistry.getInstance().getColor(newKey);
    }

}
