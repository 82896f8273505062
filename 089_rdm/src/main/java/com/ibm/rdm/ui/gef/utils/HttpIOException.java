package com.ibm.rdm.ui.gef.utils;

import java.io.IOException;

/**
 * An I/O failure reported by the server with an HTTP response code, so that callers can react to
 * particular codes such as 410 (gone).
 */
public class HttpIOException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * The server's HTTP status code, kept so callers can test it without parsing the message.
	 */
	private final int responseCode;

	public HttpIOException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
