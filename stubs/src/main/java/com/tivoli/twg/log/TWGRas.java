/*
 * Stand-in for com.tivoli.twg.log.TWGRas, the trace and error log of the systems-management
 * server, which can't be had. Errors always go to standard error; trace output (entry, exit,
 * debug, dump) goes there too when the system property twg.trace is true, which also sets
 * isTraceRDM; twg.trace.high sets isTraceHigh.
 */
package com.tivoli.twg.log;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TWGRas {

	public static boolean isTraceRDM = Boolean.getBoolean("twg.trace");
	public static boolean isTraceHigh = Boolean.getBoolean("twg.trace.high");

	private static PrintStream out = System.err;

	public static void initialize() {
		isTraceRDM = Boolean.getBoolean("twg.trace");
		isTraceHigh = Boolean.getBoolean("twg.trace.high");
	}

	public static boolean isTraceEnabled(long component) {
		return isTraceRDM;
	}

	private static synchronized void write(String kind, long component, String msg, Throwable th) {
		out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + kind + " " + msg);
		if (th != null)
			th.printStackTrace(out);
	}

	private static void trace(String kind, long component, String msg, Throwable th) {
		if (isTraceRDM)
			write(kind, component, msg, th);
	}

	public static void entry(long component, String msg) {
		trace("->", component, msg, null);
	}

	public static void entry(long component, Throwable th) {
		trace("->", component, String.valueOf(th), th);
	}

	public static void entryH(long component, String msg) {
		trace("->", component, msg, null);
	}

	public static void exit(long component, String msg) {
		trace("<-", component, msg, null);
	}

	public static void exitH(long component, String msg) {
		trace("<-", component, msg, null);
	}

	public static void entryExit(long component, String msg) {
		trace("<>", component, msg, null);
	}

	public static void entryExitH(long component, String msg) {
		trace("<>", component, msg, null);
	}

	public static void debug(long component, String msg) {
		trace("--", component, msg, null);
	}

	public static void debug(long component, String msg, Throwable th) {
		trace("--", component, msg, th);
	}

	public static void debugH(long component, String msg) {
		trace("--", component, msg, null);
	}

	public static void debugH(long component, String msg, Throwable th) {
		trace("--", component, msg, th);
	}

	public static void error(long component, String msg) {
		write("!!", component, msg, null);
	}

	public static void error(long component, String msg, Throwable th) {
		write("!!", component, msg, th);
	}

	public static void error(long component, Throwable th) {
		write("!!", component, String.valueOf(th), th);
	}

	public static void dump(long component, String msg, byte[] data, int length) {
		if (!isTraceRDM)
			return;
		StringBuffer sb = new StringBuffer(msg).append(':');
		for (int i = 0; i < length && i < data.length; i++) {
			if (i % 16 == 0)
				sb.append("\n  ");
			String h = Integer.toHexString(data[i] & 0xff);
			sb.append(h.length() == 1 ? "0" + h : h).append(' ');
		}
		write("##", component, sb.toString(), null);
	}

	public static void dumpH(long component, String msg, byte[] data, int length) {
		dump(component, msg, data, length);
	}
}
