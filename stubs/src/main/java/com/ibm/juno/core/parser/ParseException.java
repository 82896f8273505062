/*
 * Stand-in for com.ibm.juno.core.parser.ParseException of a REST/serialization framework
 * which can't be had: input could not be parsed into the requested type.
 */
package com.ibm.juno.core.parser;

import com.ibm.juno.core.utils.StringUtils;

public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The message takes its arguments in {0} (MessageFormat) or %s (String.format) form. */
	public ParseException(String msg, Object... args) {
		super(StringUtils.format(msg, args));
	}

	public ParseException(Throwable cause) {
		super(cause == null ? null : cause.getLocalizedMessage(), cause);
	}
}
