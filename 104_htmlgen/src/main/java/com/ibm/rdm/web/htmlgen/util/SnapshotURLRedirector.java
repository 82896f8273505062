/*
 * Rewrites resource URLs to the revision captured in a snapshot baseline. The constructor takes
 * the snapshot id from the last path segment of the snapshot URI. normalizeURL skips URLs that are
 * already revisions and calls lookupRevision, which runs a multi-fetch query restricted to the
 * baseline and the one resource. When exactly one result comes back, it builds a revision URL from
 * that result's etag; otherwise the original URL is returned.
 */
package com.ibm.rdm.web.htmlgen.util;

import com.ibm.rdm.client.api.MultiFetchServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.web.htmlgen.convert.Messages;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SnapshotURLRedirector implements URLRedirector {
	
	private String snapshotId;
	
	private String snapshotUri;
	
	private Repository repository;

	public static final String DATE_FORMAT = "EEE, dd MMM yyyy kk:mm:ss z";

	protected static Log logger = LogFactory.getLog(
			SnapshotURLRedirector.class);

	public SnapshotURLRedirector(Repository repository, String snapshotUri) {
		this.repository = repository;
		this.snapshotUri = snapshotUri;
		// Keeps the text after the last slash, so "a/b/c" gives "c".
		this.snapshotId = snapshotUri.substring(snapshotUri.lastIndexOf("/")+1);
		if (this.snapshotId.endsWith("/")) {
			this.snapshotId = this.snapshotId.substring(0, this.snapshotId.length() - 1);
		}
	}

	public URL normalizeURL(URL url) {

		if (snapshotId != null && 
			!ResourceUtil.isRevision(url.toString())) {
		
			// lookupRevision falls back to the URL's own string, so on a failed lookup this
			// rebuilds the same URL.
			String revision = lookupRevision(url);
			try {
				return new URL(revision);
			} catch (MalformedURLException e) {

				logger.error(Messages.bind(
						Messages.ConvertedResource_EXCEPTION, snapshotUri), e);
			}
		}

		return url;
	}
	
	protected String lookupRevision(URL url) {
		String search = null;
		// Prefix=namespace pairs handed to the multi-fetch settings along with the selection.
		String namespaces[] = {
			"nav=http://com.ibm.rdm/navigation#", 
			"dc=http://purl.org/dc/terms/",    
			"jazz=http://galbenia.net/xmlns/foundation/1.0/",
			"att=http://schema.ibm.com/rdm/2008/Attribute#",
			"wrapper=http://galbenia.net/xmlns/alm/rm/Reference/v0.1#"};    
		
	    // For a resource u, this builds "resource in [<u>]".
	    String query = new StringBuilder("resource in [").append("<").append(url.toString())
			.append(">").append("]").toString();
		String selection = "";
	
		  if (snapshotId != null) {
		      // Limits the query to the baseline, giving "inBaseline=<snapshotUri> and resource in
		      // [<u>]".
		      selection = new StringBuilder("inBaseline=<").append(snapshotUri)
					.append("> and ").append(query).toString();
		  }
		  RestMethodObject rmo = new RestMethodObject();
		  Map<String, DescribeResult> fetch = null;
			MultiFetchUtil.MultiFetchSettings multiFetchSettings = MultiFetchUtil.newMultiFetchSettings(search, selection, namespaces);
		try {
			fetch = MultiFetchServiceClient.fetch(multiFetchSettings,  repository.getJFSRepository(), rmo);
		} catch (IOException e) {
			logger.error(Messages.bind(
						Messages.ConvertedResource_EXCEPTION, url.toString()), e);
		}
		// Exactly one result is required. Zero results, several results, or a null fetch after an
		// IOException all fall back to the original URL.
		if (fetch != null && fetch.size() == 1) {
			DescribeResult describe = fetch.values().toArray(new DescribeResult[0])[0];
			DescribeEntry etag = describe.getFirstDescribeEntry("etag");
			String etagString = etag.getValue();
			// Strips surrounding quotes from the etag, so a quoted 42 becomes 42.
			if (etagString.startsWith("\"") && etagString.endsWith("\"")) {
				etagString = etagString.substring(1, etagString.length()-1);
			}
			// For resource u and etag 42, this gives u?revision=42&rrc:baseline= followed by the
			// URL-encoded snapshot URI.
			String uriString = new StringBuilder(url.toString())
							.append("?revision=").append(etagString)
							.append("&rrc:baseline=").append(URLEncoder.encode(snapshotUri))
							.toString(); 
			return uriString;
		}
		return url.toString();
	}
}
