/*
 * Adds one LUN panel to the setup pages of the LUN allocation notebook, registered under a
 * localized title and the RsLunPanel class key.
 */
package com.ibm.rdm.template.rs;

import com.ibm.rdm.template.taskcommon.PanelSetup;

public class RsPanelSetup extends PanelSetup implements RsTemplateConstants
{
    private static String LUN_PANEL_CLASS = "RsLunPanel";
    
    private RsLunPanel paLun;
    
    //createPanels
    public void createPanels()
    {
        createAndAddLunPanel();
    }
    
    private final void createAndAddLunPanel()
    {
        // The cast requires notebookParent to be an RsAllocateLunNotebook.
        paLun = new RsLunPanel((RsAllocateLunNotebook)notebookParent);
        addPanels(nlsBundle.getMessage("RS_liLun"), LUN_PANEL_CLASS, paLun);
    }

/**
 * RsPanelSetup constructor. 
 *
 * @param  <notebook> RsAllocateLunNotebook  
 * @return none
 */
public RsPanelSetup(RsAllocateLunNotebook notebook)
{
    super(notebook);
}
}
