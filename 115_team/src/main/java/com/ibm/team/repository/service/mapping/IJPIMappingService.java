/*
 * Converts between URLs and their stored JPI form. It also reports whether any mappings exist,
 * along with the mapping set's ETag and last-modified values.
 */
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.TeamRepositoryException;
public interface IJPIMappingService {

    String jpiToUrl(String jpi) throws TeamRepositoryException;

    /**
     * @return the stored (server-independent) form of the URL
     */
    String urlToJpi(String url) throws TeamRepositoryException;

    boolean hasMappings() throws TeamRepositoryException;

    String getMappingsEtag() throws TeamRepositoryException;

    String getMappingsLastModified() throws TeamRepositoryException;
}
