package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;

import java.sql.PreparedStatement;

/**
 * Stores a state of an item whose import is deferred, with whether it is the current state and
 * the unknown properties read with it (may be null).
 */
public class DeferredItemInserter extends BlackboardRow {

    private static final String SQL = "Insert into {BLACKBOARD.DEFERRED_ITEMS} ({ITEM_UUID}, {KEY_UUID}, {ITEM_TYPE_DBID}, {IS_CURRENT}, {VAL_ENCODING}, {ITEM_VALUE}, {UNKNOWN_PROPERTIES_VALUE}) values (?, ?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$

    private final Item item;
    private final boolean isCurrent;
    private final UnknownProperties unknownProperties;

    public DeferredItemInserter(Item item, boolean isCurrent, UnknownProperties unknownProperties) {
        super(item);
        this.item = item;
        this.isCurrent = isCurrent;
        this.unknownProperties = unknownProperties;
    }

    public String getSQL() {
        return SQL;
    }

    public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
        setUUID(ps, "ITEM_UUID", 1, item.getItemId()); //$NON-NLS-1$
        setUUID(ps, "KEY_UUID", 2, item.getStateId()); //$NON-NLS-1$
        setInt(ps, "ITEM_TYPE_DBID", 3, ItemTypesToDBIDs.INSTANCE.getDBID(item.getItemType()).intValue()); //$NON-NLS-1$
        setBoolean(ps, "IS_CURRENT", 4, isCurrent); //$NON-NLS-1$
        setInt(ps, "VAL_ENCODING", 5, ENCODING_RAW); //$NON-NLS-1$
        setDocument(ps, "ITEM_VALUE", 6, item); //$NON-NLS-1$
        setDocumentOrNull(ps, "UNKNOWN_PROPERTIES_VALUE", 7, unknownProperties); //$NON-NLS-1$
    }
}
