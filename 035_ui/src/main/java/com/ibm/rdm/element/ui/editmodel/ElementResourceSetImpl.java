/*
 * Resource set whose URI conversion goes through the URL redirector given when it is constructed.
 */
package com.ibm.rdm.element.ui.editmodel;

import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.emf.resource.common.CommonURIConverterImpl;
import com.ibm.rdm.repository.client.utils.URLRedirector;

import org.eclipse.emf.ecore.resource.URIConverter;

public class ElementResourceSetImpl extends CommonResourceSetImpl {

	private URLRedirector urlRedirector;

	public ElementResourceSetImpl(URLRedirector urlRedirector) {
		this.urlRedirector = urlRedirector;
	}

	/**
	 * Returns the URI converter for this resource set.
	 * 
	 * @return the URI converter.
	 */
	public URIConverter getURIConverter() {
		// Builds the converter on the first call and then reuses it, so every later conversion
		// goes through the same redirector.
		if (uriConverter == null) {
			uriConverter = new CommonURIConverterImpl(this, urlRedirector);
		}

		return uriConverter;
	}
}
