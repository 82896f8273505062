/*
 * A GEF command that appends an artifact, built once from a URL string in the constructor, to a
 * collection's artifact list, and undoes by removing that same artifact instance.
 */
package com.ibm.rdm.collection.ui.commands;

import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.CollectionFactory;
import com.ibm.rdm.collection.ui.CollectionUIMessages;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.commands.Command;

/**
 * Command to add an artifact to a collection
 * 
 */
public class AddArtifactCommand extends Command implements IRefreshCollectionCommand {
	private ArtifactCollection collection;
	private Artifact artifact;

	public AddArtifactCommand(String url, ArtifactCollection collection) {
		super(CollectionUIMessages.AddArtifactCommand_AddArtifactToCollection);
		this.collection = collection;
		// The artifact is created here rather than in execute, so undo removes exactly the
		// instance that execute added.
		this.artifact = CollectionFactory.eINSTANCE.createArtifact();
		artifact.setUri(URI.createURI(url));
	}

	public void execute() {
		collection.getArtifacts().add(artifact);

	}

	public void undo() {
		collection.getArtifacts().remove(artifact);
	}

}
