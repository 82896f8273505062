/*
 * Holds the data for one notification: a sender, arrays of required and optional recipients, a
 * title and a text. The fields are set through the constructors or setters and read back through
 * the getters, and appendText can grow the text in place.
 */
package com.ibm.rdm.repository.client.utils;

public class NotificationInfo {

	private RepositoryUtil.RepositoryUser sender;
	/**
	 * The arrays are stored and returned by reference, so a caller's later change to an array
	 * shows here.
	 */
	private RepositoryUtil.RepositoryUser[] recipients;
	/**
	 * No constructor takes this; it stays null until setOptionalRecipients is called.
	 */
	private RepositoryUtil.RepositoryUser[] optionalRecipients;
	private String title;
	private String text;
	
	public NotificationInfo(RepositoryUtil.RepositoryUser sender, RepositoryUtil.RepositoryUser[] recipients) {
		this.recipients = recipients;
		this.sender = sender;
	}
	
	public NotificationInfo(RepositoryUtil.RepositoryUser sender, RepositoryUtil.RepositoryUser[] recipients, String title) {
		this.recipients = recipients;
		this.sender = sender;
		this.title = title;
	}

	public NotificationInfo(RepositoryUtil.RepositoryUser sender, RepositoryUtil.RepositoryUser[] recipients, String title, String text) {
		this.recipients = recipients;
		this.sender = sender;
		this.title = title;
		this.text = text;
	}

	public RepositoryUtil.RepositoryUser getSender() {
		return sender;
	}
	
	public void setSender(RepositoryUtil.RepositoryUser sender) {
		this.sender = sender;
	}
	
	public RepositoryUtil.RepositoryUser[] getRecipients() {
		return recipients;
	}

	public void setRecipients(RepositoryUtil.RepositoryUser[] recipients) {
		this.recipients = recipients;
	}

	public RepositoryUtil.RepositoryUser[] getOptionalRecipients() {
		return optionalRecipients;
	}

	public void setOptionalRecipients(RepositoryUtil.RepositoryUser[] optionalRecipients) {
		this.optionalRecipients = optionalRecipients;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public void appendText(String text) {
		// no text yet (e.g. built without one): start with the appended text
		if (this.text == null) {
			this.text = text;
			return;
		}
		// Once text is non-null, the argument must be non-null, since String.concat(null) throws
		// NullPointerException.
		this.text = this.text.concat(text);
	}
	
}
