/*
 * Places the NoColorEntry in a color section with no title and its own ID.
 */
package com.ibm.rdm.ui.gef.properties.forms;

public class NoColorEntrySection extends ColorSection {

    private static final String SECTION_ID = "com.ibm.rdm.ui.gef.properties.forms.NoColorEntrySection"; //$NON-NLS-1$
    
    protected NoColorEntrySection(NoColorEntry noColorEntry) {
        super(null, SECTION_ID, noColorEntry);
    }
    
    /**
     * Returns exactly the visibility computed by the superclass.
     */
    @Override
    protected boolean calculateVisibility()
    {
        boolean visible = super.calculateVisibility();
        
        if(!visible)return false;
        
        return true;
    }
}
