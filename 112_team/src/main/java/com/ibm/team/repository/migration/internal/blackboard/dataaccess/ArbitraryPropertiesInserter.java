/*
 * Builds the insert of one keyed row of arbitrary properties into the blackboard table. getSQL
 * returns the statement with braced table and column tokens, and setParameters binds the key, the
 * raw encoding and the properties document in that order.
 */
package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;

import java.sql.PreparedStatement;

/**
 * Stores properties that migration handlers keep on the blackboard under a key of their choice.
 */
public class ArbitraryPropertiesInserter extends BlackboardRow {

    private static final String SQL = "Insert into {BLACKBOARD.ARBITRARY_PROPERTIES} ({KEY_COL}, {VAL_ENCODING}, {ARBITRARY_PROPERTIES_VALUE}) values (?, ?, ?)"; //$NON-NLS-1$

    private final String key;
    private final ArbitraryProperties arbitraryProperties;

    public ArbitraryPropertiesInserter(String key, ArbitraryProperties arbitraryProperties) {
        // The cast picks the ItemHandle constructor of BlackboardRow; the row is given no item,
        // only the key.
        super((ItemHandle) null);
        this.key = key;
        this.arbitraryProperties = arbitraryProperties;
    }

    public String getSQL() {
        return SQL;
    }

    public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
        // Indexes 1 to 3 must match the placeholder order in SQL; each call also passes its column
        // token.
        setString(ps, "KEY_COL", 1, key); //$NON-NLS-1$
        setInt(ps, "VAL_ENCODING", 2, ENCODING_RAW); //$NON-NLS-1$
        setDocument(ps, "ARBITRARY_PROPERTIES_VALUE", 3, arbitraryProperties); //$NON-NLS-1$
    }
}
