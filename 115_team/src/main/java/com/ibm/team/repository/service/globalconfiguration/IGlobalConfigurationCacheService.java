/*
 * Declares a contract for cached global configurations, each held as an IContributionTree and
 * looked up by a URI string. Callers add, update or delete a tree and read back the tree, its etag
 * and its mutability flag. They can also list the cached global configuration URIs and resolve
 * local configuration URIs for a set of component URIs, with a flag to include children. Lookups
 * by URI declare ItemNotFoundException and IllegalArgumentException besides
 * TeamRepositoryException.
 */
package com.ibm.team.repository.service.globalconfiguration;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.globalconfiguration.model.IContributionTree;

import java.util.List;
import java.util.Set;

public interface IGlobalConfigurationCacheService {

    public List<String> getLocalConfigurations(String globalConfigurationUri, Set<String> componentUris,
            boolean includeChildren)
            throws TeamRepositoryException, IllegalArgumentException, ItemNotFoundException;

    public List<String> getGlobalConfigurations() throws TeamRepositoryException;

    /**
     * Caches the given global configuration
     */
    public void addGlobalConfigurations(IContributionTree globalConfiguration)
            throws TeamRepositoryException, IllegalArgumentException;

    /**
     * Declares ItemNotFoundException in place of the IllegalArgumentException that
     * addGlobalConfigurations declares.
     */
    public void updateCachedGlobalConfiguration(IContributionTree globalConfiguration)
            throws TeamRepositoryException, ItemNotFoundException;

    public String getGlobalConfigurationEtag(String globalConfigurationUri) throws TeamRepositoryException;

    public IContributionTree getContributionTree(String globalConfigurationUri)
            throws TeamRepositoryException, IllegalArgumentException, ItemNotFoundException;

    public void deleteGlobalConfiguration(String uri)
            throws TeamRepositoryException, IllegalArgumentException, ItemNotFoundException;

    public boolean isMutable(String globalConfigurationUri)
            throws TeamRepositoryException, IllegalArgumentException, ItemNotFoundException;

}
