/*
 * Holds the localized user-facing strings for the rich-text extension's actions and edit parts.
 * The static initializer loads the properties bundle named by BUNDLE_NAME through Eclipse NLS. NLS
 * then assigns each public static String field the value of the key with the same name. Other code
 * reads the fields directly, as the actions here do for dialog text, tooltips and command labels.
 */
package com.ibm.rdm.ui.richtext.ex;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle loaded when the class loads; it must match the package
     * path and file name of the messages properties file.
     */
    private static final String BUNDLE_NAME = "com.ibm.rdm.ui.richtext.ex.messages"; //$NON-NLS-1$
    
    /**
     * Private so the class is used only through its static fields.
     */
    private Messages() {
    }
    static {
        // Runs once when the class is first loaded, so the fields below are filled before any code
        // can read them.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Each field name must equal a key in the bundle, so renaming a field without renaming its key
     * leaves it holding the NLS missing-message text instead of the translation.
     */
    public static String AbstractSaveSelectionAsAction_ErrorSelectionSavedFromTable;

    public static String CreateLinkAction_Create_Link;

    public static String CreateLinkAction_Create_Link_Action;

    public static String EditLinkAction_Edit_Link_Action;

    public static String EditLinkAction_Edit_Link_Tooltip;

    public static String EmbeddedDiagramEditPart_Not_found;

    public static String EmbeddedDiagramEditPart_diagram;

    public static String RichTextHeaderDescriptionEditPart_Enter_Description;

    public static String RichTextLinksOutgoingHelper_Dot_Dot_Dot;

    public static String RPCAnchorEditPart_Bound_Colon;

    public static String RPCAnchorEditPart_Date_by_User;

    public static String RPCAnchorEditPart_DocumentNotFound;

    public static String RPCAnchorEditPart_External_URL;

    public static String RPCAnchorEditPart_Last_Modified;

    public static String RPCAnchorEditPart_Location;

    public static String RPCAnchorEditPart_Problem_Querying;

    public static String RPCRichTextContextMenu_SaveSelectionAs;

    public static String RPCRichTextILinkAdapterFactory_AnchorAlternative;

    public static String RPCRichTextILinkAdapterFactory_ActorAlternative;

    public static String RPCRichTextILinkAdapterFactory_RichtextAlternative;

    public static String RPCRichTextILinkAdapterFactory_UseCaseAlternative;
    
    public static String RPCRichTextILinkAdapterFactory_RequirementAlternative;
    
    public static String RPCRichTextILinkAdapterFactory_DiagramAlternative;
    
    public static String RPCRichTextILinkAdapterFactory_StoryboardAlternative;
    
    public static String RPCRichTextILinkAdapterFactory_ImageAlternative;

    public static String EmbeddedRichtextEditPart_OpenFailed;

    public static String EmbeddedRichtextEditPart_ArtifactNotFound;

    public static String EmbeddedRichtextEditPart_Not_found;

    public static String EmbedDiagramAction_SelectSingleFile;

    public static String EmbedDiagramAction_SelectSingleFileLabel;

    public static String EmbedDiagramAction_InsertArtifact;

    public static String EmbedDiagramAction_InsertArtifactWithAccelerator;

    public static String LinksHelper_Create;

    public static String LinksHelper_Delete;

    public static String LinksHelper_Modify;

    public static String InsertImageAction_Insert_Image;

    public static String InsertImageAction_Insert_Image_Action;

    public static String InsertImageAction_Insert_Object;

    public static String InsertImageAction_Select_Image;

    public static String InsertImageAction_Select_Single_Image;

    /**
     * NLS matches fields to keys by name alone, so blank lines, indentation and declaration order
     * have no effect on binding.
     */
    public static String InsertMultiple_EmbedDocInTableError;
    public static String OpenEmbedAction_OpenEmbeddedArtifact;
    public static String OpenEmbedAction_InsertArtifactWithAccelerator;

    public static String RequirementSourceHelper_Label;

    public static String RPCBodyEditPolicy_DropFile;

    public static String RPCCopyTextAction_Link;

    public static String RPCImageTypePart_Location;

    public static String RPCPasteTextAction_Cant_Paste_Image;

    public static String RPCPasteTextAction_Cant_Paste_Title;

    public static String RPCPasteTextAction_Paste;

    public static String RPCRichTextActionFactory_CreateLink;

    public static String RPCRichTextActionFactory_RemoveLink;

    public static String RPCRichTextActionFactory_InsertImage;

    public static String SetDescriptionCommand_Edit_Description;

	public static String RPCBodyEditPolicy_CannotInsertArtifactTitle;

	public static String RPCBodyEditPolicy_CannotInsertSelfArtifactMessage;

	public static String RPCBodyEditPolicy_CannotInsertNestedArtifactMessage;

	public static String RPCBodyEditPolicy_CannotInsertArtifactMessage;

	public static String RPCBodyEditPolicy_FailedInsertionMessage;
  
}
