/*
 * Folder edit dialog used only for renaming. It sets a rename title, gives the dialog area size
 * hints, builds no description control and always reports an empty description.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.RDMUIMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RenameFolderDialog extends EditFolderDialog {

	public RenameFolderDialog(Shell parentShell, Project project,
			FolderTag folderTag) {
		super(parentShell, project, folderTag);
		setTitle(RDMUIMessages.RenameFolderDialog_title);
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);

		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Width 300 and height 70 give the area room for the name field alone, since no
		// description control is created.
		layoutData.widthHint = 300;
		layoutData.heightHint = 70;
		composite.setLayoutData(layoutData);

		return composite;
	}

	public String getTagDescription() {
		// The description is always the empty string, because no description control is built.
		return ""; //$NON-NLS-1$
	}

	protected void createDescriptionControl(Composite composite) {
	}
}
