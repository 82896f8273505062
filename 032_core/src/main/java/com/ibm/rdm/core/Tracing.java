package com.ibm.rdm.core;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;

/**
 * This class provides static methods for handling tracing messages
 */
public final class Tracing {

	static final Map<String, Long> performance = Collections.synchronizedMap(new HashMap<String, Long>());
	private static String indent = "";

	/**
	 * identifies the end of a section of code defined in 
	 * startPerformanceTest
	 */
	public static void endPerformanceTest(String name, long targetTime){
		long time;
		time = System.currentTimeMillis();
		// This throws NullPointerException if startPerformanceTest was not called with this name
		// on this thread. The entry is never removed, so a later end with the same name reuses the
		// old start time.
		time -= performance.get(name+Thread.currentThread().getId());
		// This undoes the indent added by push in startPerformanceTest.
		pop(name);
		if(time > targetTime){
			message("***Performance target exceeded***");
			message("   Actual time: "+time+" > "+targetTime);
		}else{
			message("---Completed: "+name+" in "+"("+time+")---");
		}
	}

	/**
	 *  Retrieves a debug boolean
	 */
	public static boolean getDebugBoolean(String option) {
		return "true".equalsIgnoreCase(Platform.getDebugOption(option)); //$NON-NLS-1$
	}
	
	/**
	 * Returns the debug integer value. Will default if no integer value is found.
	 * The option is only read when the debugOrExtended flag is true.
	 */
	public static int getDebugScopedInteger(String option, boolean debugOrExtended, int def){
		if(debugOrExtended){
			String str = Platform.getDebugOption(option);
			if(str != null) {
				try {
					// An unparsable value is logged and the default is kept.
					def = Integer.parseInt(str);
				} catch (NumberFormatException e) {
					RDMPlatform.log(RDMPlatform.getPluginId(), e);
				}			
			}
		}
		return def;
	}

	/**
	 * Prints a message to standard output
	 */
	public static synchronized void message(String msg) {
		// Continuation lines are indented to the same depth as the first line.
		msg = msg.replaceAll("\n", "\n\t"+indent);
		System.out.println(getTimestamp()+":\t"+indent+msg);
	}

	private static String getTimestamp() {
		StringBuilder builder = new StringBuilder();
		captureTimestamp(builder);
		return builder.toString();
	}

	private static void captureTimestamp(StringBuilder builder) {
		Formatter formatter = new Formatter(builder);
		formatter.format("%tT", Calendar.getInstance());
	}

	/**
	 * Prints a message to standard output with format
	 */
	public static synchronized void messagef(String msg, Object ... objects) {
		StringBuilder b = new StringBuilder();
		captureTimestamp(b);
		b.append(':');
		b.append('\t');
		b.append(indent);
		b.append(msg);
		b.append('\n');
		// msg is part of the format string, so any '%' in it is read as a format specifier.
		System.out.format(b.toString(), objects);
	}

	/**
	 * Pops the last push
	 */
	public static synchronized void pop(String name) {
		// This drops one tab. Calling it more times than push throws
		// StringIndexOutOfBoundsException on the empty indent.
		indent = indent.substring(1);
	}

	/**
	 * Adds a message and increases the indentation of subsequent output
	 */
	public static synchronized void push(String name, String msg) {
		message(msg);
		indent+='\t';
	}
	
	/**
	 * wrapper method for startPerformanceTest(name, message)
	 */
	public static void startPerformanceTest(String name) {
		startPerformanceTest(name, "");
	}
	
	/**
	 * Starts recording the time until the point in code where
	 * endPerformanceTest(name) is called. endPerformanceTest
	 * or pop MUST be called with the same name, otherwise the
	 * indentation of subsequent output is not restored.
	 */
	public static void startPerformanceTest(String name, String message) {
		push(name, "---Starting: "+name+"---");
		if(message.length() > 0) message(message);
		performance.put(name+Thread.currentThread().getId(), System.currentTimeMillis());		
	}

	public static List<String> getDebugStackString(
			StackTraceElement[] stackElems) {

		List<String> stackString = new ArrayList<String>();
		int i;
		if (stackElems == null) {
			stackString.add("Query executed from:");
			// A stack captured here has getDebugStackString as frame 0. The first three frames are
			// skipped so the list starts further up, at the callers.
			i = 3;
			Exception e;

			try {
				throw new Exception();

			} catch (Exception f) {
				e = f;
				stackElems = e.getStackTrace();
			}

		} else {
			stackString.add("Query scheduled from:");
			// Only the first frame of a supplied stack is skipped.
			i = 1;
		}

		for (; i < stackElems.length; ++i) {
			stackString.add('\t' + stackElems[i].toString()); //$NON-NLS-1$
		}
		return stackString;
	}

	public static synchronized void debugThreadAccess(StackTraceElement[] causingStack) {
		// Output is written only when the call is made on the thread named "main".
		if ("main".equals(Thread.currentThread().getName())) { //$NON-NLS-1$
			List<String> msgs = getDebugStackString(causingStack);
			for (String m : msgs) {
				m = m.replaceAll("\n", "\n\t"+indent);
				System.out.println(getTimestamp()+":\t"+indent+m);
			}
			System.out.println(
					getTimestamp()+":**************Access was made from the MAIN thread*******************"); //$NON-NLS-1$
		}
	}
}
