package com.ibm.team.repository.service;

import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.Multipart;

public interface IMailerService {

	/**
	 * Every mail configuration property name below begins with this prefix. Renaming it renames
	 * every key at once and breaks configurations that already exist.
	 */
	String TASK_ID_PROP_PREFIX = "notification.mail.";

	String PROP_MAIL_ENABLED = TASK_ID_PROP_PREFIX + "enabled";

	String PROP_WHITELIST = TASK_ID_PROP_PREFIX + "whitelist";

	/**
	 * When this is enabled, sending to an address not on the whitelist fails with
	 * NotOnWhitelistException.
	 */
	String PROP_RESTRICT_TO_WHITELIST = TASK_ID_PROP_PREFIX + "restrict_to_whitelist";
	
	String PROP_SMTP_SERVER = TASK_ID_PROP_PREFIX + "smtp.server";

	String PROP_SMTP_SERVER_PORT = TASK_ID_PROP_PREFIX + "smtp.server.port";

	/**
	 * Holds the SMTP password, so its value should not be logged or echoed.
	 */
	String PROP_SMTP_PASSWORD = TASK_ID_PROP_PREFIX + "smtp.password";

	String PROP_SMTP_USER = TASK_ID_PROP_PREFIX + "smtp.user";

	String PROP_SMTP_STARTTLS = TASK_ID_PROP_PREFIX + "smtp.starttls";

	String PROP_REPLY = TASK_ID_PROP_PREFIX + "reply";

	String PROP_FROM_NAME = TASK_ID_PROP_PREFIX + "from_name";

	String PROP_FROM = TASK_ID_PROP_PREFIX + "from";
	
	/**
	 * Controls whether an open SMTP transport is reused; the suffix suggests a NOOP probe before
	 * reuse.
	 */
	String PROP_REUSE_TRANSPORT_NOOP = TASK_ID_PROP_PREFIX + "reuse_transport_noop";
	
	public boolean isMailEnabled();
	
	public MailSender getDefaultSender();

	/**
	 * Allows the sending of a multipart MIME message
	 * 
	 * @param sender - an object that represents the sender of the e-mail over SMTP
	 * @param to - recipient e-mail address
	 * @param cc - carbon copy address(es)
	 * @param body - Content of mail
	 * @param subject - Subject of mail
	 * @throws MessagingException
	 */
	public abstract void sendMultipartMail(MailSender sender, String to, String cc, Multipart body, String subject) throws MessagingException;
	
	/**
	 * Method for sending a bare bones simple e-mail message
	 * 
	 * @param sender - an object that represents the sender of the e-mail over SMTP
	 * @param to - recipient e-mail address
	 * @param cc - carbon copy address(es)
	 * @param body - Content of mail
	 * @param subject - Subject of mail
	 * @throws MessagingException
	 */
	public abstract void sendMail(MailSender sender, String to, String cc, String body,
			String subject) throws MessagingException;

	/**
	 * Method for sending a raw email message.  The input stream may
	 * represent any valid RFC822 email.
	 *
	 * @param rawEmail An email in raw RFC822 format
	 * @throws MessagingException
	 * @throws IOException
	 */
	public void sendRawMail(InputStream rawEmail) throws MessagingException, IOException;

	/**
	 * Character set used for mail content. This is a standard Java charset name.
	 */
	public static final String ENCODING = "UTF-8"; //$NON-NLS-1$
}
