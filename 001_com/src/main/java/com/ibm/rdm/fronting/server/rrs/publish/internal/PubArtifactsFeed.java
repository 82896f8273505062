package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.RMRestClientBridge;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.recentfeeds.IRecentFeedsCacheService;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsCacheEntry;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsCacheType;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsContent;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.exception.RRSException;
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
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubArtifactsFeed {

	private static PubArtifactsFeed feed = null;

	public static enum Operator {
		EQUALS, GREATER, LOWER, GREATER_EQUALS
	}

	/**
	 * The lazy initialisation is unsynchronised, so concurrent first calls may create more than
	 * one instance; the class keeps no state, so any instance behaves the same.
	 */
	public static PubArtifactsFeed getInstance() {
		if (feed == null) {
			feed = new PubArtifactsFeed();
		}

		return feed;
	}

	/**
	 * Gets a recent item feeds for a given project URI using the greater-or-equals search operator.
	 * @param context
	 * @param projectURIOrUUID
	 * @param sinceDate
	 * @param isProjectURI
	 *            Indicates if the provided id is an URI or a UUID.
	 * @param isEmpty
	 * @return
	 * @throws Exception
	 */
	public Document getArtifactsDeletedSince(InternalHttpExecutionContext context, String projectURIOrUUID, String sinceDate,
			boolean isProjectURI, /* OUT */boolean[] isEmpty) throws Exception {
		return getArtifactsDeletedSince(context, projectURIOrUUID, sinceDate, Operator.GREATER_EQUALS, isProjectURI, isEmpty);
	}

	/**
	 * Gets a recent item feeds for a given project URI and a provided search equality operator.
	 * @param context
	 * @param projectURIOrUUID
	 * @param sinceDate
	 * @param operator
	 *            Represents the equality search operator to use.
	 * @param isProjectURI
	 *            Indicates if the provided id is an URI or a UUID.
	 * @param isEmpty
	 * @return
	 * @throws Exception
	 */
	public Document getArtifactsDeletedSince(InternalHttpExecutionContext context, String projectURIOrUUID, String sinceDate,
			Operator operator, boolean isProjectURI, /* OUT */boolean[] isEmpty) throws Exception {
		if (isProjectURI) {
			// A project id is turned into a full project-area URL before being used as the project
			// token for the feed lookup and the cache key.
			String projectUrl = Config.getInstance().getJFSProjectAreasUrl() + "/" + projectURIOrUUID;
			return getArtifactsDeletedSince(context, projectUrl, sinceDate, operator, isEmpty);
		}
		return getArtifactsDeletedSince(context, projectURIOrUUID, sinceDate, operator, isEmpty);
	}

	/**
	 * Gets a recent item feeds for a given project using the greater-or-equals search operator.
	 * @param context
	 * @param projectToken
	 *            A JFS project token.
	 * @param sinceDate
	 * @param isEmpty
	 * @return
	 * @throws Exception
	 */
	public Document getArtifactsDeletedSince(InternalHttpExecutionContext context, String projectToken, String sinceDate,
			/* OUT */boolean[] isEmpty) throws Exception {
		return getArtifactsDeletedSince(context, projectToken, sinceDate, Operator.GREATER_EQUALS, isEmpty);
	}

	/**
	 * Gets a recent item feeds for a given project and a provided search equality operator.
	 * @param context
	 * @param projectToken
	 *            A JFS project token.
	 * @param sinceDate
	 * @param operator
	 *            Represents the equality search operator to use.
	 * @param isEmpty
	 * @return
	 * @throws Exception
	 */
	public Document getArtifactsDeletedSince(InternalHttpExecutionContext context, String projectToken, String sinceDate,
			Operator operator, /* OUT */boolean[] isEmpty) throws Exception {

		Document filteredFeed = null;

		// Get cached recent feeds content, if available and current.
		IRecentFeedsCacheService cacheService = (IRecentFeedsCacheService) Activator.getInstance().getService(
				IRecentFeedsCacheService.class);
		RecentFeedsContent recentFeedCachedContent = null;
		HttpResponse FrontingServerResponse = context.getResponse();

		String feedName = "Publishing Items";

		try {
			PublishService.logger.debug("Using cache service to search for feed");
			recentFeedCachedContent = (RecentFeedsContent) cacheService.getResourceContent(
					RecentFeedsCacheType.RECENT_DELETED_ARTIFACTS_CACHE_TYPE, projectToken, context);
		} catch (Exception ex) {
			PublishService.logger.warn("CRRRS4122E An exception occurred while getting the cached feed", ex);
		}

		String locationOfRecentFeed;

		// On a cache hit the cached headers and body are written straight onto the fronting
		// response and null is returned, so callers get no filtered Document and must rely on the
		// response entity instead. isEmpty is left untouched.
		if (recentFeedCachedContent != null) {
			PublishService.logger.debug("CRRRS4120I  " + "Getting the feed from cached entry");
			BasicHttpEntity outEntity = new BasicHttpEntity();
			FrontingServerResponse.setEntity(outEntity);
			for (Header header : recentFeedCachedContent.getResourceHeaders()) {
				FrontingServerResponse.setHeader(header);
			}

			// The cached content is re-encoded as UTF-8; the Content-Type comes only from the
			// cached headers set above.
			outEntity.setContent(new ByteArrayInputStream(recentFeedCachedContent.getResourceContent().getBytes("UTF-8")));
			return filteredFeed;
		}

		PublishService.logger.debug("Cache unusable. Getting the location...");
		locationOfRecentFeed = RecentFeedsServiceWrapper.getRecentFeedsResourceLocation(context, feedName, projectToken);
		if (locationOfRecentFeed == null) {
			PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).FeedNotFoundAt, feedName, projectToken));
			// isEmpty is an out-parameter; it is set only when the caller passed an array with at
			// least one slot, and is never reset to false.
			if (isEmpty != null && isEmpty.length > 0) {
				isEmpty[0] = true;
			}
			PublishService.logger.debug("No location; returning null...");
			return filteredFeed;
		}

		PublishService.logger.debug("CRRRS4120I  " + feedName + " found at " + locationOfRecentFeed + " location");

		HttpResponse response = null;
		PublishService.logger.debug("Getting the resource using the location " + locationOfRecentFeed);
		// When projectToken is null no request is sent and response stays null, so the status
		// check below would dereference null.
		if (projectToken != null) {
			IRRSResourceMapping mapping = RequestUtils.getResourceMapping(locationOfRecentFeed);
			String recentFeedFrontingUrl = mapping.getRRSFrontingResourceUrl();
			HttpGet get = new HttpGet(recentFeedFrontingUrl);
			RMRestClientBridge.passThru(get, context.getRequest());

			response = RMRestClientBridge.dispatch(get, RMRestClientBridge.createEmptyResponse());
		}

		Document feedDocument = null;
		InputStream responseStream = null;

		// Only 200 and 410 are parsed; a 410 body is still read as a feed. Any other status is
		// thrown as an RRSException, so nothing below sees an error response.
		if (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 410) {
			// The entity is buffered and put back on the response so that its content can be read
			// twice: once here to build the DOM and again in updateCacheFeed to turn it into the
			// cached string.
			BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(response.getEntity());
			response.setEntity(bufferedEntity);

			responseStream = response.getEntity().getContent();
			feedDocument = PublishServiceUtil.loadDOMInputStream(responseStream);
			if (feedDocument != null) {
				PublishService.logger.debug("Filtering the feed");
				filteredFeed = getDocumentSinceDate(feedDocument, sinceDate, operator);
			} else if (isEmpty != null && isEmpty.length > 0) {
				isEmpty[0] = true;
			}
		} else {
			throw new RRSException(response);
		}
		//Set recent item feeds cache
		if (response != null) {
			PublishService.logger.debug("Updating the cache");
			// The response stream was consumed by the DOM load, so updateCacheFeed reads a fresh
			// stream from the buffered entity.
			updateCacheFeed(response, response.getEntity().getContent(), FrontingServerResponse, projectToken);
		} else {

			PublishService.logger.debug("CRRRS4120I  " + "Recent feed doesn't exist: " + feedName);
			PublishService.logger.debug("CRRRS4120I  " + "Need to send the empty feed: " + feedName);
			// handle project which doesn't exist; return 404
			// and make EMPTY recent feed for client.
			String emptyFeed = "<recentArtifactsFeed>\r\n" + "</recentArtifactsFeed>";
			InputStream input = new ByteArrayInputStream(emptyFeed.getBytes());
			BasicHttpEntity outEntity = new BasicHttpEntity();
			FrontingServerResponse.setEntity(outEntity);

			if (projectToken == null) {
				//  set 404 when project or CRRRS context doesn't exist.
				FrontingServerResponse.setStatusCode(404);
			}
			outEntity.setContent(input);
		}
		return filteredFeed;
	}

	public void updateCacheFeed(HttpResponse response, InputStream responseStream, HttpResponse FrontingServerResponse,
			String projectToken) throws IllegalStateException, IOException {
		IRecentFeedsCacheService cacheService = (IRecentFeedsCacheService) Activator.getInstance().getService(
				IRecentFeedsCacheService.class);

		Header[] feedResourceHeaders = response.getAllHeaders();
		FrontingServerResponse.setStatusLine(response.getStatusLine());

		// On 304 only the status line and headers are copied; the cache keeps its old entry and no
		// body is set.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
			HttpClientUtil.setResponseHeaders(FrontingServerResponse, response, null);
			return;
		}

		Header eTagHeader = response.getFirstHeader("ETag");
		String eTag = eTagHeader != null ? eTagHeader.getValue() : null;
		FrontingServerResponse.setHeader("Content-Type", "application/xml");
		HttpClientUtil.setResponseHeaders(FrontingServerResponse, response, null);

		String recentFeedsString = StreamUtil.inputStreamToString(responseStream);

		try {
			// The cache is only refreshed when the feed carries an ETag, since the entry is keyed
			// and validated by it. Cache write failures are logged and do not fail the request.
			if (recentFeedsString != null && eTag != null) {
				cacheService.updateResourceContent(RecentFeedsCacheType.RECENT_DELETED_ARTIFACTS_CACHE_TYPE,
						new RecentFeedsCacheEntry(projectToken, eTag, new RecentFeedsContent(recentFeedsString, eTag,
								feedResourceHeaders)));
			}
		} catch (Exception ex) {
			PublishService.logger.warn("CRRRS4122E An exception occurred while updating the recent feeds cache", ex);
		}
	}

	/**
	 *
	 * @param document
	 * @param date
	 * @param operator
	 * @return
	 * @throws ParserConfigurationException
	 */
	public Document getDocumentSinceDate(Document document, String date, Operator operator) throws ParserConfigurationException {

		// The first child of the document is taken as the feed root, and each of its children is
		// treated as one feed item.
		NodeList list = document.getChildNodes().item(0).getChildNodes();

		Document filteredDocument = XMLUtil.createDocument(false);
		Element feedElement = filteredDocument.createElement("recentArtifactsFeed");
		filteredDocument.appendChild(feedElement);

		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			// Each item's first child must be an element holding the item's timestamp; a
			// whitespace text node here would be parsed as the date instead.
			Node node = list.item(i).getFirstChild();

			// The first child contains text representing the time the artifact item was last updated
			String feedDate = node.getTextContent();
			boolean importNode = false;
			// -1 is kept when either date fails to parse, so unparsable items are imported only
			// for LOWER.
			int comparison = -1;

			try {
				Date eventUTC = PubUtils.getInstance().parseToUTCDate(feedDate);
				// The since date is re-parsed for every item, so a bad since date also makes every
				// comparison stay at -1.
				Date modifiedSince = PubUtils.getInstance().parseToUTCDate(date);
				// The period (in minutes) of overlap that will be added to the date in which we do
				// exclusive searches for updates or deletes via recentItem feeds.
				int overlap = Config.getInstance().getDeletesOverlapPeriod();
				// A positive overlap moves the cutoff earlier. With a cutoff of 10:30 and an
				// overlap of 5 minutes, items at 10:25 and later pass GREATER_EQUALS. Zero or
				// negative overlap leaves the cutoff unchanged.
				if (overlap > 0) { //Optimize in the case of absence of overlap or for negative values.
					Calendar cal = Calendar.getInstance();
					cal.setTime(modifiedSince);
					cal.add(Calendar.MINUTE, -overlap);
					modifiedSince = cal.getTime();
				}
				comparison = eventUTC.compareTo(modifiedSince);

			} catch (ParseException e) {
				PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(ServerMessages.class).Wrong_date_format, new String[] { feedDate }));
			}

			//equals, isAfter, isBefore, isEqualsOrAfter
			switch (operator) {
				case EQUALS:
					if (comparison == 0) {
						importNode = true;
					}
					break;
				case GREATER:
					if (comparison > 0) {
						importNode = true;
					}
					break;
				case LOWER:
					if (comparison < 0) {
						importNode = true;
					}
					break;
				case GREATER_EQUALS:
					if (comparison >= 0) {
						importNode = true;
					}
					break;
				default:
					importNode = false;
					break;
			}

			if (importNode) {
				// The whole item (the parent of the timestamp node) is deep-copied into the new
				// document, because nodes cannot be appended across documents without import.
				Node item = filteredDocument.importNode(node.getParentNode(), true);
				feedElement.appendChild(item);
			}

		}

		PublishService.logger.debug("Original feeds " + PubUtils.getInstance().parseNodeToString(document));
		PublishService.logger.debug("Filtered feeds " + PubUtils.getInstance().parseNodeToString(filteredDocument));
		return filteredDocument;
	}
}
