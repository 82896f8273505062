/*
 * A resource set that creates its URI converter lazily, on first request, as a
 * CommonURIConverterImpl bound to this set and the redirector given at construction. Later calls
 * reuse that same converter.
 */
package com.ibm.rdm.collection.util;

import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.emf.resource.common.CommonURIConverterImpl;
import com.ibm.rdm.repository.client.utils.URLRedirector;

import org.eclipse.emf.ecore.resource.URIConverter;

public class CollectionResourceSetImpl extends CommonResourceSetImpl {
	
	private URLRedirector urlRedirector;
	
	public CollectionResourceSetImpl(URLRedirector urlRedirector) {
		super();
		this.urlRedirector = urlRedirector;
	}
		
	@Override
	public URIConverter getURIConverter() {
		if (uriConverter == null) {
			uriConverter = new CommonURIConverterImpl(this, urlRedirector);
		}
		return uriConverter;
	}
}
