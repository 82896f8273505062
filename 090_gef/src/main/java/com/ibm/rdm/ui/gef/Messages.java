/*
 * Holds the plug-in's localized user-interface strings as public static String fields, which the
 * Eclipse NLS class fills in by reflection. The static initializer runs once, the first time any
 * field is read. It copies each value from this package's messages properties bundle into the
 * field of the same name. Other classes read the fields directly; for example,
 * BooleanStyleRetargetAction uses them for its labels and FontHeightContributionItem for its size
 * list.
 */
package com.ibm.rdm.ui.gef;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	/**
	 * Base name of the properties bundle; it resolves to messages.properties and its locale
	 * variants in this package, so moving the package or renaming the file means changing this
	 * string.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.gef.messages"; //$NON-NLS-1$

	/**
	 * Each field is filled from the bundle key with exactly the same name, so renaming a field
	 * without renaming its key, or the reverse, leaves the field without its text; the fields must
	 * stay public, static and non-final for NLS to assign them.
	 */
	public static String AutoEntry_Automatic;

	/**
	 * These three labels are set on the bold, italic and underline retarget actions built by the
	 * BooleanStyleRetargetAction factory methods.
	 */
	public static String BooleanStyleRetargetAction_Bold;

	public static String BooleanStyleRetargetAction_Italic;

	public static String BooleanStyleRetargetAction_Underline;

	public static String ChooseColorAction_Choose_Color;

	public static String ColorPreferences_RecentColorsProperty;

	public static String ColorSquareValue_HSBColorDisplay;

	public static String ColorSquareValue_RGBColorDisplay;

	public static String ColorSquareValue_RGBHexadecimalDisplay;

	public static String CommandExecutionException_Error_title;

	public static String EditModel_Improper_Permissions;

	public static String EditModel_Resource_Could_Not_Save;

	public static String EditModel_Resource_Could_Not_Save_OverwriteOption;
	
	public static String EditModel_Revision_No_Modify;

	public static String EditModel_Save_Failed;

	public static String EditModel_Save_Failed_Title;

	public static String EditModel_Unmodifiable_Artifact;

	public static String EMFGraphicalEditor_Edit_Text;

	public static String EMFGraphicalEditor_Save_Failed;

	public static String EnumColorEntry_Background;

	public static String EnumColorEntry_Black;

	public static String EnumColorEntry_Blue;

	public static String EnumColorEntry_Dark_Shadow;

	public static String EnumColorEntry_Green;

	public static String EnumColorEntry_Info;

	public static String EnumColorEntry_Red;

	public static String EnumColorEntry_Selection;

	public static String EnumColorEntry_Shadow;

	public static String EnumColorEntry_White;

	public static String EnumeratedColorSection_CommonColors;

	public static String FindReplaceAction_Find_Replace_Text;

	public static String FindReplaceAction_Find_Replace_Tip;

	public static String FindReplaceBar_Close;

	public static String FindReplaceBar_Find;

	public static String FindReplaceBar_Find_Nex;

	public static String FindReplaceBar_Find_Prev;

	public static String FindReplaceBar_Highlight_All;

	public static String FindReplaceBar_Highlight_All_Tip;

	public static String FindReplaceBar_Match_Case;

	public static String FindReplaceBar_Replace;

	public static String FindReplaceBar_Replace_With;

	public static String FindReplaceBar_Skip;

	/**
	 * The size entries are shown in the font height combo and then parsed with new Integer, so
	 * each translation must stay a plain integer such as 12; text like 12 pt would fail to parse,
	 * and choosing it would only refresh the combo.
	 */
	public static String FontHeightContributionItem_10;

	public static String FontHeightContributionItem_11;

	public static String FontHeightContributionItem_12;

	public static String FontHeightContributionItem_14;

	public static String FontHeightContributionItem_16;

	public static String FontHeightContributionItem_18;

	public static String FontHeightContributionItem_20;

	public static String FontHeightContributionItem_22;

	public static String FontHeightContributionItem_24;

	public static String FontHeightContributionItem_26;

	public static String FontHeightContributionItem_28;

	public static String FontHeightContributionItem_36;

	public static String FontHeightContributionItem_48;

	public static String FontHeightContributionItem_72;

	/**
	 * Declared after 72 here, but INIT_SIZES puts 8 and 9 first, so the combo order comes from
	 * that array and not from the field order.
	 */
	public static String FontHeightContributionItem_8;

	public static String FontHeightContributionItem_9;

	public static String FontHeightContributionItem_Font_Height;

	/**
	 * Tool tip of the font name combo, returned by FontNameContributionItem.getToolTip.
	 */
	public static String FontNameContributionItem_Font_Name;

	public static String HighlightImageFigure_1;

	public static String NoContextTextDirectEditManager_Invalid_Entry;

	/**
	 * Labels for the fill and font color popup actions, set through setText in their constructors.
	 */
	public static String PopupBackgroundAction_Fill;

	public static String PopupFontBrushAction_Font_Colors;

	public static String PopupLineColorAction_Line_Color;

	public static String RecentColorSection_RecentColors;

	public static String RGBColorPickerEntry_COMMA;

	public static String RGBColorPickerEntry_Out_Of_Range;

	public static String RGBColorPickerEntry_RBG_Entry;

	public static String RGBColorPickerEntry_RGB;

	public static String SidebarSection_Add_Your_Content;

	public static String SidebarSection_Sidebar_Section;

	public static String SimpleEMFGraphicalEditor_Could_Not_Open;

	public static String SimpleEMFGraphicalEditor_Edit_Text;

	public static String SimpleEMFGraphicalEditor_Save_Failed;

	public static String TextDirectEditManager_Invalid_Entry;
	
	public static String TextualElementDirectEditPolicy_Edit_Text;

	public static String LinkToURLWizard_Address;

	public static String LinkToURLWizard_Invalid_URL;

	public static String LinkWizardDialog_And_Description;

	public static String LinkWizardDialog_Blank_Page;

	public static String LinkWizardDialog_Choose_Link;

	public static String LinkWizardDialog_Create_HyperLink;

	public static String LinkWizardDialog_Create_Link;
	
	public static String LinkWizardDialog_Create_Link_To;	
	
	public static String LinkWizardDialog_Link_To;

	public static String LinkWizardDialog_Select_Target_Type;

	public static String LinkWizardDialog_Text_To_Display;

	public static String LinkWizardDialog_Visible;

	public static String SaveConflictDialog_Title;

	public static String SaveConflictDialog_Message;

	public static String SaveConflictDialog_Group_Text;

	public static String SaveConflictDialog_Group_Discard;

	public static String SaveConflictDialog_Group_Merge;

	public static String MergeHeaderEditPart_SaveButton;

	public static String MergeHeaderEditPart_CancelButton;

	public static String MergeHeaderFigure_Title;

	public static String MergeHeaderFigure_Message;

	public static String MergeHeaderEditPart_SaveButton_Tooltip;

	public static String MergeHeaderEditPart_CancelButton_Tooltip;

	public static String RepositoryConnectionRunner_unknownHost;

	public static String RepositoryConnectionRunner_connectionTimeout_unknownHost;

	public static String RepositoryConnectionRunner_exceptionInitializingRoles;

	public static String RepositoryConnectionRunner_Invalid_User_Pass;

	public static String Repo_open_error_title;

	public static String Repo_open_error_message;

	public static String Repo_open_error_message_reason;

	public static String Repo_open_error_message_noname;

	public static String Repo_open_error_message_reason_noname;

  public static String Repo_open_error_connection_failed_message;

  public static String Repo_open_error_connection_failed_message_with_try_again;

  public static String Repo_open_error_connection_edit_repositories_link;

    public static String RepositoryConnectionFailedDialog_closeAllEditorsText;

	public static String RepositoryDialog_timed_out;

	public static String RepositoryDialog_validation_cancelled;

	public static String RootContext_Reading_Artifact;
	
	public static String ResourceMergeHandler_ModifiedByAnotherPerson;

	public static String SaveConflictDialog_Group_OverrideChanges;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is used only for its static fields; NLS needs no instance to assign
	 * them.
	 */
	private Messages() {
	}
}
