/*
 * Stand-in for com.tivoli.twg.libs.CommandCompleteListener of the systems-management server's libraries, which can't be had.
 * Told when a command sent through a service node has its reply.
 */
package com.tivoli.twg.libs;

public interface CommandCompleteListener {
	void CommandComplete(Command command);
}
