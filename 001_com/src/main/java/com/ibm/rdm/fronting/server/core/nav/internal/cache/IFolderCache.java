package com.ibm.rdm.fronting.server.core.nav.internal.cache;

import com.ibm.rdm.fronting.server.core.nav.folder.FolderParams;
import com.ibm.rdm.fronting.server.core.nav.internal.cache.v1.FolderTreeCacheValue;

@SuppressWarnings("restriction")
public interface IFolderCache <T> extends IFolderTreeChangeListener {
	
	/**
	 * Get directly from the cache
	 * @param params
	 * @return the cached folder tree
	 */
	public FolderTreeCacheValue get(FolderParams params);
	
	/**
	 * The snapshot holds values of type T, so each implementation chooses what a snapshot entry
	 * carries.
	 */
	public CacheSnapshot<T> getSnapshot();

	/**
	 * Invalidate the entire cache
	 */
	public void clear();

	/**
	 * Invalidate all entries corresponding to a particular configuration
	 * @param configurationUrl
	 */
	public void clear(String configurationUrl);

	/**
	 * Prepopulate the cache for a configuration, copying the cached entries of the parent configuration.
	 * @param configurationUri
	 * @param parentURI
	 */
	public void prePopulateFromParentConfiguration(String configurationUri, String parentURI);
}
