/*
 * Resolves and loads EMF resources through a CommonURIConverterImpl, which this set creates lazily
 * with its optional URLRedirector. When a demanded resource is not yet in the set,
 * delegatedGetResource asks the converter for a content description of the normalized URI. It then
 * creates the resource by the returned content type, attaches any token and RDF model left in the
 * response map, and loads it from the response stream. XML resources that request extended
 * metadata share one ExtendedMetaData instance. A private factory registry copies the global
 * extension map without its "*" entry.
 */
package com.ibm.rdm.emf.resource.common;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.repository.client.utils.URLRedirector;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.resource.ContentHandler;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryRegistryImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.BasicExtendedMetaData;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * A resource set implementation that uses the RDM URI converter in order to
 * resolve and read/write resources on the RDM server.
 * 
 */
public class CommonResourceSetImpl extends ResourceSetImpl implements
        CommonResourceSet {

    /**
     * Built on first use by getExtendedMetaData and then reused by every XML resource that
     * configureResource adjusts.
     */
    protected ExtendedMetaData extendedMetaData;
    
    /**
     * Read by the factory registry's getContentTypeIdentifier; demandCreateResource clears it for
     * the length of its call and restores it in a finally block.
     */
    private boolean contentTypeIDAllowed = true;

	/**
	 * Handed to the URI converter when getURIConverter creates it; null from the no-argument
	 * constructor, so that converter normalizes without redirection.
	 */
	private URLRedirector urlRedirector = null;

    public CommonResourceSetImpl() {
        super();
    }

    public CommonResourceSetImpl(URLRedirector urlRedirector) {
        super();
        this.urlRedirector = urlRedirector;
    }
    
    /**
     * Replaces a Boolean.TRUE extended-metadata load option with the set's shared ExtendedMetaData
     * in both load and save defaults, so parsing and serializing use the same instance. Any other
     * value, including one already replaced, is left as is. Null and non-XML resources fail the
     * instanceof test and are skipped.
     */
    protected void configureResource(Resource resource) {
        if (resource instanceof XMLResource) {
            Map<Object, Object> loadOpts = ((XMLResource) resource)
                    .getDefaultLoadOptions();
            Map<Object, Object> saveOpts = ((XMLResource) resource)
                    .getDefaultSaveOptions();
            Object extendedMetaDataVal = loadOpts
                    .get(XMLResource.OPTION_EXTENDED_META_DATA);
            if (extendedMetaDataVal == Boolean.TRUE) {
                loadOpts.put(XMLResource.OPTION_EXTENDED_META_DATA,
                        getExtendedMetaData());
                saveOpts.put(XMLResource.OPTION_EXTENDED_META_DATA,
                        getExtendedMetaData());
            }
        }
    }

    /**
     * Resources created by delegatedGetResource also pass through here, so they get
     * configureResource before loading.
     */
    @Override
    public Resource createResource(URI uri, String contentType) {
        Resource resource = super.createResource(uri, contentType);
        configureResource(resource);
        return resource;
    }

    @Override
    protected Resource delegatedGetResource(URI uri, boolean loadOnDemand) {
        // The server lookup below runs only when the superclass finds no resource.
        Resource resource = super.delegatedGetResource(uri, loadOnDemand);
        if (resource != null) {
            return resource;
        }

        // The normalized URI, possibly rewritten by the redirector, becomes the new resource's
        // URI.
        URI normalizedURI = getURIConverter().normalize(uri);
        String contentTypeIdentifier = null;
        Map<Object, Object> response = new HashMap<Object, Object>();
        // Without demand loading nothing is fetched and resource is still null, so null is
        // returned at the end.
        if (loadOnDemand) {
            Map<String, Object> options = new HashMap<String, Object>();
            Set<String> requestedProperties = new HashSet<String>();
            requestedProperties
                    .add(ContentHandler.CONTENT_TYPE_PROPERTY);
            // The converter's handlers fill the response map during contentDescription; the two
            // CommonURIConverterImpl flags are passed along with it.
            options.put(ContentHandler.OPTION_REQUESTED_PROPERTIES, requestedProperties);
            options.put(URIConverter.OPTION_RESPONSE, response);
            options.put(CommonURIConverterImpl.OPTION_DEMAND_LOADING, true);
            options.put(CommonURIConverterImpl.OPTION_RETURN_TOKEN, true);
            try {
                Map<String, ?> description = getURIConverter().contentDescription(
                        normalizedURI, options);
                contentTypeIdentifier = (String) description.get(ContentHandler.CONTENT_TYPE_PROPERTY);
            } catch (IOException ioe) {
                // I/O failures here surface as an unchecked WrappedException, not through
                // handleDemandLoadException as load errors do.
                throw new WrappedException(ioe);
            }
            // With no content type no factory can be chosen, so the URI is treated as
            // unresolvable.
            if (contentTypeIdentifier == null) {
                return null;
            }

            resource = createResource(normalizedURI, contentTypeIdentifier);
            if (resource == null) {
                return null;
            }
            
            // Token and RDF model are attached before demandLoadHelper runs, and only to
            // CommonResource instances.
            Token token = (Token) response.get(CommonURIConverterImpl.PROPERTY_TOKEN);
            if (resource instanceof CommonResource && token != null) {
                ((CommonResource) resource).setToken(token);
            }

            Model rdfModel = (Model) response.get(CommonURIConverterImpl.PROPERTY_RDF_MODEL);
            if (resource instanceof CommonResource && rdfModel != null) {
                ((CommonResource) resource).setRDFModel(rdfModel);
            }

            // The stream opened during contentDescription is reused for loading rather than
            // fetched again. It is closed whether loading succeeds or fails, and a failure to
            // close is ignored.
            InputStream inputStream = (InputStream) response.get(CommonURIConverterImpl.RESPONSE_INPUT_STREAM);
            try {
                demandLoadHelper(resource, inputStream);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ioe) {
                        // Nothing more to read from the body at this point.
                    }
                }
            }
        }
        return resource;
    }
    
    /**
     * Turns off content-type lookup in the factory registry while the superclass creates the
     * resource, so delegatedGetFactory gets no content type from the converter. The finally block
     * restores the flag even if creation throws.
     */
    @Override
    protected Resource demandCreateResource(URI uri) {
        try {
            setContentTypeIDAllowed(false);
            return super.demandCreateResource(uri);
        } finally {
            setContentTypeIDAllowed(true);
        }
    }
    
    /**
     * Loads from the stream already obtained during contentDescription, using the set's load
     * options.
     */
    protected void demandLoad(Resource resource, InputStream inputStream) throws IOException
    {
      if (inputStream == null) {
          super.demandLoad(resource);
      }
      resource.load(inputStream, getLoadOptions());
    }

    /**
     * Routes I/O failures to the inherited handleDemandLoadException instead of propagating them
     * as checked exceptions.
     */
    protected void demandLoadHelper(Resource resource, InputStream inputStream) {
      try {
        demandLoad(resource, inputStream);
      }
      catch (IOException ioe) {
        handleDemandLoadException(resource, ioe);
      }
    }

    /**
     * Built over this set's package registry, so namespace lookups see packages registered
     * locally.
     */
    protected ExtendedMetaData getExtendedMetaData() {
        if (extendedMetaData == null) {
            extendedMetaData = new BasicExtendedMetaData(getPackageRegistry());
        }
        return extendedMetaData;
    }

    @Override
    public Resource.Factory.Registry getResourceFactoryRegistry() {
        if (resourceFactoryRegistry == null) {
            // Protocol and content-type factories come from the global registry; the extension map
            // is this registry's own copy.
            resourceFactoryRegistry = new ResourceFactoryRegistryImpl() {
                protected Resource.Factory delegatedGetFactory(URI uri, String contentTypeIdentifier) {
                    // An empty content type is treated like null and replaced by a lookup through
                    // getContentTypeIdentifier.
                    if (contentTypeIdentifier == null || "".equals(contentTypeIdentifier)) {
                        contentTypeIdentifier = getContentTypeIdentifier(uri);
                    }
                    return convert(getFactory(uri, Resource.Factory.Registry.INSTANCE.getProtocolToFactoryMap(), 
                            getExtensionToFactoryMap(), 
                            Resource.Factory.Registry.INSTANCE.getContentTypeToFactoryMap(), contentTypeIdentifier, false));
                }

                
                // Content-description lookups use the set's load options and go through the set's
                // own converter.
                protected Map<?, ?> getContentDescriptionOptions() {
                    return getLoadOptions();
                }

                
                protected URIConverter getURIConverter() {
                    return CommonResourceSetImpl.this.getURIConverter();
                }

                
                @Override
                protected String getContentTypeIdentifier(URI uri) {
                    // Returns null while demandCreateResource has cleared the flag.
                    return isContentTypeIDAllowed()?super.getContentTypeIdentifier(uri):null;
                }
            };
            resourceFactoryRegistry.getExtensionToFactoryMap().putAll(Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap());
            // Without the "*" entry, a URI whose extension has no factory gets none from the
            // extension map instead of the global catch-all.
            resourceFactoryRegistry.getExtensionToFactoryMap().remove("*");
        }
        return resourceFactoryRegistry;
    }

    @Override
    public URIConverter getURIConverter() {
        if (uriConverter == null) {
            // Created once with this set and the redirector; a converter already assigned to the
            // inherited field is kept.
            uriConverter = new CommonURIConverterImpl(this, urlRedirector);
        }
        return uriConverter;
    }

    protected boolean isContentTypeIDAllowed() {
        return contentTypeIDAllowed ;
    }

    protected void setContentTypeIDAllowed(boolean contentTypeIDAllowed) {
        this.contentTypeIDAllowed = contentTypeIDAllowed;
    }

}
