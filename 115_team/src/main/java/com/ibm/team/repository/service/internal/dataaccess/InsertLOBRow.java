package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;

import java.sql.PreparedStatement;

/**
 * Inserts an item state's value row (its document) into the item states table, keyed by the
 * given key (the state id, or the item id for simple items).
 */
public class InsertLOBRow extends AbstractRow {

    private final Item itemToSave;
    private final UUID keyUUID;
    private final int itemTypeDbId;
    private final boolean useGZIP;

    /**
     * Names in braces are logical and are rewritten before use (see needsRewrite).
     */
    private final String INSERT_SQL = "Insert Into {REPOSITORY.ITEM_STATES} ({ITEM_UUID}, {KEY_UUID}, {MODIFIED}, {ITEM_TYPE_DBID}, {VAL_ENCODING}, {ITEM_VALUE}) VALUES (?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$

    public InsertLOBRow(Item itemToSave, UUID keyUUID, int itemTypeDbId, boolean useGZIP) {
        super(itemToSave);
        this.itemToSave = itemToSave;
        this.keyUUID = keyUUID;
        this.itemTypeDbId = itemTypeDbId;
        this.useGZIP = useGZIP;
    }

    @Override
    public String getSQL() {
        return INSERT_SQL;
    }

    @Override
    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        setUUID(ps, "ITEM_UUID", 1, itemToSave.getItemId()); //$NON-NLS-1$
        // KEY_UUID is the key given to the constructor and may differ from ITEM_UUID. The two are
        // bound from different sources.
        setUUID(ps, "KEY_UUID", 2, keyUUID); //$NON-NLS-1$
        setTimestamp(ps, "MODIFIED", 3, itemToSave.getModified()); //$NON-NLS-1$
        setInt(ps, "ITEM_TYPE_DBID", 4, itemTypeDbId); //$NON-NLS-1$
        // The encoding is stored next to the value so that a reader can tell a GZIP-compressed
        // document from a raw one. Column 5 and column 6 must always be set by the same branch.
        if (useGZIP) {
            setInt(ps, "VAL_ENCODING", 5, ENCODING_GZIP); //$NON-NLS-1$
            setDocumentGZIP(ps, "ITEM_VALUE", 6, itemToSave); //$NON-NLS-1$
        } else {
            setInt(ps, "VAL_ENCODING", 5, ENCODING_RAW); //$NON-NLS-1$
            setDocument(ps, "ITEM_VALUE", 6, itemToSave); //$NON-NLS-1$
        }
    }

    @Override
    public boolean needsRewrite() {
        return true;
    }
}
