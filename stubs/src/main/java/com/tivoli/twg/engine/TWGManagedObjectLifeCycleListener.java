/*
 * Stand-in for com.tivoli.twg.engine.TWGManagedObjectLifeCycleListener of the systems-management
 * server, which can't be had: told when managed objects come and go.
 */
package com.tivoli.twg.engine;

public interface TWGManagedObjectLifeCycleListener {
}
