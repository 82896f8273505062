/*
 * Turns the result of a code review save into an activity-stream change event and notification
 * emails, plus separate emails to users mentioned with @ in comments. emitNotifications is the
 * entry point: it turns added issues, added comments and summary changes into text descriptions
 * grouped by author and issue, gathers recipients, fetches the needed contributors in one call,
 * and has buildUpdateDescription render matching HTML and plain text. Mail is not sent inline:
 * emitEmail resolves addresses, and queueEmails puts a MIME message on a bounded in-memory queue
 * guarded by its own lock and schedules an asynchronous task. sendQueuedMessages later drains that
 * queue. Mentions are found with PATTERN and mailed one email per mention by emitMentions.
 */
package com.ibm.team.filesystem.reviews.service.internal;

import com.ibm.team.filesystem.reviews.common.CodeReviewUtil;
import com.ibm.team.filesystem.reviews.common.ICodeReview;
import com.ibm.team.filesystem.reviews.common.ICodeReviewSaveResult;
import com.ibm.team.filesystem.reviews.common.ICodeReviewService;
import com.ibm.team.filesystem.reviews.common.IIssue;
import com.ibm.team.filesystem.reviews.common.IVersionableIssueGroup;
import com.ibm.team.filesystem.reviews.common.internal.Issue;
import com.ibm.team.filesystem.reviews.common.internal.IssueEvent;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ChangeEvent;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IAsynchronousTaskSchedulerService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.MailSender;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.model.IApproval;
import com.ibm.team.workitem.common.model.IApprovals;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class CodeReviewNotificationService extends AbstractService implements ICodeReviewNotificationService {

	/*
	 * Double-byte characters that may not appear in a user id
	 */
	public static final String DBCS_NOT_ALLOWED_IN_USERID = "。、＜＞（）：；｛｝＼［］’‘＊，－．"; //$NON-NLS-1$
	/**
	 * Holds the body of a regex character class rather than a literal list: \\s covers any
	 * whitespace and the square brackets are escaped, so the patterns below can splice it between
	 * [ and ] or [^ and ] together with the double-byte set.
	 */
	private static final String NOT_ALLOWED_IN_USERID = "\\s,<>():;{}\\[\\]'`*\u00c2\u00a0"; //$NON-NLS-1$
	private static final String STOPPERS = ".!&%@\"" + NOT_ALLOWED_IN_USERID + DBCS_NOT_ALLOWED_IN_USERID; //$NON-NLS-1$
	/**
	 * A single-character class for what may sit right before the @ of a mention: a stopper, any
	 * character banned from user ids, or a hyphen. Letters and digits are absent, so the @ in an
	 * address such as name@host follows a letter and does not start a mention.
	 */
	private static final String BEFOREAT = "[.!&%@\"" + NOT_ALLOWED_IN_USERID + DBCS_NOT_ALLOWED_IN_USERID + "\\-]"; //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Matches one character that is neither a stopper nor banned; an id must begin and end with
	 * such a character, so punctuation right after a mention is left out of the id.
	 */
	private static final String NONSTOPPERS = "[^.!&%@\"" + NOT_ALLOWED_IN_USERID + DBCS_NOT_ALLOWED_IN_USERID + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String USERID_START_OR_END = NONSTOPPERS;
	/**
	 * Middle characters exclude only banned characters, so an id may carry a period, exclamation
	 * mark, ampersand, percent sign, @ or double quote inside it, but not at either end.
	 */
	private static final String USERID_MIDDLE = "[^" + NOT_ALLOWED_IN_USERID + DBCS_NOT_ALLOWED_IN_USERID + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String SIMPLE_USERID = NONSTOPPERS + "+"; //$NON-NLS-1$
	private static final String COMPLEX_USERID = "(" + USERID_START_OR_END + USERID_MIDDLE + "+" + USERID_START_OR_END + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final String USERID = "(" + COMPLEX_USERID + "|" + SIMPLE_USERID + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/*
	 * Regex for capturing user mentions in plain text.
	 *
	 * GROUP 1: start of text or a delimiter before the @
	 * GROUP 2: the @
	 * GROUP 3: the user id
	 */
	public static final Pattern PATTERN =
			Pattern.compile("(^|" + BEFOREAT + ")" //$NON-NLS-1$ //$NON-NLS-2$
					+ "(@)" //$NON-NLS-1$
					+ USERID,
					Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	/**
	 * Group 3 is the outer group built by USERID, and the parentheses inside COMPLEX_USERID form
	 * group 4, so the whole id is read from group 3 whichever alternative matched.
	 */
	private static final int USERNAME_GROUP = 3;
	private final static String UTF_8 = "UTF-8"; //$NON-NLS-1$
	/**
	 * Compared against the queue size with a strict greater-than before each enqueue, so an
	 * enqueue goes through while the queue holds up to 100 entries and the queue can reach 101.
	 */
	private static final int MAX_QUEUE_SIZE = 100;

	/**
	 * One pending message: the same subject and MIME body go out separately to each address in the
	 * list, whose reference is stored as passed in.
	 */
	private static class QueuedEmail {
		final List<String> toAddresses;
		final String subj;
		final MimeMultipart message;

		public QueuedEmail(List<String> toAddress, String subj, MimeMultipart message) {
			this.toAddresses = toAddress;
			this.subj = subj;
			this.message = message;
		}
	}

	// The queue to maintain the emails that will be served out to the MailSender.
	private final Queue<QueuedEmail> pendingEmails = new LinkedList<>();

	/**
	 * Builds a multipart/alternative message, adds it to pendingEmails and schedules the batch
	 * send task. Returns false and queues nothing when the queue is over its limit or mail is
	 * disabled. A MessagingException while building the parts is rethrown as
	 * TeamRepositoryException.
	 */
	public boolean queueEmails(List<String> toAddresses, String subj, String plainBody, String htmlBody)
			throws TeamRepositoryException {
		// Check to see if the maximum queue size has been reached
		boolean tooBig = false;
		synchronized (pendingEmails) {
			tooBig = pendingEmails.size() > MAX_QUEUE_SIZE;
		}
		if (tooBig) {
			getLog().info(Messages.CodeReviewNotificationService_DROPPED_EMAIL_NOTIFICATION);
			return false;
		}

		// Nothing is queued when mail is disabled
		IMailerService mailSvc = (IMailerService) getService(IMailerService.class);
		// Checked after the size check, so a full queue is logged as a dropped notification even
		// when mail is off.
		if (!mailSvc.isMailEnabled()) {
			return false;
		}

		MimeMultipart message;
		try {
			// Create the message with all of its parts
			MimeBodyPart plainPart = new MimeBodyPart();
			plainPart.setText(plainBody, UTF_8);
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setText(htmlBody, UTF_8);
			// setText with a charset labels the part as plain text, so the HTML part needs its
			// content type set explicitly.
			htmlPart.setHeader("Content-type", "text/html; charset=UTF-8");
			// In an alternative multipart, mail readers prefer the last part they can render,
			// which is why the HTML part is added after the plain one.
			message = new MimeMultipart("alternative");
			message.addBodyPart(plainPart);
			message.addBodyPart(htmlPart);
		} catch (MessagingException e) {
			throw new TeamRepositoryException(e);
		}

		QueuedEmail enqueued = new QueuedEmail(toAddresses, subj, message);
		synchronized (pendingEmails) {
			pendingEmails.add(enqueued);
		}

		// Schedule the batch task that sends the queued emails
		IAsynchronousTaskSchedulerService taskSvc = (IAsynchronousTaskSchedulerService) getService(IAsynchronousTaskSchedulerService.class);
		// Runs after each successful enqueue; the component id and the task name identify to the
		// scheduler which task to run.
		taskSvc.schedule(getComponentId(), "codeReviewBatchEmailTask");
		return true;
	}

	/**
	 * Drains pendingEmails one message at a time until poll returns null, and sends a separate
	 * mail to each recipient through the mailer's default sender. A failure for one address is
	 * logged and the loop continues with the next address; a failed message is not put back on the
	 * queue.
	 */
	public void sendQueuedMessages() {
		IMailerService mailSvc = (IMailerService) getService(IMailerService.class);
		MailSender defaultSender = mailSvc.getDefaultSender();

		QueuedEmail toSend;
		while ((toSend = nextEmailToSend()) != null) {
			for (String recipient : toSend.toAddresses) {
				try {
					mailSvc.sendMultipartMail(defaultSender, recipient, toSend.subj, toSend.message, null);
				} catch (MessagingException e) {
					getLog().info(Messages.CodeReviewNotificationService_FAILED_TO_SEND_CODE_REVIEW_NOTIFICATION_EMAIL, e);
				}
			}
		}
	}

	/**
	 * Holds the lock only for the poll and not while mail is sent, so queueEmails can keep adding
	 * during a drain, and the same loop picks those messages up.
	 */
	private QueuedEmail nextEmailToSend() {
		QueuedEmail email;
		synchronized (pendingEmails) {
			email = pendingEmails.poll();
		}
		return email;
	}

	/**
	 * Gives only a snapshot taken under the lock; the queue may change as soon as this returns.
	 */
	public boolean hasQueuedMessages() {
		boolean z = false;
		synchronized (pendingEmails) {
			z = pendingEmails.size() > 0;
		}
		return z;
	}

	/**
	 * Renders the body shared by the update email and the change event. Created issues come first,
	 * each credited to the logged-in user; then, for each event author, that author's issues in
	 * issue-number order, with one list entry per recorded description. Authors missing from users
	 * are logged and skipped. Both buffers are filled in step, so the HTML and the plain text
	 * cover the same issues in the same order.
	 */
	private PlainTextAndHtmlPair buildUpdateDescription(IContributor loggedInUser, Map<UUID, IContributor> users,
			ICodeReview cr, IWorkItem wi, Map<UUID, IIssue> issues, Map<UUID, Map<UUID, List<String>>> issueSpecificEvents,
			Set<UUID> newlyAddedIssues) {
		// This sorted set is reused below: it is cleared and refilled for each author.
		SortedSet<IIssue> sorted = new TreeSet<>(CodeReviewUtil.getIssueNumberComparator());
		sorted.addAll(issues.values());

		// The capacity is a guess of 250 characters per issue, so four issues start the builder at
		// 1000 characters; it grows as needed.
		StringBuilder htmlBuf = new StringBuilder(issues.size() * 250); // Just an inexpensive estimate for how many
																		// bytes will be necessary
		StringBuilder plainBuf = new StringBuilder(issues.size() * 200); // Just an inexpensive estimate for how many
																			// bytes will be necessary

		// First write out the created issues
		for (IIssue issue : sorted) {
			if (newlyAddedIssues.contains(issue.getIssueId())) {
				createHtmlBoldText(htmlBuf, NLS.bind(Messages.CodeReviewNotificationService_CREATED,
						new Object[] { sanitize(loggedInUser.getName()), makeIssueLink(cr, issue), makeWorkItemLink(wi) }));

				// The plain text names the user unescaped, while the HTML line above passes the
				// name through sanitize because it is markup.
				plainBuf.append(NLS.bind(Messages.CodeReviewNotificationService_CREATED_ISSUE, new Object[] { loggedInUser.getName(),
						issue.getIssueNumber(), sanitize(issue.getSummary()), wi.getId(), wi.getHTMLSummary().getPlainText() }));
				plainBuf.append("\n"); //$NON-NLS-1$
			}
		}

		// Now create an entry for each user that has edited an issue that already existed prior to this current
		// codereview issue save
		for (Map.Entry<UUID, Map<UUID, List<String>>> userEvents : issueSpecificEvents.entrySet()) {
			// Get the user specific information
			UUID authorUUID = userEvents.getKey();
			IContributor user = users.get(authorUUID);
			// Null means the permission-aware fetch in emitNotifications returned no contributor
			// record for this author, so this author's events are left out of the description.
			if (user == null) {
				getLog().error(
						new StringBuilder("A contributor with the following ID was not fetched: ").append(authorUUID.getUuidValue()).toString()); //$NON-NLS-1$
				continue;
			}

			// First sort the issues that were updated by the user
			sorted.clear();

			// Add the issues this user has events for to this set.
			// Issues that are not in the issues map are skipped.
			Map<UUID, List<String>> issueToEventsMap = userEvents.getValue();
			for (UUID issueUUID : issueToEventsMap.keySet()) {
				IIssue issue = issues.get(issueUUID);
				if (issue != null) {
					sorted.add(issue);
				}
			}

			// Write out the issues specific edits
			for (IIssue issue : sorted) {

				// If there is more than one issue edited or the new issue was not a newly added Issue
				if (sorted.size() > 1 || !newlyAddedIssues.contains(issue.getIssueId())) {
					createHtmlBoldText(htmlBuf,
							NLS.bind(Messages.CodeReviewNotificationService_UPDATED, new Object[] { sanitize(user.getName()),
									makeIssueLink(cr, issue), makeWorkItemLink(wi) }));
					plainBuf.append(
							NLS.bind(Messages.CodeReviewNotificationService_UPDATED_2, new Object[] { user.getName(),
									issue.getIssueNumber(), sanitize(issue.getSummary()), wi.getId(),
									wi.getHTMLSummary().getPlainText() }));
					htmlBuf.append("<br/><ul style=\"margin-top: 0px; padding-top: 0px;\">");
					plainBuf.append("\n");
				}

				List<String> issueEvents = issueToEventsMap.get(issue.getIssueId());
				if (issueEvents != null) {
					for (String event : issueEvents) {
						createHtmlList(htmlBuf, event);
						plainBuf.append(" - "); //$NON-NLS-1$
						plainBuf.append(event);
						plainBuf.append("\n"); //$NON-NLS-1$
					}
				}
				htmlBuf.append("</ul>");
				plainBuf.append("\n");
				// Each plain-text issue block ends with the link to the review issue, since plain
				// text has no anchors; in HTML the link is carried by the header.
				plainBuf.append(NLS.bind(Messages.CodeReviewNotificationService_REFERENCE,
						CodeReviewUtil.makeCodeReviewUri(getRequestRepositoryURL(), cr, issue)));
				plainBuf.append("\n\n");
			}
		}

		// Callers read the markup back with html.getPlainText(), both to test for an empty
		// description and to fill the HTML mail part and the change event.
		return new PlainTextAndHtmlPair(XMLString.createFromPlainText(htmlBuf.toString()), plainBuf.toString());
	}

	/**
	 * Appends text inside bold tags as given; callers escape user text with sanitize before it
	 * gets here.
	 */
	private void createHtmlBoldText(StringBuilder htmlBuf, String text) {
		htmlBuf.append("<b>");
		htmlBuf.append(text);
		htmlBuf.append("</b>");
	}

	/**
	 * Appends a list item as given; comment descriptions reach it already escaped by
	 * updateIssueSpecificEventsForEvent.
	 */
	private void createHtmlList(StringBuilder htmlBuf, String text) {
		htmlBuf.append("<li>");
		htmlBuf.append(text);
		htmlBuf.append("</li>");
	}

	/**
	 * Holds the distinct user ids found in a single comment event, together with the issue, so
	 * that emitMentions can link to where the mention was made.
	 */
	private static class CodeReviewMention {
		final Collection<String> usernames; // Usernames to notify
		final IIssue issue; // Issue where the mention occurred
		final IssueEvent event; // Event where mention occurred

		public CodeReviewMention(HashSet<String> mentioned, IIssue issue, IssueEvent event) {
			this.usernames = mentioned;
			this.issue = issue;
			this.event = event;
		}
	}

	/**
	 * Carries one update in two formats; html holds markup wrapped in an XMLString and is read
	 * back through getPlainText.
	 */
	private static class PlainTextAndHtmlPair {
		final XMLString html;
		final String plain;

		public PlainTextAndHtmlPair(XMLString html, String plain) {
			this.html = html;
			this.plain = plain;
		}
	}

	/**
	 * Called with a save result and works in three passes. First it records each added issue,
	 * added comment and summary change as text under its author and issue, collecting @ mentions
	 * from comments on the way. Next it gathers recipient handles and fetches the contributors it
	 * needs. Finally it emits one change event and email when there is something to describe, and
	 * one email per mention. Entries with out-of-range indices are logged and skipped.
	 */
	public void emitNotifications(ICodeReviewSaveResult result) throws TeamRepositoryException {
		// Unpack the rich event information that resulted from the save
		ICodeReview newState = result.getNewState();

		// Fetch the work item so that we have the ID and summary, they will be used in the description of the Change
		// Event
		IRepositoryItemService iris = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// A COMPLETE fetch is needed because the id, summary, approvals and context id are all
		// read later.
		IWorkItem wi = (IWorkItem) iris.fetchItem(newState.getWorkItem(), IRepositoryItemService.COMPLETE);

		// Get the work item's process area to be used in change event.
		IWorkItemServer workItemServer = (IWorkItemServer) getService(IWorkItemServer.class);
		// The process area ties the change event to the work item's area in emitChangeEvent.
		IProcessAreaHandle pa = workItemServer.findProcessArea(wi, null);

		ArrayList<CodeReviewMention> mentions = new ArrayList<>();
		// Keyed by event author UUID, then by issue id, to a list of display strings;
		// buildUpdateDescription turns each inner list into bullet entries.
		HashMap<UUID, Map<UUID, List<String>>> issueSpecificEvents = new HashMap<>();
		HashMap<UUID, IIssue> issues = new HashMap<>();
		// Marks issues created by this save, so buildUpdateDescription writes them as created
		// rather than updated.
		HashSet<UUID> newlyAddedIssues = new HashSet<>();

		// Every event already on a new issue is described, including its first comments, and each
		// is attributed to that event's own author.
		for (Issue addedIssue : result.getAddedGeneralIssuesNew()) {
			issues.put(addedIssue.getIssueId(), addedIssue);
			newlyAddedIssues.add(addedIssue.getIssueId());
			for (IssueEvent event : addedIssue.getIssueChanges()) {
				updateIssueSpecificEventsForEvent(issueSpecificEvents, issues, addedIssue, event);
			}
		}

		for (ICodeReviewService.IAddedIssue added : result.getAddedIssuesNew()) {
			IIssue issue = added.getIssue();
			issues.put(issue.getIssueId(), issue);
			newlyAddedIssues.add(issue.getIssueId());
			for (IssueEvent event : issue.getIssueChanges()) {
				updateIssueSpecificEventsForEvent(issueSpecificEvents, issues, issue, event);
			}
		}

		// Gather user mentions from all created issues
		sniffEventsForUserMentions(mentions, issues.values());

		for (ICodeReviewService.IAddedComment added : result.getAddedCommentsNew()) {
			// Both indices are positions in the new state's lists. For example, with three
			// versionable groups only file indices 0 to 2 are accepted; anything else is logged
			// with the review id and the comment date.
			if (added.getFileIndex() >= 0 && added.getFileIndex() < newState.getVersionableIssues().size()) {
				IVersionableIssueGroup versionableIssue = (IVersionableIssueGroup) newState.getVersionableIssues().get(added.getFileIndex());
				if (added.getIssueIndex() >= 0 && added.getIssueIndex() < versionableIssue.getIssues().size()) {
					IIssue issue = (IIssue) versionableIssue.getIssues().get(added.getIssueIndex());
					updateIssueSpecificEventsForEvent(issueSpecificEvents, issues, issue, added.getComment());

					// Only comments can have mentions
					if (added.getComment().getEventType() == 0)
						sniffTextForUserMentions(mentions, issue, added.getComment());
				} else {
					getLog().error(NLS.bind(
							"{0} is an invalid issue index for file index {1}. See code review {2} comment update date {3}", //$NON-NLS-1$
							new String[] { Integer.toString(added.getIssueIndex()), Integer.toString(added.getFileIndex()),
									newState.getItemId().getUuidValue(), added.getComment().getDateModified().toString() }));
				}
			} else {
				getLog().error(NLS.bind("{0} is an invalid file index for a file related issue. See code review {1} comment update date {2}", //$NON-NLS-1$
						new String[] { Integer.toString(added.getFileIndex()), newState.getItemId().getUuidValue(),
								added.getComment().getDateModified().toString() }));
			}
		}

		for (ICodeReviewService.IAddedComment added : result.getAddedGeneralIssueCommentsNew()) {
			// A file index other than -1 is only logged; the comment is still handled through its
			// issue index into the general issues.
			if (added.getFileIndex() != -1) {
				getLog().error(new StringBuilder("Added comments to a general issue must not have a file index. See code review ") //$NON-NLS-1$
						.append(newState.getItemId().getUuidValue()).append(" comment update date ") //$NON-NLS-1$
						.append(added.getComment().getDateModified()).toString());
			}

			if (added.getIssueIndex() >= 0 && added.getIssueIndex() < newState.getGeneralIssues().size()) {
				IIssue issue = (IIssue) newState.getGeneralIssues().get(added.getIssueIndex());
				updateIssueSpecificEventsForEvent(issueSpecificEvents, issues, issue, added.getComment());

				// Only comments can have mentions
				if (added.getComment().getEventType() == 0)
					sniffTextForUserMentions(mentions, issue, added.getComment());
			} else {
				getLog().error(NLS.bind("{0} is an invalid general issue index. See code review {1} comment update date {2}", //$NON-NLS-1$
						new String[] { Integer.toString(added.getIssueIndex()), newState.getItemId().getUuidValue(),
								added.getComment().getDateModified().toString() }));
			}
		}

		// Then all the events that aren't associated with added issue and comments
		for (ICodeReviewService.IUpdatedIssueChange update : result.getChangedIssuesNew()) {
			// Only updates with a new summary produce a description, and it is credited to the
			// authenticated contributor.
			if (update.getSummaryAfter() != null) {
				// Like the comment loops, invalid indices are logged and skipped. A file index of -1
				// denotes a general issue.
				List<?> group = update.getFileIndex() == -1 ? newState.getGeneralIssues()
						: update.getFileIndex() >= 0 && update.getFileIndex() < newState.getVersionableIssues().size()
								? ((IVersionableIssueGroup) newState.getVersionableIssues().get(update.getFileIndex())).getIssues()
								: null;
				if (group == null || update.getIssueIndex() < 0 || update.getIssueIndex() >= group.size()) {
					getLog().error(NLS.bind("{0} is an invalid issue index for file index {1}. See code review {2} summary change", //$NON-NLS-1$
							new String[] { Integer.toString(update.getIssueIndex()), Integer.toString(update.getFileIndex()),
									newState.getItemId().getUuidValue() }));
					continue;
				}
				IIssue issue = (IIssue) group.get(update.getIssueIndex());
				updateIssueSpecificEvents(issueSpecificEvents, issues, issue, getAuthenticatedContributor(),
						NLS.bind(Messages.CodeReviewNotificationService_SUMMARY_SET, sanitize(update.getSummaryAfter())));
			}
		}

		// Make the list of recipients for all notifications
		Map<UUID, IContributorHandle> recipients = new HashMap<>();

		// Potential email recipients are work item approvers
		gatherApprovers(recipients, wi);

		// Potential email recipients are issue authors and issue participants
		for (IIssue issue : issues.values()) {
			// Keyed by contributor UUID, so someone who is an approver, an issue author and an
			// event author is mailed only once.
			recipients.put(issue.getAuthor().getItemId(), issue.getAuthor());

			// Add issue event changers as recipients
			for (IssueEvent event : issue.getIssueChanges()) {
				recipients.put(event.getAuthor().getItemId(), event.getAuthor());
			}
		}

		// Potential email recipients are change set authors
		List<IChangeSetHandle> csHandles = newState.getChangeSets();
		// Only retrieved items that are IChangeSet instances contribute their author to the
		// recipients.
		IFetchResult fetchResult =
				iris.fetchItemsPermissionAware(csHandles.toArray(new IChangeSetHandle[csHandles.size()]),
						IRepositoryItemService.COMPLETE);
		for (Object listItem : fetchResult.getRetrievedItems()) {
			if (listItem instanceof IChangeSet) {
				IChangeSet cs = (IChangeSet) listItem;
				IContributorHandle csAuth = cs.getAuthor();
				recipients.put(csAuth.getItemId(), csAuth);
			}
		}

		// Prefetch all contributor handles that must be fetched so that roundtrips to the server are minimized
		Map<UUID, IContributorHandle> userHandlesToFetch = new HashMap<>();
		Map<UUID, IContributor> fetchedUsers = new HashMap<>();

		// The authenticated contributor is always fetched, even with no events, because it is
		// named as creator and mentioner and becomes the change event's author.
		userHandlesToFetch.put(getAuthenticatedContributor().getItemId(), getAuthenticatedContributor());
		for (UUID userUUID : issueSpecificEvents.keySet()) {
			// Event authors are known only by UUID here, so handles are built from the UUID with
			// no state id; if the authenticated user also authored events, its entry is replaced
			// by an equivalent handle.
			userHandlesToFetch.put(userUUID, (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(userUUID, null));
		}

		// Go fetch all of them in one remote call
		fetchResult =
				iris.fetchItemsPermissionAware(
						userHandlesToFetch.values().toArray(new IContributorHandle[userHandlesToFetch.values().size()]),
						IRepositoryItemService.COMPLETE);
		for (Object fetched : fetchResult.getRetrievedItems()) {
			if (fetched instanceof IContributor) {
				IContributor user = (IContributor) fetched;
				fetchedUsers.put(user.getItemId(), user);
			}
		}

		IContributor loggedInUser = fetchedUsers.get(getAuthenticatedContributor().getItemId());
		// Exactly one fetched contributor means the fetch returned only the authenticated one
		// added above, so the logged-in user is not emailed about their own changes. Example: a
		// user who adds two comments alone receives nothing, while approvers and change set
		// authors are still mailed.
		if (fetchedUsers.size() == 1 && recipients.containsKey(loggedInUser.getItemId())) {

			// If all of the events were created by the logged in user only, then don't email that user.
			recipients.remove(loggedInUser.getItemId());
		}

		// Make the email and the change event for the update;
		PlainTextAndHtmlPair updateDescription =
				buildUpdateDescription(loggedInUser, fetchedUsers, newState, wi, issues, issueSpecificEvents, newlyAddedIssues);

		// Empty markup means buildUpdateDescription wrote nothing, so neither the change event nor
		// the update email is produced; mentions are still sent below.
		if (!updateDescription.html.getPlainText().isEmpty()) {

			// Then emit the events/emails
			emitChangeEvent(newState, wi, pa, loggedInUser, updateDescription);

			// A mail failure is logged and does not stop the mention emails that follow.
			try {
				String subj = NLS.bind(Messages.CodeReviewNotificationService_SUBJECT_UPDATED, wi.getId());
				emitEmail(newState, subj, updateDescription, recipients.values());
			} catch (MessagingException e) {
				getLog().error(Messages.CodeReviewNotificationService_ERROR_SEND_EMAIL, e);
			}
		}

		// Mentions are mailed apart from the update email, so a mentioned user who is also a
		// recipient gets both emails.
		emitMentions(loggedInUser, newState, wi, pa, mentions);
	}

	/**
	 * Sends one email per mention to every user id in it that resolves to a contributor; ids that
	 * resolve to null, or whose lookup throws, are dropped without a log entry. The logged-in user
	 * passed in as contrib is named as the mentioner.
	 */
	private void emitMentions(IContributor contrib, ICodeReview newState, IWorkItem wi, IProcessAreaHandle pa,
			ArrayList<CodeReviewMention> mentions) throws TeamRepositoryException {
		IContributorService conSvc = (IContributorService) getService(IContributorService.class);

		/*
		 * Now gather up all of the users in each mention
		 */
		for (CodeReviewMention mention : mentions) {
			// There should be fewer contributors than user names so de-dup the contributors
			HashMap<UUID, IContributorHandle> contribs = new HashMap<>();
			for (String userId : mention.usernames) {
				IContributorHandle user;
				try {
					user = conSvc.fetchContributorByUserId(userId);
					if (user == null)
						continue;
				} catch (TeamRepositoryException e) {
					continue;
				}

				contribs.put(user.getItemId(), user);
			}

			// Build html and plain text for email
			StringBuilder htmlBuf = new StringBuilder();
			StringBuilder plainBuf = new StringBuilder();

			htmlBuf.append(NLS.bind(Messages.CodeReviewNotificationService_MENTION_HTML, new Object[] { sanitize(contrib.getName()),
					makeIssueLink(newState, mention.issue), makeWorkItemLink(wi) }));
			// The plain text carries the review URI as a bound argument, while the HTML version
			// links through makeIssueLink.
			plainBuf.append(NLS.bind(Messages.CodeReviewNotificationService_MENTION_PLAIN, new Object[] { contrib.getName(),
					mention.issue.getIssueNumber(), mention.issue.getSummary(), wi.getId(), wi.getHTMLSummary()
							.getPlainText(), CodeReviewUtil.makeCodeReviewUri(getRequestRepositoryURL(), newState, mention.issue) }));

			PlainTextAndHtmlPair desc =
					new PlainTextAndHtmlPair(XMLString.createFromPlainText(htmlBuf.toString()), plainBuf.toString());
			String subj = NLS.bind(Messages.CodeReviewNotificationService_MENTION_EMAIL_SUBJECT, wi.getId());

			// Now emit an email to everybody in the mention
			try {
				emitEmail(newState, subj, desc, contribs.values());
			} catch (MessagingException e) {
				getLog().error(Messages.CodeReviewNotificationService_FAILED_TO_SEND_MENTION_EMAIL, e);
			}
		}
	}

	/**
	 * Resolves the recipient handles to email addresses with one fetch and passes the addresses
	 * and both bodies to queueEmails. Returns early when mail is disabled, and null entries in the
	 * fetched array are skipped.
	 */
	private void emitEmail(ICodeReview newState, String subj, PlainTextAndHtmlPair desc,
			Collection<IContributorHandle> recipients) throws TeamRepositoryException, MessagingException {
		IMailerService mailSvc = (IMailerService) getService(IMailerService.class);
		if (!mailSvc.isMailEnabled()) {
			return;
		}

		IRepositoryItemService iris = (IRepositoryItemService) getService(IRepositoryItemService.class);

		// Remote call to get the email addresses
		IItem[] contribs = iris.fetchItems(recipients.toArray(new IItemHandle[recipients.size()]), IRepositoryItemService.COMPLETE);
		ArrayList<String> toAddresses = new ArrayList<>(contribs.length);

		for (IItem contrib : contribs) {
			if (contrib != null) {
				toAddresses.add(((IContributor) contrib).getEmailAddress());
			}
		}

		MimeBodyPart plainBody = new MimeBodyPart();
		plainBody.setText(desc.plain, UTF_8);

		MimeBodyPart htmlBody = new MimeBodyPart();
		htmlBody.setText(desc.html.getPlainText(), UTF_8);
		htmlBody.setHeader("Content-type", "text/html; charset=UTF-8");

		MimeMultipart multipart = new MimeMultipart("alternative");
		multipart.addBodyPart(plainBody);
		multipart.addBodyPart(htmlBody);

		queueEmails(toAddresses, subj, desc.plain, desc.html.getPlainText());
	}

	/**
	 * Builds an HTML anchor to the review issue, using the review's item id as the anchor name and
	 * the issue number plus the sanitized summary as the link text.
	 */
	private String makeIssueLink(ICodeReview cr, IIssue issue) {
		StringBuilder buf = new StringBuilder();

		// Include the link back to the comment
		buf.append(new StringBuilder("<a href=\"").append( //$NON-NLS-1$
				CodeReviewUtil.makeCodeReviewUri(getRequestRepositoryURL(), cr, issue)).append("\" name=\"") //$NON-NLS-1$
				.append(cr.getItemId()).append("\">").toString()); //$NON-NLS-1$

		buf.append(NLS.bind(Messages.CodeReviewNotificationService_ISSUE_LINK_TEXT, issue.getIssueNumber(),
				sanitize(issue.getSummary())));
		buf.append("</a>"); //$NON-NLS-1$

		return buf.toString();
	}

	/**
	 * Builds an anchor to the work item's absolute URI on the repository that serves this request,
	 * with its id and sanitized summary as the text.
	 */
	private String makeWorkItemLink(IWorkItem wi) {
		Location loc = Location.itemLocation(wi, getRequestRepositoryURL());

		StringBuilder buf = new StringBuilder();
		buf.append(new StringBuilder("<a href=\"").append(loc.toAbsoluteUri().toASCIIString()).append("\">").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		buf.append(NLS.bind(Messages.CodeReviewNotificationService_ISSUE_NUMBER_AND_SUMMARY, wi.getId(), sanitize(wi
				.getHTMLSummary().getPlainText())));
		buf.append("</a>"); //$NON-NLS-1$

		return buf.toString();
	}

	private void sniffEventsForUserMentions(ArrayList<CodeReviewMention> mentions, Collection<IIssue> newIssues) {

		for (IIssue newIssue : newIssues) {
			for (IssueEvent event : newIssue.getIssueChanges()) {
				// Only comments can have mentions
				if (event.getEventType() == 0) {
					sniffTextForUserMentions(mentions, newIssue, event);
				}
			}
		}
	}

	private void sniffTextForUserMentions(ArrayList<CodeReviewMention> mentions, IIssue newIssue, IssueEvent event) {
		Matcher matcher = PATTERN.matcher(event.getComment());
		HashSet<String> mentioned = new HashSet<String>();
		int start = 0;

		while (matcher.find(start)) {
			String name = matcher.group(USERNAME_GROUP);
			mentioned.add(name);
			start = matcher.start(USERNAME_GROUP) + 1;
		}

		if (mentioned.size() > 0)
			mentions.add(new CodeReviewMention(mentioned, newIssue, event));
	}

	/**
	 * Every approver on the work item becomes a recipient, whatever the state of the approval.
	 */
	private void gatherApprovers(Map<UUID, IContributorHandle> recipients, IWorkItem wi) {
		IApprovals approvals = wi.getApprovals();
		for (IApproval approval : approvals.getContents()) {
			IContributorHandle approver = approval.getApprover();
			recipients.put(approver.getItemId(), approver);
		}
	}

	/**
	 * Turns an issue event into display text and records it under the event's author. Type 0 is a
	 * comment whose text is escaped and bound into a message; types 1 to 6 each use a fixed
	 * message. Any other type is ignored and records nothing, not even the issue.
	 */
	private void updateIssueSpecificEventsForEvent(Map<UUID, Map<UUID, List<String>>> issueSpecificEvents,
			HashMap<UUID, IIssue> issues, IIssue issue, IssueEvent toDescribe) {
		String desc;
		switch (toDescribe.getEventType()) {
		case 0:
			desc = NLS.bind(Messages.CodeReviewNotificationService_41, sanitize(toDescribe.getComment()));
			break;
		case 1:
			desc = Messages.CodeReviewNotificationService_42;
			break;
		case 2:
			desc = Messages.CodeReviewNotificationService_43;
			break;
		case 3:
			desc = Messages.CodeReviewNotificationService_44;
			break;
		case 4:
			desc = Messages.CodeReviewNotificationService_45;
			break;
		case 5:
			desc = Messages.CodeReviewNotificationService_46;
			break;
		case 6:
			desc = Messages.CodeReviewNotificationService_47;
			break;
		default:
			return;
		}
		updateIssueSpecificEvents(issueSpecificEvents, issues, issue, toDescribe.getAuthor(), desc);
	}

	/**
	 * Also registers the issue in issues, which is how issues touched only by comments or summary
	 * changes reach buildUpdateDescription and the recipient list. Creates the per-author and
	 * per-issue containers on first use and then appends desc, so repeated events keep their order
	 * and their duplicates.
	 */
	private void updateIssueSpecificEvents(Map<UUID, Map<UUID, List<String>>> issueSpecificEvents,
			Map<UUID, IIssue> issues, IIssue issue, IContributorHandle eventAuthor, String desc) {
		issues.put(issue.getIssueId(), issue);
		Map<UUID, List<String>> userEvents = issueSpecificEvents.get(eventAuthor.getItemId());
		if (userEvents == null) {
			userEvents = new HashMap<>();
			issueSpecificEvents.put(eventAuthor.getItemId(), userEvents);
		}

		List<String> events = userEvents.get(issue.getIssueId());
		if (events == null) {
			events = new ArrayList<>();
			userEvents.put(issue.getIssueId(), events);
		}

		events.add(desc);
	}

	/**
	 * Escapes user text for HTML by passing it through XMLString as plain text and reading back
	 * its XML form.
	 */
	private static String sanitize(String s) {
		return XMLString.createFromPlainText(s).getXMLText();
	}

	/**
	 * Publishes the update to the activity stream as a change event on the review, tied to the
	 * work item's context and process area. The title holds the work item's shortened summary and
	 * id, escaped again after binding so the whole string is XML text.
	 */
	private void emitChangeEvent(ICodeReview review, IWorkItem wi, IProcessAreaHandle pa,
			IContributorHandle currentUser, PlainTextAndHtmlPair desc) throws TeamRepositoryException {
		// Build a change event that will be published in the activity stream
		ChangeEvent event = (ChangeEvent) IChangeEvent.FACTORY.newInstance(review);
		event.setCategory("com.ibm.team.filesystem.eventCategory.codeReviewUpdated");
		event.setOwnerNamespace("com.ibm.team.filesystem");
		event.setAuthor(currentUser);
		event.setContextId(wi.getContextId()); // Ties this event to the work item
		event.setProcessArea(pa); // Ties this event to the work item's process area.
		String summary = Utils.shorten(wi.getHTMLSummary().getPlainText(), 100);
		summary = NLS.bind(Messages.CodeReviewNotificationService_48, summary, wi.getId());
		summary = XMLString.createFromPlainText(summary).getXMLText();
		event.setTitle(NLS.bind(Messages.CodeReviewNotificationService_EVENT_TITLE, summary));
		event.setDescription(desc.html.getPlainText());
		// The event expires after seven days: 7 * 24 * 3600000 = 604,800,000 ms, which still fits
		// in an int before it is added to the long current time.
		event.setExpiration(new Timestamp(System.currentTimeMillis() + 7 * 24 * 3600000));

		// Save the change event
		((IChangeEventService) getService(IChangeEventService.class)).save(event);
	}
}
