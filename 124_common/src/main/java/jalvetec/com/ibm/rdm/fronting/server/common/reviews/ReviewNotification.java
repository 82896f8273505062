package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import java.util.List;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;

/**
 * Represents a email notification for a review 
 */
public class ReviewNotification {

	/**
	 * If set as the subject of a Notification then the mail client should not assume a subject
	 */
	public static final String NO_SUBJECT = CommonMessages.ReviewNotification_No_Subject;
	
	private String subject;
	private String content;
	private List<String> participants;
	
	/**
	 * Creates a new Review notification
	 * 
	 * @param subject the mail subject
	 * @param content the mail content
	 * @param participants the recipients
	 */
	ReviewNotification(String subject, String content, List<String> participants) {
		this.subject = subject;
		this.content = content;
		this.participants = participants;
	}
	
	/**
	 * The (optional) subject of the notification email
	 * 
	 * @return the mail subject of this notification
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * The main content of this notification
	 * @return the content of the notification
	 */
	public String getContent() {
		return content;
	}

	/**
	 * The recipients of this notification
	 * @return the list of recipients
	 */
	public List<String> getRecipients() {
		return participants;
	}
	
	
}
