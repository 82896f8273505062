package com.ibm.rdm.template.script;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.base.DbColumnReturnFiveLongs;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.CommandListLineReader;
import com.ibm.rdm.template.base.JobConfiguration;
import com.ibm.rdm.template.base.RDMServer;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.qualification.AbstractQualification;
import com.ibm.rdm.template.qualification.QualConstants;
import com.ibm.rdm.template.qualification.TemplateQualifier;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.StcFatalException;
import com.tivoli.twg.engine.TWGConTask;
import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.engine.TWGObject;
import com.tivoli.twg.engine.TWGRemoteTaskManager;
import com.tivoli.twg.libs.LongKeyTable;

import java.util.ArrayList;
import java.util.Locale;

/**
 * <code>ScriptQualification</code> is qualification class for Script Template
 */
public class ScriptQualification extends AbstractQualification 
									implements TaskCommonConstants,
											   QualConstants,
											   StcConstants,
											   ScriptTemplateConstants {

	/** the following two tag string are needed for the html usage. */
	static final String HTML_TAG_START = "<html>";

	static final String HTML_TAG_END = "</html>";

	/** used to put the <p> html tag */	
	static final String BREAK_TAG = "<p>";
	
	/** the list of all rdm tasks.  used to compare against the subtask list for any nesting */
    private ArrayList allRDMTasks;
    
    /** the list of subtasks to run
     */
    private ArrayList allMySubTasks;

	/** the job configration data object  */
	private JobConfiguration myJobConf;

	/** the toid of the script task instance */
	private long lToid;

	
	/**
	 * Cached array-component class used for the result rows of the TaskGeneral query; it is filled
	 * in on first use by loadClass.
	 */
	static Class dbColumnReturnFiveLongsClass;


	/** qualifies the script task and each of its subtasks
	 * against the client machines
	 */
	public void qualify(JobConfiguration jobConf) throws StcFatalException {
	    RdmDebug.entry("ScriptQualification.qualify()");

		try {
				// Client parameters are populated before the subtasks are qualified, because
				// runSubtaskQualifications reads the client machines from myJobConf.
				populateClientParameters(jobConf.getClientMachines(), 
			  	  						 jobConf.getTaskParameters());
				/*
				 * Set the JobConfiguration object with the data specific to
				 * this template STC.
				 */
				myJobConf = jobConf;
				lToid =  jobConf.getToid();
			
				// Subtasks are resolved by name through allRDMTasks, which the constructor fills;
				// lines whose name is not an rdm task are left out.
				allMySubTasks = getSubtasks(new TaskToid(lToid));
				runSubtaskQualifications();    	
				// The base qualification runs last, after every subtask's failures have been
				// merged into the parent client machines.
				baseQualify(myJobConf);
		} catch (StcFatalException e) {
            RdmDebug.error(e);
			 throw e;
		}
        
        RdmDebug.exit("ScriptQualification.qualify()");
	}

	
	/** Run the subtasks qualification on all the client machines.
	 * 
	 */ 
 	private final void runSubtaskQualifications() {
        RdmDebug.entry("ScriptQualification.runSubtaskQualifications()");
 		/** get the list of client machine data objects */
 	    ArrayList cmList = myJobConf.getClientMachines();
 	    
 	    // moids keeps the order of the client machine list; mergeResults relies on child results
 	    // sharing that same index order.
 	    long moids[] = new long[cmList.size()];
			for (int i = 0; i < moids.length; i++) {
			    ClientMachine cMachine = (ClientMachine)cmList.get(i);
				moids[i] = cMachine.getMoid();
				// When the moid does not resolve to a managed object, the system name is set to an
				// empty string.
				String sysName = "";
				TWGObject obj = TWGObject.FindObject(moids[i]);
				if (obj instanceof TWGManagedObject) {
					sysName = ((TWGManagedObject)obj).getName();
				}
				cMachine.setSystemName(sysName);
			}
    	
 		for (int subtask = 0; subtask < allMySubTasks.size(); subtask++) {
    		/** generate the qualification result for each subtask */
	 		TaskToid currTask = (TaskToid)allMySubTasks.get(subtask);
 			JobConfiguration jc = new JobConfiguration();
    		TemplateQualifier tq = new TemplateQualifier();
    		
    		tq.setToid(currTask.taskToid);

    		try {
	    		RdmDebug.debug((new StringBuffer("Attempting qualification on toid=")).append(currTask.taskToid).toString());
 				jc.setCalledFromScriptQual(true);
 				
 				//Set the "Ignore Qual Failures" field into the JobConfiguration object.
				jc.setIgnoreQFailureInScriptTask(myJobConf.getTaskIgnoreQFailure());
				
	  	        String query = "Select bSkipSTCGrid, taskIgnoreQFailure, bRunOnConfiguredSystems, clientFailQDialogSetting, templateId " + " from TaskGeneral where Toid = " + currTask.taskToid;
				RunDbAction runDb = new RunDbAction();
				String className = null;
				// The class is loaded from the array type name, and the component type is then
				// taken, which gives DbColumnReturnFiveLongs itself. The result is cached in the
				// static field.
				className = dbColumnReturnFiveLongsClass != null ? dbColumnReturnFiveLongsClass.getName() : (dbColumnReturnFiveLongsClass = loadClass("[Lcom.ibm.rdm.base.DbColumnReturnFiveLongs;", false)).getName();
				ArrayList taskGeneralList = runDb.queryDb(query,  className);
				runDb.closeConnection();
				// Only the first row is used. An empty result throws here, and the catch below
				// logs it and skips this subtask, leaving it out of the merged results.
				DbColumnReturnFiveLongs dbColumnReturnLong = (DbColumnReturnFiveLongs)taskGeneralList.get(0);
	  	        boolean ignoreQFalure = false;
	  	        //0 or 1. Any non-zero value is TRUE.
	  	        if(dbColumnReturnLong.getValue(1) == 0){
	  	        	ignoreQFalure = false;
	  	        } else {
	  	        	ignoreQFalure = true;
	  	        }
	  	        
	  	        jc.setTaskIgnoreQFailure(ignoreQFalure);
	  	        
 				tq.qualifyClients(moids, jc);
   				RdmDebug.debug((new StringBuffer("Adding ")).append(currTask.taskToid).append(" to list.").toString());
 				tq.getTaskData(jc);
 				
 				// Registered only after the subtask has qualified without an exception.
 				myJobConf.addJobConfigForToid(currTask.taskToid, jc);
 	            myJobConf.addSubtaskToid(currTask.taskToid);

 				mergeResults(jc);
    		} catch (Exception e) {
    		    RdmDebug.error(e);
   			}
    						 	    	
    	}
		RdmDebug.exit("ScriptQualification.runSubtaskQualifications()");
	}

 	/** merge the child task result to the parent obj
 	 */
 	private final void mergeResults(JobConfiguration jc) {
        RdmDebug.entry("ScriptQualification.mergeResults");
 		ArrayList childCmList = jc.getClientMachines();
 		ClientMachine[] childCmArray = new ClientMachine[childCmList.size()];
 		childCmList.toArray(childCmArray);
 		for (int i = 0, size = childCmArray.length; i < size; i++) {
 			if (!childCmArray[i].isPassed()) {
 				ArrayList childErrList = childCmArray[i].getErrorObjects();
 				// The parent machine is looked up by the child's index, which assumes both lists
 				// are in the same order and at least as long.
 				ClientMachine parentCm = (ClientMachine)myJobConf.getClientMachines().get(i);
 				/* use the first error of the subtask */
 				parentCm.addErrorObject((ErrorMessage)childErrList.get(0));
 				parentCm.setPassed(false);
 			}
 		}
        RdmDebug.exit("ScriptQualification.mergeResults");
 	}

 	/** remove the html  tag strings if present
 	 * @param inputStr input string 
 	 */	
 	final private String removeHTMLTags(String inputStr) {
 		String tempStr = inputStr;
 		/* Remove the initial tag */
 		if (tempStr.startsWith(HTML_TAG_START)) {
 			tempStr = tempStr.substring(HTML_TAG_START.length());
 		}
 		/* Remove the last tag */
 		if (tempStr.endsWith(HTML_TAG_END)) {
 			tempStr = tempStr.substring(0, (tempStr.length()-HTML_TAG_END.length()));
 		}	
 		return tempStr;
 	}	

 	/** wrap the string in html tags.
 	 * @param inputStr input string 
 	 */	
 	final private String addHTMLTags(String inputStr) {
       return new String(HTML_TAG_START).concat(inputStr).concat(HTML_TAG_END); 
 	}	

 	public void setQuerryString(ArrayList parmValues) {
 		RdmDebug.entryExit("ScriptQualification.SetQuerryString");
 		super.setQuerryString(parmValues);
 	}

    /** retrieve all the rdm task from the task server.  This is needed
     * to check for the nesting cycle
     */
    public void getAllRDMTasks() {
        RdmDebug.entry("ScriptQualification.getAllRDMTasks");
        allRDMTasks = new ArrayList();

        // Only tasks whose ID starts with "ibm|rdm" are kept, with names trimmed, so name lookups
        // in TaskToid(String) match trimmed names only.
        LongKeyTable lkt = TWGRemoteTaskManager.getConTasks(
                RDMServer.getServiceNode(), Locale.getDefault());
        long[] tempLong = lkt.GetAllKeys();
        String tempStr = "";
        //copy over only the rdm tasks
        for (int i = 0; i < tempLong.length; i++) {
        	TWGConTask temp = (TWGConTask)lkt.FindObject(tempLong[i]);
        	
        	if (temp.getID().startsWith("ibm|rdm")) {
        		tempStr = temp.getName().trim();
        		
        		TaskToid currTask = new TaskToid(tempStr, tempLong[i]);
        		allRDMTasks.add(currTask);
        	}
        }
        RdmDebug.exit("ScriptQualification.getAllRDMTasks");
    }

 	/** read the command list of the given task and return the
 	 * subtasks that are known rdm tasks
 	 */
 	private final ArrayList getSubtasks(TaskToid currentTask) {
 	    RdmDebug.entry((new StringBuffer("ScriptQualification.getSubtask(")).append(currentTask.taskName).append(')').toString());
 	    ArrayList retAL = new ArrayList();
 	    boolean endFound = false;
 	    CommandListLineReader cllr = new CommandListLineReader();
 	    String currLine = null;
 	    String currTaskName = null;
 	    int currLineNum = 0;
 	    // Lines are read until "END" or "EOF". If neither appears, the loop depends on getListLine
 	    // for its end.
 	    if (cllr.retrieveCommandList(currentTask.taskToid, false)) {
     	    while (!endFound) {
     	    	currLine = cllr.getListLine(currLineNum);
     	    	if (currLine.equals("END") || currLine.equals("EOF")) {
     	    	       endFound = true;
     	    	    } else {
     	            // When no subtask name can be extracted from a line, the line is skipped; when
     	            // the name is not a known rdm task, its toid stays -1 and it is not added.
     	            currTaskName = ScriptDataManager.extractSubtaskFromCommandLine(currLine);

     	            if (currTaskName != null) {
     	                TaskToid newToid = new TaskToid(currTaskName);
     	                if (newToid.taskToid != -1) {
     	                    retAL.add(newToid);
     	                    
     	                }
     	            }

     	            currLineNum++;
     	    	}
     	    } 
 	    }
        RdmDebug.exit((new StringBuffer("ScriptQualification.getSubtask(")).append(currentTask.taskName).append(')').toString());
 	    return retAL;
 	}
    
    private class TaskToid {
        public String taskName;
        public long taskToid;
        
        public String toString() {
            return taskName;
        }
        
        TaskToid() {
            taskName = null;
            taskToid = -1;
        }
        
        /**
         * The toid stays -1 when no rdm task has this exact name, or when allRDMTasks has not been
         * loaded yet.
         */
        TaskToid(String newName) {
            taskName = newName;
            taskToid = -1;

            if(ScriptQualification.this.allRDMTasks != null)

            {
	            boolean found = false;
                int idx = 0; 
                int max = ScriptQualification.this.allRDMTasks.size();
	            while (found == false && idx < max) {
                    TaskToid temp = (TaskToid)ScriptQualification.this.allRDMTasks.get(idx);
                    if (temp.taskName.equals(taskName)) {
                        taskToid = temp.taskToid;
                        found = true;
                    }
                    idx++;
	            }
            }
        }
        
        TaskToid(long toid) {
            // Used for the top-level task, whose name is only a label built from the toid. For
            // example, toid 42 gives "Task 42".
            taskName = new String("Task "+toid);
            taskToid = toid;
        }
        
        TaskToid(String name, long toid) {
            taskName = name;
            taskToid = toid;
        }
    }

    public ScriptQualification() {
    	// Loaded here because the TaskToid(String) lookups in getSubtasks need the list before
    	// qualify runs.
    	getAllRDMTasks();
    }

	static Class loadClass(String className, boolean isSuperClass) {
		try {
			Class clazz = Class.forName(className);
			// When isSuperClass is false, the component type of the array class is returned, so
			// the caller passes an array type name.
			if (!isSuperClass)
				clazz = clazz.getComponentType();
			return clazz;
		} catch (ClassNotFoundException e) {
			String msg = e.getMessage();
			// A missing class is rethrown as an unchecked error carrying the original message.
			throw new NoClassDefFoundError(msg);
		}
	}

}
