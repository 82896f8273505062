package com.ibm.team.repository.service.vvc;

import java.util.Map;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The application side of the local configuration management: registered with
 * {@link ILocalConfigurationManagementService#registerParticipant(LocalConfigurationManagementParticipant)},
 * it tells the versions (and their storage) the application's raw concept/version URIs stand for.
 */
public abstract class LocalConfigurationManagementParticipant {

    /**
     * The versions for the given concept URIs, from the raw (concept URI to version URI) mappings
     * a delivery or update into the configuration carries.
     */
    public abstract Map<String, IVersionInfo> getConceptAndVersionURIs(String configurationId, Map<String, String> conceptAndVersionURIs)
            throws TeamRepositoryException;
}
