/*
 * Stand-in for com.ibm.juno.server.RestException of a REST/serialization framework
 * which can't be had: ends a REST call with an HTTP status and message.
 */
package com.ibm.juno.server;

import com.ibm.juno.core.utils.StringUtils;

public class RestException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int status;

	/** The message takes its arguments in {0} (MessageFormat) or %s (String.format) form. */
	public RestException(int status, String msg, Object... args) {
		super(StringUtils.format(msg, args));
		this.status = status;
	}

	public RestException(int status, Throwable cause) {
		super(cause == null ? null : cause.getLocalizedMessage(), cause);
		this.status = status;
	}

	/** The HTTP status of the response. */
	public int getStatus() {
		return status;
	}
}
