package com.ibm.rdm.template.refactor;

import org.eclipse.emf.ecore.EObject;

/**
 * An IRenameHandler is used to rename an RDM artifact. Handlers are obtained
 * from an IRenameHandlerFactory contributed via
 * the extension point com.ibm.rdm.template.renameHandler.
 */
public interface IRenameHandler {

	/**
	 * Called by the framework to rename the RDM artifact.
	 * @param model
	 *            The model root object representing the RDM artifact.
	 * @param newName
	 *            The new name of the artifact.
	 */
	public void renameArtifact(EObject model, String newName);
}
