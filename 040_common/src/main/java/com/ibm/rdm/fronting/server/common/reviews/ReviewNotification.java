/*
 * Immutable carrier for one notification about a review: a subject, a body and the list of
 * recipient identifiers.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.CommonMessages;

import java.util.List;

/**
 * Represents a review notification
 *
 */
public class ReviewNotification {
	
	/**
	 * Localized fallback subject text.
	 */
	public static final String NO_SUBJECT = CommonMessages.ReviewNotification_No_Subject;

	private String subject;
	private String content;
	private List<String> participants;

	/**
	 * Package-private, so notifications are created only from within this package. The list
	 * reference is kept as given and is returned by getRecipients.
	 */
	ReviewNotification(String subject, String content, List<String> participants) {
		this.subject = subject;
		this.content = content;
		this.participants = participants;
	}

	public String getSubject() {
		return subject;
	}

	public String getContent() {
		return content;
	}
	
	public List<String> getRecipients() {
		return participants;
	}
}
