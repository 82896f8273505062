/*
 * Holds the plug-in's translatable UI strings as static fields that are filled once, when the
 * class is first initialized. The static initializer passes the bundle name and this class to NLS.
 * NLS loads the properties file for the default locale, falling back to the base file, and gives
 * each public static String field the value whose key is spelled exactly like the field. Callers
 * just read a field, such as Messages.RichTextFindReplaceTarget_Phrase_Not_Found. Because the
 * values are set only once, a locale change later in the session does not alter values already
 * loaded.
 */
package com.ibm.rdm.ui.richtext;

import org.eclipse.osgi.util.NLS;

/**
 * A <code>NLS</code> class to internationalize the UI widget dialogs.
 * 
 */
public class Messages extends NLS {
	/**
	 * The messages.properties file beside this class; renaming or moving either silently leaves
	 * every field below null.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.richtext.messages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Every field here must stay public, static and not final, because NLS sets the values by
	 * reflection and passes over fields without those modifiers. A field made final or private
	 * would never receive its text.
	 */
	public static String AbstractLinkAction_Change_Link;
	public static String AbstractLinkAction_Create_Link;	
	public static String AbstractLinkAction_Edit_Link;
	
	/**
	 * A field and its key are paired only by exact name, so renaming a field means renaming the
	 * key in the properties file at the same time, and the other way round.
	 */
	public static String AddColumnAction_AddTableColumn;
	public static String AddColumnAfterAction_TableColumnAfter;
	public static String AddColumnBeforeAction_TableColumnBefore;
	
	public static String AddRowAction_AddTableRow;
	public static String AddRowAfterAction_TableRowAfter;
	public static String AddRowBeforeAction_TableRowBefore;
	
	public static String AddWordToDictionaryAction_Add_Text;
	public static String AddWordToDictionaryAction_Add_Tip;
	public static String AddWordToDictionaryAction_Error;
	
	public static String AnchorEditPart_Ctrl_Click;
	
	public static String BlockTypeComboContributionItem_Block_Type;
	public static String BlockTypeComboContributionItem_Mixed;
	public static String BlockTypeComboContributionItem_Normal;
	
	/**
	 * Each of these is a separate key even where two names differ by a single letter; NLS compares
	 * names exactly, so near-identical names neither share nor override each other's text.
	 */
	public static String BodyEditPolicy_Backspace;
	public static String BodyEditPolicy_Cannot_Create_Link_In_Link;	
	public static String BodyEditPolicy_Delete; 
	public static String BodyEditPolicy_Drop_File;	
	public static String BodyEditPolicy_Indent;
	public static String BodyEditPolicy_Link_Creation;
	public static String BodyEditPolicy_Merg;
	public static String BodyEditPolicy_Merge;
	public static String BodyEditPolicy_New_Line;	
	public static String BodyEditPolicy_Line_Break;
	public static String BodyEditPolicy_Remove_Text;
	public static String BodyEditPolicy_Typing;
	
	public static String BulletedListAction_Bullets_Text;
	public static String BulletedListAction_Bullets_Tip;
	
	public static String ChangeAlignmentAction_Align_Center_Text;
	public static String ChangeAlignmentAction_Align_Center_Tip;
	public static String ChangeAlignmentAction_Align_Left_Text;
	public static String ChangeAlignmentAction_Align_Left_Tipe;
	public static String ChangeAlignmentAction_Align_Right_Text;
	public static String ChangeAlignmentAction_Align_Right_Tip;
	public static String ChangeAlignmentAction_Change_Alignment;
	
	public static String CopyTextAction_Copy_Text;
	public static String CopyTextAction_Copy_Tip;
	
	public static String CutTextAction_Cut;
	public static String CutTextAction_Cut_Text;
	public static String CutTextAction_Cut_Tip;
	
	public static String DeferredImageFigure_Loading;

	/**
	 * Where a field is declared has no bearing on lookup, so a group placed out of alphabetical
	 * order, like this one, works the same as the rest.
	 */
	public static String NoDictionaryDialog_Title;
	public static String NoDictionaryDialog_Message;
	public static String NoDictionaryDialog_OpenPrefs;
	public static String NoDictionaryDialog_DisableSpellcheck;

	public static String ExTextTool_Change_Block_Type;
	public static String ExTextTool_Style_Change;
	
	public static String FixedWidthTableEntry_PercentageSign;
	public static String FixedWidthTableEntry_Table_Width;
	public static String FixedWidthTableEntry_TableSizedInPixels;
	
	public static String FixSpellingAction_Fix_Spelling;
	
	public static String ImageTypePart_Location;

	public static String IndentAction_Inc_Indent_Text;
	public static String IndentAction_Inc_Indent_Tip;
	
	public static String InsertTableAction_CancelAction;
	public static String InsertTableAction_InsertTable;
	public static String InsertTableAction_TableDimensions;
	public static String LinkAction_Hyperlink;
	public static String LinkAction_InsertHyperlink;
	
	public static String ListAction_Add_List_Item;
	public static String ListAction_Remove_List_Item;
	
	public static String NumberedListAction_Numbering_Text;
	public static String NumberedListAction_Numbering_Tip;
	
	public static String OutdentAction_Decrease_Indent_Text;
	public static String OutdentAction_Decrease_Indent_Tip;
	
	/**
	 * The extra whitespace before the names does not matter; only the identifier is matched
	 * against keys.
	 */
	public static String  PasteTextAction_Clipboard_Content_Not_Pasted;
	public static String  PasteTextAction_Paste_Text;
	public static String  PasteTextAction_Paste_Tip; 

	public static String ProxyTextViewer_Control_Not_Created;
	public static String ProxyTextViewer_Figure_Not_Set;

	public static String RemoveColumnAction_RemoveColumn;
	public static String RemoveColumnAction_RemoveTable;
	public static String RemoveColumnAction_TableColumn;
	public static String RemoveLinkAction_Remove_Link;
	public static String RemoveLinkAction_Remove_Link_Text;
	public static String RemoveLinkAction_Remove_Link_Tip;
	public static String RemoveRowAction_RemoveRow;
	public static String RemoveRowAction_RemoveTable;
	public static String RemoveRowAction_TableRow;
	public static String RemoveStyleAction_ActionText;
	public static String RemoveStyleAction_CommandText;
	public static String RemoveStyleAction_ToolTipText;
	
	public static String ResizeImageEditPolicy_Move;
	public static String ResizeImageEditPolicy_Set_Image_Height;
	public static String ResizeImageEditPolicy_Set_Image_Width;
	public static String ResizeImageEditPolicy_Set_Size;
	public static String ResizeTableEditPolicy_Resize_Row;
	public static String ResizeTableEditPolicy_ResizeTableColumn;
	
	public static String RGBExtendedEntry_ColorChooser;
	public static String RGBExtendedEntry_IllegalRGBValue;
	public static String RGBExtendedEntry_SetTableCellBackgroundColor;
	
	public static String RichTextActionFactory_Bullets;
	public static String RichTextActionFactory_Decrease_Indent;
	public static String RichTextActionFactory_Increase_Indent;
	public static String RichTextActionFactory_Strike_Through;

	public static String RichTextContextMenu_Add;
	public static String RichTextContextMenu_No_Suggestions;
	public static String RichTextContextMenu_Remove;

	/**
	 * These four are read by RichTextFindReplaceTarget. End_Of_Page is the status after a forward
	 * search wraps to the start, and Top_Of_Page is the status after a backward search wraps to
	 * the end. Phrase_Not_Found is set when there is no match at all, and Replace_Text labels the
	 * command that a replacement executes.
	 */
	public static String RichTextFindReplaceTarget_End_Of_Page;
	public static String RichTextFindReplaceTarget_Phrase_Not_Found;
	public static String RichTextFindReplaceTarget_Replace_Text;
	public static String RichTextFindReplaceTarget_Top_Of_Page;

	public static String RichTextPreferencePage_Bold;
	public static String RichTextPreferencePage_BoldItalic;
	public static String RichTextPreferencePage_Change;
	public static String RichTextPreferencePage_ChooseDictionary_Text;
	public static String RichTextPreferencePage_ChooseDictionary_Tip;
	public static String RichTextPreferencePage_DefaultFonts;
	public static String RichTextPreferencePage_DictionaryGroup_Text;
	public static String RichTextPreferencePage_Enable_Text;
	public static String RichTextPreferencePage_Enable_Tip;
	public static String RichTextPreferencePage_Fonts;
	public static String RichTextPreferencePage_H0;
	public static String RichTextPreferencePage_H1;
	public static String RichTextPreferencePage_H2;
	public static String RichTextPreferencePage_H3;
	public static String RichTextPreferencePage_H4;
	public static String RichTextPreferencePage_IgnoreFile_Text;
	public static String RichTextPreferencePage_IgnoreFile_Tip;
	public static String RichTextPreferencePage_IgnoreUppercase_Text;
	public static String RichTextPreferencePage_IgnoreUppercase_Tip;
	public static String RichTextPreferencePage_IgnoreURL_Text;
	public static String RichTextPreferencePage_IgnoreURL_Tip;
	public static String RichTextPreferencePage_Italic;
	public static String RichTextPreferencePage_OptionsGroup_Text;
	public static String RichTextPreferencePage_Platform_Error;
	public static String RichTextPreferencePage_Platform_Text;
	public static String RichTextPreferencePage_Platform_Tip;
	public static String RichTextPreferencePage_PreviewFont;
	public static String RichTextPreferencePage_PreviewText;
	public static String RichTextPreferencePage_Regular;
	public static String RichTextPreferencePage_RevertToDefault;
	public static String RichTextPreferencePage_Spelling;
	public static String RichTextPreferencePage_ToolTip1;
	public static String RichTextPreferencePage_Unknown;

	public static String RichtextProperties_PropertySheet;	
	
	public static String SpellCheckAction_Spell_Check_Text;
	public static String SpellCheckAction_Spell_Check_Tip;
	
	public static String SpellCheckJob_SpellChecker_Not_Updated;

	public static String SpellCheckUtil_IllegalLocaleCode;	
	
	public static String TableEditPolicy_ClearTableCells;
	public static String TableEditPolicy_DeleteTableRows;
	public static String TableSection_BackgroundColor;
	public static String TableSection_Table;
	
	public static String ToggleViewTagsAction_View_Tags_Text;
	public static String ToggleViewTagsAction_View_Tags_Tip;
	
	/**
	 * These keys carry no class prefix, so the properties file must hold entries named exactly
	 * Open and Open_Tooltip_Text.
	 */
	public static String Open;
	public static String Open_Tooltip_Text;
    public static String OpenRichtextPropertiesAction_PropertySheet;

	/**
	 * The class only carries static fields, so the private constructor keeps it from being
	 * instantiated and all access goes through those fields.
	 */
	private Messages() {
	}
}
