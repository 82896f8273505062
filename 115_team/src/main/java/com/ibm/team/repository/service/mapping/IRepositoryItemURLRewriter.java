package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Rewrites the URLs an item of one type holds in places the repository does not know of (for
 * instance embedded in text): to their stored (JPI) form when the item is saved, back to URLs when
 * it is fetched. Rewriters are contributed per item type (see RepositoryItemURLRewriterRegistry).
 */
public interface IRepositoryItemURLRewriter<T extends IItem> {

	/**
	 * The item holds stored (JPI) forms and leaves holding URLs of the current server.
	 */
	void rewriteItemOnFetch(IJPIMappingService mappingService, T item) throws TeamRepositoryException;

	/**
	 * The opposite of rewriteItemOnFetch: the item holds URLs and leaves holding their stored
	 * forms.
	 */
	void rewriteItemOnSave(IJPIMappingService mappingService, T item) throws TeamRepositoryException;
}
