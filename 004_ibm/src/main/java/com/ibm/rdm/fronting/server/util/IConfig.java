/*
 * Declares a settings contract whose methods have no bodies, so an implementing class decides
 * where each value comes from and must supply every one. All but two of the accessors take no
 * arguments and simply hand back a value. Most return strings, booleans, ints or longs; a few
 * return typed objects: a file, a list, parsed URIs, a cache affinity and a mapping service. The
 * interface also extends ConfigConstants, so those constants can be reached through any IConfig
 * type without qualification.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.File;
import java.util.List;

public interface IConfig extends ConfigConstants {

	/**
	 * Returned as a raw String, so any parsing of its content is left to the caller.
	 */
	public String getAdditionalServiceProvidingGadgets();

	/**
	 * It gives sufficient cache expire time used to cache the CSUrl for the gadget
	 * @return it will return the default to cache the CSUrl for duration.
	 */
	public long getAdditionalServiceProvidingGadgetsCacheExpiryMINS();

	/**
	 * Whether the requirements refactor feature is enabled.
	 */
	public boolean isRequirementsRefactorEnabled();
	
	/**
	 * Whether the repurpose capability is enabled.
	 */
	public boolean isRepurposeCapabilityEnabled();

	/**
	 * Gives access to the JPI mapping service.
	 */
	public IJPIMappingService getJPIMappingService();

	/**
	 * Each URL getter from here down to getJAFAuthCheckUrl returns an unparsed String, so callers
	 * build or check URIs themselves; only getRmURI and getJtsURI further down return
	 * URIUtil.ParsedURI.
	 */
	public String getJFSServerURL();
	
	public String getLocalJAFURL();
	
	public String getSharedJFSServerURL();

	public String getJFSStorageUrl();

	public String getJFSBaseQueryUrl();
	
	public String getJFSBaseSearchUrl();
	
	public String getJFSQueryUrl();

	public String getJFSRevisionsHistoryUrl();

	public String getJFSProjectAreasUrl();

	public String getJFSBaselinesUrl();

	public String getJFSChangesUrl();

	public String getAuthCheckUrl();

	public String getJAFAuthCheckUrl();

	public String getRDMFrontSideURL();

	public String getConverterURL();

	public String getDocumentPreviewFontDirectoriesUnix();

	public String getRDMWebAppDataRedirectURL();

	public String getRDMWebAppDataModuleBindingRedirectURL();

	public String getRDMWebAppDataRevisionRedirectURL();

	public String getRDMWebAppDataReviewContextURL();

	public String getRDMWebAppStreamEditorURL();

	public String getRDMWebAppBaselineEditorURL();

	public String getRDMWebAppChangeSetEditorURL();

	public String getRDMWebAppProjectURL();

	public String getRDMWebAppFolderURL();

	public String getRDMWebAppFoundationProjectDashboardURL();

	public String getRDMContextRootRedirectUrl();

	/**
	 * A boolean, unlike the surrounding redirect and picker getters, which all return String.
	 */
	public boolean getRDMWebAppRedirect();

	public String getRDMWebAppGenericPickerURL();

	public String getRDMWebAppRequirementPickerURL();

	/**
	 * The picker and creation dialog widths and heights in this block are Strings, not ints, so a
	 * caller that needs a number must parse them and handle text that is not numeric.
	 */
	public String getRDMWebAppRequirementPickerWidth();

	public String getRDMWebAppRequirementPickerHeight();

	public String getRDMWebAppCollectionPickerURL();

	public String getRDMWebAppCollectionPickerWidth();

	public String getRDMWebAppCollectionPickerHeight();

	public String getRDMWebAppReqCreationURL();

	public String getRDMWebAppReqCreationWidth();

	public String getRDMWebAppReqCreationHeight();

	public String getRDMWebAppColCreationURL();

	public String getRDMWebAppColCreationWidth();

	public String getRDMWebAppColCreationHeight();

	public String getRDMRequirementFactoryURL();

	public String getDeliverySessionCreationFactoryURL();

	public String getTypeImportSessionCreationFactoryURL();

	public String getRDMConfigurationPickerUrl();

	public String getRDMComponentPickerUrl();

	public String getRDMComponentBaseCreationUrl();

	public String getRDMNotificationsComments();

	/**
	 * Returns a type nested in the ICache API, so implementations are tied to that library's
	 * affinity values.
	 */
	public ICache.CacheAffinity getRDMCacheAffinity();

	/**
	 * The cache and query durations below mix int and long return types; for example
	 * getRDMCacheTolerance is int while getRDMCacheExpiration is long, so putting a long result
	 * into an int needs an explicit narrowing cast.
	 */
	public int getRDMRecentCommentsQueryModifiedSinceDuaration();
	
	public long getRDMRecentArtifactsUpdateInterval();
	
	public int getRDMRecentRequirementsQueryModifiedSinceDuaration();

	public boolean getRDMCounterServiceEnablement();

	public int getRDMCacheTolerance();

	public int getRDMCacheMaxItems();

	public long getRDMCacheExpiration();

	public long getRDMLicenseCacheExpiration();

	public long getRDMPermissionProjectConfigurationsCacheExpiration();

	public String getRDMInfocenterRoot();

	/**
	 * getRDMClientQueryTimeout is long, while the connection and socket timeouts that follow are
	 * int; changing any of these return types breaks every caller that assigns the result.
	 */
	public long getRDMClientQueryTimeout();

	public int getRDMConnectionTimeout();

	public int getRDMSocketTimeout();

	public int getRDMChangesetSocketTimeout();

	public String getRDMProxyHost();

	public int getRDMMaxConnection();

	public int getRDMMaxRouteConnection();

	public String getRDMUploadTempDirectory();

	public String getRDMDumpDirectory();

	/**
	 * Declared without public, but interface methods are implicitly public and abstract, so its
	 * access is the same as its neighbours'; the same holds for the other unmarked methods below.
	 */
	boolean getValidityCommentsDisabled();

	public boolean getDataPurgeEnabled();

	public long getRDMTRSRebaseInterval();

	public int getRDMTRSRebaseChangeLogPreserving();

	public long getRDMTRSCmSelectionCompactInterval();

	public boolean getRDMTRSVersionedResourceDeleteUnused();

	/**
	 * Flag to enable use of the TRS 2.0 implementation.
	 */
	public boolean getRDMTRS20Enabled();

	/**
	 * Flag to tell rebase _NOT_ to delete interim project data.
	 */
	public boolean getRDMTRS20RebasePreserveInterimProjectData();

	public long getRDMPublishLinksCacheInitializationTimeout();

	public int getRDMTRSBaseMembersPerPageMaxSize();

	public boolean getAllowOSLCPutWithOutIfMatchHeader();

	public boolean getDisableLoginRequestForAssociatedProjects();

	public boolean getPersistEvents();

	public boolean isRDMImportMode();

	public boolean isEnabledOslcArtifactComparisonForLinksUpdateOnly();

	public int getMaxAsyncTaskThreads();

	/**
	 * @return the location of the RM application context configuration files.
	 */
	public String getAppContextConfigDir();

	/**
	 * Apart from isValidFrontUri, this is the only accessor that takes an argument; it accepts a
	 * bare file name, and the implementation decides which directory the returned File points
	 * into.
	 */
	public File getAppContextConfigFile(String fileName);

	public boolean getRDMPrivateRequests();

	public boolean getRDMDebugEnabled();

	public String getRDMModuleStructurePersistence();

	public String getRDMModuleStructureStorageStrategy();

	public boolean getRDMDebugDisableValidation();

	public String getJFSIndexingUrl();

	/**
	 * The cleanup interval is long while the lifetime below it is int; code comparing the two
	 * should widen the int rather than narrow the long.
	 */
	public long getReportsCleanupInterval();

	public int getReportsLifeTime();

	/**
	 * The page size is long but the runner count is int, so the two cannot be mixed in int
	 * arithmetic without a cast.
	 */
	public long getRRDGReportsPageSize();

	public int getRRDGReportsRunners();

	public String getJFSBulkOperationsUrl();

	public boolean acceptsEmptyReferer();

	public String getPublishFont();

	public String getPublishPDFTrueTypeFontDir();

	boolean useAutorefreshWordTOC();
	
	public boolean isRecentFeedsEventsEnabled();
	
	public boolean isTemplateCommentsEnabled();

	public int getImageGenerationTimeoutLimit();

	public boolean isReqIFExportCommonNames();
	
	public int getReqIFImportTheadPoolSize();  

	public int getNeighborsTheadPoolSize();

	public boolean isNeighborsRepairAlways();
	
	public int getProjectCreationDelay();
	
	public boolean isProjectTemplatePerfomanceMonitoringEnabled();

	public String getRDMFolderCacheStrategy();
	
	public boolean getRDMFolderCacheEnabled();
	
	public boolean getRDMModuleCacheEnabled();
	
	public String getRDMModuleCacheStrategy();
	
	public long getRDMModuleCacheExpirationMs();
	
	public int getRDMModuleCacheMaxCacheItems();
	
	public int getRDMModuleBindingStorageBatchSize();

	public boolean getRDMModuleSplitEnabled();
	
	public long getRDMViewSchedulerCheckFreqMs();
	
	public long getRDMViewSchedulerUpdateFreqMs();

	public String getRRDGReportsPaperSize();
	
	public boolean useOldPDFEngineNumberedHeadings();
	
	public int getRDMMultiFetchDescribeSize();

	public boolean isFetchLocalDerivedLinksEnabled();

	public String getRDMViewFilteredResultsExecutor();

	public String getRDMViewFilteredResultsExecutorUris();	

	public int getRDMBulkPartitionSize();

	public int getRDMBulkExecutionMaxThreads();

	public int getRDMBulkRequestMaxThreads();

	/**
	 * The only collection-valued accessor in the interface; a caller that needs to change the list
	 * should copy it first rather than rely on the returned one being modifiable.
	 */
	public List<String> getFriendsRootServicesURL();

	public boolean isRenameInProgress();

	/**
	 * Get the Users Jfs end point.
	 */
	public String getJFSUsersUrl();

	/**
	 * Verifies that the uri argument is prefixed by one of the properly configured front end URI's.
	 * 
	 * @return whether the URI is a valid front end URI
	 */
	boolean isValidFrontUri(String uri);

	public boolean getUseBulkModeForArtifactCSVImport();

	/**
	 * Returns an already parsed URI object, unlike the String URL getters above, so callers need
	 * not parse a string themselves.
	 */
	public URIUtil.ParsedURI getRmURI();

	public URIUtil.ParsedURI getJtsURI();

	public String getRmOslcProvider();

	public String getViewletServiceRoot();
	
	public String getMailerService();
	
	public String getCurrentUserService();

	public boolean isRMFolderMergeEnabled();

	public boolean isRMArtifactMergeEnabled();

	public boolean isRMTypeSystemMergeEnabled();

	/**
	 * Feature flag for link validity.
	 */
	public boolean isLinkValidityEnabled();

	/**
	 * Feature flag for Journaled Artifact Framework (JAF)
	 */
	public boolean getJAFEnabled();

	/**
	 * Feature flag for showing the version label
	 */
	public boolean isShowingVersionLabel();

	/**
	 * Feature flag for Journaled Artifact Framework (JAF) query
	 */
	public boolean getJAFQueryEnabled();

	public boolean getShouldRemovePublishSpaceGenerators();

	public long getRDMPublishLinksCacheExpiration();

	public boolean shouldStoreTempReportsInRepository();

	public boolean shouldDeleteTempReportsAfterRetrieval();

	public boolean addLinksToTheReportEmbeddedImages();

	public int getRepurposedArtifactStorageBatchSize();

	public int getTracerStepsNo();

	public int getIndexerWarningThreshold();

	public String getReqIfOSLCExportCreationFactoryURL();
	
	public String getReqIfOSLCImportCreationFactoryURL();

	public String getReqIfOSLCDefinitionsCreationFactoryURL();

	public String getReqIfOSLCDefinitionsQueryCapabilityURL();

	public String getViewsOSLCQueryCapabilityURL();

	public boolean getRDMUseOriginalImageOnWordImport();

	public boolean getWordImportMergeSections();

	public String getReqIFOSLCPackageCreationFactoryURL();

	public boolean exposeDescriptionsInReportCoverPage();

	boolean useNewLinksCacheBuilder();

	boolean includeCommentsWhenNotExplicitlyRequired();

	public boolean printRTFLinkedArtifacts();
	
	public boolean _enabledPathForStylesheets();

	public boolean rdmFilterPublishRequests();

	public boolean filterOutBindingsWithInvalidModule();

	public boolean filterOutArtifactsWithDescribeFailure();

	public boolean shouldQueryForReviewCommentsDirectly();

	public boolean buildLinksCacheForETL();

	public boolean disableLinkTypesPaging();

	public boolean useProjectModificationsCache();

	public boolean allowAsyncModeForETL();

	public boolean filterReportFeedsInTracer();

	public boolean filterTemplateLibraryInTracer();

	public boolean debugSearchesForMappings();

	/**
	 * The only flag here declared with the wrapper type Boolean rather than boolean; using it
	 * directly in an if or with ! unboxes it, and unboxing a null reference throws
	 * NullPointerException.
	 */
	public Boolean enableVersionedMethodMetrics();

	public boolean autoDeleteTRS2ResourcesFromArchived();

	public int getLQESparqlBatchSize();

	public int getRDMETLPrimaryTextMaxCharacters();

	public boolean getRDMUseDescribePT();

	public boolean getRDMDefaultHtmlNamespace();

	public int getMaxTRSMaintenancePosts();

	public boolean continueIfErrorsDuringFullRebase();

	public int getMaxLQEResultSetSize();

	public boolean getRDMPublishUseLocaleForCommentsTimestamp();
	
	public boolean shouldIgnoreLQEPermissionGrantErrors();

	boolean shouldGrantLQEPermissionAutomatically();

	public boolean verifyVersionedURLs();

	public int getDeletesOverlapPeriod();

	public boolean enableSearchForDeletedArtifactsWhenValidatingLQE();

	public int getGeneralTextSearchMaxResults();

	public int getModuleTextSearchMaxResults();

	public boolean showMembersAsLinks();
	
	public boolean useLinkOwnershipParamToIdentifyETLRequests();

	public boolean useWorkaroundFor103428();

	public boolean rdmPublishIncludeImagesOnHeadings();

	public boolean reuseTextEmbedsDuringExtraction();

	public String getLQEValidationTemporaryDirectory();

	/**
	 * Both rogue query values are long, matching the other interval getters such as
	 * getRDMTRSRebaseInterval.
	 */
	public long getRogueQueryTimeout();

	public long getRogueQueryMonitorInterval();

	public boolean getView06DirectSqlEnabled();

	public int getView06DirectSqlQueryCache();

	public boolean getEnableDmOslcQueryPerformanceForSelectFilter();

	/**
	 * The retry count and the wait between attempts are both int.
	 */
	public int getJAFStorageRetrieveMaxTryCount();

	public int getJAFStorageRetrieveTimeoutBetweenAttempts();
	
	public int getStorageTransactionPartitionSize();

	public boolean getEnableLinkConstraintsDuringClone();

	public boolean enableTRSBlackList();

	public boolean getCoreBaseArtifactLinksWhenExporting();

	public int getIssueQueryResultsTTL();

	public boolean getAllowIbmNamespacesInSameAsUri();

	public boolean useDiskBasedCollectionsForValidation();

	public String getWordImportHeadIdentifier();

	public String getVDIAppenderName();

	/**
	 * Since no method here has a default body, adding an accessor to this interface forces every
	 * implementing class to add it too.
	 */
	public boolean showErrorsOnRPEReports();
}
