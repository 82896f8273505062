/*
 * Places an EnumColorEntry in a color section titled with the common-colors message and identified
 * by SECTION_ID.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.ui.gef.Messages;

public class EnumeratedColorSection extends ColorSection{

    
    private static final String SECTION_ID = "com.ibm.rdm.ui.gef.properties.forms.EnumeratedColorSection"; //$NON-NLS-1$

    protected EnumeratedColorSection(EnumColorEntry enumColorEntry) {
        super(Messages.EnumeratedColorSection_CommonColors,
                SECTION_ID, enumColorEntry);
    }
}
