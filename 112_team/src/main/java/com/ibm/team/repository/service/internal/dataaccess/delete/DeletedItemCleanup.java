/*
 * Purges DELETED_ITEMS entries whose content and states are both flagged deleted and whose
 * deleted_when is at or before a given timestamp. It relies on the base class's batched
 * select-then-delete loop, with no done statement.
 */
package com.ibm.team.repository.service.internal.dataaccess.delete;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DeletedItemCleanup extends AbstractBackgroundDeleter
{
    private static final String DELETED_ITEMS_DELETE =
        "DELETE FROM {REPOSITORY.DELETED_ITEMS} WHERE {item_uuid} = ?";

    private static final String DELETED_ITEMS_SELECT =
        "SELECT {item_uuid} FROM {REPOSITORY.DELETED_ITEMS} WHERE {content_deleted} = 1 AND {states_deleted} = 1 AND {deleted_when} <= ?";

    private final Timestamp deletedBefore;

    public DeletedItemCleanup(final Timestamp deletedBefore)
    {
        super(null); // unused
        // Rejected at once, because the value is bound into the select on every batch.
        if (deletedBefore == null) throw new IllegalArgumentException("deletedBefore cannot be null");
        this.deletedBefore = deletedBefore;
    }

    @Override
    protected String getSelectStatement(){ return DELETED_ITEMS_SELECT; }

    @Override
    protected String getDeleteStatement(){ return DELETED_ITEMS_DELETE; }

    /**
     * Null makes markWorkDone skip, so nothing runs once the rows are gone.
     */
    @Override
    protected String getDoneStatement(){ return null; }

    @Override
    protected void selectKeysSetParameters(final PreparedStatement ps) throws SQLException
    {
        final IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
        // The comparison is <=, so an entry deleted exactly at deletedBefore is purged too.
        dbProvider.setTimestampArg(ps, 1, this.deletedBefore);
    }

    @Override
    protected void deleteWithKeySetParameters(final PreparedStatement ps, final String key) throws SQLException
    {
        ps.setString(1, key);
    }

}
