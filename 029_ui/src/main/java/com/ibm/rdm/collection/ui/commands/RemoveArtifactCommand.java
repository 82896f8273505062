package com.ibm.rdm.collection.ui.commands;

import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.repository.client.utils.ResourceUtil;

import java.util.List;

import org.eclipse.gef.commands.Command;

/**
 * Command to remove an artifact from a collection
 * 
 */
public class RemoveArtifactCommand extends Command implements IRefreshCollectionCommand {
	private String url;
	private ArtifactCollection collection;
	private Artifact removedArtifact;
	private int location;

	public RemoveArtifactCommand(String url, ArtifactCollection collection) {
		super();
		// Revision suffix is stripped so the match below compares URIs without a revision; stored
		// URIs are stripped there as well.
		this.url = ResourceUtil.getUriWithoutRevision(url);
		this.collection = collection;
	}

	public void execute() {
		List<Artifact> artifacts = collection.getArtifacts();
		for(int i = 0; i < artifacts.size(); i++) {
			Artifact artifact = artifacts.get(i);
			// Only the first match is removed; if none matches, removedArtifact stays null and
			// undo would insert null at index 0.
			if (ResourceUtil.getUriWithoutRevision(artifact.getUri().toString()).equals(url)) {
				removedArtifact = artifact;
				// The index is kept so undo puts the artifact back in its original position.
				location = i;
				artifacts.remove(artifact);
				break;
			}
		}
	}

	public void undo() {
		collection.getArtifacts().add(location, removedArtifact);
	}

}
