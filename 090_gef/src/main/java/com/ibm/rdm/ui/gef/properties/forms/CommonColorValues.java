/*
 * Holds two shared eight-color palettes as public static arrays that color choice entries can
 * offer.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import org.eclipse.swt.graphics.RGB;

public class CommonColorValues
{    

    /**
     * The hex comment beside each entry matches its decimal components; for example, 42,83,136 is
     * 2A5388.
     */
    public static final RGB[] GENERAL_COLORS_1 = new RGB[] {  // 8 colors
            new RGB (42,83,136),   // rgb(2A5388),
                new RGB (98,121,151), // rgb(627997),
                new RGB (99,150,37),// rgb(639625),
                new RGB (207,123,2),  // rgb(CF7B02),
                new RGB (132,146,164), // rgb(8492A4),
                new RGB (131,163,204), // rgb(83A3CC),
                new RGB (149,225,56), // rgb(95E138),
                new RGB (239,178,90),// rgb(EFB25A)
    };
     

    /**
     * White, black, then six greys and near-greys from darkest to lightest. The array is shared,
     * so writing to an element changes it for every reader.
     */
    public static final RGB[] GENERAL_COLORS_2 = new RGB[] {  // 8 colors
            new RGB (255,255,255),
                new RGB (0,0,0),
                new RGB (26,26,26),
                new RGB (56,56,55),
                new RGB (124,124,124),
                new RGB (157,156,156),
                new RGB (184,185,185),
                new RGB (205,205,205),
    };
}
