/*
 * Installs the bundle at bundlePath through RepositoryTestsActivator, starts it, and keeps the
 * installed bundle for the caller.
 */
package com.ibm.team.repository.service.tests.utils;

import com.ibm.team.repository.service.tests.internal.RepositoryTestsActivator;

import java.util.concurrent.CountDownLatch;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class BundleStarter extends BundleRunnable {

    private Bundle bundle = null;
    private final String bundlePath;
    
    public BundleStarter(final String bundlePath, final CountDownLatch notifyOnError) {
        super(notifyOnError);
        this.bundlePath = bundlePath;
    }

    @Override
    protected void execute() throws BundleException {
        this.bundle = RepositoryTestsActivator.installBundle(this.bundlePath);
        this.bundle.start();
    }
    
    /**
     * Returns null until execute has installed a bundle. If start threw, this still returns the
     * installed but unstarted bundle.
     */
    public Bundle getBundleThatWasStarted() {
        return this.bundle;
    }

}
