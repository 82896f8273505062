/*
 * Builds the Setup page of the raidclone notebook. Its image sub-panel is a raidclone-specific
 * image panel, registered through the inherited addPanels under a localized label and the
 * ImagesPage class key.
 */
package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.taskcommon.PanelSetup;

/**
 * Title: RaidclonePanelSetup
 *
 * Controls the SETUP PAGE for Raidclone task notebook
 */

public class RaidclonePanelSetup extends PanelSetup
{

    static String IMAGES_SETUPPAGE_CLASS = "ImagesPage";

    private RaidclonePanelImage paImage;
    // =========================================================================
    // Creation
    // =========================================================================
    protected void createAndAddImagePanel()
    {
        RdmDebug.entry("RaidclonePanelSetup.createAndAddImagePanel()");
        // The cast requires notebookParent to be a RaidcloneNotebook, which the constructor's
        // parameter type enforces.
        paImage = new RaidclonePanelImage((RaidcloneNotebook)notebookParent);
        addPanels(nlsBundle.getMessage("RDM_Setup_liImages"),
                IMAGES_SETUPPAGE_CLASS,
                paImage);
        RdmDebug.exit("RaidclonePanelSetup.createAndAddImagePanel()");
    }    // createAndAddImagePanel
    // =========================================================================
    // RaidclonePanelSetup Constructor
    // =========================================================================
    public RaidclonePanelSetup(RaidcloneNotebook notebookParent)
    {
        super(notebookParent);
        RdmDebug.entry("RaidclonePanelSetup.Constructor()");
        // Stores the notebook again after super, so the field holds the raidclone notebook that
        // was passed in.
        this.notebookParent = notebookParent;
        RdmDebug.exit("RaidclonePanelSetup.Constructor()");
    }
}   // class RaidclonePanelSetup
