package com.ibm.team.repository.service;

import javax.mail.MessagingException;

/**
 * An exception that is thrown when attempting to send mail to an address
 * that is not on the whitelist while 
 * {@value IMailerService#PROP_RESTRICT_TO_WHITELIST} is enabled.
 *
 */
public class NotOnWhitelistException extends MessagingException {

	/**
	 * Fixed serial id, so serialized instances stay compatible across builds.
	 */
	private static final long serialVersionUID = 1972723173089632409L;

	/**
	 * Constructs a MessagingException with no detail message.
	 **/
	public NotOnWhitelistException() {
		super();
	}

	/**
	 * Constructs a MessagingException with the specified detail message.
	 *
	 * @param s the detail message
	 **/
	public NotOnWhitelistException(String s) {
		super(s);
	}

	/**
	 * Constructs a MessagingException with the specified detail
	 * message and exception.
	 *
	 * @param s the detail message
	 * @param e the exception
	 **/
	public NotOnWhitelistException(String s, Exception e) {
		super(s, e);
		// The two-argument super constructor has already been given e. Throwable.initCause throws
		// IllegalStateException if a cause is already set, so this call relies on the
		// MessagingException constructor not setting one.
		initCause(e);
	}
}
