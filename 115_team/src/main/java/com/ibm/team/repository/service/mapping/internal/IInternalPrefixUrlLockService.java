package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Keeps the public URL the repository's URLs are prefixed with.
 */
public interface IInternalPrefixUrlLockService {

	/**
	 * Records the new public URL (a server rename changes it).
	 */
	void setPublicUrl(String publicUrl) throws TeamRepositoryException;
}
