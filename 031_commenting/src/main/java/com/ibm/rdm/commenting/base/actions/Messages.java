/*
 * Holds the translatable user-interface strings of the commenting feature as static fields, which
 * Eclipse NLS fills once, when the class is initialized, from the properties bundle named below.
 */
package com.ibm.rdm.commenting.base.actions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	/**
	 * The base name of the properties file, read as a path in the same package; NLS picks a
	 * locale-specific variant of it when one exists for the current locale.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.commenting.base.actions.messages"; 

	/*
	 * Restrict instantiation 
	 */
	private Messages() {
	}
	
	/**
	 * Each field name must match a key in the bundle exactly, and the field must stay public,
	 * static and non-final so that NLS can assign it by reflection. Renaming a field without
	 * renaming its key leaves the field holding the NLS text for a missing message instead of a
	 * translation.
	 */
	public static String	ICommentByReviewFilter_filterActive;
	public static String	CommentFilterComposite_By;
	public static String	CommentFilterComposite_Priority;
	public static String	CommentFilterComposite_HowRecent;
	public static String	CommentFilterComposite_ClearFilters;
	public static String	CommentFilterComposite_All;
	public static String	CommentFilterComposite_Any;
	public static String	CommentFilterComposite_For;
	public static String	CommentFilterComposite_HideResolved;
	public static String	CommentFilterComposite_HideDeleted;
	/**
	 * Fields are grouped by a prefix that names where the text belongs, such as the comment
	 * filter, the sidebar, the comments list or the create-comment dialog, and many fields within
	 * a group differ only by suffix.
	 */
	public static String	CommentGroup_GroupNofN;
	public static String	CommentSidebarComposite_Loading;
	public static String	CommentSidebarComposite_Filter;
	public static String	CommentSidebarComposite_CreateComment;
	public static String	CommentSidebarComposite_CreateArtifactComment;
	public static String	CommentSidebarComposite_NFound;
	public static String	CommentSidebarComposite_GroupByAuthor;
	public static String	CommentSidebarComposite_GroupByDate;
	public static String	CommentSidebarComposite_GroupByElement;
	public static String	CommentSidebarComposite_Comments;
	public static String	CommentSidebarComposite_CommentsN;
	public static String	CommentSidebarComposite_NoGroup;
	public static String	CommentSidebarComposite_Expand;
	public static String	CommentSidebarComposite_Colllapse;
	public static String	CommentSidebarComposite_GroupByReview;
	public static String	CommentSubjectFigure_FromReviewTooltip;
	public static String	CommentReviewGroup_NotInReview;
	public static String	CommentSubjectFigure_NReplies;
	public static String	CommentSidebarComposite_SortAuthor;
	public static String	CommentSidebarComposite_SortDLM;
	public static String	CommentSidebarComposite_SortGroup;
	public static String	CommentSidebarComposite_Comment;
	public static String	CommentSidebarComposite_Unknown;
	public static String	CommentsList_Artifact;
	public static String	CommentsList_Author;
	public static String	CommentsList_Date;
	public static String	CommentsList_Deleted;
	public static String	CommentsList_None;
	public static String	CommentsList_NofN;
	public static String	CommentTextFigure_More;
	public static String	CreateCommentDialog_Regarding;
	/**
	 * The CommentHelper texts name failure cases when a comment is created or updated, such as
	 * missing permission or a change made by another user.
	 */
	public static String	CommentHelper_Create_Error;
	public static String	CommentHelper_Update_Error;
	public static String	CommentHelper_NotAllowed;
	public static String	CommentHelper_NoPermission;
	public static String	CommentHelper_Modified_By_Another_User;
	public static String	CommentHelper_Unable_To_Crate;
	public static String	CommentHelper_Unable_To_Update;
	public static String	CommentSubjectFigure_Deleted;
	public static String	CreateCommentDialog_Priority;
	public static String	CreateCommentDialog_Subject;
	public static String	CommentsList_Review;
	public static String	CommentsList_Element;
	public static String	CommentSidebarComposite_CommentsNofN;
	public static String	CreateCommentDialog_Italic;
	public static String	CreateLinkAction_CreateLink;
	public static String	CreateLinkAction_CreateLinkTooltip;
	public static String	CreateCommentDialog_Bold;
	public static String	CreateCommentDialog_StrikeThrough;
	public static String	CreateCommentDialog_Underline;
	public static String	EditLinkAction_EditLink;
	public static String	EditLinkAction_EditToolTip;
	public static String	PopupFontBrushActionEx_Font;
	public static String	CommentSidebarComposite_HighlightAll;
	public static String	CreateCommentDialog_Edit;
	public static String	CreateCommentDialog_Reply;
	public static String	CreateCommentDialog_Add;
	public static String	CommentSidebarComposite_EditComment;
	public static String	CommentSidebarComposite_ReplyComment;
	public static String	CommentSidebarComposite_ResolveComment;
	public static String	CommentSidebarComposite_ReopenComment;
	public static String	DeleteCommentAction;
	public static String	DeleteCommentActionTooltip;
	public static String	CommentSidebarComposite_Refresh;
	public static String	CommentSidebarComposite_ReplyTo;
	/**
	 * EditCommentAction.init uses this text and the tooltip below as the label and tooltip of the
	 * add-comment action.
	 */
	public static String	EditCommentAction_Add;
	public static String	EditCommentAction_AddTooltip;
	public static String	CommentSidebarComposite_CollapseAll;
	public static String	CommentSidebarComposite_ExpandAll;
	/**
	 * The RPCAnchorEditPart texts name pieces of location and modification details, such as a
	 * bound, a date with a user, a last-modified time or an external address.
	 */
	public static String	RPCAnchorEditPart_Bound_Colon;
	public static String	RPCAnchorEditPart_Date_by_User;
	public static String	RPCAnchorEditPart_Location;
	public static String	RPCAnchorEditPart_Problem_Querying;
	public static String	RPCAnchorEditPart_DocumentNotFound;
	public static String	RPCAnchorEditPart_Last_Modified;
	public static String	RPCAnchorEditPart_External_URL;
	public static String	RPCCopyTextAction_LinkText;
	public static String	CreateCommentDialog_SubjectEllipsis;
	public static String	CreateCommentDialog_SubjectTitle;
	public static String	CommentsSidebarSection_Comments;
	/**
	 * The Comment texts include recency labels, from today to earlier, and the priority levels
	 * high, medium and low.
	 */
	public static String	Comment_Today;
	public static String	Comment_Yesterday;
	public static String	Comment_PastWeek;
	public static String	Comment_PastMonth;
	public static String	Comment_Earlier;
	public static String	Comment_High;
	public static String	Comment_Medium;
	public static String	Comment_Low;
	public static String	Comment_OriginallyWrittenBy;
	public static String	CommentBylineFor;
	public static String	CreateCommentDialog_DirectedToSelected;
	public static String	CreateCommentDialog_DirectedToAll;
	public static String	CreateCommentDialog_SubjectGroup;
	public static String	CreateCommentDialog_CommentGroup;
	public static String	CreateCommentDialog_OptionsGroup;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

}
