/*
 * Runs a bundle operation on a thread. A BundleException thrown by execute() is kept for
 * getError(), and the shared latch is counted down so a waiting thread learns of the failure.
 */
package com.ibm.team.repository.service.tests.utils;

import java.util.concurrent.CountDownLatch;

import org.osgi.framework.BundleException;

public abstract class BundleRunnable implements Runnable {

    protected final CountDownLatch notifyOnError;
    private BundleException error = null;
    
    public BundleRunnable(final CountDownLatch notifyOnError) {
        this.notifyOnError = notifyOnError;
    }

    /**
     * Only BundleException is caught; any other exception escapes run().
     */
    protected abstract void execute() throws BundleException;
    
    public BundleException getError() {
        return this.error;
    }
    
    @Override
    public final void run() {
        try {
            execute();
        } catch (BundleException ex) {
            // The error is stored before countDown, so a thread released by the latch sees it.
            this.error = ex;
            this.notifyOnError.countDown();
        }
    }

}
