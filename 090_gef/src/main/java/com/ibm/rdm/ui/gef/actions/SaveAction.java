/*
 * Replaces the base save behavior with a GEFFacade save of the page's input. That input is
 * captured once, when the action is built. dispose also clears the workbench part.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.gef.base.facade.GEFFacade;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IEditorPart;

public class SaveAction extends org.eclipse.gef.ui.actions.SaveAction { 
	
	private IAdaptable input;
	
	public SaveAction(IEditorPart editor) {
		super(editor);
		input = editor.getSite().getPage().getInput();
	}
	
	
    /**
     * Save the contents of editor input
     */
    public void run() {	
    	GEFFacade.getInstance().saveEditor(input);
    }	
    
    public void dispose(){
    	super.dispose();
    	setWorkbenchPart(null);
    }
}
