package com.ibm.team.repository.service.internal.rdb;

/**
 * The wrapper the connection factory puts around each new connection: it reports its age so the
 * pool can retire old connections, and reports SQL errors through the error log.
 */
public interface IConnectionLeakWrapper extends IJazzConnection {

    /**
     * @return the time (milliseconds since the epoch) the connection was opened
     */
    long getCreationTime();
}
