/*
 * Specializes the public tag selection panel for general tags by overriding three hooks: the tree
 * title label, the dialog used to create a new tag, and the privacy flag, which is always true
 * here.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.dialogs.NewGeneralTagDialog;
import com.ibm.rdm.ui.tag.dialogs.NewPublicTagDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * General tag selection panel
 *
 */
public class ExistingGeneralTagPanel extends ExistingPublicTagPanel {

	Button sharedRadio;
	
	public ExistingGeneralTagPanel(Composite parent, Project project, int style) {
		super(parent, project, style);
	}
	
	@Override
	protected void createRepositoryTreeViewerTitle(Composite composite) {       
        Label treeViewerTitle = new Label(composite, SWT.NONE);
        treeViewerTitle.setText(TagUIMessages.TagSelectionDialog_Global_Tree_Title);
        treeViewerTitle.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));
	}

	@Override
	protected NewPublicTagDialog getNewTagDialog() {
		// The new-tag dialog is parented to this panel's shell and scoped to the project held by
		// the base panel.
		return new NewGeneralTagDialog(getShell(), getCurrentProject());
	}
	
	@Override
	protected boolean isPrivate() {
		return true;
	}
}
