/*
 * Base action for work on the tag that has focus in a TagViewer. isEnabled finds the focused tag
 * and checks the permission that matches its scope in the viewer's project. Subclasses can use
 * getSelectedTag and getProject and may override the empty refreshView hook.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.editparts.TagPart;
import com.ibm.rdm.ui.tag.editparts.TagViewer;
import com.ibm.rdm.ui.tag.figures.TagFigure;

import org.eclipse.jface.action.Action;

public class TagViewerAction extends Action {
	
	public final static String ID = "rdm.ui.tag.rename"; //$NON-NLS-1$

	protected TagViewer tagViewer;
	protected TagFigure fig;
	
	public TagViewerAction(TagViewer tagViewer, String actionName) {
		super(actionName);
		this.tagViewer = tagViewer;
	}
	
	/**
	 * Public tags need the saveResource permission and private tags the savePrivateTag permission.
	 * With no tag in focus, the action is disabled.
	 */
	public boolean isEnabled() {
		Tag tag = getSelectedTag();
		if (tag == null) {
			return false;
		}
		// Any scope other than PUBLIC or PRIVATE disables the action.
		switch(tag.getScope()){
			case PUBLIC:
				return getProject().getPermission("com.ibm.rrs.saveResource").getIsAllowed(); //$NON-NLS-1$
			case PRIVATE:
				return getProject().getPermission("com.ibm.rrs.savePrivateTag").getIsAllowed(); //$NON-NLS-1$
			default:
				return false;		
		}			
	}
	
	public Tag getSelectedTag(){
		// Only a focused TagPart yields a tag; no focus or any other kind of edit part gives null,
		// which disables the action.
		if(tagViewer.getFocusEditPart() != null && tagViewer.getFocusEditPart() instanceof TagPart){			
			TagPart tagPart = (TagPart) tagViewer.getFocusEditPart();
		    return tagPart.getModel();		    
		}
		return null;
	}

	public Project getProject(){
		return tagViewer.getProject();
	}
	
	/*
	 * Default for subclasses.
	 */
	public void refreshView() {}
}
