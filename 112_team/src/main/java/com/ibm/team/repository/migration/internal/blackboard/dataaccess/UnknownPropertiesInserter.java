/*
 * Builds the insert of one UNKNOWN_PROPERTIES row for an item state. The handle supplies the item
 * id and state id, and the unknown properties are stored as a document in the RAW encoding.
 */
package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;

import java.sql.PreparedStatement;

/**
 * Stores the properties of an imported item state that its current type does not have.
 */
public class UnknownPropertiesInserter extends BlackboardRow {

    private static final String SQL = "Insert into {BLACKBOARD.UNKNOWN_PROPERTIES} ({ITEM_UUID}, {KEY_UUID}, {VAL_ENCODING}, {UNKNOWN_PROPERTIES_VALUE}) values (?, ?, ?, ?)"; //$NON-NLS-1$

    private final ItemHandle itemHandle;
    private final UnknownProperties unknownProperties;

    public UnknownPropertiesInserter(ItemHandle itemHandle, UnknownProperties unknownProperties) {
        super(itemHandle);
        this.itemHandle = itemHandle;
        this.unknownProperties = unknownProperties;
    }

    public String getSQL() {
        return SQL;
    }

    public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
        setUUID(ps, "ITEM_UUID", 1, itemHandle.getItemId()); //$NON-NLS-1$
        // The state id is the primary key and is created not nullable, so the handle needs a state
        // id, and each state gets at most one row.
        setUUID(ps, "KEY_UUID", 2, itemHandle.getStateId()); //$NON-NLS-1$
        setInt(ps, "VAL_ENCODING", 3, ENCODING_RAW); //$NON-NLS-1$
        // This uses setDocument, not setDocumentOrNull, so there is no NULL branch here, unlike
        // the UNKNOWN_PROPERTIES_VALUE column of DeferredItemInserter.
        setDocument(ps, "UNKNOWN_PROPERTIES_VALUE", 4, unknownProperties); //$NON-NLS-1$
    }
}
