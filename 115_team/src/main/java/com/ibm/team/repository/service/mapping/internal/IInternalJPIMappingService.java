package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.IPersistentUriPairOperations;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.JPIMapping;

import java.util.List;

/**
 * The server-internal side of the JPI mapping service: storing the mappings that URL renames
 * (mapping events) bring, and keeping the queryable URL mappings up to date.
 */
public interface IInternalJPIMappingService {

    /**
     * Every stored mapping. getMappingForUrl looks up a single one.
     */
    List<JPIMapping> getAllMappings() throws TeamRepositoryException;

    /**
     * @return the stored mapping whose URL is the one given, or null
     */
    JPIMapping getMappingForUrl(String url) throws TeamRepositoryException;

    /**
     * Applies the renames of a mapping event and stores the changed mappings.
     * 
     * @return the changes made to the mapping table and the URL mappings the renames imply
     */
    IPersistentUriPairOperations addMappings2(List<URIPair> mappings, UUID mappingEventId) throws TeamRepositoryException;

    /**
     * @return whether a stored mapping changed
     */
    boolean addMapping(String oldUrl, String newUrl, UUID mappingEventId) throws TeamRepositoryException;

    /**
     * @return whether a stored mapping changed
     */
    boolean addMappings(List<URIPair> mappings, UUID mappingEventId) throws TeamRepositoryException;

    /**
     * Clears the stored mappings. The queryable URL mappings have their own methods below.
     */
    void clearMappings() throws TeamRepositoryException;

    /**
     * @throws TeamRepositoryException when the stored mappings differ from the ones in memory
     */
    void assertStorageMatchesExpectedMappings() throws TeamRepositoryException;

    void removeAllQueryableMappings() throws TeamRepositoryException;

    void loadInitialQueryableURLMappings() throws TeamRepositoryException;

    void updateQueryableURLMappings(UUID mappingEventItemId) throws TeamRepositoryException;

    /**
     * @return the mapping event of the most recently changed mapping, or null
     */
    UUID getLastProcessedMappingEventId() throws TeamRepositoryException;
}
