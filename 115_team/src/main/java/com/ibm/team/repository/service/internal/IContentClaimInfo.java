package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.UUID;

/**
 * Whether a stored content is claimed, and by which item.
 */
public interface IContentClaimInfo {

    boolean isClaimed();

    UUID getOwnerItemId();

    /**
     * The database id of the owner item's type.
     */
    int getOwnerItemTypeDBId();
}
