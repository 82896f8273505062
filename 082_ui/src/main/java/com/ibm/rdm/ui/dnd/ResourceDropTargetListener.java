package com.ibm.rdm.ui.dnd;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RepositoryClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.dnd.URLTransfer;

/** A TransferDropTargetListener that supports the transfer of URLs. */
public class ResourceDropTargetListener extends AbstractTransferDropTargetListener 
                                        implements ContentTypeGetter{

	/**
	 * Creates a new ResourceDropTargetListener.
	 * 
	 * @param viewer
	 *            the viewer this listener is associated with
	 */
	public ResourceDropTargetListener(EditPartViewer viewer) {
		// Only URL transfers are accepted by this listener.
		super(viewer, URLTransfer.getInstance());
	}

	protected Request createTargetRequest() {
		// The request gathers URLs lazily and uses this listener to look up content types.
		Request request = new LazyURLDropRequest(this);
		// Dropped resources are handled as a move request.
		request.setType(RequestConstants.REQ_MOVE);
		return request;
	}
		
	/**
	 * This is only executed if the {@link URLTransfer} transfer is active. Creates a URI from the
	 * given data.
	 * 
	 * @param text
	 *            the URL to create an {@link URI}from
	 * @return the created {@link URI}
	 */
	protected URI[] createURI(String text) {
		// The second argument asks for escaping of characters not allowed in a URI.
		return new URI[]{URI.createURI(text, true)};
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
		// The passed transfer is ignored; only the URL transfer's types are read. Unsupported
		// types give an empty array, so no URLs are added.
		if(URLTransfer.getInstance().isSupportedType(currentType)){
			String result = (String) URLTransfer.getInstance().nativeToJava(currentType);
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
	 * Get the mime type of the resource from the repository
	 *
	 * @param url the URL for the resource
	 * @return the content type of the resource
	 */
	public String getContentType(URL url){
	 String contentType = null;
		try {
			// Issues a HEAD request to the repository for every call, so callers pay a network
			// round trip.
			contentType = RepositoryClient.INSTANCE.head(url).getContentType();
		} catch (MalformedURLException e) {
			// Failures are logged and null is returned, so callers must allow for an unknown
			// content type.
			RDMPlatform.log("com.ibm.rdm.ui",e);
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.ui", e);
		}
	 return contentType;
	}
	
	/**
	 * Get the mime type of the resource from the repository
	 *
	 * @param uri the URI for the resource
	 * @return the content type of the resource
	 */
	public String getContentType(URI uri){
	  String contentType = null;
		try {
			// The EMF URI is converted through its string form; a string that is not a valid URL
			// lands in the MalformedURLException branch.
			contentType = RepositoryClient.INSTANCE.head(new URL(uri.toString())).getContentType();
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.ui",e);
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.ui", e);
		}
	  return contentType;
	}

	
	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#dragOver(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public void dragOver(DropTargetEvent event) {
		super.dragOver(event);
	}

	
	@Override
	protected void updateTargetRequest() {
		// Relies on createTargetRequest having produced a LazyURLDropRequest; any other request
		// type fails this cast.
		LazyURLDropRequest req = (LazyURLDropRequest)getTargetRequest();
		Transfer transfer = getTransfer();
		// The location is refreshed on every call, while the URLs are read only once.
		req.setLocation(getDropLocation());
		// URLs are collected only while the request is still empty, so repeated drag-over updates
		// do not add duplicates.
		if (req.getURLs().isEmpty() && transfer.isSupportedType(getCurrentEvent().currentDataType)) {
			String[] files = getData(transfer, getCurrentEvent().currentDataType);
			for (String file : files) {
				if (file == null)
					continue;
				URI[] uris = createURI(file);
				if (uris == null)
					continue;
				for (int i=0; i < uris.length; i++) {
					try {       
						// A URI that is not a valid URL is logged and skipped, and the rest are
						// still added.
						req.add(new URL(uris[i].toString()));
					} catch (MalformedURLException e) {
						RDMPlatform.log("com.ibm.rdm.ui",e);
					}
				}
			}
		}
	}


}
