package com.ibm.rdm.template.raidclone;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.raidcommon.RaidTemplateConstants;
import com.ibm.rdm.template.taskcommon.PanelGeneral;
import com.ibm.rdm.template.taskcommon.TaskNotebookBase;

import javax.swing.JOptionPane;

/**
 * Notebook-derived class for raidclone; executes the code behind the notebook
 * when 'raidclone' is selected.
 */

class RaidcloneNotebook extends TaskNotebookBase implements RaidTemplateConstants
{
    /** Instance of Setup page */
    public static RaidclonePanelSetup paSetup;
    /** Task action */
    private int taskAction;
    /** Toid of task instance */
    private long taskToid;
    /** Instance of raidclone template manager */
    private RaidcloneTemplateManager tm;
    /** Instance of raidclone data manager */
    private RaidcloneDataManager raidcloneDataManager;
    /** Instance of Advanced page */
    private RaidclonePanelAdvanced paAdvanced;

/* *****************************************************************************
 * Method: prepareTemplateDataInfo 
 *    - retrieves the information from the db for this raidclone task.
 *    - initiates the data manager that accesses the raidclone task info
 *    
 * ****************************************************************************/
public boolean prepareTemplateDataInfo()
{
    RdmDebug.entry("RaidcloneNotebook.prepareTemplateDataInfo()");
    
    boolean bSuccess = true;
    
    // Get the raidclone task name and description and such
    raidcloneDataManager = new RaidcloneDataManager(tm, bTaskInstance);
    // The base notebook's taskDataManager points at the same object, so base panels see the
    // raidclone data.
    taskDataManager = raidcloneDataManager;
    
    // A failed load shows an error dialog and returns false; the caller decides whether the
    // notebook opens.
    if (!raidcloneDataManager.prepareRaidcloneDataInfo())
    {
        JOptionPane.showMessageDialog(this,
        "RaidcloneDataManager prepareRaidcloneDataInfo failed",
        "db query failed",
        JOptionPane.ERROR_MESSAGE);

        bSuccess = false;
    }

    RdmDebug.exit("RaidcloneNotebook.prepareTemplateDataInfo()");
    return bSuccess;
}    // prepareTemplateDataInfo()

/* *****************************************************************************
 * Method: startNotebook
 *    - starts up the raidclone notebook, including all of its panels
 * ****************************************************************************/
public void startNotebook()
{
    RdmDebug.entry("RaidcloneNotebook.startNotebook()");

    // General Page
    paGeneral = new PanelGeneral(this, "Raid.PanelGeneral");
    jtabbedPane.addTab(tm.nlsBundle.getMessage("RDM_General_TabName"), paGeneral);

    // Setup Page
    paSetup = new RaidclonePanelSetup(this);
    jtabbedPane.addTab(tm.nlsBundle.getMessage("RDM_Setup_TabName"), paSetup);

    // Advanced Page
    paAdvanced = new RaidclonePanelAdvanced(this);
    jtabbedPane.addTab(tm.nlsBundle.getMessage("RDM_Advanced_TabName"), paAdvanced);
            
    // Now that General is loaded, prep it...
    paGeneral.setupPageData();
}    // startNotebook()

private final void initFields() {
	taskAction = 0;
	taskToid = 0;
	tm = null;
	raidcloneDataManager = null;
}
/* *****************************************************************************
 * Constructor for raidclone template notebook
 * ****************************************************************************/
public RaidcloneNotebook(RaidcloneTemplateManager tm, boolean bTaskInstance)
{
    super(tm);
    // Resets fields to defaults before the template manager is saved, so tm must be set after this
    // call.
    initFields();

    RdmDebug.entry("RaidcloneNotebook.Constructor()");
    
    // save instance of template manager
    this.tm = tm;
    this.bTaskInstance = bTaskInstance;
    
    RdmDebug.exit("RaidcloneNotebook.Constructor()");
}    // Constructor

}    // class RaidcloneNotebook
