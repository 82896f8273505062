package com.ibm.rdm.ui.dnd;

import com.ibm.rdm.core.RDMPlatform;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.dnd.URLTransfer;

/** A TransferDropTargetListener that supports the transfer of URLs. */
public class TagResourceDropTargetListener extends AbstractTransferDropTargetListener implements ContentTypeGetter{

	/**
	 * Custom request type so drop targets can tell tagging apart from moving.
	 */
	public static final String REQ_TAG = "rdm-tag";

	/**
	 * Creates a new TagResourceDropTargetListener.
	 * @param viewer
	 *            the viewer this listener is associated with
	 */
	public TagResourceDropTargetListener(EditPartViewer viewer) {
		super(viewer, URLTransfer.getInstance());
	}

	protected Request createTargetRequest() {
		// Same lazy URL request as for moves, but typed as a tag request.
		Request request =  new LazyURLDropRequest(this);
		request.setType(REQ_TAG);
		return request;
	}
		
	/**
	 * This is only executed if the {@link URLTransfer} transfer is active. Creates a URI from the
	 * given data.
	 * 
	 * @param s
	 *            the URL to create an {@link URI}from
	 * @return the created {@link URI}
	 */
	protected URI[] createURI(String s) {
	  return new URI[]{URI.createURI(s, true)};
	}

	/**
	 * Returns the data on the event cast to the type corresponding to the given {@link TransferData}
	 * . Returns an empty array if the {@link URLTransfer} does not support <code>currentType</code>.
	 * 
	 * @param transfer
	 *            the transfer that holds the data being manipulated
	 * @param currentType
	 *            the currently active transfer
	 * 
	 * @return the dropped data as a String[]
	 */
	protected String[] getData(Transfer transfer, TransferData currentType) {
		if(URLTransfer.getInstance().isSupportedType(currentType)){
			// The passed transfer is ignored in favour of the URL transfer.
			String result =(String) URLTransfer.getInstance().nativeToJava(currentType);
			return new String[]{result};
		}
	                          
		return new String[0];
	}
	
	
	/**
	 * Returns <code>true</code> as a convenience.
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#preExecute()
	 */
	protected boolean preExecute() {
	  return true;
	}
	
	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#dragOver(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public void dragOver(DropTargetEvent event) {
		super.dragOver(event);
	}

	@Override
	protected void updateTargetRequest() {
		LazyURLDropRequest req = (LazyURLDropRequest)getTargetRequest();
		Transfer transfer = getTransfer();
		req.setLocation(getDropLocation());
		// Reads the dropped URLs only on the first update; later updates just move the location.
		if (req.getURLs().isEmpty() && transfer.isSupportedType(getCurrentEvent().currentDataType)) {
			String[] files = getData(transfer, getCurrentEvent().currentDataType);
			for (String file : files) {
				if (file == null)
					continue;
				URI[] uris = createURI(file);
				if (uris == null)
					continue;
				for (int i=0; i <uris.length; i++) {
					try {       
						// Malformed URLs are logged and skipped without aborting the remaining
						// ones.
						req.add(new URL(uris[i].toString()));
					} catch (MalformedURLException e) {
						RDMPlatform.log("com.ibm.rdm.ui",e);
					}
				}
			}
		}
	}
	
	/**
	 * Tag drops never query the repository, so content type is always unknown.
	 */
	public String getContentType(URL url) {
		return null;
	}

	public String getContentType(URI uri) {
		return null;
	}

}
