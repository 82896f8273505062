/*
 * A held monitor, plus the stack frame and depth where it was locked.
 */
package com.ibm.rdm.fronting.server.threaddump;

public class MonInfo extends LInfo {
	StackTraceElement lockedFrame;
	int lockedDepth;
}
