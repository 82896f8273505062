package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.migration.IMigrationPhase;

/**
 * The current migration phase, set by name from the export type written into (and read from) the
 * archive; a full offline export until another is set.
 */
public class MigrationPhase implements IMigrationPhase {

    public static final String FULL_OFFLINE_EXPORT = "fullOfflineExport"; //$NON-NLS-1$
    public static final String INITIAL_ONLINE_EXPORT = "initialOnlineExport"; //$NON-NLS-1$
    public static final String INCREMENTAL_ONLINE_EXPORT = "incrementalOnlineExport"; //$NON-NLS-1$
    public static final String INCREMENTAL_OFFLINE_EXPORT = "incrementalOfflineExport"; //$NON-NLS-1$

    /**
     * Starts as a full offline export until a phase is set; volatile so a phase set by one thread
     * is seen by the threads that read it, without locking.
     */
    private volatile String phase = FULL_OFFLINE_EXPORT;

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public String getPhase() {
        return phase;
    }

    /**
     * The import checks compare against the export names, because the phase is the export type
     * read back from the archive.
     */
    public boolean isFullOfflineImport() {
        return FULL_OFFLINE_EXPORT.equals(phase);
    }

    public boolean isInitialOnlineImport() {
        return INITIAL_ONLINE_EXPORT.equals(phase);
    }

    /**
     * Either incremental export counts, whether online or offline.
     */
    public boolean isIncrement() {
        return INCREMENTAL_ONLINE_EXPORT.equals(phase) || INCREMENTAL_OFFLINE_EXPORT.equals(phase);
    }

    public boolean isOnlineIncrement() {
        return INCREMENTAL_ONLINE_EXPORT.equals(phase);
    }

    public boolean isOnline() {
        return INITIAL_ONLINE_EXPORT.equals(phase) || INCREMENTAL_ONLINE_EXPORT.equals(phase);
    }

    @Override
    public String toString() {
        return phase;
    }
}
