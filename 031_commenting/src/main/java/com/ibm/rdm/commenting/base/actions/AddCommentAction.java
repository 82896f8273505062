/*
 * Adds a comment to the fragment selected in a viewer, reusing the enablement, label and icons of
 * EditCommentAction and handing the fragment's location id to the CommentingFacade singleton.
 */
package com.ibm.rdm.commenting.base.actions;

import com.ibm.rdm.commenting.base.facade.CommentingFacade;
import com.ibm.rdm.ui.gef.editor.IFragment;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action to create a comment.  
 */
public class AddCommentAction extends EditCommentAction {
	
	public AddCommentAction(IWorkbenchPart workbenchPart, EditPartViewer viewer){
		super(workbenchPart, viewer);
	}
	
	/**
	 * Stops without a fragment or location id; the facade's boolean result is ignored, and with no
	 * registered implementation the default facade returns false and nothing happens.
	 */
	public void run() {

		IFragment fragment = getFragment();
		if(fragment == null) {
			return;
		}
		String id = fragment.getLocationId(); 
		if(id == null) {
			return;
		}
		CommentingFacade.getInstance().addComment(getWorkbenchPart(), id);
	}
	
	/**
	 * The mini icon is cleared only after the superclass has been disposed.
	 */
	public void dispose() {
		super.dispose();
		miniIcon = null;
	}
	
}
