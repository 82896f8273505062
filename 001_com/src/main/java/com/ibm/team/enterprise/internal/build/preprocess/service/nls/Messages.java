/*
 * Holds the localized text for the build preprocessing service in public static String fields. The
 * Eclipse NLS loader fills these fields from the properties bundle named by BUNDLE_NAME when the
 * class is first initialized. Class initialization runs the static block, which loads the bundle
 * into every declared field and then creates the single private instance SELF. Other code reads
 * the fields directly. The two static helpers instead look a key up at call time by passing SELF
 * and BUNDLE_NAME to shared message utilities: one does a plain lookup, and the other also takes a
 * process area and a repository item service.
 */
package com.ibm.team.enterprise.internal.build.preprocess.service.nls;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.service.ProcessAreaMessages;
import com.ibm.team.repository.common.util.CommonMessages;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.MissingResourceException;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS lets the static block hand this class to NLS.initializeMessages. That call uses
 * reflection to assign bundle values to fields whose names equal property keys. Those fields must
 * therefore stay public, static and non-final, or the loader cannot write to them.
 */
public class Messages extends NLS {

	/**
	 * Declared without an initializer and assigned only in the static block, after the bundle has
	 * been loaded. It is the only instance the private constructor allows, and both lookup helpers
	 * pass it along with the bundle name.
	 */
	private static final Messages SELF;
	/**
	 * Base name of the properties bundle, resolved like a class name, so it names a
	 * messages.properties file and its locale variants in this package. Being a compile-time
	 * constant, it is already set when the static block runs. The loader and both helpers share
	 * this one name, so changing it moves every lookup at once.
	 */
	private static final String BUNDLE_NAME = "com.ibm.team.enterprise.internal.build.preprocess.service.nls.messages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
		// Created only after initializeMessages returns. The helpers pass SELF on, and it is
		// non-null once class initialization has finished.
		SELF = new Messages();
	}

	/**
	 * Each field name is the exact, case-sensitive key looked up in the bundle. Renaming a field
	 * without renaming its key leaves the field holding the NLS missing-message text instead of
	 * real text. None of these fields may be given an initializer: they are declared after the
	 * static block, so an initializer such as '= null' would run after initializeMessages and
	 * overwrite the loaded text.
	 */
	public static String AntBuildParticipant_MISSING_PROPERTY_IN_CONFIG_ELEMENT;
	public static String AntBuildParticipant_BUILD_PROPERTIES_FILE_LABEL;
	public static String AntBuildParticipant_MAIN_BUILD_FILE_LABEL;
	public static String AntBuildParticipant_GENERATED_BUILD_FILE_LABEL;
	public static String AntPreBuildParticipant_SIMULATION_REGISTRY_FILE_LABEL;
	
	/**
	 * Numbered names such as _0 and _1 are ordinary keys. The number carries no meaning the code
	 * here can use, so such a field is matched against the bundle by its full name alone.
	 */
	public static String BuildableFilesGenerator_0;
	public static String BuildableFilesGenerator_1;
	public static String BuildableFilesGenerator_BUILDABLE_FILES_FILE_LABEL;
	public static String BuildableFilesGenerator_BUILD_SUBSET_FILE_LABEL;
	public static String BuildableFilesGenerator_MANDATORY_SUBSET_FILE_LABEL;
	public static String BuildableFilesGenerator_USER_ADDED_FILES_LABEL;
	public static String BuildableFilesGenerator_DELETED_BUILDABLE_FILES_FILE_LABEL;
	public static String BuildableFilesGenerator_BUILD_COMPONENTS_FILE_LABEL;
	public static String BuildableFilesGenerator_NO_PARENT_ERROR;
	
	/**
	 * Declaration order and the blank lines between groups have no effect on loading, because
	 * every field is matched to its key by name, one at a time.
	 */
	public static String FileAgentOperationListUtil_0;
	public static String FileAgentOperationListUtil_1;
	
	/**
	 * Numbers need not run in order; _15 sits before _6 here. Sorting or regrouping these lines is
	 * harmless as long as each name stays the same.
	 */
	public static String FileAgentOperationsGenerator_15;
	public static String FileAgentOperationsGenerator_6;
	public static String FileAgentOperationsGenerator_FA_OPS_LIST_FILE_LABEL;
	
	/**
	 * A field whose key is absent from the bundle is not left null. NLS assigns it a text naming
	 * the missing key, so reading any of these fields after class initialization gives a non-null
	 * string.
	 */
	public static String MacroDefsGenerator_3;
	public static String MacroDefsGenerator_9;
	public static String MacroDefsGenerator_MACRO_DEFS_FILE_LABEL;
	public static String MacroDefsGenerator_LANG_OUTPUTS_FILE_LABEL;
	public static String MacroDefsGenerator_MISSING_LANGUAGE_CODE;
	public static String MacroDefsGenerator_LANGDEF_DOES_NOT_HAVE_OUTPUTS;
	public static String MacroDefsGenerator_LANGDEF_DOES_NOT_HAVE_INPUT;
	
	/**
	 * These keys are named after exception types, but nothing here ties a key to a class.
	 * Whichever code builds the exception text reads the field like any other.
	 */
	public static String MissingPropertyException_MISSING_PROPERTY;
	public static String MissingTranslatorPropertyException_MISSING_PROPERTY ;
	public static String InvalidPropertyValueException_INVALID_PROPERTY_VALUE;
	
	/**
	 * Values are assigned once, during class initialization, and are shared by every caller in the
	 * JVM. Because the fields are public and not final, any code that assigns to one changes the
	 * text seen everywhere from then on.
	 */
	public static String ACTIVITY_LABEL_PreprocessParticipant;
	public static String ACTIVITY_LABEL_UpdatingDependencyData;
	public static String ACTIVITY_LABEL_CollectingBuildableFiles;
	public static String ACTIVITY_LABEL_GeneratingFileAgentOperations;
	public static String ACTIVITY_LABEL_GeneratingMacroDefs;
	public static String ACTIVITY_LABEL_CreatingBuildableFilesList;
	public static String ACTIVITY_LABEL_CreatingSourceDataBaseline;
	public static String ACTIVITY_LABEL_AcquiringStreamLock;
	public static String ACTIVITY_LABEL_AntzParticipant;
	public static String ACTIVITY_LABEL_FileAgentParticipant;
	public static String ACTIVITY_LABEL_TransferBuildProperties;
	public static String ACTIVITY_LABEL_StartAntzBuild;
	public static String ACTIVITY_LABEL_StartFileAgent;
	public static String ACTIVITY_LABEL_StartSCMCLI;
	public static String ACTIVITY_LABEL_CheckLoadDirectory;
	public static String ACTIVITY_LABEL_TransferBuildableFileList;
	public static String ACTIVITY_LABEL_TransferFAOperationList;
	public static String ACTIVITY_LABEL_TransferMacroDefs;
	public static String ACTIVITY_LABEL_TransferLangOutputs;
	public static String ACTIVITY_LABEL_AcceptingChanges;
	public static String ACTIVITY_LABEL_TransferMainBuildFile;
	public static String ACTIVITY_LABEL_TransferGeneratedBuildFile;
	public static String ACTIVITY_LABEL_BaselineBlock;
	public static String ACTIVITY_LABEL_CheckRTCEEAntLibrary;
	public static String ACTIVITY_LABEL_InitializingSimulationRegistry;
	public static String ACTIVITY_LABEL_TransferSimulationRegistry;
	public static String ACTIVITY_LABEL_CreatingDeletedBuildableFilesList;
	public static String ACTIVITY_LABEL_TransferDeletedBuildableFileList;	
	public static String ACTIVITY_LABEL_GenerateSubsetFile;
	public static String ACTIVITY_LABEL_GenerateMandatorySubsetFile;
	public static String ACTIVITY_LABEL_GenerateUserAddedFile;
	
	public static String ACTIVITY_LABEL_ProcessBuildableFilesAndOutputsActivity;
	
	/**
	 * The bundle is chosen for the JVM default locale at the moment the class initializes. A later
	 * change of default locale does not reload these fields, so the text stays in the first locale
	 * used.
	 */
	public static String FileAgentJazzScmPreBuildAgentParticipant_ACCEPTING;
	public static String FileAgentJazzScmPreBuildAgentParticipant_CHECKING_FOR_CHANGES;
	public static String FileAgentJazzScmPreBuildAgentParticipant_FOUND_CHANGES;
	public static String FileAgentJazzScmPreBuildAgentParticipant_NO_CHANGES;
	public static String FileAgentJazzScmPreBuildAgentParticipant_SNAPSHOT_LABEL;
	public static String FileAgentJazzScmPreBuildAgentParticipant_JAZZ_USER_NOT_SPECIFIED;
	
	public static String FileAgentAcceptOperations_NO_CHANGES_END_BUILD;		
	public static String FileAgentAcceptOperations_NO_WORKSPACE_FOUND;
	public static String FileAgentAcceptOperations_USER_LACKS_READ_ACCESS;	
	public static String FileAgentAcceptOperations_ITEM_NOT_A_WORKSPACE;	
	
	/**
	 * A key present in a locale file overrides the base file. A key a locale file lacks falls back
	 * to the base messages.properties, so a partial translation still gives every field a value.
	 */
	public static String FixStorageAreaIndexTask_2;
	public static String FixStorageAreaIndexTask_5;
	public static String FixStorageAreaIndexTask_8;
	public static String FixStorageAreaIndexTask_9;
	
	public static String FullSubsetAnalyzer_1;
	
	public static String FullWorkspaceAnalyzer_0;

	public static String SourceControlUtility_MULTIPLE_COMPONENT_ACCEPT_FLOWS;
	public static String SourceControlUtility_SNAPSHOT_CREATED_BY_BUILD;
	
	public static String WorkItemPublisher_BAD_WORKITEM_ID;
	
	/**
	 * The indentation of the lines below differs from the rest of the class, but layout has no
	 * effect: each of these build-file keys is loaded by name like every other field.
	 */
	public static String ParentBuildXmlGenerator_MAIN_BUILD;
 	public static String ParentBuildXmlGenerator_MAIN_BUILD_FILE;
 	public static String ParentBuildXmlGenerator_FETCH_FILES;
 	public static String ParentBuildXmlGenerator_FETCH;
 	public static String ParentBuildXmlGenerator_INVOKE_ANT_BUILD;
 	public static String ParentBuildXmlGenerator_BUILD;
 	public static String ParentBuildXmlGenerator_PUBLISH_BUILD_MAPS;
 	public static String ParentBuildXmlGenerator_BUILD_MAP;
 	public static String ParentBuildXmlGenerator_FULL_BUILD;
 	public static String ParentBuildXmlGenerator_RTCZ_BUILD;
 	public static String ParentBuildXmlGenerator_RTCZ_BUILD_FILE;
 	public static String ParentBuildXmlGenerator_PUBLISH;
 	public static String ParentBuildXmlGenerator_COMPILE;
 	public static String ParentBuildXmlGenerator_FETCHED_FILE_LIST;
 	public static String ParentBuildXmlGenerator_CHECKING_OUTPUT_FILES;
 	public static String ParentBuildXmlGenerator_GENERATING_REPORT;
 	public static String ParentBuildXmlGenerator_OLD_BUILD_TOOLKIT;
 	public static String ParentBuildXmlGenerator_KINIT;

 	public static String ParserOutputsGenerator_2;
 	public static String ParserOutputsGenerator_8;
	
	/**
	 * This is a second block of BuildableFilesGenerator keys. Java rejects two fields of the same
	 * name, so before adding a key here, check this block and the earlier one for a field already
	 * declared under that name.
	 */
	public static String BuildableFilesGenerator_NO_BUILDABLE_SUBSET;
	public static String BuildableFilesGenerator_NO_MANDATORY_SUBSET;
	public static String BuildableFilesGenerator_USING_BUILDABLE_SUBSET;
	public static String BuildableFilesGenerator_USING_MANDATORY_SUBSET;
	public static String BuildableFilesGenerator_NO_PROGRAMS_IN_SUBSET;
	public static String BuildableFilesGenerator_DSD_DOES_NOT_EXIST;
	public static String BuildableFilesGenerator_LD_DOES_NOT_EXIST;
	public static String BuildableFilesGenerator_NO_CURRENT_SNAPSHOT;
	public static String BuildableFilesGenerator_NO_PREVIOUS_SNAPSHOT1;
	public static String BuildableFilesGenerator_NO_PREVIOUS_SNAPSHOT2;
	public static String BuildableFilesGenerator_ERROR_GATHERING_CHANGE_SETS;
	public static String BuildableFilesGenerator_ERROR_GATHERING_CHANGE_SETS_NO_FULL_BUILD;
	public static String BuildableFilesGenerator_NO_PREVIOUS_SNAPSHOT_PERSONAL;
	public static String BuildableFilesGenerator_NO_PREVIOUS_SNAPSHOT_PERSONAL_2;
	public static String BuildableFilesGenerator_ERROR_CALCULATING_DELTA;
	public static String BuildableFilesGenerator_CHANGE_IGNORED;
	public static String BuildableFilesGenerator_CHANGES_IGNORED;
	public static String BuildableFilesGenerator_CHANGES_IGNORED_FOR_EXCLUDED_COMPONENTS;
	public static String BuildableFilesGenerator_EXCLUDED_COMPONENTS_IGNORED;
	public static String BuildableFilesGenerator_EXCLUDED_COMPONENTS_PROMOTION;
	public static String BuildableFilesGenerator_DIFFERENT_STREAM;
	public static String BuildableFilesGenerator_BUILD_PROPERTIES_EXCEPTION;
	public static String BuildableFilesGenerator_NO_BUILD_COMPONENTS_XML;
	public static String BuildableFilesGenerator_BUILD_COMPONENTS_CHANGED;
	public static String BuildableFilesGenerator_PROJECT_INACCESSIBLE;
	public static String BuildableFilesGenerator_PROPERTY_MISSING;
	public static String BuildableFilesGenerator_FILE_CHANGED;
	public static String BuildableFilesGenerator_NO_BUILD_MAP;
	public static String BuildableFilesGenerator_DEPENDENCIES_CHANGED;
	public static String BuildableFilesGenerator_DEPENDENCY_SET_CHANGED;
	public static String BuildableFilesGenerator_WORKSPACE_DOES_NOT_FLOW_TO_STREAM;
	public static String BuildableFilesGenerator_FLOW_TARGET_STREAM_NOT_FOUND;
	public static String BuildableFilesGenerator_NO_DSD_SPECIFIED_FOR_FILE_IN_SUBSET;
	public static String BuildableFilesGenerator_NO_LD_FOR_BUILDABLE_SUBSET_FILE;
	public static String BuildableFilesGenerator_ERROR_QUERYING_IMPACTED_FILES;
	public static String BuildableFilesGenerator_ERROR_QUERYING_PARSER_OUTPUTS;
	public static String BuildableFilesGenerator_BUILD_MAP_INFO;
	public static String BuildableFilesGenerator_NOTHING_TO_BUILD;
	public static String BuildableFilesGenerator_FAILED_TO_DELETE;
	public static String BuildableFilesGenerator_NO_BUILDABLE_FILES_FOR_SUBSET;
	public static String BuildableFilesGenerator_ERROR_PROCESSING_SUBSET;
	public static String BuildableFilesGenerator_NO_BUILDABLE_FILES_FOR_WORKSPACE;
	public static String BuildableFilesGenerator_ALWAYS_BUILD_FILE;
	public static String BuildableFilesGenerator_SKIPPED_FILE_IMPACTS;
	
	/**
	 * Mixed numbering such as _10 next to _3 has no effect; each of these participant keys is
	 * resolved by its full name and nothing else.
	 */
	public static String TeamzPreprocessPreBuildAgentParticipant_10;
	public static String TeamzPreprocessPreBuildAgentParticipant_11;
	public static String TeamzPreprocessPreBuildAgentParticipant_12;
	public static String TeamzPreprocessPreBuildAgentParticipant_13;
	public static String TeamzPreprocessPreBuildAgentParticipant_3;
	public static String TeamzPreprocessPreBuildAgentParticipant_4;
	public static String TeamzPreprocessPreBuildAgentParticipant_5;
	public static String TeamzPreprocessPreBuildAgentParticipant_6;
	public static String TeamzPreprocessPreBuildAgentParticipant_BUILD_REPORT;
	public static String TeamzPreprocessPreBuildAgentParticipant_TERMINATE_EARLY;
	
	/**
	 * Adding a key takes two steps: declare a field here with exactly the key's name, and add the
	 * entry to the base properties file. A field without an entry gets only the missing-message
	 * text.
	 */
	public static String AbstractBuildFileGenerator_1;
	public static String AbstractBuildFileGenerator_2;
	public static String AbstractBuildFileGenerator_3;
	public static String AbstractBuildFileGenerator_4;

	/**
	 * Where a field sits does not tie it to one class. BuildableFilesGenerator keys appear here
	 * next to an AntzBuildAgentParticipant key, and all are loaded the same way.
	 */
	public static String AntzBuildAgentParticipant_NO_LANG_DEFS_FOR_GENERATED_BUILD_FILE;
	public static String BuildableFilesGenerator_ErrorQueryingChangedUserData;
	public static String BuildableFilesGenerator_ErrorQueryingNewFileImpact;
	
	public static String BuildableFilesGenerator_NO_DSD_FOR_FOLDER;
	public static String BuildableFilesGenerator_NO_DSD_FOR_FOLDER_WITH_DETAILS;
	public static String BuildableFilesGenerator_NOT_ZFOLDER;
	public static String BuildableFilesGenerator_OVERRIDE_TRUST_FROM_REBUILD;
	public static String BuildableFilesGenerator_NO_COMMENT;
	public static String BuildableFilesGenerator_NO_OBJECT_LIBRARY;
	public static String BuildableFilesGenerator_NO_SOURCE_LIBRARY;  
	public static String BuildableFilesGenerator_WORKSPACE_IN_PREVIOUS_RESULT_DELETED;
	
	
	/**
	 * Long descriptive names must match the bundle key letter for letter. Any shortening here must
	 * be made in every properties file too, or the field loses its text.
	 */
	public static String BuildableFilesGenerator_UNABLE_TO_RETRIEVE_COMPONENT_FOR_FILE;
	public static String BuildableFilesGenerator_PERFORM_FULL_DEPENDENCY_ANALYSIS;
	public static String BuildableFilesGenerator_PERFORM_CHANGE_SET_DEPENDENCY_ANALYSIS;
	public static String BuildableFilesGenerator_CANNOT_PERFORM_CHANGE_SET_DEPENDENCY_ANALYSIS_SINCE_NO_TRUST_OUTPUT;
	public static String BuildableFilesGenerator_CANNOT_PERFORM_CHANGE_SET_DEPENDENCY_ANALYSIS_SINCE_FULL_BUILD;
	public static String BuildableFilesGenerator_CANNOT_PERFORM_CHANGE_SET_DEPENDENCY_ANALYSIS_SINCE_NO_SNAPSHOT;
	public static String BuildableFilesGenerator_CANNOT_PERFORM_CHANGE_SET_DEPENDENCY_ANALYSIS_SINCE_REBUILD;
	public static String BuildableFilesGenerator_CANNOT_PERFORM_CHANGE_SET_DEPENDENCY_ANALYSIS_SINCE_FULL_ANALYSIS;
	public static String BuildableFilesGenerator_CONSIDER_OUTGOING_CHANGESETS_IN_PERSONALBUILD;
	public static String BuildableFilesGenerator_CONSIDER_ALL_CHANGESETS_IN_PERSONALBUILD;
	public static String BuildableFilesGenerator_PARSER_OUTPUTS_FILE_NAME;
	public static String BuildableFilesGenerator_WARNING_PREVIOUS_PARSER_OUTPUTS_FETCH_ERROR;
	
	/**
	 * PREVIEW_BUILD_REPORT_LABEL_1 and PREVIEW_BUILD_REPORT_LABEL are two separate keys. The _1
	 * suffix names a different entry, not a variant picked by locale or count.
	 */
	public static String PREVIEW_BUILD_REPORT_LABEL_1;
	public static String PREVIEW_BUILD_REPORT_LABEL;
	public static String BuildableFilesGenerator_SystemDefinitionInvalid;
	public static String BuildableFilesGenerator_SystemDefinitionInvalid2;
	public static String BuildableFilesGenerator_SystemDefinitionInvalid3;
	public static String BuildableFilesGenerator_SystemDefinitionInvalid4;
	public static String BuildableFilesGenerator_ResourceDefinitionNotSet;
	public static String BuildableFilesGenerator_LanguageDefinitionNotSet;
	
	public static String BuildableFilesGenerator_Preprocessed_Buildable_Files;

	

	
	public static String AntDependencyBuildAgentParticipant_BUILD_CAPABILITIES_REQUIRED;
	
	
	
	/**
	 * The BuildCapabilitiesUtil keys form one block. Each key is filled independently, so dropping
	 * one from the bundle affects only that field.
	 */
	public static String BuildCapabilitiesUtil_TRANSLATOR_OUTPUT_RENAMING;
	public static String BuildCapabilitiesUtil_ZOS_LINKEDIT_SUPPORT;
	public static String BuildCapabilitiesUtil_SIMULATION_SUPPORT;
	public static String BuildCapabilitiesUtil_LOG_LOADING_SUPPORT;
	public static String BuildCapabilitiesUtil_INSTREAMDD_SUPPORT;
	public static String BuildCapabilitiesUtil_CONDITIONAL_SYSDEF_SUPPORT;
	public static String BuildCapabilitiesUtil_DELETE_OUTPUT_SUPPORT;
	public static String BuildCapabilitiesUtil_SEQUENTIAL_SUPPORT;
	public static String BuildCapabilitiesUtil_DEPLOYTYPE_SUPPORT;
	public static String BuildCapabilitiesUtil_DELETE_OUTPUT_SUPPORT_V2;
	public static String BuildCapabilitiesUtil_BUILD_LOG;
	public static String BuildCapabilitiesUtil_HFS;
	public static String BuildCapabilitiesUtil_ALWAYS_BUILD_COMPONENT_SUPPORT;
	
	/**
	 * Keys of several classes share this stretch of declarations. The loader does not care about
	 * grouping, only about exact names.
	 */
	public static String BuildComponentsGenerator_1;
	public static String BuildComponentsGenerator_7;
	public static String BuildComponentsUtil_0;
	public static String BuildComponentsUtil_1;
	public static String ServerSideSystemDefinitionCache_TYPE_NOT_SUPPORTED;
	public static String AntDependencyPreBuildAgentParticipant_CANNOT_RUN_CONCURRENT_BUILD_ERROR;
	public static String AntDependencyPreBuildAgentParticipant_StreamDoesNotSupportSCDScanning;
	/**
	 * Keys are case-sensitive, so the upper-case ENTERPRISE_PREPROCESS_ keys must appear in the
	 * bundle with exactly this casing. A lower-case entry would not fill these fields.
	 */
	public static String ENTERPRISE_PREPROCESS_ACT_SKIP_PROMOBUILD_ANALYSIS;
	public static String ENTERPRISE_PREPROCESS_ALL_SUBSET_CHANGED;
	public static String ENTERPRISE_PREPROCESS_ALL_TMPSUBSET_CHANGED;
	public static String ENTERPRISE_PREPROCESS_BUILD_LDS_CHANGE;
	public static String ENTERPRISE_PREPROCESS_FORCE_FULLANA_PROP;
	public static String ENTERPRISE_PREPROCESS_TRANSLATOR_LISTS_NOT_MATCH;
	public static String ENTERPRISE_PREPROCESS_REMOVED_IGNORED_COMP;
	public static String ENTERPRISE_PREPROCESS_REMOVED_SYSDEF_BUILDCOMPS;
	public static String ENTERPRISE_PREPROCESS_RESOURCE_DEFINITION_LISTS_NOT_MATCH;
	public static String ENTERPRISE_PREPROCESS_NEW_IGNORED_COM;
	public static String ENTERPRISE_PREPROCESS_NEW_SYSDEF_BUILDCOMPS;
	public static String ENTERPRISE_PREPROCESS_NO_CSANALYSIS_STD_MESG;
	public static String ENTERPRISE_PREPROCESS_NO_PREV_RESULT;
	public static String ENTERPRISE_PREPROCESS_NOCSANA_BINARY_REBUILD;
	public static String ENTERPRISE_PREPROCESS_NOCSANA_CHANGED_SUBSET;
	public static String ENTERPRISE_PREPROCESS_NOCSANA_FORCE_DEPSETS_PROP;
	public static String ENTERPRISE_PREPROCESS_NOCSANA_FORCE_FULLANA_PROP;
	public static String ENTERPRISE_PREPROCESS_NOCSANA_FULL_BUILD;
	public static String ENTERPRISE_PREPROCESS_NOCSANA_FULL_REBUILD;
	public static String ENTERPRISE_PREPROCESS_NOCSANA_NO_DEP_BUILD;
	public static String ENTERPRISE_PREPROCESS_NOCSANA_NO_TRUST_OUTS;
	public static String ENTERPRISE_PREPROCESS_NOCSANA_PROMO_BUILD;
	public static String ENTERPRISE_PREPROCESS_NOCSANA_REBUILD;
	public static String LangDefOutputsGenerator_1;
	public static String LangDefOutputsGenerator_7;
	public static String ENTERPRISE_PREPROCESS_LANGUAGE_DEFINITION_LISTS_NOT_MATCH;
	public static String ENTERPRISE_PREPROCESS_SEARCH_PATH_LISTS_NOT_MATCH;
	public static String SimulationRegistryGenerator_3;
	public static String SkippedFilesGenerator_ErrorCreatingDoc;
	public static String SkippedFilesGenerator_ErrorCreatingFile;
	public static String SkippedFilesGenerator_FileLabel;
	/**
	 * Keys without a class prefix, such as SYSTEM_DEFINITION_HAS_CHANGED, are looked up the same
	 * way. The prefix is only part of the key's name.
	 */
	public static String SYSTEM_DEFINITION_HAS_CHANGED;
	public static String SUBSET_HAS_CHANGED;
	/**
	 * The prefix of these keys must match the bundle letter for letter. Renaming it means renaming
	 * every matching key in the base and locale properties files at the same time.
	 */
	public static String EntepriseBuildDocsReader_0;
	public static String EntepriseBuildPreprocessActivity_ActivityException;
	public static String EntepriseBuildPreprocessActivity_ActivityInfoError;
	public static String EntepriseBuildPreprocessActivity_ActivityPreReqsError;
	public static String EntepriseBuildPreprocessActivity_ActivityReqsException;
	public static String EntepriseBuildPreprocessActivity_AnalysisComputation;
	public static String EntepriseBuildPreprocessActivity_BComponentsReportLabel;
	public static String EntepriseBuildPreprocessActivity_BFilesGenerationLabel;
	public static String EntepriseBuildPreprocessActivity_BFilesReportGenerationLabel;
	public static String EntepriseBuildPreprocessActivity_BFilesReuseLabel;
	public static String EntepriseBuildPreprocessActivity_ChangesComputation;
	public static String EntepriseBuildPreprocessActivity_ComputingInformation;
	public static String EntepriseBuildPreprocessActivity_DepDataUpdate;
	public static String EntepriseBuildPreprocessActivity_ImpactsComputation;
	public static String EntepriseBuildPreprocessActivity_LangOuputsGenLabel;
	public static String EntepriseBuildPreprocessActivity_LangOutputsGenerationLabel;
	public static String EntepriseBuildPreprocessActivity_NotFoundError;
	public static String EntepriseBuildPreprocessActivity_NotFoundMessage;
	public static String EntepriseBuildPreprocessActivity_ParserOutputsGenActivity;
	public static String EntepriseBuildPreprocessActivity_ParserOutputsGenLabel;
	public static String EntepriseBuildPreprocessActivity_ReuseError;
	public static String EntepriseBuildPreprocessActivity_ScanLoop;
	public static String EntepriseBuildPreprocessActivity_ScanRequestInfo;
	public static String EntepriseBuildPreprocessActivity_TranferLangOutputsActivity;
	public static String EntepriseBuildPreprocessActivity_WrongOptionsException;
	public static String EntepriseBuildPreprocessActivity_ErrorCopyingSimulationRegistry;
	public static String EntepriseBuildPreprocessActivity_ReusingPreprocessingLabel;
	public static String EntepriseBuildPreprocessActivity_PreprocessingSubsetLabel;
	public static String EntepriseBuildPreprocessActivity_GenerateEmptyAnalysisReportLabel;
	public static String EntepriseBuildPreprocessActivity_ErrorCopyingBuildComponentFile;
	/**
	 * Like all fields here, these are read directly, with no lookup at call time. Their text is
	 * fixed once the class has initialized.
	 */
	public static String EnterpriseBuildAnalyzer_1;
	public static String EnterpriseBuildAnalyzer_12;
	public static String EnterpriseBuildAnalyzer_2;
	public static String EnterpriseBuildAnalyzer_3;
	public static String EnterpriseBuildAnalyzer_32;
	public static String EnterpriseBuildAnalyzer_50;
	public static String EnterpriseBuildAnalyzer_54;
	public static String EnterpriseBuildAnalyzer_58;
	public static String EnterpriseBuildPreprocessRegistry_0;
	public static String EnterpriseBuildPreprocessRegistry_1;
	public static String EnterpriseBuildPreprocessRequest_0;
	public static String EnterpriseBuildPreprocessRequest_10;
	public static String EnterpriseBuildPreprocessRequest_12;
	public static String EnterpriseBuildPreprocessService_0;
	public static String EnterpriseBuildPreprocessService_1;
	public static String EnterpriseBuildPreprocessService_23;
	public static String EnterpriseBuildPreprocessService_25;
	public static String EnterpriseBuildPreprocessService_42;
	public static String EnterpriseBuildPreprocessService_48;
	public static String EnterpriseBuildPreprocessService_49;
	public static String EnterpriseBuildPreprocessService_50;
	public static String EnterpriseBuildPreprocessService_51;
	public static String EnterpriseBuildPreprocessService_52;
	public static String EnterpriseBuildPreprocessService_55;
	public static String EnterpriseBuildPreprocessService_56;
	public static String EnterpriseBuildPreprocessService_59;
	public static String EnterpriseBuildPreprocessService_68;
	public static String EnterpriseBuildPreprocessService_69;
	public static String EnterpriseBuildPreprocessService_93; 
	public static String EnterpriseBuildPreprocessService_BUILD_ORDER_ERROR;
	public static String EnterpriseBuildPreprocessService_COMPONENT_NOT_IN_WKS;
	public static String EnterpriseBuildPreprocessService_CONTRIB_FILE_RETRIEVE_ERROR;
	public static String EnterpriseBuildPreprocessService_FileRetrievalError;
	public static String EnterpriseBuildPreprocessService_MISSING_FILE_PREPROCREUSE;
	public static String EXCLUDED_COMPONENTS_HAVE_CHANGED;
	public static String LOG_TRANSLATOR_SKIPPED;
	public static String EXTERNAL_LINKS_REPORTS;
	public static String BuildResultUtil_CANNOT_FIND_DOWNLOADED_CONTRIBUTION;
	public static String BuildResultUtil_CANNOT_FIND_FILE_FROM_BUILD_RESULT;
	public static String PreventPersonalBuildFromUsingWrongBuildDefinitionAdvisor_ErrorSummary;
	public static String PreventPersonalBuildFromUsingWrongBuildDefinitionAdvisor_ErrorDescription;
	/**
	 * Numbered AbstractPreprocessService keys are unrelated to one another beyond sharing a
	 * prefix. Each number names its own entry.
	 */
	public static String AbstractPreprocessService_111;
	public static String AbstractPreprocessService_112;
	public static String AbstractPreprocessService_17;
	public static String AbstractPreprocessService_18;
	public static String AbstractPreprocessService_4;
	public static String AbstractPreprocessService_60;
	public static String ENTERPRISE_PREPROCESS_SYSDEFCHANGE_NONIMPACT;
	public static String ENTERPRISE_PREPROCESS_TRANSLATOR_MIG_IGNORE;
	public static String ENTERPRISE_PREPROCESS_WKSBUILD_FLOW_CHANGE;
	public static String AbstractPreprocessService_67;
	public static String AbstractPreprocessService_99;
	public static String AbstractPreprocessService_NoBuildResultForSCMChanges;
	public static String AbstractProcessBuildableFilesAndOutputs2_userAddedFileLabel;
	public static String AbstractProcessBuildableFilesAndOutputs2_userAddedFileError;
	public static String BuildSubsetCleanupUtil_SUBSET_DELETE;
	public static String BuildSubsetCleanupUtil_FILES_REMOVED;
	public static String BuildSubsetCleanupUtil_SUBSET_NOT_FOUND;
	public static String BuildSubsetCleanupUtil_REPORT_NOT_FOUND;
	public static String BuildableFilesGenerator_INVALID_FILE_PATH_ROOT;
	public static String BuildableFilesGenerator_INVALID_FILE_PATH;
	
	/**
	 * The last group, which runs through the EnterpriseHFSBuild keys, ends the fields the loader
	 * fills. Any field added after it is loaded the same way, provided it is public static String
	 * with no initializer.
	 */
	public static String BuildableFilesReader_0;
	public static String BuildableFilesReader_1;
	public static String BuildableFilesReader_2;
	public static String BuildableFilesReader_4;
	public static String BuildableFilesReader_5;
	public static String BuildableFilesReader_6;
	public static String ChangeSetAnalyzer_1;
	public static String DeletedBFilesGenerator_1;
	public static String DeletedBFilesGenerator_6;
	public static String DeletedBFilesGenerator_7;
	public static String DownloadPublisher_0;
	public static String EnterpriseHFSBuild_OUTPUTS_DIR_REQUIRED;
	public static String EnterpriseHFSBuild_PERSONAL_OUTPUTS_DIR_REQUIRED;
	

	/**
	 * Private, so SELF is the only instance. NLS.initializeMessages takes the Class rather than an
	 * instance, which is why SELF can be created after the bundle load.
	 */
	private Messages() {
	}

	/**
	 * Looks a key up by its string at call time through CommonMessages, using SELF and this
	 * class's bundle name, rather than reading a preloaded field. When that lookup throws
	 * MissingResourceException, the key comes back wrapped in exclamation marks, so a missing
	 * entry shows up in the output instead of failing the caller.
	 */
	public static String getCommonString(String key){
	    try {
	        // The found text is returned as is. Only MissingResourceException is caught, so any
	        // other exception from CommonMessages reaches the caller.
	        return CommonMessages.getString(SELF, BUNDLE_NAME, key);
	    } catch (MissingResourceException e) {
	        // '!' is a char, but key is a String, so + concatenates rather than adding numbers:
	        // key "Foo" gives "!Foo!".
	        return '!' + key + '!';
	    }
	}

	/**
	 * Passes the process area handle and repository item service through to ProcessAreaMessages,
	 * with the same SELF and BUNDLE_NAME that getCommonString uses, so both helpers read one
	 * bundle. Unlike getCommonString, it catches nothing. Any exception from the helper, including
	 * a MissingResourceException, reaches the caller instead of being turned into '!key!' text.
	 */
	public static String getProcessAreaString(String key,
	            IProcessAreaHandle processAreaHandle,
	            IRepositoryItemService remoteService) {
	        // No argument is checked here, so any validation of the handle or service happens
	        // inside ProcessAreaMessages.
	        return ProcessAreaMessages.getString(SELF, BUNDLE_NAME, key, processAreaHandle, remoteService);
	}
	
}
