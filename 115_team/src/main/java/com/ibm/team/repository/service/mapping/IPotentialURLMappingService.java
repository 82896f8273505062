package com.ibm.team.repository.service.mapping;

import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;
import java.util.Set;

/**
 * Finds URLs stored in the repository that could be added as public URL alias entries of a server rename.
 */
public interface IPotentialURLMappingService {

	/**
	 * @param ignoreUrls
	 *            URLs already known (left out of the result)
	 * @param urlDescription
	 *            the description the returned entries get
	 * @return the potential URLs
	 */
	List<URLInfo> getAllPotentialMappingURLs(Set<String> ignoreUrls, String urlDescription) throws TeamRepositoryException;
}
