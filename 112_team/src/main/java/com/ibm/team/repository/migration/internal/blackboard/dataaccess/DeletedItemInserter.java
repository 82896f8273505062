/*
 * Builds the insert of one DELETED_ITEMS row from a dynamic item handle. getSQL gives the
 * statement with braced logical names, which the base row rewrites, and setParameters binds the
 * item id and, when the handle is a DynamicElement, its namespace URI and type name.
 */
package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.DynamicElement;

import java.sql.PreparedStatement;

/**
 * Records that an item was deleted in the exported repository (its deferred states are then not
 * imported).
 */
public class DeletedItemInserter extends BlackboardRow {

    private static final String SQL = "Insert into {BLACKBOARD.DELETED_ITEMS} ({ITEM_UUID}, {NS_URI}, {TYPE_NAME}) values (?, ?, ?)"; //$NON-NLS-1$

    private final IDynamicItemHandle dynamicItemHandle;

    public DeletedItemInserter(IDynamicItemHandle dynamicItemHandle) {
        // The base row gets no handle; everything this row stores comes from dynamicItemHandle.
        super((ItemHandle) null);
        this.dynamicItemHandle = dynamicItemHandle;
    }

    public String getSQL() {
        return SQL;
    }

    public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
        // A handle that is not a DynamicElement has no namespace or type name to give, so NS_URI
        // and TYPE_NAME are bound as null; both columns are created nullable in the blackboard
        // schema.
        DynamicElement element = dynamicItemHandle instanceof DynamicElement ? (DynamicElement) dynamicItemHandle : null;
        setUUID(ps, "ITEM_UUID", 1, dynamicItemHandle.getItemId()); //$NON-NLS-1$
        setString(ps, "NS_URI", 2, element == null ? null : element.getNamespaceURI()); //$NON-NLS-1$
        setString(ps, "TYPE_NAME", 3, element == null ? null : element.getTypeName()); //$NON-NLS-1$
    }
}
