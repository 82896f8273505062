/*
 * Builds the Advanced page of the raidclone task notebook out of three shared sub-panels: a
 * command list, user parameters and a task folder. createPanels creates each one against the
 * owning notebook and registers it through the inherited addPanels with a localized label and a
 * class key, in that fixed order. The panel objects are kept in fields, so the page holds
 * references to them after creation.
 */
package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.template.raidcommon.RaidTemplateConstants;
import com.ibm.rdm.template.taskcommon.PanelAdvanced;
import com.ibm.rdm.template.taskcommon.PanelCommandList;
import com.ibm.rdm.template.taskcommon.PanelTaskFolder;
import com.ibm.rdm.template.taskcommon.PanelUserParam;

/**

 Title: RaidclonePanelAdvanced

 Controls the ADVANCED PAGE for Raidclone task notebook.
 */

public class RaidclonePanelAdvanced extends PanelAdvanced implements RaidTemplateConstants
{

    /**
     * Class keys handed to addPanels, one per sub-panel, alongside its localized list label.
     */
    private static String COMMANDLIST_ADVANCEDPAGE_CLASS = "CommandListPanel";
    private static String USERPARAMETER_ADVANCEDPAGE_CLASS = "UserParameterPanel";
    private static String USERPARAMETER_TASKFOLDER_CLASS = "TaskFolderPanel";

    private PanelCommandList paCommandList;
    private PanelTaskFolder paTaskFolder;
    private PanelUserParam paUserParameters;
    /* *********************************************************************************
     * Create the panels of the 'Advanced' page
     * ********************************************************************************/

    public void createPanels()
    {
        // The call order fixes the order in which the three panels are registered with addPanels.
        createAndAddCommandListPanel();
        createAndAddUserParamPanel();
        createAndAddTaskFolderPanel();
    }    // createPanels()

    // -------------------------------------------------------------------------
    //  Method: createAndAddCommandListPanel
    //   
    // -------------------------------------------------------------------------
    public void createAndAddCommandListPanel()
    {
        // Each sub-panel is built against notebookParent, the inherited reference to the owning
        // notebook, and is kept in a field before being registered.
        paCommandList = new PanelCommandList(notebookParent, "Raid.PanelCommandList");
    	addPanels(nlsBundle.getMessage("RDM_Advanced_liCommandList"),
    			COMMANDLIST_ADVANCEDPAGE_CLASS,
                paCommandList);
    }
    // -------------------------------------------------------------------------
    //  Method: createAndAddUserParamPanel
    //   
    // -------------------------------------------------------------------------
    public void createAndAddUserParamPanel()
    {
        // The user parameter panel takes three identifier strings, where the other two sub-panels
        // take one.
        paUserParameters = new PanelUserParam(notebookParent, "Raid.PanelUserParam", "Raid.DialogUserParam", "Raid.DialogUserParamEnter");
        addPanels(nlsBundle.getMessage("RDM_Advanced_liUserParameters"),
                USERPARAMETER_ADVANCEDPAGE_CLASS,
                paUserParameters);
        
    }
    // -------------------------------------------------------------------------
    //  Method: createAndAddTaskFolderPanel
    //   
    // -------------------------------------------------------------------------
    public void createAndAddTaskFolderPanel()
    {
    	paTaskFolder = new PanelTaskFolder(notebookParent, "Raid.PanelTaskFolder");
        addPanels(nlsBundle.getMessage("RDM_Advanced_liTaskFolder"), 
                USERPARAMETER_TASKFOLDER_CLASS,
                paTaskFolder);
        
    }
    /*
     * RaidclonePanelAdvanced() - Constructor
     */
    public RaidclonePanelAdvanced(RaidcloneNotebook notebook)
    {
        // Only passes the notebook up; the panels are made later, when createPanels runs, not
        // here.
        super(notebook);
    }
}   // class RaidclonePanelAdvanced
