package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.sql.PreparedStatement;

/**
 * When an item's history is deleted: the item's earliest version row in the configuration is made
 * to show the kept state, so the item stays in the configuration from the same time on.
 */
public class UpdateVersionRowState extends AbstractVersionRow {

    private final String keptStateId;
    private final String configId;

    public UpdateVersionRowState(AuditableHandle handle, String keptStateId, Table versionTable, String configId) {
        super(handle, versionTable);
        this.keptStateId = keptStateId;
        this.configId = configId;
    }

    @Override
    public String getSQL() {
        String t = table();
        // The subquery finds the earliest created time among the item's non-deleted rows in the
        // configuration. Every row with that time is updated.
        return "update " + t + " set " + col(VersionTable.COLUMN_STATE_ID) + " = ? where " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + col(VersionTable.COLUMN_ITEM_ID) + " = ? and " + col(VersionTable.COLUMN_CONFIG_ID) + " = ? and " //$NON-NLS-1$ //$NON-NLS-2$
            + col(VersionTable.COLUMN_IS_CURRENT) + " <> " + DELETED + " and " + col(VersionTable.COLUMN_CREATED) //$NON-NLS-1$ //$NON-NLS-2$
            + " = (select min(" + col(VersionTable.COLUMN_CREATED) + ") from " + t + " where " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + col(VersionTable.COLUMN_ITEM_ID) + " = ? and " + col(VersionTable.COLUMN_CONFIG_ID) + " = ? and " //$NON-NLS-1$ //$NON-NLS-2$
            + col(VersionTable.COLUMN_IS_CURRENT) + " <> " + DELETED + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        // Parameters 4 and 5 repeat 2 and 3 for the subquery. Ids are bound as strings here,
        // except the item id.
        setString(ps, VersionTable.COLUMN_STATE_ID, 1, keptStateId);
        setUUID(ps, VersionTable.COLUMN_ITEM_ID, 2, handle.getItemId());
        setString(ps, VersionTable.COLUMN_CONFIG_ID, 3, configId);
        setUUID(ps, VersionTable.COLUMN_ITEM_ID, 4, handle.getItemId());
        setString(ps, VersionTable.COLUMN_CONFIG_ID, 5, configId);
    }

    @Override
    public void validateResult(int result) {
        // the configuration may hold only the deletion mark of the item
    }
}
