/*
 * Stand-in for the tracer factory of the test-management logging library
 * (com.ibm.rational.test.lm.logging), which no public registry serves. Tracers write to
 * java.util.logging; with no message catalogue, a message is its key followed by its arguments.
 */
package com.ibm.rational.test.lm.logging;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RlmTracer implements ITracer {

	private final Logger logger;

	private RlmTracer(String name) {
		this.logger = Logger.getLogger(name);
	}

	public static ITracer getTracer(String name) {
		return new RlmTracer(name);
	}

	public void error(Class<?> clazz, String method, String messageKey, Object[] arguments) {
		logger.logp(Level.SEVERE, clazz.getName(), method, getMessage(messageKey, arguments));
	}

	public String getMessage(String messageKey, Object[] arguments) {
		if (arguments == null || arguments.length == 0) {
			return messageKey;
		}
		return messageKey + " " + Arrays.toString(arguments); //$NON-NLS-1$
	}
}
