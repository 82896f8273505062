/*
 * Produces a project's feed of deleted artifacts, filtered by date, and keeps the raw feed in the
 * recent-feeds cache. The getArtifactsDeletedSince overloads default the operator to
 * GREATER_EQUALS and, when asked, build the project URL from the configured project-areas root
 * before calling the main overload. That overload tries the cache first; on a hit it writes the
 * cached headers and body to the client response and returns null. On a miss it finds the feed
 * location, fetches and parses the feed, and filters it with getDocumentSinceDate. It then calls
 * updateCacheFeed to copy the status and headers to the client response and refresh the cache.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.recentfeeds.IRecentFeedsCacheService;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsCacheEntry;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsCacheType;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsContent;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.RecentFeedsServiceWrapper;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubArtifactsFeed {
	
	/**
	 * Shared instance, created on the first getInstance call; the class keeps no state between
	 * calls, since every method works only on its arguments and locals.
	 */
	private static PubArtifactsFeed feed = null;
	
	public static PubArtifactsFeed getInstance() {
		if (feed == null) {
			feed = new PubArtifactsFeed();
		}
	
		return feed;
		
	}
	
    /**
     * Comparison between an entry's date and the since date that decides whether the entry is
     * kept; for example, GREATER keeps only entries strictly after the since date, and
     * GREATER_EQUALS also keeps entries equal to it.
     */
    public enum Operator {
    	EQUALS,
    	GREATER,
    	LOWER,
    	GREATER_EQUALS
      }

	
	/**
	 * Gets the deleted feeds
	 * @param context
	 * @param project
	 * @param sinceDate
	 * @param isProjectURI
	 * @param isEmpty
	 * @throws Exception
	 */
	public Document getArtifactsDeletedSince(IInternalHttpServiceExecutionContext context, String project, String sinceDate,
												boolean isProjectURI, boolean[] isEmpty) throws Exception  {
		// Defaults to GREATER_EQUALS, so entries dated exactly at sinceDate are included.
		return getArtifactsDeletedSince(context, project, sinceDate, Operator.GREATER_EQUALS, isProjectURI, isEmpty);
	}
	
	public Document getArtifactsDeletedSince(IInternalHttpServiceExecutionContext context, String project, String sinceDate, Operator operator, 
												boolean isProjectURI, boolean[] isEmpty) throws Exception  {

		// When isProjectURI is true, project is a bare identifier appended to the project-areas
		// root, so p1 becomes the root followed by /p1; otherwise project is already the full
		// project URL.
		if( isProjectURI) {
			// we will have to create the project URL
			String jfsRoot = Config.getInstance().getJFSServiceFor("jp06:projectAreas");				
			String projectUrl = jfsRoot + "/"+project;
			return getArtifactsDeletedSince(context,projectUrl,sinceDate,operator,isEmpty);		
		} else {
			// we have been given a full project URL
			return getArtifactsDeletedSince(context,project,sinceDate,operator,isEmpty);		
		}
	}
	
	
	public Document getArtifactsDeletedSince(IInternalHttpServiceExecutionContext context, String projectURL, String sinceDate,
									boolean[] isEmpty) throws Exception {
		return getArtifactsDeletedSince(context,projectURL,sinceDate,Operator.GREATER_EQUALS,isEmpty);
	}
	
	public Document getArtifactsDeletedSince(IInternalHttpServiceExecutionContext context, String projectURL, String sinceDate,
										Operator operator,
										boolean[] isEmpty) throws Exception {
		
		// Only a successful fetch assigns this; a cache hit, a missing feed location or a null
		// parse result all leave it null.
		Document filteredFeed = null;
		
		// Find the cached content
		IRecentFeedsCacheService cacheService = Activator.getInstance().getService(IRecentFeedsCacheService.class);
		RecentFeedsContent recentFeedCachedContent = null;
		
		HttpRequest frontingServerRequest = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();
		String feedName = "Publishing Items";
		
		try {
			PublishService.logger.debug("Using cache service to search for feed"); //$NON-NLS-1$

			
			recentFeedCachedContent = (RecentFeedsContent) cacheService.getResourceContent( RecentFeedsCacheType.RECENT_DELETED_ARTIFACTS_CACHE_TYPE ,projectURL,context);
			
		} catch (Exception ex) {
			PublishService.logger.debug("CRRRS4122E An exception occurred while getting the cached feed",ex); //$NON-NLS-1$
		}		
		
		
		// A cache hit replays the headers stored by updateCacheFeed and sends the body as UTF-8
		// bytes, then returns null, so the caller gets no Document even though the client receives
		// the feed.
		if (recentFeedCachedContent != null) {
			
			// We have a cache; stream it back
			PublishService.logger.debug("CRRRS4120I  Getting the feed from cached entry"); //$NON-NLS-1$								
			
			BasicHttpEntity outEntity = new BasicHttpEntity();
			frontingServerResponse.setEntity(outEntity);
			for(Header header: recentFeedCachedContent.getResourceHeaders()) {
				frontingServerResponse.setHeader(header);
			}
			outEntity.setContent(new ByteArrayInputStream(recentFeedCachedContent.getResourceContent().getBytes("UTF-8")));
			
		} else {

		
			PublishService.logger.debug("Cache unusable. Getting the location..."); //$NON-NLS-1$
			
			// lets get the location of the feed for the project/product
			
			String locationOfRecentFeed = RecentFeedsServiceWrapper.getRecentFeedsResourceLocation(context, feedName, projectURL, null);		
			if (locationOfRecentFeed != null) {
				PublishService.logger.debug("CRRRS4120I  " + feedName + " found at "+locationOfRecentFeed+" location"); //$NON-NLS-1$
			} else {
				PublishService.logger.warn(NLS.bind(PublishMessages.FeedNotFoundAt,new String[] { feedName, projectURL }));
				
				// isEmpty is an optional one-element out-parameter; only its first slot is set,
				// and only when the array is non-null and non-empty.
				if (isEmpty != null && isEmpty.length>0) {
					isEmpty[0] = true;
				}
				
				PublishService.logger.debug("No location; returning null...");
				return filteredFeed;
			}
			
			// lets get the feed
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			
			HttpResponse jfsResponse = null;
			try {
	
				PublishService.logger.debug("Getting the resource using the location "+locationOfRecentFeed); //$NON-NLS-1$
				
				if (projectURL != null) {
					jfsResponse = httpClient.getResource(locationOfRecentFeed, frontingServerRequest);
				}
	
				// lets walk through the feeds and create the correct document types 
				Document feedDocument = null;
				InputStream responseStream = null;
				
				// Bodies with status 200 OK or 410 Gone are both parsed as a feed; any other
				// status throws UnexpectedResponseException, and the finally block still releases
				// the upstream response.
				if( jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||
					jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_GONE ) {
					
					// Buffering makes the entity repeatable, and the second read for the cache
					// update depends on that.
					jfsResponse.setEntity(new BufferedHttpEntity(jfsResponse.getEntity()));
					responseStream = jfsResponse.getEntity().getContent();
					feedDocument = PublishServiceUtil.loadDOMInputStream(responseStream);		
				} else {
					throw new UnexpectedResponseException(jfsResponse);
				}
	
				if (feedDocument != null) { 				
					PublishService.logger.debug("Filtering the feed"); //$NON-NLS-1$	
					filteredFeed = getDocumentSinceDate(feedDocument,sinceDate,operator);
				} else {
					// A null parse result only marks the feed as empty; the cache update below
					// still runs.
					if (isEmpty != null && isEmpty.length>0) {
						isEmpty[0] = true;
					}				
				}				
				
				// Copies the upstream status and headers to the client response and stores the raw
				// feed body in the cache.
				if (jfsResponse != null) {					
					PublishService.logger.debug("Updating the cache"); //$NON-NLS-1$	
					// The DOM load consumed responseStream, so a fresh stream is read from the
					// buffered entity.
					updateCacheFeed(jfsResponse, jfsResponse.getEntity().getContent(), frontingServerResponse, projectURL);
					
				} else {			
					PublishService.logger.debug("CRRRS4120I  Recent feed doesn't exist: " + feedName); //$NON-NLS-1$	
					PublishService.logger.debug("CRRRS4120I  Need to send the empty feed: " + feedName); //$NON-NLS-1$	
					String emptyFeed = "<recentArtifactsFeed>\r\n</recentArtifactsFeed>";
					
					InputStream input = new ByteArrayInputStream(emptyFeed.getBytes());
	
					BasicHttpEntity outEntity = new BasicHttpEntity();
					frontingServerResponse.setEntity(outEntity);
					
					if(projectURL == null) {
						frontingServerResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
					} 
					outEntity.setContent(input);
				}
				
			} finally {
				if (jfsResponse != null) {
					httpClient.finalizeResponse(jfsResponse);
				}
			}
			
		}

		return filteredFeed;
	}


	/**
	 * Mirrors the upstream feed response onto the client response and caches its body under the
	 * project URL, versioned by the ETag. A 304 Not Modified copies only the status line and
	 * headers and leaves the cache and Content-Type untouched; for any other status the
	 * Content-Type is set to application/xml before the upstream headers are copied.
	 */
	public void updateCacheFeed(HttpResponse jfsResponse,
								InputStream responseStream,
								HttpResponse frontingServerResponse,
								String projectURL) throws IllegalStateException, IOException {
						
		// Find the cached content
		IRecentFeedsCacheService cacheService = Activator.getInstance().getService(IRecentFeedsCacheService.class);
		
		// Captured before any copying; these headers are stored with the cache entry and replayed
		// on a later cache hit.
		Header[] feedResourceHeaders = jfsResponse.getAllHeaders();
		
		frontingServerResponse.setStatusLine(jfsResponse.getStatusLine());
		
		if( jfsResponse.getStatusLine().getStatusCode()== HttpStatus.SC_NOT_MODIFIED) {
			HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsResponse, null);
			return;
		}
		
		Header eTagHeader = jfsResponse.getFirstHeader("ETag");
		String eTag = eTagHeader != null ? eTagHeader.getValue() : null;
		
		frontingServerResponse.setHeader("Content-Type", "application/xml");
				
		HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsResponse, null);

		// Reads the whole stream into a string, so the caller must pass a stream that has not been
		// consumed yet.
		String recentFeedsString = StreamUtil.inputStreamToString(responseStream);
						
		try {
			// Nothing is cached when the upstream response has no ETag, and cache errors are
			// logged and swallowed, so the client response already set is not affected.
			if(recentFeedsString != null && eTag != null) {
				cacheService.updateResourceContent( RecentFeedsCacheType.RECENT_DELETED_ARTIFACTS_CACHE_TYPE,
						new RecentFeedsCacheEntry(projectURL,eTag, new RecentFeedsContent(recentFeedsString, eTag, feedResourceHeaders, jfsResponse.getStatusLine())));
			}
		} catch (Exception ex) {
			PublishService.logger.debug("CRRRS4122E An exception occurred while updating the recent feeds cache",ex); //$NON-NLS-1$
		}
	}
	

	
	
	/**
	 * Filtering the deleted feeds
	 * 
	 * @param feed deleted feed
	 * @param date filter date
	 * @param operator comparison applied between each entry date and the filter date
	 * @return filtered deleted artifacts
	 * @throws ParserConfigurationException
	 */
	public Document getDocumentSinceDate(Document feed, String date, Operator operator) throws ParserConfigurationException {
		
		// Reads the children of the root element, each expected to start with its date node.
		// Nodes that are not elements, such as whitespace text, are skipped.
		NodeList nodeList = feed.getChildNodes().item(0).getChildNodes(); //recentArtifactFeed node
		
		// Builds a fresh document with its own recentArtifactsFeed root, into which the matching
		// entries are copied.
		DocumentBuilderFactory docBuildFact = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docBuildFact.newDocumentBuilder();			
		Document filteredDocument = docBuilder.newDocument();
		
		Element recentArtifactsFeedElement = filteredDocument.createElement("recentArtifactsFeed");		
		filteredDocument.appendChild(recentArtifactsFeedElement);
		
		for(int i=0;i<nodeList.getLength();i++) {
			if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// Expects the date to be the entry's very first child node; any whitespace text before
			// it would be read in its place.
			Node dateNode = nodeList.item(i).getFirstChild(); //date node
			String feedDate = dateNode.getTextContent();

			boolean importNode = false;
			// Stays -1 if parsing throws ParseException, so an entry with an unreadable date is
			// kept only by LOWER and dropped by every other operator.
			int comparison = -1;
			try {
				// The sign of the comparison decides the match; for example, an entry at the same
				// instant as the since date gives 0, which EQUALS and GREATER_EQUALS keep.
				comparison = PubUtils.getInstance().parseToUTCDate(feedDate).compareTo(PubUtils.parseDate(date));
			} catch (ParseException e) {
				PublishService.logger.warn(NLS.bind(ServerMessages.Wrong_date_format, new String[] { feedDate }));				
			}
			
			switch (operator) {
			case EQUALS: if (comparison == 0) importNode = true; break;
			case GREATER: if (comparison > 0) importNode = true; break;
			case LOWER: if (comparison < 0) importNode = true; break;
			case GREATER_EQUALS: if (comparison >= 0) importNode = true; break;
			default: importNode = false;
			}			
			
			if (importNode) {
				// Imports the whole entry, the parent of the date node, deeply, because nodes from
				// the source document cannot be appended directly.
				Node importedNode = filteredDocument.importNode(dateNode.getParentNode(), true);
				recentArtifactsFeedElement.appendChild(importedNode);
			}
		}		
		
		// Both documents are serialized to build these debug messages on every call, whatever the
		// log level.
		PublishService.logger.debug("Original feeds " + PubUtils.getInstance().parseNodeToString(feed));
		PublishService.logger.debug("Filtered feeds " + PubUtils.getInstance().parseNodeToString(filteredDocument));
		
		return filteredDocument;
	}
	
}
