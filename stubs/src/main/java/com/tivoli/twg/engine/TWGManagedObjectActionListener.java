/*
 * Stand-in for com.tivoli.twg.engine.TWGManagedObjectActionListener of the systems-management
 * server, which can't be had: told the result of an action (such as power on) started on a managed
 * object.
 */
package com.tivoli.twg.engine;

public interface TWGManagedObjectActionListener {
	void actionResultNofication(TWGManagedObject source, Object actionId, int status);
}
