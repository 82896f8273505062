/*
 * Holds the localized message texts of the publishing service. When the class initializes, its
 * static block has Eclipse NLS read the publishMessages properties bundle. NLS assigns each value
 * to the public static String field whose name matches its key, so every field must keep the exact
 * spelling of its key. Callers read a field directly or hand it to NLS.bind to fill numbered
 * placeholders.
 */
package com.ibm.rdm.fronting.server.rrs.publish;

import org.eclipse.osgi.util.NLS;

public class PublishMessages extends NLS {
	/**
	 * Base name of the properties bundle; it has no locale suffix, so NLS picks the file variant
	 * that matches the current locale.
	 */
	private static final String BUNDLE_NAME = "publishMessages"; //$NON-NLS-1$

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, PublishMessages.class);
	}

	/**
	 * Renaming any field below also means renaming its key in the bundle, or NLS leaves the field
	 * holding a missing-message placeholder text.
	 */
	public static String InvalidServiceRequest;
	public static String ResourcePathNotFound;
	public static String InitializationCompletedSuccessfully;
	public static String NoFeedsFoundForProject;
	public static String ErrorConvertingFeedsToArtifacts;
	/**
	 * Bound in PubArtifactsFeed with two arguments, the feed name and then the project URL, so its
	 * text needs placeholders for both.
	 */
	public static String FeedNotFoundAt;

	// Report Request Dispatchment Group messages
	public static String RRDG_MalformedJSONRequest;
	public static String RRDG_EngineConfigurationError;
	public static String RRDG_ReportRequestSuccessful;
	public static String RRDG_Feed_UnableDeleteReport;
	public static String Print_UnableLoadTaskTrackerResponse;
	public static String Print_UnableToPrint;
	public static String NoArtifactsReturnedBecauseOfErrors;
	// Request specific
	public static String RRDG_Request_ValidationMustNotEmpty;
	public static String RRDG_Request_ValidationErrorOn;
	public static String RRDG_Request_ValidationInvalid;
	public static String RRDG_Request_ValidationRepeated;
	public static String RRDG_Request_IncorrectParam;
	public static String RRDG_Request_ErrorOnSource;
	public static String RRDG_Request_ErrorOnOutput;
	public static String RRDG_Request_InvalidPath;
	public static String RRDG_Request_UnableTeRetrieveOAuth;
	// Configuration specific
	public static String RRDG_IncorrectProperty;
	public static String RRDG_UnableCreateConfDirectory;
	// Report specific
	public static String RRDG_Report_ParamDefault;
	// File specific
	public static String CantCreateTemporaryDirectory;
	public static String CantAccessDirectory;
	public static String RRDG_ConfigurationFilesNotCopied;
	public static String RRDG_CouldNotCreateResource;
	public static String RRDG_UnsupportedOS;
	// Monitor specific
	public static String RRDG_Status_WaitingTurn;
	public static String RRDG_Status_ExecutionBegins;
	public static String RRDG_Status_CachingInfo;
	public static String RRDG_Status_ServiceUnavailable;
	public static String RRDG_Status_UploadingOutputs;
	public static String RRDG_Status_UploadingOutput;
	public static String RRDG_Status_ErrorUploadingReport;
	public static String RRDG_Status_ReportComplete;
	// ReportRunner specific
	public static String RRDG_ReportRunner_Unavailable;
	public static String RRDG_ReportRunner_GenerationFailed;
	public static String RRDG_ReportRunner_SleepError;
	public static String RRDG_ReportRunner_UnexpectedError;
	public static String RRDG_ReportRunner_UnableAddTags;
	public static String RRDG_ReportRunner_UnableCreateBookmark;
}
