/*
 * An interface made only of accessor methods with no setters, so callers can read values through
 * it but cannot change them. Most accessors take no argument and return a String, boolean, int or
 * long. A few return richer types: a mapping service, a cache affinity, a File, a List and parsed
 * URIs. Because it extends ConfigConstants, any implementer also carries whatever constants that
 * interface declares.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.File;
import java.util.List;

/**
 * Extending ConfigConstants lets callers reach those constants through an IConfig reference
 * without a second import.
 */
public interface IConfig extends ConfigConstants {

	public String getAdditionalServiceProvidingGadgets();
	/**
	 * Pairs with the String getter above and returns a long; the name states the unit as it
	 * stands.
	 */
	public long getAdditionalServiceProvidingGadgetsCacheExpiryMINS();

    public boolean isRequirementsRefactorEnabled();

    public boolean isRepurposeCapabilityEnabled();

	/**
	 * Returns a service object rather than a plain value, so callers work with whatever instance
	 * the implementation holds.
	 */
	public IJPIMappingService getJPIMappingService();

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
	public String getRDMWebAppFoundationProjectDashboardURL();
	public String getRDMContextRootRedirectUrl();
	/**
	 * Returns a boolean even though its neighbours return URL strings.
	 */
	public boolean getRDMWebAppRedirect();
	public String getRDMWebAppRequirementPickerURL();
	/**
	 * The width and height getters here and below return String rather than int, so any arithmetic
	 * on them needs parsing by the caller.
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
	public String getBatchCreationFactoryURL();
    public String getDeliverySessionCreationFactoryURL();
    public String getRDMConfigurationPickerUrl();
    public String getRDMComponentPickerUrl();
    public String getRDMComponentBaseCreationUrl();
	
	public String getRDMNotificationsComments();
	
	/**
	 * Returns the nested CacheAffinity type from the JFS cache library, not a String.
	 */
	public ICache.CacheAffinity getRDMCacheAffinity();
	/**
	 * The name is used as spelled, and its twin two lines below uses the same spelling.
	 */
	public int getRDMRecentCommentsQueryModifiedSinceDuaration();
	public long getRDMRecentArtifactsUpdateInterval();
	public int getRDMRecentRequirementsQueryModifiedSinceDuaration();

	public boolean getRDMCounterServiceEnablement();
	public int getRDMCacheTolerance();
	/**
	 * The item count is an int while the expirations that follow are long.
	 */
	public int getRDMCacheMaxItems();
	public long getRDMCacheExpiration();
	public long getRDMLicenseCacheExpiration();
	public long getRDMPermissionProjectConfigurationsCacheExpiration();
	public String getRDMInfocenterRoot();
	

	/**
	 * This query timeout is a long, while the connection and socket timeouts below are int.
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
	public boolean getValidityCommentsDisabled();
	public boolean getDataPurgeEnabled();
	
	public long getRDMTRSRebaseInterval();
	public int getRDMTRSRebaseChangeLogPreserving();
	public long getRDMTRSCmSelectionCompactInterval();
	
	public boolean getRDMTRSVersionedResourceDeleteUnused();
	public boolean getRDMTRS20Enabled();
	public long getRDMPublishLinksCacheInitializationTimeout();
	public int getRDMTRSBaseMembersPerPageMaxSize();
		
	public boolean getAllowOSLCPutWithOutIfMatchHeader();
	public boolean getDisableLoginRequestForAssociatedProjects();
	public boolean getPersistEvents();
	public boolean isRDMImportMode();
	public boolean isEnabledOslcArtifactComparisonForLinksUpdateOnly();
	
	public int getMaxAsyncTaskThreads();
	
    public String getAppContextConfigDir();
    /**
     * This is one of only two methods here that take an argument; it resolves the given file name
     * to a File, alongside the String directory returned just above.
     */
    public File   getAppContextConfigFile(String fileName);

	public boolean getRDMPrivateRequests();
	
	public boolean getRDMDebugEnabled();

	public String getRDMModuleStructurePersistence();
    public String getRDMModuleStructureStorageStrategy();
	public boolean getRDMDebugDisableValidation();

	public String getJFSIndexingUrl();
	public long getReportsCleanupInterval();
	public int getReportsLifeTime();
	public long getRRDGReportsPageSize();
	public int getRRDGReportsRunners();
	public String getJFSBulkOperationsUrl();

	public boolean acceptsEmptyReferer();

	public String getPublishFont();
	public String getPublishPDFTrueTypeFontDir();
	public boolean useAutorefreshWordTOC();
	public boolean isTemplateChangeEventsEnabled();
	public boolean isTemplateCommentsEnabled();
	public int getImageGenerationTimeoutLimit();
	public boolean isReqIFExportCommonNames();
	public int getReqIFImportTheadPoolSize();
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
    public String getRDMViewFilteredSparqlExecutor();
    public String getRDMViewFilteredSparqlExecutorUris();
    public int getRDMBulkPartitionSize();
    public int getRDMBulkExecutionMaxThreads();
    public int getRDMBulkRequestMaxThreads();
    /**
     * This is the only accessor that returns a collection, so callers receive a List of strings,
     * not a single value.
     */
    public List<String> getFriendsRootServicesURL();
    public boolean isRenameInProgress();
    public String getJFSUsersUrl();
	/**
	 * This is the other method here that takes an argument; it answers a yes/no check on the URI
	 * string passed in.
	 */
	public boolean isValidFrontUri(String baseUri);
	public boolean getUseBulkModeForArtifactCSVImport();
	
	/**
	 * These two accessors return parsed URI objects from URIUtil instead of raw strings.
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
	
	public boolean isLinkValidityEnabled();
	
	public boolean getJAFEnabled();
	public boolean isShowingVersionLabel();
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
	public String getReqIFOSLCPackageCreationFactoryURL();
	public boolean exposeDescriptionsInReportCoverPage();

	public boolean useNewLinksCacheBuilder();

	public boolean includeCommentsWhenNotExplicitlyRequired();
    public boolean printRTFLinkedArtifacts();
    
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
	 * This is the only accessor declared with a boxed Boolean, so an implementation may return
	 * null, and unboxing that in a condition throws NullPointerException.
	 */
	public Boolean enableVersionedMethodMetrics();
	
	public boolean autoDeleteTRS2ResourcesFromArchived();
	public int getLQESparqlBatchSize();
	public boolean getRDMDefaultHtmlNamespace();
	/**
	 * A method of this name on Config is read by PostTracker.startPost as its cap on running
	 * posts. Any value above 3 still admits at most three, because that queue holds only three
	 * entries.
	 */
	public int getMaxTRSMaintenancePosts();
	public boolean continueIfErrorsDuringFullRebase();
	public int getMaxLQEResultSetSize();
	public boolean shouldIgnoreLQEPermissionGrantErrors();
	public boolean shouldGrantLQEPermissionAutomatically();
	public boolean verifyVersionedURLs();
	public int getDeletesOverlapPeriod();
	public boolean enableSearchForDeletedArtifactsWhenValidatingLQE();
	public int getTextSearchMaxResults();
	public boolean useWorkaroundFor103428();
	public String getLQEValidationTemporaryDirectory();
}
