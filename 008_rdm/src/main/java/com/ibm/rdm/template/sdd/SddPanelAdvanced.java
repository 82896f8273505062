package com.ibm.rdm.template.sdd;

import com.ibm.rdm.template.taskcommon.PanelCommandList;
import com.ibm.rdm.template.taskcommon.PanelSetup;
import com.ibm.rdm.template.taskcommon.PanelTaskFolder;
import com.ibm.rdm.template.taskcommon.PanelUserParam;

public class SddPanelAdvanced extends PanelSetup implements SddTemplateConstants
{
	private PanelCommandList paCommandList;
	private PanelTaskFolder paTaskFolder;
	private PanelUserParam paUserParameters;
	
	private int iNextIdKeyName;
	
    /**
     * Method to set up panels for Advanced tab.
     */
    public void createPanels()
    {
        createAndAddCommandListPanel();
        createAndAddUserParamPanel();
        createAndAddTaskFolderPanel();
    }

    /**
     * Method to create and add Command List panel to Advanced tab.
     */
    public void createAndAddCommandListPanel()
    {
        paCommandList = new PanelCommandList(notebookParent, "Sdd.PanelCommandList");
        addPanels(nlsBundle.getMessage("RDM_Advanced_liCommandList"), "CommandListPanel", paCommandList);
    }

    /**
     * Method to create and add User Parameters panel to Advanced tab.
     */
    public void createAndAddUserParamPanel()
    {
        // The three string keys are help identifiers: one for the panel and one for each of its
        // two dialogs.
        paUserParameters = new PanelUserParam(notebookParent, "Sdd.PanelUserParam", 
        										"Sdd.DialogUserParam",
												"Sdd.DialogUserParamEnter");
        addPanels(nlsBundle.getMessage("RDM_Advanced_liUserParameters"), "UserParameterPanel", paUserParameters);
    }

    /**
     * Method to create and add Task Folder panel to Advanced tab.
     */
    public void createAndAddTaskFolderPanel()
    {
        paTaskFolder = new PanelTaskFolder(notebookParent, "Sdd.PanelTaskFolder");
        addPanels(nlsBundle.getMessage("RDM_Advanced_liTaskFolder"), "TaskFolderPanel", paTaskFolder);
    }

	/**
	 * Creates a new instance of SddPanelAdvanced.
	 * @param   notebookParent  The <code>SddNotebook</code> object that contains the notebook this
	 *							panel will reside on.
	 */
	public SddPanelAdvanced(SddNotebook notebookParent)
	{
		super(notebookParent);		
	}
}
