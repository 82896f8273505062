package com.ibm.rdm.fronting.server.services.mail.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.services.process.internal.Member;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * Builds the raw message text that ISendMailService posts to the mailer.
 */
public class MailServiceUtil
{

	/**
	 * Builds a string of SMTP formatted contents as HTML in UTF-8.
	 * 
	 * The sender name and the subject are written as UTF-8 Base64 encoded words.
	 * 
	 * @param from
	 * @param toList
	 * @param subject
	 * @param contents body of the message.
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String getSMTPContents(Member from, List<String> toList, String subject, String contents) throws UnsupportedEncodingException
	{
		return getSMTPContents(from, toList, subject, contents, "text/html; charset=\"UTF-8\";"); //$NON-NLS-1$
	}

	/**
	 * Builds a string of SMTP formatted contents.
	 * 
	 * The sender name and the subject are written as UTF-8 Base64 encoded words.
	 * 
	 * @param from
	 * @param toList
	 * @param subject
	 * @param contents body of the message.
	 * @param contentType
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String getSMTPContents(Member from, List<String> toList, String subject, String contents, String contentType) throws UnsupportedEncodingException
	{
		String fromName = from.getUserName();
		// Falls back to the user id when the user name is null or empty; if that is empty too, no
		// From header is written.
		if (fromName == null || fromName.length() == 0) //$NON-NLS-1$
			fromName = from.getUserId();

		String fromString = "";
		if (fromName.length() > 0) //$NON-NLS-1$
			fromString = "\"" + encode(fromName) + "\" <" + from.getEmailAddress() + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		StringBuffer toString = new StringBuffer();
				
		// Recipients are joined with commas and the trailing comma is removed, so ["a@x", "b@y"]
		// gives "a@x,b@y". An empty list gives a bare "To:" line.
		for (String to :  toList)
		{
			toString.append(to + ","); 
		}
		if (toString.length()>0)
			toString.deleteCharAt(toString.length()-1);

		StringBuilder messageBuilder = new StringBuilder();

		messageBuilder.append("To:");//$NON-NLS-1$
		messageBuilder.append(toString.toString());
		messageBuilder.append("\n");//$NON-NLS-1$

		if (fromString.length() > 0)//$NON-NLS-1$
		{
			messageBuilder.append("From:"); //$NON-NLS-1$
			messageBuilder.append(fromString);
			messageBuilder.append("\n"); //$NON-NLS-1$
		}

		// A null subject leaves out the Subject header entirely.
		if (subject != null)
		{
			messageBuilder.append("Subject: "); //$NON-NLS-1$
			messageBuilder.append(encode(subject));
			messageBuilder.append("\n"); //$NON-NLS-1$
		}

		messageBuilder.append("Mime-Version: 1.0;\n");//$NON-NLS-1$ //$NON-NLS-2$
		messageBuilder.append("Content-Type: " + contentType + "\n");//$NON-NLS-1$ //$NON-NLS-2$
		// The blank line ends the headers; everything after it is the body.
		messageBuilder.append("Content-Transfer-Encoding: 8bit;\n\n");//$NON-NLS-1$//$NON-NLS-2$
		messageBuilder.append(contents);

		return messageBuilder.toString();
	}

	/**
	 * Wraps text as an RFC 2047 encoded word, so "Hi" becomes "=?UTF-8?B?SGk=?=".
	 */
	private static String encode(String string) throws UnsupportedEncodingException
	{
		StringBuilder builder = new StringBuilder();
		builder.append("=?UTF-8?B?");//$NON-NLS-1$

		byte[] bytes = Base64.encodeBase64(string.getBytes(CharSet.Utf8.toString()));
		// Base64 output is plain ASCII, so converting it with the default charset keeps it
		// unchanged.
		builder.append(new String(bytes));

		builder.append("?=");//$NON-NLS-1$

		return builder.toString();
	}

}
