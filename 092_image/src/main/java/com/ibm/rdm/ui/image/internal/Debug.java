/*
 * Tracing switches read once at class load from the debug options; the notification and update
 * traces are on only when DEBUG is also on, and the perf target depends on DEBUG, with 0 as its
 * default.
 */
package com.ibm.rdm.ui.image.internal;

import com.ibm.rdm.core.Tracing;

public interface Debug
{
	public static final boolean DEBUG = Tracing.getDebugBoolean( "com.ibm.rdm.ui.image/debug" ); //$NON-NLS-1$
	public static final boolean TRACE_NOTIFY = DEBUG && Tracing.getDebugBoolean( "com.ibm.rdm.ui.image/trace/notifications" ); //$NON-NLS-1$
	public static final boolean TRACE_UPDATES = DEBUG && Tracing.getDebugBoolean( "com.ibm.rdm.ui.image/trace/updates" ); //$NON-NLS-1$
	
	public static final int PERF_UPDATE_TARGET = Tracing.getDebugScopedInteger( "com.ibm.rdm.ui.image/perf/update", DEBUG, 0 ); //$NON-NLS-1$

	
	
	public static final String PERF_STARTUP_MESSAGE = "Image Service"; //$NON-NLS-1$ 
	public static final String PERF_UPDATE_MESSAGE = "Updating Image"; //$NON-NLS-1$
}
