package com.ibm.rdm.fronting.server.services.documentConverter.internal;

import com.ibm.rdm.fronting.server.exception.RRSException;

/**
 * A status whose code is the HTTP status to answer with.
 */
public class RDMHttpStatus extends RDMStatus {

	/** The status of a failed request: the exception's HTTP status and message. */
	public RDMHttpStatus(RRSException e) {
		// Always an error, whatever the code; the code in text form doubles as the name.
		super(ERROR, e.getErrorCode(), e.getMessage(), e, String.valueOf(e.getErrorCode()));
	}

	public RDMHttpStatus(int httpStatus, String message, Throwable exception, String name) {
		// Codes of 400 and above are errors: 404 gives ERROR, 302 gives OK_SEVERITY.
		super(httpStatus >= 400 ? ERROR : OK_SEVERITY, httpStatus, message, exception, name);
	}
}
