/*
 * Stand-in for the build extensions toolkit's debugger interface (com.ibm.team.build.extensions.common.debug.IDebugger):
 * the switches and levels Debug reads and the log call it makes.
 */
package com.ibm.team.build.extensions.common.debug;

public interface IDebugger {

	boolean isDebug();

	boolean isItems();

	boolean isTimer();

	boolean isTrace();

	int getDebugLevel();

	int getItemsLevel();

	int getTraceLevel();

	void log(String message, int level);

	/** Error messages: always logged. */
	void log(String message);
}
