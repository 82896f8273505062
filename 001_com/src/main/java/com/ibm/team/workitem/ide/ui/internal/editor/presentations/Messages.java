/*
 * Holds the localized UI strings for the editor presentation parts. When the class is loaded,
 * NLS.initializeMessages reads the properties bundle named by BUNDLE_NAME and assigns each public
 * static String field the value whose key equals the field's name. Callers read the fields
 * directly, either as text or as patterns for NLS.bind.
 */
package com.ibm.team.workitem.ide.ui.internal.editor.presentations;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle, resolved against this class's loader. Locale-specific
	 * variants of the same base name are tried before the default file.
	 */
	private static final String BUNDLE_NAME = "com.ibm.team.workitem.ide.ui.internal.editor.presentations.messages"; //$NON-NLS-1$
	/**
	 * Field names act as bundle keys. Renaming a field without renaming its key leaves the field
	 * unmatched, and NLS then fills it with a missing-message placeholder instead of the text.
	 * Declaration order does not matter.
	 */
	public static String AbstractComboAttributePart_LOADER;
	public static String CategoryAttributePart_GUESS_CATEGORY;
	public static String CategoryAttributePart_NO_CATEGORY_FOUND;
	public static String CategoryAttributePart_NO_CATEGORY_FOUND_MESSAGE;
	public static String CheckedListAttributePart_ATTRIBUTE_UPDATE;
	public static String CheckedListAttributePart_EXCEPTION_DETERMINING_TEAMAREA;
	public static String ComboAttributePart_UNASSIGNED_DEFAULT;
	public static String ContributorAttributePart_ARCHIVED;
	public static String ContributorAttributePart_ATTRIBUTE_UPDATE;
	public static String ContributorAttributePart_COLON_AFTER_CONTRIBUTOR_LINK;
	public static String ContributorAttributePart_MORE;
	public static String ContributorAttributePart_NONE;
	public static String ContributorAttributePart_SELECT_USER;
	public static String ContributorAttributePart_SELECT_USER_MESSAGE;
	public static String DeliverableAttributePart_NONE_DELIVERABLE;
	public static String EnumerationAttributePart_ATTRIBUTE_UPDATE;
	public static String EnumerationAttributePart_EXCEPTION_DETERMINING_TEAM_AREA;
	public static String EnumerationAttributePart_EXCEPTION_RETRIEVING_VALUE;
	public static String EnumerationAttributePart_NO_PERMISSION_CHANGE_TYPE;
	public static String EnumerationAttributePart_NO_PERMISSION_CREATE_TYPE;
	public static String EnumerationAttributePart_NO_PERMISSION_REASSIGNING;
	public static String EnumerationAttributePart_NOT_APPLICABLE;
	public static String EnumerationRadioGroupPart_ATTRIBUTE_UPDATE;
	public static String EnumerationRadioGroupPart_EXCEPTION_DETERMINING_TEAM_AREA;
	public static String EnumerationRadioGroupPart_EXCEPTION_RETRIEVING_VALUE;
	public static String EnumerationRadioGroupPart_NO_PERMISSION_CHANGE_TYPE;
	public static String EnumerationRadioGroupPart_NO_PERMISSION_CREATE_TYPE;
	public static String EnumerationRadioGroupPart_NO_PERMISSION_REASSIGNING;
	public static String ESigAttributePart_CLEAR_PASSWORD;
	public static String ESigAttributePart_UPDATING_PASSWORD;
	public static String GenericListAttributePart_ADD;
	public static String GenericListAttributePart_NEW;
	public static String GenericListAttributePart_REMOVE;
	public static String HistoryPart_COMPUTING_HISTORY;
	public static String HistoryPart_COMPUTING_HISTORY_JOB;
	public static String HistoryPart_CHECK_AUTO_ARCHIVING_ENABLED;
	public static String HistoryPart_DISPLAYING_HISTORY;
	public static String HistoryPart_UPDATE_AUTO_ARCHIVING_STATUS;
	public static String HistoryPart_ERROR_COMPUTING_HISTORY;
	public static String HistoryPart_ERROR_COMPUTING_HISTORY_MSG;
	public static String HistoryPart_FILTER_ITEMS;
	public static String HistoryPart_FILTER_TIMELINE_ITEMS;
	public static String HistoryPart_NO_PERMISSION;
	public static String HistoryPart_PERMISSION_DENIED_MSG;
	public static String HistoryPart_WORKITEM_NOT_YET_SAVED;
	public static String HistoryPart_INCLUDE_LINK_HISTORY;
	public static String HistoryPart_TOOL_TIP_AUTO_ARCHIVING_DISABLED;
	
	/**
	 * Blank-line groupings are only visual; each field is still matched to its key by name alone.
	 */
	public static String HTMLAttributePart_ACTION_TOGGLE_EDIT;
	public static String HTMLAttributePart_ACTION_TOGGLE_PREVIEW;
	
	public static String IntegerAttributePart_VALUE_NOT_VALID;
	public static String ItemAttributePart_CHOOSE;
	public static String ItemAttributePart_CHOOSE_ITEM_TYPE_DESC;
	public static String ItemAttributePart_CHOOSE_ITEM_TYPE_TITLE;
	public static String ItemAttributePart_CLEAR;
	public static String ItemListPart_ADD;
	public static String ItemListPart_Open;
	public static String ItemListPart_OPENING_LINK;
	public static String ItemListPart_REMOVE;
	public static String ListAttributePart_ATTRIBUTE_UPDATE;
	public static String ListAttributePart_EXCEPTION_DETERMINING_TEAM_AREA;
	public static String ListAttributePart_EXCEPTION_RETRIEVING_ATTRIBUTEVALUE;
	public static String ListAttributePart_NO_PERMISSION_REASSIGN;
	public static String ListAttributePart_NO_PERMISSIONS_CHANGE;
	public static String ListAttributePart_NO_PERMISSIONS_CREATE;
	public static String LongAttributePart_VALUE_NOT_VALID;
	public static String DecimalAttributePart_VALUE_NOT_VALID;
	public static String PresentationPart_ATTRIBUTENAME_COLON;
	public static String PresentationPart_LABEL_VALUE;
	public static String PresentationsManager_ATTRIBUTETYPENAME_LIST;
	public static String PresentationsManager_CONTRIBUTION_DOES_NOT_EXTEND_ATTRIBUTE_PART;
	public static String PresentationsManager_CONTRIBUTION_DOES_NOT_EXTEND_PRESENTATION_PART;
	public static String PresentationsManager_COULD_NOT_INITIALIZE_PRESENTATION;
	public static String PresentationsManager_DO_NOT_SHOW_KIND_DISPLAY_NAME;
	public static String PresentationsManager_KIND_DOES_NOT_SUPPORT_ATTRIBUTE_TYPE;
	public static String PresentationsManager_NO_CLASS_FOUND_FOR_KIND;
	public static String QuickInformationPart_ADD_APPROVAL;
	public static String QuickInformationPart_ADD_APPROVERS;
	public static String QuickInformationPart_ADD_AS_SUBSCRIBER;
	public static String QuickInformationPart_ADD_ATTACHMENT;
	public static String QuickInformationPart_ADD_SUBSCRIBER;
	public static String QuickInformationPart_APPROVAL;
	public static String QuickInformationPart_EXCEPTION_RESOLVING_QUICK_INFO;
	public static String QuickInformationPart_NO_INFORMATION;
	public static String QuickInformationPart_QUICK_INFORMATION;
	public static String QuickInformationPart_REFRESH_QI;
	public static String QuickInformationPart_RETRIEVING_QUICK_INFO;
	public static String QuickInformationPart_SELECT_APPROVERS_MESSAGE;
	public static String QuickInformationPart_SUBSCRIBE_ME;
	public static String QuickInformationPart_UNSUBSCRIBE_ME;
	public static String QuickInformationPart_USE_CONTEXT_MENU;
	
	/**
	 * Each field must stay public, static and non-final, because NLS assigns it by reflection when
	 * the class is initialized.
	 */
	public static String StringListPart_FETCHING_DATA_ERROR;
	public static String StringListPart_NEW_VALUE_DIALOG_TITLE;
	public static String StringListPart_NEW_VALUE_DIALOG_VALUE_LABEL;
	public static String StringListPart_VALUE_CANNOT_BE_EMPTY_ERROR;
	public static String StringListPart_VALUE_MUST_BE_UNIQUE_ERROR;
	
	public static String SubscribersPart_ADD_SUBSCRIBERS;
	public static String SubscriberUtil_SELECT_SUBSCRIBERS_MESSAGE;
	public static String IterationAttributePart_BACKLOG_ITERATION_MARKER;
	public static String IterationAttributePart_CURRENT_ITERATION_MARKER_WIN;
	public static String IterationAttributePart_WORK_ITEM;
	public static String IterationAttributePart_WORK_ITEM_ID;
	public static String IterationAttributePart_WARN_MISMATCHING_TIMELINE;
	public static String ReferencePart_ADD;
	public static String ReferencePart_CONFIGURATION_ERROR;
	public static String ReferencePart_OPERATION_LABEL_ELLIPSIS;
	public static String RichTextAttributePart_ABOUT_EDITLIVE;
	public static String RichTextAttributePart_BOLD;
	public static String RichTextAttributePart_COPY;
	public static String RichTextAttributePart_CUT;
	public static String RichTextAttributePart_DECREASE_INDENT;
	public static String RichTextAttributePart_ENABLE_DEBUG;
	public static String RichTextAttributePart_EXTRACT_WORKITEM;
	public static String RichTextAttributePart_FIND;
	public static String RichTextAttributePart_FONT;
	public static String RichTextAttributePart_FONT_COLOR;
	public static String RichTextAttributePart_HELP;
	public static String RichTextAttributePart_HIGHLIGHT_COLOR;
	public static String RichTextAttributePart_HORIZONTAL_RULE;
	public static String RichTextAttributePart_INCREASE_INDENT;
	public static String RichTextAttributePart_INSERT_HYPERLINK;
	public static String RichTextAttributePart_INSERT_USER_LINK;
	public static String RichTextAttributePart_INSERT_WORKITEM_LINK;
	public static String RichTextAttributePart_ITALIC;
	public static String RichTextAttributePart_ORDERED_LIST;
	public static String RichTextAttributePart_PASTE;
	public static String RichTextAttributePart_PASTING_REFERENCES;
	public static String RichTextAttributePart_REDO;
	public static String RichTextAttributePart_REMOVE_FORMATTING;
	public static String RichTextAttributePart_SELECT;
	public static String RichTextAttributePart_SELECT_USER;
	public static String RichTextAttributePart_SELECT_USER_TO_MENTION;
	public static String RichTextAttributePart_SHOW_HELP;
	public static String RichTextAttributePart_SIZE;
	public static String RichTextAttributePart_STRIKETHROUGH;
	public static String RichTextAttributePart_UNDERLINE;
	public static String RichTextAttributePart_UNDO;
	public static String RichTextAttributePart_UNORDERED_LIST;
	public static String TagsAttributePart_SHOW_TAGGED_WI;
	public static String TagsAttributePart_WORKITEMS_TAGGED_N;
	public static String TeamAreaAttributePart_EXCEPTION_RETRIEVING_TEAM_AREA;
	public static String TeamAreaAttributePart_FIND_TEAM_AREA;
	public static String TeamAreaAttributePart_MOVE_COPY_TO_PA;
	public static String TeamAreaAttributePart_PROJECT_AREA;
	public static String TeamAreaAttributePart_TEAM_AREA;
	public static String TeamAreaAttributePart_TEAM_PROJECT_SEPARATOR;
	public static String TimestampAttributePart_DATE_CONTRIBUTOR_SEPARATOR;
	public static String TimestampAttributePart_NONE;
	public static String TimestampAttributePart_PICK_DATE;
	public static String TimestampAttributePart_CLEAR_DATE;
	public static String ValueSetComboPart_ATTRIBUTE_UPDATE;
	public static String ValueSetComboPart_NOT_APPLICABLE;
	public static String ValueSetComboPart_UNASSIGNED_LABEL;
	public static String ValueSetPickerPart_PICK_TOOLTIP;
	public static String ValueSetPickerPart_CLEAR_TOOLTIP;
	public static String ValueSetPickerPart_NOT_APPLICABLE;
	public static String ValueSetPickerDialog_ENTRIES_FOUND;
	public static String ValueSetPickerDialog_TITLE;
	public static String ValueSetPickerDialog_VALUES_LABEL;
	public static String ValueSetPickerDialog_FILTER_LABEL;
	public static String ValueSetPickerDialog_ONE_ENTRY_FOUND;
	public static String ValueSetPickerDialog_RETRIEVING;
	public static String ValueSetPickerPart_ATTRIBUTE_UPDATE;
	public static String VotesPart_VOTE_BUTTON_TOOL_TIP_RETRACT;
	public static String VotesPart_VOTE_BUTTON_TOOL_TIP_VOTE;
	/**
	 * No value is assigned at the declaration, so every field here gets its text from the static
	 * initializer below. That includes this last one.
	 */
	public static String VotesPart_VOTERS_ATTRIBUTE_MISSING;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The class only carries static fields, so it is never instantiated.
	 */
	private Messages() {
	}
}
