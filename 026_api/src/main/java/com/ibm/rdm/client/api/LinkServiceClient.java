package com.ibm.rdm.client.api;

import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.SAXLinksDescribeHandler;
import com.ibm.rdm.fronting.server.common.link.SAXLinksResourceHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * This class provides client-side support for performing operations on links. Links and their 
 * resources are represented by ClientLink objects. This Java API uses SAX to deserialize 
 * links from XML to ClientLink objects.
 * 
 */
public class LinkServiceClient extends BaseServiceClient {
    
    /**
     * Namespace for Links and Link Types parse and serialization.
     */
    public static final String NAMESPACE__RRM = "http://www.ibm.com/xmlns/rrm/1.0/";  //$NON-NLS-1$
    
    /**
     * HTTP content type for RDF.
     */
    public static final String CONTENT_TYPE_RDF = "application/rdf+xml"; //$NON-NLS-1$

    /**
     * URL query character.
     */
    private  static final String URL_QUERY_CHAR = "?"; //$NON-NLS-1$

	/**
	 * Send a HEAD request to the link represented by the given URL.
	 * The HTTP response is stored in the given RestMethodObject if specified.
	 * 
	 * @param linkUrl the link URL
	 * @param repository the repository
	 * @param rmo the RestMethodObject
	 * @throws IOException
	 */
	public static void head(String linkUrl,IRequirementsRepository repository,RestMethodObject rmo) throws IOException {
		// Headers are copied from the RestMethodObject before the call and the response is written
		// back after it, so callers read the status and headers from rmo rather than from a return
		// value.
		RRCRestClient client = new RRCRestClient();
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		applyHeaders(rmo,requestHeaderAttributes);
		RestResponse restResponse = client.performHead(repository,linkUrl,requestHeaderAttributes);
		updateRestMethodObjectWithResponse(rmo,restResponse);
	}
    
    /**
     * Get the link from the server whose location is the given URL.
     * 
     * @param linkUrl the link URL
     * @param repository the repository reference
     * @param rmo the RestMethodObject
     * @return ClientLink
     */
    public static ClientLink get(String linkUrl,IRequirementsRepository repository,RestMethodObject rmo)
		throws IOException,SAXException {

		// create a RRC rest client.
		RRCRestClient client = new RRCRestClient();

		// setup headers.
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		applyHeaders(rmo,requestHeaderAttributes);

		// get client link.
		RestResponse restResponse = null;
		restResponse = client.performGet(repository,linkUrl,requestHeaderAttributes);
		ClientLink clientLink = null;
		// Only a 200 response is parsed; on any other code this returns null, but rmo still
		// receives the response so the caller can inspect the status.
		if(200 == restResponse.getResponseCode()) {
			clientLink = readInResource(restResponse,repository,linkUrl);
		}
		// This runs whether or not the body was parsed, so rmo always reflects the last response
		// even when null is returned.
		updateRestMethodObjectWithResponse(rmo,restResponse);

		return clientLink;
	}
    
    /**
     * Create a new link on the server defined by the given ClientLink object.
     *   
     * @param repository the repository reference
     * @param rmo the RestMethodObject
     * @param clientLink the ClientLink object to add to the server
     * @throws IOException
     */
    public static void post(IRequirementsRepository repository,RestMethodObject rmo,ClientLink clientLink) throws IOException {
        
        // validate link.
        validateClientLink(clientLink);

        // create new link url.
        String url = new StringBuilder()
        				.append(repository.getUrlString())
        				.append("links")
        				.toString();
        
        // get client link as XML string.
        String clientLinkXml =  clientLink.getXmlString();
        
        // The body is encoded as UTF-8 and Content-Length is taken from the byte array, not from
        // the string length, so multi-byte characters are counted correctly; for example "é" is
        // one char but two bytes.
        byte[] contents = clientLinkXml.getBytes("UTF-8"); //$NON-NLS-1$
        ByteArrayInputStream inputStream = new ByteArrayInputStream(contents);
        Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
        requestHeaderAttributes.put("Content-Type",CONTENT_TYPE_RDF); //$NON-NLS-1$
        requestHeaderAttributes.put("Content-Length",String.valueOf(contents.length)); //$NON-NLS-1$
		// Caller headers are applied after Content-Type and Content-Length, so an entry in rmo
		// with the same key replaces these values.
		applyHeaders(rmo,requestHeaderAttributes);
          
        RestResponse response = RRCRestClient.INSTANCE.performPost(repository,url,inputStream,CONTENT_TYPE_RDF,requestHeaderAttributes);
        Map<String,String> responseHeaderAttributes = response.getResponseHeaders();
        String location = responseHeaderAttributes.get("Location"); //$NON-NLS-1$
        String etagHeader = responseHeaderAttributes.get("ETag"); //$NON-NLS-1$

		// The server-assigned Location and ETag are written back onto the caller's object, so a
		// later put or delete on the same ClientLink targets the created resource. Either header
		// may be absent, in which case the map lookup yields null.
		clientLink.setAbout(location);
        clientLink.setETag(etagHeader);

		updateRestMethodObjectWithResponse(rmo,response);
    }
    
    /**
     * Update the target link on the server with a new definition defined
     * by the given ClientLink object.
     * 
     * @param repository the repository reference
     * @param rmo the RestMethodObject
     * @param clientLink the new definition of the link
     * @throws IOException
     */
    public static void put(IRequirementsRepository repository,RestMethodObject rmo,ClientLink clientLink) throws IOException {
        
        // validate link.
        validateClientLink(clientLink);

        // serialize link.
        byte[] contents = clientLink.getXmlString().getBytes("UTF-8"); //$NON-NLS-1$
        Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
        requestHeaderAttributes.put("Content-Type",CONTENT_TYPE_RDF); //$NON-NLS-1$
        requestHeaderAttributes.put("Content-Length",String.valueOf(contents.length)); //$NON-NLS-1$
		applyHeaders(rmo,requestHeaderAttributes);
   
        ByteArrayInputStream inputStream = new ByteArrayInputStream(contents);        
        // existing link url.
        String url = clientLink.getAbout();
    
        // perform put.
        RestResponse response = RRCRestClient.INSTANCE.performPut(repository,url,inputStream,CONTENT_TYPE_RDF,requestHeaderAttributes);
       
        Map<String,String> responseHeaderAttributes = response.getResponseHeaders();
        String contentLocation = responseHeaderAttributes.get("Content-Location"); //$NON-NLS-1$
        // The query part of Content-Location is cut off to keep the bare link URL. If the header
        // is missing the existing link URL is kept, and if it has no '?' it is used as is.
        String linkURL = url;
        if (null != contentLocation) {
            int queryIndex = contentLocation.indexOf(URL_QUERY_CHAR);
            linkURL = queryIndex < 0 ? contentLocation : contentLocation.substring(0,queryIndex);
        }
        String etagHeader = responseHeaderAttributes.get("ETag"); //$NON-NLS-1$

        clientLink.setAbout(linkURL);
        clientLink.setETag(etagHeader);

		updateRestMethodObjectWithResponse(rmo,response);
    }
        
	/**
	 * Delete the given link.
	 * 
	 * @param repository the repository reference
	 * @param rmo the RestMethodObject
	 * @param clientLink the ClientLink object to delete
	 * @throws IOException
	 */
	public static void delete(IRequirementsRepository repository,RestMethodObject rmo,ClientLink clientLink) throws IOException {
		// create a RRC rest client.
		RRCRestClient client = new RRCRestClient();

		// setup headers.
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		// The link is addressed by getAbout(), so it must have been set by get, post or put before
		// delete is called.
		applyHeaders(rmo,requestHeaderAttributes);

		// delete link.
		RestResponse response = client.performDelete(repository,clientLink.getAbout(),requestHeaderAttributes);

		// update rest method object with response info..
		updateRestMethodObjectWithResponse(rmo,response);
	}
    
    /**
     * Get the links defined in the server  
     * 
     * @param resourceUri the resource URI
     * @param baselineUri the baseline URI
     * @param rmo the RestMethodObject
     * @return a map of client links
     * @throws IOException
     */
    public static Map<String,ClientLink> getLinks(IRequirementsRepository repository,RestMethodObject rmo,String resourceUri,String baselineUri) throws IOException {
        
        // This empty map is returned only when parsing fails with a SAXException; a non-200
        // response returns null instead.
        Map<String,ClientLink> links = new HashMap<String,ClientLink>();

        // get URL for links.
		String linksAggregateUrl = new StringBuilder()
										.append(repository.getUrlString())
		        						.append("links")
		        						.toString();
        
        // query.
        if(null != resourceUri || null != baselineUri) {

			// add query char.
			linksAggregateUrl = new StringBuilder()
									.append(linksAggregateUrl)
			        				.append(URL_QUERY_CHAR)
			        				.toString();

			// The query values are URL-encoded as UTF-8 so that a URI containing '&', '=' or '?'
			// cannot break the query string.
			if(null != resourceUri) {
				String encodedResourceUri = URLEncoder.encode(resourceUri,CharSet.Utf8.getMimeType());				
				linksAggregateUrl = new StringBuilder()
											.append(linksAggregateUrl)
			        						.append("resource")
			        						.append("=")
			        						.append(encodedResourceUri)
			        						.toString();
			}

			 // The '&' is added only when a resource parameter precedes it, so the URL is either
			 // links?resource=a&baseline=b, links?resource=a or links?baseline=b.
			 if(null != baselineUri) {
				 // add '&'.
				 if(null != resourceUri) {
					 linksAggregateUrl = new StringBuilder()
												.append(linksAggregateUrl)
		        								.append("&")
		        								.toString();
				 }

				String encodedBaselineUri = URLEncoder.encode(baselineUri,CharSet.Utf8.getMimeType());				
				linksAggregateUrl = new StringBuilder()
											.append(linksAggregateUrl)
		        							.append("baseline")
		        							.append("=")
		        							.append(encodedBaselineUri)
		        							.toString();
			}
		}
        
		// create a RRC rest client.
		RRCRestClient client = new RRCRestClient();

		// setup headers.
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		applyHeaders(rmo,requestHeaderAttributes);

		// get links response.
		RestResponse restResponse = client.performGet(repository,linksAggregateUrl,requestHeaderAttributes);

		// update rest method object with response info..
		updateRestMethodObjectWithResponse(rmo,restResponse);
		// A non-200 response returns null, which is distinct from the empty map returned after a
		// parse failure.
		if(200 != restResponse.getResponseCode()) {
			return null;
		}

		SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
		try {
			SAXLinksDescribeHandler linksDescribeHandler = new SAXLinksDescribeHandler();
			InputStream linksStream = restResponse.getStream();
			saxParser.parse(linksStream,linksDescribeHandler);
			links = linksDescribeHandler.getParsedLinksMap();
		} 
		catch (SAXException e) {
			// A parse error is printed and swallowed, so the caller receives the initial empty
			// map; an IOException still propagates.
			e.printStackTrace();
		}
        
        return links;
    
 	}
    
	/**
	 * Parse the given HTTP Response Stream to a ClientLink object.   
	 * 
	 * @param restResponse the HTTP response
	 * @param repository the repository reference
	 * @param linkURL the link URL
	 * @return ClientLink
	 * @throws IOException
	 */
	private static ClientLink readInResource(RestResponse restResponse,IRequirementsRepository repository,String linkURL) throws IOException, SAXException {

		// This returns null when there is no response or no stream, and get then returns null even
		// though the code was 200.
		ClientLink parsedlink = null;
        if (restResponse != null && restResponse.getStream() != null) {
            
    		 SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
   
    		 InputStream linkStream = restResponse.getStream();
    		        		                       
    		 SAXLinksResourceHandler linksHandler = new SAXLinksResourceHandler();
    		 // The stream is parsed before the headers are read; the link URL comes from the
    		 // argument, not from any Content-Location header.
    		 saxParser.parse(linkStream, linksHandler);
    		    
    		 parsedlink = linksHandler.getParsedLink();

			// add HTTP response headers.
			Map<String,String> responseHeaderAttributes = restResponse.getResponseHeaders();

            String etagHeader = responseHeaderAttributes.get("ETag"); //$NON-NLS-1$
            // If the handler parsed no link, parsedlink is null and this line throws a
            // NullPointerException.
            parsedlink.setAbout(linkURL);
            parsedlink.setETag(etagHeader);
        }

        return parsedlink;
    
	}
    
    /**
     * Validate the ClientLink definition is valid.
     * 
     * @param clientLinks the client link to validate
     * @throws IllegalArgumentException
     */
    private static void validateClientLink(ClientLink clientLink) throws IllegalArgumentException {
        
		// The source and target lists must not be null, or this throws a NullPointerException
		// before any IllegalArgumentException is reached.
		int sourceCount = clientLink.getSourceURLs().size();
        int targetCount = clientLink.getTargetURLs().size();
        
       // at least one source end point is required.
        if (sourceCount == 0) {
            throw new IllegalArgumentException(ClientAPIMessages.ClientLinkRequiresSource);
        }
        
       // at least one target end point is required.
        if (targetCount == 0) {
            throw new IllegalArgumentException(ClientAPIMessages.ClientLinkRequiresTarget);
        }
        
        // reject a link defined as n to m.
        if (sourceCount > 1 && targetCount > 1) {
            throw new IllegalArgumentException(ClientAPIMessages.ClientLinkHasOnlyOneMultiValueEnd);
        }
        
    }
    
    /**
     * Method for convenience to just get all links from the server.
     * 
     * @param repository the repository reference
     * @param rmo the RestMethodObject
     * @return map of all links
     * @throws IOException 
     */
    public static Map<String,ClientLink> getLinks(IRequirementsRepository repository,RestMethodObject rmo) throws IOException {
        // Passing null for both filters produces the plain links URL with no query string.
        return getLinks(repository,rmo,null,null);
    }

	/**
	 * Get the aggregate describe of all links.  
     * 
     * @param repository the repository reference
	 * @param rmo the RestMethodObject
	 * @return Map of links
	 * @throws IOException 
	 */
	public static Map<String,ClientLink> getAggregateLinkTypeDescriptions(IRequirementsRepository repository,RestMethodObject rmo) throws IOException {
		// Passing null for the resource requests the unfiltered links aggregate.
		return getAggregateLinkTypeDescriptions(repository,rmo,null);
	}
    
	/**
	 * Get the aggregate describe of the links of the given resource.  
     * 
     * @param repository the repository reference
	 * @param rmo the RestMethodObject
	 * @param resourceUri the URI of the resource to get links for
	 * @return Map of links
	 * @throws IOException 
	 */
	public static Map<String,ClientLink> getAggregateLinkTypeDescriptions(IRequirementsRepository repository,RestMethodObject rmo,String resourceUri) throws IOException {

		// As in getLinks, this empty map is returned only after a SAXException; a non-200 response
		// yields null.
		Map<String,ClientLink> links = new HashMap<String,ClientLink>();

        // get URL for links.
		String linksAggregateUrl = new StringBuilder()
										.append(repository.getUrlString())
		        						.append("links")
		        						.toString();
        
        // query.
        if(null != resourceUri) {
        	// The resource URI is UTF-8 URL-encoded so that its reserved characters stay inside
        	// the single query parameter.
        	String encodedResourceUri = URLEncoder.encode(resourceUri,CharSet.Utf8.getMimeType());				
        	linksAggregateUrl = new StringBuilder()
									.append(linksAggregateUrl)
									.append(URL_QUERY_CHAR)
        							.append("resource")
        							.append("=")
									.append(encodedResourceUri)
									.toString();
        }
        
		// create a RRC rest client.
		RRCRestClient client = new RRCRestClient();

		// setup headers.
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		applyHeaders(rmo,requestHeaderAttributes);

		// get aggregate links describe.
		RestResponse restResponse = client.performGet(repository,linksAggregateUrl,requestHeaderAttributes);

		// update rest method object with response info..
		updateRestMethodObjectWithResponse(rmo,restResponse);
		if(200 != restResponse.getResponseCode()) {
			return null;
		}

		SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
		try {
			SAXLinksDescribeHandler linksDescribeHandler = new SAXLinksDescribeHandler();
			InputStream linksStream = restResponse.getStream();
			saxParser.parse(linksStream,linksDescribeHandler);
			links = linksDescribeHandler.getParsedLinksMap();
		} 
		catch (SAXException e) {
			// A parse error is printed and swallowed, so the caller receives an empty map rather
			// than an exception.
			e.printStackTrace();
		}
        
        return links;
    
 	}
    
}
