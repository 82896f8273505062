/*
 * Builds an SMTP command script for one notification: HELO, the envelope sender and recipients,
 * DATA, headers, a blank line and the body, and optionally the end-of-data dot and QUIT. Header
 * values have line breaks flattened, and body lines that start with a dot get a second dot. The
 * last script built is kept for getFormattedMessage.
 */
package com.ibm.rdm.repository.client.utils;

public class MailWrapper {
	public static String TERMINATOR = "\r\n";
	public static String SPACE_SEPARATOR = " ";
	/**
	 * Defaults to CRLF; setTerminator affects later formatMessage calls only, not an already
	 * stored message.
	 */
	private String terminator = TERMINATOR;
	private NotificationInfo notification;

	private String formattedMessage;
	
	public MailWrapper(NotificationInfo notification){
		this.notification = notification;
	}

	public void setTerminator(String terminator) {
		this.terminator = terminator;
	}
	
	public String formatMessage(boolean withQUIT){
		StringBuilder builder = new StringBuilder("HELO");
		builder.append(terminator);
		builder.append("mail from:");
		builder.append(SPACE_SEPARATOR);
		builder.append(singleLine(notification.getSender().getEmail()));
		builder.append(terminator);
		for (RepositoryUtil.RepositoryUser user : notification.getRecipients()){
			builder.append("rcpt to:");
			builder.append(SPACE_SEPARATOR);
			builder.append(singleLine(user.getEmail()));
			builder.append(terminator);
		}
		builder.append("data");
		builder.append(terminator);
		builder.append("Subject:");
		builder.append(SPACE_SEPARATOR);
		builder.append(singleLine(notification.getTitle()));
		builder.append(terminator);
		builder.append("from:");
		builder.append(SPACE_SEPARATOR);
		builder.append(singleLine(notification.getSender().getEmail()));
		builder.append(terminator);
		// Every address is followed by a comma, including the last one, so recipients a and b give
		// "to: a,b,".
		builder.append("to:");
		builder.append(SPACE_SEPARATOR);
		for (RepositoryUtil.RepositoryUser user : notification.getRecipients()){
			builder.append(singleLine(user.getEmail()));
			builder.append(",");
		}
		builder.append(terminator);
		// A cc line is written whenever the array is not null; an empty array still gives a bare
		// "cc: " line.
		RepositoryUtil.RepositoryUser[] ccs = notification.getOptionalRecipients();
		if (ccs != null){
			builder.append("cc:");
			builder.append(SPACE_SEPARATOR);
			for (RepositoryUtil.RepositoryUser user : ccs){
				builder.append(singleLine(user.getEmail()));
				builder.append(",");
			}
			builder.append(terminator);
		}
		// The HTML headers are added only when the body starts with exactly "<html>"; the match is
		// case-sensitive.
		if (notification.getText() != null && notification.getText().startsWith("<html>")){			
			builder.append("Mime-Version: 1.0;");
			builder.append(terminator);
			builder.append("Content-Type: text/html; charset=\"UTF-8\";");
			builder.append(terminator);
			builder.append("Content-Transfer-Encoding: 7bit;");
			builder.append(terminator);
		}
		// This blank line separates the headers from the body.
		builder.append(terminator);
		builder.append(dotStuff(notification.getText()));
		builder.append(terminator);
		// Without QUIT, the script ends after the body, without the lone dot that closes DATA.
		if (withQUIT){
			builder.append(".");
			builder.append(terminator);
			builder.append("quit");
			builder.append(terminator);
		}
		formattedMessage = builder.toString();
		return formattedMessage;
	}
	
	/**
	 * Each run of CR/LF characters becomes one space, so "a\r\nb" becomes "a b". A null value is
	 * returned as null, which StringBuilder appends as "null".
	 */
	private static String singleLine(String value) {
		if (value == null) {
			return null;
		}
		return value.replaceAll("[\\r\\n]+", " ");
	}

	private static String dotStuff(String text) {
		if (text == null) {
			return null;
		}
		// The (?m) flag makes ^ match at every line start, so each line beginning ".x" becomes
		// "..x".
		return text.replaceAll("(?m)^\\.", "..");
	}

	public String getFormattedMessage(){
		// On first use this builds the script without QUIT; after that it returns the stored
		// script.
		if (formattedMessage == null){
			return formatMessage(false);
		}
		return formattedMessage;
	}

}
