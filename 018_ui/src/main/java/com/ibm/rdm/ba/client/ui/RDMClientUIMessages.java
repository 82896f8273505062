/*
 * Holds the localized strings of this UI: at class load the static block calls
 * NLS.initializeMessages, which fills each public static String field from the "messages" bundle
 * in this package. It matches each field to the bundle key with exactly the same name. Other
 * classes read the fields directly; for example, the elaborate actions take their menu labels from
 * here. A field and its key must be renamed together, or the lookup for that field no longer finds
 * its text.
 */
package com.ibm.rdm.ba.client.ui;

import org.eclipse.osgi.util.NLS;

/**
 * UI Messages for RDM Client UI
 */
public class RDMClientUIMessages extends NLS {

	// ClientNewWizard
	public static String ClientNewWizard_Server_NotFound_Msg;
	/**
	 * The field names are the bundle keys, so the prefix before the underscore groups strings by
	 * the wizard or action that shows them.
	 */
	public static String ClientNewWizard_IO_Exception_Msg;
	public static String GlossaryWizard_Window_title;
	public static String GlossaryWizard_Wizard_title;
	public static String GlossaryWizard_Wizard_Description;

	public static String UseCaseWizard_Window_title;
	public static String UseCaseWizard_Wizard_title;
	public static String UseCaseWizard_Wizard_Description;

	public static String ProcessWizard_Window_title;
	public static String ProcessWizard_Wizard_title;
	public static String ProcessWizard_Wizard_Description;

	public static String ObjectivesWizard_Window_title;
	public static String ObjectivesWizard_Wizard_title;
	public static String ObjectivesWizard_Wizard_Description;

	
	/**
	 * Shown by the new-document wizards when the document types cannot be obtained.
	 */
	public static String ClientNewWizard_DoctypesError_Message;
	
	// ElaborateWithNewUseCaseDocumentAction
	public static String ElaborateWithNewUseCaseDocumentAction_elaborateWithNewUseCaseDocumentActionLabel;
	/**
	 * The pairs below give the two labels of one elaborate action: the create label when the
	 * selected element has no elaboration link yet, and the navigate label when it has one.
	 */
	public static String ElaborateWithNewUseCaseDocumentAction_navigateUseCaseDocumentElaborationActionLabel;
	public static String ElaborateWithNewSketchAction_elaborateWithNewSketchActionLabel;
	public static String ElaborateWithNewSketchAction_navigateSketchElaborationActionLabel;
	public static String ElaborateWithNewStoryboardAction_elaborateWithNewStoryboardActionLabel;
	public static String ElaborateWithNewStoryboardAction_navigateStoryboardElaborationActionLabel;
	/**
	 * CreateNewSystemUseCaseAction uses this label and NavigateToSystemUseCaseActionLabel as its
	 * create and navigate texts.
	 */
	public static String CreateNewSystemUseCaseActionLabel;
	public static String NavigateToSystemUseCaseActionLabel;
	
	public static String ProcessWizard_ProcessTypeLabel;
	public static String ProcessWizard_Options;
	public static String ProcessWizard_PrivateButton;
	public static String ProcessWizard_CollaborationButton;
	

	public static String ActorWizard_Wizard_title;
	public static String ActorWizard_Wizard_Description;
	public static String ActorWizard_Window_title;
	
	public static String UsecaseResourceWizard_Wizard_title;
	public static String UsecaseResourceWizard_Wizard_Description;
	public static String UsecaseResourceWizard_Window_title;
	
	public static String TermWizard_Window_title;
	public static String TermWizard_Wizard_title;
	public static String TermWizard_Wizard_Description;
	public static String TermWizard_Wizard_SelectGlossaryDescription;
	public static String TermWizard_Wizard_GlossarySelectionPage_title;
	
	public static String ElaborateWithSketchAction_Label;
	public static String ElaborateWithStoryboardAction_Label;
	public static String ElaborateWithSystemUseCaseAction_Label;

	/**
	 * The numbered keys 0 to 4 of each dialog are looked up by suffix alone, so their meaning
	 * lives only in the bundle and in the dialog code that reads them.
	 */
	public static String ElaborateWithStoryboardDialog_0;
	public static String ElaborateWithStoryboardDialog_1;
	public static String ElaborateWithStoryboardDialog_2;
	public static String ElaborateWithStoryboardDialog_3;
	public static String ElaborateWithStoryboardDialog_4;
	
	public static String ElaborateWithSketchDialog_0;
	public static String ElaborateWithSketchDialog_1;
	public static String ElaborateWithSketchDialog_2;
	public static String ElaborateWithSketchDialog_3;
	public static String ElaborateWithSketchDialog_4;

	public static String ElaborateWithSystemUseCaseDialog_0;
	public static String ElaborateWithSystemUseCaseDialog_1;
	public static String ElaborateWithSystemUseCaseDialog_2;
	public static String ElaborateWithSystemUseCaseDialog_3;
	public static String ElaborateWithSystemUseCaseDialog_4;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages("com.ibm.rdm.ba.client.ui.messages", RDMClientUIMessages.class); //$NON-NLS-1$
	}

	/**
	 * Private because every field is static and filled by the static block, so an instance would
	 * serve no purpose.
	 */
	private RDMClientUIMessages() {
	}

}
