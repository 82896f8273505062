/*
 * An insert row for the item types table: the receiver runs getSQL, whose braced table and column
 * names the query rewriter replaces because needsRewrite is true, then setParameters binds the
 * item's id and the type DBID given at construction.
 */
package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.model.Item;

import java.sql.PreparedStatement;

/**
 * Records the type of a new item in the item types table.
 */
public class InsertItemTypeRow extends AbstractRow {

    private static final String INSERT_SQL = "Insert Into {REPOSITORY.ITEM_TYPES} ({ITEM_UUID}, {ITEM_TYPE_DBID}) VALUES (?, ?)"; //$NON-NLS-1$

    private final int itemTypeDbId;

    public InsertItemTypeRow(Item item, int itemTypeDbId) {
        super(item);
        this.itemTypeDbId = itemTypeDbId;
    }

    @Override
    public String getSQL() {
        return INSERT_SQL;
    }

    @Override
    public boolean needsRewrite() {
        return true;
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        // The parameter order follows INSERT_SQL: the item id first, then the type DBID.
        setUUID(ps, "ITEM_UUID", 1, handle.getItemId()); //$NON-NLS-1$
        setInt(ps, "ITEM_TYPE_DBID", 2, itemTypeDbId); //$NON-NLS-1$
    }
}
