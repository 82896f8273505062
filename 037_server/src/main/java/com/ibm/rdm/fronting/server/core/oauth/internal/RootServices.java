/*
 * Fetches a rootservices RDF document over HTTP, parses it, and caches one instance per URI so
 * repeated lookups within ten minutes reuse the same parsed document. forFriend and both
 * localServices overloads all end in forURI, which checks, evaluates and replaces cache entries
 * under one lock. The public getters run static XPath extractors against the document to read the
 * OAuth endpoint URIs and the current-user service URI. Past its expiry an instance refuses to
 * hand out its document, so callers must ask forURI again rather than keep instances.
 */
package com.ibm.rdm.fronting.server.core.oauth.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.http.client.impl.HttpClientService;
import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.HostUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;

public class RootServices {
	/**
	 * Milliseconds: 10 * 60 * 1000 = 600000.
	 */
	static final int TEN_MINUTES = 10 * 60 * 1000;
	/**
	 * Weak keys let an entry disappear once its URI is no longer referenced elsewhere; in this
	 * class the map is only read or written inside forURI's synchronized block.
	 */
	static final Map<URI, RootServices> CACHE = new WeakHashMap<URI, RootServices>();
	static XmlNamespaceContext NAMESPACES;
	static XmlExtractor<URI> CURRENT_USER;
	static XmlExtractor<URI> OAUTH_ACCESSS_TOKEN_URL;
	static XmlExtractor<URI> OAUTH_REQUEST_TOKEN_URL;
	static XmlExtractor<URI> OAUTH_USER_AUTHORIZATION_URL;
	/**
	 * Volatile so that a URI set by setLocalRootServicesURI is seen by localServices on other
	 * threads.
	 */
	static volatile URI localServicesURI;
	private Document document;  // DONT return this object to callers without validating that its still good
	/**
	 * Field initializers run before the constructor body, so the ten-minute window starts just
	 * before the fetch.
	 */
	private long expires = System.currentTimeMillis() + TEN_MINUTES;
	
	static {
		try {
			localServicesURI = new URI("./rootservices");
		} catch (URISyntaxException e) {
			// can't happen
		}
		
		NAMESPACES = new XmlNamespaceContext(
				"rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#", 
				"jfs", "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/");
		// Each path reads the rdf:resource attribute of a jfs child under the root
		// rdf:Description, resolved against the document's base URI by uriExtractor.
		OAUTH_USER_AUTHORIZATION_URL = XmlExtractor.uriExtractor("/rdf:Description/jfs:oauthUserAuthorizationUrl/@rdf:resource", NAMESPACES);
		OAUTH_REQUEST_TOKEN_URL = XmlExtractor.uriExtractor("/rdf:Description/jfs:oauthRequestTokenUrl/@rdf:resource", NAMESPACES);
		OAUTH_ACCESSS_TOKEN_URL = XmlExtractor.uriExtractor("/rdf:Description/jfs:oauthAccessTokenUrl/@rdf:resource", NAMESPACES);
		CURRENT_USER = XmlExtractor.uriExtractor("/rdf:Description/jfs:currentUser/@rdf:resource", NAMESPACES);
	}
	
	RootServices(URI uri) throws IOException {
		try {
			IHttpClientService httpClientService = new HttpClientService();
			HttpResponse response = httpClientService.send(HostUtil.uriToHost(uri.toString()), new HttpGet(uri));
			try {
				InputStream stream = response.getEntity().getContent();
				document = XmlSupport.parse(stream, uri.toString());
			} finally {
				// Runs in finally so the response is released even when reading or parsing fails.
				httpClientService.finalizeResponse(response);
			}
		} catch (Exception e) {
			// Any failure, whether network or parse, surfaces as an IOException naming the URI.
			throw new IOException("Unable to fetch RootServices at: " +uri.toString());
		}
	}
	
	public static RootServices forFriend(IFriend friend) throws IOException {
		URI key = friend.getRootServicesLocation();
		return forURI(key);
	}
	
	static RootServices forURI(URI key) throws IOException {
		// The fetch in the constructor also runs inside this lock, so concurrent callers wait for
		// it whatever URI they ask for.
		synchronized(CACHE) {
			RootServices result = CACHE.get(key);
			if (result != null) {
				if (!result.isStale())
					return result;
				
				// destroy the entry
				CACHE.remove(key);
			}
			// If the constructor throws, nothing is stored and any stale entry is already gone.
			CACHE.put(key, result = new RootServices(key));
			return result;
		}
	}

	/**
	 * Relative URLs are resolved against the JFS server's application context root (eg /jfs)
	 * @param contextPath : the application's context root
	 */
	public static RootServices localServices(String contextPath) throws IOException {
		URI uri = localServicesURI;
		if (!uri.isAbsolute()) {
			try {
				// The trailing slash matters: "/jfs/" resolved with "./rootservices" gives
				// "/jfs/rootservices", whereas "/jfs" would give "/rootservices".
				uri = new URI(contextPath + '/').resolve(uri);
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		}
		return forURI(uri);
	}

	/**
	 * Relative URLs are resolved against the incoming request's context root
	 */
	public static RootServices localServices(HttpRequest request) throws IOException {
		return localServices(RequestParams.getContextRootUri(request.getParams()));
	}
	
	/** Set a different URI for our local rootservices.
	 */
	public static void setLocalRootServicesURI(URI uri) {
		if(uri == null) {
			throw new IllegalArgumentException(ServerMessages.RootServices_10);
		}
		localServicesURI = uri;
	}

	Document document() {
		// Throws unchecked, so holding an instance longer than ten minutes fails at the next
		// getter call.
		if (isExpired())
			throw new RuntimeException("This RootServices object is too stale.  Clients must ask for a potentially-newer version rather than holding onto instances for extended periods of time");
		return document;
	}
	
	public URI getCurrentUserService() {
		return CURRENT_USER.extract(document());
	}


	public URI getOauthAccessTokenUrl() {
		return OAUTH_ACCESSS_TOKEN_URL.extract(document());
	}


	public URI getOauthRequestTokenUrl() {
		return OAUTH_REQUEST_TOKEN_URL.extract(document());
	}


	public URI getOauthUserAuthorizationUrl() {
		return OAUTH_USER_AUTHORIZATION_URL.extract(document());
	}
	
	boolean isExpired() {
		if (System.currentTimeMillis() > expires)
			return true;
		return false;
	}
	
	/**
	 * @return true if this object is too old to be trusted.  But beware: just because you have a non-stale copy does not mean it accurately represents a remote server.
	 */
	boolean isStale() {
		// Uses the same threshold as document(), so a cache hit is never an instance whose
		// document() would throw at that moment.
		return isExpired();
	}
}
