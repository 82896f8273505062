package com.ibm.rdm.ui.tag.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.TagUIMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog used to rename a tag
 *
 */
public class RenameTagDialog extends EditTagDialog {

	/**
	 * The dialog constructor
	 * 
	 * @param parentShell The parent shell
	 * @param project The current project
	 * @param tag The tag being edited
	 */
	public RenameTagDialog(Shell parentShell, Project project, Tag tag) {
		super(parentShell, project, tag);
		setTitle(TagUIMessages.RenameTagDialog_title);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.tag.dialogs.EditTagDialog#getTagDescription()
	 */
	@Override
	public String getTagDescription() {
		// Renaming keeps the existing description unchanged, since this dialog creates no
		// description control to edit it.
		return tag.getDescription();
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.tag.dialogs.EditTagDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The parent result is cast to Composite, so EditTagDialog must keep returning a Composite
		// from createDialogArea.
		Composite control = (Composite) super.createDialogArea(parent);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Fixed hints of 300 by 70 keep the dialog compact, because only the name field is shown.
		gd.widthHint = 300;
		gd.heightHint = 70;
		control.setLayoutData(gd);
		
		return control;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.tag.dialogs.EditTagDialog#createDescriptionControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected void createDescriptionControl(Composite parent) {
	}
}
