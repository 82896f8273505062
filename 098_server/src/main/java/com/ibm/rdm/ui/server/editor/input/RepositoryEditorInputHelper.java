/*
 * Converts between EMF URIs and workbench editor inputs, and opens editors for URIs. Every
 * openEditorFor variant first passes the URI through normalizeRPCLinks and then calls
 * DocumentUtil.openEditor with the same fixed argument 1, adding the editor id, the data or both
 * when they are given. uriFor unwraps temp-file inputs to their original location and lets an
 * input's single IURIHelper customization rewrite the URI it edits.
 */
package com.ibm.rdm.ui.server.editor.input;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.utils.IEditorCustomizationProvider;
import com.ibm.rdm.ui.utils.IURIHelper;
import com.ibm.rdm.ui.utils.PathEditorInput;
import com.ibm.rdm.ui.utils.RPCUtil;
import com.ibm.rdm.ui.utils.TempFileEditorInput;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;

public class RepositoryEditorInputHelper extends EditorInputHelper {

	public IEditorInput editorInputFor(URI uri) {
		return new PathEditorInput(uri);
	}

	public URI uriFor(IEditorInput input) {
		URI uri =  null;
		// Temp-file inputs return their original location directly and skip the customization
		// lookup below.
		if(input instanceof TempFileEditorInput) {
			return ((TempFileEditorInput)input).getOriginalLocation();
		}
		if(input instanceof IEditorCustomizationProvider && input instanceof URIEditorInput) {
			IEditorCustomizationProvider pathInput = (IEditorCustomizationProvider) input;
			List<IURIHelper> list = pathInput.getEditorCustomizations(IURIHelper.class);
			// A helper is applied only when exactly one is registered; with zero or several, the
			// plain URI from the input is returned instead.
			if(list.size() == 1) {
				return list.get(0).getURIForEditing(((URIEditorInput)input).getURI());
			}
		}
		// Inputs that are neither temp-file nor URI inputs yield null.
		if(input instanceof URIEditorInput)
			uri = ((URIEditorInput)input).getURI();
		return uri;
	}
	
	public IEditorPart openEditorFor(IWorkbenchWindow window, URI uri) {
		uri = normalizeRPCLinks(uri);
		return DocumentUtil.openEditor(window, uri, 1, null);
	}
	
	protected IEditorPart openEditorFor(IWorkbenchWindow window, URI uri, Object data) {
		uri = normalizeRPCLinks(uri);
		return DocumentUtil.openEditor(window, uri, 1, data);
	}
	
	public IEditorPart openEditorFor(IWorkbenchWindow window, URI uri, String editorId) {
		uri = normalizeRPCLinks(uri);
		return DocumentUtil.openEditor(window, uri, 1, editorId, null);
	}

	protected IEditorPart openEditorFor(IWorkbenchWindow window, URI uri,
			String editorId, Object data) {
		uri = normalizeRPCLinks(uri);
		return DocumentUtil.openEditor(window, uri, 1, editorId, data);
	
	}
	
	protected String contentTypeFor(URI uri) {
		String type = null;
		
		if(uri.toString().indexOf("?") < 0) {
			//Only URIs without a query part get their content type fetched.
			try {
				// The result is also null when the fetch returns no entry or the URI is not a
				// valid URL; the malformed case is logged, not thrown.
				Entry entry = FetchProperties.fetch(new URL(uri.toString()), null, new QueryProperty[] {ResourceProperties.CONTENT_TYPE});
				if(entry != null) {
					type = entry.getMimeType();
				}
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.ui.server", e);
			}
		}
		return type;
	}
	
	/**
	 * RPCUtil converts an RPC-style link to an HTTP URL. When it returns null, or throws an
	 * IOException that is only logged, the original URI is returned unchanged.
	 */
	protected URI normalizeRPCLinks(URI uri) {
		URI retUri = uri;
		URL url;
		try {
			url = RPCUtil.getRPCToHttp(uri.toString(), false);
			if (url != null)
				retUri = URI.createURI(url.toString());
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.ui.server", e);
		}
		return retUri;
	}
}
