/*
 * Base for GEF selection actions that work on one selected EditPart. calculateEnabled requires
 * exactly one selected object, which must be an EditPart, and then asks the subclass. The
 * accessors read that single element. dispose clears the workbench part and the selection provider
 * after the base disposal.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.gef.editor.IFragment;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action that is enabled only when exactly one edit part is selected.
 */
public abstract class SingleSelectionAction extends SelectionAction  {
	
	public SingleSelectionAction(IWorkbenchPart part) {		
		super(part);		
	}

	protected boolean calculateEnabled() {			
		List selectedObjects = getSelectedObjects();		
		if (selectedObjects.size() == 1 && selectedObjects.get(0) instanceof EditPart){				
			if(calculateEnabled((EditPart)selectedObjects.get(0))){
				return true;
			}
		}
		return false;		
	}

	protected abstract boolean calculateEnabled(EditPart part);
	
	protected EditPart getSelectedPart() {
		// Throws if the selection is empty, so call this only while calculateEnabled would hold.
		return (EditPart)getSelectedObjects().get(0);
	}

	protected IFragment getFragment() {
		IFragment fragment = null;
		
		EditPart editpart = getSelectedPart();		
		if (editpart == null) 
		{
			return null;
		}
		if(editpart instanceof IFragment) 
		{
			fragment = (IFragment) editpart;
		} 
		else 
		{
			// A part that is not itself an IFragment is asked for an IFragment adapter instead.
			fragment = editpart.getAdapter(IFragment.class);
		}
		return fragment;
	}
	
	@Override
	public void dispose() {
		super.dispose();
		setWorkbenchPart(null);
		setSelectionProvider(null);
	}
}
