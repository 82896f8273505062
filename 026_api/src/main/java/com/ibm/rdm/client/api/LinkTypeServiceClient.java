package com.ibm.rdm.client.api;

import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.link.ClientLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientRRMAttributeType;
import com.ibm.rdm.fronting.server.common.link.SAXLinkTypesHandler;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * This class provides client-side support for performing operations on link types. Link types and their 
 * resources are represented by ClientLinkType objects. This Java API uses SAX to deserialize 
 * link types from XML to ClientLinkType objects.
 * 
 */
public class LinkTypeServiceClient extends BaseServiceClient {
    
	 /**
	  * These constants name the summary and describe aggregate forms; the URLs in this class spell
	  * those formats out as literal query strings.
	  */
	 public enum AggregateResultFormat {
    	Summary,
    	Describe
	 }
    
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
	 * Send a HEAD request to the link type represented by the given URL.
	 * The HTTP response is stored in the given RestMethodObject if specified.
	 * 
	 * @param linkTypeUrl the link type URL
	 * @param repository the repository
	 * @param rmo the returned RestMethodObject
	 * @throws Exception
	 */
	public static void head(String linkTypeUrl,IRequirementsRepository repository,RestMethodObject rmo) throws Exception {
		RRCRestClient client = new RRCRestClient();
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		// Request headers come from rmo, and the response headers and status are stored back into
		// rmo because there is no return value.
		applyHeaders(rmo,requestHeaderAttributes);
		RRCRestClient.RestResponse restResponse = client.performHead(repository,linkTypeUrl,requestHeaderAttributes);
		updateRestMethodObjectWithResponse(rmo,restResponse);
	}

	/**
	 * Get the link type represented by the given URL.
	 * 
	 * @param linkTypeUrl the link type URL
	 * @param repository the repository
	 * @param rmo the returned RestMethodObject
	 * @return ClientLinkType
	 * @throws Exception
	 */
    public static ClientLinkType get(String linkTypeUrl,IRequirementsRepository repository,RestMethodObject rmo) throws Exception {
		// create a RRC rest client.
		RRCRestClient client = new RRCRestClient();

		// setup headers.
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		applyHeaders(rmo,requestHeaderAttributes);

		// get link.
		RRCRestClient.RestResponse restResponse = null;
		restResponse = client.performGet(repository,linkTypeUrl,requestHeaderAttributes);
		updateRestMethodObjectWithResponse(rmo,restResponse);
		// rmo is updated before the status check, so the caller can read a non-200 status even
		// when this returns null.
		if(200 != restResponse.getResponseCode()) {
			return null;
		}

		ClientLinkType clientLinkType = new ClientLinkType(null,null);

		// Response Headers.
		Map<String,String> responseHeaderAttributes = restResponse.getResponseHeaders();
        
	    // link URL.
	    String contentLocation = responseHeaderAttributes.get("Content-Location"); //$NON-NLS-1$
	    // Content-Location is required; the URL is taken up to the first '?'. A missing header
	    // throws a NullPointerException, and a header without '?' throws
	    // StringIndexOutOfBoundsException.
	    linkTypeUrl = contentLocation.substring(0,contentLocation.indexOf(URL_QUERY_CHAR));
	    // ETag.
        String etagHeader = responseHeaderAttributes.get("ETag"); //$NON-NLS-1$

        // The about and ETag fields are set before parsing, because readInResource looks up the
        // parsed entry by this stripped URL.
        clientLinkType.setAbout(linkTypeUrl);
        clientLinkType.setETag(etagHeader);

        // read in full resource definition.
		readInResource(restResponse,repository,linkTypeUrl,clientLinkType);

        return clientLinkType;
    }
      
    /**
     * Create a link type with the given client link type definition.
     * This will be added to the server.
     *  
     * @param repository the repository
     * @param rmo the return RestMethodObject
     * @param clientLinkType the link type to add
     * @throws Exception 
     */
    public static void post(IRequirementsRepository repository,RestMethodObject rmo,ClientLinkType clientLinkType) throws Exception {
        
        // create new link type url.
        String url = new StringBuilder()
							.append(repository.getUrlString())
        					.append("linkTypes")
        					.toString();
        
        // get client link as XML string.
        String clientLinkXml =  clientLinkType.getXmlString();
        
        // getBytes() with no charset uses the platform default encoding, and Content-Length is
        // counted from those bytes, so both stay consistent with each other.
        byte[] contents = clientLinkXml.getBytes();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(contents);
        
        Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
        requestHeaderAttributes.put("Content-Type",CONTENT_TYPE_RDF); //$NON-NLS-1$
        requestHeaderAttributes.put("Content-Length",String.valueOf(contents.length)); //$NON-NLS-1$
        // Caller headers from rmo are applied last, so they can override the Content-Type and
        // Content-Length set above.
        applyHeaders(rmo,requestHeaderAttributes);
            
        RRCRestClient.RestResponse response = RRCRestClient.INSTANCE.performPost(repository,url,inputStream,CONTENT_TYPE_RDF,requestHeaderAttributes);
        Map<String,String> responseHeaderAttributes = response.getResponseHeaders();
        String location = responseHeaderAttributes.get("Location"); //$NON-NLS-1$
        String etagHeader = responseHeaderAttributes.get("ETag"); //$NON-NLS-1$

        // The server-assigned Location and ETag are stored on the caller's object for later put or
        // delete calls; each is null if the header is absent.
        clientLinkType.setAbout(location);
        clientLinkType.setETag(etagHeader);

	    updateRestMethodObjectWithResponse(rmo,response);
    }
    
    /**
     * Update the given link type.
     * The server will receive the new definition.
     * 
     * @param repository the repository
     * @param rmo the returned RestMethodObject
     * @param clientLinkType the link type to update
     * @throws Exception
     * @throws IOException
     */
    public static void put(IRequirementsRepository repository,RestMethodObject rmo,ClientLinkType clientLinkType) throws Exception,IOException {
        // Unlike LinkServiceClient.put, nothing is validated before sending; the body uses the
        // platform default encoding.
        byte[] contents = clientLinkType.getXmlString().getBytes();
        Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
        requestHeaderAttributes.put("Content-Type",CONTENT_TYPE_RDF); //$NON-NLS-1$
        requestHeaderAttributes.put("Content-Length",String.valueOf(contents.length)); //$NON-NLS-1$
		applyHeaders(rmo,requestHeaderAttributes);
        
        ByteArrayInputStream inputStream = new ByteArrayInputStream(contents);        
        // existing link type url.
        String url = clientLinkType.getAbout();
    
        // perform put.
        RRCRestClient.RestResponse response = RRCRestClient.INSTANCE.performPut(repository,url,inputStream,CONTENT_TYPE_RDF,requestHeaderAttributes);
       
        // link URL.
        Map<String,String> responseHeaderAttributes = response.getResponseHeaders();
        String contentLocation = responseHeaderAttributes.get("Content-Location"); //$NON-NLS-1$
        // The query part is stripped from Content-Location to keep the bare link type URL. If the
        // header is missing the existing link type URL is kept, and if it has no '?' it is used as is.
        String linkTypeUrl = url;
        if (null != contentLocation) {
            int queryIndex = contentLocation.indexOf(URL_QUERY_CHAR);
            linkTypeUrl = queryIndex < 0 ? contentLocation : contentLocation.substring(0,queryIndex);
        }
        String etagHeader = responseHeaderAttributes.get("ETag"); //$NON-NLS-1$

        clientLinkType.setAbout(linkTypeUrl);
        clientLinkType.setETag(etagHeader);

       updateRestMethodObjectWithResponse(rmo,response);
    }
    
	/**
	 * Delete the given link type.
	 * 
	 * @param repository the repository
	 * @param rmo the return RestMethodObject
	 * @param clientLinkType the client link type to delete
	 * @throws IOException
	 */
	public static void delete(IRequirementsRepository repository,RestMethodObject rmo,ClientLinkType clientLinkType) throws IOException {

		// create a RRC rest client.
		RRCRestClient client = new RRCRestClient();

		// setup headers.
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		// The link type is addressed by getAbout(), which must already hold the server URL.
		applyHeaders(rmo,requestHeaderAttributes);

		// delete link type.
		RRCRestClient.RestResponse response = client.performDelete(repository,clientLinkType.getAbout(),requestHeaderAttributes);

		// update rest method object with response info..
		updateRestMethodObjectWithResponse(rmo,response);

	}
    
    /**
     * Get the aggregate link type describe (full details of all link types).  
     * 
     * @param repository the repository
     * @param rmo the returned RestMethodObject
     * @return a Map of all link types as ClientLinkType objects
     * @throws IOException
     */
    public static Map<String,ClientLinkType> getAggregateLinkTypeDescriptions(IRequirementsRepository repository,RestMethodObject rmo) throws IOException {
        // Passing null for the baseline produces a URL with only aggregateFormat=describe.
        return getAggregateLinkTypeDescriptions(repository,rmo,null);
    }
    
    /**
     * Get the aggregate link type describe (full details of all link types)
	 * for the given baseline.
     * 
     * @param repository the repository
     * @param rmo the returned RestMethodObject
     * @return a Map of all link types as ClientLinkType objects
     * @param baselineUri the URI of the baseline to get link types for
     * @throws IOException
     */
	public static Map<String,ClientLinkType> getAggregateLinkTypeDescriptions(IRequirementsRepository repository,RestMethodObject rmo,String baselineUri) throws IOException {

		// This empty map is returned only when parsing throws a SAXException; a non-200 response
		// returns null.
		Map<String,ClientLinkType> linkTypes = new HashMap<String,ClientLinkType>();

        // get URL for link types.
        String linkTypesAggregateUrl = new StringBuilder()
									    	.append(repository.getUrlString())
									    	.append("linkTypes")
									    	.append(URL_QUERY_CHAR)
									    	.append("aggregateFormat=describe")
									    	.toString();        
        
        // The base URL already holds a query, so the baseline parameter is joined with '&' rather
        // than '?'.
        if(null != baselineUri) {
        	String encodedBaselineUri = URLEncoder.encode(baselineUri,CharSet.Utf8.getMimeType());				
        	linkTypesAggregateUrl = new StringBuilder()
										.append(linkTypesAggregateUrl)
										.append("&")
							        	.append("baseline")
							        	.append("=")
										.append(encodedBaselineUri)
										.toString();
        }
        
		// create a RRC rest client.
		RRCRestClient client = new RRCRestClient();

		// setup headers.
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		applyHeaders(rmo,requestHeaderAttributes);

		// get aggregate link type describe.
		RRCRestClient.RestResponse restResponse = client.performGet(repository,linkTypesAggregateUrl,requestHeaderAttributes);

		// update rest method object with response info..
		updateRestMethodObjectWithResponse(rmo,restResponse);
		if(200 != restResponse.getResponseCode()) {
			return null;
		}

		SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
		try {
			SAXLinkTypesHandler linkTypesHandler = new SAXLinkTypesHandler();
			InputStream linkTypesStream = restResponse.getStream();
			saxParser.parse(linkTypesStream,linkTypesHandler);
			// The map comes from the handler created without a URL, so it holds every link type in
			// the response.
			linkTypes = linkTypesHandler.getLinkTypesMap();
		} 
		catch (SAXException e) {
			// A parse error is printed and swallowed, so the caller receives an empty map.
			e.printStackTrace();
		}
        
		return linkTypes;
    
 	}


	/**
	 * Variant of getAggregateLinkTypeDescriptions() that does not read any results.
	 * 
	 * @param repository the repository
	 * @param rmo the returned RestMethodObject
	 * @throws IOException
	 */
	public static void getAggregateLinkTypeDescriptionsNoResults(IRequirementsRepository repository,RestMethodObject rmo) throws IOException {

        // get URL for link types.
        String linkTypesAggregateUrl = new StringBuilder()
									    	.append(repository.getUrlString())
									        .append("linkTypes")
									        .append(URL_QUERY_CHAR)
									        .append("aggregateFormat=describe")
									        .toString();      
        
		// create a RRC rest client.
		RRCRestClient client = new RRCRestClient();

		// setup headers.
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		// The response body is never read; only rmo receives the status and headers.
		applyHeaders(rmo,requestHeaderAttributes);

		// get aggregate link type describe.
		RRCRestClient.RestResponse restResponse = client.performGet(repository,linkTypesAggregateUrl,requestHeaderAttributes);

		// update rest method object with response info..
		updateRestMethodObjectWithResponse(rmo,restResponse);
	}

	/**
	 * Get the aggregate link type summary (basic details of all link types).  
	 * 
	 * @param repository the repository
	 * @param rmo the returned RestMethodObject
	 * @return QueryResults object with the summary link type details
	 * @throws IOException
	 */
    public static QueryResults getAggregateLinkTypeSummaries(IRequirementsRepository repository,RestMethodObject rmo) throws IOException {
        // Passing null for the baseline gives the plain summary aggregate.
        return getAggregateLinkTypeSummaries(repository,rmo,null);
    }
    
    /**
	 * Get the aggregate link type summary (basic details of all link types) for a
	 * given baseline
	 * 
	 * @param repository the repository
	 * @param rmo the returned RestMethodObject
	 * @param baselineUri the baseline to get the aggregate link type summary from
	 * @return QueryResults object with the summary link type details
	 * @throws IOException
	 */
	public static QueryResults getAggregateLinkTypeSummaries(IRequirementsRepository repository,RestMethodObject rmo,String baselineUri) throws IOException {

        // get URL for link types.
		String linkTypesAggregateUrl = new StringBuilder()
			                           .append(repository.getUrlString())
			                           .append("linkTypes")
			                           .append(URL_QUERY_CHAR)
			                           .append("aggregateFormat=summary")
			                           .toString();
        
        // The URL already contains '?aggregateFormat=summary', so the baseline is appended with
        // '&' and UTF-8 encoding.
        if(null != baselineUri) {
        	String encodedBaselineUri = URLEncoder.encode(baselineUri,CharSet.Utf8.getMimeType());				
        	linkTypesAggregateUrl = new StringBuilder()
		                            .append(linkTypesAggregateUrl)
		                            .append("&")
		                            .append("baseline")
		                            .append("=")
		                            .append(encodedBaselineUri)
		                            .toString();
        }

		// create a RRC rest client.
		RRCRestClient client = new RRCRestClient();

		// setup headers.
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		applyHeaders(rmo,requestHeaderAttributes);

		// get aggregate link type summary.
		RRCRestClient.RestResponse restResponse = client.performGet(repository, linkTypesAggregateUrl, requestHeaderAttributes);

		// update rest method object with response info..
		updateRestMethodObjectWithResponse(rmo,restResponse);
		// A non-200 response returns null, but rmo already holds the response details.
		if(200 != restResponse.getResponseCode()) {
			return null;
		}

		// parse results stream to QueryResults object.
		InputStream inputStream = restResponse.getStream();

		// The summary format is parsed as query results rather than through the link type handler
		// used for the describe format.
		QueryResultsParser qp = new QueryResultsParser(inputStream);
		return qp.getQueryResults();
    
 	}

	/**
	 * Get the aggregate link type summary (basic details of all link types)
	 * without reading any results.
	 * 
	 * @param repository the repository
	 * @param rmo the returned RestMethodObject
	 * @throws IOException
	 */
    public static void getAggregateLinkTypeSummariesNoResults(IRequirementsRepository repository,RestMethodObject rmo) throws IOException {
        // get URL for link types.
		 String linkTypesAggregateUrl = new StringBuilder()
									        .append(repository.getUrlString())
									        .append("linkTypes")
									        .append(URL_QUERY_CHAR)
									        .append("aggregateFormat=summary")
									        .toString();        
		   
		// create a RRC rest client.
		RRCRestClient client = new RRCRestClient();

		// setup headers.
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		// The body is never read; only the response metadata reaches rmo.
		applyHeaders(rmo,requestHeaderAttributes);

		// get aggregate link type summary.
		RRCRestClient.RestResponse restResponse = client.performGet(repository, linkTypesAggregateUrl, requestHeaderAttributes);

		// update rest method object with response info..
		updateRestMethodObjectWithResponse(rmo,restResponse);
    }
    
 	/**
 	 * Parse the given HTTP response into a ClientLinkType object.
 	 *  
 	 * @param restResponse the HTTP response stream
 	 * @param repository the repository
 	 * @param linkTypeUrl the link type URL
 	 * @param linkType the parsed link type object
 	 * @return a RestResponse
 	 * @throws IOException
 	 */
	private static RRCRestClient.RestResponse readInResource(RRCRestClient.RestResponse restResponse,IRequirementsRepository repository,String linkTypeUrl,ClientLinkType linkType) throws IOException {
        // This does nothing when there is no stream, leaving linkType with only its about and ETag
        // set, and it returns the same response it was given.
        if (restResponse != null && restResponse.getStream() != null) {
            
    		 SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
    		 InputStream linkTypesStream = restResponse.getStream();

    		 try {
    			 // The handler is given the link type URL; its result map is then read with that
    			 // same URL as the key.
    			 SAXLinkTypesHandler linkTypesHandler = new SAXLinkTypesHandler(linkTypeUrl);
    		     saxParser.parse(linkTypesStream,linkTypesHandler);

    		     Map<String,ClientLinkType> linkTypes = linkTypesHandler.getLinkTypesMap();
    		     // If the map has no entry for this URL, clientLinkType is null and the next
    		     // statement throws a NullPointerException, which is not caught here.
    		     ClientLinkType clientLinkType = linkTypes.get(linkTypeUrl);
    		     
    		     // add details to the link type object- name, description, attribute types and attribute type references.
    		     linkType.setName(clientLinkType.getName());
    		     linkType.setDescription(clientLinkType.getDescription());
    		     linkType.setOslcLinkType(clientLinkType.getOslcLinkType());
    		     // Attribute types and references are added to what linkType already holds; they
    		     // do not replace existing entries.
    		     for(ClientRRMAttributeType attrType : clientLinkType.getAttributeTypes().values()) {
    		    	 linkType.addAttributeType(attrType);
    		     }
    		     for(ClientRRMAttributeType attrType : clientLinkType.getAttributeTypeReferences().values()) {
    		    	 linkType.addAttributeTypeReference(attrType);
    		     }
    		     
    		} 
    		catch (SAXException e) {
    			// SAX and I/O errors are printed and swallowed, so get still returns the link type
    			// with only its about and ETag set.
    			e.printStackTrace();
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    		}
        }
		return restResponse;
}
}
