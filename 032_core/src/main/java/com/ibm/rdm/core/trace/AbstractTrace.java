/*
 * Builds one-line trace messages and prints them to standard output, but only when the trace
 * type's debug option is on for the plugin a subclass returns from getPlugin. trace assembles the
 * line in a fixed order: timestamp, type name, calling class and method, then the arguments in the
 * type's own format. Each public trace method passes one fixed type to it.
 */
package com.ibm.rdm.core.trace;

import java.util.Calendar;
import java.util.Formatter;

import org.eclipse.core.runtime.Plugin;

public abstract class AbstractTrace {
	/**
	 * The fixed index depends on how many calls lie between the traced code and this method, so
	 * adding or removing a layer in trace or the public methods changes which frame is named.
	 */
	protected static void captureStack(StringBuilder builder) {
		// get stack frame 5 up the call-stack
		StackTraceElement stack = Thread.currentThread().getStackTrace()[5];
		Formatter f = new Formatter(builder);
		// Everything up to the last dot is stripped, so a caller in com.ibm.rdm.core.Tracing shows
		// as just Tracing.
		f.format("%s.%s", stack.getClassName().replaceAll(".*\\.", ""), stack.getMethodName()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Return the plugin object associated with this trace instance.
	 * 
	 * @return Plugin
	 */
	protected abstract Plugin getPlugin();
	
	protected static void captureTimestamp(StringBuilder builder) {
		Formatter f = new Formatter(builder);
		f.format("%tT: ", Calendar.getInstance()); //$NON-NLS-1$
	}
	
	protected static void captureType(StringBuilder builder, TraceType type) {
		Formatter f = new Formatter(builder);
		f.format("%s\t", type.getDisplayName()); //$NON-NLS-1$
	}
	
	/**
	 * The capture order sets the field order; for example "14:03:22: ENTERING\tFoo.bar(a, b)".
	 */
	protected synchronized void trace(TraceType type, Object ... args) {
		if (type.isEnabled(getPlugin())) {
			StringBuilder text = new StringBuilder();
			captureTimestamp(text);
			captureType(text, type);
			captureStack(text);
			type.captureArgs(text, args);
			System.out.println(text);
		}
	}
	
	/**
	 * args is passed on as the same array, not wrapped as a single element, so each value prints
	 * separately.
	 */
	public synchronized void traceEntering(Object ... args) {
		trace(TraceType.ENTERING, args);
	}

	public synchronized void traceLeaving(Object ... args) {
		trace(TraceType.LEAVING, args);
	}
	
	/**
	 * The throwable is the only argument, so it prints through its toString.
	 */
	public synchronized void traceThrowing(Throwable e) {
		trace(TraceType.THROWING, e);
	}

	public synchronized void traceCatching(Throwable e) {
		trace(TraceType.CATCHING, e);
	}
	
	public synchronized void traceInfo(Object ... args) {
		trace(TraceType.INFO, args);
	}
}
