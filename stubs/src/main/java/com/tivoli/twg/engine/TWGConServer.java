/*
 * Stand-in for com.tivoli.twg.engine.TWGConServer of the systems-management server's console
 * libraries, which can't be had: what the console knows of the server it is connected to. The
 * server here is this machine.
 */
package com.tivoli.twg.engine;

import com.tivoli.twg.libs.TWGEnvironment;

public class TWGConServer {

	/** True when the server runs on Windows. */
	public static boolean isWindows() {
		return TWGEnvironment.isWindows();
	}
}
