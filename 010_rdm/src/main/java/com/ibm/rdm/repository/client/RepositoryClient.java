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

/**
 * Reads resources of the known repositories. INSTANCE goes to the server unless asked to use the
 * cache; CACHEINTERNAL_INSTANCE answers from the cache of the caching client when it can.
 */
public class RepositoryClient {

	public static final RepositoryClient INSTANCE = new RepositoryClient(false);
	public static final RepositoryClient CACHEINTERNAL_INSTANCE = new RepositoryClient(true);

	private final boolean cacheByDefault;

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
		if (response.getResponseCode() != 200) {
			throw new IOException("Response code != OK " + response.getResponseCode()); //$NON-NLS-1$
		}
		if (token != null && token.length > 0) {
			token[0] = Token.createForResponse(response, url);
		}
		return copy(response.getStream());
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
		RestResponse response = cacheByDefault
				? CachingRRCRestClient.INSTANCE.performHead(repository.getJFSRepository(), url.toString())
				: RRCRestClient.INSTANCE.performHead(repository.getJFSRepository(), url.toString());
		if (response.getResponseCode() != 200) {
			throw new IOException("Response code != OK " + response.getResponseCode()); //$NON-NLS-1$
		}
		return Token.createForResponse(response, url);
	}

	private static InputStream copy(InputStream in) throws IOException {
		if (in == null) {
			return new ByteArrayInputStream(new byte[0]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
}
