package com.ibm.team.repository.service.internal.vvc;

import java.sql.Timestamp;

/**
 * One version of a concept in a configuration, as the concept-to-configuration cache keeps it.
 */
public class StorageVersionInfo {

    public final String storage;

    public final String version;

    public final boolean current;

    public final Timestamp creationTime;

    public final boolean internal;

    /**
     * All fields are final and set only here. The Timestamp is stored as the reference given.
     */
    public StorageVersionInfo(String storage, String version, boolean current, Timestamp creationTime, boolean internal) {
        this.storage = storage;
        this.version = version;
        this.current = current;
        this.creationTime = creationTime;
        this.internal = internal;
    }
}
