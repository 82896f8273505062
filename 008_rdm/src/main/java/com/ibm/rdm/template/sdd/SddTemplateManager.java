/*
 * Registers the disk-scrub template with the task framework and supplies the notebook containers
 * it shows. The constructor passes the task name, NLS bundle and template id 11 to the superclass.
 * pInit runs the superclass setup and then initTaskTemplate, returning false at the first failure.
 * The property view builds its notebook with false and also sets the background color, while new,
 * edit and copy each build one with true.
 */
package com.ibm.rdm.template.sdd;

import com.ibm.rdm.template.base.TaskTemplateManager;
import com.tivoli.twg.log.TWGRas;

import java.awt.Container;

public class SddTemplateManager extends TaskTemplateManager implements SddTemplateConstants { 
                                                         
	//***************************************************************************
	//  SddTemplateManager
	//***************************************************************************	
	public SddTemplateManager() {
		super(true, "SecureDataDisposalTask", TEMPLATE_BUNDLE, TEMPLATE_ID);
	}
	
	//***************************************************************************
	//  pInit
	//***************************************************************************    
	public boolean pInit() {
		// Additional initialization for top level
		if (!super.pInit()) {
			return false;
		}
		// Perform any additional initialization for the template on the top level.		
		if(!initTaskTemplate()) {
			return false;
		}
		// Miscellaneous additional initialization
		sInstanceProperties = TEMPLATE_INSTANCE_PROP;
		return true;
	}    
		  
	//***************************************************************************	
    //	templateProperties
    //***************************************************************************
	protected Container templateProperties() {
		SddNotebook snb = new SddNotebook(this, false);
		// createFrameContents runs before the notebook is returned, so callers receive a built
		// container.
		snb.createFrameContents();
		setBackgroundFrameColor();
		return snb;
	}
              
    //***************************************************************************
    //	NewTask
    //***************************************************************************
	protected Container newTask() {
		TWGRas.entry(1L, "SddTemplateManager.newTask()");
		SddNotebook snb = new SddNotebook(this, true);
		snb.createFrameContents();
		TWGRas.entry(1L, "SddTemplateManager.newTask()");
		return snb;
	}
	
    //***************************************************************************
    //	editTask
    //***************************************************************************
	protected Container editTask(long lToid) {
		TWGRas.entry(1L, "SddTemplateManager.editTask()");
		SddNotebook snb = new SddNotebook(this, true);
		snb.createFrameContents();
		TWGRas.entry(1L, "SddTemplateManager.editTask()");
		return snb;
	}
	
    //***************************************************************************
    //	copyTask
    //***************************************************************************
	protected Container copyTask(long lToid) {
		TWGRas.entry(1L, "SddTemplateManager.copyTask()");
		SddNotebook snb = new SddNotebook(this, true);
		snb.createFrameContents();
		TWGRas.entry(1L, "SddTemplateManager.copyTask()");
		return snb;
	}
}
