package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.UUID;

import java.sql.Timestamp;

/**
 * A row to put into the version table of a type that became configuration aware: a state of an
 * item, the configuration it belongs to and when it was created.
 */
public class NewConfigAwareVersionRow {

    private final UUID itemId;
    private final UUID stateId;
    private final UUID configId;
    private final Timestamp created;
    private final String extraInfo;

    /**
     * Stores the values as given, with no null checks. All fields are final, so a row never
     * changes after it is built.
     */
    public NewConfigAwareVersionRow(UUID itemId, UUID stateId, UUID configId, Timestamp created, String extraInfo) {
        this.itemId = itemId;
        this.stateId = stateId;
        this.configId = configId;
        this.created = created;
        this.extraInfo = extraInfo;
    }

    public UUID getItemId() {
        return itemId;
    }

    public UUID getStateId() {
        return stateId;
    }

    public UUID getConfigId() {
        return configId;
    }

    public Timestamp getCreated() {
        return created;
    }

    /** Free text describing where the row comes from (such as the link's name), for logging. */
    public String getExtraInfo() {
        return extraInfo;
    }

    @Override
    public String toString() {
        // Every field is printed as it is, extraInfo included; a null field prints as "null".
        return "NewConfigAwareVersionRow[itemId=" + itemId + ", stateId=" + stateId + ", configId=" + configId //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + ", created=" + created + ", extraInfo=" + extraInfo + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
