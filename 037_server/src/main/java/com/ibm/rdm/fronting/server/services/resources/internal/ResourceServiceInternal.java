/*
 * Serves HTTP requests for resources, templates, attribute groups and wrapper resources, handling
 * a few special cases itself and passing the rest to the base class. POST and PUT bodies whose
 * media type is in the listed HTML-like set go through an active-content processor first, and the
 * cleaned bytes are passed to the base handler in place of the original stream. PUT first checks
 * for OSLC link-collection URLs and OSLC requirement media types, which it answers itself by
 * merging the posted title and description into the stored representation. After a write, the
 * artifact is queued on one of the two recent-feed worker singletons, and DELETE also notifies the
 * sync service and removes bookmarks. Identifiers are "rrc" plus a counter taken from the UID
 * service.
 */
package com.ibm.rdm.fronting.server.services.resources.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCLinkCollection;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCLinks;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.compact.internal.ResourceCompactRenderingHandler;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCContentHandler;
import com.ibm.rdm.fronting.server.services.internal.ContentHandlerUtil;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.ArtifactRecentFeedItem;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.ArtifactsRecentFeedsWorker;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.RequirementsRecentFeedsWorker;
import com.ibm.rdm.fronting.server.services.resources.ResourceService;
import com.ibm.rdm.fronting.server.services.sync.internal.RqSyncServiceInternal;
import com.ibm.rdm.fronting.server.services.uid.IUIDService;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.ChangedRequirementsForSyncUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ProjectAreaUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.api.ContentTypeNotSupportedException;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

/**
 *  Internal implementation of the resource service
 *
 */
public class ResourceServiceInternal extends InternalDomainServiceBase
{
    /**
     * Public, mutable media type for Atom entries; POST and PUT bodies of exactly this type are
     * kept out of the recent feeds.
     */
    public static String atomEntryContentType = "application/atom+xml";
    /**
     * Media type for attribute-group style entries; like the Atom type, it is only used to keep
     * these writes out of the recent feeds.
     */
    public static String attributeGroupsStyleEntryContentType = "application/x-com.ibm.rdm.attributegroupstyle+xml";
    
    /**
     * Media types whose upload bodies must be sanitized; the Content-Type is compared with its
     * parameters removed and surrounding spaces trimmed, and repeated entries do not change the
     * contains() result.
     */
    private static List<String> potentiallyMaliciousContentTypes = Arrays.asList("text/html","application/xhtml+xml","application/vnd.pwg-xhtml-print+xml","image/svg+xml","text/xsl","application/beep+xml","application/docbook+xml","application/vnd.irepository.package+xml","application/vnd.mozilla.xul+xml","application/vnd.pwg-xhtml-print+xml","text/vnd.wap.wml","application/rss+xml","application/xhtml+xml","application/json","text/javascript");
    
    /**
     * Maps the first path segment after the front-side URL to one of four Service values by
     * comparing it with each value's name; any other segment gives null, which every caller
     * compares with equals() on a Service constant, so null simply matches nothing.
     */
    @Override
    protected Service getServiceInfo( String requestURI)
    {
	   String serviceName = getServiceName(requestURI);
	   if (Service.AttributeGroups.getName().equals(serviceName))
	   {
		   return Service.AttributeGroups;
	   }
       if (Service.Resources.getName().equals(serviceName))
       {
           return Service.Resources;
       }
       if (Service.Templates.getName().equals(serviceName))
       {
           return Service.Templates;
       }
       if (Service.WrapperResources.getName().equals(serviceName))
       {
           return Service.WrapperResources;
       }
       return null;
    }
    
    @Override
    public boolean requiresLicenseCheck()
    {
        return true;
    }
    
    /**
     * The order matters: compact rendering and content negotiation get the first chance to answer,
     * then link-collection URLs, and only requests none of them answered reach the base GET.
     */
    @Override
    public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception
    {
            
        //	handle the request if it's a compactRendering request
        if(ResourceCompactRenderingHandler.handleCompactRenderingGETRequest(context, this)){
        	return;
        }

        // A true result means the negotiation step has already dealt with the request, so nothing
        // more is written here.
        if (ContentHandlerUtil.needContentNegotiation(context)) {
            return;
        }
        
        String requestURI = RequestUtils.getRequestURI(context.getRequest());
        if (handleRequest(context, requestURI))
        {
        	return;
        }
                
        super.doGetInternal(context);
    }

	/**
	 * Answers only URIs ending in /implementedByCollection or /validatedByCollection, returning
	 * true for them; every other URI returns false so that doGetInternal falls through to the base
	 * GET.
	 */
	private boolean handleRequest(IInternalHttpServiceExecutionContext context, String requestURI) throws Exception,
			UnsupportedEncodingException {
		boolean handled = false;
		if( requestURI.endsWith("/implementedByCollection") ||
                requestURI.endsWith("/validatedByCollection"))
        {
            OSLCContentHandler contentHandler = new OSLCContentHandler();
            String content = contentHandler.handleLinkCollections(requestURI, context);
            // A null result from the content handler becomes an empty body, giving a 200 response
            // with Content-Length 0 rather than a failure.
            if (content == null)
            {
                content = "";
            }
            // Content-Length is taken from the encoded bytes, not the string length, so a body
            // with one "é" counts 2 bytes for that character.
            byte[] b = content.getBytes("UTF-8");
            InputStream stream = new ByteArrayInputStream(b);
            BasicHttpEntity outEntity = new BasicHttpEntity();
            HttpResponse response = context.getResponse();
            response.setEntity(outEntity);
            outEntity.setContent(stream);
            response.setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
            response.setHeader("Content-Length", String.valueOf(b.length));
            response.setStatusCode(HttpURLConnection.HTTP_OK);
            handled = true;
        }
		return handled;
	}

    
    /**
     * Compact-rendering HEAD requests are handled first; service-document requests get a synthetic
     * answer, and all others go to the base HEAD.
     */
    @Override
    public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception
    {
    	//	handle the request if it's a compactRendering request
    	if(ResourceCompactRenderingHandler.handleCompactRenderingHEADRequest(context, this)){
    		return;
    	}
    	
        //in case of a service doc request just return 200 + ETag
        if (isServiceRequest(context.getRequest()))
        {
            // The ETag is the current time in milliseconds, so each HEAD on the service document
            // reports a new value.
            Header h = new BasicHeader("ETag", String.valueOf(System.currentTimeMillis()));
            context.getResponse().addHeader(h);
            context.getResponse().setStatusCode(HttpURLConnection.HTTP_OK);
        }
        else
        {
            super.doHeadInternal(context);
        }
    }
    
    
    /**
     * Sanitization runs before delegation; if a listed media type cannot be sanitized it throws,
     * so the POST never reaches the base class and no feed item is queued.
     */
    @Override
    public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception
    {        
    	//sanitize content for potentially malicious content
    	byte[] b = sanitizeUploadedHtmlFiles(context);
        
    	// Non-null bytes mean the body stream was already read and cleaned, so the base class must
    	// be given these bytes; null means the body was untouched and the original stream is used.
    	if (b != null){
        	super.doPostInternal(context,b);
    	} else {
    		super.doPostInternal(context);
    	}
    	
        // Feed items are queued only when the base POST answered 201 Created, and the new
        // resource's address is taken from the response's Location header.
        if (HttpURLConnection.HTTP_CREATED == context.getResponse().getStatusLine().getStatusCode())
        {
            Header loc = context.getResponse().getFirstHeader("Location");
            String type = context.getRequest().getFirstHeader("Content-Type").getValue();
        

            ProjectContext proj = new ProjectContext(context.getRequest());
    		String ctxUrl = proj.getOwningContextUrl();
			// One-element arrays act as output parameters: getConsumerAndToken fills slot 0 of
			// each, and those values go into the feed item.
			OAuthConsumerProperties[] consumer = new OAuthConsumerProperties[1];
			OAuthAccessToken[] token = new OAuthAccessToken[1];
			BookmarkUtil.getConsumerAndToken(context, token, consumer);
           
            boolean bExcludeArtifactFromRecentFeeds = false;
        	String requestURI = loc.getValue();
        	// The service is found from the Location of the created resource, not from the URI the
        	// request was posted to.
        	Service	service = getServiceInfo(requestURI);

        	//check if it's the templates service
	        if (Service.Templates.equals(service))
	        {
	        	bExcludeArtifactFromRecentFeeds = true;
	        }
        	
            // Templates, Atom entries, attribute-group styles and saved filters are kept out of
            // the recent feeds; everything else is queued.
            if( !bExcludeArtifactFromRecentFeeds && 
            	type != null && 
            	!type.equals(atomEntryContentType) &&
            	!type.equals(attributeGroupsStyleEntryContentType) && 
            	!type.equals(HttpContentTypes.RRCSavedFilter.getMimeType()))
            {
            	
            	//recent feeds
                if (type != null && type.equals("application/x-com.ibm.rdm.requirement+xml"))
                {
                    // The match is exact, so a requirement type sent with parameters such as ";
                    // charset=UTF-8" goes to the artifacts worker instead.
                    RequirementsRecentFeedsWorker.INSTANCE.addArtifactRecentFeedItem(new ArtifactRecentFeedItem(loc.getValue(), ctxUrl, consumer[0],token[0], context.getResponse().getAllHeaders(),null));
                }
                else
                {
                    ArtifactsRecentFeedsWorker.INSTANCE.addArtifactRecentFeedItem(new ArtifactRecentFeedItem(loc.getValue(), ctxUrl, consumer[0],token[0], context.getResponse().getAllHeaders(),null));    
                }            	
            }
        }
        
    }
    
    /**
     * Returns null when the media type is not listed, leaving the request body unread. For a
     * listed type, it reads the whole body as a string, gets a processor for the full header value
     * and falls back to a text/html processor if that type is unsupported. It then returns the
     * processed output as UTF-8 bytes, or throws IllegalStateException when no output was
     * produced.
     */
    private byte[] sanitizeUploadedHtmlFiles (IInternalHttpServiceExecutionContext context) {
    	
    	String type = context.getRequest().getFirstHeader("Content-Type").getValue();

		// perform any santitization required
		String eContent = null;
		
        // Parameters are stripped before the lookup: "text/html; charset=UTF-8" becomes
        // "text/html" and matches the list.
        if (type != null && potentiallyMaliciousContentTypes.contains(type.split(";")[0].trim())) {
			String requestURI = RequestUtils.getRequestURI(context.getRequest());

			try {
				
				//read the request content
				String content = StreamUtil.inputStreamToString(((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent());
				
				//attempt to sanitize content
				ActiveContentProcessor acp = null;
				ActiveContentProcessorFactory acpf = ActiveContentProcessorFactoryHome.getActiveContentProcessorFactory();
				
				// The processor is asked for the raw header value, parameters included, so a type
				// with parameters may take the text/html fallback path.
				try {
					//try with specified content-type
					acp = acpf
							.getActiveContentProcessor(type);
					
				} catch (ContentTypeNotSupportedException ctnse) {

					//if specified content type is not supported, try with text/html instead
					try {
						acp = acpf
								.getActiveContentProcessor("text/html");
						
					} catch (ContentTypeNotSupportedException e1) {
						// When the fallback also fails, acp stays null and the error is logged
						// together with the first unsupported-type exception.
						ResourceService.logger.error("Error sanitizing uploaded file: " + requestURI + "; contentType=" + type, ctnse);
						
					} catch (ActiveContentProcessorException e1) {
						ResourceService.logger.error("Error sanitizing uploaded file: " + requestURI + "; contentType=" + type, ctnse);
					}
					
				} catch (ActiveContentProcessorException e) {
					ResourceService.logger.error("Error sanitizing uploaded file: " + requestURI + "; contentType=" + type, e);		
				}

				// process the content and keep the sanitized output
				if (acp != null) {	
					StringReader sr = new StringReader(content);
					StringWriter sw = new StringWriter();
					try {
						acp.process(sr,sw,CharSet.Utf8.toString());
						eContent = sw.toString();
					} catch (ActiveContentProcessorException e) {
						ResourceService.logger.error("Error sanitizing uploaded file: " + requestURI + "; contentType=" + type, e);
					}

				}
				
				
			} catch (Exception e) {
				ResourceService.logger.error("Error sanitizing uploaded file: " + requestURI + "; contentType=" + type, e);
			} catch (Throwable t) {
				ResourceService.logger.error("Error sanitizing uploaded file: " + requestURI + "; contentType=" + type, t);					
			}
			
			// eContent is set only when the content was sanitized
			if (eContent == null) {
				throw new IllegalStateException("Unable to sanitize uploaded file; contentType=" + type);
			}
		}
        
        // eContent can only be non-null on the listed-type path, so unlisted types always reach
        // the final return null.
        if (eContent != null) {
        	try {
        		//encode resulting string as UTF-8
        		return eContent.getBytes(CharSet.Utf8.toString());
        	} catch (UnsupportedEncodingException e) {
				String requestURI = RequestUtils.getRequestURI(context.getRequest());
				// On an encoding failure the error is logged and the method falls through to
				// return null.
				ResourceService.logger.error("Error sanitizing uploaded file: " + requestURI + "; contentType=" + type, e);
        	}
        }
        
        return null;
        
    }
    
    
    /**
     * Draws the next number from the UID service's counter in the Resources namespace and prefixes
     * it, so 42 yields "rrc42".
     */
    @Override
    protected String getUniqueID(IInternalHttpServiceExecutionContext context) throws UIDService.UIDUpdateException
    {
        IUIDService service = context.getService(IUIDService.class);       
        int n = service.getAndIncrementNextNumber(Service.Resources.getNamespace(),null,context);
        return "rrc" + n; 
    }
    
    /**
     * Inverse of getUniqueID: "rrc42" hands 42 back to the same namespace counter, while null or
     * unprefixed IDs return false without contacting the service. A suffix that is not a number
     * makes parseInt throw NumberFormatException.
     */
    @Override
    protected boolean returnUniqueID(String id,IInternalHttpServiceExecutionContext context)
    {
        boolean returned = false;
        if (id!=null && id.startsWith("rrc"))
        {
            id = id.substring("rrc".length());
            IUIDService service = context.getService(IUIDService.class);
            returned = service.returnUID(Service.Resources.getNamespace(), null, Integer.parseInt(id), context);
        }
        return returned;
    }
    
    /**
     * OSLC link-collection and requirement updates are handled before sanitization; when they are,
     * the method returns at once, so no base PUT runs and no feed item is queued.
     */
    @Override
    public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception
    {
    	String url = RequestUtils.getRequestURI(context.getRequest());
    	String type = context.getRequest().getFirstHeader("Content-Type").getValue();
    	
    	if (handleAllowableContentType(type, url, context))
    		return;

    	//sanitize content for potentially malicious content
    	byte[] b = sanitizeUploadedHtmlFiles(context);
    	
    	if (b != null){
    		super.doPutInternal(context,b);
    	} else {
    		super.doPutInternal(context);
    	}
    	
    	//recent feeds
    	
        ProjectContext proj = new ProjectContext(context.getRequest());
        String ctxUrl = proj.getOwningContextUrl();
		OAuthConsumerProperties[] consumer = new OAuthConsumerProperties[1];
		OAuthAccessToken[] token = new OAuthAccessToken[1];
		BookmarkUtil.getConsumerAndToken(context, token, consumer);
        
        // When the request carries no owning context, the project is looked up from the resource
        // URL so the feed item still has a context.
        if (ctxUrl == null){
    		// get project URL
    		ctxUrl = ProjectAreaUtil.getProjectForResource(url, context);
        }
        
        boolean bExcludeArtifactFromRecentFeeds = false;
    	// Unlike POST, the service is found from the request URL, since a PUT targets an existing
    	// resource.
    	Service	service = getServiceInfo(url);

    	//check if it's the templates service
        if (Service.Templates.equals(service))
        {
        	bExcludeArtifactFromRecentFeeds = true;
        }
    	
        if( !bExcludeArtifactFromRecentFeeds && 
        	type != null && 
        	!type.equals(atomEntryContentType) &&
        	!type.equals(attributeGroupsStyleEntryContentType) && 
        	!type.equals(HttpContentTypes.RRCSavedFilter.getMimeType()))
        {
            // Requirement updates are also registered as changes for synchronization, using the
            // response produced by the base PUT.
            if (type != null && type.equals("application/x-com.ibm.rdm.requirement+xml"))
            {
                RequirementsRecentFeedsWorker.INSTANCE.addArtifactRecentFeedItem(new ArtifactRecentFeedItem(url, ctxUrl, consumer[0],token[0], context.getResponse().getAllHeaders(),null));                
                ChangedRequirementsForSyncUtil.INSTANCE.registerChange(url, ctxUrl,context.getResponse());
            }
            else
            {
                ArtifactsRecentFeedsWorker.INSTANCE.addArtifactRecentFeedItem(new ArtifactRecentFeedItem(url, ctxUrl, consumer[0],token[0], context.getResponse().getAllHeaders(),null));    
            }            	
        }
        
    }
    
    /**
     * Has three branches, each returning true when it wrote the response: link-collection URLs
     * update their OSLC links, and the two OSLC requirement media types merge title and
     * description into the stored resource. A bare "x-oslc-rm-requirement" type is refused with
     * 406. Any failure in the first two branches is rethrown as an IOException or runtime
     * exception.
     */
    private boolean handleAllowableContentType(String type, String url, IInternalHttpServiceExecutionContext context)
            throws UnsupportedEncodingException, IOException {
        boolean handledRequest = false;
        // Only the text before the first ';' is kept and it is not trimmed, so "a/b;
        // charset=UTF-8" becomes "a/b".
        String t2 = type.split(";")[0];//strip parameters such as "; charset=UTF-8" from the Content-Type header
        
        if( url.endsWith("/implementedByCollection") ||
                url.endsWith("/validatedByCollection")){
            try {
                handledRequest = true;
                OSLCContentHandler.handleOSLCLinkUpdate(url, context);
            } catch (Exception e) {
                rethrowAsIOException(e);
            }
        } else if ( t2 != null && (t2.equals("application/x-oslc-rm-requirement-1.0+xml") || t2.equals("application/x-oslc-rm-requirement-collection-1.0+xml")) ) {
            try {
                handledRequest = true;
                
                // The body is parsed as RDF into a model prepared by OSLCLinkCollection, with the
                // request URL as base URI, so relative references resolve against the resource.
                Model rrmModel = OSLCLinkCollection.initialiseRRMModel();
                InputStream unreadContentStream = ((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent();
                rrmModel.read(unreadContentStream, url, null);


                com.hp.hpl.jena.rdf.model.Resource intantCheckingClass; 
                // The RDF class looked for depends on the media type: a single requirement or a
                // requirement collection.
                if(t2.equals("application/x-oslc-rm-requirement-1.0+xml"))
                    intantCheckingClass = OSLCLinks.requirementClass;
                else
                    intantCheckingClass = OSLCLinks.requirementCollectionClass;
                
                ResIterator listResourcesWithProperty = rrmModel.listResourcesWithProperty(RDF.type, intantCheckingClass);
                com.hp.hpl.jena.rdf.model.Resource resource;
                // Only the first resource of the expected class is used; any further matches in
                // the body are ignored.
                resource = listResourcesWithProperty.nextResource();
                if( resource == null )
                {
                    throw RRSException.newMethodForbiddenException("Requirement content is not valid");
                }
                
                // Either statement may be null when the body lacks that property; doTitle then
                // leaves the matching element unchanged.
                Statement titleStmt = resource.getProperty(RRMModel.title);
                Statement descriptionStmt = resource.getProperty(RRMModel.description);

                IHttpClientWrapperService currentService = context.getService(IHttpClientWrapperService.class);
                // The current stored representation is fetched so its ETag and media type can be
                // reused for the conditional write below.
                HttpResponse jfsResponse = currentService.getResource(url, context.getRequest());
                
                InputStream content = jfsResponse.getEntity().getContent();
                String eTag = jfsResponse.getFirstHeader("ETag").getValue();
                String newContentType = jfsResponse.getFirstHeader("Content-Type").getValue();
                newContentType = newContentType.split(";")[0];//strip parameters such as "; charset=UTF-8" from the Content-Type header
                byte[] rmUpdate = StreamUtil.toBytes( content );
                String requirementWithRDMContent = new String( rmUpdate, "UTF-8");
                // The merge works on the stored text: only the first dc:title and dc:description
                // elements are replaced, and the rest of the stored content is sent back
                // unchanged.
                requirementWithRDMContent = doTitle(titleStmt, descriptionStmt, requirementWithRDMContent);
                rmUpdate = requirementWithRDMContent.getBytes("UTF-8");
                Map<String, String> headersInfo = new HashMap<String, String>();
                ProjectContext proj = new ProjectContext(context.getRequest());
                String ctxUrl = proj.getOwningContextUrl();
                if (ctxUrl == null){
                    // get project URL
                    ctxUrl = ProjectAreaUtil.getProjectForResource(url, context);
                }
                
                // The back-end write needs an owning context, so a resource with no project found
                // is rejected with an exception.
                if( ctxUrl == null )
                {
                    throw RRSException.newProjectContextNotFoundException();
                }

                headersInfo.put("net.galbenia.jfs.owning-context", ctxUrl);
                jfsResponse = currentService.putResource(url, requirementWithRDMContent, newContentType, eTag, context.getRequest(), headersInfo);

                // Link collections are updated from the posted model only when the back-end write
                // returned 200; other statuses are still passed on to the client below.
                if (jfsResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
                {
                    OSLCContentHandler.handleOSLCLinkUpdate(rrmModel, context, url, "implementedByCollection");
                    OSLCContentHandler.handleOSLCLinkUpdate(rrmModel, context, url, "validatedByCollection");
                }
                // The client gets the back-end response's headers, status line and body as they
                // are.
                context.getResponse().setHeaders(jfsResponse.getAllHeaders());
                context.getResponse().setStatusLine(jfsResponse.getStatusLine());
                context.getResponse().setEntity(jfsResponse.getEntity());
            } catch (Exception ex) {
                rethrowAsIOException(ex);
            }
        } else if ( t2 != null && t2.equals("x-oslc-rm-requirement") && !url.endsWith("/implementedByCollection") && !url.endsWith("/validatedByCollection") ){
            
            // Answers 406 with a short UTF-8 text body and repeats the request's media type as the
            // response Content-Type.
            HttpResponse response = context.getResponse();
            String message = "Content type is not allowed";
            byte[] b = message.getBytes("UTF-8");
            InputStream stream = new ByteArrayInputStream(b);
            BasicHttpEntity outEntity = new BasicHttpEntity();
            response.setEntity(outEntity);
            outEntity.setContent(stream);
            response.setHeader("Content-Type", t2);
            response.setHeader("Content-Length", String.valueOf(b.length));
            response.setStatusCode(HttpURLConnection.HTTP_NOT_ACCEPTABLE);
            response.setReasonPhrase(message);
            handledRequest = true;
        }
        return handledRequest;
    }

    
	/**
	 * IOExceptions and runtime exceptions are rethrown unchanged, and any other checked exception
	 * is wrapped in a new IOException, which fits the method's throws clause.
	 */
	private static void rethrowAsIOException(Exception e) throws IOException {
		if (e instanceof IOException) throw (IOException) e;
		if (e instanceof RuntimeException) throw (RuntimeException) e;
		throw new IOException(e);
	}

	/**
	 * Each replacement uses a non-greedy, dot-matches-newline pattern, so a title spanning several
	 * lines is replaced while a later dc:title stays intact. quoteReplacement keeps "$" and "\" in
	 * the text from being read as group references. For example, a title "A & B" becomes
	 * "<dc:title>A &amp; B</dc:title>", and content with no such element is left unchanged.
	 */
	private String doTitle(Statement titleStmt,
			Statement descriptionStmt, String requirementWithRDMContent) {
		if( titleStmt != null ) {
		    String titleContent= "<dc:title>"+escapeXmlText(titleStmt.getObject().toString())+"</dc:title>";
		    requirementWithRDMContent = requirementWithRDMContent.replaceFirst("(?s)<dc:title>.*?</dc:title>", Matcher.quoteReplacement(titleContent));
		}
		if( descriptionStmt != null ) {
		    String descriptionContent= "<dc:description>"+escapeXmlText(descriptionStmt.getObject().toString())+"</dc:description>";
		    requirementWithRDMContent = requirementWithRDMContent.replaceFirst("(?s)<dc:description>.*?</dc:description>", Matcher.quoteReplacement(descriptionContent));
		}
		return requirementWithRDMContent;
	}

	/**
	 * Escapes the five XML special characters so the value can be placed inside element text; "<a
	 * href='x'>" becomes "&lt;a href=&apos;x&apos;&gt;".
	 */
	private static String escapeXmlText(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}    
    
    /**
     * The project is looked up and the sync service is told about the deletion before the base
     * delete runs, and the same project URL is then used for the feed item.
     */
    @Override
    public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception
    {
    	String requestURI = RequestUtils.getRequestURI(context.getRequest());
		String ctxUrl = ProjectAreaUtil.getProjectForResource(requestURI, context);
		
		Service	service = getServiceInfo(requestURI);

		if (Service.Resources.equals(service))
		{
			// The sync service is reached through its static instance; when none is available the
			// sync step is skipped and the delete goes ahead.
			RqSyncServiceInternal syncServiceInternal = (RqSyncServiceInternal) RqSyncServiceInternal.getInstance();
			if (syncServiceInternal != null)
			{
				syncServiceInternal.handleDelete(requestURI, ctxUrl);
			}

		}
   		
    	super.doDeleteInternal(context);

    	//recent feeds
        
		OAuthConsumerProperties[] consumer = new OAuthConsumerProperties[1];
		OAuthAccessToken[] token = new OAuthAccessToken[1];
		BookmarkUtil.getConsumerAndToken(context, token, consumer);

		
		// The deletion item is queued on both workers whatever status the base delete produced,
		// since the deleted artifact's type is not checked here.
		ArtifactRecentFeedItem	artifactRecentFeedItem = new ArtifactRecentFeedItem(requestURI, ctxUrl, consumer[0],token[0], context.getResponse().getAllHeaders(),null);
		artifactRecentFeedItem.setDeleteArtifact(true);
        ArtifactsRecentFeedsWorker.INSTANCE.addArtifactRecentFeedItem(artifactRecentFeedItem);
        RequirementsRecentFeedsWorker.INSTANCE.addArtifactRecentFeedItem(artifactRecentFeedItem);

        // Bookmarks are removed only for the Resources service, after the base delete has run.
        if (Service.Resources.equals(service))
		{
        	// delete bookmark
        	BookmarkUtil.deleteBookmark(requestURI, context);
		}
    }
    
    /**
     * Strips the query string, makes the URI relative to the configured front-side URL and returns
     * its first segment; if the relative part is "abc/rrc12", the result is "abc".
     */
    private String getServiceName(String requestURI) 
    {
    	//Remove the parameters.
    	if (requestURI.indexOf("?") > -1)
    	{
    		requestURI = requestURI.substring(0, requestURI.indexOf("?"));
    	}

    	String frontSideUrl = Config.getInstance().getRDMFrontSideURL();
    	String subPath = RelativeUriUtil.getRelativeUri(requestURI, frontSideUrl);
        String [] splitedValues =  subPath.split("/");
        return splitedValues[0];
    }
    
    /**
     * check if request is requesting service doc
     */
    private boolean isServiceRequest(HttpRequest request)
    {
        String requestURI = RequestUtils.getRequestURI(request);
        if (requestURI.endsWith("/"))
        {
            requestURI = requestURI.substring(0,requestURI.length()-1);
        }
        String [] s = requestURI.split("/");
        if (s.length == 5)
        {
            return true;
        }
        return false;
    }

}
