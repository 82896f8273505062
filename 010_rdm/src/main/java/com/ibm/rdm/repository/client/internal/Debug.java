package com.ibm.rdm.repository.client.internal;

import com.ibm.rdm.core.Tracing;

/**
 * Constants used for tracing / debugging
 */
public interface Debug {
	public static final String PLUGIN_ID = "com.ibm.rdm.repository.client"; //$NON-NLS-1$

	/**
	 * Master switch: every flag below is ANDed with DEBUG, so enabling a sub-option alone has no
	 * effect. All values are read once, when the interface is initialised.
	 */
	public static final boolean DEBUG = Tracing.getDebugBoolean(PLUGIN_ID + "/debug"); //$NON-NLS-1$

	public static final boolean TRACE_QUERY = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/query"); //$NON-NLS-1$
	public static final boolean TRACE_QUERY_STACK = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/query/stack"); //$NON-NLS-1$
	public static final boolean TRACE_XQUERY = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/xquery"); //$NON-NLS-1$
	public static final boolean TRACE_XQUERY_STACK = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/xquery/stack"); //$NON-NLS-1$
	public static final boolean TRACE_PUT = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/put"); //$NON-NLS-1$
	public static final boolean TRACE_HEAD = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/head"); //$NON-NLS-1$
	public static final boolean PERFORMANCE = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/performance"); //$NON-NLS-1$
	public static final boolean THREAD_ACCESS_QUERY = DEBUG && Tracing.getDebugBoolean(PLUGIN_ID + "/trace/threadaccess/query"); //$NON-NLS-1$

	/**
	 * Time in milliseconds a query may take before the trace reports it as too slow.
	 */
	public static final long PERF_QUERY_TARGET = Tracing.getDebugScopedInteger(PLUGIN_ID + "/perf/query", DEBUG, 1000); //$NON-NLS-1$
}
