/*
 * A GEF command that sets or clears a collection's project snapshot. execute records the current
 * snapshot and builds the new one before applying it, so redo and undo just swap between these two
 * stored artifacts.
 */
package com.ibm.rdm.collection.ui.commands;

import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.CollectionFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.commands.Command;

public class AssociateProjectSnapshotCommand extends Command implements IRefreshCollectionCommand {
	
	private ArtifactCollection collection;
	private Artifact oldSnapshotArtifact;
	private Artifact newSnapshotArtifact;
	private URI snapshotURI;
	
	public AssociateProjectSnapshotCommand(ArtifactCollection collection,
			URI snapshotURI) {
		super();
		this.collection = collection;
		this.snapshotURI = snapshotURI;
	}

	@Override
	public void execute() {
		setup();
		redo();
	}

	@Override
	public void redo() {
		collection.setProjectSnapshot(newSnapshotArtifact);
	}

	@Override
	public void undo() {
		collection.setProjectSnapshot(oldSnapshotArtifact);
	}
	
	private void setup(){
		// Read at execute time rather than construction, so undo restores whatever was set when
		// the command ran.
		oldSnapshotArtifact = collection.getProjectSnapshot();
		// A null URI clears the snapshot instead of pointing at a new artifact.
		if(snapshotURI == null){
			newSnapshotArtifact = null;
		} else {
			newSnapshotArtifact = CollectionFactory.eINSTANCE.createArtifact();
			newSnapshotArtifact.setUri(snapshotURI);
		}
	}

}
