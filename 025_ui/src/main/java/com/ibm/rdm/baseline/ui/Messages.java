/*
 * Holds the plug-in's translatable UI strings, which Eclipse NLS fills in from the messages bundle
 * when the class is initialized. Each public static String field is set from the key of the same
 * name, so the fields are read directly and never assigned in code. Some values are patterns that
 * callers fill with NLS.bind or MessageFormat, such as the error text that receives an HTTP
 * response code.
 */
package com.ibm.rdm.baseline.ui;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	static {
		// initializeMessages matches field names to keys in the com.ibm.rdm.baseline.ui.messages
		// properties for the current locale; renaming a field without renaming its key leaves that
		// field with NLS's missing-message text.
		NLS.initializeMessages("com.ibm.rdm.baseline.ui.messages", Messages.class); //$NON-NLS-1$
	}
	
	public static String Baseline;
	
	public static String CreateBaselineOperation_AddArtifactToBaseline;
	public static String CreateBaselineOperation_Create_A_Baseline;
	public static String CreateBaselineOperation_CreateBaseline;
	public static String CreateBaselineOperation_ServiceUnavailableError;
	public static String CreateBaselineOperation_OtherError;
	public static String CreateBaselineOperation_GetCurrentRevision;
	public static String CreateBaselineOperation_GetProjectContents;
	
	public static String CreateBaselineAction_Create_Baseline;
	
	public static String DeleteBaselineAction_Delete_Baseline;
	public static String DeleteBaselineAction_Confirm;
	
	public static String RestoreBaseline;
	
	public static String LoadingBaselineArtifacts;
	public static String DescriptionEditPart_Text;
	
	public static String NewBaselineWizard_New_Baseline;
	public static String NewBaselineWizardPage_Date;
	public static String NewBaselineWizardPage_SetToCurrent;
	public static String NewBaselineWizardPage_SelectAnotherDate;
	public static String NewBaselineWizardPage_Description;
	
	public static String SetDescriptionCommand_Label;
	
	public static String BaselineHeaderCustomization_projectSnapshot;
	public static String BaselineHeaderCustomization_nameDescription;
	public static String BaselineHeaderEditPart_noDescription;
	public static String BaselineEditorInputNameProvider_artifactNameBaselineName;
	public static String BaselineEditor_partName;
	public static String BaselineEntrySidebarEntryFigure_created;
	public static String OverviewSection_LatestShapshot;
	public static String OverviewSection_CreateShapshot;
	public static String OverviewSection_NoShapshots;
	public static String OverviewSection_CompareShapshots;
	public static String OverviewSection_More;

	public static String OverviewSection_Less;
	public static String BaselineUtil_Tooltip_created;

	public static String BaselineOverviewSection_title;
	public static String BaselineOverviewSection_instructionText;
	public static String OpenSnapshotAction_name;
	public static String OpenResourceInSnapshotAction_name;
	public static String OpenProjectAction_name;
	public static String BaselineArtifactsPage_inProgress;
	/**
	 * Private so the class is used only through its static fields.
	 */
	private Messages() {
		// no instantiation
	}
}
