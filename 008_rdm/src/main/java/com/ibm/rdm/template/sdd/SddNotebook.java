/*
 * Builds the task notebook in two steps: prepareTemplateDataInfo creates an SddDataManager and
 * loads its data, showing an error dialog and returning false on failure, and startNotebook then
 * adds the General, Setup and Advanced tabs. The disposal page under Setup reads its parameters
 * through this notebook's data manager, so the data must be prepared first.
 */
package com.ibm.rdm.template.sdd;

import com.ibm.rdm.template.taskcommon.PanelGeneral;
import com.ibm.rdm.template.taskcommon.TaskNotebookBase;

import javax.swing.JOptionPane;

public class SddNotebook extends TaskNotebookBase implements SddTemplateConstants
{
	private SddPanelAdvanced paAdvanced;
	private SddPanelSetup paSetup;

	public boolean prepareTemplateDataInfo()
	{
		taskDataManager = new SddDataManager((SddTemplateManager)taskTemplateManager, bTaskInstance);
		if (!((SddDataManager)taskDataManager).prepareSddDataInfo())
		{
			JOptionPane.showMessageDialog(this, "SddDataManager prepareSddDataInfo failed",
										  "db query failed",
										  JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	public void startNotebook()
	{
		paGeneral = new PanelGeneral(this, "Sdd.PanelGeneral");
		jtabbedPane.addTab(nlsBundle.getMessage("RDM_General_TabName"), paGeneral);

		paSetup = new SddPanelSetup(this);
		jtabbedPane.addTab(nlsBundle.getMessage("RDM_Setup_TabName"), paSetup);

		paAdvanced = new SddPanelAdvanced(this);
		jtabbedPane.addTab(nlsBundle.getMessage("RDM_Advanced_TabName"), paAdvanced);

		paGeneral.setupPageData();
	}
	
	public SddNotebook()
	{
		super();
	}
	public SddNotebook(SddTemplateManager taskTemplateManager)
	{
		super(taskTemplateManager);
	}
	public SddNotebook(SddTemplateManager ttempMgr, boolean bTaskInstance)
	{
		super(ttempMgr);
		// Stored for prepareTemplateDataInfo, which passes it to the new SddDataManager.
		this.bTaskInstance = bTaskInstance;
	}
}
