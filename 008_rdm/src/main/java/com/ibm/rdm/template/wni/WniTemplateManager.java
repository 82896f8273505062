package com.ibm.rdm.template.wni;

import com.ibm.rdm.template.base.TaskTemplateManager;
import com.tivoli.twg.log.TWGRas;

import java.awt.Container;

/**
 * Interface between Windows NT Intel template and the "shared" control for
 * new/edit task.
 */

public class WniTemplateManager extends TaskTemplateManager
	implements WniTemplateConstants
{
/**
 * WniTemplateManager default constructor.
 */
public WniTemplateManager()
{
	// The trailing 14 is this template's id, the same value used in the WNI validation and usage
	// queries.
	super(true,
		  "WniTask",
		  "com.ibm.rdm.template.wni.nls.WniNLS",
		  14);
}
/**
 * Persector specific initialization.
 */
public boolean pInit()
{
    // Base initialization must succeed first; on failure this returns before the entry trace, so
    // no matching exit is logged.
    if (!super.pInit())
		return(false);
            
	TWGRas.entry(1L,"WniTemplateManager.pInit()");

	// ****************************************************************
	// Template Specific initialization.
	// ****************************************************************
	
	// Initialize task instance
	if (!initTaskTemplate())
 		return(false);
 	
    // Defines the specific "task instance" property sheets and it's
    // associated scripts for the "target client" screen
    sInstanceProperties="com/ibm/rdm/template/wni/WniInstance.properties";
    TWGRas.debug(1L, "sInstanceProperties = " + sInstanceProperties );
 	
	TWGRas.exit(1L,"WniTemplateManager.pInit()");
    return(true);
}
/**
 * Creates a notebook to edit the template's properties.
 */
protected Container templateProperties()
{
	TWGRas.entry(1L,"WniTemplateManager.templateProperties()");
	
	// The false flag opens the notebook for template properties, while the task-oriented entry
	// points pass true.
	WniNotebook wniNotebook = new WniNotebook(this,false);
	
	wniNotebook.createFrameContents();

	// The background colour is set after the frame contents exist, so it applies to the built
	// components.
	setBackgroundFrameColor();
	
	// This second call logs another entry rather than an exit, so traces show two entries per
	// call.
	TWGRas.entry(1L,"WniTemplateManager.templateProperties");
	return(wniNotebook);
}
/**
 * Creates wizard to create new task.
 */
protected Container newTaskWizard()
{
	TWGRas.entry(1L,"WniTemplateManager.newTaskWizard()");
	
	WniWizard WniWizard = new WniWizard(this,true);
	
	WniWizard.createFrameContents();

	setBackgroundFrameColor();
	
	// Logs an entry again at the end rather than an exit.
	TWGRas.entry(1L,"WniTemplateManager.newTaskWizard()");

	return(WniWizard);
}

/**
 * Creates a notebook to add a task to the deployment queue.
 */
protected Container newTask()
{
	TWGRas.entry(1L,"WniTemplateManager.newTask()");
	
	WniNotebook wniNotebook = new WniNotebook(this,true);
	
	wniNotebook.createFrameContents();

	setBackgroundFrameColor();
	
	TWGRas.entry(1L,"WniTemplateManager.newTask()");

	return(wniNotebook);    
}

/**
 * Creates a notebook in preparation for editing a task already on the
 * deployment queue.
 */
protected Container editTask(long lToid)
{
	TWGRas.entry(1L,"WniTemplateManager.editTask()");
	
	// The task id is not passed to the notebook, so edit and copy build the same notebook as a new
	// task.
	WniNotebook wniNotebook = new WniNotebook(this,true);
	
	wniNotebook.createFrameContents();

	setBackgroundFrameColor();
	
	TWGRas.entry(1L,"WniTemplateManager.editTask()");

	return(wniNotebook);
}
/**
 * Creates a notebook to copy a task that is already in the
 * deployment queue.
 */
protected Container copyTask(long lToid)
{
	TWGRas.entry(1L,"WniTemplateManager.copyTask()");
	
	WniNotebook wniNotebook = new WniNotebook(this,true);
	
	wniNotebook.createFrameContents();

	setBackgroundFrameColor();
	
	TWGRas.entry(1L,"WniTemplateManager.copyTask()");

	return(wniNotebook);
}
}
