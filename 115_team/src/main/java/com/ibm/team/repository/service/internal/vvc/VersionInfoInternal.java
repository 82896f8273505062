package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.VersionInfo;

import java.sql.Timestamp;

/**
 * A VersionInfo that also carries the item id, creation time and previous version.
 */
public class VersionInfoInternal extends VersionInfo {
    
    /**
     * These fields are public and mutable and are not part of equality.
     */
    public UUID itemId;
    public Timestamp creationTime;
    public VersionInfoInternal previousVersion;
    public boolean internal;

    public VersionInfoInternal(String itemHandle, String storage) {
        super(itemHandle, storage);
    }

    public VersionInfoInternal(String itemHandle, String storage, Timestamp creationTime, UUID itemId, boolean internal) {
        super(itemHandle, storage);
        this.itemId = itemId;
        this.creationTime = creationTime;
        this.internal = internal;
    }
    
    /**
     * The previous version links versions into a chain; the other constructors leave it null.
     */
    public VersionInfoInternal(String handle, String storage,
                               Timestamp creationTime, UUID itemId, VersionInfoInternal previousVersion,
                               boolean internal)
    {
        super(handle, storage);
        this.itemId = itemId;
        this.creationTime = creationTime;
        this.previousVersion = previousVersion;
        this.internal = internal;
    }
    
    /**
     * @return the item id
     */
    public UUID getItemId() {
        return itemId;
    }

    /**
     * @return the creation time
     */
    public Timestamp getCreationTime() {
        return creationTime;
    }

    public VersionInfoInternal getPreviousVersion() {
        return previousVersion;
    }

    /**
     * Equality and hash come only from VersionInfo, so two instances differing only in item id,
     * creation time, previous version or the internal flag are equal.
     */
    public int hashCode() {
        return super.hashCode();
    }

    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
