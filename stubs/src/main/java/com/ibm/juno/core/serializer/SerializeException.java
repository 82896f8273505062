/*
 * Stand-in for com.ibm.juno.core.serializer.SerializeException of the maker's REST/serialization
 * framework, which can't be had: a value could not be serialized.
 */
package com.ibm.juno.core.serializer;

import com.ibm.juno.core.utils.StringUtils;

public class SerializeException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The message takes its arguments in {0} (MessageFormat) or %s (String.format) form. */
	public SerializeException(String msg, Object... args) {
		super(StringUtils.format(msg, args));
	}

	public SerializeException(Throwable cause) {
		super(cause == null ? null : cause.getLocalizedMessage(), cause);
	}
}
