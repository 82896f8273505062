package com.ibm.rdm.fronting.server.util;

/**
 * Keys are looked up as plain strings, so renaming a value changes which stored setting is read.
 * The Java names can change freely.
 */
public interface ConfigConstants {
	
	//------ GLOBAL Variables for RDM ----------
	public static final String RM_INTERNAL_LICENSE_ID = "com.ibm.team.rrc.system"; //$NON-NLS-1$
    /**
     * This is a license id used for data collection, not a configuration property key.
     */
    public static final String CLM_DATACOLLECTION_LICENSE_ID = "com.ibm.team.clm.datacollector"; //$NON-NLS-1$
    public static final String RM_DATACOLLECTION_LICENSE_ID = "com.ibm.team.clm.rm.datacollector"; //$NON-NLS-1$
    /**
     * This is the server component id, not a property key.
     */
    public static final String RM_COMPONENT_ID = "com.ibm.rdm.fronting.server";
	//----------------------------------------------------------------------------------------------




	
	
	//------------------------------------------------------------------------------------------------------------
	//              CONTEXT VARIABLES USED TO CONFIGURE IBM RRC CORE
	//------------------------------------------------------------------------------------------------------------
	
	// configuration for the converter service
	public static final String _serverConverterURLProp = "ConverterURL";
	
	/**
	 * Directories in which fonts used to preview documents are installed (on Unix/Linux systems).
	 **/
	public static final String _serverDocumentPreviewRendererFontDirectoriesProp = "DocumentPreviewFontDirectoriesUnix";
	
	/**
	 * This property key has a lowercase dotted form, unlike the RDM-prefixed keys around it. The
	 * names of these keys follow no single convention.
	 */
	public static final String _notificationsCommentsProp = "notifications.comments";

	// How often the ServerRecentArtifactsService should perform a full DB update (large batches)
	public static final String _serverRecentArtifactsUpdateInterval = "RDMRecentArtifactsUpdate.interval";
	
	// How often the ServerReportsCleanupJob should perform a cleanup (large batches)
	public static final String _serverReportsCleanupInterval = "RDMNotStoredReportsLifeTimeCleanup.interval";
	
	// Configuration for the Page size of the query results for Generated Reports Configuration Index
	public static final String _serverRRDGReportsPageSize = "RDMPublishReportsPage.size";
	
	// Configuration for the execution of reports 
	public static final String _serverRRDGReportsRunners = "RDMPublishReportsRunners";
	
	// Configuration for the ReportGenerator
	public static final String _serverRRDGReportsFont = "publish.Font";	
	/**
	 * This is a directory path setting, paired with the font name key above it.
	 */
	public static final String _serverRRDGReportsPDFTrueTypeFontDir = "publish.PDFTrueTypeFontDirectory";
	
	public static final String _serverRRDGReportsPaperSize = "publish.PaperSize";	

	// configuration for RDM Recent Feeds services
	public static final String _serverRecentCommentsQueryModifiedSinceDuration = "RDMRecentComments.query.modifiedsince.duration";
	/**
	 * This is the requirements counterpart to the comments duration key above.
	 */
	public static final String _serverRecentRequirementsQueryModifiedSinceDuration = "RDMRecentRequirements.query.modifiedsince.duration";
	

	// configuration for the RDM
	public static final String _serverNotStoredReportsLifeTime = "RDMNotStoredReportsLifeTime";
	/**
	 * This key configures the counter service.
	 */
	public static final String _serverCounterService = "RDMCountersService";
	public static final String _serverCacheTolerance = "RDMCacheTolerance";
	public static final String _serverCacheMaxItems = "RDMCacheMaxItems";
	public static final String _serverCacheExpiration = "RDMCacheExpiration";
	public static final String _serverLicenseCacheExpiration = "RDMLicenseCacheExpiration";
	public static final String _serverPermissionProjectConfigurationsCacheExpiration = "RDMPermissionProjectConfigurationsCacheExpiration";
	
	/**
	 * TRS rebase settings share the "trs." prefix, so they group together in the configuration.
	 */
	public static final String _serverTRSRebaseInterval = "trs.rebase.interval";
	public static final String _serverTRSRebaseChangeLogPreserving = "trs.rebase.changelog.preserve";	
	public static final String _serverTRSVersionedResourceDeleteUnused = "trs.versionedResource.deleteUnused";
	//TRS 2.0 properties
	public static final String _serverTRS20Enable = "trs.trs20.enable";
	/**
	 * This limits page size for TRS base member listings.
	 */
	public static final String _serverTRSBaseMembersPerPageMaxSize = "trs.base.members.per.page.max.size";
	public static final String _serverTRSCmSelectionCompactInterval = "trs.trs20.configuration.selections.compact.interval";
	public static final String _serverTRS20RebasePreserveInterimProjectData = "trs.trs20.rebase.preserveData";

	//import options
	public static final String _useBulkModeForArtifactCSVImport = "useBulkModeForArtifactCSVImport";
	
	// configuration for the redirection of the Web Apps log if requested
	public static final String _serverWebAppRedirect = "RDMWebAppRedirect";
	/**
	 * This controls the private header on web requests.
	 */
	public static final String _serverAutomaticPrivateHeader = "RDMWebPrivateRequests";
	
	// configuration for debug enablement
	public static final String _serverDebugEnabled = "debug.enabled";
	public static final String _serverDebugDisableValidation = "debug.validation.disable";
	
	// configuration for fetching remote resources
	public static final String _serverConnectionTimeout = "connection.timeout";
	/**
	 * Use this socket timeout for general remote fetches. Changesets use the separate key below.
	 */
	public static final String _serverSocketTimeout = "socket.timeout";
	/**
	 * This timeout applies only to changeset requests.
	 */
	public static final String _serverChangesetSocketTimeout = "changeset.socket.timeout";
	public static final String _serverProxyHost = "proxyHost";
	/**
	 * This caps the total number of connections. The route key below caps connections per route.
	 */
	public static final String _serverMaxConnection = "connection.max";
	public static final String _serverMaxRouteConnection = "connection.route.max";
	
	/**
	 * This is the directory for temporary upload files.
	 */
	public static final String _serverUploadTempDirectoryProp = "upload.tmpdir";
	/**
	 * This is the directory used for dumps.
	 */
	public static final String _serverDumpDirectoryProp = "dump.dir";
	
	public static final String _validityCommentsDisabledProp = "validity.comments.disabled";
	public static final String _dataPurgeEnabledProp = "data.purge.enabled";
	
	/**
	 * This selects the import mode.
	 */
	public static final String _rdmImportMode = "import.mode";

	// Option for OSLC artifact comparison for links only updates
	public static final String _oslcEnableArtifactComparisonForLinksUpdateOnly= "EnableOslcArtifactComparisonForLinksOnlyUpdates";
	
	// Option for persisting specific query events (useful for debugging purposes)
	public static final String _persistEvents= "persistEvents";
	
	// Options for async thread limits
	public static final String _maxAsyncTaskThreads= "asyncTaskThreads";

	// Option for fetching local derived links
	public static final String _fetchLocalDerivedLinksEnabled= "rrs.FetchLocalDerivedLinksEnabled";
	
	/**
	 * When set, OSLC PUT requests are allowed without an If-Match header.
	 */
	public static final String _allowOSLCPutWithOutIfMatchHeader= "AllowOSLCPutWithOutIfMatchHeader";
	public static final String _disableLoginRequestForAssociatedProjects= "DisableLoginRequestForAssociatedProjects";
	public static final String _enableDmOslcQueryPerformanceForSelectFilter= "EnableDmOSLCQueryPerformanceForSelectFilter";
	/**
	 * This is the timeout for client queries.
	 */
	public static final String _queryClientTimeout = "query.client.timeout";
	
	public static final String _impexpAcceptEmptyReferer = "impexp.emptyReferer";
	public static final String _publishAutorefreshWordTOC = "publish.autorefreshWordTOC";
	public static final String _publishOldPDFEngineNumberedHeading = "publish.pdf.legacy.useNumberingHeaders";
	public static final String _publishRemovePublishSpaceGenerators = "publish.removePublishSpaceGenerators";
	
	//modules and artifact (requirement) configurations
	public static final String _serverRDMFolderCacheEnabled = "folders.cache.enabled";
	/**
	 * The cache strategy applies together with the enabled flag above it.
	 */
	public static final String _serverRDMFolderCacheStrategy = "folders.cache.strategy";
	
	public static final String _serverRDMModuleCacheEnabled = "modules.cache.enabled";
	public static final String _serverRDMModuleCacheStrategy = "modules.cache.strategy";
	/**
	 * This expiry value is in milliseconds, as the key name states.
	 */
	public static final String _serverRDMModuleCacheExpirationMs = "modules.cache.expiryMs";
	public static final String _serverRDMModuleCacheMaxCacheItems = "modules.cache.maxCacheItems";
	
	//module structure persistence
	public static final String _serverRDMModuleStructurePersistence = "modules.structure.persistence";
	/**
	 * This storage strategy pairs with the persistence flag above it.
	 */
	public static final String _serverRDMModuleStructureStorageStrategy = "modules.structure.storage.strategy";
	
	//optimize module splitting (used from repurposing)
	public static final String _serverRDMModuleSplitEnabled = "modules.split.enabled";
	
	//adding binding constraint batch size (for large number of artifacts)
	public static final String _serverRDMModuleBindingStorageBatchSize = "modules.storage.bindingCreateBatchSize";
	
	//view configs
	public static final String _serverRDMViewFilteredResultsExecutor = "views.filteredResultsExecutor";
	/**
	 * These are the uris handled by the filtered results executor.
	 */
	public static final String _serverRDMViewFilteredResultsExecutorUris = "views.filteredResultsExecutorUris";

	//view scheduler configs
	public static final String _serverRDMViewSchedulerCheckFreqMs = "viewscheduler.checkFreqMs";
	/**
	 * Both scheduler frequencies are in milliseconds, as their key names state.
	 */
	public static final String _serverRDMViewSchedulerUpdateFreqMs = "viewscheduler.updateFreqMs";
	
	//configuration for bulk operations
	public static final String _serverRDMBulkPartitionSize = "bulk.partitionSize";
	/**
	 * Request threads and execution threads are configured separately.
	 */
	public static final String _serverRDMBulkRequestMaxThreads = "bulk.requestMaxThreads";
	public static final String _serverRDMBulkExecutionMaxThreads = "bulk.executionMaxThreads";
	
	//Transformer pool config
	public static final String _serverRDMpoolTransformer = "xml.pool.transformer";
	
	//DocBuilder pool config
	public static final String _serverRDMpoolDocBuilder = "xml.pool.docbuilder";
	
	//SAX parser pool config
	public static final String _serverRDMpoolSaxParser = "xml.pool.saxparser";
	
	//multiFetch describe size
	public static final String _serverMultiFetchDescribeSize = "RDMMultiFetchDescribeSize";
	
	/**
	 * This controls common names used in ReqIF export.
	 */
	public static final String _reqIFExportCommonNames = "ReqIFExportCommonNames";
	/**
	 * This is the thread pool size for ReqIF import.
	 */
	public static final String _reqIFImportThreadPoolSize = "ReqIF.importThreadPoolSize";
	
	//neighbors query operations
	//size of thread pool for the neighbor link indexer
	public static final String _neighborsThreadPoolSize = "Neighbors.threadPoolSize";
	//always execute the repair even if the neighbor data was loaded from the storage
	public static final String _neighborsRepairAlways = "Neighbors.repairAlways";

	//Enable timing and option for project templates
	public static final String _isProjectTemplatePerfomanceMonitoringEnabled = "ProjectTemplate.projectTemplatePerformanceMonitoringEnabled";
	/**
	 * This is the delay applied during project creation.
	 */
	public static final String _projectCreationDelay = "ProjectCreation.creationDelay";
	
	//Enable comments for templates too, not only for projects
	public static final String _enableCommentsForTemplates = "enable.template.comments";
	
	//image generation timeout limit
	public static final String _imageGenerationTimeoutLimit = "image.generation.timeout";
	
	//Enable link validity indexing
	public static final String _linkValidityEnabled = "com.ibm.team.web.validity.enabled";
	
	//Enable JAF
	public static final String _jafEnabled = "jaf.enabled";
	
	/**
	 * This controls JAF query use, separately from the jaf.enabled flag.
	 */
	public static final String _jafQueryEnabled = "jaf.query.enabled";
	
	// Enable recent feed change events
	public static final String _enableRecentFeedsEvents = "enable.recentfeed.changeevents";
	
	//Process operation category IDs
	public static final String PROCESS_OPERATION_DECLARATIONS = "process-operation-declarations";
	/**
	 * The process operation keys are section names, not server properties.
	 */
	public static final String PROCESS_OPERATION_CATEGORIES = "process-operation-categories";
	
	//merge properties
	public static final String _vvcRMFolderMergeEnabled = "vvc.merge.folders.enabled";
	/**
	 * Merge can be enabled separately for folders, artifacts and types.
	 */
	public static final String _vvcRMArtifactMergeEnabled = "vvc.merge.artifacts.enabled";
	public static final String _vvcRMTypeSystemMergeEnabled = "vvc.merge.types.enabled";
	
	//configuration event topic
	public static final String CONFIG_EVENT_TOPIC = "com/ibm/rdm/ConfigEvent";
	
	//Bridging for http clients
	public static final String _serverRDMUseBridgeForHttpClient = "RDMUseBridgeForHttpClient";
	
	//Publish with versions
	public static final String _serverRRDGShowVersionLabel = "publish.ShowVersionLabel";
	
	/**
	 * When set, errors are shown on generated reports.
	 */
	public static final String _showErrorsOnRPEReports = "show.errors.on.rpe.reports";
	
	//Publish links cache configuration
	public static final String _serverPublishLinksCacheExpiration = "RDMPublishLinksCacheExpiration";
	/**
	 * These publish keys control where temporary reports are stored and whether they are deleted
	 * after retrieval.
	 */
	public static final String _serverStoreTempReportsInRepository = "RDMPublishStoreTemporaryReportsInRepository";
	public static final String _deleteTemporaryReportsAfterRetrieval = "RDMPublishDeleteTemporaryReportsAfterRetrieval";
	public static final String _addLinksToReportEmbeddedImages = "RDMPublishAddLinksToReportEmbeddedImages";
	public static final String _exposeDescriptionsInReportCoverPage = "RDMPublishExposeDescriptionsInReportCoverPage";
	
	//Repurposing configs 
	public static final String _repurposeArtifactStorageBatchSize = "repurpose.storage.artifactBatchSize";
	
	//Tracer steps configuration
	public static final String _tracerSteps = "RDMTracerSteps";
	
	//Indexer waiting threshold
	public static final String _indexerWaitingThreshold = "RDMIndexerWaitingThreshold";
	
	// repurpose capability
	public static final String _repurposeCapabilityEnabled = "repurpose.capability.enable";
   
	//Requirement refactoring prototype on the server side
	public static final String _requirementsRefactorPrototypeEnabled = "com.ibm.rdm.fronting.enableRequirementsRefactor";
	
	//Additional service providing gadgets
	public static final String _additionalServiceProvidingGadgets = "com.ibm.rdm.fronting.additionalServiceProvidingGadgets";
	/**
	 * The Java name marks this expiry as minutes. The key itself does not say so.
	 */
	public static final String _additionalServiceProvidingGadgetsCacheExpiryMINS = "com.ibm.rdm.fronting.additionalServiceProvidingGadgetsCacheExpiry";
	
	//JAF Ruleset change reconciliation
	public static final String _serverJAFChangeSetEnabled = "jaf.changeset.enabled";
	
	// Word import option to use original images
	public static final String _wordImportUseOriginalImagesForShapes = "WordImport.UseOriginalImagesFromShapes";
	
	//Word import mode to not merge sections
	public static final String _wordImportMergeSections = "WordImport.MergeSections";
	
	//Use new cache builder to link cache indexing
	public static final String _useNewLinksCacheBuilder = "RDMPublishUseNewLinksCacheBuilder";
	
	//Add links for linked artifacts in publish for RTF
	public static final String _printRTFLinkedArtifacts = "RDMPrintRTFLinkedArtifacts";
	
	//Enable path usage for RRDG reporting
	public static final String _enabledPathForStylesheets = "RDMEnablePathUsageForRRDGReporting";
	
	//Link finder initialization timeout for RRDG reporting
	public static final String _publishLinksCacheInitializationTimeout = "RDMPublishLinksCacheInitializationTimeout";
	
	//include comments by default for publish
	public static final String _publishIncludeCommentsByDefault = "RDMPublishIncludeCommentsByDefault";
	
	//drop artifacts with bindings in modules that don't exist
	public static final String _filterOutBindingsWithInvalidModule = "RDMFilterOutBindingsWithInvalidModule";
	
	//filter out artifacts with describe failures
	public static final String _filterOutArtifactsWithDescribeFailure = "RDMFilterOutArtifactsWithDescribeFailure";
	
	//query for review comments directly (comments, not discussions)
	public static final String _publishQueryForReviewCommentsDirectly = "RDMQueryForReviewCommentsDirectly";
	
	//Build ETL Links Cache (instead of global publish links cache)
	public static final String _publishBuildETLLinksCache = "RDMPublishBuildETLLinksCache";

	//force single response for selected link types in ETL
	public static final String _publishForceSingleResponseForLinkTypes = "RDMPublishForceSingleResponseForLinkTypes";
	
	//use project modifications cache for ETL
	public static final String _publishUseProjectModificationsCache = "RDMPublishUseProjectModificationsCache";
	
	//Enable asynchronous mode for ETL
	public static final String _publishAllowAsyncModeForETL = "RDMPublishAllowAsyncModeForETL";
	
	//Filter report feeds in tracer
	public static final String _publishFilterReportFeedsInTracer = "RDMPublishFilterReportFeedsInTracer";
	
	//Filter report templates in tracer
	public static final String _publishFilterTemplatesInTracer = "RDMPublishFilterTemplatesInTracer";
	
	//Debug mappings
	public static final String debugSearchesForMappings = "RDMDebugSearchesForMappings";
	
	//Enable version for a lengthy method metrics (useful only when debugging and measuring perf improvements)
	public static final String _enableVersionedMethodMetrics = "RDMEnableVersionedMethodMetrics";
	
	//Late TRS2 parents delete
	public static final String _deleteTRS2ResourceFromArchived= "trs.trs20.auto.delete.from.archived";
	
	/**
	 * This is the batch size for LQE SPARQL queries.
	 */
	public static final String _lqeSparqlQueryBatchSize= "RDMLQESparqlQueryBatchSize";
	/**
	 * This limits the size of primary text in ETL.
	 */
	public static final String _etlPrimaryTextMaxSize= "RDMETLPrimaryTextMaxSize";
	
	/**
	 * These RDM flags tune publish and XHTML output.
	 */
	public static final String _etlUsePrimaryTextFromDescribe= "RDMETLUsePrimaryTextFromDescribe";
	public static final String _rdmSetHtmlNamespaceAsDefault= "RDMSetDefaultNamespaceToXHtml";
	public static final String _rdmFilterPublishRequests= "RDMValidateParamsForPublishRequests";
	public static final String _rdmPublishIncludeImagesOnHeadings= "RDMPublishIncludeImagesOnHeadings";

	
	/**
	 * This caps the number of TRS maintenance posts.
	 */
	public static final String _maxTRSMaintenancePosts= "trs.max.maintenance.posts";
	public static final String _rdmIgnoreRebaseErrorsAndContinue= "RDMIgnoreRebaseErrorsAndContinue";
	/**
	 * This caps the size of LQE result sets.
	 */
	public static final String _lqeMaxResultSetSize= "trs.max.lqe.resultset";
	public static final String _lqeIgnorePermissionGrantErrors= "trs.ignore.lqe.grant.errors";

	/**
	 * This selects the locale used for comment timestamps in publish.
	 */
	public static final String _RDMLocaleForCommentsTimestamp = "RDMPublishUseLocaleForCommentsTimestamp";
	
	public static final String _lqeAutoGrantPermission= "trs.auto.grant.access.lqe";
	/**
	 * When set, versioned urls are validated during TRS maintenance.
	 */
	public static final String _verifyTRSMaintenanceURLs= "trs.validate.versioned.urls";
	
	/**
	 * This is the overlap period for tracking deletes in publish.
	 */
	public static final String _deletesOverlapPeriod = "RDMPublishDeletesOverlapPeriod";

	/**
	 * This enables a more thorough search for deleted artifacts during TRS validation.
	 */
	public static final String _enableThoroughSearchForDeletedArtifacts = "trs.validate.enable.thorough.search.for.deletes";
	
	/**
	 * Trimming is set separately for general text search and for module text search.
	 */
	public static final String _textSearchGeneralTrim= "TextSearch.General.Trim";
	public static final String _textSearchModuleTrim= "TextSearch.Module.Trim";
	public static final String _rdmShowMembersAsLinks= "RDMShowMembersAsLinks";
	public static final String _serverTRS20Use103428Workaround= "trs.use.103428.workaround";
	public static final String _RDMPublishOwnLinksMeansETL= "RDMPublishOwnLinksMeansETL";
	public static final String _wordImportReuseTextEmbedsDuringExtraction = "WordImport.reuseTextEmbedsDuringExtraction";	
	/**
	 * This is the temporary directory used for LQE validation.
	 */
	public static final String _lqeValidationTempDirectoryProp = "lqe.validation.temp.dir";

	
	/**
	 * This is the timeout for rogue queries, paired with the interval at which they are monitored.
	 */
	public static final String _rogueQueryTimeout= "query.rogue.timeout";
	public static final String _rogueQueryMonitorInterval= "query.rogue.monitor.interval";
	
	/**
	 * These two keys lack the leading underscore, but they are read like the others.
	 */
	public static final String view06DirectSqlEnabled= "view06.directSql.enabled";
	public static final String view06DirectSqlQueryCache= "view06.directSql.queryCache";
	
	/**
	 * Retrieval retries are bounded by a maximum try count and a wait between attempts.
	 */
	public static final String _storageRetrieveMaxTryCount = "JAFStorage.Retrieve.MaxTryCount";
	public static final String _storageRetrieveTimeoutBetweenAttempts = "JAFStorage.Retrieve.TimeoutBetweenAttempts";
	
	/**
	 * This is the partition size for changeset transactions.
	 */
	public static final String _changesetTransactionServiceTransactionPartitionSize= "ChangesetTransactionService.TransactionPartitionSize";
	
	/**
	 * This enables link constraints while cloning.
	 */
	public static final String _enableLinkConstraintsDuringClone = "enable.link.constraints.during.clone";
	//blacklisting
	public static final String _serverTRS20BlackListing = "trs2.enable.blacklist";
	
	/**
	 * This enables core base artifact links when exporting.
	 */
	public static final String _enableCoreBaseArtifactLinksWhenExporting= "EnableCoreBaseArtifactLinksWhenExporting";
	
	/**
	 * This is the time to live for issue query results.
	 */
	public static final String _issueQueryResultsTTL= "issue.query.ttl";
	
	/**
	 * This has no leading underscore. The key string matches the name exactly.
	 */
	public static final String allowIbmNamespacesInSameAsUri= "allowIbmNamespacesInSameAsUri";
	
	/**
	 * This switches validation to disk-based collections.
	 */
	public static final String _useDiskBasedCollectionsForValidation= "useDiskBasedCollectionsForValidation";
	/**
	 * This names the appender used for VDI logging.
	 */
	public static final String _vdiAppenderName = "rmVDI.appender.name";

	
}
