/*
 * Gives the shared drop logic a folder as its target: moves go into this folder, inside a project
 * object rebuilt on each call from the folder's repository and project name.
 */
package com.ibm.rdm.ui.explorer.editparts.policies;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.tag.FolderTag;

/**
 * Moves artifacts and folders dropped onto a folder into that folder.
 */
public class FolderEditPolicy extends ResourceDropEditPolicy {

	private final FolderTag folder;

	public FolderEditPolicy(FolderTag folder) {
		this.folder = folder;
	}

	protected Project getTargetProject() {
		return Factory.createProject(folder.getRepository(), folder.getProjectName());
	}

	protected FolderTag getTargetFolder() {
		return folder;
	}
}
