package com.ibm.rdm.fronting.server.integration.reqpro;

/**
 * Lifecycle states of a synchronisation connection, as read through ReqProConnectionDirectory.
 */
public enum SyncState {
    //the service is shutting down and any operation should stop immediately
    SHUTDOWN,

    //the connection is currently stopping
    STOPPING,

    //the connection was recently updated prompting an update
    UPDATED,

    //the connection is currently running
    RUNNING,

    //the connection is in its normal state
    NORMAL;
}
