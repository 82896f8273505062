package com.ibm.team.repository.migration.internal.finalize;

import com.ibm.team.repository.migration.finalize.IMigrationReport;

/**
 * The report of one migration participant, written by the participant's run and read by the
 * progress answer of {@link FinalizeMigrationService} (from other threads, hence volatile).
 */
class MigrationReport implements IMigrationReport {

    volatile int status;
    volatile double progress;
    volatile String failureReason;
    volatile String summary;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
