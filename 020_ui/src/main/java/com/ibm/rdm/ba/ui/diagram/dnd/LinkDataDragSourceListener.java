package com.ibm.rdm.ba.ui.diagram.dnd;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.dnd.AbstractTransferDragSourceListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DragSourceEvent;

/**
 * 
 * Ensures that LinkData objects selected from inside the editors can be drag'n dropped
 * to other viewers within the same sessions.
 */
public class LinkDataDragSourceListener extends AbstractTransferDragSourceListener {
	/**
	 * Creates a new instance
	 * @param viewer
	 */
	public LinkDataDragSourceListener (EditPartViewer viewer) {
		// The local selection transfer passes the LinkData objects themselves, so a drop only
		// works inside the same running session.
		super(viewer, LocalSelectionTransfer.getTransfer());  
	}
	
	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDragSourceListener#dragStart(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragStart(DragSourceEvent event) {

		// The selection is filled in as soon as the drag begins, so drop targets can read it
		// before any data request.
		dragSetData(event);

	}

	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDragSourceListener#dragSetData(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragSetData(DragSourceEvent event) {
	
		List editParts = getViewer().getSelectedEditParts();
		List<LinkData> links = new ArrayList<LinkData>();
		for (int i = 0; i < editParts.size(); i++) {
			EditPart part = (EditPart)editParts.get(i);
			// Parts that do not adapt to LinkData are skipped, so the selection may be empty.
			LinkData linkData = part.getAdapter(LinkData.class);
			if (linkData != null) {
				links.add(linkData);
			}
		}
		LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(links));
		// Only the low 16 bits of the event time are kept, e.g. 0x12345 is stored as 0x2345.
		LocalSelectionTransfer.getTransfer().setSelectionSetTime(event.time & 0xffff);
	}
}
