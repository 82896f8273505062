/*
 * Stops and then uninstalls the given bundle, reporting any BundleException through
 * BundleRunnable's latch.
 */
package com.ibm.team.repository.service.tests.utils;

import java.util.concurrent.CountDownLatch;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class BundleStopper extends BundleRunnable {

    protected final Bundle bundle;
    
    public BundleStopper(final Bundle bundleToStop, final CountDownLatch notifyOnError) {
        super(notifyOnError);
        this.bundle = bundleToStop;
    }

    @Override
    protected void execute() throws BundleException {
        // If stop throws, uninstall is skipped.
        this.bundle.stop();
        this.bundle.uninstall();
    }

}
