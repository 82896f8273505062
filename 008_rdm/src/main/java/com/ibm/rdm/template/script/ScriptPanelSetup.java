package com.ibm.rdm.template.script;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.TaskDataManager;
import com.ibm.rdm.template.datacommon.TaskGeneralInfo;
import com.ibm.rdm.template.taskcommon.PanelSetup;
import com.tivoli.twg.engine.TWGConTask;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * The <code>ScriptPanelSetup</code> class is responsible for initialising
 * the Script template panels
 * 
 */
public class ScriptPanelSetup extends PanelSetup implements ScriptTemplateConstants{

	/**
	 * A <code>String</code> for the TaskSelectPanel class name
	 */

	static String TASKSELECT_PANEL_CLASS = "TaskSelectPage";

	/**
	 * A <code>ScriptTaskSelectionPanel</code> object
	 */
	private ScriptTaskSelectionPanel taskSelectionPage;

	/**
	 * The <code>TaskDataManager</code> object
	 */
	private TaskDataManager taskDataManager;

	/**
	 * This method creates all the required panels for the Script Template.
	 */
	public void createPanels() {
		RdmDebug.entry("ScriptPanelSetup.createPanels()");
		taskSelectionPage = new ScriptTaskSelectionPanel((ScriptNotebook) notebookParent);
		/*
		 * Create Task Selection Panel
		 */ 
		addPanels(nlsBundle.getMessage("SCRIPT_TaskSelectPanel"),TASKSELECT_PANEL_CLASS, taskSelectionPage);
			
		RdmDebug.exit("ScriptPanelSetup.createPanels()");
			
	}

	/**
	 * Validates the selected tasks. Renamed tasks are replaced by their new
	 * names and deleted tasks are removed; the user is told about both.
	 * Returns an error string if a task instance has no tasks selected,
	 * otherwise null.
	 */

	public Object isValidationOK() {
		RdmDebug.entry("ScriptPanelSetup.isValidationOK()");
		String errorMessage = new String("");
		// Initial tasks carry the names and toids saved with this instance; available tasks are
		// the live task list. A saved name missing from the live list is matched back to its toid
		// to tell a rename from a deletion.
		ArrayList initialTasks = taskSelectionPage.getInitialRDMTasks();
		ArrayList allTasks = taskSelectionPage.getAvailableTasks();
		ArrayList currentTasks = taskSelectionPage.getCommandList();
		ArrayList nonexistantTasks = new ArrayList();
		ArrayList deletedTasks = new ArrayList();
		ArrayList changedTasks = new ArrayList();
		String errorTitle;
		String errorHeader;
		
		System.out.println(("selectedTasks.length() = "+ currentTasks.size()));
		// Every selected name is checked against the live task names by exact, case-sensitive
		// equality; any name with no match goes to nonexistantTasks.
		for (int i =0; i < currentTasks.size(); i++ ){
			boolean isValid =false;
			String selectedTask =(String)currentTasks.get(i);
			System.out.println(("selected task " + i + " = " + selectedTask));
			for (int j = 0; j < allTasks.size(); j++ ){
				if (selectedTask.equals(((TWGConTask)allTasks.get(j)).getName()))
					{
						System.out.println(("selected task " + selectedTask + " is an available task"));
						isValid = true;
						break;
					}
			}
			if (isValid == false) {
				nonexistantTasks.add(selectedTask);
				System.out.println(("selected task " + selectedTask + " does not exist"));
			}
		}
		/*
		* Check whether the selected tasks that are no longer available
		* were renamed or deleted.
		*/
		if (nonexistantTasks.size() > 0)  {
			
			System.out.println(("nonexistantCount = " + nonexistantTasks.size()));
			errorTitle = nlsBundle.getMessage("SCRIPT_ERROR_TASK_NOT_EXIST_TITLE");


			long initialID;
			for (int i = 0; i < nonexistantTasks.size(); i++){
				System.out.println(("nonexistantTask["+i+"] = " + (String)nonexistantTasks.get(i)));
				// A return of -1 means the name is not among the initial tasks either, so the name
				// is left alone and reported neither as renamed nor as deleted.
				initialID = findID((String)nonexistantTasks.get(i), initialTasks);
				System.out.println(("initialID = " + initialID));
				if (initialID != -1) {
					boolean exists = false;
					for (int j = 0; j < allTasks.size(); j++){
						// The toid still being present under a different name counts as a rename,
						// otherwise the task counts as deleted.
						if (initialID == ((TWGConTask)allTasks.get(j)).ObjectID())
							{
								exists = true;
								break;
							}
					}
					if (exists) {
						// changedTasks holds pairs: the old name at an even index and the new name
						// right after it. The message loops below step by 2 and rely on that
						// layout.
						changedTasks.add(nonexistantTasks.get(i));
						String newName = findTaskName(initialID, allTasks);
						changedTasks.add(newName);
						System.out.println(("task " + (String)nonexistantTasks.get(i) + "was renamed " + newName));
						// The old entry is selected and then deleted from the list; the new name
						// is added only when a name was found for the toid.
						taskSelectionPage.getScriptGui().setSelectionValue((String)nonexistantTasks.get(i));
						taskSelectionPage.getScriptGui().DeleteTaskFromList();
						if (newName != null)
							taskSelectionPage.getScriptGui().addTask(newName);
					}
					else {
						deletedTasks.add(nonexistantTasks.get(i));
						System.out.println("task was deleted, removing task");
						taskSelectionPage.getScriptGui().setSelectionValue((String)nonexistantTasks.get(i));
						taskSelectionPage.getScriptGui().DeleteTaskFromList();
					}
				}
			}

			/*
			* build error message if necessary
			*/
			if ( changedTasks.size() > 0 && deletedTasks.size() > 0) {
				errorHeader = "";
				// A name is skipped when an earlier copy sits at a lower index, so a task selected
				// twice is listed once. For example, with pairs [A, B, A, B], index 2 finds A at 0
				// and is skipped.
				for (int i =0; i < changedTasks.size(); i += 2) {
					if (changedTasks.indexOf(changedTasks.get(i)) < i) { 
						System.out.println("this task has already been listed");
						continue;
					}
						
					errorHeader += (String)changedTasks.get(i);
						errorHeader += " was renamed ";
						errorHeader += (String)changedTasks.get(i + 1);
						errorHeader += ".\n";
				}
				// skip a line before listing deleted tasks
				errorHeader += '\n';
				errorHeader += "The following tasks have been deleted:\n";
				errorMessage = errorHeader;

				for (int i = 0; i < deletedTasks.size(); i++ ) {
					if (deletedTasks.indexOf(deletedTasks.get(i)) < i) {
						System.out.println("task already listed");
						continue;
					}
					errorMessage += (String)deletedTasks.get(i);
					errorMessage += '\n';
				}
			}
			// If there were changed tasks but no deletions
			else if (changedTasks.size() > 0) {
				errorMessage = "";
				for (int i =0; i < changedTasks.size(); i += 2) {
					if (changedTasks.indexOf(changedTasks.get(i)) < i) { 
						System.out.println("this task has already been listed");
						continue;
					}					
					errorMessage += (String)changedTasks.get(i);
						errorMessage += " was renamed ";
						errorMessage += (String)changedTasks.get(i + 1);
						errorMessage += ".\n";					
				}
			}
			// tasks were deleted but none were changed
			else if (deletedTasks.size() > 0) {
				errorMessage ="The following tasks have been deleted:\n";
				for (int i = 0; i < deletedTasks.size(); i++ ) {
					if (deletedTasks.indexOf(deletedTasks.get(i)) < i) {
						System.out.println("task already listed");
						continue;
					}
					errorMessage += (String)deletedTasks.get(i);
					errorMessage += '\n';
				}
			}
			
			// The dialog is shown for any unavailable selected task, even when every one of them
			// was absent from the initial tasks and the message is still empty. Showing it does
			// not make validation fail.
			JOptionPane.showMessageDialog(this, errorMessage, errorTitle, JOptionPane.ERROR_MESSAGE);

		}
		// Script template requires at least one task to be selected for task instances 
			if (((ScriptNotebook) notebookParent).isTaskInstance() &&
			taskSelectionPage.getTaskCount()== 0) {
			errorMessage = nlsBundle.getMessage("SCRIPT_ERROR_NO_TASKS");
			// The early return skips the exit trace below.
			return errorMessage;
		}
		RdmDebug.exit("ScriptPanelSetup.isValidationOK()");
	return null;
	}

	
	/**
	 * Returns null when no task has the toid; the caller then adds no replacement name.
	 */
	private final String findTaskName(long taskID, ArrayList tasks) {
		for (int i = 0; i < tasks.size(); i++) {
			if (((TWGConTask) tasks.get(i)).ObjectID() == taskID)
				return ((TWGConTask) tasks.get(i)).getName();
		}
		return null;
	}
	
	/**
	 * Returns the toid of the first initial task whose name matches exactly, or -1 when none
	 * matches.
	 */
	private final long findID(String taskName, ArrayList task) {
		for (int i = 0; i < task.size(); i++) {
			if (((TaskGeneralInfo) task.get(i)).getTaskName().equals(taskName))
				return ((TaskGeneralInfo) task.get(i)).getToid();
		}
		return -1;	
	}

	/**
	 * Stores the command list generated by the task selection page in the
	 * task data manager.
	 * 
	 * @see com.ibm.rdm.template.script.ScriptTaskSelectionPanel
	 */
	public boolean updateDataObject() {
		RdmDebug.entry("ScriptPanelSetup.updateDataObject()");
		String commandList = taskSelectionPage.generateCommandList();
		RdmDebug.debug("---\n" + commandList + "---");
		
		taskDataManager.setInstanceCommandList(commandList);
		RdmDebug.exit("ScriptPanelSetup.updateDataObject()");
		return true;
	}

	private final void resetTaskDataManager() {
		taskDataManager = null;
	}

	/**
	 * Constructor for the <code>ScriptPanelSetup</code> class.
	 * 
	 * @param notebook
	 *            A <code>ScriptNotebook</code> parameter for the Notebook
	 *            that calls this constructor
	 */
	public ScriptPanelSetup(ScriptNotebook notebook) {
		super(notebook);
		// The reset is followed at once by taking the notebook's manager, so the field ends up
		// holding whatever the notebook returns.
		resetTaskDataManager();
 		taskDataManager = notebook.getTaskDataManager();
	}
}
