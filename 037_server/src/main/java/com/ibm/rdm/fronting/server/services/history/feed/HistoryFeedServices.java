/*
 * Maps a front-side resource URI to its storage-area URL, fetches the history feed for that URL
 * over HTTP, and turns each revision id found in the feed into a front-side revision URI.
 * getHistoricalResourceUris builds the request and checks the status, then hands the response body
 * to readRevisions. readRevisions parses the body into a DOM and passes the root to
 * collectRevisions, which walks the tree depth-first. Every attribute value and text run goes to
 * addRevisions, which runs the REVISION pattern and adds each id to one insertion-ordered set
 * shared by the whole walk.
 */
package com.ibm.rdm.fronting.server.services.history.feed;

import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads the revisions of a resource from the storage server's history feed (the "jfs:history"
 * service, asked with ?url= and the storage URL of the resource). Every link, id or text in the
 * feed that names a revision of the resource ("...?revision=id") contributes that revision.
 */
public class HistoryFeedServices implements IHistoryFeedServices {

	private static final String REVISION_PARAM = "?revision="; //$NON-NLS-1$

	/**
	 * Group 1 is the id: the characters after "revision=" up to the next &, #, whitespace, quote
	 * or angle bracket, so "a?x=1&revision=r7#top" yields "r7"; the [?&] before it keeps a name
	 * such as "myrevision=" from matching.
	 */
	private static final Pattern REVISION = Pattern.compile("[?&]revision=([^&#\\s\"<>]+)"); //$NON-NLS-1$

	public String[] getHistoricalResourceUris(IInternalHttpServiceExecutionContext context, String resourceUri) throws Exception {
		int query = resourceUri.indexOf('?');
		String baseUri = query >= 0 ? resourceUri.substring(0, query) : resourceUri;

		IServiceInfoRegistry registry = context.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping mapping = registry.getResourceMapping(baseUri, false);
		String storageUrl = mapping.getJFSStorageAreaResourceUrl();
		// The storage URL is UTF-8 URL-encoded so its own ? and & stay inside the parameter value
		// instead of ending it.
		String historyUrl = Config.getInstance().getJFSRevisionsHistoryUrl() + RRCConstants.JFS_REVISIONS_HISTORY_PARAM
				+ URLEncoder.encode(storageUrl, "UTF-8"); //$NON-NLS-1$

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse response = null;
		try {
			response = httpClient.getResource(historyUrl, context.getRequest());
			int status = response.getStatusLine().getStatusCode();
			// 404 and 410 mean the resource has no history and give an empty array; any other
			// status except 200 throws.
			if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_GONE) {
				return new String[0];
			}
			if (status != HttpStatus.SC_OK) {
				throw new UnexpectedResponseException(response);
			}
			// The set has already dropped repeated ids, so its size is the exact array length.
			Set<String> revisions = readRevisions(response.getEntity().getContent());
			String[] uris = new String[revisions.size()];
			int i = 0;
			for (String revision : revisions) {
				uris[i++] = baseUri + REVISION_PARAM + revision;
			}
			return uris;
		} finally {
			// Runs on every path, including the early empty return and exceptions; response is
			// still null only when getResource threw.
			if (response != null) {
				httpClient.finalizeResponse(response);
			}
		}
	}

	/**
	 * The distinct revision ids named in the feed, in document order.
	 */
	static Set<String> readRevisions(InputStream feed) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// external entities are read as empty, so the feed cannot pull in other content
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader("")); //$NON-NLS-1$
			}
		});
		Document document = builder.parse(feed);
		Set<String> revisions = new LinkedHashSet<String>();
		// Comments and processing instructions are never read; only attributes, text and CDATA are
		// scanned.
		collectRevisions(document.getDocumentElement(), revisions);
		return revisions;
	}

	private static void collectRevisions(Node node, Set<String> revisions) {
		// Attributes are scanned before the children, so an id in an attribute ranks ahead of ids
		// in that element's content.
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				addRevisions(attributes.item(i).getNodeValue(), revisions);
			}
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				addRevisions(child.getNodeValue(), revisions);
			} else if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Recursing in child order keeps the set in document order.
				collectRevisions(child, revisions);
			}
		}
	}

	private static void addRevisions(String value, Set<String> revisions) {
		if (value == null) {
			return;
		}
		Matcher matcher = REVISION.matcher(value);
		// Every match in one value counts, so "x?revision=1 y&revision=2" adds both ids.
		while (matcher.find()) {
			revisions.add(matcher.group(1));
		}
	}
}
