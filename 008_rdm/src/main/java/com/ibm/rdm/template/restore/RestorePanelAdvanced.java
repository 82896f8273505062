/*
 * Builds the restore task's three advanced notebook pages, command list, user parameters and task
 * folder, each created with the notebook parent and Restore.* help keywords and handed to
 * addPanels with a localized title, a class key and the panel itself.
 */
package com.ibm.rdm.template.restore;

import com.ibm.rdm.template.taskcommon.PanelAdvanced;
import com.ibm.rdm.template.taskcommon.PanelCommandList;
import com.ibm.rdm.template.taskcommon.PanelTaskFolder;
import com.ibm.rdm.template.taskcommon.PanelUserParam;

public class RestorePanelAdvanced extends PanelAdvanced implements
		RestoreTemplateConstants {
	/**
	 * Class keys passed to addPanels as the second argument to identify each page.
	 */
	private static String COMMANDLIST_ADVANCEDPAGE_CLASS = "CommandListPanel";

	private static String USERPARAMETER_ADVANCEDPAGE_CLASS = "UserParameterPanel";

	private static String USERPARAMETER_TASKFOLDER_CLASS = "TaskFolderPanel";

	private int iNextIdKeyName;

	private PanelCommandList paCommandList;

	private PanelTaskFolder paTaskFolder;

	private PanelUserParam paUserParameters;

	/**
	 * Creates the pages in command list, user parameters, task folder order; each create method
	 * also keeps its panel in a field.
	 */
	public void createPanels() {

		createAndAddCommandListPanel();

		createAndAddUserParamPanel();

		createAndAddTaskFolderPanel();
	}

	public void createAndAddCommandListPanel() {

		paCommandList = new PanelCommandList(notebookParent,
				"Restore.PanelCommandList");
		addPanels(
				nlsBundle.getMessage("RDM_Advanced_liCommandList"),
				COMMANDLIST_ADVANCEDPAGE_CLASS, paCommandList);

	}

	public void createAndAddUserParamPanel() {
		paUserParameters = new PanelUserParam(notebookParent,
				"Restore.PanelUserParam", "Restore.DialogUserParam",
				"Restore.DialogUserParamEnter");
		addPanels(
				nlsBundle.getMessage("RDM_Advanced_liUserParameters"),
				USERPARAMETER_ADVANCEDPAGE_CLASS,
				paUserParameters);
	}

	public void createAndAddTaskFolderPanel() {
		paTaskFolder = new PanelTaskFolder(notebookParent,
				"Restore.PanelTaskFolder");
		addPanels(
				nlsBundle.getMessage("RDM_Advanced_liTaskFolder"),
				USERPARAMETER_TASKFOLDER_CLASS,
				paTaskFolder);
	}

	public RestorePanelAdvanced(RestoreNotebook notebook) {
		super(notebook);
	}

}
