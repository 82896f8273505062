package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.sql.PreparedStatement;

/**
 * When an item's history is deleted, removes the rows of the item's other states from the type's
 * queryable table.
 */
public class DeleteConfigAwareQueryableRows extends AbstractRow {

    private final String keptStateId;
    private final Table queryableTable;

    public DeleteConfigAwareQueryableRows(AuditableHandle handle, String keptStateId, Table queryableTable) {
        super(handle);
        this.keptStateId = keptStateId;
        this.queryableTable = queryableTable;
    }

    @Override
    public String getSQL() {
        // "itemId" and "stateId" are logical names that the table maps to its column names.
        return "delete from " + queryableTable.getQualifiedName() + " where " + queryableTable.getColumnName("itemId") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + " = ? and " + queryableTable.getColumnName("stateId") + " <> ?"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        setUUID(ps, "itemId", 1, handle.getItemId()); //$NON-NLS-1$
        // The state id is bound as plain text, while the item id is bound through its UUID text
        // form.
        setString(ps, "stateId", 2, keptStateId); //$NON-NLS-1$
    }

    @Override
    public void validateResult(int result) {
        // any number of rows
    }
}
