package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.sql.PreparedStatement;

/**
 * Removes all version rows of the item, in every configuration.
 */
public class DeleteAllVersionRows extends AbstractVersionRow {

    public DeleteAllVersionRows(ItemHandle handle, Table versionTable) {
        super(handle, versionTable);
    }

    @Override
    public String getSQL() {
        // Only the item id restricts the delete, so rows of every configuration and every state
        // go.
        return "delete from " + table() + " where " + col(VersionTable.COLUMN_ITEM_ID) + " = ?"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        // Needs a handle; a row made without one cannot bind its item id.
        setUUID(ps, VersionTable.COLUMN_ITEM_ID, 1, handle.getItemId());
    }

    @Override
    public void validateResult(int result) {
        // any number of rows (none for an item no configuration holds)
    }
}
