/*
 * Subclasses override createDropTarget to supply one listener, or createDropTargets to supply
 * several. By default the array holds one element, which is null unless createDropTarget is
 * overridden.
 */
package com.ibm.rdm.ui.gef.dnd;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.util.TransferDropTargetListener;

public abstract class DropTargetFactory {

	protected TransferDropTargetListener createDropTarget(EditPartViewer viewer) {
		return null;
	}

	public TransferDropTargetListener[] createDropTargets(EditPartViewer viewer) {
		return new TransferDropTargetListener[] { createDropTarget(viewer) };
	}
}
