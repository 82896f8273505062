/*
 * Lets a selection of link edit parts be dragged out as a URL string. Both drag start and data
 * requests fill the event from the current viewer selection, using the first selected part that
 * adapts to LinkData.
 */
package com.ibm.rdm.ba.ui.diagram.dnd;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.dnd.AbstractTransferDragSourceListener;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;

/**
 * Allows URL(s) (a link part selection) to be dragged (drag source).
 */
public class URLDragSourceListener extends AbstractTransferDragSourceListener {
	static final String FAILURE_URLTRANSFER_CLASS = "Failure occurred getting URLTransfer instance.";
	static final String FAILURE_NATIVETOJAVA_CALL = "Failure occurred invoking nativeToJava method.";
	
	/**
	 * The transfer is fixed as SWT's URLTransfer singleton.
	 */
	public static Transfer getURLTransfer() {
		return URLTransfer.getInstance();
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param viewer
	 */
	public URLDragSourceListener (EditPartViewer viewer) {
		super(viewer, getURLTransfer());
	}
	
	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDragSourceListener#dragStart(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragStart(DragSourceEvent event) {
		dragSetData(event);
	}

	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDragSourceListener#dragSetData(org.eclipse.swt.dnd.DragSourceEvent)
	 */
	public void dragSetData(DragSourceEvent event) {
		List editParts = getViewer().getSelectedEditParts();
		// Parts are scanned in selection order; parts without LinkData are skipped.
		for (int i = 0; i < editParts.size(); i++) {
			EditPart part = (EditPart)editParts.get(i);
			LinkData linkData = part.getAdapter(LinkData.class);
			if (linkData != null) {
				// always return the first selected link
				event.data = linkData.getURI().toString();
				return;
			} 
		}
		// With no link in the selection, data is set to null rather than left from an earlier
		// request.
		event.data = null;
	}
}
