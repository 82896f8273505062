package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.Collection;
import java.util.List;

/**
 * An implementation of IURLMappingMediator allows for callback hook to occur during DB service init
 * where we can provide mappings to the DB layer that lets virtual scm-url search work on internal
 * scm urls
 */
public interface IURLMappingMediator {

  public void loadInitialQueryableURLMappingsForComponents(List<String> componentAliases)
      throws TeamRepositoryException;

  /**
   * Adds mappings for the given components from the supplied urlInfo strings.
   */
  public void addQueryableURLMappingsForComponents(List<String> componentAliases, String[] urlInfo)
      throws TeamRepositoryException;

  public void addQueryableURLIdentityMappingsForComponents(List<String> componentAliases)
      throws TeamRepositoryException;

  /**
   * Removes only the identity mappings; removeAllQueryableMappings removes every mapping.
   */
  public void removeAllQueryableURLIdentityMappings() throws TeamRepositoryException;

  public void removeAllQueryableMappings() throws TeamRepositoryException;

  public void updateQueryableURLMappings(UUID itemId) throws TeamRepositoryException;

  public void updateURLsWithHashes(List<String> urls) throws TeamRepositoryException;

  public void indexItemURLColumnsWithHashes(List<String> itemIds) throws TeamRepositoryException;

  /**
   * Called after mapping changes so that later lookups read fresh data.
   */
  void invalidateCache() throws TeamRepositoryException;

  /**
   * Collects the URLs that may need remapping from the old server URIs to the new one.
   */
  List<URLInfo> getAllPotentialMappingURLs(Collection<String> componentAliases,
      Collection<String> oldServerURIs, String newServerURI) throws TeamRepositoryException;
}
