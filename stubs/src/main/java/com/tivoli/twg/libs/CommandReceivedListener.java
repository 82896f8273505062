/*
 * Stand-in for com.tivoli.twg.libs.CommandReceivedListener of the systems-management server's libraries, which can't be had.
 * Receives the commands sent to a service node.
 */
package com.tivoli.twg.libs;

public interface CommandReceivedListener {
	boolean CommandReceived(ServiceNode receiver, Command command);
}
