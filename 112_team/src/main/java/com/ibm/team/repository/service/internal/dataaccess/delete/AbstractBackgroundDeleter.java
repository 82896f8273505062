/*
 * Deletes, in batches, rows chosen by a subclass's select statement, one key at a time, and then
 * may mark the work done. run sets the connection to autocommit with read-uncommitted isolation
 * and calls doIt. doIt keeps refilling the keys list with up to MAX_ROWS keys and deleting each
 * one until the select returns none, then runs the done statement. Failures with SQLState class 40
 * (rollback) or 57 (resource unavailable) are retried after a growing sleep; any other
 * SQLException propagates. keys and numDeleted outlive a failed attempt, so leftover keys are
 * finished first and any progress resets the retry count.
 */
package com.ibm.team.repository.service.internal.dataaccess.delete;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractBackgroundDeleter
{
    /**
     * Upper limit on keys fetched by one select; also the keys list's initial capacity.
     */
    private final int MAX_ROWS = 64;
    /**
     * Number of attempts allowed in a row without any progress.
     */
    private final int MAX_LOOPS = 10;
    /**
     * Base sleep in milliseconds, multiplied by the attempt number: 1000 ms after attempt 1, up to
     * 10000 ms after attempt 10.
     */
    private final int LOOP_DELAY = 1000;

    static final String SQLSTATE40 = "40"; // transaction rollback
    static final String SQLSTATE57 = "57"; // resource not available, eg lock wait timeout
    static final String SQLSTATE02 = "02"; // row not found (eg deleted concurrently)

    /**
     * Bound as the first parameter of the select and done statements by default.
     */
    private final String ownerIdValue;
    /**
     * Counts handled keys plus done marks; run compares it before and after an attempt to detect
     * progress.
     */
    private int numDeleted = 0;
    /**
     * Keys from the latest select not yet deleted; left intact when an attempt fails.
     */
    private final List<String> keys = new ArrayList<String>(MAX_ROWS);


    protected AbstractBackgroundDeleter(final String ownerIdValue)
    {
        this.ownerIdValue = ownerIdValue;
    }

    public boolean run(final Connection conn, final RepositoryQueryRewriter rewriter) throws SQLException, InternalRepositoryException
    {
        // With autocommit each delete commits by itself, so rows deleted before a failure stay
        // deleted across retries.
        conn.setAutoCommit(true);
        final IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
        conn.setTransactionIsolation( dbProvider.readUncommitted() );

        int loop = 1;
        while(loop <= MAX_LOOPS) // retry limit while no progress is made
    {
            final int initialNumDeleted = numDeleted;
            try
        {
                doIt(conn, rewriter, dbProvider);
                // Returned only when doIt got through every batch and the done statement.
                return true; // success
            }
            catch (final SQLException e)
        {
                if (e.getSQLState().startsWith(SQLSTATE40) || e.getSQLState().startsWith(SQLSTATE57))
            {
                    // db server wants us to try again
                }
                else
                {
                    throw e;
                }
            }

            // delay a bit to give the competing process a chance to complete...
            try{ Thread.sleep(LOOP_DELAY * loop); }
            catch (final InterruptedException e){Thread.currentThread().interrupt(); return false;}

            // if we have deleted some rows, we can reset ourselves as making progress
            if (initialNumDeleted < numDeleted){ loop = 0; }

            // Trace: with no progress, attempt 1 fails, sleeps 1000 ms, loop becomes 2, and so on
            // until attempt 10 sleeps 10000 ms and loop becomes 11, ending the while. If progress
            // was made, loop was set to 0 and becomes 1, so the next sleep is again 1000 ms.
            ++loop;
        }
        // Reached after MAX_LOOPS attempts in a row without progress.
        return false;
    }

    private void doIt(final Connection conn, final RepositoryQueryRewriter rewriter, final IDbProvider dbProvider) throws SQLException
    {
        // get actual rows
        while (selectKeys(conn, rewriter))
        {
            // delete rows
            final Iterator<String> itr = keys.iterator();
            while(itr.hasNext())
            {
                final String key = itr.next();
                try
                {
                    deleteWithKey(conn, rewriter, dbProvider, key);
                }
                catch (final SQLException e)
                {
                    // A key whose row is already gone (SQLState class 02) is treated as handled.
                    if (e.getSQLState().startsWith(SQLSTATE02)){ /* not found, ignore */ }
                    else{ throw e; }
                }
                // Counted even when the row was not found, so a concurrent delete still counts as
                // progress.
                ++numDeleted;
                // Each key is removed once handled; after a retryable failure the
                // remaining keys are kept and retried before a new select.
                itr.remove();

            }
        }
        // Reached only when no keys are pending and a fresh select finds none.
        markWorkDone(conn, dbProvider);
        ++numDeleted; // marking the work done also counts as progress
    }


    private void markWorkDone(final Connection conn, final IDbProvider dbProvider) throws SQLException {
        final String sql = getDoneStatement();
        // A null statement skips marking entirely.
        if (sql == null)
            return;

        PreparedStatement ps = conn.prepareStatement(sql);
        try
        {
            ps.setString(1, ownerIdValue);
            dbProvider.executeUpdate(ps);
            ps.close();
            ps = null;
        }
        catch(final UncheckedRepositoryException e){
            // An UncheckedRepositoryException whose cause's cause is an SQLException is unwrapped
            // so that run can check its SQLState for a retry; any other unchecked exception
            // propagates unchanged and is not retried.
            final TeamRepositoryException tre = e.getCause();
            if ((tre != null) && (tre.getCause() instanceof SQLException)){
                final SQLException sqlex =(SQLException)(tre.getCause());
                throw sqlex;
            }
            else{
                throw e;
            }
        }
        finally
        {
            // ps is still non-null only if an exception came before the explicit close.
            if (ps != null)
                try{ ps.close(); ps = null;}catch(final SQLException e){ /* ignore close failure */ }
        }
    }

    private int deleteWithKey(final Connection conn, final RepositoryQueryRewriter rewriter, final IDbProvider dbProvider, final String key) throws SQLException
    {
        // Rewritten and prepared again for each key.
        final String sql = rewriter.rewriteQuery(getDeleteStatement());
        PreparedStatement ps = conn.prepareStatement(sql);
        try
        {
            deleteWithKeySetParameters(ps, key);
            final int rows = dbProvider.executeUpdate(ps);
            ps.close();
            ps = null;

            return rows;
        }
        catch(final UncheckedRepositoryException e){
            final TeamRepositoryException tre = e.getCause();
            if ((tre != null) && (tre.getCause() instanceof SQLException)){
                final SQLException sqlex =(SQLException)(tre.getCause());
                throw sqlex;
            }
            else{
                throw e;
            }
        }
        finally
        {
            if (ps != null)
                try{ ps.close(); ps = null;}catch(final SQLException e){ /* ignore close failure */ }
        }
    }


    private boolean selectKeys(final Connection conn, final RepositoryQueryRewriter rewriter) throws SQLException
    {
        // Keys left over from an interrupted attempt are finished before the database is queried
        // again.
        if (keys.size() > 0) return true; // still have some keys

        final String query = rewriter.rewriteQuery(getSelectStatement());
        PreparedStatement ps = conn.prepareStatement(query);
        try
        {
            selectKeysSetParameters(ps);

            // Caps each batch at MAX_ROWS. If 150 rows match, and each delete removes its row, the
            // batches are 64, 64 and 22, and a fourth select returning nothing ends doIt's loop.
            ps.setMaxRows(MAX_ROWS);
            final ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                // The key is read as a string from the first column of the select.
                final String key = rs.getString(1);
                keys.add(key);
            }

            ps.close();
            ps = null;
            // False when the select found no rows, which lets doIt go on to markWorkDone.
            return keys.size() > 0;
        }
        catch(final UncheckedRepositoryException e){
            final TeamRepositoryException tre = e.getCause();
            if ((tre != null) && (tre.getCause() instanceof SQLException)){
                final SQLException sqlex =(SQLException)(tre.getCause());
                throw sqlex;
            }
            else{
                throw e;
            }
        }
        catch (final SQLException e)
        {
            throw e;
        }
        finally
        {
            if (ps != null)
                try{ ps.close(); ps = null;}catch(final SQLException e){ /* ignore close failure */ }
        }
    }

    protected abstract String getSelectStatement();

    protected abstract String getDeleteStatement();

    protected abstract String getDoneStatement();

    /**
     * Default binding: the owner id as the only select parameter.
     */
    protected void selectKeysSetParameters(final PreparedStatement ps) throws SQLException
    {
        ps.setString(1, ownerIdValue);
    }


    /**
     * Default binding: the key as the only delete parameter.
     */
    protected void deleteWithKeySetParameters(final PreparedStatement ps, final String key) throws SQLException
    {
        ps.setString(1, key);
    }
}
