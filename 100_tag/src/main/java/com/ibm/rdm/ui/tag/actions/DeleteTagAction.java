/*
 * Deletes a tag from its project after the user confirms, then drops the tag from the list shown
 * in the tag viewer. run asks TagUtil to delete and stores the response code, which refreshView
 * reads to decide whether to change the view. The second constructor passes no viewer, for
 * subclasses that locate the tag and project another way.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.TagUIPlugin;
import com.ibm.rdm.ui.tag.editparts.TagListPart;
import com.ibm.rdm.ui.tag.editparts.TagViewer;

import java.util.HashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

public class DeleteTagAction extends TagViewerAction {
	
	public static final String ID = "rdm.ui.tag.delete"; //$NON-NLS-1$

	/**
	 * Holds the result of the last deleteTag call; refreshView changes the list only when it is
	 * 200.
	 */
	int responseCode;
	
	public DeleteTagAction(final TagViewer tagViewer) {
		super(tagViewer, TagUIMessages.DeleteTagAction_Name);
		setId(ID);
		// The Delete key triggers this action when it is bound in the viewer.
		setAccelerator(SWT.DEL);
	}
	
	public DeleteTagAction(final String actionName) {
		super(null, actionName);
		setId(ID);
		setAccelerator(SWT.DEL);
	}

	public void run() {
		Tag tag = getSelectedTag();
		  if (tag != null) {
			  boolean confirm = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), 
				        TagUIMessages.DeleteTagAction_Confirmation_Title, 
				        NLS.bind(TagUIMessages.DeleteTagAction_Confirmation_Text, tag.getName()));
			  if(confirm){
				  try {
					  // Any exception from the delete or the refresh is logged, and the view is
					  // left as it was.
					  responseCode=TagUtil.getInstance().deleteTag(getProject(), tag);
					  refreshView();
				} catch (Exception e) {
					RDMPlatform.log(TagUIPlugin.getPluginId(), e);
				}
			  }
		  }
	}
	
	@Override
	public void refreshView() {
		// Reads the selection again, so the tag deleted in run must still be the selected one.
		Tag tag = getSelectedTag();
		if(responseCode==200){
			// The tag map belongs to the TagListPart that contains the focused tag part, and it is
			// keyed by the tag URL in string form.
			HashMap<String, Tag> tagMap=((TagListPart)tagViewer.getFocusEditPart().getParent()).getTagMap();
			// The list is refreshed only if the key was present; a tag missing from the map leaves
			// the view untouched.
			if(tagMap.containsKey(tag.getURL().toString())){
				tagMap.remove(tag.getURL().toString());
				((TagListPart)tagViewer.getFocusEditPart().getParent()).refresh(tagMap);
			}
		}
	}

	public void runWithEvent(Event event) {
		super.runWithEvent(event);
	}
}
