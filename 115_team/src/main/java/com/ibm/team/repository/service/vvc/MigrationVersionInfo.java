package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.IContributorHandle;

import java.sql.Timestamp;

/**
 * A version added by a migration, which keeps the time and creator it had in the source, and
 * whether it was deleted or no longer referenced there.
 */
public class MigrationVersionInfo extends VersionInfo {

    /**
     * These fields are not part of VersionInfo's equals or hashCode, so two instances with the
     * same version and storage are equal whatever their time, creator or flags.
     */
    private final Timestamp creationTime;

    private final IContributorHandle creator;

    private final boolean deleted;

    private final boolean unreferenced;

    public MigrationVersionInfo(String version, String storage, Timestamp creationTime, IContributorHandle creator,
            boolean deleted, boolean unreferenced) {
        super(version, storage);
        this.creationTime = creationTime;
        this.creator = creator;
        this.deleted = deleted;
        this.unreferenced = unreferenced;
    }

    public Timestamp getCreationTime() {
        return this.creationTime;
    }

    public IContributorHandle getCreator() {
        return this.creator;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public boolean isUnreferenced() {
        return this.unreferenced;
    }
}
