/*
 * Holds the reporting plug-in's localized user-interface strings as public static fields, filled
 * in once by Eclipse NLS when the class is first initialized. The static initializer passes the
 * bundle name and this class to NLS.initializeMessages. That call reads the matching properties
 * file and assigns each value to the field whose name equals its key. Callers then read the fields
 * directly, for example Messages.ReportWizard_Publishing. Nothing inside the class creates an
 * instance; it only holds these fields.
 */
package com.ibm.rdm.ui.reporting;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	/**
	 * Base name of the properties bundle in package-dotted form. NLS resolves it to
	 * messages.properties in this package plus any locale variants, so renaming that file or
	 * moving the package means changing this value too.
	 */
	private static final String BUNDLE_NAME = "com.ibm.rdm.ui.reporting.messages";

	/**
	 * Several keys share a line here, but each field is still filled on its own. Its name must
	 * match its key in the properties file exactly, case included, or NLS puts a missing-message
	 * placeholder in it instead of the text.
	 */
	public static String ReportAction_ReportGeneration;public static String ReportAction_CannotStartReportingWizard;
	public static String ReportWizard_PublishingError;public static String ReportWizard_NoRepositoryDefined;public static String ReportWizard_CouldNotCreate;public static String ReportWizard_CannotWrite;public static String ReportWizard_FetchingAvailableTemplates;
	public static String ReportWizard_CouldNotGetTemplates;
	public static String ReportWizard_LoadingConfiguration;
	public static String ReportWizard_NoTemplateAvailableForReportType;
	public static String ReportWizard_CreateReport;
	public static String ReportWizard_GeneratingTheDocumentSpecification;
	public static String ReportWizard_ErrorCreatingTheDocumentSpecification;
	public static String ReportWizard_CouldNotCreateTheDocumentSpecification;
	public static String ReportWizard_PreparingTheDatasources;
	public static String ReportWizard_SettingTheVariablesValues;
	public static String ReportWizard_ConfiguringTheOutputs;
	public static String ReportWizard_SpecifySaveLocation;
	public static String ReportWizard_GetReadyToPublish;
	public static String ReportWizard_CouldNotLoadTemplate;;
	public static String ReportWizard_Publishing;
	public static String ReportWizard_ErrorGeneratingTheDocument;
	public static String ReportWizard_CouldNotGenerateTheReport;
	/*
	 * Page Information in Report Wizard
	 */
	public static String ReportWizard_SpecifyReportLocation;
	public static String ReportWizard_CouldNotCreateDocumentSpecification;
	public static String ReportWizard_GenerateThereport;
	public static String ReportWizard_SettingOutputpath;
	public static String ReportWizard_SelectReportTypeToGenerate;
	public static String ReportWizard_SelectReportType;
	public static String ReportWizard_ArtifactsIncludedInReport;
	public static String ReportWizard_SelectArtifact;
	public static String ReportWizard_AdditionalInformationNeededMessage;
	public static String ReportWizard_AdditionalInformationSpecify;
	/*
	 * ReportingException Class
	 */
	public static String ReportingException_DefaultContext;
	/*
	 * ReportSummaryWizardPage Class
	 */
	public static String ReportSummaryWizardPage_ClickFinishMessage;
    
	/*
	 * ReportWizardPage Class
	 */
	public static String ReportWizard_InvalidRepoConnection;
	public static String ReportWizard_NoRepoConnection;
    
	/*
	 * ReportTypeWizardPage 
	 */
	public static String ReportTypeWizardPage_AvailableReportTypes;
	public static String ReportTypeWizardPage_OtherReportingOption;
    
	/*
	 * ReportArtiifactWizardPage 
	 */
	public static String ReportArtifactWizardPage_ArtifactsIncludedInReport;
	public static String ReportArtifactWizardPage_Add;
	public static String ReportArtifactWizardPage_Remove;
	public static String ReportArtifactWizardPage_CouldNotAdd;
	public static String ReportArtifactWizardPage_CouldNotRemove;
    
	/*
	 * ReportWizardLocationPage
	 */
	public static String ReportWizardLocationPage_InvalidName;
	public static String ReportWizardLocationPage_AddRepository;
	public static String ReportWizardLocationPage_Choose;
    
	/*
	 * ReportWizardAdditionalInformationPage 
	 */
	public static String ReportWizardAdditionalInformationPage_Yes;
	public static String ReportWizardAdditionalInformationPage_ReportCustomizationInformation;
	public static String ReportWizardAdditionalInformationPage_Information;
	public static String ReportWizardAdditionalInformationPage_Type;
	public static String ReportWizardAdditionalInformationPage_Value;
	public static String ReportWizardAdditionalInformationPage_AuthorName;
	public static String ReportWizardAdditionalInformationPage_Text;
	public static String ReportWizardAdditionalInformationPage_IncludeAttribute;
	public static String ReportWizardAdditionalInformationPage_No;
	public static String ReportWizardAdditionalInformationPage_CompanyLogo;
	public static String ReportWizardAdditionalInformationPage_Image;
    
	/*
	 * CreateBrowseImageDialog
	 */
	public static String CreateBrowseImageDialog_BrowseImage;
	public static String CreateBrowseImageDialog_ChooseImage;
	public static String CreateBrowseImageDialog_Existing;
	public static String CreateBrowseImageDialog_NoImage;
	public static String CreateBrowseImageDialog_Image;
    
	/*
	 * ReportWizardLocationPage
	 */
	public static String ReportWizardLocationPage_LableName;
    
	public static String ReportWizardLocationPage_LableType;
    
	public static String ReportWizardLocationPage_LableAppend;
    
	/*
	 * ReportWizardSummaryPage
	 */
	public static String ReportWizardSummaryPage_SummaryInfo;
    
	/*
	 * CreateFolderAction
	 */
	public static String FolderChooser_NoFolderLable;
	public static String FolderChooser_RootFolderLable;
	public static String ProjectChooser_Project;
	public static String FolderChooser_Folder;
    
	/*
	 * TagsChooser
	 */
	public static String TagsChooser_Tags;

	/**
	 * NLS assigns only fields that are public, static and not final, so any new message added here
	 * must keep those modifiers and get a key of the same name in the bundle.
	 */
	public static String RPE_DocumentGenerationFailed;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so that no instances are made; the class is only a holder for the static fields that
	 * NLS fills.
	 */
	private Messages() {
	}
}
