/*
 * Shows the RecentColorEntry under the recent-colors title and hides the section when there are no
 * recent colors to show.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.ui.gef.Messages;

public class RecentColorSection extends ColorSection
{    
    private static final String SECTION_ID = "com.ibm.rdm.ui.gef.properties.forms.RecentColorSection"; //$NON-NLS-1$    
    /**
     * Kept so that calculateVisibility can ask how many recent colors there are.
     */
    private RecentColorEntry recentColorEntry;

    protected RecentColorSection(RecentColorEntry recentColorEntry)
    {
        super(Messages.RecentColorSection_RecentColors, 
                SECTION_ID, recentColorEntry);        
    
        this.recentColorEntry = recentColorEntry;
    }
    
    @Override
    protected boolean calculateVisibility()
    {
        //only visible when there are recent colors to show
        if(!super.calculateVisibility())return false;
        // getNumEntries returns 0 when the preference list is null or empty, so the section is
        // hidden in both cases.
        if(recentColorEntry.getNumEntries() <= 0)return false;
        return true;
    }


}
