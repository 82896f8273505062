package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.File;
import java.util.List;

/**
 * Read-only view of the server configuration. Implementations supply the values; the interface
 * only fixes their names and types, while the constants come from ConfigConstants.
 */
public interface IConfig extends ConfigConstants {

	public abstract String getAdditionalServiceProvidingGadgets();

	/**
	 * The unit is minutes, as the MINS suffix states, unlike the millisecond values elsewhere in
	 * this interface.
	 */
	public abstract long getAdditionalServiceProvidingGadgetsCacheExpiryMINS();

	public abstract boolean isRequirementsRefactorEnabled();

	public abstract boolean isRepurposeCapabilityEnabled();

	public abstract IJPIMappingService getJPIMappingService();

	public abstract String getJFSServerURL();

	public abstract String getLocalJAFURL();

	/**
	 * Kept separate from getJFSServerURL, so the shared server address can differ from the local
	 * one.
	 */
	public abstract String getSharedJFSServerURL();
	/**
	 * @return JfsStorageURL for streaming remote JFS storage service 
	 */
	public abstract String getJFSStorageUrl();
	
	public abstract String getJFSBaseQueryUrl();

	public abstract String getJFSBaseSearchUrl();

	/**
	 * @return JfsQueryUrl for querying remote JFS
	 */
	public abstract String getJFSQueryUrl();

	public abstract String getJFSRevisionsHistoryUrl();

	/**
	 * @return url for querying JFS for Project Areas properties
	 */
	public abstract String getJFSProjectAreasUrl();

	/**
	 * @return url for querying JFS for Baselines properties
	 */
	public abstract String getJFSBaselinesUrl();

	/**
	 * @return url for querying JFS for changes
	 */
	public abstract String getJFSChangesUrl();

	/**
	 * @return url of the JTS authentication check url
	 */
	public abstract String getAuthCheckUrl();

	/**
	 * @return the jafAuthCheckUrl
	 */
	public abstract String getJAFAuthCheckUrl();

	/**
	 * @return url of the RDM front server in case we need to redirect the user to this server
	 */
	public abstract String getRDMFrontSideURL();

	/**
	 * @return url of the converter
	 */
	public abstract String getConverterURL();

	/**
	 * @return the document preview fonts directory on unix
	 */
	public abstract String getDocumentPreviewFontDirectoriesUnix();

	/**
	 * @return url for redirecting user to Requirements application for displaying LMT data
	 */
	public abstract String getRDMWebAppDataRedirectURL();

	/**
	 * @return url for redirecting user to Requirements application for retrieving LMT data - ModuleBinding ID.
	 */
	public abstract String getRDMWebAppDataModuleBindingRedirectURL();

	/**
	 * @return url for redirecting user to Requirements application for retrieving LMT data - revision.
	 */
	public abstract String getRDMWebAppDataRevisionRedirectURL();

	/**
	 * @return url for redirecting user to Requirements application for retrieving LMT data - review context.
	 */
	public abstract String getRDMWebAppDataReviewContextURL();

	/**
	 * @return url for accessing Stream Editor
	 */
	public abstract String getRDMWebAppStreamEditorURL();

	/**
	 * @return url for accessing Baseline Editor
	 */
	public abstract String getRDMWebAppBaselineEditorURL();

	/**
	 * @return url for accessing Change Set Editor
	 */
	public abstract String getRDMWebAppChangeSetEditorURL();

	/**
	 * @return relative URL of Web application to foundation projects
	 */
	public abstract String getRDMWebAppProjectURL();

	/**
	 * @return the URL for Foundation dashboard that is accessed by requirements link
	 */
	public abstract String getRDMWebAppFoundationProjectDashboardURL();

	/**
	 * Used together with getRDMWebAppRedirect, which says whether redirection to the web
	 * application is in place at all.
	 */
	public abstract String getRDMContextRootRedirectUrl();

	/**
	 * @return if web application redirection is in place
	 */
	public abstract boolean getRDMWebAppRedirect();

	/**
	 * @return the URL for Requirement Picker
	 */
	public abstract String getRDMWebAppRequirementPickerURL();

	/**
	 * @return the default width of Requirement Picker
	 */
	public abstract String getRDMWebAppRequirementPickerWidth();

	/**
	 * @return the default height of Requirement Picker
	 */
	public abstract String getRDMWebAppRequirementPickerHeight();

	/**
	 * @return the URL for Collection Picker
	 */
	public abstract String getRDMWebAppCollectionPickerURL();

	/**
	 * @return the default width of Collection Picker
	 */
	public abstract String getRDMWebAppCollectionPickerWidth();

	/**
	 * @return the default height of Collection Picker
	 */
	public abstract String getRDMWebAppCollectionPickerHeight();

	/**
	 * @return the URL for Requirement Creator
	 */
	public abstract String getRDMWebAppReqCreationURL();

	/**
	 * @return the default width of Requirement Creator dialog
	 */
	public abstract String getRDMWebAppReqCreationWidth();

	/**
	 * @return the default height of Requirement Creator dialog
	 */
	public abstract String getRDMWebAppReqCreationHeight();

	/**
	 * @return the URL for Collection Creator
	 */
	public abstract String getRDMWebAppColCreationURL();

	/**
	 * @return the default width of Collection Creator dialog
	 */
	public abstract String getRDMWebAppColCreationWidth();

	/**
	 * @return the default height of Collection Creator dialog
	 */
	public abstract String getRDMWebAppColCreationHeight();

	/**
	 * @return the baseCreationFactory of Requirements (oslc:RequirementFactory)
	 */
	public abstract String getRDMRequirementFactoryURL();

	/**
	 * @return the baseCreationFactory of Batches (vld:BatchFactory)
	 */
	public abstract String getBatchCreationFactoryURL();

	/**
	 * @return the baseCreationFactory of sessions (vld:SessionFactory)
	 */
	public abstract String getDeliverySessionCreationFactoryURL();

	/**
	 * @return JFS configuration picker URL
	 */
	public abstract String getRDMConfigurationPickerUrl();

	/**
	 * @return LMT component picker URL
	 */
	public abstract String getRDMComponentPickerUrl();

	/**
	 * @return LMT component creator URL
	 */
	public abstract String getRDMComponentBaseCreationUrl();

	/**
	 * @return LMT comments property
	 */
	public abstract String getRDMNotificationsComments();

	/**
	 * @return LMT cache affinity
	 */
	public abstract ICache.CacheAffinity getRDMCacheAffinity();

	/**
	 * @return LMT recent comments query modified since duration
	 */
	public abstract int getRDMRecentCommentsQueryModifiedSinceDuaration();

	/**
	 * @return LMT recent artifacts update interval
	 */
	public abstract long getRDMRecentArtifactsUpdateInterval();

	/**
	 * @return LMT recent requirements query modified since duration
	 */
	public abstract int getRDMRecentRequirementsQueryModifiedSinceDuaration();

	/**
	 * @return LMT counter service enablement
	 */
	public abstract boolean getRDMCounterServiceEnablement();

	/**
	 * @return LMT cache tolerance
	 */
	public abstract int getRDMCacheTolerance();

	/**
	 * @return LMT cache max items
	 */
	public abstract int getRDMCacheMaxItems();

	/**
	 * @return LMT cache expiration
	 */
	public abstract long getRDMCacheExpiration();

	/**
	 * @return LMT license validation caching time
	 */
	public abstract long getRDMLicenseCacheExpiration();

	/**
	 * @return URL of the infocenter root
	 */
	public abstract String getRDMInfocenterRoot();

	/**
	 * @return LMT timeout for interaction with the client
	 */
	public abstract long getRDMClientQueryTimeout();

	/**
	 * @return http connection timeout to LMT
	 */
	public abstract int getRDMConnectionTimeout();

	/**
	 * @return http socket timeout to LMT
	 */
	public abstract int getRDMSocketTimeout();

	/**
	 * @return http socket timeout to LMT for changeset operations
	 */
	public abstract int getRDMChangesetSocketTimeout();

	/**
	 * @return RDMProxyHost LMT host if configured
	 */
	public abstract String getRDMProxyHost();

	/**
	 * Limit on all pooled connections. getRDMMaxRouteConnection limits each route separately, so
	 * it should not exceed this value.
	 */
	public abstract int getRDMMaxConnection();

	public abstract int getRDMMaxRouteConnection();

	public abstract String getRDMUploadTempDirectory();

	public abstract String getRDMDumpDirectory();

	public abstract boolean getValidityCommentsDisabled();

	public abstract boolean getDataPurgeEnabled();

	/**
	 * @return rebase period for the TRS Provider
	 */
	public abstract long getRDMTRSRebaseInterval();

	/**
	 * @return rebase change log period preserved
	 */
	public abstract int getRDMTRSRebaseChangeLogPreserving();

	/**
	 * @return interval to perform periodical TRS CM selection compaction
	 */
	public abstract long getRDMTRSCmSelectionCompactInterval();

	public abstract boolean getRDMTRSVersionedResourceDeleteUnused();

	public abstract boolean getRDMTRS20Enabled();

	public abstract long getRDMPublishLinksCacheInitializationTimeout();

	/**
	 * Upper bound on how many base members go into one TRS page.
	 */
	public abstract int getRDMTRSBaseMembersPerPageMaxSize();

	/**
	 * When true, OSLC PUT requests are accepted without an If-Match header.
	 */
	public abstract boolean getAllowOSLCPutWithOutIfMatchHeader();

	public abstract boolean getDisableLoginRequestForAssociatedProjects();

	public abstract boolean getPersistEvents();

	public abstract boolean isRDMImportMode();

	public abstract boolean isEnabledOslcArtifactComparisonForLinksUpdateOnly();

	/**
	 * Max number of threads for an async operation
	 */
	public abstract int getMaxAsyncTaskThreads();

	public abstract String getAppContextConfigDir();

	/**
	 * Resolves fileName against the directory returned by getAppContextConfigDir.
	 */
	public abstract File getAppContextConfigFile(String fileName);

	public abstract boolean getRDMPrivateRequests();

	public abstract boolean getRDMDebugEnabled();

	public abstract String getRDMModuleStructurePersistence();

	public abstract String getRDMModuleStructureStorageStrategy();

	public abstract boolean getRDMDebugDisableValidation();

	public abstract String getJFSIndexingUrl();

	/**
	 * Used with getReportsLifeTime: cleanup runs at this interval and removes reports older than
	 * that lifetime.
	 */
	public abstract long getReportsCleanupInterval();

	public abstract int getReportsLifeTime();

	/**
	 * Maximum number of artifacts to be included in a RRDG report via bulk operation
	 */
	public abstract long getRRDGReportsPageSize();

	/**
	 * Maximum number of simultaneous runners
	 */
	public abstract int getRRDGReportsRunners();

	public abstract String getJFSBulkOperationsUrl();

	/**
	 * When true, requests that carry no Referer header are accepted.
	 */
	public abstract boolean acceptsEmptyReferer();

	public abstract String getPublishFont();

	public abstract String getPublishPDFTrueTypeFontDir();

	public abstract boolean useAutorefreshWordTOC();

	/**
	 * Written without the public abstract modifiers; every interface method is implicitly both, so
	 * this changes nothing.
	 */
	boolean isTemplateChangeEventsEnabled();

	public abstract boolean isTemplateCommentsEnabled();

	/**
	 * Timeout to wait for image gen resource to report some progress
	 */
	public abstract int getImageGenerationTimeoutLimit();

	/**
	 * @return true if ReqIF export of type definitions should be done with common-uri=name
	 */
	public abstract boolean isReqIFExportCommonNames();

	/**
	 * returns the number of threads the perform the ReqIF imports
	 */
	public abstract int getReqIFImportTheadPoolSize();

	public abstract int getProjectCreationDelay();

	public abstract boolean isProjectTemplatePerfomanceMonitoringEnabled();

	public abstract String getRDMFolderCacheStrategy();

	public abstract boolean getRDMFolderCacheEnabled();

	public abstract boolean getRDMModuleCacheEnabled();

	public abstract String getRDMModuleCacheStrategy();

	/**
	 * Unit is milliseconds, as the Ms suffix states.
	 */
	public abstract long getRDMModuleCacheExpirationMs();

	public abstract int getRDMModuleCacheMaxCacheItems();

	/**
	 * Batch size for module binding storage operations
	 */
	public abstract int getRDMModuleBindingStorageBatchSize();

	public abstract boolean getRDMModuleSplitEnabled();

	/**
	 * @return frequency for checking if view creation is done in MS
	 */
	public abstract long getRDMViewSchedulerCheckFreqMs();

	/**
	 * @return frequency for updating view creation status in MS
	 */
	public abstract long getRDMViewSchedulerUpdateFreqMs();

	public abstract String getRRDGReportsPaperSize();

	public abstract boolean useOldPDFEngineNumberedHeadings();

	public abstract int getRDMMultiFetchDescribeSize();

	public abstract boolean isFetchLocalDerivedLinksEnabled();

	public abstract String getRDMViewFilteredSparqlExecutor();

	public abstract String getRDMViewFilteredSparqlExecutorUris();

	public abstract int getRDMBulkPartitionSize();

	public abstract int getRDMBulkExecutionMaxThreads();

	public abstract int getRDMBulkRequestMaxThreads();

	/**
	 * Returns a list because several friend root services URLs can be configured.
	 */
	public abstract List<String> getFriendsRootServicesURL();

	public abstract boolean isRenameInProgress();

	public abstract String getJFSUsersUrl();

	/**
	 * Decides whether the given URI counts as belonging to this front server.
	 */
	public abstract boolean isValidFrontUri(String uri);

	public abstract boolean getUseBulkModeForArtifactCSVImport();

	public abstract URIUtil.ParsedURI getRmURI();

	public abstract URIUtil.ParsedURI getJtsURI();

	public abstract String getRmOslcProvider();

	public abstract String getViewletServiceRoot();

	public abstract String getMailerService();

	public abstract String getCurrentUserService();

	public abstract boolean isRMFolderMergeEnabled();

	public abstract boolean isRMArtifactMergeEnabled();

	public abstract boolean isRMTypeSystemMergeEnabled();

	public abstract boolean isLinkValidityEnabled();

	boolean getJAFEnabled();

	public abstract boolean isShowingVersionLabel();

	public abstract boolean getJAFQueryEnabled();

	public abstract boolean getShouldRemovePublishSpaceGenerators();

	public abstract long getRDMPublishLinksCacheExpiration();

	public abstract boolean shouldStoreTempReportsInRepository();

	public abstract boolean shouldDeleteTempReportsAfterRetrieval();

	public abstract boolean addLinksToTheReportEmbeddedImages();

	public abstract int getRepurposedArtifactStorageBatchSize();

	public abstract int getTracerStepsNo();

	public abstract int getIndexerWarningThreshold();

	public abstract String getReqIfOSLCExportCreationFactoryURL();

	public abstract String getReqIfOSLCImportCreationFactoryURL();

	public abstract String getReqIFOSLCPackageCreationFactoryURL();

	public abstract boolean exposeDescriptionsInReportCoverPage();

	public abstract boolean useNewLinksCacheBuilder();

	public abstract boolean includeCommentsWhenNotExplicitlyRequired();

	public abstract boolean printRTFLinkedArtifacts();

	public abstract boolean filterOutBindingsWithInvalidModule();

	public abstract boolean filterOutArtifactsWithDescribeFailure();

	public abstract boolean shouldQueryForReviewCommentsDirectly();

	public abstract boolean buildLinksCacheForETL();

	public abstract boolean disableLinkTypesPaging();

	public abstract boolean useProjectModificationsCache();

	public abstract boolean allowAsyncModeForETL();

	public abstract boolean filterReportFeedsInTracer();

	public abstract boolean filterTemplateLibraryInTracer();

	public abstract boolean debugSearchesForMappings();

	/**
	 * Returns a boxed Boolean unlike the other flags, so an implementation may return null;
	 * unboxing it directly would then throw NullPointerException.
	 */
	public abstract Boolean enableVersionedMethodMetrics();

	public abstract boolean autoDeleteTRS2ResourcesFromArchived();

	public abstract int getLQESparqlBatchSize();

	/**
	 * Also written without modifiers, and implicitly public abstract like the rest.
	 */
	boolean getRDMDefaultHtmlNamespace();

	public abstract int getMaxTRSMaintenancePosts();

	public abstract boolean continueIfErrorsDuringFullRebase();

	public abstract boolean retrieveFullSelectionFromLQE();

	/**
	 * Cap on the size of a result set read from LQE; getLQESparqlBatchSize sets the batch size
	 * used for SPARQL requests.
	 */
	public abstract int getMaxLQEResultSetSize();
}
