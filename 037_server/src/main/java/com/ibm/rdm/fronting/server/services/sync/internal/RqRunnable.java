/*
 * A Runnable that can also be started, stopped and identified by a worker key.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

public interface RqRunnable extends Runnable {
    void stop();
    void start();
    String getWorkerKey();
}
