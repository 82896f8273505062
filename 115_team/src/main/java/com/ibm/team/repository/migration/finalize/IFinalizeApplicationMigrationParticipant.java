package com.ibm.team.repository.migration.finalize;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Takes part in finalizing the migration of an application that ran in hybrid mode (see
 * <code>FinalizeHybridApplicationMigrationHandlerRegistry</code>).
 */
public interface IFinalizeApplicationMigrationParticipant {

    /**
     * @return the id the participant is registered with
     */
    String getId();

    /**
     * Set by the registry to the id the participant is registered with.
     */
    void setId(String id);

    /**
     * Finalizes the participant's part of the application's migration.
     */
    void finalizeApplicationMigration() throws TeamRepositoryException;
}
