package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.MediatorDependencies;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Receives the rows that a change of the repository writes; the rows are run by phase (early
 * updates, deletes, inserts, updates) when the pending changes are executed.
 */
public interface IRowReceiver {

    void receiveUpdate(IRow row) throws TeamRepositoryException;

    /**
     * @return the time of the transaction the rows are written in
     */
    Timestamp transactionTime();

    void receiveInsert(IRow row) throws TeamRepositoryException;

    void receiveDelete(IRow row, int depth, boolean isPartOfUpdate) throws TeamRepositoryException;

    void receiveEarlyUpdate(IRow row) throws TeamRepositoryException;

    /**
     * Keeps one batching row receiver per connection: the rows of a transaction are collected on
     * its connection's receiver until the pending changes are executed (or discarded on rollback).
     */
    public static final class Locator {

        /**
         * Weak keys let a connection that is no longer reachable drop its receiver. Lookups must
         * still hold the map's lock; see getRowReceiver.
         */
        private static final Map<Connection, BatchingRowReceiver> RECEIVERS =
            Collections.synchronizedMap(new WeakHashMap<Connection, BatchingRowReceiver>());

        private Locator() {
        }

        /**
         * @return the receiver of the connection, created on first use
         */
        public static BatchingRowReceiver getRowReceiver(Connection conn, MediatorDependencies dependencies) throws TeamRepositoryException {
            // Locking the synchronized map itself makes the get and the put one step. Two threads
            // on one connection therefore cannot create two receivers, one of which would lose its
            // rows.
            synchronized (RECEIVERS) {
                BatchingRowReceiver receiver = RECEIVERS.get(conn);
                if (receiver == null) {
                    receiver = new BatchingRowReceiver(conn, dependencies);
                    RECEIVERS.put(conn, receiver);
                }
                return receiver;
            }
        }

        /**
         * Runs the rows collected for the connection and forgets its receiver.
         */
        public static void executePendingChanges(Connection conn) throws TeamRepositoryException {
            executePendingChanges(conn, false);
        }

        /**
         * Runs the rows collected for the connection so far.
         * 
         * @param keepReceiver whether the receiver stays in use for the rest of the transaction (it
         *            keeps the transaction's time)
         */
        public static void executePendingChanges(Connection conn, boolean keepReceiver) throws TeamRepositoryException {
            // With keepReceiver false, the receiver is removed before it runs. If execute throws,
            // no receiver stays behind, and the next getRowReceiver starts a new one.
            BatchingRowReceiver receiver = keepReceiver ? RECEIVERS.get(conn) : RECEIVERS.remove(conn);
            if (receiver != null) {
                receiver.execute();
            }
        }

        /**
         * Drops the rows collected for the connection without running them.
         */
        public static void discardPendingChanges(Connection conn) {
            // The rows are never run. A later getRowReceiver on this connection starts with an
            // empty receiver.
            RECEIVERS.remove(conn);
        }
    }
}
