package com.ibm.team.repository.service.tests.utils;

import java.util.concurrent.CountDownLatch;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Bundle listener to listen for a specified event on a specified bundle, and notify the specified latch when the
 * event has occurred
 */
public class NotifyingBundleListener implements BundleListener {

    private final CountDownLatch latchToNotify;
    private final String bundleToListenOn;
    /**
     * Holds a BundleEvent type constant that is compared against each event.
     */
    private int eventToListenFor = -1;
    
    public NotifyingBundleListener(CountDownLatch latchToNotify, String bundleToListenOn, int event) {
        this.latchToNotify = latchToNotify;
        this.bundleToListenOn = bundleToListenOn;
        this.eventToListenFor = event;
    }
    
    /**
     * Counts the latch down once for every matching event, so a latch count of n waits for n such
     * events.
     */
    public void bundleChanged(BundleEvent event) {
        if (event.getBundle().getSymbolicName().equals(this.bundleToListenOn)
                && event.getType() == this.eventToListenFor) {
            this.latchToNotify.countDown();
        }
    }
}
