/*
 * Adapts a SimpleTableViewer as a drag source that carries its current selection through the
 * process-wide LocalSelectionTransfer. dragStart stores the selection, dragSetData hands that
 * stored selection to the drop side, and dragFinished clears it. An empty selection cancels the
 * drag.
 */
package com.ibm.team.internal.filesystem.ui.views.search.changeset;

import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.ui.views.navigator.LocalSelectionTransfer;

/**
 * Simple LocalSelection based TransferTargetAdapter.
 */
public class SimpleLocalSelectionTargetAdapter extends DragSourceAdapter {

	SimpleTableViewer viewer;
	
	public SimpleLocalSelectionTargetAdapter(SimpleTableViewer viewer) {
		this.viewer = viewer;
	}

	@Override
    public void dragStart(DragSourceEvent event) {
		ISelection selection = viewer.getSelection();
		if (!(selection instanceof IStructuredSelection)) {
			return;
		}
		// An empty selection sets doit to false, which cancels the drag so nothing is put into the
		// shared transfer.
		if (selection.isEmpty()) {
			event.doit = false;
			return;
		}
		IStructuredSelection s = (IStructuredSelection)selection;
		Object[] elements = s.toArray();
		
		if (!dragPermitted(elements)) {
			event.doit = false;
			return;
		}
		LocalSelectionTransfer.getInstance().setSelection(selection);
	}

	@Override
    public void dragSetData(DragSourceEvent event) {
		if (LocalSelectionTransfer.getInstance().isSupportedType(event.dataType)) {
			event.data = LocalSelectionTransfer.getInstance().getSelection();
		}
	}
	
	@Override
    public void dragFinished(DragSourceEvent event) {
		LocalSelectionTransfer.getInstance().setSelection(null);
	}
	
	/**
	 * Returns true for any array, so every non-empty structured selection can be dragged unless
	 * this method is overridden.
	 */
	boolean dragPermitted(Object[] elements) {
		return true;
	}
}
