package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.template.TemplateEntry;
import com.ibm.rdm.template.refactor.RefactorUtil;
import com.ibm.rdm.ui.RDMUIMessages;

import java.io.IOException;

/**
 * Rename Dialog for Templates
 * 
 */
public class RenameTemplateDialog extends CreateTemplateDialog {

	/**
	 * Constructs a Dialog for renaming a template
	 * 
	 * @param project
	 * @param template
	 */
	public RenameTemplateDialog(Project project, TemplateEntry template) {
		super(project, template.getUrl(), template.getMimeType());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.ui.dialogs.CreateTemplateDialog#getTitle()
	 */
	public String getTitle() {
		return RDMUIMessages.LinkedTemplateFigure_Rename_Artifact;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.ui.dialogs.CreateTemplateDialog#getMessage()
	 */
	public String getMessage() {
		return RDMUIMessages.LinkedTemplateFigure_Enter_New_Name;
	}

	/**
	 * @return the new name
	 */
	public String getNewName() {
		return dialog.getValue();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.ui.dialogs.CreateTemplateDialog#validate(java.lang.String)
	 */
	protected String validate(String newText) {

		// Reusing the current name is flagged as an error with an empty message, so OK is blocked
		// without a message.
		if (name.equals(newText)) {
			error = true;
			return ""; //$NON-NLS-1$
		}

		String superText = super.validate(newText);

		// Only the "already exists" message sets the error flag; other messages from the
		// superclass are returned unchanged.
		if (superText != null
				&& superText
						.equals(RDMUIMessages.CreateTemplateDialog_Already_Exists)) {
			error = true;
		}

		return superText;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.ui.dialogs.CreateTemplateDialog#showConfirm(java.lang.String)
	 */
	protected void showConfirm(String value) {
		// No confirmation is shown; the rename is done in performFinish
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.ui.dialogs.CreateTemplateDialog#performFinish()
	 */
	protected boolean performFinish() {

		// The rename runs here directly; an IOException is printed and false is returned.
		String newName = dialog.getValue();

		try {
			RefactorUtil.getInstance().renameArtifact(project.getJFSProject(),
					resource, newName, contentType);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
