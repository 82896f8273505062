package com.ibm.rdm.ui.explorer.editparts.policies;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;

/**
 * Moves artifacts and folders dropped onto a project into the project's root folder.
 */
public class ProjectEditPolicy extends ResourceDropEditPolicy {

	private final Project project;
	private FolderTag rootFolder;

	public ProjectEditPolicy(Project project) {
		this.project = project;
	}

	protected Project getTargetProject() {
		return project;
	}

	/**
	 * The root folder, read once from the repository.
	 */
	protected FolderTag getTargetFolder() {
		// A null result is not kept, so the next drop reads the root folder again. getCommand then
		// gives no command.
		if (rootFolder == null) {
			rootFolder = FolderUtil.getRootProjectFolder(project);
		}
		return rootFolder;
	}
}
