/*
 * Builds an update of the version table that points the item's CURRENT row in one configuration at
 * the new state. The configuration id is fixed once, in the constructor, from the service context,
 * so the row keeps that configuration even if the context changes before the rows are run.
 * validateResult passes the changed-row count to oneOrNotFound.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.sql.PreparedStatement;

/**
 * Where a configuration keeps a single version row per item, moves the current row of the current
 * configuration to the item's new state.
 */
public class UpdateVersionRow extends AbstractVersionRow {

    private final UUID configId;

    public UpdateVersionRow(IConfigurationAwareItem newCurrentState, Table versionTable) throws TeamRepositoryException {
        super((ItemHandle) newCurrentState, versionTable);
        // Throws InternalRepositoryException when the service context has no configuration, so
        // this row cannot be built outside one.
        this.configId = InsertVersionRow.currentConfigurationId(newCurrentState);
    }

    @Override
    public String getSQL() {
        // CURRENT is written into the SQL as a literal rather than bound, so setParameters binds
        // only three values.
        return "update " + table() + " set " + col(VersionTable.COLUMN_STATE_ID) + " = ? where " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + col(VersionTable.COLUMN_ITEM_ID) + " = ? and " + col(VersionTable.COLUMN_CONFIG_ID) + " = ? and " //$NON-NLS-1$ //$NON-NLS-2$
            + col(VersionTable.COLUMN_IS_CURRENT) + " = " + CURRENT; //$NON-NLS-1$
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        // Positions follow the placeholders: the new state id, then the item id and configuration
        // id of the where clause.
        setUUID(ps, VersionTable.COLUMN_STATE_ID, 1, handle.getStateId());
        setUUID(ps, VersionTable.COLUMN_ITEM_ID, 2, handle.getItemId());
        setUUID(ps, VersionTable.COLUMN_CONFIG_ID, 3, configId);
    }

    @Override
    public void validateResult(int result) throws TeamRepositoryException {
        oneOrNotFound(result);
    }
}
