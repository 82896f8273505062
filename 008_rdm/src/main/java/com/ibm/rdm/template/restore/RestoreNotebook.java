/*
 * Builds the restore task notebook on top of TaskNotebookBase. prepareTemplateDataInfo creates a
 * data manager, shares it with the template manager and the base notebook, and loads template and
 * task parameter data, showing an error dialog if that fails. startNotebook then adds the General,
 * Setup and Advanced tabs in that order and fills the General page.
 */
package com.ibm.rdm.template.restore;

import com.ibm.rdm.template.taskcommon.PanelGeneral;
import com.ibm.rdm.template.taskcommon.TaskNotebookBase;

import javax.swing.JOptionPane;

/**
 * This class sets up the Restore notebook.
 */
class RestoreNotebook extends TaskNotebookBase implements RestoreTemplateConstants 
{
	private RestorePanelAdvanced	paAdvanced;
	private RestoreTemplateManager	tm;
	
    public boolean prepareTemplateDataInfo() 
	{
    	boolean ok = true;
		
		// Create a new data manager for the notebook to use
		RestoreDataManager restoreDataManager = new RestoreDataManager(tm, bTaskInstance);
		// The same instance goes on tm and into the inherited taskDataManager, so both work on one
		// set of loaded data.
		tm.restoreDataManager = restoreDataManager;
		taskDataManager = restoreDataManager;

		if (restoreDataManager.prepareRestoreDataInfo() == false) {
			JOptionPane.showMessageDialog(this, "RestoreDataManager prepareRestoreDataInfo failed", 
			        "db query failed", JOptionPane.ERROR_MESSAGE);
        	ok = false;
		}
		
		return ok;
	}

	/****************************************************************************************
	 * Function Name: startNotebook
	 ***************************************************************************************/
	
	public void startNotebook() 
	{
		/* create the first general notebook pane */
		paGeneral = new PanelGeneral(this, "Restore.PanelGeneral");
		jtabbedPane.addTab(tm.nlsBundle.getMessage("RDM_General_TabName"), paGeneral);

		// For restore tasks, the ignore-qualification-failure option is forced on and locked.
		paGeneral.setTaskIgnoreQFailureSelected(true);
		paGeneral.setTaskIgnoreQFailureEnabled(false);
		
		/* create the second notebook pane */
		paSetup = new RestorePanelSetup(this);
		jtabbedPane.addTab(tm.nlsBundle.getMessage("RDM_Setup_TabName"), paSetup);
		
		/* create the third notebook pane */
		paAdvanced = new RestorePanelAdvanced(this);
		// This tab title comes from the inherited nlsBundle, while the other two come from
		// tm.nlsBundle.
		jtabbedPane.addTab(nlsBundle.getMessage("RDM_Advanced_TabName"), paAdvanced);
       
		// The General page is filled only after all three tabs exist.
		paGeneral.setupPageData();
    }
	
	//zero field
	private final void initFields() {
		tm = null;
	}
		
    /****************************************************************************************
     * Constructor: RestoreNotebook
     ***************************************************************************************/    
    public RestoreNotebook(RestoreTemplateManager tm, boolean bTaskInstance)
    { 
		super(tm);
		initFields();
		
		// prepareTemplateDataInfo passes bTaskInstance to the data manager it creates, so the flag
		// must be set here first.
		this.bTaskInstance = bTaskInstance;
		this.tm = tm;
    }
}
