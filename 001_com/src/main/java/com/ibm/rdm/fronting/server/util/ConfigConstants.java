package com.ibm.rdm.fronting.server.util;

/*
 * Server Configuration Constants
 */
public interface ConfigConstants {

	/* Internal License ID
	 * com.ibm.team.rrc.system
	 *  License token for all internal operations
	 */
	public static final String RM_INTERNAL_LICENSE_ID = "com.ibm.team.rrc.system";
	
	/* LQE Data Collectors - CLM only
	 * com.ibm.team.clm.datacollector
	 * License token for special CLM LQE tokens, used for TRS services 
	 */
	public static final String CLM_DATACOLLECTION_LICENSE_ID = "com.ibm.team.clm.datacollector";

	/* LQE Data Collectors - RM  
	 * com.ibm.team.clm.rm.datacollector
	 * License token for special RM LQE tokens, used for TRS services 
	 */
	public static final String RM_DATACOLLECTION_LICENSE_ID = "com.ibm.team.clm.rm.datacollector";

	/* RRDG Config bundle ID
	 * com.ibm.rdm.fronting.server
	 * Represents the Configuration ID that is used to prefix most properties (incl common ones)
	 */
	public static final String RM_COMPONENT_ID = "com.ibm.rdm.fronting.server";
	
	/* Server Publishing - Converter URL
	 * RM Component prefix: ConverterURL
	 * Full form: com.ibm.rdm.fronting.server.ConverterURL
	 */
	public static final String _serverConverterURLProp = "ConverterURL";
	
	/* Server Publishing - Font Directory Property for Document Preview
	 * RM Component prefix: DocumentPreviewFontDirectoriesUnix
	 * Full form: com.ibm.rdm.fronting.server.DocumentPreviewFontDirectoriesUnix
	 */
	public static final String _serverDocumentPreviewRendererFontDirectoriesProp = "DocumentPreviewFontDirectoriesUnix";

	/* Notifications for Comments  
	 * Enables/Disables notifications for comments. 
	 * if set to 'true' no notification will be sent.
	 */
	public static final String _notificationsCommentsProp = "notifications.comments";
	
	/* RRDG Recent Artifacts Update Interval (ms)
	 * RM Component prefix: RDMRecentArtifactsUpdate.interval
	 * Full form: com.ibm.rdm.fronting.server.RDMRecentArtifactsUpdate.interval
	 */
	public static final String _serverRecentArtifactsUpdateInterval = "RDMRecentArtifactsUpdate.interval";
	
	/* RRDG Reports Cleanup Interval (ms) 
	 *    for not stored report definition (max life time that temporary report definitions will be kept or written to disk)
	 * RM Component prefix: RDMNotStoredReportsLifeTimeCleanup.interval
	 * Full form: com.ibm.rdm.fronting.server.RDMNotStoredReportsLifeTimeCleanup.interval
	 */
	public static final String _serverReportsCleanupInterval = "RDMNotStoredReportsLifeTimeCleanup.interval";
	
	/* RRDG Reports Page Size (KB) 
	 *  - this determines the page size for report content context spanning page requests  
	 *  - it has an impact on browser/client memory consumption, for sizeable reports
	 * RM Component prefix: RDMPublishReportsPage.size
	 * Full form: com.ibm.rdm.fronting.server.RDMPublishReportsPage.size
	 */
	public static final String _serverRRDGReportsPageSize = "RDMPublishReportsPage.size";
	
	/* RRDG Report Runners
	 * RM Component prefix: RDMPublishReportsRunners
	 * Full form: com.ibm.rdm.fronting.server.RDMPublishReportsRunners
	 */
	public static final String _serverRRDGReportsRunners = "RDMPublishReportsRunners";
	
	/* Publish Font
	 * RM Component prefix: publish.Font
	 * Full form: com.ibm.rdm.fronting.server.publish.Font
	 */	
	public static final String _serverRRDGReportsFont = "publish.Font";
	

	/* PDF TrueType Font Directory
	 * RM Component prefix: publish.PDFTrueTypeFontDirectory
	 * Full form: com.ibm.rdm.fronting.server.publish.PDFTrueTypeFontDirectory
	 */	
	public static final String _serverRRDGReportsPDFTrueTypeFontDir = "publish.PDFTrueTypeFontDirectory";	
	
	/* exporting document paper Size
	 * RM Component prefix: publish.PaperSize
	 * Full form: com.ibm.rdm.fronting.server.publish.PaperSize
	 */	
	public static final String _serverRRDGReportsPaperSize = "publish.PaperSize";	
	
	/* RRDG Recent Comments Query Modified Since Duration (ms)
	 * RM Component prefix: RDMRecentComments.query.modifiedsince.duration
	 * Full form: com.ibm.rdm.fronting.server.RDMRecentComments.query.modifiedsince.duration
	 */
	public static final String _serverRecentCommentsQueryModifiedSinceDuration = "RDMRecentComments.query.modifiedsince.duration";

	/* RRDG Recent Requirements Query Modified Since interval (ms)
	 * Used as the duration when doing query.
	 * RM Component prefix: RDMRecentRequirements.query.modifiedsince.duration
	 * Full form: com.ibm.rdm.fronting.server.RDMRecentRequirements.query.modifiedsince.duration
	 */
	public static final String _serverRecentRequirementsQueryModifiedSinceDuration = "RDMRecentRequirements.query.modifiedsince.duration";

	/* RDMNotStoredReportsLifeTime Interval (ms)
	 * RM Component prefix:RDMNotStoredReportsLifeTime
	 * Full form: com.ibm.rdm.fronting.server.RDMNotStoredReportsLifeTime
	 */
	public static final String _serverNotStoredReportsLifeTime = "RDMNotStoredReportsLifeTime";

	/* RRDG Counter Service  
	 * RM Component prefix: RDMCountersService
	 * Full form: com.ibm.rdm.fronting.server.RDMCountersService
	 */
	public static final String _serverCounterService = "RDMCountersService";
	
	/* RRDG Reports Cache Options  
	 *      Cache Tolerance
	 * RM Component prefix: RDMCacheTolerance
	 */
	public static final String _serverCacheTolerance = "RDMCacheTolerance";
	/*
	 *      Cache Max Items
	 * RM Component prefix: RDMCacheMaxItems
	 */
	public static final String _serverCacheMaxItems = "RDMCacheMaxItems";
	/*
	 *      Cache Expiration (ms)
	 * RM Component prefix: RDMCacheExpiration
	 */
	public static final String _serverCacheExpiration = "RDMCacheExpiration";
	
	/*
	 * Project resource area license information cache expiration
	 * RM Component prefix: RDMLicenseCacheExpiration
	 * Full form: com.ibm.rdm.fronting.server.RDMLicenseCacheExpiration
	 */
	public static final String _serverLicenseCacheExpiration = "RDMLicenseCacheExpiration";

	
	/*
	 * rrm: Project Permission Project Configuration cache expiration
	 * RM Component prefix: RDMPermissionProjectConfigurationsCacheExpiration
	 * Full form: com.ibm.rdm.fronting.server.RDMPermissionProjectConfigurationsCacheExpiration
	 */
	public static final String _serverPermissionProjectConfigurationsCacheExpiration = "RDMPermissionProjectConfigurationsCacheExpiration";
	
	/* TRS Configurations
	 * 	manual/on demand indexing
	 *  delete unused vresources
	 */
	public static final String _serverTRSRebaseInterval = "trs.rebase.interval";
	/**
	 * Names used with the "trs." prefix. What each one controls is decided wherever these keys are
	 * read.
	 */
	public static final String _serverTRSRebaseChangeLogPreserving = "trs.rebase.changelog.preserve";
	/**
	 * Key for deleting versioned resources that are no longer used, as listed in the TRS comment
	 * above.
	 */
	public static final String _serverTRSVersionedResourceDeleteUnused = "trs.versionedResource.deleteUnused";
	/**
	 * Key for enabling TRS 2.0; the compaction key below also sits under the "trs.trs20." prefix.
	 */
	public static final String _serverTRS20Enable = "trs.trs20.enable";
	/**
	 * Key for the maximum number of base members on one page.
	 */
	public static final String _serverTRSBaseMembersPerPageMaxSize = "trs.base.members.per.page.max.size";
	/**
	 * Key for the interval at which configuration selections are compacted.
	 */
	public static final String _serverTRSCmSelectionCompactInterval = "trs.trs20.configuration.selections.compact.interval";
	
	/* Use bulk storage mode for CSV imports, 
	 * 	specifies that an import via CSV should use bulk storage (where possible)
	 * 	bulk storage loads can be fast but can introduce partial import! (where errors occur)
	 */
	public static final String _useBulkModeForArtifactCSVImport = "useBulkModeForArtifactCSVImport";

	/* Web App Redirect Property allows for temporary redirection of all calls to /web to point to another 
	 * host, it must make available the same inputs for resource style details (if enabled)
	 * detailed or short style is determined by this routing class
	 * e.g. com.ibm.rdm.fronting.server.RDMWebAppRedirect
	 */
	public static final String _serverWebAppRedirect = "RDMWebAppRedirect";
		
	/* Automatic addition of private request header updates
	 * Adds a request header "RDM-Private: WCSRR" to all http request a RDM request generates.
	 * Properties can be specified to enable to property, or not. 
	 */
	public static final String _serverAutomaticPrivateHeader = "RDMWebPrivateRequests";
	
	/* Boolean Property for debug enabled, e.g. provides additional info to error pages
	 * Used actively by debug filter, checks whether header Debug: true is present for a request. 
	 * The debugEnabled property ensures you only can turn this behaviour on via server properties
	 * com.ibm.rdm.fronting.server.debug.enabled
	 */
	public static final String _serverDebugEnabled = "debug.enabled";
	
	/* Boolean Property for disabling server-side validation
	 * Used actively by XML APIs, checks whether header RDM-Validate: false is present for a PUT.
	 * This is controlled by the debugDisable property as it should not enabled in a production environment.
	 * com.ibm.rdm.fronting.server.debug.validation.disable
	 */
	public static final String _serverDebugDisableValidation = "debug.validation.disable";
	

	/* Connection Timeout (in ms) for connecting to a host over HTTP
	 * Used by the default HTTP Client factory to configure sensible default (these will survive restart)
	 * This can avoid lots of long-running stuck http requests that can eventually cause server to hang
	 * e.g. com.ibm.rdm.fronting.server.connection.timeout
	 */
	public static final String _serverConnectionTimeout = "connection.timeout"; 

	/* Socket Timeout (in ms) for disconnecting from an idle/stalled HTTP link (waiting for response
	 * Used by the default HTTP Client factory to configure sensible default (these will survive restart)
	 * This can avoid lots of long-running stuck http requests that can eventually cause server to hang
	 * e.g. com.ibm.rdm.fronting.server.socket.timeout
	 */
	public static final String _serverSocketTimeout = "socket.timeout"; 

	/* Changeset Socket Timeout (in ms) for disconnecting from an idle/stalled HTTP link (waiting for response)
	 * This timeout value is used only while fetching a changeset.
	 * This value is compared with the previous "socket timeout", it is used if it is higher.
	 * Used by the default HTTP Client factory to configure sensible default (these will survive restart)
	 * This can avoid lots of long-running stuck http requests that can eventually cause server to hang
	 * e.g. com.ibm.rdm.fronting.server.changeset.socket.timeout
	 */
	public static final String _serverChangesetSocketTimeout = "changeset.socket.timeout"; 

	/* Proxy Connection Host String
	 * Used by the default HTTP Client factory to configure proxy connection (these will survive restart)
	 * This can be setup directly via com.ibm.rdm.fronting.server.proxyHost 
	 */
	public static final String _serverProxyHost = "proxyHost"; 

	/* Connection Max in-use connections per http client pool, for connections to any host
	 * Used by the default HTTP Client factory to configure sensible default (these will survive restart)
	 * Configured against Org Apache Commons HTTP Multithreaded connection manager
	 * e.g. com.ibm.rdm.fronting.server.connection.max
	 * limit: default DefaultMaxTotalConnections (which is 20)
	 */
	public static final String _serverMaxConnection = "connection.max"; 
	
	/* Connection Max in-use connections per host
	 * Used by the default HTTP Client factory to configure sensible default (these will survive restart)
	 * Configured against Org Apache Commons HTTP Multithreaded connection manager
	 * Limit of 10 is default for DefaultMaxConnectionsPerHost
	 * e.g. com.ibm.rdm.fronting.server.connection.route.max
	 * limit: DefaultMaxHostConnections (which is 10)
	 * Note: this value cannot be larger than the connection max (as taken by default, or custom param)
	 */
	public static final String _serverMaxRouteConnection = "connection.route.max"; 

	/* Upload temporary directory: 
	 * used to move uploaded files to another location and process files
	 * 
	 * e.g. com.ibm.rdm.fronting.server.upload.tmpdir
	 */
	public static final String _serverUploadTempDirectoryProp = "upload.tmpdir";
	
	/* System Dump Temporary Directory: 
	 * used to perform dumps
	 * 
	 * e.g. com.ibm.rdm.fronting.server.dump.dir
	 */
	public static final String _serverDumpDirectoryProp = "dump.dir";
	
	/* Boolean Property for validity comments disabled
	 * Behavior for comments that cite invalid elements:
	 * - Add comment to describe the selected text is invalid
	 * - When set to 'true' the comment will not be added
	 * - When set to 'false' or set not set: add comment to indicate broken text link
	 * com.ibm.rdm.fronting.server.validity.comments.disabled
	 */
	public static final String _validityCommentsDisabledProp = "validity.comments.disabled";
	
	/* Boolean Property for data purge enabled
	 * If enabled, this will perform regular scans of delete resources and content
	 * com.ibm.rdm.fronting.server.data.purge.enabled
	 */
	public static final String _dataPurgeEnabledProp = "data.purge.enabled"; //$NON-NLS-1$
	
	/* Import mode - 
	 *  swap - create versioned resources to swap in to component
	 *  inPlace - overwrite existing versioned resource for component
	 */
	public static final String _rdmImportMode = "import.mode"; //$NON-NLS-1$
	
	/* EnableArtifactComparisonForLinkOnlyUpdates - 
	 *  If set, an artifact comparison will be done on all PUT requests that would normally ONLY
	 *  act as calls to set the links of the resource.  The comparison will check to make sure that
	 *  nothing else is changing, and if so it will process the requests as a link only request.
	 */
	public static final String _oslcEnableArtifactComparisonForLinksUpdateOnly = "EnableOslcArtifactComparisonForLinksOnlyUpdates"; //$NON-NLS-1$
	
	/* Transient event storage on JDBC - 
	 *  If true, persist events in database 
	 */
	public static final String _persistEvents = "persistEvents"; //$NON-NLS-1$

	/* Configurable Maximum Threads that can be used asynchronously 
	 */
	public static final String _maxAsyncTaskThreads = "asyncTaskThreads"; //$NON-NLS-1$
	
	/* fetching of local artifacts that match attr mappings
	 */
	public static final String _fetchLocalDerivedLinksEnabled = "rrs.FetchLocalDerivedLinksEnabled"; //$NON-NLS-1$
	
	/* allows OSLC PUT requests without an If-Match header
	 */
	public static final String _allowOSLCPutWithOutIfMatchHeader = "AllowOSLCPutWithOutIfMatchHeader"; //$NON-NLS-1$

	/* Disable Globally fetching of Associated Project Context
	 */
	public static final String _disableLoginRequestForAssociatedProjects = "DisableLoginRequestForAssociatedProjects"; //$NON-NLS-1$
	
	
	// query
	
	public static final String _queryClientTimeout = "query.client.timeout"; //$NON-NLS-1$
	
	// impexp
	
	public static final String _impexpAcceptEmptyReferer = "impexp.emptyReferer"; //$NON-NLS-1$
	
	// publish
	
	public static final String _publishAutorefreshWordTOC = "publish.autorefreshWordTOC"; //$NON-NLS-1$
	/**
	 * Keys for publish options, named under the "publish." prefix like the other publish keys
	 * above.
	 */
	public static final String _publishOldPDFEngineNumberedHeading = "publish.pdf.legacy.useNumberingHeaders"; //$NON-NLS-1$
	/**
	 * Key for removing publish space generators.
	 */
	public static final String _publishRemovePublishSpaceGenerators = "publish.removePublishSpaceGenerators"; //$NON-NLS-1$
	

	/* Folder Cache Enabled
	 * Allows to temporarily disable folder caching.
	 */
	public static final String _serverRDMFolderCacheEnabled = "folders.cache.enabled"; //$NON-NLS-1$
	
	/*
	 * Strategy for the folder cache
	 */
	public static final String _serverRDMFolderCacheStrategy = "folders.cache.strategy"; //$NON-NLS-1$
	
	/* Module Cache Enabled
	 * Allows to disable module caching via property.
	 */
	public static final String _serverRDMModuleCacheEnabled = "modules.cache.enabled"; //$NON-NLS-1$
	
	/*
	 * Strategy for the module cache
	 */
	public static final String _serverRDMModuleCacheStrategy = "modules.cache.strategy"; //$NON-NLS-1$
	
	/*
	 * Maximum length of time to allow a module to sit in a cache
	 */
	public static final String _serverRDMModuleCacheExpirationMs = "modules.cache.expiryMs"; //$NON-NLS-1$
	
	/*
	 * Maximum number of items in the module cache
	 */
	public static final String _serverRDMModuleCacheMaxCacheItems = "modules.cache.maxCacheItems"; //$NON-NLS-1$
	
	/* Module Structure Persistence - JDBC when JDBC database available, or in projectArea when none available
	 */
	public static final String _serverRDMModuleStructurePersistence = "modules.structure.persistence"; //$NON-NLS-1$
	
	/* Module Structure Storage Strategy
	 * When module structure persistence is enabled, there are multiple strategies for transactional db or content update
	 * 1) Mirror // mirror storage
	 * 2) Chunk // mostly persisted
	 * 3) Incremental // incremental changes
	 * 
	 * This defaults to "Mirror"
	 */
	public static final String _serverRDMModuleStructureStorageStrategy = "modules.structure.storage.strategy"; //$NON-NLS-1$
	
	/* Module Split feature enablement
	 */
	public static final String _serverRDMModuleSplitEnabled = "modules.split.enabled"; //$NON-NLS-1$
	
	/*
	 * Module Storage Bind batches when using append strategy
	 */
	public static final String _serverRDMModuleBindingStorageBatchSize = "modules.storage.bindingCreateBatchSize"; //$NON-NLS-1$
	
	/* RDMFilteredViewSparqlExecutor
	 * Decides which SparqlExecutor should be used for finding artifacts in filtered views.
	 * Options are:
	 *   - INDIVIDUAL
	 *   - ORDERED (deprecated)
	 *   - PAGED
	 *   
	 * Default: ORDERED
	 */
	public static final String _serverRDMViewFilteredSparqlExecutor = "views.filteredSparqlExecutor"; //$NON-NLS-1$
	
	/* RDMFilteredViewSparqlExecutorUris
	 * Option that can be used only with the INDIVIDUAL previous filtered view executor.
	 * Specifies if the URIs should be extracted before doing the select.
	 * Default: false
	 */
	public static final String _serverRDMViewFilteredSparqlExecutorUris = "views.filteredSparqlExecutorUris"; //$NON-NLS-1$
	
	/* RDMViewSchedulerCheckFreqMs
	 * This is the frequency with which the ViewRefreshThread checks for views to update.
	 * This checks are done synchronously.
	 * 
	 * Default: 30000 ms
	 */
	public static final String _serverRDMViewSchedulerCheckFreqMs = "viewscheduler.checkFreqMs"; //$NON-NLS-1$

	/* RDMViewSchedulerUpdateFreqMs
	 * This is the frequency with which the ViewRefreshThread updates.
	 * Updates are done asynchronously.
	 * 
	 * Default: 900000 ms
	 */
	public static final String _serverRDMViewSchedulerUpdateFreqMs = "viewscheduler.updateFreqMs"; //$NON-NLS-1$
	
	
	/* RDMBulkPartitionSize
	 * This is the number of elements store in each partitions (unless it is the last partition) when doing 
	 * the requests that needs to be execute.
	 * 
	 * Default: 50
	 */
	public static final String _serverRDMBulkPartitionSize = "bulk.partitionSize"; //$NON-NLS-1$

	/* RDMServerRequestMaxThreads
	 * Indicates how many threads are used by the ExecutorService that creates the
	 * requests to be executed asynchronously. 
	 * 
	 * Default: 10
	 */
	public static final String _serverRDMBulkRequestMaxThreads = "bulk.requestMaxThreads"; //$NON-NLS-1$

	/* RDMServerExecutionMaxThreads
	 * Indicates how many threads are used by the ExecutorService that executes
	 * the individual create, read, update and delete operations. 
	 * 
	 * Default: 2*ServerMaxConnection
	 */
	public static final String _serverRDMBulkExecutionMaxThreads = "bulk.executionMaxThreads"; //$NON-NLS-1$

	/* RDM XML pool of TrAX Transformer
	 * Size of pool of javax.xml.transform.Transformer.
	 * 
	 * Default: 3
	 */
	public static final String _serverRDMpoolTransformer = "xml.pool.transformer"; //$NON-NLS-1$
	
	/* RDM XML pool of DocBuilder
	 * Size of pool of javax.xml.parsers.DocumentBuilder.
	 * 
	 * Default: 5
	 */
	public static final String _serverRDMpoolDocBuilder = "xml.pool.docbuilder"; //$NON-NLS-1$

	/* RDM XML pool of SAXParser
	 * Size of pool of javax.xml.parsers.SAXParser.
	 * 
	 * Default: 5
	 */
	public static final String _serverRDMpoolSaxParser = "xml.pool.saxparser"; //$NON-NLS-1$


	/**
	 * Keys read as plain property names, in the same way as the other constants in this interface.
	 */
	public static final String _serverMultiFetchDescribeSize = "RDMMultiFetchDescribeSize"; //$NON-NLS-1$
	/**
	 * Key for the common names used in ReqIF export.
	 */
	public static final String _reqIFExportCommonNames = "ReqIFExportCommonNames"; //$NON-NLS-1$
	/**
	 * Key for the size of the thread pool used in ReqIF import.
	 */
	public static final String _reqIFImportThreadPoolSize = "ReqIF.importThreadPoolSize"; //$NON-NLS-1$
	/**
	 * The constant name has "Perfomance" misspelled while the key string spells it correctly; keep
	 * each as it is when matching.
	 */
	public static final String _isProjectTemplatePerfomanceMonitoringEnabled = "ProjectTemplate.projectTemplatePerformanceMonitoringEnabled"; //$NON-NLS-1$
	/**
	 * Key for the delay applied to project creation.
	 */
	public static final String _projectCreationDelay = "ProjectCreation.creationDelay"; //$NON-NLS-1$
	/**
	 * Key for enabling comments on templates; it keeps its name in lower case with dots.
	 */
	public static final String _enableCommentsForTemplates = "enable.template.comments"; //$NON-NLS-1$
	/**
	 * Key for the timeout limit on image generation.
	 */
	public static final String _imageGenerationTimeoutLimit ="image.generation.timeout";  //$NON-NLS-1$
	
	
	/**
	 * Controls whether the blocking validity information for a requirement is fetched.
	 */
	public static final String _linkValidityEnabled = "com.ibm.team.web.validity.enabled"; //$NON-NLS-1$

	
	/**
	 * Switch names used with the "jaf." prefix, the same prefix as the change set switch further
	 * down.
	 */
	public static final String _jafEnabled="jaf.enabled"; //$NON-NLS-1$
	
	/**
	 * Key for enabling queries under the "jaf." prefix.
	 */
	public static final String _jafQueryEnabled="jaf.query.enabled"; //$NON-NLS-1$
	
	
	/**
	 * Key for enabling change events for templates, matching the template comments key.
	 */
	public static final String _enableChangeEventsForTemplates = "enable.template.changeevents"; //$NON-NLS-1$
	
	/**
	 * Constants named in upper case, unlike the property keys around them.
	 */
	public static final String PROCESS_OPERATION_DECLARATIONS = "process-operation-declarations";//$NON-NLS-1$
	
	public static final String PROCESS_OPERATION_CATEGORIES = "process-operation-categories"; //$NON-NLS-1$
	
	// VVC
	public static final String _vvcRMFolderMergeEnabled = "vvc.merge.folders.enabled"; //$NON-NLS-1$  If not set - default is merge enabled.
	/**
	 * The comment after each key states its default when the property is unset: folder merge
	 * defaults to enabled and type merge to disabled.
	 */
	public static final String _vvcRMArtifactMergeEnabled = "vvc.merge.artifacts.enabled"; //$NON-NLS-1$  Merging of artifacts & links provides concurrent editing.
	public static final String _vvcRMTypeSystemMergeEnabled = "vvc.merge.types.enabled"; //$NON-NLS-1$ If not set - default is no merging of types.
	/**
	 * This is a topic path separated by slashes, not a property key.
	 */
	public static final String CONFIG_EVENT_TOPIC = "com/ibm/rdm/ConfigEvent"; //$NON-NLS-1$
	
	/**
	 * Key for whether the HTTP client uses the bridge; it takes no prefix here.
	 */
	public static final String _serverRDMUseBridgeForHttpClient = "RDMUseBridgeForHttpClient"; //$NON-NLS-1$
	
	//Preserving version labels of OSLC v2 resources while publishing via publish service
	public static final String _serverRRDGShowVersionLabel = "publish.ShowVersionLabel";	

	/* Configuration Property to Set Publish Links Cache Expiration
	  * RM Component prefix: RDMPublishLinksCacheExpiration
	  * Full form: com.ibm.rdm.fronting.server.RDMPublishLinksCacheExpiration
	  * Type: long (mandate to parse to long, to avoid failures)
	  */
	 public static final String _serverPublishLinksCacheExpiration = "RDMPublishLinksCacheExpiration";
	 
	 /* Configuration Property to Set exposing hyperlinks of embedded images in exported reports
	  * RM Component prefix: RDMPublishAddLinksToReportEmbeddedImages
	  * Full form: com.ibm.rdm.fronting.server.RDMPublishAddLinksToReportEmbeddedImages
	  * Type: Boolean
	  */ 
	 public static final String _addLinksToReportEmbeddedImages = "RDMPublishAddLinksToReportEmbeddedImages";
	 
	 /* Configuration Property to Set exposing descriptions in exported report cover page
	  * RM Component prefix: RDMPublishExposeDescriptionsInReportCoverPage
	  * Full form: com.ibm.rdm.fronting.server.RDMPublishExposeDescriptionsInReportCoverPage
	  * Type: Boolean
	  */ 
	 public static final String _exposeDescriptionsInReportCoverPage = "RDMPublishExposeDescriptionsInReportCoverPage";
	 
	 
	 /* Configuration Property to control whether the report is stored in the repository
	  * RM Component prefix: RDMPublishStoreTemporaryReportsInRepository
	  * Full form: com.ibm.rdm.fronting.server.RDMPublishStoreTemporaryReportsInRepository
	  * Type: Boolean
	  */
	 public static final String _serverStoreTempReportsInRepository = "RDMPublishStoreTemporaryReportsInRepository";

	 /* Configuration Property to make the download links valid for a long time and delete the temporary reports after they are retrieved.
	  * RM Component prefix: RDMPublishDeleteTemporaryReportsAfterRetrieval
	  * Full form: com.ibm.rdm.fronting.server.RDMPublishDeleteTemporaryReportsAfterRetrieval
	  * Type: Boolean
	  */
	 public static final String _deleteTemporaryReportsAfterRetrieval = "RDMPublishDeleteTemporaryReportsAfterRetrieval";
	 
	// Artifact storage batching
	public static final String _repurposeArtifactStorageBatchSize = "repurpose.storage.artifactBatchSize"; //$NON-NLS-1$
	 
	/**
	 * Enable ISSUE tracers to review processing
	 */
	public static final String _tracerSteps = "RDMTracerSteps";
	
	/**
	 * Enable Delay for Indexing Throttling
	 */
	public static final String _indexerWaitingThreshold = "RDMIndexerWaitingThreshold";
	
	/**
	 * When true, HTML submission will have resource elements only added when the entire element is replaced or nodes modified through the editing model.
	 */
	public static final String _repurposeCapabilityEnabled = "repurpose.capability.enable"; //$NON-NLS-1$
	
	
	/**
	 * enable RRS gadget URI patching
	 */
	public static final String _requirementsRefactorPrototypeEnabled = "com.ibm.rdm.fronting.enableRequirementsRefactor"; //$NON-NLS-1$
	/**
	 * These two keys already hold the full "com.ibm.rdm.fronting." prefix, unlike the short keys
	 * above.
	 */
	public static final String _additionalServiceProvidingGadgets = "com.ibm.rdm.fronting.additionalServiceProvidingGadgets";
	/**
	 * The key name shows the expiry value is given in minutes.
	 */
	public static final String _additionalServiceProvidingGadgetsCacheExpiryMINS = "com.ibm.rdm.fronting.additionalServiceProvidingGadgetsCacheExpiry";
	
	
	 
	// Using the startup property to disable the change set for Jazz Changes.
	public static final String _serverJAFChangeSetEnabled = "jaf.changeset.enabled";
	
	// Configuration switch to active/de-active build out of new LinkCache with predicate/artifact understanding
	 public static final String _useNewLinksCacheBuilder = "RDMPublishUseNewLinksCacheBuilder";
	 
	 /* Configuration Property to control the processing of RTF links toward Artifacts belonging to the publish scope,
	  *  "RDMPrintRTFLinkedArtifacts"
	  *   If this property is set to FALSE then the processing will instruct Word engine to render the links as 
	  *   Bookmark (Word) links.
	  *   
	  *   If, instead, this property is set to TRUE then the processing will change the links instructing Word
	  *    engine to print the title of the target Artifact and will switch to the mailto: schema too.
	  */
	 public static final String _printRTFLinkedArtifacts = "RDMPrintRTFLinkedArtifacts";
	 
	 /* Configuration Property to change default publish links cache initialization timeout 
	 * If not specified, default is 10 mins.
	 */
	 public static final String _publishLinksCacheInitializationTimeout = "RDMPublishLinksCacheInitializationTimeout";
	 
	 /*
	  * Configuration Property to change default for including comments when publishing.
	  * In certain use cases it is neither useful nor possible to include the comments. 
	  * If not specified, default is true. 
	  */
	 public static final String _publishIncludeCommentsByDefault = "RDMPublishIncludeCommentsByDefault";
	 
	 /*
	  * Configuration Property to filter out bindings with invalid module
	  */
	 public static final String _filterOutBindingsWithInvalidModule = "RDMFilterOutBindingsWithInvalidModule";
	 
	 /*
	  * Configuration Property to filter out artifacts with describe failures
	  */
	 public static final String _filterOutArtifactsWithDescribeFailure = "RDMFilterOutArtifactsWithDescribeFailure";
	 
	 /**
	  * Allows to disable the review caches for review comments queries. 
	  * Comments queries can be executed directly against the database 
	  * even if the caches are available. 
	  * This option is intended to be specific for each report. 
	  */
	 public static final String _publishQueryForReviewCommentsDirectly = "RDMQueryForReviewCommentsDirectly";
	 
	 /*
	  * Configuration Property to build the ETL linkcache instead of the newcache
	  */
	 public static final String _publishBuildETLLinksCache = "RDMPublishBuildETLLinksCache";
	 
	 /**
	  * Allows to force the RESPONSE type on the query depending on the Link Type.
	  * An index with an exclusion list can be specified to ignore a specific Link Type and use the global 
	  * Query CLIENT Type directly
	  */
	 public static final String _publishForceSingleResponseForLinkTypes = "RDMPublishForceSingleResponseForLinkTypes";
	 
	 /*
	  * Allows to use the project modification cache instead of querying LQE for projects with comments
	  * that were added after a certain time.
	  */
	 public static final String _publishUseProjectModificationsCache = "RDMPublishUseProjectModificationsCache";
	 
	 /**
	  * This property will allow to enable the flag which tells to the system to use an Async mode for ETL jobs.
	  */
	 public static final String _publishAllowAsyncModeForETL = "RDMPublishAllowAsyncModeForETL";
	 
	 /**
	  * This property will allow to enable the "filter report feeds" process when executing publish in tracer mode
	  */
	 public static final String _publishFilterReportFeedsInTracer = "RDMPublishFilterReportFeedsInTracer";
	 
	 /**
	  * This property will allow to enable the "filter templates" process when executing publish in tracer mode
	  */
	 public static final String _publishFilterTemplatesInTracer = "RDMPublishFilterTemplatesInTracer";
	 
	 /**
	  * This property will allow to force the debug for people searching RDM Mappings
	  */
	 public static final String debugSearchesForMappings = "RDMDebugSearchesForMappings";
	 
	 /**
	  * This property allows to enable the tracing statistics.
	  */
	 public static final String _enableVersionedMethodMetrics = "RDMEnableVersionedMethodMetrics";
	 
	 /**
	  * This property allows to enable or disable the deletion of TR2 Resources from Archived Folders.
	  */
	 public static final String _deleteTRS2ResourceFromArchived = "trs.trs20.auto.delete.from.archived";

	/**
	 * setting that allows a custom batch size to be used when executing SPARQL queries.
	 */
	public static final String _lqeSparqlQueryBatchSize = "RDMLQESparqlQueryBatchSize"; //$NON-NLS-1$
	
	/* this prop ensures we use xhtml links
	 */
	public static final String _rdmSetHtmlNamespaceAsDefault = "RDMSetDefaultNamespaceToXHtml";
	
	
	/* this prop ensures we validate params for publish request path
	 */
	public static final String _rdmFilterPublishRequests = "RDMValidateParamsForPublishRequests";
	
	/**
	 * This property allows to reduce the number of concurrent maintenance posts to be sent to LQE.
	 */
	public static final String _maxTRSMaintenancePosts = "trs.max.maintenance.posts";
	
	/**
	 * setting that allows ignoring errors encountered during rebasing for missing resources
	 */
	public static final String _rdmIgnoreRebaseErrorsAndContinue = "RDMIgnoreRebaseErrorsAndContinue";
	
	/**
	 * setting that allows restricting or expanding maximum result set size blindly taken from lqe
	 */
	public static final String _lqeMaxResultSetSize = "trs.max.lqe.resultset";
	
	/**
	 * Ignore permission grant errors with LQE
	 */
	public static final String _lqeIgnorePermissionGrantErrors = "trs.ignore.lqe.grant.errors";
	
	/**
	 * Automatically grant access to module to LQE withput ignoring failures
	 */
	public static final String _lqeAutoGrantPermission = "trs.auto.grant.access.lqe";
	
	/**
	 * Validate if the URL of the resources indexed in TRS maintenance are valid.
	 */
	public static final String _verifyTRSMaintenanceURLs = "trs.validate.versioned.urls";
	
	/**
	 * Sets the publish configuration to avoid including deletes in the report, if the artifact belongs to a REMOVED Folder
	 */
	public static final String _deletesOverlapPeriod = "RDMPublishDeletesOverlapPeriod";
	
	/**
	 * Enables a thorough search of indexed resources for even artifacts that are not yet in the 
	 * changelog for finding artifacts that will eventually create a conflict
	 */
	public static final String _enableThoroughSearchForDeletedArtifacts = "trs.validate.enable.thorough.search.for.deletes";
	
	/**
	 * Text searches can have a large amount of results. This setting makes the maximum number of
	 * results configurable.
	 */
	public static final String _textSearchMaxResults = "TextSearchMaxResult";
	
	/* WORKAROUND: 
	 * if specified, force older query format for handling filter / query schema
	 * on CCM
	 *  updates changeset projections from:
	 *      SELECT
	 * 	    { ?resource oslc_config:mutatorStreams ?mutatorHistory . } 
	 *  to:
	 *     SELECT 
	 *     { ?uri oslc_config:component ?component . }
	 */
	public static final String _serverTRS20Use103428Workaround = "trs.use.103428.workaround";
	
	/* (optional) LQE Validation Temporary Directory (only if you want to avoid default)
	 */
	public static final String _lqeValidationTempDirectoryProp = "lqe.validation.temp.dir";
}
