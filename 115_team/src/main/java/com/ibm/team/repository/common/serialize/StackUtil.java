package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.common.serialize.internal.nls.Messages;
import com.ibm.team.repository.common.util.NLS;

import java.lang.reflect.Method;
import java.util.UUID;

import org.apache.commons.logging.Log;

/**
 * Utility methods for serializers.
 */
public abstract class StackUtil {

	/**
	 * Name of the property which indicates to the serializers if Exceptions should be serialized via the JSON protocol
	 */
	public static final String NEVER_SERIALIZE_EXCEPTION_PROPERTY = "com.ibm.team.repository.neverSerializeExceptions"; //$NON-NLS-1$
	/**
	 * Default value is to NOT send exceptions over
	 */
	public static final String NEVER_SERIALIZE_EXCEPTION_DEFAULT = "true"; //$NON-NLS-1$

	/**
	 * Returns a stack containing only the elements of m and all following elements
	 * 
	 * @param m
	 * @return A stack trace.  
	 */
	public static StackTraceElement[] pruneDownTo(Method m, StackTraceElement[] trace) {
		int pruneTo;
		String className = m.getDeclaringClass().getCanonicalName();
		String methodName = m.getName();
		// Matches by canonical class name and method name only, so overloads and nested classes
		// whose canonical name differs from the frame's binary name will not match.
		for(pruneTo = 0; pruneTo < trace.length; pruneTo++) {
			StackTraceElement frame = trace[pruneTo];
			if(frame.getClassName().equals(className) && frame.getMethodName().equals(methodName)) break;
		}  

		// No matching frame means the trace is returned unchanged, not copied.
		if(pruneTo >= trace.length)
			return trace;

		int start = 0;
		// Keeps the matched frame and everything after it, for example a 10-frame trace matched at
		// index 3 gives frames 3 to 9.
		int length = trace.length - pruneTo;
		StackTraceElement[] toReturn = new StackTraceElement[length];
		System.arraycopy(trace, pruneTo, toReturn, start, length - start);

		return toReturn;
	}

	/**
	 * Returns a stack containing the elements up to and including the last frame
	 * whose class name ends with the given class name.
	 * @param className the class name suffix to search for
	 */
	public static StackTraceElement[] pruneUpTo(String className, StackTraceElement[] trace) {
		int pruneTo;
		// Searches from the bottom, so the last matching frame wins, not the first; endsWith also
		// matches any class whose name merely ends in the suffix.
		for(pruneTo = trace.length - 1; pruneTo >= 0; pruneTo--) {
			StackTraceElement frame = trace[pruneTo];
			if(frame.getClassName().endsWith(className)) break;
		}

		if(pruneTo < 0)
			return trace;

		// Keeps frames 0 through the match inclusive, for example a match at index 4 gives 5
		// frames.
		StackTraceElement[] toReturn = new StackTraceElement[pruneTo + 1];
		System.arraycopy(trace, 0, toReturn, 0, toReturn.length);
		return toReturn;
	}

	public static StackTraceElement[] append(StackTraceElement[] trace, StackTraceElement[] toAppend) {
		StackTraceElement[] toReturn = new StackTraceElement[trace.length + toAppend.length];
		System.arraycopy(trace, 0, toReturn, 0, trace.length);
		System.arraycopy(toAppend, 0, toReturn, trace.length, toAppend.length);
		return toReturn;
	}
	
	public static boolean shouldAvoidSerializingExceptions() {
		// Any value other than "true" (case ignored) enables serialization; unset defaults to
		// never serializing.
		return System.getProperty(NEVER_SERIALIZE_EXCEPTION_PROPERTY, NEVER_SERIALIZE_EXCEPTION_DEFAULT).equalsIgnoreCase("true"); //$NON-NLS-1$
	}
	
	/**
	 * Returns a user message for an exception that is not sent to the client.
	 * The exception is logged if a log is given, together with the UUID of the log message
	 * for later discovery.
	 * 
	 * @param exception
	 * @param log
	 * @param identifyingUUID
	 */
	public static final String formatNoStackTrace(Throwable exception, Log log, UUID identifyingUUID) {
		// A fresh UUID is generated when none is given, so the user message always carries an id
		// matching the logged entry.
		if(identifyingUUID == null) identifyingUUID = UUID.randomUUID();
		if(log != null) {
			String logPattern = Messages.getServerString("JSONSerializer.ExceptionPlaceholderLoggedMessage");
			String logMessage = NLS.bind(logPattern, identifyingUUID);
			log.error(logMessage, exception);
		}
		
		String userPattern = Messages.getClientString("JSONSerializer.ExceptionPlaceholderUserMessage");
		// The exception message is inserted as-is into the user-facing text.
		return NLS.bind(userPattern, exception.getMessage(), identifyingUUID);
	}
}
