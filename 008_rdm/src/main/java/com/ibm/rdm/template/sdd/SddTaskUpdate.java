/*
 * Prepares a template task update from the command's input. The task parameter info is taken from
 * input parameter 1, then the common and task-parameter update steps run in that order. The
 * command-work and delete hooks only return true and null.
 */
package com.ibm.rdm.template.sdd;

import com.ibm.rdm.template.base.TaskUpdateManager;
import com.ibm.rdm.template.datacommon.TaskIpcData;
import com.tivoli.twg.libs.Command;

public class SddTaskUpdate extends TaskUpdateManager implements SddTemplateConstants {
  
	//***************************************************************************
	//	prepareTemplateTaskUpdate
	//***************************************************************************
	public boolean prepareTemplateTaskUpdate() {	
		// Input parameter 1 must be a TaskIpcData, or the cast throws ClassCastException; the
		// field is set before the two prepare steps run.
		arrlTaskParamInfo = ((TaskIpcData)getCommandInputParameter(command, 1)).getTaskParamInfo();
		prepareCommonTaskUpdate();		
		prepareTaskParameterUpdate();		
		return true;
	}
	
	//***************************************************************************
	//	doTemplateCommandWork
	//***************************************************************************
	public boolean doTemplateCommandWork(Command c) {
		return true;
	}
		
	//***************************************************************************
	//	doTemplateDeleteTaskInstance
	//***************************************************************************
	public String[] doTemplateDeleteTaskInstance(long lToid) {
		return null;
	}
}
