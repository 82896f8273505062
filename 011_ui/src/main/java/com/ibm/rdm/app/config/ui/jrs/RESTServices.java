package com.ibm.rdm.app.config.ui.jrs;

import com.ibm.rdm.app.config.ui.util.RRCLogger;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class RESTServices {

	/**
	 * Returns true if the resource at the given url exists already.
	 */
	public boolean resourceExists(String url) {
		try {
			// A null token means no resource; malformed urls and IO failures also report false
			// rather than throwing.
			Token token = RepositoryClient.INSTANCE.head(new URL(url));
			if (token == null) return false;
			return true;
		} catch (MalformedURLException e) {
			RRCLogger.error(e.getMessage(), e);
			e.printStackTrace();
		} catch (IOException e) {
			RRCLogger.error(e.getMessage(), e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns true if a known repository holds the resource at the given url
	 * and authentication against it succeeds.
	 */
	public boolean isThisJRS(String url) {
		try {
			// Only repositories already in RepositoryList are considered; any exception, including
			// a malformed url, yields false.
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(new URL(url));
			if (repo == null) {
				return false;
			}
			return RepositoryClient.INSTANCE.authenticate(repo);
		} catch (Exception e) {
			RRCLogger.error(e.getMessage(), e);
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Delete the resource using the jrs client
	 * 
	 * @param url
	 *            url of the resource to delete
	 * @return true if the server answered with 200
	 */
	public boolean deleteResource(String url) {
		try {
			// Any status other than exactly 200 counts as failure, so a 204 reply also returns
			// false.
			int response = RepositoryClient.INSTANCE.delete(new URL(url), true);
			if (response != 200) {
				return false;
			}
			return true;
		} catch (MalformedURLException e1) {
			RRCLogger.error(e1.getMessage(), e1);
			e1.printStackTrace();
		} catch (IOException e1) {
			RRCLogger.error(e1.getMessage(), e1);
			e1.printStackTrace();
		}
		return false;

	}

	/**
	 * Create the resource at the given url using a file
	 * 
	 * @param url
	 *            url of the resource to create
	 * @return true if the resource was created
	 * @throws Exception
	 */
	public boolean putFileResource(String url, File resourceFile,
			String contentType) throws Exception {
		RRCLogger.debug("Putting file resource to " + url);
		
		// The FileInputStream is opened here and is not closed by this method.
		Token token = RepositoryClient.INSTANCE.create(new URL(url), contentType, new FileInputStream(resourceFile));
		// Token is dereferenced before the null check below, so a null token throws
		// NullPointerException instead of returning false.
		RRCLogger.debug("Resulting token length: "+token.getContentLength());
		
		if (token != null) {
			return true;
		}
		return false;
	}

	/**
	 * Create the resource at the given url using a stream
	 * 
	 * @param url
	 *            url of the resource to create
	 * @param resourceFile
	 *            content of the resource
	 * @param contentType
	 *            content type of the resource
	 * @return true if the resource was created
	 * @throws Exception
	 */
	public boolean putResource(String url, InputStream resourceFile,
			String contentType) throws Exception {
		RRCLogger.debug("Putting to " + url);
		
		Token token = RepositoryClient.INSTANCE.create(new URL(url), contentType, resourceFile);
		// Same ordering as putFileResource: a null token fails here, before the null check.
		RRCLogger.debug("Resulting token length: "+token.getContentLength());
		
		if (token != null) {
			return true;
		}
		return false;
	}

	/**
	 * Posts the given resource to the collection at the url.
	 * 
	 * @param url
	 *            url of the collection
	 * @param resource
	 *            content of the resource
	 * @return true if the server returned the url of the new resource
	 */
	public boolean postResource(String url, InputStream resource, String contentType) throws Exception {
		RRCLogger.debug("Posting to " + url);
		
		// The three trailing nulls are passed unchanged to postToCollection; success is judged
		// only by a non-null returned url.
		URL newUrl = RepositoryClient.INSTANCE.postToCollection(new URL(url), contentType, resource, null, null,null);
		RRCLogger.debug("Resulting url: "+ newUrl);
		
		if (newUrl != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a stream with the given resource's data, or null if it could not
	 * be read.
	 * 
	 * @param url
	 *            url of the resource
	 */
	public InputStream getResource(String url) {
		try {
			// One-element array the read call can fill with the response token; the token is not
			// used afterwards.
			Token[] TokenOut = new Token[1];
			return RepositoryClient.INSTANCE.read(new URL(url), TokenOut,true);
		} catch (MalformedURLException e) {
			RRCLogger.error(e.getMessage(), e);
			e.printStackTrace();
		} catch (IOException e) {
			RRCLogger.error(e.getMessage(), e);
			e.printStackTrace();
		}
		return null;
	}

}
