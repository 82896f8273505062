package com.ibm.rdm.logging;

/**
 * A named logger of the product's logging subsystem.
 */
public interface Log {

	void warn(String message);

	void warn(String message, Throwable t);

	/**
	 * An error always carries a throwable; there is no message-only error.
	 */
	void error(String message, Throwable t);
}
