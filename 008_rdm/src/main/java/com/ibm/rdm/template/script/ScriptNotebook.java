/*
 * Sets up a tabbed notebook for script tasks. The constructors record whether it edits a task
 * instance. prepareTemplateDataInfo builds a ScriptDataManager and shows an error dialog if
 * preparing its data fails. startNotebook adds the General and Setup tabs, then fills the General
 * page.
 */
package com.ibm.rdm.template.script;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.taskcommon.PanelGeneral;
import com.ibm.rdm.template.taskcommon.TaskNotebookBase;

import javax.swing.JOptionPane;

public class ScriptNotebook extends TaskNotebookBase implements ScriptTemplateConstants
{
	private ScriptPanelSetup			paSetup;
	

	// default constructor
	public ScriptNotebook()
	{
		// Without a template manager, only the instance flag is set, to true.
		bTaskInstance = true;
	}

	public ScriptNotebook(ScriptTemplateManager templateManager, boolean bInstance)
	{
		super(templateManager);
		// Passes the inherited OK button to the template manager.
		templateManager.setOKButtonAccess(pbOK);
		bTaskInstance = bInstance;
	}

	public ScriptNotebook(ScriptTemplateManager templateManager)
	{
		this(templateManager, true);
	}

	
		// prepare the data info
	public boolean prepareTemplateDataInfo()
	{
		
		RdmDebug.entry("ScriptNotebook.prepareTmeplateDataInfo()");

		// Each call replaces any earlier data manager. The cast throws ClassCastException unless
		// the stored template manager is a ScriptTemplateManager.
		taskDataManager = new ScriptDataManager((ScriptTemplateManager)taskTemplateManager, bTaskInstance);
		
		if (!((ScriptDataManager)taskDataManager).prepareScriptDataInfo())
		{
			JOptionPane.showMessageDialog(this, "ScriptDataManager prepareScriptDataInfo failed", "db query failed", JOptionPane.ERROR_MESSAGE);
			// The exit trace is logged on the failure path too, so every entry trace has a
			// matching exit.
			RdmDebug.exit("ScriptNotebook.prepareTmeplateDataInfo()");
			return false;
		}
		RdmDebug.exit("ScriptNotebook.prepareTmeplateDataInfo()");
		return true;
	}


	public boolean isTaskInstance()
	{
		return bTaskInstance;
	}
	
	public void startNotebook()
	{
		RdmDebug.entry("ScriptNotebook.startNotebook()");

		//	setup the notebook clip panels
		paGeneral = new PanelGeneral(ScriptNotebook.this, "Script.PanelGeneral");
		jtabbedPane.addTab(nlsBundle.getMessage("RDM_General_TabName"), paGeneral);

		paSetup = new ScriptPanelSetup(this);
		jtabbedPane.addTab(nlsBundle.getMessage("RDM_Setup_TabName"), paSetup);

				// update the display with the response data
		paGeneral.setupPageData();

		RdmDebug.exit("ScriptNotebook.startNotebook()");
	}

}
