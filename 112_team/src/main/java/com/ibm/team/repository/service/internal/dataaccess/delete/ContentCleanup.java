package com.ibm.team.repository.service.internal.dataaccess.delete;

import com.ibm.team.repository.common.model.ItemHandle;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Background deleter of the content a deleted item owned; when all is gone the item's entry in
 * the deleted items table is marked content deleted.
 */
public class ContentCleanup extends AbstractBackgroundDeleter {

    private static final String SELECT = "SELECT {uuid} FROM {REPOSITORY.CONTENT_STORAGE} WHERE {owner_item_uuid} = ?"; //$NON-NLS-1$

    /**
     * Rows are deleted one key at a time, each one limited to this owner as well.
     */
    private static final String DELETE = "DELETE FROM {REPOSITORY.CONTENT_STORAGE} WHERE {owner_item_uuid} = ? AND {uuid} = ?"; //$NON-NLS-1$

    private static final String DONE = "UPDATE {REPOSITORY.DELETED_ITEMS} SET {CONTENT_DELETED} = 1 WHERE {ITEM_UUID} = ?"; //$NON-NLS-1$

    private final String ownerId;

    public ContentCleanup(ItemHandle owner) {
        // The base class and the parameters below both use the owner's item id text.
        super(owner.getItemId().getUuidValue());
        this.ownerId = owner.getItemId().getUuidValue();
    }

    protected String getSelectStatement() {
        return SELECT;
    }

    protected String getDeleteStatement() {
        return DELETE;
    }

    protected String getDoneStatement() {
        return DONE;
    }

    /**
     * The one parameter is the owner id of SELECT.
     */
    protected void selectKeysSetParameters(PreparedStatement ps) throws SQLException {
        ps.setString(1, ownerId);
    }

    /**
     * Owner first, then key, in the order of DELETE's placeholders.
     */
    protected void deleteWithKeySetParameters(PreparedStatement ps, String key) throws SQLException {
        ps.setString(1, ownerId);
        ps.setString(2, key);
    }
}
