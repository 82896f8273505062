package com.ibm.rdm.template.cmos;

import com.ibm.rdm.template.base.TaskTemplateManager;
import com.tivoli.twg.log.TWGRas;

import java.awt.Container;

/**
 * RDM class for all template-specific data manipulation functions.
 * 
 * This class specializes the TaskTemplateManager
 * 
 */
public class CmosTemplateManager  extends TaskTemplateManager implements
        CmosTemplateConstants {
    // ******************************************************************************************
    /**
     * pInit() -- do any initialization that needs to be done before any
     * events are processed
     * 
     * @return true if initialization succeeded, false otherwise
     * 
     */
    public boolean pInit() {
        // Base initialization must succeed before the template is set up; either failure stops
        // pInit.
        if ( !super.pInit())
            return false;

        if (!initTaskTemplate())
    		return false;

        // assign the filename for the task parameters specific to this template.
		sInstanceProperties = TEMPLATE_INSTANCE_PROP;
		    	
		return true;

    } // end of CmosTemplateManager.pInit()

    // ******************************************************************************************
    /**
     * templateProperties() -- creates the template properties notebook.
     * 
     * @return Container
     */
    protected Container templateProperties() {
        // false builds the template-properties notebook; the task methods below pass true.
        CmosNotebook retval = new CmosNotebook(this, false);
        retval.createFrameContents();
        
       	setBackgroundFrameColor();

        return retval;

    } // end of CmosTemplateManager.templateProperties()


    // ******************************************************************************************
    /**
     * newTask() -- creates the notebook for a new task.
     * 
     * @return Container
     */
    protected Container newTask() {
        TWGRas.entry(1L, "CmosTemplateManager.newTask()");
        
        CmosNotebook retval = new CmosNotebook(this, true);
        retval.createFrameContents();
    
	   	// Logged as entry again rather than exit, so trace output shows two entries for one call.
	   	TWGRas.entry(1L, "CmosTemplateManager.newTask()");

        return retval;

    } // end of CmosTemplateManager.newTask()


    // ******************************************************************************************
    /**
     * editTask() -- creates the notebook for editing a task.
     * 
     * @return Container
     */
    protected Container editTask(long iSelectedTaskId) {
    	TWGRas.entry(1L, "CmosTemplateManager.editTask()");
        // The selected task id is not passed on; edit, copy and new build the same notebook.
        CmosNotebook retval = new CmosNotebook(this, true);
        retval.createFrameContents();
    
       	TWGRas.entry(1L, "CmosTemplateManager.editTask()");
       	
        return retval;

    } // end of CmosTemplateManager.editTask()


    // ******************************************************************************************
    /**
     * copyTask() -- creates the notebook for copying a task.
     * 
     * @return Container
     */
    protected Container copyTask(long iSelectedTaskId) {
		TWGRas.entry(1L, "CmosTemplateManager.copyTask()");
    	
		CmosNotebook retval = new CmosNotebook(this, true);
        retval.createFrameContents();
    
        TWGRas.entry(1L, "CmosTemplateManager.copyTask()");

        return retval;

    } // end of CmosTemplateManager.copyTask()

 
    public CmosTemplateManager () {
        // TEMPLATE_ID here must match the templateId hard-coded in the SQL constants.
        super(true, "CmosTask", TEMPLATE_BUNDLE, TEMPLATE_ID);

    } // end of CmosTemplateManager.CmosTemplateManager()


} // end of CmosTemplateManager
