/*
 * Deletes the row of a single collection entry. The row is matched on both the parent key and the
 * entry's id column, so rows of other parents with the same entry id stay in place. The
 * constructor's ids feed setParameters in the same order as the placeholders in getSQL, and
 * validateResult checks the count afterwards.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;

import java.sql.PreparedStatement;

import org.eclipse.emf.ecore.EObject;

/**
 * Deletes the row of one entry of a collection (by parent and entry id).
 */
public class DeleteListEntry extends AbstractRow {

    private final ChildTableMap table;
    private final FeatureMap idFeatureMap;
    private final UUID entryId;
    private final UUID parentId;

    public DeleteListEntry(ChildTableMap table, FeatureMap idFeatureMap, UUID entryId, UUID parentId, EObject entry) {
        super(entry);
        this.table = table;
        this.idFeatureMap = idFeatureMap;
        this.entryId = entryId;
        this.parentId = parentId;
    }

    @Override
    public String getSQL() {
        // The entry id column is the first attribute column of the id feature map. setParameters
        // uses the same column for parameter 2, so the second placeholder gets the entry id.
        return "DELETE FROM " + table.getQualifiedName() + " WHERE " + table.getParentKeyColumn().getDbName() + " = ? AND " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + idFeatureMap.getFirstAttributeColumn().getDbName() + " = ?"; //$NON-NLS-1$
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        setUUID(ps, table.getParentKeyColumn().getDbName(), 1, parentId);
        setUUID(ps, idFeatureMap.getFirstAttributeColumn().getDbName(), 2, entryId);
    }

    /**
     * The entry's row must still be there.
     */
    @Override
    public void validateResult(int result) throws TeamRepositoryException {
        // Only a count below one is passed to oneOrStaleData; a count of one or more returns
        // without a further check.
        if (result < 1) {
            oneOrStaleData(result);
        }
    }
}
