package com.ibm.team.repository.service.internal.dataaccess.delete;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IDataAccessConstants;

import java.sql.PreparedStatement;
import java.sql.Timestamp;

/**
 * Records the deletion of an item in the deleted items table: when and by whom, the item's type,
 * and whether its content and its states are already gone (the background cleanups remove what is
 * left and set the flags).
 */
public class AuditDelete extends AbstractRow implements IDataAccessConstants {

    private final UUID deletedBy;
    private final Timestamp deletedWhen;
    private final Integer itemTypeDbId;
    private final boolean contentDeleted;
    private final boolean statesDeleted;

    /**
     * A false flag means the matching background cleanup still has work to do for the item.
     */
    public AuditDelete(ItemHandle handle, UUID deletedBy, Timestamp deletedWhen, Integer itemTypeDbId, boolean contentDeleted, boolean statesDeleted) {
        super(handle);
        this.deletedBy = deletedBy;
        this.deletedWhen = deletedWhen;
        this.itemTypeDbId = itemTypeDbId;
        this.contentDeleted = contentDeleted;
        this.statesDeleted = statesDeleted;
    }

    public String getSQL() {
        return DELETED_ITEMS_INSERT;
    }

    @Override
    public boolean needsRewrite() {
        return true;
    }

    /**
     * Parameters 1 to 6 follow the column order of DELETED_ITEMS_INSERT. itemTypeDbId is unboxed,
     * so it must not be null.
     */
    public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
        setUUID(ps, ITEM_UUID, 1, handle.getItemId());
        setTimestamp(ps, DELETED_WHEN, 2, deletedWhen);
        setUUID(ps, DELETED_BY, 3, deletedBy);
        setInt(ps, ITEM_TYPE_DBID, 4, itemTypeDbId.intValue());
        setBoolean(ps, CONTENT_DELETED, 5, contentDeleted);
        setBoolean(ps, STATES_DELETED, 6, statesDeleted);
    }
}
