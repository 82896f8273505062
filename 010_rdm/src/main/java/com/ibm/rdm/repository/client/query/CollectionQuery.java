package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads one of the repository's collection feeds (e.g. "users") as entries: the title of each
 * feed entry is its name, its edit link its URL.
 */
public class CollectionQuery extends Query {

	/**
	 * @param collection the name of the collection below the repository's service root
	 */
	public CollectionQuery(Repository repository, String collection) {
		super();
		String root = repository.getJFSRepository().getJfsRepository().getUrlString();
		try {
			// A slash is added only when the root lacks one, so ".../rm" and ".../rm/" both give
			// ".../rm/users".
			setQueryBaseUrl(new URL(root.endsWith("/") ? root + collection : root + '/' + collection)); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			// A malformed URL is logged and the base URL is left unset; no exception reaches the
			// caller.
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
	}
}
