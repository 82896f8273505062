package com.ibm.rdm.repository.client;

import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads resources of the known repositories. INSTANCE goes to the server unless asked to use the
 * cache; CACHEINTERNAL_INSTANCE answers from the cache of the caching client when it can.
 */
public class RepositoryClient {

	/**
	 * INSTANCE reads past the cache and updates and heads with the plain client.
	 * CACHEINTERNAL_INSTANCE reads from the cache and sends update, head and default reads through
	 * the caching client.
	 */
	public static final RepositoryClient INSTANCE = new RepositoryClient(false);
	public static final RepositoryClient CACHEINTERNAL_INSTANCE = new RepositoryClient(true);

	/**
	 * Decides the default of read(URL, Token[]) and which client update and head use.
	 * postToCollection, create, authenticate and reindex always use the plain client.
	 */
	private final boolean cacheByDefault;

	/**
	 * Takes the body of a resource as it is read; the stream is the response's own, so a reader
	 * that consumes it needs no copy of the whole body.
	 */
	public abstract static class RepositoryClientReader {
		public abstract void read(InputStream inputStream) throws IOException;
	}

	private RepositoryClient(boolean cacheByDefault) {
		this.cacheByDefault = cacheByDefault;
	}

	public InputStream read(URL url, Token[] token) throws IOException {
		return read(url, token, !cacheByDefault);
	}

	/**
	 * Reads the resource and puts the token of its state into token[0].
	 * 
	 * @param ignoreCache true to ask the server even if a cached copy is current
	 * @throws IOException when no known repository holds the URL or the server does not answer
	 *             200
	 */
	public InputStream read(URL url, Token[] token, boolean ignoreCache) throws IOException {
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
		if (repository == null) {
			throw new IOException("No repository for " + url); //$NON-NLS-1$
		}
		IRequirementsRepository jfsRepository = repository.getJFSRepository();
		RestResponse response = ignoreCache
				? RRCRestClient.INSTANCE.performGet(jfsRepository, url.toString(), null)
				: CachingRRCRestClient.INSTANCE.performGet(jfsRepository, url.toString(), null);
		// Only 200 counts. A 204 or a redirect status throws too.
		if (response.getResponseCode() != 200) {
			throw new IOException("Response code != OK " + response.getResponseCode()); //$NON-NLS-1$
		}
		// token is an out-parameter; null or an empty array skips it.
		if (token != null && token.length > 0) {
			token[0] = Token.createForResponse(response, url);
		}
		// The body is read wholly into memory and the response stream closed, so the caller's
		// stream holds no connection. A null body gives an empty stream.
		return copy(response.getStream());
	}

	/**
	 * Reads the resource, puts the token of its state into token[0] and hands the body to the
	 * reader.
	 * 
	 * @param ignoreCache true to ask the server even if a cached copy is current
	 * @throws IOException when no known repository holds the URL, the server does not answer 200
	 *             or the reader fails
	 */
	public void read(URL url, Token[] token, boolean ignoreCache, RepositoryClientReader reader) throws IOException {
		Repository repository = getRepository(url);
		IRequirementsRepository jfsRepository = repository.getJFSRepository();
		RestResponse response = ignoreCache
				? RRCRestClient.INSTANCE.performGet(jfsRepository, url.toString(), null)
				: CachingRRCRestClient.INSTANCE.performGet(jfsRepository, url.toString(), null);
		if (response.getResponseCode() != 200) {
			throw new IOException("Response code != OK " + response.getResponseCode()); //$NON-NLS-1$
		}
		if (token != null && token.length > 0) {
			token[0] = Token.createForResponse(response, url);
		}
		// Unlike the other read, the body goes to the reader straight from the response. It is
		// closed afterwards whether the reader returns or throws, so the reader must not keep the
		// stream.
		InputStream stream = response.getStream();
		try {
			// A null body becomes an empty stream, so the reader never gets null.
			reader.read(stream != null ? stream : new ByteArrayInputStream(new byte[0]));
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * Writes new content to the resource.
	 * 
	 * @param token the state the content was read in; when given, the server refuses the write
	 *            if the resource changed since (If-Match on its ETag)
	 * @return the token of the resource's new state
	 * @throws IOException when no known repository holds the URL or the server refuses the write
	 */
	public Token update(URL url, String contentType, InputStream contents, Token token) throws IOException {
		// -1 marks the length as unknown. overwrite false lets the token guard the write.
		return update(url, contentType, contents, -1, token, false);
	}

	/**
	 * Writes new content to the resource.
	 * 
	 * @param contentLength the length of the content, or -1 when it is not known
	 * @param token the state the content was read in; the server refuses the write if the resource
	 *            changed since, unless overwrite is set
	 * @param overwrite true to write whatever state the resource is in
	 * @return the token of the resource's new state
	 * @throws IOException when no known repository holds the URL or the server refuses the write
	 */
	public Token update(URL url, String contentType, InputStream contents, long contentLength, Token token, boolean overwrite)
			throws IOException {
		Repository repository = getRepository(url);
		Map<String, String> headers = new HashMap<String, String>();
		// Without a token or an ETag no If-Match is sent, and the write goes through whatever the
		// resource's state, as with overwrite.
		if (!overwrite && token != null && token.getETag() != null) {
			headers.put("If-Match", token.getETag()); //$NON-NLS-1$
		}
		IRequirementsRepository jfsRepository = repository.getJFSRepository();
		// The client follows cacheByDefault, not the caller.
		RestResponse response = cacheByDefault
				? CachingRRCRestClient.INSTANCE.performPut(jfsRepository, url.toString(), contents, contentType, headers)
				: RRCRestClient.INSTANCE.performPut(jfsRepository, url.toString(), contents, contentType, headers);
		int code = response.getResponseCode();
		// A write refused for a changed ETag (412) also ends here as a plain IOException.
		if (code != 200 && code != 201 && code != 204) {
			throw new IOException("Response code != OK " + code); //$NON-NLS-1$
		}
		// The token records the content type that was written.
		return Token.createForResponse(response, url, contentType);
	}

	/**
	 * Deletes the resource.
	 * 
	 * @param ignoreCache true to send the request past the caching client, leaving any cached copy
	 *            as it is
	 * @return the HTTP response code
	 * @throws IOException when no known repository holds the URL or the server does not answer
	 */
	public int delete(URL url, boolean ignoreCache) throws IOException {
		Repository repository = getRepository(url);
		IRequirementsRepository jfsRepository = repository.getJFSRepository();
		RestResponse response = ignoreCache
				? RRCRestClient.INSTANCE.performDelete(jfsRepository, url.toString(), new HashMap<String, String>())
				: CachingRRCRestClient.INSTANCE.performDelete(jfsRepository, url.toString(), new HashMap<String, String>());
		// No status check: error codes are returned too, and only a failed request throws.
		return response.getResponseCode();
	}

	/**
	 * Adds a new member to a collection of the repository.
	 * 
	 * @param encodedProjectName the project that owns the new member, or null
	 * @param slug the name the server is asked to base the new member's URL on, or null
	 * @param token when given, receives the token of the new member's state in token[0]
	 * @return the URL of the new member (the Location the server answers), or null when the server
	 *         gives none
	 * @throws IOException when no known repository holds the collection or the server refuses the
	 *             new member
	 */
	public URL postToCollection(URL collectionUrl, String contentType, InputStream contents, String encodedProjectName,
			String slug, Token[] token) throws IOException {
		Repository repository = getRepository(collectionUrl);
		Map<String, String> headers = new HashMap<String, String>();
		if (encodedProjectName != null) {
			// Looked up by the encoded name. No owning-context header is sent when the project is
			// unknown or has no client API project.
			Project project = repository.getProject(encodedProjectName);
			com.ibm.rdm.client.api.Project jfsProject = project == null ? null : project.getJFSProject();
			if (jfsProject != null) {
				headers.put("net.galbenia.jfs.owning-context", jfsProject.getUrl()); //$NON-NLS-1$
			}
		}
		if (slug != null) {
			headers.put("Slug", slug); //$NON-NLS-1$
		}
		IRequirementsRepository jfsRepository = repository.getJFSRepository();
		// Always the plain client, whatever cacheByDefault is.
		RestResponse response = RRCRestClient.INSTANCE.performPost(jfsRepository, collectionUrl.toString(), contents, contentType, headers);
		int code = response.getResponseCode();
		if (code != 200 && code != 201) {
			throw new IOException("Response code != Created " + code); //$NON-NLS-1$
		}
		String location = null;
		// Header names compare ignoring case. If several Location headers come, the last one wins.
		for (Map.Entry<String, String> header : response.getResponseHeaders().entrySet()) {
			if ("Location".equalsIgnoreCase(header.getKey())) { //$NON-NLS-1$
				location = header.getValue();
			}
		}
		// Resolved against the collection URL: a collection ".../resources/" with Location "res1"
		// gives ".../resources/res1". An absolute Location is used as it is.
		URL newUrl = location == null ? null : new URL(collectionUrl, location);
		// No token is made when there is no Location.
		if (token != null && token.length > 0 && newUrl != null) {
			token[0] = Token.createForResponse(response, newUrl, contentType);
		}
		return newUrl;
	}

	/**
	 * Creates a resource at the URL. The server is asked to refuse the write when a resource is
	 * there already (If-None-Match: *).
	 * 
	 * @return the token of the new resource's state
	 * @throws IOException when no known repository holds the URL or the server refuses the write
	 */
	public Token create(URL url, String contentType, InputStream contents) throws IOException {
		Repository repository = getRepository(url);
		Map<String, String> headers = new HashMap<String, String>();
		// A resource already at the URL makes the server refuse the PUT, which ends as an
		// IOException below.
		headers.put("If-None-Match", "*"); //$NON-NLS-1$ //$NON-NLS-2$
		RestResponse response = RRCRestClient.INSTANCE.performPut(repository.getJFSRepository(), url.toString(), contents,
				contentType, headers);
		int code = response.getResponseCode();
		if (code != 200 && code != 201 && code != 204) {
			throw new IOException("Response code != Created " + code); //$NON-NLS-1$
		}
		return Token.createForResponse(response, url, contentType);
	}

	/**
	 * Signs in to the repository with its user and password.
	 * 
	 * @return true when the repository answers the signed-in request with 200
	 */
	public boolean authenticate(Repository repository) throws IOException {
		RestResponse response = RRCRestClient.INSTANCE.performGet(repository.getJFSRepository(),
				repository.getUrl().toString(), null);
		// Any other code gives false; a failed request throws.
		return response.getResponseCode() == 200;
	}

	/**
	 * Asks the repository to rebuild its indexes (POST to its indexing rules URL with the query
	 * "reindex").
	 * 
	 * @return true when the server accepts the request
	 */
	public boolean reindex(Repository repository) {
		try {
			// The query is appended to the URL as text: ".../indexingRules" becomes
			// ".../indexingRules?reindex".
			String reindexUrl = repository.getIndexingRulesUrl().toString() + "?reindex"; //$NON-NLS-1$
			RestResponse response = RRCRestClient.INSTANCE.performPost(repository.getJFSRepository(), reindexUrl,
					new ByteArrayInputStream(new byte[0]), "application/xml", new HashMap<String, String>()); //$NON-NLS-1$
			int code = response.getResponseCode();
			// Any of these four codes counts as accepted. Other codes and failed requests give
			// false rather than throwing.
			return code == 200 || code == 201 || code == 202 || code == 204;
		} catch (IOException e) {
			return false;
		}
	}

	private static Repository getRepository(URL url) throws IOException {
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
		if (repository == null) {
			throw new IOException("No repository for " + url); //$NON-NLS-1$
		}
		return repository;
	}

	/**
	 * The token of the resource's current state, from a HEAD request.
	 * 
	 * @throws IOException when no known repository holds the URL or the server does not answer
	 *             200
	 */
	public Token head(URL url) throws IOException {
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
		if (repository == null) {
			throw new IOException("No repository for " + url); //$NON-NLS-1$
		}
		// The client follows cacheByDefault, as in update.
		RestResponse response = cacheByDefault
				? CachingRRCRestClient.INSTANCE.performHead(repository.getJFSRepository(), url.toString())
				: RRCRestClient.INSTANCE.performHead(repository.getJFSRepository(), url.toString());
		if (response.getResponseCode() != 200) {
			throw new IOException("Response code != OK " + response.getResponseCode()); //$NON-NLS-1$
		}
		// Unlike update and create, this token records no content type.
		return Token.createForResponse(response, url);
	}

	private static InputStream copy(InputStream in) throws IOException {
		if (in == null) {
			return new ByteArrayInputStream(new byte[0]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The whole body is held in memory, so its size is bounded only by the heap.
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			// Closed even when reading fails.
			in.close();
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
}
