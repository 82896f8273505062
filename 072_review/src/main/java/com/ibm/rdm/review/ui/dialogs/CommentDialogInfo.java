package com.ibm.rdm.review.ui.dialogs;

import com.ibm.rdm.commenting.model.Comment.Priority;
import com.ibm.rdm.review.ui.Messages;

/**
 * information for the Create Review for Artifact Comment dialog
 */
public class CommentDialogInfo {

	// info for review results dialogs
	public static CommentDialogInfo DISAPPROVED_COMMENT_DIALOG_INFO = new CommentDialogInfo(//
			Messages.CommentDialogInfo_disapprove_title, //
			Messages.ReviewActionSection_disapprove, //
			Messages.CommentDialogInfo_disapprove_implicit_message,//
			Priority.HIGH);

	/**
	 * Approve, review and abstain use the three-argument constructor, so their priority is MEDIUM.
	 */
	public static CommentDialogInfo APPROVED_COMMENT_DIALOG_INFO = new CommentDialogInfo(//
			Messages.CommentDialogInfo_approve_title, //
			Messages.ReviewActionSection_approve, //
			Messages.CommentDialogInfo_approve_implicit_message);

	public static CommentDialogInfo REVIEWED_COMMENT_DIALOG_INFO = new CommentDialogInfo(//
			Messages.CommentDialogInfo_review_title, //
			Messages.ReviewActionSection_reviewed, //
			Messages.CommentDialogInfo_review_implicit_message);

	public static CommentDialogInfo ABSTAINED_COMMENT_DIALOG_INFO = new CommentDialogInfo( //
			Messages.CommentDialogInfo_abstain_title, //
			Messages.ReviewActionSection_abstain, //
			Messages.CommentDialogInfo_abstain_implicit_message);

	/**
	 * The title of the comment dialog
	 */
	public String title;
	/**
	 * The text for the ok button
	 */
	public String okButtonText;
	/**
	 * The implicit comment message
	 */
	public String implicitCommentMessage;
	/**
	 * The implicit comment message pattern
	 */
	public String implicitCommentPattern;
	/**
	 * Priority for comment
	 */
	public Priority priority;

	/**
	 * Defaults the priority to MEDIUM.
	 */
	public CommentDialogInfo(String title, String okButtonText, String implicitCommentPattern) {
		this(title, okButtonText, implicitCommentPattern, Priority.MEDIUM);
	}

	/**
	 * implicitCommentMessage is left unset here, so it stays null unless assigned afterwards.
	 */
	public CommentDialogInfo(String title, String okButtonText, String implicitCommentPattern,
			Priority priority) {
		this.title = title;
		this.okButtonText = okButtonText;
		this.implicitCommentPattern = implicitCommentPattern;
		this.priority = priority;
	}

}
