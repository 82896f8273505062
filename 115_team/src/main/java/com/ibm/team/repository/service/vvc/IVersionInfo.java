package com.ibm.team.repository.service.vvc;

/**
 * A version of a concept: the version's id and where its content is stored.
 */
public interface IVersionInfo {

    /**
     * Implementations define their own equality, so a VersionInfo and a VersionAndStorage never
     * equal each other.
     */
    String getVersion();

    String getStorage();
}
