/*
 * Extends VersionInfo with public, mutable fields: an item id, a creation time, links to a
 * previous version and a merge-source version, and the internal, ignored and current flags. The
 * constructors chain into one another, and fields they do not set keep null or false. The
 * previous-version links let instances form a history chain. equals and hashCode delegate to
 * VersionInfo, so none of the added fields affect equality or hashing.
 */
package com.ibm.team.repository.service.internal.vvc;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.VersionInfo;

import java.sql.Timestamp;

/**
 * A VersionInfo that also carries the item id, creation time and previous version.
 */
public class VersionInfoInternal extends VersionInfo {
    
    public UUID itemId;
    public Timestamp creationTime;
    public VersionInfoInternal previousVersion;
    public VersionInfoInternal previousMergeVersion;
    public boolean internal;
    public boolean ignored;
    public boolean current;

    /**
     * Leaves itemId, creationTime and both version links null and all three flags false.
     */
    public VersionInfoInternal(String itemHandle, String storage) {
        super(itemHandle, storage);
    }

    public VersionInfoInternal(String itemHandle, String storage, Timestamp creationTime, UUID itemId, boolean internal) {
        super(itemHandle, storage);
        this.itemId = itemId;
        this.creationTime = creationTime;
        this.internal = internal;
    }
    
    public VersionInfoInternal(String itemHandle, String storage, Timestamp creationTime, UUID itemId, boolean internal, boolean ignored) {
        this(itemHandle, storage, creationTime, itemId, internal);
        this.ignored = ignored;
    }

    /**
     * With whether the version is the current one of its concept in its configuration.
     */
    public VersionInfoInternal(String itemHandle, String storage, Timestamp creationTime, UUID itemId, boolean internal, boolean ignored,
            boolean current) {
        this(itemHandle, storage, creationTime, itemId, internal, ignored);
        this.current = current;
    }

    /**
     * With the previous version and the version it was merged from (either may be null).
     */
    public VersionInfoInternal(String handle, String storage, Timestamp creationTime, UUID itemId,
                               VersionInfoInternal previousVersion, VersionInfoInternal previousMergeVersion,
                               boolean internal, boolean ignored)
    {
        // Delegates to the previous-version constructor, then sets the merge source and ignored
        // flag; current stays false.
        this(handle, storage, creationTime, itemId, previousVersion, internal);
        this.previousMergeVersion = previousMergeVersion;
        this.ignored = ignored;
    }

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
     * Kept consistent with equals below: two instances differing only in, say, creationTime are
     * equal and hash alike.
     */
    public int hashCode() {
        return super.hashCode();
    }

    public boolean equals(Object obj) {
        return super.equals(obj);
    }
}
