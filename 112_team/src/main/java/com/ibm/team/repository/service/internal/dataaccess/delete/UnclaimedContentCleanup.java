/*
 * Deletes unclaimed content storage rows that are older than a configured age, running as a
 * background deleter. The select collects the UUID keys, and the delete then removes one row per
 * key. Both statements require claimed to be false, so a row that became claimed after it was
 * selected is left in place.
 */
package com.ibm.team.repository.service.internal.dataaccess.delete;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class UnclaimedContentCleanup extends AbstractBackgroundDeleter {

    private final static String SELECT = "SELECT {UUID} FROM {REPOSITORY.CONTENT_STORAGE} "
            + "WHERE {claimed} = ? AND {MODIFIED}  < ?";

    private static final String DELETE = "DELETE FROM {REPOSITORY.CONTENT_STORAGE} "
            + " WHERE {claimed} = ? AND {UUID} = ?";

    private static final String DONE = null;

    private final long maxUnclaimedAgeMs;

    /**
     * Create a deleter to clean unclaimed content that is older that a given age.
     * @param maxUnclaimedAgeMs delete content older than now-maxUnclaimedAgeMs.
     */
    public UnclaimedContentCleanup(long maxUnclaimedAgeMs) {
        // take all defaults
        super(null);

        // A zero age would put the cutoff at the moment of the call, and a negative age would put
        // it after that moment, so content that was only just written would qualify.
        if (maxUnclaimedAgeMs <= 0) {
            throw new IllegalArgumentException(NLS.bind("maxUnclaimedAgeMs must be positive: {0}", maxUnclaimedAgeMs)); //$NON-NLS-1$
        }
        this.maxUnclaimedAgeMs = maxUnclaimedAgeMs;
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

    protected void selectKeysSetParameters(PreparedStatement ps) throws SQLException {
        long now = System.currentTimeMillis();
        // Cutoff example: with an age of 3600000 ms the select matches unclaimed rows last
        // modified more than one hour before this call.
        long then = now - maxUnclaimedAgeMs;

        Timestamp ts = new Timestamp(then);

        ps.setBoolean(1, false);
        // The database provider binds the timestamp, so how the value is encoded follows the
        // current database.
        final IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
        dbProvider.setTimestampArg(ps, 2, ts);
    }

    protected void deleteWithKeySetParameters(PreparedStatement ps, String key) throws SQLException {
        ps.setBoolean(1, false);
        ps.setString(2, key);
    }
}
