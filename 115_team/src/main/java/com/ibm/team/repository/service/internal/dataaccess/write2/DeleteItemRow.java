/*
 * Builds a DELETE for one item's row in its class's table, matched on the item id column. getSQL
 * and setParameters both find that column through itemIdColumn, so the placeholder and the bound
 * parameter always name the same column. validateResult then checks the update count.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;

import java.sql.PreparedStatement;

/**
 * Deletes an item's row of its type's table (by item id).
 */
public class DeleteItemRow extends AbstractRow {

    private final ItemTableMap table;

    public DeleteItemRow(ItemTableMap table, Item item) {
        super(item);
        this.table = table;
    }

    /**
     * The column is the first attribute column of the table's feature map for the item handle's
     * item id feature.
     */
    private ColumnMap itemIdColumn() {
        return table.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).getFirstAttributeColumn();
    }

    @Override
    public String getSQL() {
        return "DELETE FROM " + table.getQualifiedName() + " WHERE " + itemIdColumn().getDbName() + " = ?"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        // The single placeholder is parameter 1, set from the item id of the handle field
        // inherited from the superclass.
        setUUID(ps, itemIdColumn().getDbName(), 1, handle.getItemId());
    }

    @Override
    public void validateResult(int result) throws TeamRepositoryException {
        // The update count goes to the inherited oneOrNotFound check.
        oneOrNotFound(result);
    }
}
