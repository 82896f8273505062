/*
 * Sets a diagram's master to the diagram of the sketch loaded from a given address, and keeps both
 * the old and the new master so undo and redo only swap references.
 */
package com.ibm.sid.ui.sketch.commands;

import com.ibm.sid.model.sketch.SketchDocument;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.ui.rdm.Messages;
import com.ibm.sid.ui.rdm.SIDRemoteResources;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.commands.Command;

/**
 * Makes a sketched screen (e.g. a storyboard frame) inherit from the sketch at the given address:
 * the sketch becomes its master.
 */
public class InheritSketchCommand extends Command {

	/**
	 * oldMaster and master stay unset until execute runs.
	 */
	private final UIDiagram diagram;
	private final URI sketchURI;
	private UIDiagram oldMaster;
	private UIDiagram master;

	public InheritSketchCommand(UIDiagram diagram, URI sketchURI) {
		super(Messages.InheritSketchCommand_Label);
		this.diagram = diagram;
		this.sketchURI = sketchURI;
	}

	/**
	 * Only null arguments are refused; whether the address really points to a sketch is not
	 * checked until execute.
	 */
	public boolean canExecute() {
		return diagram != null && sketchURI != null;
	}

	public void execute() {
		// The old master is read before loading so that undo can put it back, even when it is
		// null.
		oldMaster = diagram.getMaster();
		// The loaded document is cast to a sketch document, so an address that points to another
		// kind of document fails here.
		SketchDocument sketch = (SketchDocument) SIDRemoteResources.load(diagram, sketchURI);
		master = sketch.getDiagram();
		diagram.setMaster(master);
	}

	public void undo() {
		diagram.setMaster(oldMaster);
	}

	/**
	 * Redo reuses the master found by execute instead of loading the sketch again.
	 */
	public void redo() {
		diagram.setMaster(master);
	}
}
