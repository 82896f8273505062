/*
 * Keeps per-resource comments feeds in step with comments by talking to the storage server over
 * HTTP. Adding a comment reads the resource's feed: if it is absent (404 or 410) a new feed is
 * posted, otherwise the feed XML is parsed with SAXCommentsFromCommentsFeedHandler for its
 * last-used comment number and count, rewritten through ICommentsHelper and put back with the
 * feed's ETag. A failed step is retried by calling the method again with a raised counter,
 * switching to the pre-authorized client after a 401. Removing a comment first finds the feeds
 * that list it with a SPARQL query, then reads, rewrites and puts each one.
 */
package com.ibm.rdm.fronting.server.services.comments;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CommentsFeedHelper implements ICommentsFeedHelper {

    private static Log logger = LogFactory.getLog(CommentsFeedHelper.class);

	@Override
	public void deleteCommentFromAllCommentsFeeds(String commentUrl,IInternalHttpServiceExecutionContext context, ProjectContext projContext) throws Exception{
    	// The comment URL is passed through encodeIri before it is placed inside <...>, so it
    	// cannot end the IRI early; the query binds ?feedResource through commentsfeed:feedfor to
    	// the resource that the comment is commentsfeed:commentfor.
    	String queryString = "PREFIX commentsfeed: <http://com.ibm.rdm/commentsfeed#> "
			+"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"+
				"SELECT ?feedResource \n" +
				"WHERE {\n" +
				"GRAPH ?g {\n" +
				"?feedResource commentsfeed:feedfor ?resource {<" +encodeIri(commentUrl)+"> commentsfeed:commentfor ?resource}"
				+"}\n"
				+"}";
		// The query gets a "context" parameter only when the project context has an owning context
		// URL; otherwise the parameter map stays null.
		Map<String, String[]> paramMap = null;
		if (projContext != null && projContext.getOwningContextUrl() != null) {
			paramMap = new HashMap<String, String[]>();
			String value[] = new String[1];
			value[0]  = projContext.getOwningContextUrl();
			paramMap.put("context", value); //$NON-NLS-1$
		}
		QueryResults resCommentFeeds = QueryServiceUtil.querySparql(queryString, context,paramMap, true);
		List<Result> feedURLs = resCommentFeeds.getResults();
		// Each bound feedResource URI is handed on as the resourceUrl; the status each call
		// returns is not used here, and an exception from any one call ends the loop and reaches
		// the caller.
		for(Result feedURL: feedURLs){
			deleteCommentFromCommentsFeed(feedURL.getBindingByName("feedResource").getUri(),commentUrl, context,projContext);
		}
	}

	/**
	 * Returns the GET status unchanged for 404 or 410 without writing anything; otherwise returns
	 * the status of the PUT that stores the feed with the comment removed. The finally block
	 * releases whichever response is held last.
	 */
	private int deleteCommentFromCommentsFeed(String resourceUrl, String commentUrl, IInternalHttpServiceExecutionContext context,
			ProjectContext projContext) throws Exception {
		HttpRequest frontingServerRequest = context.getRequest();
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = null;
		String resourceCommentsFeed = context.getService(ICommentsHelper.class).getLocationForCommentsFeed(resourceUrl);
		jfsResponse = httpClient.getResource(resourceCommentsFeed, frontingServerRequest);
		int rc = jfsResponse.getStatusLine().getStatusCode();
		
		try {
			if(rc == HttpStatus.SC_GONE || rc == HttpStatus.SC_NOT_FOUND){
				return rc;
			}
			InputStream input = jfsResponse.getEntity().getContent();

	        String sResourceCommentsFeed = StreamUtil.inputStreamToString(input);

	        int commentsCount = 0;
	        try {
	        	// External general and parameter entities are turned off and secure processing on
	        	// before the fetched feed is parsed; namespace awareness is off, so the handler
	        	// sees prefixed names such as rdf:Description.
	        	SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				saxParserFactory.setNamespaceAware(false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				saxParserFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); //$NON-NLS-1$
				SAXParser saxParser = saxParserFactory.newSAXParser();
				SAXCommentsFromCommentsFeedHandler commentsFromCommentsFeedHandler = new SAXCommentsFromCommentsFeedHandler();
				
				StringReader sResCommentsFeedReader = new StringReader(sResourceCommentsFeed);
				InputSource sResCommentsFeedInputSource = new InputSource(sResCommentsFeedReader);
				saxParser.parse(sResCommentsFeedInputSource, commentsFromCommentsFeedHandler);
				// getCommentsCount is null when the feed has no commentsfeed:commentsCount
				// element; Integer.parseInt then throws NumberFormatException, which the catches
				// below do not handle, so it passes to the caller.
				commentsCount = Integer.parseInt(commentsFromCommentsFeedHandler.getCommentsCount());
		    } catch (ParserConfigurationException e) {
		    	logger.error(e);
				throw new RuntimeException(e);
			} catch (SAXException e) {
				logger.error(e);
				throw new RuntimeException(e);
			}
			
	        String updateCommentsFeed = context.getService(ICommentsHelper.class).removeCommentFromCommentFeedRDF(sResourceCommentsFeed, commentUrl, commentsCount);
	       
	        // The GET response is released here because the variable is reused for the PUT; the
	        // finally block then releases only the PUT response.
	        if (jfsResponse != null) {
	            httpClient.finalizeResponse(jfsResponse);
	        }
	        
	        byte[] bytes = updateCommentsFeed.getBytes("UTF-8"); //$NON-NLS-1$
	        if(projContext!=null && projContext.getOwningContext()!= null){
		    	// The header is set on the request object from the execution context, which
		    	// putResource then receives.
		    	frontingServerRequest.setHeader("net.galbenia.jfs.owning-context", projContext.getOwningContextUrl()); //$NON-NLS-1$
		    }
	        jfsResponse = httpClient.putResource(resourceCommentsFeed, bytes,
                bytes.length, HttpContentTypes.CommentsFeed.getMimeType(), frontingServerRequest);
	        return jfsResponse.getStatusLine().getStatusCode();
		} finally {
			if (jfsResponse != null) {
				httpClient.finalizeResponse(jfsResponse);
			}
		}
	}
 
	@Override
	public int createOrUpdateResourceCommentsFeed(String commentURL, IInternalHttpServiceExecutionContext context, ProjectContext projContext, String resourceUrl)
			throws Exception {
		// Starts with a retry counter of 0 and the ordinary, not pre-authorized, client.
		return createOrUpdateResourceCommentsFeed(commentURL, context, projContext,resourceUrl, 0, false);
	}
	
    /**
     * Returns the number given to the new comment, or 0 when resourceUrl is null or the attempts
     * run out. Each failure calls this method again with recursiveCounter+1 and returns that
     * call's result; calls with counters 0 to 9 do work and a call with 10 stops, so at most ten
     * passes run.
     */
    public int createOrUpdateResourceCommentsFeed(String commentURL, IInternalHttpServiceExecutionContext context, ProjectContext projContext, String resourceUrl, int recursiveCounter, boolean usePreAuth) throws Exception {
    	int commentNumber = 0;
    	if(resourceUrl == null){
    		return commentNumber;
    	}
    	if(recursiveCounter > 9){
    		logger.error("Couldn't add the comment to the comment feed" + commentURL); //$NON-NLS-1$
    		return commentNumber;
    	}
    	IHttpClientWrapperService httpClient;
    	if (usePreAuth) {
    		httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
    	} else {
    		httpClient = context.getService(IHttpClientWrapperService.class);
    	}
        HttpRequest frontingServerRequest = context.getRequest();
        HttpResponse jfsResponse = null;
        try {
        	String resourceCommentsFeed = context.getService(ICommentsHelper.class).getLocationForCommentsFeed(resourceUrl);
        	jfsResponse = httpClient.getResource(resourceCommentsFeed, frontingServerRequest);
        	
        	int rc = jfsResponse.getStatusLine().getStatusCode();
        	// A 401 on the GET retries at once with the pre-authorized client; the finally block
        	// releases this GET response after the nested call returns.
        	if (rc == 401) {
        		return createOrUpdateResourceCommentsFeed(commentURL, context, projContext, resourceUrl, recursiveCounter+1, true);
        	} else if(rc == HttpStatus.SC_GONE || rc == HttpStatus.SC_NOT_FOUND){ //No feed found, we need to create one
        		// A new feed holds only this comment, so its number is 1.
        		commentNumber = 1;
        		if (jfsResponse != null) {
	                httpClient.finalizeResponse(jfsResponse);
	            }
                // The slug sent with the POST is the text after the last '/' in the resource URL.
                String name = getSlug(resourceUrl);
                String content = context.getService(ICommentsHelper.class).generateCommentFeedRDF(resourceUrl, commentURL);
                byte[] bytes = content.getBytes("UTF-8"); //$NON-NLS-1$                      
                jfsResponse = httpClient.postResource(Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.CommentsFeed.getNamespace(), bytes, bytes.length, HttpContentTypes.CommentsFeed.getMimeType(), name, frontingServerRequest);
                
                int postRc = 0;
                if (jfsResponse != null) {
	                postRc =  jfsResponse.getStatusLine().getStatusCode();
	                if(postRc == 200){
		                // The Location header is only logged, and only for status 200.
		                Header firstHeader = jfsResponse.getFirstHeader("Location"); //$NON-NLS-1$
		                String commentsFeed = firstHeader.getValue(); 
		                logger.debug("CRRRS4120I  Comments feed bookmark is"+commentsFeed); //$NON-NLS-1$
	                }
                }
                // Any status other than 201, or 0 when the response was null, starts another pass:
                // with the pre-authorized client after 401, otherwise with the ordinary one.
                if(postRc != 201){
                	logger.debug("Seems like the comments feed create failed, will reattempt:"+postRc); //$NON-NLS-1$
                	if(postRc == 401){
                		commentNumber = createOrUpdateResourceCommentsFeed(commentURL, context, projContext, resourceUrl, recursiveCounter+1, true);
                	}else{
                		commentNumber = createOrUpdateResourceCommentsFeed(commentURL, context, projContext, resourceUrl, recursiveCounter+1, false);
                	}
                }
        	}else{
	        	// For an existing feed, the bytes and ETag are kept so the rewrite and the PUT
	        	// both start from exactly what was read.
	        	byte[] content = StreamUtil.toBytes(jfsResponse.getEntity().getContent());
	        	String eTagOfFeed = jfsResponse.getFirstHeader("ETag").getValue(); //$NON-NLS-1$
	        	int lastUsedCommentNumber = 0;
	        	int commentsCount = 0;
	        	try {
		        	// Same parser setup as in deleteCommentFromCommentsFeed: no external entities,
		        	// secure processing on, prefixed element names.
		        	SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
					saxParserFactory.setNamespaceAware(false);
					saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
					saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
					saxParserFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); //$NON-NLS-1$
					SAXParser saxParser = saxParserFactory.newSAXParser();
					SAXCommentsFromCommentsFeedHandler commentsFromCommentsFeedHandler = new SAXCommentsFromCommentsFeedHandler();
					saxParser.parse(new ByteArrayInputStream(content), commentsFromCommentsFeedHandler);
					
					try
					{
						// A missing or non-numeric value is wrapped in a RuntimeException; the
						// outer catch turns it into another pass, as it does for parse errors.
						lastUsedCommentNumber = Integer.parseInt(commentsFromCommentsFeedHandler.getLastUsedCommentNumber());
					} catch (Exception e) {
						logger.error(e);
						throw new RuntimeException(e);
					}
					
					try
					{
						commentsCount = Integer.parseInt(commentsFromCommentsFeedHandler.getCommentsCount());
					} catch (Exception e) {
						logger.error(e);
						throw new RuntimeException(e);
					}
			    } catch (ParserConfigurationException e) {
			    	logger.error(e);
					throw new RuntimeException(e);
				} catch (SAXException e) {
					logger.error(e);
					throw new RuntimeException(e);
				}
				// The new comment takes the number after the feed's counter, e.g. a counter of 4
				// gives comment 5; the helper receives the old counter and count to rewrite the
				// feed.
				commentNumber = lastUsedCommentNumber+1;
		        String updateCommentsFeed = context.getService(ICommentsHelper.class).addcommentsToCommentFeedRDF(new String(content, "UTF-8"), resourceUrl, commentURL, lastUsedCommentNumber, commentsCount); //$NON-NLS-1$
		        if (jfsResponse != null) {
		            httpClient.finalizeResponse(jfsResponse);
		        }
		        byte[] bytes = updateCommentsFeed.getBytes("UTF-8"); //$NON-NLS-1$
		        // The PUT carries the ETag from the GET; any status other than 200 starts a fresh
		        // pass that reads the feed again and picks a new number.
		        jfsResponse = httpClient.putResource(resourceCommentsFeed, bytes, bytes.length, HttpContentTypes.CommentsFeed.getMimeType(), eTagOfFeed, frontingServerRequest);
		        
		        int putRc = 0;
		        if (jfsResponse != null) {
		        	putRc = jfsResponse.getStatusLine().getStatusCode();
		            // Released and set to null so the finally block does not release the same
		            // response twice.
		            httpClient.finalizeResponse(jfsResponse);
		            jfsResponse=null;
		        }
		        if(putRc != 200){
	            	logger.debug("Seems like the comments feed update failed, will reattempt:"+putRc); //$NON-NLS-1$
	            	if(putRc == 401){
	            		commentNumber = createOrUpdateResourceCommentsFeed(commentURL, context, projContext, resourceUrl, recursiveCounter+1, true);
	            	}else{
	            		commentNumber = createOrUpdateResourceCommentsFeed(commentURL, context, projContext, resourceUrl, recursiveCounter+1, false);
	            	}
	            }
        	}
            
        } catch (Exception ex) {
        	// Any exception in this pass, including wrapped parse errors and I/O failures, leads
        	// to another pass with the ordinary client; the counter still bounds the total number
        	// of passes.
        	logger.error("Exception occurred while adding comment to comments feed" + ex); //$NON-NLS-1$
        	commentNumber = createOrUpdateResourceCommentsFeed(commentURL, context, projContext, resourceUrl, recursiveCounter+1, false);
        } finally {
            if (jfsResponse != null) {
            	// A failure while releasing is only logged, so it cannot replace the number being
            	// returned.
            	try {
            		httpClient.finalizeResponse(jfsResponse);
            	} catch (Exception e) {
            		logger.info("Exception occurred while finalyzing the response" + e); //$NON-NLS-1$
            	}
            }
        }
        return commentNumber;
    }
    
    /**
     * Characters up to 0x20 and the characters <>"{}|^`\ become %XX with uppercase hex, e.g. >
     * becomes %3E; a null input becomes "null".
     */
    private static String encodeIri(String iri) {
    	String value = String.valueOf(iri);
    	StringBuilder sb = new StringBuilder(value.length());
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) { //$NON-NLS-1$
    			sb.append('%').append(String.format("%02X", (int) c)); //$NON-NLS-1$
    		} else {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    /**
     * Returns the text after the last '/', e.g. ".../res/abc" gives "abc", an empty string for a
     * URL ending in '/', and null when the URL has no '/'.
     */
    private static String getSlug(String resourceUrl) {
    	String slug = null;
    	int index = resourceUrl.lastIndexOf("/") + 1; //$NON-NLS-1$
    	if (index > 0) {
    		slug = resourceUrl.substring(index);
    	}
    	return slug;
    }

}
