package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.UUID;

/**
 * Keeps, during a migration, which contributor identities are replaced by which (a secondary
 * identity merged into a primary one), so that references to the secondary are rewritten.
 */
public interface IContributorIdentityMappingService {

    /**
     * Records that the secondary identity is replaced by the primary one.
     */
    void addIdentityReplacement(IContributorIdentity primaryIdentity, IContributorIdentity secondaryIdentity);

    /**
     * @return the id of the identity that replaces the secondary one, or null when it is not
     *         replaced
     */
    UUID getReplacementIdentityId(UUID secondaryIdentityId);

    /**
     * @return the handle of the contributor that replaces the secondary one, or null when it is not
     *         replaced
     */
    IContributorHandle getReplacementContributorHandle(IContributorHandle secondaryContributor);
}
