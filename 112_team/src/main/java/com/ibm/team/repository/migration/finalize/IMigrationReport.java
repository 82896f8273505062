package com.ibm.team.repository.migration.finalize;

/**
 * Where a migration participant reports how its part of finalizing a migration goes.
 */
public interface IMigrationReport {

    /**
     * @param status 0 successful, 1 not yet migrated, 2 running, 3 failed
     */
    void setStatus(int status);

    /**
     * @param progress the part done, in percent
     */
    void setProgress(double progress);

    /**
     * @param failureReason why the participant failed
     */
    void setFailureReason(String failureReason);

    /**
     * @param summary a summary of what the participant did
     */
    void setSummary(String summary);
}
