/*
 * Builds an update that rewrites the encoding and the properties document of the blackboard row
 * whose key matches. If no row has the key, the update matches nothing and stores nothing.
 */
package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;

import java.sql.PreparedStatement;

/**
 * Replaces the properties stored on the blackboard under a key.
 */
public class ArbitraryPropertiesUpdater extends BlackboardRow {

    private static final String SQL = "Update {BLACKBOARD.ARBITRARY_PROPERTIES} set {VAL_ENCODING} = ?, {ARBITRARY_PROPERTIES_VALUE} = ? where {KEY_COL} = ?"; //$NON-NLS-1$

    private final String key;
    private final ArbitraryProperties arbitraryProperties;

    public ArbitraryPropertiesUpdater(String key, ArbitraryProperties arbitraryProperties) {
        // The cast picks the ItemHandle constructor; the row is found by its key alone.
        super((ItemHandle) null);
        this.key = key;
        this.arbitraryProperties = arbitraryProperties;
    }

    public String getSQL() {
        return SQL;
    }

    public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
        // The key is bound third because the where clause comes after the set clause, unlike in
        // the insert; reordering these calls would put the values on the wrong placeholders.
        setInt(ps, "VAL_ENCODING", 1, ENCODING_RAW); //$NON-NLS-1$
        setDocument(ps, "ARBITRARY_PROPERTIES_VALUE", 2, arbitraryProperties); //$NON-NLS-1$
        setString(ps, "KEY_COL", 3, key); //$NON-NLS-1$
    }
}
