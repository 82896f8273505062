package com.ibm.rqm.print.render.fop.xml.util;

import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.service.integration.IAttachmentUtilService;
import com.ibm.rqm.print.common.IPrintJob;
import com.ibm.rqm.print.common.exception.PrintException;
import com.ibm.rqm.print.common.util.PrintUtils;
import com.ibm.rqm.process.deployment.IProjectAliasService;
import com.ibm.rqm.xml.source.Sources;
import com.ibm.rqm.xml.util.AbstractUriResolver;
import com.ibm.rqm.xml.util.XMLUtils;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.FOURIResolver;

public class PrintUriResolver extends AbstractUriResolver {
	
	/**
	 * FOP's own resolver, used only for data:image URIs, which need no repository lookup.
	 */
	private final FOURIResolver foUriResolver = new FOURIResolver();

    private static final String PRINT_RENDER_FOP_BUNDLE = "com.ibm.rqm.print.render.fop"; //$NON-NLS-1$

    /**
     * Shared instance bound to the FOP render bundle; the constructor is protected so subclasses
     * can pass another bundle id.
     */
    public static final PrintUriResolver INSTANCE = new PrintUriResolver(PRINT_RENDER_FOP_BUNDLE);

    private static final Log _logger = LogFactory.getLog(PrintUriResolver.class);

    /**
     * Marker substring: an image URL containing it names its attachment by external id rather than
     * by internal id.
     */
    private static final String INTEGRATION_SERVICE_ID = "com.ibm.rqm.integration.service.IIntegrationService";
    
    protected PrintUriResolver(String bundleId) {
        super(bundleId);
    }

    public Source resolve(String href, String base) throws TransformerException {
        try {
            int protocolIndex = href.indexOf(":/"); //$NON-NLS-1$
            String protocol = "";
            if (href.charAt(protocolIndex + 2) == '/') {
            	protocol = href.substring(0, protocolIndex + 3);
            } else {
            	protocol = href.substring(0, protocolIndex + 2);
            }
            
            PrintProtocol pProtocol = PrintProtocol.resolve(protocol);
            String header = pProtocol.toString();
            
            // The request is whatever follows the known prefix, e.g. "strings/a.xml" in the
            // example above.
            String request = href.substring(header.length());
            // A bare prefix with nothing after it yields an empty DOMSource rather than a lookup.
            if (request.equals("")) { //$NON-NLS-1$
            	return new DOMSource();
            }
            
            switch (pProtocol) {
                case REST:
                	return resolveRestRequest(request, base);
                case CACHE:
                	return resolveCacheRequest(request);
                case IMAGE:
                 	return resolveImageRequest(request, base);
                case ATTACHMENT:
                	return resolveAttachmentRequest(request, base);
                case BASECACHE:
                	return resolveBaseCacheRequest(request);
                // Only reached if a PrintProtocol constant gets no case here.
                default:
                	throw new PrintException("The requested item is using an unsupported protocol: " + href);
            }
            
        } catch (Exception e) {
            if (_logger.isErrorEnabled()) _logger.error("an error occurred while trying to resolve the uri with " + //$NON-NLS-1$
                    "base=\"" + base + "\" and href=\"" + href + "\"", e); //$NON-NLS-1$
            return new StreamSource();
        }
    }
    
    /**
     * Turns the request into an absolute integration URI through PrintUtils, using the project
     * alias and repository item services, GETs it and returns the response body as a character
     * stream.
     */
    private StreamSource resolveRestRequest(String href,  String base) throws PrintException {
    	IIntegrationService integrationService = (IIntegrationService)TeamServiceRegistry.INSTANCE.getService(IIntegrationService.class);
    	IProjectAliasService aliasService = (IProjectAliasService)TeamServiceRegistry.INSTANCE.getService(IProjectAliasService.class);
    	IRepositoryItemService repoService = (IRepositoryItemService) TeamServiceRegistry.INSTANCE.getService(IRepositoryItemService.class);
    	
    	IIntegrationServiceURI iuri = PrintUtils.resolveAbsoluteHref(href, aliasService, repoService);
    	
    	// perform a REST GET on the given URI
        String restXml = PrintUtils.restGet(iuri, integrationService);
 
        return new StreamSource((new StringReader(restXml)));
    }
    
    
    /**
     * Splits at the first '/': "ctx/dir/f.xml" gives context "ctx" and file "dir/f.xml", which
     * XMLUtils maps to a File. A request with no '/' makes substring throw, which resolve turns
     * into an empty source.
     */
    private StreamSource resolveBaseCacheRequest(String href) throws IOException, URISyntaxException {
    	String contextId = href.substring(0, href.indexOf("/"));
    	String file = href.substring(href.indexOf("/") + 1);
    	return Sources.fromFile(XMLUtils.getFile(contextId, file));
    }
    
    /**
     * Requests under "strings/" are loaded with the class loader of IPrintJob; every other path
     * uses the loader of Sources, so each resource must be visible to its matching loader.
     */
    private Source resolveCacheRequest(String href) {
		Source source;
		ClassLoader scl = IPrintJob.class.getClassLoader();
		if (href.startsWith("strings/"))
			source = Sources.fromClasspath(href, scl);
		else
			source = Sources.fromClasspath(href); // uses the Sources.class class loader
		return source;
    }
    
    /**
     * Data URIs go straight to FOP. Otherwise the id is the text after the last '/', the
     * attachment is looked up by external or internal id, and its whole content is copied into
     * memory and returned as a byte stream.
     */
    private final Source resolveImageRequest(String src,  String base) throws TeamRepositoryException, TransformerException {
    	
    	if (src.startsWith("data:image")) {
    		return foUriResolver.resolve(src, base);
    	}    
    	
    	IAttachmentUtilService attachmentUtilService = (IAttachmentUtilService)TeamServiceRegistry.INSTANCE.getService(IAttachmentUtilService.class);
    	IContentService contentService = (IContentService)TeamServiceRegistry.INSTANCE.getService(IContentService.class);
    	

    	final String id = src.substring(src.lastIndexOf("/") + 1);
    	
    	ByteArrayOutputStream os = new ByteArrayOutputStream();

        IAttachment attachment = null;
        
        // check whether the url refers to the attachment by its external id
        if (src.contains(INTEGRATION_SERVICE_ID)) {
            attachment = attachmentUtilService.getAttachmentByExternalId(id);
        } else{
            attachment = attachmentUtilService.getAttachment(id);
        }
        
    	// If the lookup returned null, getContent throws here and resolve falls back to an empty
    	// source.
    	contentService.retrieveContent(attachment.getContent(), os);
        
        byte[] imgContent = os.toByteArray();

        return new StreamSource(new ByteArrayInputStream(imgContent));
    }
    
    /**
     * Resolves the href to an integration URI, finds the attachment by internal id when the URI
     * has one and by external id otherwise, and returns an XML fragment with its id, file name and
     * size rather than its content.
     */
    private final Source resolveAttachmentRequest(String href, String base) throws PrintException, TeamRepositoryException {
    	
    	IAttachmentUtilService attachmentService = (IAttachmentUtilService)TeamServiceRegistry.INSTANCE.getService(IAttachmentUtilService.class);
    	IProjectAliasService aliasService = (IProjectAliasService)TeamServiceRegistry.INSTANCE.getService(IProjectAliasService.class);
    	IRepositoryItemService repoService = (IRepositoryItemService) TeamServiceRegistry.INSTANCE.getService(IRepositoryItemService.class);
    	
    	// resolve the given uri

    	IIntegrationServiceURI iuri = PrintUtils.resolveAbsoluteHref(href,  aliasService, repoService);	
    	
        IAttachment attachment = null;
        
        // check to see if url is for an internal or external reference
        if (iuri.hasInternalId()) {
            attachment = attachmentService.getAttachmentByInternalId(iuri.getInternalId());
        } else {
            attachment = attachmentService.getAttachmentByExternalId(iuri.getId());
        }
                                                   
        // Unlike the image path, a missing attachment here is reported with an explicit
        // PrintException.
        if (attachment == null) {
        		throw new PrintException("Could not find an attachment for the given uri: " + href);
        }
        
        StringBuffer attachments = new StringBuffer();
		// Href and file name are XML-escaped so quotes or ampersands cannot break the fragment;
		// the name is also passed through scrubXmlCharacters.
		attachments.append("<attachment href=\"").append(StringEscapeUtils.escapeXml(href)).append("\">");
		attachments.append("<id>").append(getAttachmentId(attachment)).append("</id>");
		attachments.append("<filename>").append(
				Util.scrubXmlCharacters(StringEscapeUtils
						.escapeXml(getAttachmentFilename(attachment))))
				.append("</filename>");
		
		attachments.append("<file-size>").append(getAttachmentFileSize(attachment))
				.append("</file-size>");
		
		attachments.append("</attachment>");     

        return new StreamSource(new StringReader(attachments.toString()));
    }
    
	private static final String getAttachmentId(IAttachment attachment) {
		return String.valueOf(attachment.getId());
	}

	private static final String getAttachmentFilename(IAttachment attachment) {
		return (attachment.getName());
	}
	
	/**
	 * Estimated converted length divided by 1000 with integer division: 2500 gives "2" and
	 * anything below 1000 gives "0".
	 */
	private static final String getAttachmentFileSize(IAttachment attachment) {
		return String.valueOf(attachment.getContent().getEstimatedConvertedLength() / 1000);
	}
 
    /**
     * Maps each supported scheme prefix to a constant; toString returns the prefix itself, which
     * resolve uses to measure how much of the href to strip.
     */
    private enum PrintProtocol { //$NON-NLS-1$
    	
    	REST("rest://"),  //$NON-NLS-1$
    	CACHE("cache://"), //$NON-NLS-1$
    	IMAGE("image://"), //$NON-NLS-1$
    	ATTACHMENT("attachment://"), //$NON-NLS-1$
    	BASECACHE("basecache://"); //$NON-NLS-1$
    	
    	private String protocol;
    	
    	PrintProtocol(String p) { //$NON-NLS-1$
    		this.protocol = p;
    	}
    	 	
    	public String toString() {
    		return this.protocol;
    	}
    	
    	/**
    	 * Filled from each constant's prefix in the static block, which runs after all constants
    	 * exist; lookups need an exact, case-sensitive match.
    	 */
    	private static final Map<String, PrintProtocol> protocolMap;
    	
        static {
        	protocolMap = new HashMap<String, PrintProtocol>();
        	protocolMap.put(REST.toString(), REST);
        	protocolMap.put(CACHE.toString(), CACHE);
        	protocolMap.put(IMAGE.toString(), IMAGE);
        	protocolMap.put(ATTACHMENT.toString(), ATTACHMENT);
        	protocolMap.put(BASECACHE.toString(), BASECACHE); 
        }
        
        public static PrintProtocol resolve(String protocol) throws PrintException {
        	PrintProtocol pProtocol = protocolMap.get(protocol);
        	if (pProtocol == null) {
        		throw new PrintException("The given protocol (" + protocol + ") is not a valid PrintProtocol.");
        	}
			return pProtocol;
        }
    }
}
