/*
 * Turns text dropped on a viewer into a LazyURLDropRequest of the custom type "rdm-tag". Edit
 * parts whose policies handle that type receive the URLs, which are parsed from the pipe-delimited
 * drag text. The listener is also the request's ContentTypeGetter, finding types through a
 * repository HEAD call.
 */
package com.ibm.rdm.ui.search;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.ui.dnd.ContentTypeGetter;
import com.ibm.rdm.ui.dnd.LazyURLDropRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class TagResourceArrayDropTargetListener extends AbstractTransferDropTargetListener implements ContentTypeGetter {

	public TagResourceArrayDropTargetListener(EditPartViewer viewer) {
		super(viewer, TextTransfer.getInstance());
	}
	
	/**
	 * The type string must match the one the target edit policies check for, or the drop is not
	 * understood.
	 */
	protected Request createTargetRequest() {
		Request request = new LazyURLDropRequest(this);
		request.setType("rdm-tag");
		return request;
	}
	
	/**
	 * Non-text data, or text that converts to null, gives an empty array, so the loop in
	 * updateTargetRequest simply adds nothing.
	 */
	protected URL[] getData(Transfer transfer, TransferData data) {
		if(TextTransfer.getInstance().isSupportedType(data)) {
			String result = (String)TextTransfer.getInstance().nativeToJava(data);
			if(result != null) {
				return URLArrayDragSourceListener.parseTransferData(result);
			}
		}
		return new URL[0];
	}

	protected boolean preExecute() {
		return true;
	}
	
	/**
	 * Any malformed URL or I/O failure is logged, and null is returned as the content type.
	 */
	public String getContentType(URL url) {
		String contentType = null;
		try {
			contentType = RepositoryClient.INSTANCE.head(url).getContentType();
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMSearchUIPlugin.getPluginId(), e);
		} catch (IOException e) {
			RDMPlatform.log(RDMSearchUIPlugin.getPluginId(), e);
		}
		return contentType;
	}
	
	/**
	 * URI lookups are not supported and always return null.
	 */
	public String getContentType(URI uri) {
		return null;
	}
	public void dragOver(DropTargetEvent event) {
		super.dragOver(event);
	}
	protected void updateTargetRequest() {
		LazyURLDropRequest req = (LazyURLDropRequest)getTargetRequest();
		Transfer transfer = getTransfer();
		req.setLocation(getDropLocation());
		
		// Once the request holds URLs, only its location changes on later drag events. This avoids
		// re-reading the transfer data and adding the same URLs twice.
		if((!req.getURLs().isEmpty() || !transfer.isSupportedType(getCurrentEvent().currentDataType))
		) {
			return;
		}

		URL[] urls = getData(transfer, getCurrentEvent().currentDataType);
		for(int i=0; i<urls.length; i++) {
			req.add(urls[i]);
		}

	}
}
