/*
 * Checked exception carrying a REST response-code failure, with the usual no-argument, message,
 * message-with-cause and cause constructors.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

public class RESTResponseCodeException extends Exception {

	private static final long serialVersionUID = -4890572980206335200L;

	public RESTResponseCodeException() {
		super();
	}

	public RESTResponseCodeException(String msg) {
		super(msg);
	}

	public RESTResponseCodeException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public RESTResponseCodeException(Throwable cause) {
		super(cause);
	}
	
    /**
     * An Exception argument resolves here rather than to the Throwable overload; both behave the
     * same.
     */
    public RESTResponseCodeException(Exception e) {
        super(e);
    }
}
