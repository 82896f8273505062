/*
 * Offers exactly one URL while dragging: that of the single selected edit part.
 */
package com.ibm.rdm.ui.search;

import java.net.URL;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.dnd.AbstractTransferDragSourceListener;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.URLTransfer;

public class URLDragSourceListener extends AbstractTransferDragSourceListener {

	public URLDragSourceListener(EditPartViewer viewer) {
		super(viewer, URLTransfer.getInstance());
	}

	
	public void dragStart(DragSourceEvent event) {
		dragSetData(event);
	}

	public void dragSetData(DragSourceEvent event) {
		List editParts = getViewer().getSelectedEditParts();
		
		// A drag succeeds only with one selected part that adapts to URL. An empty selection,
		// several parts, or a part without a URL cancels it.
		if(editParts.size() == 1) {
			EditPart ep = (EditPart)editParts.get(0);
			URL url = ep.getAdapter(URL.class);
			if(url != null) {
				event.data = url.toString();
				return;
			}
		}
		event.doit = false;
	}
}
