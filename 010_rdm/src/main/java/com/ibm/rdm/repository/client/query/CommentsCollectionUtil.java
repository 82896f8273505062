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

import org.w3c.dom.Node;

/**
 * Reads the comments the repository holds on a resource.
 */
public class CommentsCollectionUtil {

	private static final CommentsCollectionUtil INSTANCE = new CommentsCollectionUtil();

	private CommentsCollectionUtil() {
	}

	public static CommentsCollectionUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The number of comments on the resource: the size the comments feed gives, or else the
	 * entries it holds; 0 when no known repository holds the resource or the feed cannot be read.
	 */
	public int getCommentCount(URL resourceURL) {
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
}
