/*
 * Sketch editor strings are plain public static fields; the static block runs NLS once at class
 * initialization, which sets them before any caller can read them.
 */
package com.ibm.sid.ui.rdm;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the sketching editors; each field is filled from the key of the same name in
 * messages.properties beside this class.
 */
public class Messages extends NLS {
	/**
	 * Must match the properties file's package path and base name; a mismatch leaves the fields
	 * without the texts of that file.
	 */
	private static final String BUNDLE_NAME = "com.ibm.sid.ui.rdm.messages"; //$NON-NLS-1$

	public static String PasteAction_Text;
	public static String RemoveMasterAction_Text;
	public static String InheritSketchCommand_Label;
	public static String EditDescriptionAction_Text;
	public static String EditDescriptionAction_Prompt;
	public static String SIDHeaderDescriptionEditPart_Edit_Description;
	public static String SIDHeaderDescriptionEditPart_Enter_Description;
	public static String SIDSketchHeaderEditPart_Open_Master;
	public static String SIDSketchHeaderEditPart_Inherits_From;
	public static String LinksHelper_Create;
	public static String LinksHelper_Modify;
	public static String LinksHelper_Delete;
	public static String RequirementSourceHelper_Label;
	public static String ChooseRemoteImageAction_Text;
	public static String ChooseRemoteImageAction_Label;
	public static String ActivityRemoteResourceChooserAction_Text;
	public static String ActivityRemoteResourceChooserAction_Label;
	public static String NewRemoteResource_Name;
	public static String NewSketchRemoteResourceForActivityAction_Text;
	public static String NewScreenFlowRemoteResourceForActivityAction_Text;
	public static String RefactorExtractRemotePartAction_Text;
	public static String RefactorExtractRemoteSketchAction_Text;
	public static String GoHomePageAction_Text;
	public static String EditFrameAction_Text;

	static {
		// Passing Messages.class tells NLS which class's public static String fields to fill.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * No instances are made; only the static fields are used.
	 */
	private Messages() {
	}
}
