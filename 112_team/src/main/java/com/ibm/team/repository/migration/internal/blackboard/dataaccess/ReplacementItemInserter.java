/*
 * Builds the insert of one REPLACEMENT_ITEMS row that links an item of an unknown type, described
 * by its dynamic handle, to the item standing in for it. setParameters binds the five values in
 * the column order of the braced SQL.
 */
package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.DynamicItemHandle;

import java.sql.PreparedStatement;

/**
 * Records the item that replaces an item of an unknown type.
 */
public class ReplacementItemInserter extends BlackboardRow {

    private static final String SQL = "Insert into {BLACKBOARD.REPLACEMENT_ITEMS} ({ITEM_UUID}, {NS_URI}, {TYPE_NAME}, {REPLACEMENT_ITEM_UUID}, {REPLACEMENT_TYPE_DBID}) values (?, ?, ?, ?, ?)"; //$NON-NLS-1$

    private final DynamicItemHandle dynamicItemHandle;
    private final ItemHandle replacement;
    /**
     * The database id of the replacement's item type is bound exactly as given; it is not looked
     * up from the replacement handle.
     */
    private final int replacementTypeDBId;

    public ReplacementItemInserter(DynamicItemHandle dynamicItemHandle, ItemHandle replacement, int replacementTypeDBId) {
        // The base row is built on the replacement, not on the unknown item.
        super(replacement);
        this.dynamicItemHandle = dynamicItemHandle;
        this.replacement = replacement;
        this.replacementTypeDBId = replacementTypeDBId;
    }

    public String getSQL() {
        return SQL;
    }

    public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
        // ITEM_UUID is the primary key of REPLACEMENT_ITEMS, so a second insert for the same
        // unknown item violates the key.
        setUUID(ps, "ITEM_UUID", 1, dynamicItemHandle.getItemId()); //$NON-NLS-1$
        setString(ps, "NS_URI", 2, dynamicItemHandle.getNamespaceURI()); //$NON-NLS-1$
        setString(ps, "TYPE_NAME", 3, dynamicItemHandle.getTypeName()); //$NON-NLS-1$
        setUUID(ps, "REPLACEMENT_ITEM_UUID", 4, replacement.getItemId()); //$NON-NLS-1$
        setInt(ps, "REPLACEMENT_TYPE_DBID", 5, replacementTypeDBId); //$NON-NLS-1$
    }
}
