/*
 * Supplies URL text for dragging out of a browser control: dragStart captures the link reported by
 * the IBrowserLinkProvider, cancels the drag when there is none, and dragSetData hands that string
 * to SWT as URLTransfer data.
 */
package com.ibm.rdm.ui.views;

import org.eclipse.jface.util.TransferDragSourceListener;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;

public class URLDragSourceListener implements TransferDragSourceListener {
	
	IBrowserLinkProvider browserLinkProvider;
	private String url;
	
	public URLDragSourceListener(IBrowserLinkProvider browserLinkProvider) {
		super();
		this.browserLinkProvider = browserLinkProvider;
	}
	
	public void dragStart(DragSourceEvent event) {
		url = browserLinkProvider.getSelectedLink();
		// Don't start the drag if there isn't a link under the mouse
		if (url == null) {
			event.doit = false;
			return;
		}
		dragSetData(event);
	}
	public void dragSetData(DragSourceEvent event) {
		// Uses the link captured at dragStart, so later hover changes do not alter the dropped
		// data.
		event.data = url.toString();	
	}
	public void dragFinished(DragSourceEvent event) {
		
	}
	public Transfer getTransfer() {
		return URLTransfer.getInstance();
	}
	

}
