/*
 * Serves GET requests for a project's recent-activity feed, while HEAD, POST, PUT and query
 * requests are refused. The feed name comes from the last path segment and the project from the
 * resourceContext parameter. RecentFeedsServiceWrapper turns these, plus an optional inBaseline
 * value, into a storage location. Non-baseline requests first try IRecentFeedsCacheService, which
 * answers with the cached body and headers or with 304. On a miss the feed is fetched upstream,
 * copied to the response and stored in the cache under its ETag, and when no upstream response
 * exists an empty feed document is returned.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.cache.ICacheType;
import com.ibm.rdm.fronting.server.cache.recentfeeds.IRecentFeedsCacheService;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsCacheEntry;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsCacheType;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsContent;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.protocol.HTTP;

public class RecentFeedsServiceInternal extends InternalDomainServiceBase {

	private static Log logger = LogFactory.getLog(RecentFeedsServiceInternal.class);

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.RecentFeeds;
	}

	@Override
	public boolean requiresLicenseCheck() {
		// Requests to this service are marked as needing a license check before they are handled.
		return true;
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		// in: context.getRequest()
		// out: context.getResponse()
		HttpRequest frontingServerRequest = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();

		String requestURI = frontingServerRequest.getRequestLine().getUri();
		// The query string is cut off so it cannot end up in the feed name; only a '?' after the
		// first character counts as the separator.
		int iParamStartIndex = requestURI.indexOf("?");
		if (iParamStartIndex > 0) {
			requestURI = requestURI.substring(0, iParamStartIndex);
		}

		// For example, "/x/recentfeeds/RECENT%20COMMENTS?a=1" is cut to
		// "/x/recentfeeds/RECENT%20COMMENTS", its last segment "RECENT%20COMMENTS" is taken, and
		// decoding gives "RECENT COMMENTS".
		String feedName = requestURI.substring(requestURI.lastIndexOf("/") + 1);
		feedName = URLDecoder.decode(feedName, "UTF-8");

		logger.debug("GET: " + requestURI);

		// resourceContext holds the project URL; when it is absent or empty, projectUrl stays null
		// and the location lookup receives null.
		Map<String, String[]> params = (Map<String, String[]>) frontingServerRequest.getParams().getParameter(
				"com.ibm.team.jfs.request.parameter.map");
		String[] param = params.get("resourceContext");
		String projectUrl = null;
		if (param != null && param.length > 0) {
			projectUrl = param[0];
		}

		String inBaseline = RequestUtils.getFirstParameterValue(frontingServerRequest, "inBaseline");
		// Null when the project has no service document, the feed name is not listed in it, or the
		// baseline holds no revision of the feed.
		String locationOfRecentFeed = RecentFeedsServiceWrapper.getRecentFeedsResourceLocation(context, feedName,
				projectUrl, inBaseline);

		boolean baseLineRequest = false;
		if (inBaseline != null && inBaseline.length() > 0) {
			baseLineRequest = true;
		}

		IRecentFeedsCacheService cacheService = Activator.getInstance().getService(
				IRecentFeedsCacheService.class);
		ICacheType recentFeedCacheType = null;

		// Feed names are matched ignoring case; a name outside these four leaves the cache type
		// null.
		if (feedName.equalsIgnoreCase("RECENT COMMENTS")) {
			recentFeedCacheType = RecentFeedsCacheType.RECENT_COMMENTS_CACHE_TYPE;
		} else if (feedName.equalsIgnoreCase("RECENT REQUIREMENTS")) {
			recentFeedCacheType = RecentFeedsCacheType.RECENT_REQUIREMENTS_CACHE_TYPE;
		} else if (feedName.equalsIgnoreCase("RECENT ARTIFACTS")) {
			recentFeedCacheType = RecentFeedsCacheType.RECENT_ARTIFACTS_CACHE_TYPE;

		} else if (feedName.equalsIgnoreCase("Publishing Items")) {
			recentFeedCacheType = RecentFeedsCacheType.RECENT_DELETED_ARTIFACTS_CACHE_TYPE;
		}

		RecentFeedsContent recentFeedCachedContent = null;
		// baseline requests are never served from the cache
		try {
			if (!baseLineRequest) {
				recentFeedCachedContent = (RecentFeedsContent) cacheService.getResourceContent(recentFeedCacheType,
						locationOfRecentFeed, context);
			}
		} catch (Exception ex) {
			logger.debug("exception occurred while getting the cached feed", ex);
		}

		if (recentFeedCachedContent != null) {

			Header ifNoneMatch = frontingServerRequest.getFirstHeader("If-None-Match");

			// With a cached ETag "abc", an If-None-Match of "abc" gets 304 under the cached
			// protocol version, while "*" or any other value falls through to sending the cached
			// body.
			if (ifNoneMatch != null && !ifNoneMatch.getValue().equals("*")
					&& ifNoneMatch.getValue().equals(recentFeedCachedContent.getETag())) {

				StatusLine statusLine = recentFeedCachedContent.getStatusLine();
				frontingServerResponse.setStatusLine(statusLine.getProtocolVersion(), HttpStatus.SC_NOT_MODIFIED, "");

				return;
			} else {
				logger.debug("Getting the feed from cached entry");

				BasicHttpEntity outEntity = new BasicHttpEntity();
				frontingServerResponse.setEntity(outEntity);

				// Cached headers are replayed onto the response, and the body is re-encoded from
				// the cached string as UTF-8.
				for (Header header : recentFeedCachedContent.getResourceHeaders()) {

					frontingServerResponse.setHeader(header);
				}
				outEntity.setContent(new ByteArrayInputStream(recentFeedCachedContent.getResourceContent().getBytes(
						"UTF-8")));

			}
		} else {

			// call to jfs for getResource
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			HttpResponse jfsResponse = null;
			// No upstream call is made without a location, which leads to the empty-feed branch
			// below.
			if (locationOfRecentFeed != null) {
				jfsResponse = httpClient.getResource(locationOfRecentFeed, frontingServerRequest);
			}
			// use jfsClient to fetch ProjectResource
			if (jfsResponse != null) {
				try {

					Header[] feedResourceHeaders = jfsResponse.getAllHeaders();

					frontingServerResponse.setStatusLine(jfsResponse.getStatusLine());
					// An upstream 304 is passed through with its headers and no body, and nothing
					// is cached.
					if (jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
						HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsResponse, null);

						return;
					} else {

						Header eTagHeader = jfsResponse.getFirstHeader("ETag");
						// Only a response that carries an ETag has its body copied and cached;
						// without one, the response keeps just the upstream status line.
						if (eTagHeader != null) {

							String eTag = eTagHeader.getValue();

							frontingServerResponse.setHeader(HTTP.CONTENT_TYPE, "application/xml");
							HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsResponse, null);

							// The body is read fully into a string so it can be both sent and
							// cached, and so the outgoing entity no longer depends on the upstream
							// response released in the finally block.
							InputStream input = jfsResponse.getEntity().getContent();

							// convert the stream to String
							String recentFeedsString = StreamUtil.inputStreamToString(input);

							BasicHttpEntity outEntity = new BasicHttpEntity();

							frontingServerResponse.setEntity(outEntity);

							outEntity.setContent(new ByteArrayInputStream(recentFeedsString.getBytes("UTF-8")));

							try {
								// Baseline responses are never cached, which matches the read
								// side; a failed cache write is only logged and the client still
								// gets the feed.
								if (!baseLineRequest) {
									if (recentFeedsString != null && eTag != null) {
										cacheService
												.updateResourceContent(
														recentFeedCacheType,
														new RecentFeedsCacheEntry(locationOfRecentFeed,

																eTag,
																new RecentFeedsContent(recentFeedsString,

																		eTag,
																		feedResourceHeaders,
																		jfsResponse.getStatusLine()

																)));
									}
								}
							} catch (Exception ex) {
								logger.debug("exception occurred while updating the recent feeds cache", ex);
							}

						}
					}

				} finally {

					// cleanup its JFS resources
					context.getService(IPreAuthorizedHttpClientWrapperService.class).finalizeResponse(jfsResponse);
				}
			} else {
				logger.debug("Recent feed doesn't exist: " + requestURI);

				logger.debug("Need to send the empty feed: " + requestURI);
				String emptyFeed;
				
				// Only the exact name "Recent Comments" gets the comments root element; every
				// other name, including other casings, gets the artifacts root.
				if (feedName.equals("Recent Comments")) {
					emptyFeed = "<recentCommentsFeed>\r\n" + "</recentCommentsFeed>";
				}
				else {
					emptyFeed = "<recentArtifactsFeed>\r\n" + "</recentArtifactsFeed>";
				}

				InputStream input = new ByteArrayInputStream(emptyFeed.getBytes());
				BasicHttpEntity outEntity = new BasicHttpEntity();
				frontingServerResponse.setEntity(outEntity);
				// 404 is set only when no location was resolved; the empty feed body is sent
				// either way.
				if (locationOfRecentFeed == null) {
					frontingServerResponse.setStatusCode(HttpStatus.SC_NOT_FOUND);
				}
				outEntity.setContent(input);

			}
		}
	}

	/**
	 * HEAD, POST, PUT and query requests are all refused with a method-not-allowed error.
	 */
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}

	@Override
	protected void doQueryInternal(IInternalHttpServiceExecutionContext context, String queryString) throws Exception {
		throw RRSException.newMethodNotAllowException();
	}
}
