package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Reads the comments the repository holds on a resource.
 */
public class CommentsCollectionUtil {

	/**
	 * Eager singleton; one cache is shared by all callers.
	 */
	private static final CommentsCollectionUtil INSTANCE = new CommentsCollectionUtil();

	/**
	 * Comment counts known on the client, by resource URL: set while a comments list is loaded and
	 * raised when a comment is created, so readers need not ask the server again.
	 */
	private final Map<String, Integer> commentCounts = new HashMap<String, Integer>();

	/** The comments last read from the server, by resource URL. */
	private final Map<String, List<CommentEntry>> commentsByURL = new HashMap<String, List<CommentEntry>>();

	private CommentsCollectionUtil() {
	}

	public static CommentsCollectionUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The number of comments on the resource: the count known on the client, else the size the
	 * comments feed gives, or else the entries it holds; 0 when no known repository holds the
	 * resource or the feed cannot be read.
	 */
	public int getCommentCount(URL resourceURL) {
		// Both maps are guarded by the lock of commentCounts, never by their own.
		synchronized (commentCounts) {
			// Keys are URL strings, so two spellings of one resource are counted separately.
			Integer count = commentCounts.get(resourceURL.toString());
			if (count != null) {
				return count.intValue();
			}
		}
		// The server is asked outside the lock, so concurrent callers may each ask it.
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
		if (repository == null) {
			return 0;
		}
		try {
			com.ibm.rdm.client.api.Repository jfsRepository = repository.getJFSRepository();
			String url = commentsFeedUrl(jfsRepository, resourceURL.toString());
			InputStream stream = readCommentsFeed(jfsRepository, url);
			if (stream == null) {
				return 0;
			}
			// An empty property map is used because only the size is wanted. The count read here
			// is not stored, so each call without a client count asks the server again.
			ResultSet results = new ResultSet(new HashMap<String, QueryProperty>(), Entry.class, new URL(url));
			Node feed = JRSResultsParser.read(stream);
			JRSResultsParser.parseFeed(feed, results);
			return results.getResultSize();
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			return 0;
		}
	}

	/** The URL of the repository's comments feed on the resource. */
	private static String commentsFeedUrl(com.ibm.rdm.client.api.Repository jfsRepository, String resource) throws Exception {
		// The resource URL is encoded as a UTF-8 query parameter, so its own "?", "&" and "/"
		// cannot break the feed URL.
		return jfsRepository.getCommentsUrl() + "?resourceURI=" + URLEncoder.encode(resource, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The comments feed at the URL, or null when the server does not answer it with 200. */
	private static InputStream readCommentsFeed(com.ibm.rdm.client.api.Repository jfsRepository, String url) throws Exception {
		RestResponse response = RRCRestClient.INSTANCE.performGet(jfsRepository, url, new HashMap<String, String>());
		InputStream stream = response.getStream();
		// Any code other than 200, other 2xx codes included, counts as unreadable.
		return response.getResponseCode() != 200 ? null : stream;
	}

	/**
	 * The comments the repository holds on the resource (all of them, replies included, as the
	 * comments feed gives them). Unless <code>refresh</code> is set, the list last read for the
	 * resource is given again without asking the server. Null when no known repository holds the
	 * resource or the feed cannot be read; reading the feed also sets the client's count.
	 */
	public List<CommentEntry> getCommentsForURL(URL resourceURL, boolean refresh) {
		String key = resourceURL.toString();
		// refresh skips the cached list, but a successful read still replaces it.
		if (!refresh) {
			synchronized (commentCounts) {
				List<CommentEntry> known = commentsByURL.get(key);
				if (known != null) {
					// The cached list itself is returned, not a copy, so a caller that changes it
					// changes the cache.
					return known;
				}
			}
		}
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
		if (repository == null) {
			return null;
		}
		try {
			com.ibm.rdm.client.api.Repository jfsRepository = repository.getJFSRepository();
			InputStream stream = readCommentsFeed(jfsRepository, commentsFeedUrl(jfsRepository, key));
			if (stream == null) {
				return null;
			}
			List<CommentEntry> entries = RecentFeedsUtil.deserializeCommentEntries(stream);
			if (entries == null) {
				return null;
			}
			// The list and its count are stored under one lock, so readers see both from the same
			// read. The count is the number of entries, replies included.
			synchronized (commentCounts) {
				commentsByURL.put(key, entries);
				commentCounts.put(key, Integer.valueOf(entries.size()));
			}
			return entries;
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			return null;
		}
	}

	/**
	 * Starts the client's count of the resource's comments at 0.
	 */
	public void resetCommentCount(URL resourceURL) {
		synchronized (commentCounts) {
			// Stores 0 instead of removing the count, so getCommentCount answers 0 without asking
			// the server.
			commentCounts.put(resourceURL.toString(), Integer.valueOf(0));
		}
	}

	public void incrementCommentCount(URL resourceURL) {
		incrementCommentCount(resourceURL.toString());
	}

	/**
	 * Adds one to the client's count of the resource's comments (counting from 0 when none is
	 * known).
	 */
	public void incrementCommentCount(String resourceURL) {
		synchronized (commentCounts) {
			Integer count = commentCounts.get(resourceURL);
			// With no known count this starts at 1, not at the server's count. Load or reset the
			// count first for it to match the server.
			commentCounts.put(resourceURL, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
			// a new comment: the list last read no longer holds them all
			commentsByURL.remove(resourceURL);
		}
	}

	public void clearCachedCommentsForURL(URL resourceURL) {
		clearCachedCommentsForURL(resourceURL.toString());
	}

	/**
	 * Forgets what the client knows of the resource's comments, so the next read asks the server.
	 */
	public void clearCachedCommentsForURL(String resourceURL) {
		synchronized (commentCounts) {
			// Both are removed, so the next count and the next list are both read from the server.
			commentCounts.remove(resourceURL);
			commentsByURL.remove(resourceURL);
		}
	}
}
