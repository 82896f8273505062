package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Reads the comments the repository holds on a resource.
 */
public class CommentsCollectionUtil {

	private static final CommentsCollectionUtil INSTANCE = new CommentsCollectionUtil();

	/**
	 * Comment counts known on the client, by resource URL: set while a comments list is loaded and
	 * raised when a comment is created, so readers need not ask the server again.
	 */
	private final Map<String, Integer> commentCounts = new HashMap<String, Integer>();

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
		synchronized (commentCounts) {
			Integer count = commentCounts.get(resourceURL.toString());
			if (count != null) {
				return count.intValue();
			}
		}
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
		if (repository == null) {
			return 0;
		}
		try {
			com.ibm.rdm.client.api.Repository jfsRepository = repository.getJFSRepository();
			String url = jfsRepository.getCommentsUrl() + "?resourceURI=" + URLEncoder.encode(resourceURL.toString(), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			RestResponse response = RRCRestClient.INSTANCE.performGet(jfsRepository, url, new HashMap<String, String>());
			InputStream stream = response.getStream();
			if (response.getResponseCode() != 200 || stream == null) {
				return 0;
			}
			ResultSet results = new ResultSet(new HashMap<String, QueryProperty>(), Entry.class, new URL(url));
			Node feed = JRSResultsParser.read(stream);
			JRSResultsParser.parseFeed(feed, results);
			return results.getResultSize();
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			return 0;
		}
	}

	/**
	 * Starts the client's count of the resource's comments at 0.
	 */
	public void resetCommentCount(URL resourceURL) {
		synchronized (commentCounts) {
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
			commentCounts.put(resourceURL, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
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
			commentCounts.remove(resourceURL);
		}
	}
}
