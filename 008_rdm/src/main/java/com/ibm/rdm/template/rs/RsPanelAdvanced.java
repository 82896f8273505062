/*
 * Builds the advanced pages of the LUN allocation notebook. createPanels creates a command list
 * panel, a user parameter panel and a task folder panel, in that order. Each is registered with
 * addPanels under a localized title and a page class key. The panels are built on the inherited
 * notebookParent and titled from the inherited nlsBundle.
 */
package com.ibm.rdm.template.rs;

import com.ibm.rdm.template.taskcommon.PanelAdvanced;
import com.ibm.rdm.template.taskcommon.PanelCommandList;
import com.ibm.rdm.template.taskcommon.PanelTaskFolder;
import com.ibm.rdm.template.taskcommon.PanelUserParam;

public class RsPanelAdvanced extends PanelAdvanced implements RsTemplateConstants
{
	/**
	 * Page class keys passed to addPanels, one for each panel.
	 */
	private static String COMMANDLIST_ADVANCEDPAGE_CLASS	= "CommandListPanel";
	private static String USERPARAMETER_ADVANCEDPAGE_CLASS	= "UserParameterPanel";
	private static String USERPARAMETER_TASKFOLDER_CLASS	= "TaskFolderPanel";
	
	//global variables
    private int iNextIdKeyName;
    
	//Panel variables
	private PanelCommandList paCommandList;
	private PanelUserParam paUserParameters;
	private PanelTaskFolder paTaskFolder;
	
	//createPanels
	public void createPanels()
	{
		// The panels are added in the order of these calls.
		createAndAddCommandListPanel();
		createAndAddUserParamPanel();
		createAndAddTaskFolderPanel();
	}
	
	//createAndAdd the CommandList Panel
	public void createAndAddCommandListPanel()
	{
		paCommandList = new PanelCommandList(notebookParent, "Rs.PanelCommandList");
		addPanels(nlsBundle.getMessage("RDM_Advanced_liCommandList"), COMMANDLIST_ADVANCEDPAGE_CLASS, paCommandList);
	}
	
	//createAndAdd the UserParam Panel
	public void createAndAddUserParamPanel()
	{
		// Besides its own panel key, the user parameter panel takes keys for its two dialogs.
		paUserParameters = new PanelUserParam(notebookParent,
					"Rs.PanelUserParam",
					"Rs.DialogUserParam",
					"Rs.DialogUserParamEnter");
		addPanels(nlsBundle.getMessage("RDM_Advanced_liUserParameters"), USERPARAMETER_ADVANCEDPAGE_CLASS, paUserParameters);
	}

	//createAndAdd the TaskFolder Panel
    public void createAndAddTaskFolderPanel()
    {
    	paTaskFolder = new PanelTaskFolder(notebookParent, "Rs.PanelTaskFolder");
    	addPanels(nlsBundle.getMessage("RDM_Advanced_liTaskFolder"), USERPARAMETER_TASKFOLDER_CLASS, paTaskFolder);
    }

/**
 * RsPanelAdvanced constructor. 
 *
 * @param  <notebook> RsAllocateLunNotebook  
 * @return none
 */
public RsPanelAdvanced(RsAllocateLunNotebook notebook)
{
	super(notebook);
}
}
