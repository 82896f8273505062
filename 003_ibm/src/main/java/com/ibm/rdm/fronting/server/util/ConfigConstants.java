/*
 * Holds a flat set of named string constants for other classes to reference instead of repeating
 * literal text, grouped loosely by the dotted or capitalised prefixes of their values. The type
 * has no methods or state; a class either qualifies a constant with the interface name or
 * implements the interface to use the names unqualified. Each value is a compile-time constant, so
 * it is copied into every class that reads it, and a changed value only reaches a class once that
 * class is rebuilt.
 */
package com.ibm.rdm.fronting.server.util;

/**
 * Fields of an interface are implicitly public, static and final, so the modifiers written on each
 * constant change nothing.
 */
public interface ConfigConstants {

	/**
	 * These four values are dotted identifiers, and the first three share one namespace and differ
	 * only in their last segments, so a typo there yields a different string rather than an error.
	 */
	public static final String RM_INTERNAL_LICENSE_ID = "com.ibm.team.rrc.system";
	public static final String CLM_DATACOLLECTION_LICENSE_ID = "com.ibm.team.clm.datacollector";
	public static final String RM_DATACOLLECTION_LICENSE_ID = "com.ibm.team.clm.rm.datacollector";
	public static final String RM_COMPONENT_ID = "com.ibm.rdm.fronting.server";
	
	/**
	 * Field names and their string values follow separate conventions, so renaming a field leaves
	 * the string untouched, while editing a string changes what every user of the constant matches
	 * against.
	 */
	public static final String _serverConverterURLProp = "ConverterURL";
	
	public static final String _serverDocumentPreviewRendererFontDirectoriesProp = "DocumentPreviewFontDirectoriesUnix";
	
	public static final String _notificationsCommentsProp = "notifications.comments";
	
	/**
	 * Both values end in .interval, the same suffix used by trs.rebase.interval and the trs20
	 * compact key below, so related intervals can be found by that suffix.
	 */
	public static final String _serverRecentArtifactsUpdateInterval = "RDMRecentArtifactsUpdate.interval";
	public static final String _serverReportsCleanupInterval = "RDMNotStoredReportsLifeTimeCleanup.interval";
	/**
	 * These field names mention RRDG while their values begin with RDMPublish, so searching for a
	 * value's text will not find it through the field name, and the reverse.
	 */
	public static final String _serverRRDGReportsPageSize = "RDMPublishReportsPage.size";
	public static final String _serverRRDGReportsRunners = "RDMPublishReportsRunners";
	
	/**
	 * These three values share the publish. prefix, as do autorefreshWordTOC,
	 * pdf.legacy.useNumberingHeaders, removePublishSpaceGenerators and ShowVersionLabel further
	 * down, so the publish group is spread across the interface rather than kept in one block.
	 */
	public static final String _serverRRDGReportsFont = "publish.Font";
	public static final String _serverRRDGReportsPDFTrueTypeFontDir = "publish.PDFTrueTypeFontDirectory";
	public static final String _serverRRDGReportsPaperSize = "publish.PaperSize";
	
	/**
	 * The two values differ only in their first segment and share the query.modifiedsince.duration
	 * tail, so a similar key for another kind of item would follow the same pattern.
	 */
	public static final String _serverRecentCommentsQueryModifiedSinceDuration = "RDMRecentComments.query.modifiedsince.duration";
	public static final String _serverRecentRequirementsQueryModifiedSinceDuration = "RDMRecentRequirements.query.modifiedsince.duration";
	
	
	/**
	 * This value is a prefix of the value of _serverReportsCleanupInterval above, so a
	 * prefix-based match on this string would also accept that one.
	 */
	public static final String _serverNotStoredReportsLifeTime = "RDMNotStoredReportsLifeTime";
	
	public static final String _serverCounterService = "RDMCountersService";
	public static final String _serverCacheTolerance = "RDMCacheTolerance";
	public static final String _serverCacheMaxItems = "RDMCacheMaxItems";
	public static final String _serverCacheExpiration = "RDMCacheExpiration";
	public static final String _serverLicenseCacheExpiration = "RDMLicenseCacheExpiration";

	/**
	 * The trs. group continues near the end of the interface (auto delete from archived, max
	 * maintenance posts, full lqe selection, max lqe resultset), and trs.trs20. forms a sub-group
	 * across this block and the end, so search by prefix rather than by position to find them all.
	 */
	public static final String _serverTRSRebaseInterval = "trs.rebase.interval";
	public static final String _serverTRSRebaseChangeLogPreserving = "trs.rebase.changelog.preserve";
	public static final String _serverTRSVersionedResourceDeleteUnused = "trs.versionedResource.deleteUnused";
	public static final String _serverTRS20Enable = "trs.trs20.enable";
	public static final String _serverTRSBaseMembersPerPageMaxSize = "trs.base.members.per.page.max.size";
	public static final String _serverTRSCmSelectionCompactInterval = "trs.trs20.configuration.selections.compact.interval";

	/**
	 * Like a few values further down, this one is the field name without its leading underscore.
	 */
	public static final String _useBulkModeForArtifactCSVImport="useBulkModeForArtifactCSVImport";
	public static final String _serverWebAppRedirect = "RDMWebAppRedirect";
	public static final String _serverAutomaticPrivateHeader = "RDMWebPrivateRequests";
	
	public static final String _serverDebugEnabled = "debug.enabled";
	public static final String _serverDebugDisableValidation = "debug.validation.disable";
	
	/**
	 * socket.timeout is the tail of changeset.socket.timeout two lines below, so a suffix-based
	 * match on the shorter value would also accept the longer one.
	 */
	public static final String _serverConnectionTimeout = "connection.timeout";
	public static final String _serverSocketTimeout = "socket.timeout";
	public static final String _serverChangesetSocketTimeout = "changeset.socket.timeout";
	public static final String _serverProxyHost = "proxyHost";
	public static final String _serverMaxConnection = "connection.max";
	public static final String _serverMaxRouteConnection = "connection.route.max";
	
	public static final String _serverUploadTempDirectoryProp = "upload.tmpdir";
	
	public static final String _serverDumpDirectoryProp = "dump.dir";
	
	/**
	 * This value and that of _linkValidityEnabled further down both contain validity but use
	 * unrelated prefixes, so they are not found together by prefix.
	 */
	public static final String _validityCommentsDisabledProp = "validity.comments.disabled";
	
	public static final String _dataPurgeEnabledProp = "data.purge.enabled";
	
	public static final String _rdmImportMode = "import.mode";

	public static final String _oslcEnableArtifactComparisonForLinksUpdateOnly = "EnableOslcArtifactComparisonForLinksOnlyUpdates";

	public static final String _persistEvents = "persistEvents";

	public static final String _maxAsyncTaskThreads = "asyncTaskThreads";
	
	public static final String _fetchLocalDerivedLinksEnabled = "rrs.FetchLocalDerivedLinksEnabled";
	
	public static final String _allowOSLCPutWithOutIfMatchHeader = "AllowOSLCPutWithOutIfMatchHeader";
	
	public static final String _disableLoginRequestForAssociatedProjects = "DisableLoginRequestForAssociatedProjects";

	public static final String _queryClientTimeout = "query.client.timeout";
	
	public static final String _impexpAcceptEmptyReferer = "impexp.emptyReferer";
	
	public static final String _publishAutorefreshWordTOC = "publish.autorefreshWordTOC";
	
	public static final String _publishOldPDFEngineNumberedHeading = "publish.pdf.legacy.useNumberingHeaders";
	
	public static final String _publishRemovePublishSpaceGenerators = "publish.removePublishSpaceGenerators";
	
	/**
	 * Folder and module values share the .cache.enabled and .cache.strategy tails and differ only
	 * in their first segment; the module group adds expiry and item-count values that folders
	 * lack.
	 */
	public static final String _serverRDMFolderCacheEnabled = "folders.cache.enabled";	
	public static final String _serverRDMFolderCacheStrategy = "folders.cache.strategy";

	public static final String _serverRDMModuleCacheEnabled = "modules.cache.enabled";	
	public static final String _serverRDMModuleCacheStrategy = "modules.cache.strategy";
	public static final String _serverRDMModuleCacheExpirationMs = "modules.cache.expiryMs";
	public static final String _serverRDMModuleCacheMaxCacheItems = "modules.cache.maxCacheItems";
	public static final String _serverRDMModuleStructurePersistence = "modules.structure.persistence";
	public static final String _serverRDMModuleStructureStorageStrategy = "modules.structure.storage.strategy";
	public static final String _serverRDMModuleSplitEnabled = "modules.split.enabled";
	
	public static final String _serverRDMModuleBindingStorageBatchSize = "modules.storage.bindingCreateBatchSize";
	
	/**
	 * The first value is a prefix of the second (filteredSparqlExecutor and
	 * filteredSparqlExecutorUris), so a prefix or startsWith match on the first would also accept
	 * the second.
	 */
	public static final String _serverRDMViewFilteredSparqlExecutor = "views.filteredSparqlExecutor";
	public static final String _serverRDMViewFilteredSparqlExecutorUris = "views.filteredSparqlExecutorUris";
	
	public static final String _serverRDMViewSchedulerCheckFreqMs = "viewscheduler.checkFreqMs"; //how often to check to see if an update is available
	public static final String _serverRDMViewSchedulerUpdateFreqMs = "viewscheduler.updateFreqMs"; //how often to update the view

	
	public static final String _serverRDMBulkPartitionSize = "bulk.partitionSize";
	public static final String _serverRDMBulkRequestMaxThreads = "bulk.requestMaxThreads";
	public static final String _serverRDMBulkExecutionMaxThreads = "bulk.executionMaxThreads";
	
	public static final String _serverRDMpoolTransformer = "xml.pool.transformer";
	public static final String _serverRDMpoolDocBuilder = "xml.pool.docbuilder";
	public static final String _serverRDMpoolSaxParser = "xml.pool.saxparser";

	
	public static final String _serverMultiFetchDescribeSize = "RDMMultiFetchDescribeSize";

	public static final String _reqIFExportCommonNames = "ReqIFExportCommonNames";

	public static final String _reqIFImportThreadPoolSize = "ReqIF.importThreadPoolSize";

	public static final String _isProjectTemplatePerfomanceMonitoringEnabled = "ProjectTemplate.projectTemplatePerformanceMonitoringEnabled";

	public static final String _projectCreationDelay = "ProjectCreation.creationDelay";
	
	public static final String _enableCommentsForTemplates = "enable.template.comments";
	
	public static final String _imageGenerationTimeoutLimit = "image.generation.timeout";
	
	/**
	 * The value uses a long dotted namespace, unlike the short validity.comments.disabled value
	 * above.
	 */
	public static final String _linkValidityEnabled = "com.ibm.team.web.validity.enabled";
	
	public static final String _jafEnabled = "jaf.enabled";
	public static final String _jafQueryEnabled = "jaf.query.enabled";
	
	public static final String _enableChangeEventsForTemplates = "enable.template.changeevents";	
	
	/**
	 * These two values use hyphens rather than dots or capitalised words, and their field names
	 * are upper case without the underscore prefix.
	 */
	public static final String PROCESS_OPERATION_DECLARATIONS = "process-operation-declarations";
	public static final String PROCESS_OPERATION_CATEGORIES = "process-operation-categories";
	
	public static final String _vvcRMFolderMergeEnabled = "vvc.merge.folders.enabled";
	public static final String _vvcRMArtifactMergeEnabled = "vvc.merge.artifacts.enabled";
	public static final String _vvcRMTypeSystemMergeEnabled = "vvc.merge.types.enabled";
	
	/**
	 * Unlike every other value here, this one is separated by slashes rather than dots, so code
	 * written for the dotted values does not apply to it as written.
	 */
	public static final String CONFIG_EVENT_TOPIC = "com/ibm/rdm/ConfigEvent";
	
	
	public static final String _serverRDMUseBridgeForHttpClient = "RDMUseBridgeForHttpClient";	
	
	public static final String _serverRRDGShowVersionLabel = "publish.ShowVersionLabel";	
	public static final String _serverPublishLinksCacheExpiration = "RDMPublishLinksCacheExpiration";
	public static final String _serverStoreTempReportsInRepository = "RDMPublishStoreTemporaryReportsInRepository";
	public static final String _deleteTemporaryReportsAfterRetrieval = "RDMPublishDeleteTemporaryReportsAfterRetrieval";
	public static final String _addLinksToReportEmbeddedImages = "RDMPublishAddLinksToReportEmbeddedImages";
	public static final String _exposeDescriptionsInReportCoverPage = "RDMPublishExposeDescriptionsInReportCoverPage";
	
	//repurposing data capability
	public static final String _repurposeArtifactStorageBatchSize = "repurpose.storage.artifactBatchSize";	
	
	public static final String _tracerSteps = "RDMTracerSteps";	
	
	//RRDG OSP search indexer waiting threshold
	public static final String _indexerWaitingThreshold = "RDMIndexerWaitingThreshold";
	
	//RRDG data repurposing capability enable/disable
	public static final String _repurposeCapabilityEnabled = "repurpose.capability.enable";
	
	/**
	 * The next line holds two declarations, and the first value is a prefix of the second, so a
	 * startsWith test on the gadgets value also accepts the CacheExpiry value.
	 */
	public static final String _requirementsRefactorPrototypeEnabled = "com.ibm.rdm.fronting.enableRequirementsRefactor";
        //Property for adding gadgets like glossary to RequirementEditor via menu option
	public static final String _additionalServiceProvidingGadgets  ="com.ibm.rdm.fronting.additionalServiceProvidingGadgets";        public static final String _additionalServiceProvidingGadgetsCacheExpiryMINS = "com.ibm.rdm.fronting.additionalServiceProvidingGadgetsCacheExpiry";             
	public static final String _serverJAFChangeSetEnabled = "jaf.changeset.enabled";	

	//RRDG utilities for Tracer configuration
	public static final String _useNewLinksCacheBuilder = "RDMPublishUseNewLinksCacheBuilder";
	/**
	 * Most values in this block begin with RDMPublish, but the print, filter, query and debug ones
	 * do not, so a search on that prefix alone misses them.
	 */
	public static final String _printRTFLinkedArtifacts = "RDMPrintRTFLinkedArtifacts";
	public static final String _publishLinksCacheInitializationTimeout = "RDMPublishLinksCacheInitializationTimeout";
	public static final String _publishIncludeCommentsByDefault = "RDMPublishIncludeCommentsByDefault";
	public static final String _filterOutBindingsWithInvalidModule = "RDMFilterOutBindingsWithInvalidModule";
	public static final String _filterOutArtifactsWithDescribeFailure = "RDMFilterOutArtifactsWithDescribeFailure";
	public static final String _publishQueryForReviewCommentsDirectly = "RDMQueryForReviewCommentsDirectly";
	public static final String _publishBuildETLLinksCache = "RDMPublishBuildETLLinksCache";
	public static final String _publishForceSingleResponseForLinkTypes = "RDMPublishForceSingleResponseForLinkTypes";
	public static final String _publishUseProjectModificationsCache = "RDMPublishUseProjectModificationsCache";
	public static final String _publishAllowAsyncModeForETL = "RDMPublishAllowAsyncModeForETL";
	public static final String _publishFilterReportFeedsInTracer = "RDMPublishFilterReportFeedsInTracer";
	public static final String _publishFilterTemplatesInTracer = "RDMPublishFilterTemplatesInTracer";
	/**
	 * This field name has no leading underscore and starts in lower case, so searches keyed on the
	 * underscore prefix pass it by.
	 */
	public static final String debugSearchesForMappings = "RDMDebugSearchesForMappings";
	//enable metrics for versioned call backs
	public static final String _enableVersionedMethodMetrics = "RDMEnableVersionedMethodMetrics";
	
	public static final String _deleteTRS2ResourceFromArchived = "trs.trs20.auto.delete.from.archived";
	
	/**
	 * This value uses the capitalised form, while the two trs. values at the end that mention lqe
	 * use the dotted form, so lqe-related values are split across two naming styles.
	 */
	public static final String _lqeSparqlQueryBatchSize = "RDMLQESparqlQueryBatchSize";

	public static final String _rdmSetHtmlNamespaceAsDefault = "RDMSetDefaultNamespaceToXHtml";
	
	/**
	 * The trs.max. prefix is shared with the last constant, trs.max.lqe.resultset.
	 */
	public static final String _maxTRSMaintenancePosts = "trs.max.maintenance.posts";
	
	public static final String _rdmIgnoreRebaseErrorsAndContinue = "RDMIgnoreRebaseErrorsAndContinue";
	
	public static final String _lqeRetrieveAllSelectionMembers = "trs.retrieve.full.lqe.selection";
	
	public static final String _lqeMaxResultSetSize = "trs.max.lqe.resultset";
}
