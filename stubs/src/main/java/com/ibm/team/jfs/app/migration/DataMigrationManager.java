/*
 * Stand-in for the storage server's data-migration client (com.ibm.team.jfs.app.migration): the
 * manager made by IDataMigrationManager.FACTORY. It finds the storage and history services in the
 * storage server's root services document, lists a storage area from its Atom feed (following
 * rel="next" pages), reads the revisions of each resource from the history service and GETs each
 * revision ("...?revision=id", the ETag of a revision being its id). Every request is signed with
 * the consumer and the caller's access token.
 */
package com.ibm.team.jfs.app.migration;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.HeaderGroup;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class DataMigrationManager implements IDataMigrationManager {

	private static final Pattern REVISION = Pattern.compile("[?&]revision=([^&#\\s\"<>]+)"); //$NON-NLS-1$
	private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
	private static final String ATOM_NS = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$

	private static JazzHttpClient client;

	private final String jfsServiceUrl;
	private final OAuthConsumerProperties consumer;
	private String storageUrl;
	private String historyUrl;

	DataMigrationManager(String jfsServiceUrl, OAuthConsumerProperties consumer) {
		this.jfsServiceUrl = jfsServiceUrl;
		this.consumer = consumer;
	}

	private static class IteratorToken implements IIteratorToken {
		final IDataMigrationTransformer transformer;
		final String storageAreaName;
		final String owningContext;
		final OAuthAccessToken accessToken;

		IteratorToken(IDataMigrationTransformer transformer, String storageAreaName, String owningContext,
				OAuthAccessToken accessToken) {
			this.transformer = transformer;
			this.storageAreaName = storageAreaName;
			this.owningContext = owningContext;
			this.accessToken = accessToken;
		}

		public String getStorageAreaName() {
			return storageAreaName;
		}
	}

	/** One revision read from the server, kept until the resource's revisions are ordered. */
	private static class Revision {
		final String id;
		final HttpResponse response;
		final Date modified;

		Revision(String id, HttpResponse response) {
			this.id = id;
			this.response = response;
			Header lastModified = response.getFirstHeader("Last-Modified"); //$NON-NLS-1$
			Date date = null;
			try {
				date = lastModified == null ? null : DateUtils.parseDate(lastModified.getValue());
			} catch (DateParseException e) {
				// ordered as if it were the oldest
			}
			this.modified = date == null ? new Date(0) : date;
		}
	}

	public IIteratorToken startMigration(IDataMigrationTransformer transformer, String storageAreaName,
			String owningContext, OAuthAccessToken accessToken) throws DataMigrationException {
		if (transformer == null || storageAreaName == null) {
			throw new DataMigrationException("A transformer and a storage area are needed"); //$NON-NLS-1$
		}
		return new IteratorToken(transformer, storageAreaName, owningContext, accessToken);
	}

	public void runMigration(IDataMigrationTransformer transformer, String storageAreaName, String owningContext,
			OAuthAccessToken accessToken) throws DataMigrationException {
		runMigration(startMigration(transformer, storageAreaName, owningContext, accessToken));
	}

	public void runMigration(IIteratorToken token) throws DataMigrationException {
		IteratorToken t = (IteratorToken) token;
		List<String> resources = listStorageArea(t.storageAreaName, t.accessToken);
		int position = 0;
		for (String resourceUrl : resources) {
			position++;
			List<Revision> revisions;
			try {
				revisions = readRevisions(resourceUrl, t.accessToken);
			} catch (DataMigrationException e) {
				handle(t, e);
				continue;
			}
			if (revisions.isEmpty()) {
				continue;
			}
			Revision first = revisions.get(0);
			Revision current = revisions.get(revisions.size() - 1);
			if (t.owningContext != null && !t.owningContext.equals(header(current.response, "X-Jazz-Owning-Context"))) { //$NON-NLS-1$
				continue;
			}
			for (Revision revision : revisions) {
				HttpResponse response = revision.response;
				String creator = header(first.response, "X-Jazz-Creator"); //$NON-NLS-1$
				String created = header(first.response, "X-Jazz-Created"); //$NON-NLS-1$
				IDataMigrationTransformer.RevisionInfo info = new IDataMigrationTransformer.RevisionInfo(t.storageAreaName, resourceUrl, revisionUrl(resourceUrl, revision.id),
						revision.id, header(response, "Content-Type"), //$NON-NLS-1$
						creator != null ? creator : header(first.response, "X-Last-Modified-User"), //$NON-NLS-1$
						created != null ? created : header(first.response, "Last-Modified"), //$NON-NLS-1$
						header(response, "X-Last-Modified-User"), header(response, "Last-Modified"), //$NON-NLS-1$ //$NON-NLS-2$
						header(response, "X-Jazz-Owning-Context"), //$NON-NLS-1$
						Boolean.parseBoolean(header(response, "X-Jazz-Archived")), //$NON-NLS-1$
						revision == current, resources.size(), position);
				try {
					t.transformer.process(response, info);
				} catch (DataMigrationException e) {
					handle(t, e);
				} catch (Exception e) {
					handle(t, new DataMigrationException("Failed to transform " + info.revisionUrl, e)); //$NON-NLS-1$
				}
			}
		}
	}

	private void handle(IteratorToken token, DataMigrationException e) throws DataMigrationException {
		if (token.transformer instanceof IDataMigrationTransformer2
				&& ((IDataMigrationTransformer2) token.transformer).processError(e) == IDataMigrationTransformer2.ErrorResponse.IGNORE) {
			return;
		}
		throw e;
	}

	public HttpResponse createResource(String url, HeaderGroup headers, HttpEntity entity, OAuthAccessToken accessToken)
			throws DataMigrationException {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return send(post, headers, accessToken);
	}

	public HttpResponse updateResource(String url, HeaderGroup headers, HttpEntity entity, OAuthAccessToken accessToken)
			throws DataMigrationException {
		HttpPut put = new HttpPut(url);
		put.setEntity(entity);
		return send(put, headers, accessToken);
	}

	public HttpResponse deleteResource(String url, HeaderGroup headers, OAuthAccessToken accessToken)
			throws DataMigrationException {
		return send(new HttpDelete(url), headers, accessToken);
	}

	// ---------------------------------------------------------------- reading the storage server

	/** The resource URLs of the storage area, from its feed and the feed's next pages. */
	List<String> listStorageArea(String storageAreaName, OAuthAccessToken accessToken) throws DataMigrationException {
		List<String> resources = new ArrayList<String>();
		String page = storageUrl() + "/" + storageAreaName; //$NON-NLS-1$
		while (page != null) {
			Document feed = readXml(get(page, "application/atom+xml", accessToken), page); //$NON-NLS-1$
			String next = null;
			Element root = feed.getDocumentElement();
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				if (!(children.item(i) instanceof Element)) {
					continue;
				}
				Element child = (Element) children.item(i);
				if ("link".equals(child.getLocalName()) && "next".equals(child.getAttribute("rel"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					next = resolve(page, child.getAttribute("href")); //$NON-NLS-1$
				} else if ("entry".equals(child.getLocalName())) { //$NON-NLS-1$
					String resource = entryResource(child);
					if (resource != null) {
						resources.add(resolve(page, resource));
					}
				}
			}
			page = next;
		}
		return resources;
	}

	/** The entry's self (or alternate) link, else its id. */
	private static String entryResource(Element entry) {
		String alternate = null;
		NodeList links = entry.getElementsByTagNameNS(ATOM_NS, "link"); //$NON-NLS-1$
		for (int i = 0; i < links.getLength(); i++) {
			Element link = (Element) links.item(i);
			String rel = link.getAttribute("rel"); //$NON-NLS-1$
			if ("self".equals(rel)) { //$NON-NLS-1$
				return link.getAttribute("href"); //$NON-NLS-1$
			}
			if (rel.length() == 0 || "alternate".equals(rel)) { //$NON-NLS-1$
				alternate = link.getAttribute("href"); //$NON-NLS-1$
			}
		}
		if (alternate != null) {
			return alternate;
		}
		NodeList ids = entry.getElementsByTagNameNS(ATOM_NS, "id"); //$NON-NLS-1$
		return ids.getLength() == 0 ? null : ids.item(0).getTextContent().trim();
	}

	/**
	 * The revisions of the resource, oldest first. A resource without history has one revision:
	 * its current state.
	 */
	private List<Revision> readRevisions(String resourceUrl, OAuthAccessToken accessToken) throws DataMigrationException {
		Set<String> ids = new LinkedHashSet<String>();
		String history;
		try {
			history = historyUrl() + "?url=" + URLEncoder.encode(resourceUrl, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (java.io.UnsupportedEncodingException e) {
			throw new DataMigrationException(e.getMessage(), e);
		}
		HttpResponse historyResponse = get(history, "application/atom+xml", accessToken); //$NON-NLS-1$
		if (historyResponse.getStatusLine().getStatusCode() == 200) {
			Matcher m = REVISION.matcher(text(historyResponse));
			while (m.find()) {
				ids.add(m.group(1));
			}
		}
		List<Revision> revisions = new ArrayList<Revision>();
		if (ids.isEmpty()) {
			HttpResponse response = get(resourceUrl, null, accessToken);
			if (response.getStatusLine().getStatusCode() == 404 || response.getStatusLine().getStatusCode() == 410) {
				return revisions;
			}
			check(response, resourceUrl);
			String etag = header(response, "ETag"); //$NON-NLS-1$
			revisions.add(new Revision(etag == null ? null : etag.replace("\"", ""), response)); //$NON-NLS-1$ //$NON-NLS-2$
			return revisions;
		}
		for (String id : ids) {
			String url = revisionUrl(resourceUrl, id);
			HttpResponse response = get(url, null, accessToken);
			check(response, url);
			revisions.add(new Revision(id, response));
		}
		// oldest first; revisions with the same date keep the history's order
		java.util.Collections.sort(revisions, new java.util.Comparator<Revision>() {
			public int compare(Revision r1, Revision r2) {
				return r1.modified.compareTo(r2.modified);
			}
		});
		return revisions;
	}

	private static String revisionUrl(String resourceUrl, String revisionId) {
		if (revisionId == null) {
			return resourceUrl;
		}
		return resourceUrl + (resourceUrl.indexOf('?') < 0 ? "?" : "&") + "revision=" + revisionId; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private synchronized String storageUrl() throws DataMigrationException {
		if (storageUrl == null) {
			readRootServices();
		}
		return storageUrl;
	}

	private synchronized String historyUrl() throws DataMigrationException {
		if (historyUrl == null) {
			readRootServices();
		}
		return historyUrl;
	}

	/**
	 * Reads jfs:storage and jfs:history from the root services document beside the service URL
	 * (".../jts/discovery" gives ".../jts/rootservices").
	 */
	private void readRootServices() throws DataMigrationException {
		String base = jfsServiceUrl.endsWith("/") ? jfsServiceUrl.substring(0, jfsServiceUrl.length() - 1) : jfsServiceUrl; //$NON-NLS-1$
		String rootServices = base.substring(0, base.lastIndexOf('/')) + "/rootservices"; //$NON-NLS-1$
		Document doc = readXml(get(rootServices, "application/rdf+xml", null), rootServices); //$NON-NLS-1$
		storageUrl = rootService(doc, "storage"); //$NON-NLS-1$
		historyUrl = rootService(doc, "history"); //$NON-NLS-1$
		if (storageUrl == null || historyUrl == null) {
			throw new DataMigrationException("The root services document " + rootServices //$NON-NLS-1$
					+ " names no storage or history service"); //$NON-NLS-1$
		}
	}

	private static String rootService(Document doc, String localName) {
		NodeList nodes = doc.getElementsByTagNameNS("*", localName); //$NON-NLS-1$
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String resource = e.getAttributeNS(RDF_NS, "resource"); //$NON-NLS-1$
			if (resource.length() > 0) {
				return resource.endsWith("/") ? resource.substring(0, resource.length() - 1) : resource; //$NON-NLS-1$
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- HTTP

	private HttpResponse get(String url, String accept, OAuthAccessToken accessToken) throws DataMigrationException {
		HttpGet get = new HttpGet(url);
		if (accept != null) {
			get.setHeader("Accept", accept); //$NON-NLS-1$
		}
		return send(get, new HeaderGroup(), accessToken);
	}

	private HttpResponse send(HttpRequestBase request, HeaderGroup headers, OAuthAccessToken accessToken)
			throws DataMigrationException {
		try {
			for (Header header : headers.getAllHeaders()) {
				request.addHeader(header);
			}
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
				if (entity != null && !entity.isRepeatable()) {
					((HttpEntityEnclosingRequest) request).setEntity(new BufferedHttpEntity(entity));
				}
			}
			if (consumer != null) {
				OAuthHelper.addAuthorizationHeader(request, consumer, accessToken);
			}
			HttpResponse response = client().execute(request);
			if (response.getEntity() != null) {
				HttpEntity buffered = new BufferedHttpEntity(response.getEntity());
				EntityUtils.consume(response.getEntity());
				response.setEntity(buffered);
			}
			return response;
		} catch (Exception e) {
			throw new DataMigrationException("Request to " + request.getURI() + " failed: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static synchronized JazzHttpClient client() {
		if (client == null) {
			client = new JazzHttpClient();
		}
		return client;
	}

	private static void check(HttpResponse response, String url) throws DataMigrationException {
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			throw new DataMigrationException("GET " + url + " answered " + response.getStatusLine()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static Document readXml(HttpResponse response, String url) throws DataMigrationException {
		check(response, url);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity())));
		} catch (Exception e) {
			throw new DataMigrationException("Unreadable answer from " + url + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private static String text(HttpResponse response) throws DataMigrationException {
		try {
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			throw new DataMigrationException(e.getMessage(), e);
		}
	}

	private static String header(HttpResponse response, String name) {
		Header header = response.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}

	private static String resolve(String base, String href) {
		return URI.create(base).resolve(href).toString();
	}
}
