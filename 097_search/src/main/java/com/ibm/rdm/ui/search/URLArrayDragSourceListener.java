/*
 * Drags the URLs of all selected edit parts as a single string joined with a pipe. The static
 * parser splits that string back into URLs for the drop listeners in this package.
 */
package com.ibm.rdm.ui.search;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.dnd.AbstractTransferDragSourceListener;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.URLTransfer;

public class URLArrayDragSourceListener extends AbstractTransferDragSourceListener {
	/**
	 * Separator shared by the encoder and the parser. Changing it breaks drops between them unless
	 * both sides change together.
	 */
	public static final String DELIM = "|";
	
	/**
	 * Sends plain text by default. Passing true switches to the URL transfer type with the same
	 * string payload.
	 */
	public URLArrayDragSourceListener(EditPartViewer viewer, boolean useURLTransfer) {
		super(viewer, TextTransfer.getInstance());
		if(useURLTransfer) {
			setTransfer(URLTransfer.getInstance());
		}
	}

	public void dragStart(DragSourceEvent event) {
		dragSetData(event);
	}

	/**
	 * Selected parts with no URL adapter are skipped. For example, parts adapting to u1, none and
	 * u2 give "u1|u2". The drag is cancelled when no part has a URL.
	 */
	public void dragSetData(DragSourceEvent event) {
		List editParts = getViewer().getSelectedEditParts();

		StringBuffer sb = new StringBuffer();
		for (Object o : editParts) {
			EditPart ep = (EditPart) o;
			URL url = ep.getAdapter(URL.class);
			if(url != null) {
				if(sb.length() != 0) {
					sb.append(DELIM);
				}
				sb.append(url.toString());
			}
		}
		if(sb.length() != 0) {
			event.data = sb.toString();
		} else {
			event.doit = false;
		}
		
	}
	
	/**
	 * Empty tokens never occur, because StringTokenizer merges adjacent delimiters. A token that
	 * fails URL construction is dropped without notice, so the result can be shorter than the
	 * token count.
	 */
	public static URL[] parseTransferData(String transferData) {
		List<URL> result = new ArrayList<URL>();
		StringTokenizer stringTokenizer = new StringTokenizer(transferData, DELIM);
		while(stringTokenizer.hasMoreTokens()) {
			try {
				URI uri = URI.createURI(stringTokenizer.nextToken(), true);
				result.add(new URL(uri.toString()));
			} catch (MalformedURLException e) {
			}
		}
		return result.toArray(new URL[result.size()]);
	}
}
