/*
 * Stand-in for the tracer interface of the test-management logging library
 * (com.ibm.rational.test.lm.logging), which no public registry serves. Only the members called by
 * the repository proxy's AuthenticationUtil are declared.
 */
package com.ibm.rational.test.lm.logging;

public interface ITracer {

	/**
	 * Logs an error identified by a message key, for the given class and method.
	 */
	void error(Class<?> clazz, String method, String messageKey, Object[] arguments);

	/**
	 * The text of the message with the given key and arguments.
	 */
	String getMessage(String messageKey, Object[] arguments);
}
