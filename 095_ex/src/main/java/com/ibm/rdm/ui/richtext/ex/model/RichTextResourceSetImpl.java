/*
 * Resource set whose URI converter carries the URL redirector given at construction.
 */
package com.ibm.rdm.ui.richtext.ex.model;

import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.emf.resource.common.CommonURIConverterImpl;
import com.ibm.rdm.repository.client.utils.URLRedirector;

import org.eclipse.emf.ecore.resource.URIConverter;

public class RichTextResourceSetImpl extends CommonResourceSetImpl {
    
    private URLRedirector urlRedirector;

	public RichTextResourceSetImpl(URLRedirector urlRedirector) {
		this.urlRedirector = urlRedirector;
	}

	public URIConverter getURIConverter() {
		// The converter is built on the first request and reused after that.
		if (uriConverter == null) {
			uriConverter = new CommonURIConverterImpl(this, urlRedirector);
		}
		return uriConverter;
	}
}
