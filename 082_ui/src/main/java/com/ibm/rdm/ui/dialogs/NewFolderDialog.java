/*
 * Lets the user name a new folder under a parent folder, reusing the public tag dialog. The
 * constructor fills in the parent's project name when it is missing, and derives the project from
 * the parent when none is given. validate turns the typed name into a status that drives the
 * buttons and the status line. No description field is shown.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.tag.dialogs.NewPublicTagDialog;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class NewFolderDialog extends NewPublicTagDialog {

	private FolderTag parentFolder;

	public NewFolderDialog(Shell parentShell, Project project,
			FolderTag parentFolder, Tag.Scope scope) {
		super(parentShell, project, scope);
		this.parentFolder = parentFolder;
		if (this.parentFolder != null && this.parentFolder.getProjectName() == null) {
			// A null project name means the parent's properties have not been loaded yet. They are
			// fetched here so the project can be built from the name below.
			parentFolder.fetchProperties2(null, new QueryProperty[0]);
		}
		if (this.parentFolder != null && this.project == null) {
			this.project = Factory.createProject(parentFolder.getRepository(),
					parentFolder.getProjectName());
		}
		setTitle(RDMUIMessages.NewFolderDialog_title);
	}

	public NewFolderDialog(Shell parentShell, Project project, URL parentUrl) {
		// Wraps the URL in a FolderTag with empty strings in public scope. Its project name starts
		// out null, so the main constructor fetches it.
		this(parentShell, project, new FolderTag(parentUrl, Tag.Term.FOLDER, "", "", ""), Tag.Scope.PUBLIC); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	protected void createNameControl(Composite composite) {
		super.createNameControl(composite);
		setNameLabel(RDMUIMessages.NewFolderDialog_NewFolderDialog_name);
	}

	protected void validate() {
		IStatus status = new Status(IStatus.OK, RDMUIPlugin.getPluginId(), ""); //$NON-NLS-1$
		// A blank or whitespace-only name gives an error prompting for a name.
		if (tagName.trim().length() == 0) {
			status = new Status(IStatus.ERROR, RDMUIPlugin.getPluginId(),
					RDMUIMessages.NewFolderDialog_name_prompt); 
			
		} else {
			//If user has already typed in a folder name, check for validity
			tagName = tagName.trim();
			// The user is asked only when the name already exists under the parent. Answering yes
			// keeps the status OK, so a duplicate is allowed; answering no yields a warning.
			if (tagNameExists() && !MessageDialog.openQuestion(getShell(), RDMUIMessages.Warning, RDMUIMessages.NewFolderDialog_name_exists)) {
				status = new Status(IStatus.WARNING, "com.ibm.rdm.ui", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
		}
		// Runs last, so an invalid name overrides any earlier status. A name that both exists and
		// contains invalid characters ends as an error, not a warning.
		if (!ResourceUtil.isValidResourceName(tagName.trim())) {
			status = new Status(IStatus.ERROR, RDMUIPlugin.getPluginId(),
					RDMUIMessages.RenameArtifactAction_Invalid_Characters);
		}
		updateButtonsEnableState(status);
		updateStatus(status);
	}

	protected boolean tagNameExists() {
		return tagNameExists(tagName);
	}

	protected boolean tagNameExists(String tagName) {
		// Uniqueness is checked within the project and the parent folder.
		return !FolderUtil.isFolderNameUnique(project, parentFolder, tagName);
	}

	/**
	 * Left empty so that no description control is built.
	 */
	protected void createDescriptionControl(Composite composite) {
	}
}
