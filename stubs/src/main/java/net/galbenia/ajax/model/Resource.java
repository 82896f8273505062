/*
 * Stand-in for the web UI framework host (net.galbenia.ajax): the framework's resource model. Only
 * the application's start-up time is used: the time this class was first loaded, in milliseconds
 * (HTTP dates have whole seconds, so it is cut to the second).
 */
package net.galbenia.ajax.model;

public final class Resource {

	private static final long STARTUP = System.currentTimeMillis() / 1000 * 1000;

	private Resource() {
	}

	public static long internalGetStartup() {
		return STARTUP;
	}
}
