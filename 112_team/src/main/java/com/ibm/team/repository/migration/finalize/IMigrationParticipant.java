package com.ibm.team.repository.migration.finalize;

/**
 * A participant takes part in finalizing a migration and reports through IMigrationReport while it
 * runs.
 */
public interface IMigrationParticipant {

    String getName();

    void setName(String name);

    /**
     * Finalizes the participant's part of the migration to the target server, reporting its
     * progress and outcome in the report.
     */
    void migrate(String targetServerURL, String targetAdminUserId, String targetAdminPassword, IMigrationReport report) throws Exception;
}
