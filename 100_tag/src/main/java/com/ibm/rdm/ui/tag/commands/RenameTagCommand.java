/*
 * Renames the tag shown by a TagPart. It builds a copy of the tag that differs only in its name,
 * saves it with TagUtil.updateTag for the viewer's project, and refreshes the part with the copy.
 * If the name is already used in the project, the user is asked whether to go on. The command
 * cannot be undone, and errors are logged.
 */
package com.ibm.rdm.ui.tag.commands;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.TagUIPlugin;
import com.ibm.rdm.ui.tag.editparts.TagPart;
import com.ibm.rdm.ui.tag.editparts.TagViewer;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class RenameTagCommand extends Command{

	TagViewer viewer;
	TagPart tagPart;
	String newName;

	public RenameTagCommand(TagViewer viewer, TagPart tagPart, String newName) {
		this.viewer = viewer;
		this.tagPart = tagPart;
		this.newName = newName;
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public boolean canUndo() {
		return false;
	}

	@Override
	public void execute() {
		Tag tag = tagPart.getModel();		
        try {
            // Answering no leaves the tag unchanged; answering yes saves it even though the name
            // is already taken.
            if(!TagUtil.getInstance().isTagNameUnique(viewer.getProject(), newName)) {
                if (!MessageDialog.openQuestion(
                        Display.getDefault().getActiveShell(), TagUIMessages.Warning,
                        TagUIMessages.NewPublicTagDialog_tag_exists))
                    return;
            }
            
            // URL, term, project, description, scope and creator are carried over, so the update
            // replaces the existing tag rather than creating a new one.
            Tag updatedTag = new Tag(tag.getURL(), tag.getTerm(), tag.getProjectName(), this.newName, tag.getDescription(), tag.getScope(), tag.getCreatorId());
            TagUtil.getInstance().updateTag(viewer.getProject(), updatedTag);
            tagPart.refresh(updatedTag);
            viewer.setSelection(viewer.getSelection());
        } catch (Exception e) {
            // Failures are logged without telling the user, and the part keeps its old name.
            RDMPlatform.log(TagUIPlugin.getPluginId(), e);
        }
	}
	
}
