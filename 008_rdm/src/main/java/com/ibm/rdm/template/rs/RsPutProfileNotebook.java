/*
 * Task notebook for a put profile task. The constructor records the RsTemplateManager and whether
 * a running task instance is being edited, prepareTemplateDataInfo loads the task data, and
 * startNotebook adds the General and Advanced tabs. prepareTemplateDataInfo uses tm, so it depends
 * on the constructor having set it.
 */
package com.ibm.rdm.template.rs;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.taskcommon.PanelAdvanced;
import com.ibm.rdm.template.taskcommon.PanelGeneral;
import com.ibm.rdm.template.taskcommon.TaskNotebookBase;

import javax.swing.JOptionPane;

class RsPutProfileNotebook extends TaskNotebookBase implements RsTemplateConstants
{
public static RsPanelSetup paSetup;

private int taskAction;
private long taskToid;
private RsTemplateManager tm;

/**
 * method to gather the TemplateDataInfo for the rs editor
 *
 */
public boolean prepareTemplateDataInfo()
{
	RdmDebug.entry("RsPutProfileNotebook.prepareTemplateDataInfo()");

	boolean prepareSuccessful = true;

	System.out.println("in prepareTemplateDataInfo");
	// A fresh RsDataManager is created on each call and shared through both the template manager
	// and the inherited taskDataManager.
	tm.rsDataManager = new RsDataManager(tm, this.bTaskInstance);
	taskDataManager = tm.rsDataManager;
	// On failure an error dialog is shown and false is returned, so the caller can stop.
	if (!tm.rsDataManager.prepareRsDataInfo()) 
	{
		JOptionPane.showMessageDialog(this, "RsDataManager prepareRsDataInfo failed", "db query failed", JOptionPane.ERROR_MESSAGE);
		prepareSuccessful = false;
	}
	
	RdmDebug.exit("RsPutProfileNotebook.prepareTemplateDataInfo()");

	return prepareSuccessful;
}
public void startNotebook()
{
    RdmDebug.entry("RsPutProfileNotebook.startNotebook()");

	paGeneral = new PanelGeneral(this, "Rs.PanelGeneral");
	jtabbedPane.addTab(nlsBundle.getMessage("RDM_General_TabName"), paGeneral);
	
	// The generic PanelAdvanced is used here, not RsPanelAdvanced.
	paAdvanced = new PanelAdvanced(this);
	jtabbedPane.addTab(nlsBundle.getMessage("RDM_Advanced_TabName"), paAdvanced);
	
	paGeneral.setupPageData();

	RdmDebug.exit("RsPutProfileNotebook.startNotebook()");
}
/**
 * Instantiates local objects & fields.
 *
 * @param none
 * @return void
 */
private final void initFields()
{
	taskAction = 0;
	taskToid = 0;
	tm = null;
}
/**
 * RsPutProfileNotebook constructor. 
 *
 * @param  <templManager> RsTemplateManager  
 * @param  <bRunning> boolean  
 * @return none
 */
public RsPutProfileNotebook(RsTemplateManager templManager, boolean bRunning)
{
	super(templManager);
	// initFields resets tm to null, so it must run before tm is assigned below.
	initFields();
	RdmDebug.entry("RsPutProfileNotebook.Constructor()");
	tm = templManager;
			
	bTaskInstance = bRunning; 
	
	RdmDebug.exit("RsPutProfileNotebook.Constructor()");
}
}
