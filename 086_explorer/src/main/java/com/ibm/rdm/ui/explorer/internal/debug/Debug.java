/*
 * Holds trace switches read once, when the interface is first initialised, from debug options
 * named under the plugin id prefix.
 */
package com.ibm.rdm.ui.explorer.internal.debug;

import com.ibm.rdm.core.Tracing;

public interface Debug {

	final static String PLUGIN_ID = "com.ibm.rdm.repository.client"; //$NON-NLS-1$
	
	public static final boolean DEBUG =  Tracing.getDebugBoolean(PLUGIN_ID + "/debug"); //$NON-NLS-1$
	
	/**
	 * The `DEBUG &&` prefix short-circuits, so a per-area option is read only when the master
	 * debug option is on; with it off, every trace flag is false.
	 */
	public static final boolean TRACE_HEAD = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/http/head"); //$NON-NLS-1$
	
	public static final boolean TRACE_PUT = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/http/put"); //$NON-NLS-1$
	
	public static final boolean TRACE_GET = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/http/get"); //$NON-NLS-1$
	
	public static final boolean TRACE_QUERY = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/query"); //$NON-NLS-1$
	
	/**
	 * Receives TRACE_QUERY and 0 along with its option key, tying the query target time to the
	 * query trace switch.
	 */
	public static final int PERF_QUERY_TARGET = Tracing.getDebugScopedInteger(PLUGIN_ID + "/trace/query/targetTime", TRACE_QUERY, 0); //$NON-NLS-1$

	public static final boolean TRACE_PROPERTY = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/property"); //$NON-NLS-1$
	
	public static final boolean TRACE_HEAD_CACHE = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/head-cache"); //$NON-NLS-1$
}
