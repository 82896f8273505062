/*
 * Checked exception for a failure to identify a project, with the usual no-argument, message,
 * message-with-cause and cause constructors.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

public class ProjectIdentificationException extends Exception {

	private static final long serialVersionUID = -2886904123774363120L;

	public ProjectIdentificationException() {
		super();
	}

	public ProjectIdentificationException(String msg) {
		super(msg);
	}

	public ProjectIdentificationException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public ProjectIdentificationException(Throwable cause) {
		super(cause);
	}
	
    /**
     * An Exception argument picks this overload over the Throwable one; both pass the cause on
     * unchanged.
     */
    public ProjectIdentificationException(Exception e) {
        super(e);
    }
}
