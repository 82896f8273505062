package com.ibm.rdm.ui.tag.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.dialogs.TagSelectionDialog;
import com.ibm.rdm.ui.tag.TagUIMessages;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;

/**
 * The "apply general tags" dialog
 *
 */
public class ApplyTagsDialog extends TagSelectionDialog {

	/**
	 * The dialog constructor
	 * 
	 * @param parentShell The parent shell
	 * @param project The current project
	 * @param resourceTags The tags currently applied to the current resource
	 */
	public ApplyTagsDialog(Shell parentShell, Project project, ArrayList<Tag> resourceTags) {
		// The final argument lets the dialog offer private tags as well as shared ones; the dialog
		// is opened with the resource's current tags as the starting set.
		super(parentShell, project, resourceTags, true);
		setTitle(TagUIMessages.ApplyTagsDialog_title);
	}
}
