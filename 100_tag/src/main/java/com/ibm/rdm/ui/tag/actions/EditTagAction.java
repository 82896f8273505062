/*
 * Edits a tag's name and description in a dialog and saves the changes through TagUtil.
 * runWithEvent copies the selected tag, lets EditTagDialog work on the copy, writes the dialog
 * values back into it, updates the tag on the server, and then refreshes the focused TagPart with
 * the copy. The copy stays in modifiedTag for refreshView.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.TagUIPlugin;
import com.ibm.rdm.ui.tag.dialogs.EditTagDialog;
import com.ibm.rdm.ui.tag.editparts.TagPart;
import com.ibm.rdm.ui.tag.editparts.TagViewer;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

public class EditTagAction extends TagViewerAction {
	
	public static final String ID = "rdm.ui.tag.edit"; //$NON-NLS-1$

	/**
	 * Stays null until a tag has been edited, and refreshView does nothing while it is null.
	 */
	Tag modifiedTag = null;
	
	public EditTagAction(TagViewer tagViewer) {
		super(tagViewer, TagUIMessages.EditTagAction_Name);
		setId(ID);
	}
	
	public EditTagAction(String actionName) {
		super(null, actionName);
		setId(ID);
	}
	
	
	@Override
	public void run() {}
	
	public void runWithEvent(Event event) {
		  Tag tag = getSelectedTag();
		  if (tag != null) {
			  // The copy keeps the URL, term, project, scope and the old name and description, so
			  // the original tag is not touched if the dialog is cancelled or the update fails.
			  modifiedTag = new Tag(tag.getURL(),tag.getTerm(),tag.getProjectName(),tag.getName(),tag.getDescription(),tag.getScope(),null);
			  EditTagDialog dialog = new EditTagDialog(Display.getDefault().getActiveShell(), getProject(), modifiedTag);
			  int result = dialog.open();
			  // 0 is the OK return code of a JFace window; any other result discards the edit.
			  if (result == 0) {
				  try {
				       modifiedTag.setName(dialog.getTagName());
				       modifiedTag.setDescription(dialog.getTagDescription());
				       
					TagUtil.getInstance().updateTag(getProject(), modifiedTag);
					refreshView();
				} catch (Exception e) {
					RDMPlatform.log(TagUIPlugin.getPluginId(), e);
				}
			  }
		  }
	}

	public void refreshView() {
		if(tagViewer!=null && modifiedTag!=null){
			((TagPart)tagViewer.getFocusEditPart()).refresh(modifiedTag);
			// Sets the viewer's current selection again after the part has been refreshed with the
			// edited tag.
			tagViewer.setSelection(tagViewer.getSelection());
		}
	}
}
