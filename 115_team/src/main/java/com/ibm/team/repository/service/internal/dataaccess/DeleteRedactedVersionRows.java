package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.sql.PreparedStatement;

/**
 * When an item's history is deleted, removes the configuration's version rows that no longer
 * stand for a kept state, in two phases: phase 0 removes the rows of the other states, phase 1
 * the earlier (non-current) rows of the kept state except its earliest row.
 */
public class DeleteRedactedVersionRows extends AbstractVersionRow {

    private final String keptStateId;
    private final String configId;
    private final int phase;

    public DeleteRedactedVersionRows(AuditableHandle handle, String keptStateId, Table versionTable, String configId, int phase) {
        super(handle, versionTable);
        this.keptStateId = keptStateId;
        this.configId = configId;
        this.phase = phase;
    }

    @Override
    public String getSQL() {
        String t = table();
        // The clause ends in "and " so each phase appends its own condition. Phase 1 uses it
        // twice, once in the subquery.
        String where = " where " + col(VersionTable.COLUMN_ITEM_ID) + " = ? and " + col(VersionTable.COLUMN_CONFIG_ID) + " = ? and "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Any phase other than 0 runs the second statement.
        if (phase == 0) {
            return "delete from " + t + where + col(VersionTable.COLUMN_STATE_ID) + " <> ?"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The earliest time is read into a derived table, which lets databases that do not allow
        // the target table in a subquery of a delete run the statement too.
        return "delete from " + t + where + col(VersionTable.COLUMN_STATE_ID) + " = ? and " //$NON-NLS-1$ //$NON-NLS-2$
            + col(VersionTable.COLUMN_IS_CURRENT) + " = " + NOT_CURRENT + " and " + col(VersionTable.COLUMN_CREATED) //$NON-NLS-1$ //$NON-NLS-2$
            + " > (select m.c from (select min(" + col(VersionTable.COLUMN_CREATED) + ") c from " + t + where //$NON-NLS-1$ //$NON-NLS-2$
            + col(VersionTable.COLUMN_STATE_ID) + " = ?) m)"; //$NON-NLS-1$
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        setUUID(ps, VersionTable.COLUMN_ITEM_ID, 1, handle.getItemId());
        setString(ps, VersionTable.COLUMN_CONFIG_ID, 2, configId);
        setString(ps, VersionTable.COLUMN_STATE_ID, 3, keptStateId);
        // Parameters 4 to 6 repeat 1 to 3 for the copy of the where clause in the subquery. They
        // must stay in step with getSQL.
        if (phase != 0) {
            setUUID(ps, VersionTable.COLUMN_ITEM_ID, 4, handle.getItemId());
            setString(ps, VersionTable.COLUMN_CONFIG_ID, 5, configId);
            setString(ps, VersionTable.COLUMN_STATE_ID, 6, keptStateId);
        }
    }

    @Override
    public void validateResult(int result) {
        // any number of rows
    }
}
