/*
 * Resource set whose URI converter passes URIs through the URL redirector given at construction.
 * The converter is built on the first getURIConverter call and reused after that.
 */
package com.ibm.rdm.requirement.ui.editmodel;

import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.emf.resource.common.CommonURIConverterImpl;
import com.ibm.rdm.repository.client.utils.URLRedirector;

import org.eclipse.emf.ecore.resource.URIConverter;

public class RequirementResourceSetImpl extends CommonResourceSetImpl {
    private URLRedirector urlRedirector;
    
    public RequirementResourceSetImpl(URLRedirector urlRedirector) {
        this.urlRedirector = urlRedirector;
    }
    
    public URIConverter getURIConverter() {
        if (uriConverter == null)
            uriConverter = new CommonURIConverterImpl(this, this.urlRedirector);
        return uriConverter;
    }
}
