package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;

import java.sql.PreparedStatement;

import org.eclipse.emf.ecore.EObject;

/**
 * Deletes all rows of a child table that belong to one parent.
 */
public class DeleteChange extends AbstractRow {

    private final ChildTableMap table;

    private final UUID parentId;

    /**
     * parentId is the value matched against the table's parent key column.
     */
    public DeleteChange(ChildTableMap table, UUID parentId, EObject parent) {
        super(parent);
        this.table = table;
        this.parentId = parentId;
    }

    @Override
    public String getSQL() {
        return "DELETE FROM " + table.getQualifiedName() + " WHERE " + table.getParentKeyColumn().getDbName() + " = ?"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        setUUID(ps, table.getParentKeyColumn().getDbName(), 1, parentId);
    }

    /**
     * Zero deleted rows is a valid result, so no count is checked.
     */
    @Override
    public void validateResult(int result) {
        // the parent may have no rows in the table
    }
}
