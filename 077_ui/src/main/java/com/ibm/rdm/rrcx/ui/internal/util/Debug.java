package com.ibm.rdm.rrcx.ui.internal.util;

import com.ibm.rdm.core.trace.AbstractTrace;
import com.ibm.rdm.rrcx.ui.RRCXUIPlugin;

import org.eclipse.core.runtime.Plugin;

/**
 * Tracing and debugging for the RRCX UI plug-in
 */
public class Debug extends AbstractTrace {

	/**
	 * Single shared tracer; the constructor is private so no other instance exists.
	 */
	public static final Debug INSTANCE = new Debug();
	
	private Debug() {
		super();
	}
	
	protected Plugin getPlugin() {
		// Null until the plug-in has been constructed.
		return RRCXUIPlugin.getDefault();
	}

}
