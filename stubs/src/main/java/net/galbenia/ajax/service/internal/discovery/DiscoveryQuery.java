/*
 * Stand-in for the web UI framework host (net.galbenia.ajax): queries a discovery catalog for the
 * resources of one rdf:type. The catalog answers with RDF/XML that lists those resources.
 */
package net.galbenia.ajax.service.internal.discovery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public final class DiscoveryQuery {

	private DiscoveryQuery() {
	}

	/**
	 * GETs the catalog with the type as query parameter {@code type}.
	 *
	 * @return the RDF/XML the catalog answered
	 * @throws IOException when the catalog cannot be reached or does not answer 200
	 */
	public static InputStream query(String catalogUrl, HttpClient client, HttpContext context, String type)
			throws IOException {
		String url = catalogUrl + (catalogUrl.indexOf('?') < 0 ? '?' : '&') + "type=" + URLEncoder.encode(type, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
		HttpResponse response = client.execute(get, context);
		byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			throw new IOException("GET " + url + " answered " + status); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new ByteArrayInputStream(body);
	}
}
