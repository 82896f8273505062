/*
 * Supplies the localized text for the tag UI as public static String fields that Eclipse's NLS
 * class fills from the properties bundle when the class is first loaded. Code reads a field such
 * as TagUIMessages.DeleteTagAction_Name directly, and NLS.bind substitutes arguments where a
 * message has placeholders.
 */
package com.ibm.rdm.ui.tag;

import org.eclipse.osgi.util.NLS;

public class TagUIMessages extends NLS {
	
	/**
	 * Base name of the properties bundle beside this class.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.tag.messages"; //$NON-NLS-1$

	/**
	 * The private constructor blocks instances, since every message is a static field shared by
	 * the whole plugin.
	 */
	private TagUIMessages() {}
	
	static {
		// NLS matches each public static String field to the bundle key of the same name and
		// assigns its text; a field with no key gets a missing-message placeholder instead of
		// staying null.
		NLS.initializeMessages(BUNDLE_NAME, TagUIMessages.class);
	}


	//HeaderFigure messages:
	public static String CommonHeaderFolderFigure_Update_Folders_Label;
	public static String CommonHeaderTagsFigure_Update_Tags_Label;
	public static String CommonHeaderTagsFigure_Loading;
	public static String HeaderFigure_Enter_Name;
	
	/**
	 * SelectTagsAction uses Select as its tool tip and passes Update as the last argument to
	 * TagSelectionDialog.
	 */
	public static String SelectTagsAction_Select;
	public static String SelectTagsAction_Update;

	public static String SummaryLinksFigure_AddComment;
	public static String SummaryLinksFigure_LinkArtifacts;
	public static String SummaryLinksFigure_ShowRequirement;
	public static String SummaryLinksFigure_AddCommentSingular;
	public static String SummaryLinksFigure_LinkArtifactsSingular;
	public static String SummaryLinksFigure_ShowRequirementSingular;
	public static String SummaryLinksFigure_HighlightAllComments;
	public static String SummaryLinksFigure_AddCommentToArtifact;
	public static String SummaryLinksFigure_HighlightAllLinks;
	public static String SummaryLinksFigure_AddLinkToArtifact;
	public static String SummaryLinksFigure_HighlightAllRequirements;
	public static String SummaryLinksFigure_AddRequirementToArtifact;

	public static String TagSelectionDialog_Shared_Title;
	public static String TagSelectionDialog_Global_Title;
	public static String TagSelectionDialog_Shared_Tree_Title;
	public static String TagSelectionDialog_Global_Tree_Title;
	public static String TagSelectionDialog_Tag_Scope_Label;
	public static String TagSelectionDialog_Shared_Radio;
	public static String TagSelectionDialog_Personal_Radio;
	public static String TagSelectionDialog_Clear_Selection;
	
	public static String TagDialog_New_Shared_Title;
	public static String TagDialog_New_General_Title;
	
	public static String TagChooser_no_tags_selected_label;
	
	public static String TagToolTip_Shared;
	public static String TagToolTip_Personal;
	
	//TagAction messages
	public static String EditTagAction_Name;
	public static String Header_EditTagAction_Name;
	public static String RenameTagAction_Name;
	public static String Header_DeleteTagAction_Name;
	public static String DeleteTagAction_Name; 
	public static String DeleteTagAction_Confirmation_Title;
	/**
	 * Passed to NLS.bind with the tag name as its only argument, so the text refers to it as {0}.
	 */
	public static String DeleteTagAction_Confirmation_Text;
	public static String ApplyTagsAction_Name;
	public static String SelectTagsSelectAction_Name;
	
	public static String EditTagDialog_title;
	public static String RenameTagDialog_title;
	public static String ApplyTagsDialog_title;
	
	public static String NewPublicTagDialog_creation_not_allowed;
	public static String NewPublicTagDialog_description_text;
	public static String NewPublicTagDialog_enter_name;
	public static String NewPublicTagDialog_Enter_Tag_Name;
	/**
	 * RenameTagAction's cell editor validator also returns this text when a typed name fails
	 * TagUtil.isTagNameValid.
	 */
	public static String NewPublicTagDialog_invalid_name;
	public static String NewPublicTagDialog_name_label;
	public static String NewPublicTagDialog_no_project_permissions;
	public static String NewPublicTagDialog_tag_exists;
	public static String NewPublicTagDialog_title;
	
	public static String RemoveTagAction_Confirmation_Title;
	/**
	 * Like the delete confirmation, this text is bound with the tag's name as argument {0}.
	 */
	public static String RemoveTagAction_Confirmation_Text;
	public static String RemoveTagAction_ContextMenu_Title;
	/**
	 * Serves as the label of HeaderAddTagAction.
	 */
	public static String HeaderCreateTagAction_Title;
	
	public static String Warning;
	
	/**
	 * Field names must match the bundle keys exactly, spelling included, or the text is never
	 * loaded.
	 */
	public static String TagTextDirectEditManager_Inavlid_Entry;
	
	public static String ApplyTagsCommand_0;
}
