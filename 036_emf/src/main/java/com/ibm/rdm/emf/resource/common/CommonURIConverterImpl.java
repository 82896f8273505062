/*
 * Converts URIs for a resource set. Each instance puts a CommonURIHandlerImpl and a
 * CommonContentHandlerImpl bound to its resource set ahead of the default handlers, so they are
 * consulted first. When a URLRedirector is present, normalize rewrites the URI through it before
 * the standard URI-map normalization. The string constants are option and response keys that
 * CommonResourceSetImpl passes in and reads back during demand loading.
 */
package com.ibm.rdm.emf.resource.common;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.URLRedirector;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;

/**
 * URI converter for RDM resources. It puts {@link CommonURIHandlerImpl} and
 * {@link CommonContentHandlerImpl} in front of the default handlers and, when
 * a {@link URLRedirector} is set, normalizes URIs through it.
 * 
 */
public class CommonURIConverterImpl extends ExtensibleURIConverterImpl {
    /**
     * Option key that CommonResourceSetImpl sets to true when it requests a content description
     * for demand loading.
     */
    static final String OPTION_DEMAND_LOADING = "com.ibm.rdm.emf.resource.common.OPTION_DEMAND_LOADING";	//$NON-NLS-1$

    /**
     * Response-map key under which the set looks for the stream it then loads from and closes.
     */
    static final String RESPONSE_INPUT_STREAM = "com.ibm.rdm.emf.resource.common.RESPONSE_INPUT_STREAM";	//$NON-NLS-1$
    public static final String PROPERTY_TOKEN = "com.ibm.rdm.emf.resource.common.PROPERTY_TOKEN";	//$NON-NLS-1$
    public static final String PROPERTY_RDF_MODEL = "com.ibm.rdm.emf.resource.common.PROPERTY_RDF_MODEL";	//$NON-NLS-1$
    static final String OPTION_RETURN_TOKEN = "com.ibm.rdm.emf.resource.common.OPTION_RETURN_TOKEN";	//$NON-NLS-1$

    /**
     * Shared converter with no resource set and no redirector.
     */
    public static final CommonURIConverterImpl DEFAULT_INSTANCE = new CommonURIConverterImpl(
                                                                          null);

    private URLRedirector urlRedirector;
    public CommonURIConverterImpl(ResourceSet resourceSet) {
        // Index 0 places the custom handlers before the inherited defaults.
        getURIHandlers().add(0, new CommonURIHandlerImpl(resourceSet));
        getContentHandlers().add(0, new CommonContentHandlerImpl(resourceSet));
    }

    public CommonURIConverterImpl(ResourceSet resourceSet, URLRedirector urlRedirector) {
        this(resourceSet);
        this.urlRedirector = urlRedirector;
    }

    @Override
    public URI normalize(URI uri) {
        // Redirection applies only to URIs that parse as java.net.URL; a malformed one is logged
        // and normalized unchanged.
        if (urlRedirector != null) {
            try {
                URL url = new URL(uri.toString());
                if (this.urlRedirector != null)
            		url = this.urlRedirector.normalizeURL(url);
                uri = URI.createURI(url.toString());
            } catch (MalformedURLException e) {
                RDMPlatform.log("com.ibm.rdm.emf", e);
            }
        }
        return super.normalize(uri);
    }
}
