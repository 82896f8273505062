/*
 * Starts a connection's sync worker on request and reports the thread count as the size of the
 * shared RqConnectionDirectory.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

public class RqExecutor {
    
    private static final RqConnectionDirectory directory = RqConnectionDirectory.getInstance();
    
    public void execute(RqSyncConnection syncConn) {
        syncConn.startSyncWorker();
    }
    
    public int getCurrentThreads() {
        return directory.size();
    }

}
