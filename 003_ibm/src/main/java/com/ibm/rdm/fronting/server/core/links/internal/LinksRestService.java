/*
 * Turns REST calls on the links service into typed service requests. GET becomes a QUERY when the
 * path ends in "links" and a RETRIEVE otherwise, HEAD becomes a CHECK, and DELETE needs only the
 * link-save license check. POST and PUT also pass the license check, then read the RDF body into a
 * Jena model and convert it to a LinkResource before building CREATE or UPDATE. For DELETE calls
 * that arrive without a project context, configuration resolution first finds the project from the
 * resource being deleted.
 */
package com.ibm.rdm.fronting.server.core.links.internal;

import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.ResourceUtils;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.ConfigurationResolver;
import com.ibm.rdm.fronting.server.core.internal.ContentTypeNegotiator;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.links.ILinksRestService;
import com.ibm.rdm.fronting.server.core.links.ILinksService;
import com.ibm.rdm.fronting.server.core.links.validation.LinkURLValidator;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.license.LicenseCheckUtil;
import com.ibm.rdm.fronting.server.services.IConfigurationResolver;
import com.ibm.rdm.fronting.server.services.RMRestService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class LinksRestService extends RMRestService implements ILinksRestService {
	public static final String FRONTING_LINKS_FRAGMENT = "links";
	public static final String LINK_DETAIL_FRAGMENT = "details";
	
	/**
	 * Both calls in getModelFromParams must yield the same string, so the resource looked up after
	 * parsing is the one the deserializer was given.
	 */
	private String getPlaceholder()
	{
		return new StringBuilder().append(RRCConstants.Service.Links.getServiceURI().getFrontingServiceUrl()).append(
		"/placeholder").toString();
	}

    public IServiceRequest createGetISR(RestParams params) {
        IServiceRequest request = null;
        LinkParams linkParams = (LinkParams) params.copy(new LinkParams());
        URIUtil.ParsedURI requestUri = params.getURI();

        // A path ending in "links" is a collection query whose filters come from the query string,
        // e.g. ".../links?source=X" gives a QUERY with source X; any other path is taken as the
        // URI of a single link.
        if (FRONTING_LINKS_FRAGMENT.equals(requestUri.toLastSegment())) {
            // Runs before any parameter is read, so a malformed or rejected URL fails with a bad
            // request and no request is built.
            validateGet(requestUri.toString());
            String source = requestUri.getFirstParamValue("source");
            String target = requestUri.getFirstParamValue("target");
            String sourceOrTarget = requestUri.getFirstParamValue("sourceOrTarget");
            String linkType = requestUri.getFirstParamValue("linkType");
            linkParams.setSource(source);
            linkParams.setTarget(target);
            linkParams.setSourceOrTarget(sourceOrTarget);
            linkParams.setLinkType(linkType);
            // The filter values now travel in their own fields, so only the base URI is set on the
            // params.
            URIUtil.ParsedURI baseUri = requestUri.getBaseUri();
            linkParams.setURI(baseUri);

            //check if the request is from loadLocalLinks as we have to skip authorization for this request too
            if(requestUri.toString().contains("loadLocalLinks")){
            	linkParams.setSkipAuth(true);
            }
            request = ILinksService.QUERY.create(linkParams);
        } else {
            // Only the presence of the key counts, matched case-insensitively through the
            // lower-cased map; its value is ignored.
            if (requestUri.getAllParamsLowerCase().containsKey(LINK_DETAIL_FRAGMENT)) {
                linkParams.setDetails(true);
            }
            URIUtil.ParsedURI baseUri = requestUri.getBaseUri();
            linkParams.setURI(baseUri);
            request = ILinksService.RETRIEVE.create(linkParams);
        }
        return request;
    }

    public IServiceRequest createHeadISR(RestParams params) {
        LinkParams linkParams = (LinkParams) params.init(new LinkParams());
        // The full request URI is kept here, query string included.
        linkParams.setURI(params.getURI());
        return ILinksService.CHECK.create(linkParams);
    }
    
    public IServiceRequest createPostISR(RestParams params) 
    {
        LinkParams linkParams = (LinkParams) params.copy(new LinkParams());
        // A new link has no URI yet, so the empty string is both the name the placeholder resource
        // is renamed to and the URI given to the converter.
        String resourceUri = "";      
        //Check for valid license	
        LicenseCheckUtil.checkLicense(params, "com.ibm.rrs.clm.link.save");
        Model model = getModelFromParams(params, resourceUri);
        LinkConverter linkConverter = new LinkConverter(Config.getInstance().getRDMFrontSideURL());
        LinkResource link = linkConverter.convert(model ,  resourceUri);

        linkParams.setLinkResource(link);
        linkParams.setModel(model);
        return ILinksService.CREATE.create(linkParams);
    }

    public IServiceRequest createPutISR(RestParams params) 
    {
        LinkParams linkParams = (LinkParams) params.copy(new LinkParams());
        //RestParams uri resource
        String resourceUri = params.getURI().toString();    
        LicenseCheckUtil.checkLicense(params, "com.ibm.rrs.clm.link.save");
        Model model = getModelFromParams(params, resourceUri);
        LinkConverter linkConverter = new LinkConverter(Config.getInstance().getRDMFrontSideURL());
        LinkResource link = linkConverter.convert(model ,  resourceUri);

        linkParams.setLinkResource(link);
        linkParams.setModel(model);
        return ILinksService.UPDATE.create(linkParams);
    }

    /**
     * The body is parsed with the placeholder URI handed to the deserializer; if the model then
     * holds a resource with that URI, it is renamed to renameToUri. Bodies that never use the
     * placeholder come back unchanged.
     */
    private Model getModelFromParams(RestParams params, String renameToUri) {
        InputStream stream = params.getStream();
        String contentType = params.getContentType();
        Model model = ContentTypeNegotiator.deserializeModel(stream, HttpContentTypes.fromString(contentType),
        		getPlaceholder());
        Resource resource = model.getResource(getPlaceholder());
        if(model.containsResource(resource)){
        	ResourceUtils.renameResource(resource, renameToUri);
        }
        return model;
	}
    
    public IServiceRequest createDeleteISR(RestParams params) 
    {
        LinkParams linkParams = (LinkParams) params.copy(new LinkParams());

        LicenseCheckUtil.checkLicense(params, "com.ibm.rrs.clm.link.save");
        return ILinksService.DELETE.create(linkParams);    	
    }
    
    public RRCConstants.Service getServiceInfo() 
    {
		return RRCConstants.Service.Links;
	}

	/**
	 * DELETE requests without a project context get one from the resource URI before local
	 * configuration is resolved; if the lookup returns null the context stays unset. Any exception
	 * is printed and rethrown through Throwables.propagate, so true is returned only when
	 * resolution finished.
	 */
	@Override
	public boolean serviceHandlesConfigurationResolution(InternalHttpExecutionContext context) {

		IConfigurationResolver resolver = ConfigurationResolver.INSTANCE;
		try {
			String method = context.getRequest().getRequestLine().getMethod();
			if (HttpConstants.HttpMethod.fromString(method).equals(HttpConstants.HttpMethod.DELETE)
					&& context.getProjectContext()==null)
			{
				//set project context from the resource being deleted
				RestParams restParams = context.getRestParams();
				String resourceUri = context.getRestParams().getURI().toString();    
				String projectContext = ((IProjectAreaService) Activator.getInstance().getService(
						IProjectAreaService.class)).getProjectForResource(resourceUri, restParams);
				if(projectContext!=null)
					context.setProjectContext(projectContext);
			}
			resolver.resolveLocalConfiguration(context);

		} catch (Exception e) {
			e.printStackTrace();
			Throwables.propagate(e);
		}
		return true;
	}
	
	
	/**
	 * The URI must parse as a java.net.URL, or a bad request is thrown with the parse error as its
	 * cause. All validator messages are then joined with no separator into one bad-request
	 * message.
	 */
	private void validateGet(String uri) {
        URL url = null;
        try {
            url = new URL(uri);
        } catch (MalformedURLException e) {
            throw RRSException.newBadRequestException().initCause(e);
        }

        List<ValidationError> urlValidationErrors = new LinkURLValidator().validateURL(url);

        if (urlValidationErrors.size() > 0) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            for (ValidationError validationError : urlValidationErrors) {
                errorMsgBuilder.append(validationError.getMessage());
            }
            throw RRSException.newBadRequestException(errorMsgBuilder.toString());
        }
    }
}
