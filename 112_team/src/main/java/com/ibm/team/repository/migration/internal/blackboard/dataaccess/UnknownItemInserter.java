/*
 * Builds the insert of one UNKNOWN_ITEMS row holding a state of an item whose type is not known,
 * kept as a dynamic item. The row stores the item and state ids, the namespace URI and type name,
 * and the item's document, bound in the order of the braced SQL.
 */
package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItem;

import java.sql.PreparedStatement;

/**
 * Stores a state of an item of an unknown type (kept as a dynamic item) on the blackboard.
 */
public class UnknownItemInserter extends BlackboardRow {

    private static final String SQL = "Insert into {BLACKBOARD.UNKNOWN_ITEMS} ({ITEM_UUID}, {KEY_UUID}, {NS_URI}, {TYPE_NAME}, {VAL_ENCODING}, {ITEM_VALUE}) values (?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$

    private final DynamicItem dynamicItem;

    public UnknownItemInserter(DynamicItem dynamicItem) {
        super((ItemHandle) null);
        this.dynamicItem = dynamicItem;
    }

    public String getSQL() {
        return SQL;
    }

    public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
        setUUID(ps, "ITEM_UUID", 1, dynamicItem.getItemId()); //$NON-NLS-1$
        // KEY_UUID, the state id, is the table's primary key, so each state is stored once;
        // ITEM_UUID is only indexed, so one item can have many rows.
        setUUID(ps, "KEY_UUID", 2, dynamicItem.getStateId()); //$NON-NLS-1$
        setString(ps, "NS_URI", 3, dynamicItem.getNamespaceURI()); //$NON-NLS-1$
        setString(ps, "TYPE_NAME", 4, dynamicItem.getTypeName()); //$NON-NLS-1$
        // The document is written unencoded, so BlackboardItemFetcher reads it without the gzip
        // step.
        setInt(ps, "VAL_ENCODING", 5, ENCODING_RAW); //$NON-NLS-1$
        setDocument(ps, "ITEM_VALUE", 6, dynamicItem); //$NON-NLS-1$
    }
}
