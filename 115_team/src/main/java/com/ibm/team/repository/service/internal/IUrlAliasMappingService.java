/*
 * Maps a URL to its alias, given the URL to look up.
 */
package com.ibm.team.repository.service.internal;

public interface IUrlAliasMappingService {

    String getMappedUrlAlias(String urlToLookup);
}
