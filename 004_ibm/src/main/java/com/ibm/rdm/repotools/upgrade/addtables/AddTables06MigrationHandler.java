/*
 * Upgrades a repository from legacy storage to the 0.6 schema, driven by upgrade(). upgrade()
 * first decides whether to run, using the current model version, the version of exported data and
 * two rerun system properties. It then starts monitoring tasks, builds analysis views, records
 * type, comment-number and link-validity data, and calls migrateJfsResources, which runs phases 1
 * to 6 through migration controllers and their registered handlers. Services are fetched once in
 * activate() and kept in fields. linkValidityHashcodeRecorder is set only by the link-validity
 * phase 1 initialisation and is read by the later link-validity steps, so that order must hold.
 */
package com.ibm.rdm.repotools.upgrade.addtables;

import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.concurrent.ILoadingCacheRegistrar;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.config.namespace.NamespaceUtil;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.LegacyToCurrentMigrationCorrelator;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.NewProjectTemplateUtil;
import com.ibm.rdm.fronting.server.services.requirements.ArtifactFormatFinder;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsService;
import com.ibm.rdm.fronting.server.services.types.ITypeInformationProvider;
import com.ibm.rdm.fronting.server.services.uid.AlternateIDService;
import com.ibm.rdm.fronting.server.services.uid.ICorrelator;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.repotools.RepotoolsHelper;
import com.ibm.rdm.repotools.internal.migration.m06.ArchivedStateAugmentor;
import com.ibm.rdm.repotools.internal.migration.m06.ChangeSetChecker;
import com.ibm.rdm.repotools.internal.migration.m06.ChangeSetCreationTimeAdjuster;
import com.ibm.rdm.repotools.internal.migration.m06.ChangeSetsForArchivedResources;
import com.ibm.rdm.repotools.internal.migration.m06.ConfigurationChecker;
import com.ibm.rdm.repotools.internal.migration.m06.DeletionsController;
import com.ibm.rdm.repotools.internal.migration.m06.IChangeSetChecker;
import com.ibm.rdm.repotools.internal.migration.m06.IChangeSetCreationTimeAdjuster;
import com.ibm.rdm.repotools.internal.migration.m06.IConceptInfoProcessor;
import com.ibm.rdm.repotools.internal.migration.m06.IConfigurationChecker;
import com.ibm.rdm.repotools.internal.migration.m06.IInitialConfigurationFinder;
import com.ibm.rdm.repotools.internal.migration.m06.IdentityConceptInfoProcessor;
import com.ibm.rdm.repotools.internal.migration.m06.InitialConfigurationAndComponentTimestampFix;
import com.ibm.rdm.repotools.internal.migration.m06.InitialConfigurationFinder;
import com.ibm.rdm.repotools.internal.migration.m06.Migration06DAO;
import com.ibm.rdm.repotools.internal.migration.m06.Migration06DAO_QueryAll;
import com.ibm.rdm.repotools.internal.migration.m06.Migration06DAO_QueryAllDuplicateSlugs;
import com.ibm.rdm.repotools.internal.migration.m06.Migration06Views;
import com.ibm.rdm.repotools.internal.migration.m06.MigrationCorrelator;
import com.ibm.rdm.repotools.internal.migration.m06.MigrationFramework06Controller;
import com.ibm.rdm.repotools.internal.migration.m06.MigrationIndexDAO;
import com.ibm.rdm.repotools.internal.migration.m06.MigrationJavaDump;
import com.ibm.rdm.repotools.internal.migration.m06.MigrationMBeanTask;
import com.ibm.rdm.repotools.internal.migration.m06.MigrationUriConverter;
import com.ibm.rdm.repotools.internal.migration.m06.NonUniqueSlugAnalyzer;
import com.ibm.rdm.repotools.internal.migration.m06.PostDeletionProcessor;
import com.ibm.rdm.repotools.internal.migration.m06.TypeFinderForMigration;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.IgnoreStorageAreaMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.annotations.AnnotationMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.annotations.Migration06DAO_QueryAnnotations;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.ArtifactMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.IStarStarChangeSetUtils;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.MigrationUtilitiesDAO;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.ResourceTypeRecorder;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.artifacts.StarStarChangeSetUtils;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.comments.CommentNumberRecorder;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.comments.CommentsMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.folders.BookmarkMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.folders.FolderMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.links.LinkConstraintMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.links.LinkMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.links.LinkPreferenceMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.linkvalidity.ILinkValidityHashcodeRecorder;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.linkvalidity.LinkValidityHashcodeRecorder;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.linkvalidity.LinkValidityMigrationDAO;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.locks.LockMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.locks.LocksPostProcessor;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.moduleAssetsParent.ModuleAssetsParentMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.reqif.ReqIFMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.reqif.ReqIfMappingsMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.tags.TagMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.types.MigrationTypeInfoProvider;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.types.TypeMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.views.ViewMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationDAO;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationHandler;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06PerfMetrics;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueSeverity;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.MigrationIssueFactory;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.MigrationIssueUtils;
import com.ibm.rdm.repotools.upgrade.addtables.correlators.WrappedToWrapperIdCorrelator;
import com.ibm.rdm.service.comments.provider.ICommentFactory;
import com.ibm.rdm.service.core.provider.IArtifactFactory;
import com.ibm.rdm.service.core.provider.IFolderFactory;
import com.ibm.rdm.service.core.provider.ILinkConstraintsFactory;
import com.ibm.rdm.service.core.provider.ILinkFactory;
import com.ibm.rdm.service.core.provider.IModuleAssetsParentFactory;
import com.ibm.rdm.service.core.provider.ITagFactory;
import com.ibm.rdm.service.core.provider.ITypeFactory;
import com.ibm.rdm.service.core.provider.IViewFactory;
import com.ibm.rdm.service.core.query.util.QueryCache;
import com.ibm.rdm.service.migration.ICommentNumberService;
import com.ibm.rdm.service.migration.IMigrationConfiguration;
import com.ibm.rdm.service.migration.IResourceTypeService;
import com.ibm.rdm.service.migration.IUpgradeMappingQueryService;
import com.ibm.rdm.service.provider.locks.ILockFactory;
import com.ibm.rdm.service.reqif.provider.IReqIFFactory;
import com.ibm.rdm.service.types.internal.dngtypes.query.BaseDBTypeQueryModel;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.PLEEnablementState;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.provision.IAppConfDirectoryService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.vvc.IInternalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementImportService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.FrameworkUtil;

/**
 * getService, activate, getCurrentModelVersion, getNamespaceURI and getVersionOfExportedData come
 * from the superclass. Construction registers a configuration-directory service, and activation
 * must run before upgrade() because upgrade() uses the service fields.
 */
public class AddTables06MigrationHandler extends AbstractCoreMigrationHandler {

	/**
	 * Read with Boolean.getBoolean, so it counts only when the system property is the text "true"
	 * in any letter case. When set, a repository that already has exported data is migrated again
	 * instead of being skipped.
	 */
	private static String RERUN_MIGRATION = "com.ibm.rdm.migration06.rerun";

	//re-run finalisation only
	private static String RERUN_FINALIZATION = "com.ibm.rdm.migration06.rerunFinalization";

	/**
	 * Key under which QueryCache keeps the DBType count query. The class name and "getTypeCount"
	 * are joined with no separator, so the key is the class name directly followed by that word.
	 */
	private static final String GET_TYPE_COUNT = AddTables06MigrationHandler.class.getName() + "getTypeCount";

	private static JazzLog log = JazzLog.getLog(AddTables06MigrationHandler.class);

	private IServiceInfoRegistry registry;
	private IResourceTypeService resourceTypeService;
	private IArtifactFactory artifactFactory;
	private ITypeFactory typeFactory;
	private ILocalConfigurationManagementService localConfService;
	private IServerQueryService queryService;
	private ICommentNumberService commentNumberService;
	/**
	 * Built in activate() and passed to both the standardizing and migrating correlators and to
	 * the ReqIF mapping correlator. It returns true for URIs that RRCConstants recognises as
	 * wrapped-resource fronting URLs.
	 */
	private Predicate<String> wrappedResourceTest;
	private IConfigurationManagementImportService configImport;
	private IRepositoryItemService itemService;
	private IUpgradeMappingQueryService mappingQueryService;
	private IModelItemHandleToUriConverter handleToUri;
	/**
	 * Stays null until initializeLinkValidityMigrationPhase1 runs with link validity enabled and
	 * an existing CSV target file. When link validity is enabled and that file is missing, phase 1
	 * throws instead. The later link-validity methods therefore reach this field only after it has
	 * been set.
	 */
	private ILinkValidityHashcodeRecorder linkValidityHashcodeRecorder;
	private IInternalRepositoryItemService internalItemService;
	private IMigrationConfiguration migrationConfig;


	/**
	 * Calling initialize() here registers the configuration-directory service with OSGi as soon as
	 * the object is built, before activate() or upgrade() can run.
	 */
	public AddTables06MigrationHandler() {
		initialize();
	}

	@Override
	protected void activate() {
		super.activate();

		// Every service is resolved once here and reused for the whole run, so upgrade() and its
		// helpers depend on activate() having completed first.
		registry = getService(IServiceInfoRegistry.class);
		resourceTypeService = getService(IResourceTypeService.class);
		artifactFactory = getService(IArtifactFactory.class);
		typeFactory = getService(ITypeFactory.class);
		localConfService = getService(ILocalConfigurationManagementService.class);
		queryService = getService(IServerQueryService.class);
		configImport = getService(IConfigurationManagementImportService.class);
		commentNumberService = getService(ICommentNumberService.class);
		// Unlike the other fields, these two are looked up through the Activator singleton rather
		// than through getService.
		itemService = Activator.getInstance().getService(IRepositoryItemService.class);
		mappingQueryService = getService(IUpgradeMappingQueryService.class);
		handleToUri=Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
		internalItemService = getService(IInternalRepositoryItemService.class);
		migrationConfig = getService(IMigrationConfiguration.class);

		// An anonymous Guava Predicate is used because the correlator factories take a
		// Predicate<String>, not a Java lambda type.
		wrappedResourceTest = new Predicate<String>(){
			@Override
			public boolean apply(String uri) {
				return RRCConstants.Service.WrappedResources.isFrontingUrl(uri);
			}};
	}

	/**
	 * Registers an anonymous IAppConfDirectoryService in this bundle's context with no service
	 * properties, so other OSGi components can resolve the server configuration directory.
	 */
	private void initialize() {
		IAppConfDirectoryService appConfig = new IAppConfDirectoryService() {
			@Override
			public URL getConfDirectory() {
				// The directory is the parent of the file named by this system property, turned
				// into a URL. For example, a property naming a properties file inside a server
				// folder yields that folder's URL.
				String serverConfigUrl = System.getProperty("com.ibm.team.server.configURL");
				File configFile = RepotoolsHelper.getFileFromPath(serverConfigUrl);
				try {
					// If the URL cannot be formed, the error is logged and null is returned, so
					// callers of getConfDirectory must accept a null result.
					return configFile.getParentFile().toURI().toURL();
				} catch (MalformedURLException e) {
					RepotoolsHelper.getLogger().error(e);
					return null;
				}
			}
		};
		FrameworkUtil.getBundle(getClass()).getBundleContext().registerService(IAppConfDirectoryService.class.getName(), appConfig, null);
	}

	void upgrade() throws TeamRepositoryException {
		// Logging is configured and the repotools-running flag is set before anything else, so
		// every later step logs and behaves in tool mode.
		Log4jConfiguratorForUpgrade.loadLog4jProperties();
		System.setProperty("com.ibm.rdm.isRepotoolsRunning", "true");
		// Storage areas are reconfigured with false at the start and again in phase 6, so they end
		// in the same state on a full run.
		NamespaceUtil.reconfigureJfsStorageAreas(false);

		// Finalisation-only implies a rerun. Without that, a repository that already has exported
		// data would return early before finalisation could run.
		final boolean rerunFinalizationOnly = Boolean.getBoolean(RERUN_FINALIZATION);
		final boolean rerunJfsMigration = rerunFinalizationOnly || Boolean.getBoolean(RERUN_MIGRATION);

		// Three cases follow. No export and model version "2" means a fresh or already-upgraded
		// 0.6 repository, and the run continues. An existing export returns early unless a rerun
		// is requested. No export with any other version falls through and migrates with no log
		// line.
		String current = getCurrentModelVersion(getNamespaceURI());
		String exported = getVersionOfExportedData();
		if (exported == null && "2".equals(current)) {
			// No exports done, 06 schema: this repo should have been an RDM 06 repo from now on
			log.debug("Repository being created on or upgraded to 0.6 SDK.");
		} else if (exported != null) {
			log.info("Repository already upgraded from JFS to 0.6 SDK.");
			if (!rerunJfsMigration) {
				return;
			}
			log.warn("Rerunning JFS migration (notice that this is for use only as directed by IBM support).");
		}

		// start is taken before the try block so the finally block can always compute the elapsed
		// time, even after an early return or an exception.
		final long start = System.currentTimeMillis();
		// UNKNOWN is the report level until the migration configuration is read, so failures or
		// returns before that point are summarised at this level.
		String summaryReportLevel = IssueSeverity.UNKNOWN.getDisplayName();
		// metrics stays null on the born-as-0.6 early return and on failures before it is built,
		// and that null is what the finally block passes to reportIssueSummary.
		Migration06PerfMetrics metrics = null;

		log.info("Begin JFS to 0.6 migration at " + start);
		try {
			// Both background tasks start before the born-as-0.6 check, so they are scheduled even
			// when the method returns right after it.
			startJmxBeanUpdater();
			startJvmDumpTask();

			// Born on 0.6 if DBType content exists but no upgrade mappings do.
			if (getBornAs06()) {
				// Returning from inside the try block still runs the finally block, so a duration
				// summary is logged with null metrics and the UNKNOWN level.
				return;
			}

			//determine whether summary report is turned on - and compute the level of issue that is to be reported, at the end of the migration
			MigrationIssueFactory.skipMigrationIssueReporting(!migrationConfig.getSummaryReportEnabled());
			// The level is kept as a display string and turned back into an IssueSeverity only in
			// the finally block.
			summaryReportLevel = migrationConfig.getSummaryReportLevel();

			metrics = new Migration06PerfMetrics(migrationConfig);

			// This is where the migration actually starts.

			Migration06DAO_QueryAll all = new Migration06DAO_QueryAll(metrics);

			// The finalisation-only rerun skips views, preprocessing and phases 1, 2, 4, 5 and 6,
			// and runs only the mapped-state finalisation against the QueryAll DAO.
			if (rerunFinalizationOnly) {
				log.info("Migration-begin phase 3 (finalisation ONLY)");
				finalizeMappedStates(all, metrics);
				log.info("Migration-end phase 3 (finalisation ONLY)");
				return;
			}

			// These views are created before any analysis query and dropped near the end through
			// cleanupViews. A failed drop only logs a warning.
			Migration06Views migration06Views = new Migration06Views(all);

			// <create analysis views>

			log.info("Migration-begin Creating migration views.");
			migration06Views.createViews(true);
			log.info("Migration-end Creating migration views.");

			Set<String> duplicateSlugTtis = null;

			log.info("Migration-begin finding concepts with non-unique slug.");
			final Migration06DAO_QueryAllDuplicateSlugs migrateDuplicateSlugTtisDAO = new Migration06DAO_QueryAllDuplicateSlugs(metrics);
			migrateDuplicateSlugTtisDAO.queryAndQueueConcepts(null, 1000);
			// The returned set of identifiers with non-unique slugs feeds the analyzer below. Its
			// size is logged so operators can see how many concepts are affected.
			duplicateSlugTtis = migrateDuplicateSlugTtisDAO.getResults();
			log.info("Identified " + duplicateSlugTtis.size() + " concepts that do not have unique slugs.");

			// This predicate is passed to migrateJfsResources as alwaysSubstitute and from there
			// into the standardizing correlator.
			final Predicate<String> overrideSubstitute = NonUniqueSlugAnalyzer.create(duplicateSlugTtis).getShouldOverrideSubstitution();
			log.info("Migration-end finding concepts with non-unique slug.");

			IProjectAreaService projectAreaService = (IProjectAreaService) ServiceManager.getService(this, IProjectAreaService.class);

			IInitialConfigurationFinder initialConfigFinder = new InitialConfigurationFinder(queryService, itemService);
			// One ChangeSetsForArchivedResources instance is shared by the ArchivedStateAugmentor
			// and the ChangeSetCreationTimeAdjuster, so both see the same archived change-set
			// data.
			final ChangeSetsForArchivedResources changeSetsForArchived = ChangeSetsForArchivedResources.create(initialConfigFinder, localConfService,
					projectAreaService, queryService);

			log.info("Migration-begin reset timestamps of initial configurations and components");
			InitialConfigurationAndComponentTimestampFix confTimestampFix = new InitialConfigurationAndComponentTimestampFix(itemService, internalItemService,
					initialConfigFinder);
			// Timestamps of initial configurations and components are reset before the
			// configuration-management subsystem is initialised and before any resource is
			// migrated.
			confTimestampFix.resetTimestamps();
			log.info("Migration-end reset timestamps of initial configurations and components");

			// </create analysis views>

			log.info("Migration-begin initialize CM subsystem.");
			// The import service is initialised before storage preprocessing and resource
			// migration, which create configuration-managed content.
			configImport.initialize();
			log.info("Migration-end initialize CM subsystem.");

			log.info("Migration-begin preprocessing (migrate JFS storage)");
			// Creates the OriginalComponent namespace and then initialises its cache, in that
			// order.
			migrateJfsStorage();
			log.info("Migration-end preprocessing (migrate JFS storage)");

			log.info("Migration-begin link validity migration initialization: phase 1");
			// Must run before the phase 2 initialisation and both link-validity start methods,
			// because it is the only place linkValidityHashcodeRecorder is assigned.
			initializeLinkValidityMigrationPhase1(metrics);
			log.info("Migration-end link validity migration initialization: phase 1");

			IConceptInfoProcessor archivedStateAugmentor = new ArchivedStateAugmentor(initialConfigFinder, changeSetsForArchived);
			ITypeInformationProvider typeInfo = new MigrationTypeInfoProvider(metrics);

			// The finder maps an attribute definition URI to its sameAs URI through typeInfo. It
			// receives null when the definition is unknown or has no sameAs value.
			ArtifactFormatFinder formatFinder = new ArtifactFormatFinder( attrDefUri -> AddTables06MigrationHandler.getAttrDefSameAsUri(typeInfo, attrDefUri) );

			// Update creation times for change sets based on mappings, store in 0.6
			IChangeSetCreationTimeAdjuster changesetCreationAdjuster = new ChangeSetCreationTimeAdjuster(all, changeSetsForArchived);

			//record resource type information
			log.info("Migration-begin preprocessing (recording type information)");
			// Type recording uses the identity concept processor. Comment-number recording below
			// uses the archived-state augmentor instead.
			ResourceTypeRecorder recorder = new ResourceTypeRecorder(resourceTypeService, new IdentityConceptInfoProcessor(), formatFinder);
			recorder.recordResourceTypes(migrationConfig, metrics);
			log.info("Migration-end preprocessing (recording type information)");

			log.info("Migration-begin link validity migration initialization: phase 2");
			// Runs after type recording and before link-validity phase 1 starts.
			initializeLinkValidityMigrationPhase2();
			log.info("Migration-end link validity migration initialization: phase 2");

			log.info("Migration-begin link validity migration: phase 1");
			startLinkValidityMigrationPhase1(typeInfo);
			log.info("Migration-end link validity migration: phase 1");

			//comment number recording
			log.info("Migration-begin preprocessing (recording comment numbers)");
			// The archived-state augmentor is shared with the resource migration, so comment
			// numbers and migrated resources see the same archived state.
			CommentNumberRecorder numberRecorder = new CommentNumberRecorder(commentNumberService, archivedStateAugmentor);
			numberRecorder.recordCommentNumbers(migrationConfig, metrics);
			log.info("Migration-end preprocessing (recording comment numbers)");

			log.info("Migration-begin of JFS resources to 0.6");
			// The shared helpers built above are passed in so that phases 1 to 6 reuse them rather
			// than building new ones.
			migrateJfsResources(metrics, all, archivedStateAugmentor, initialConfigFinder, typeInfo, formatFinder, changesetCreationAdjuster,
					overrideSubstitute);
			log.info("Migration-end of JFS resources to 0.6");

			log.info("Migration-begin adjust changeset creation dates forward to earliest mapping time.");
			// The adjuster is fed during migrateJfsResources, so the forward adjustment must come
			// after that call to see every change set it touched.
			changesetCreationAdjuster.adjustForwardChangeSetCreationTimes();
			log.info("Migration-end adjust changeset creation dates forward.");


			log.info("Migration-begin Cleaning up TRS1 storage.");
			// Missing TRS 1.0 storage is treated as already clean, so this step does not fail on
			// repositories that never had it.
			ensureTrsResourcesNotPresent();
			log.info("Migration-end Cleaning up TRS1 storage.");

			log.info("Migration-begin Dropping migration views.");
			// cleanupViews returns false when a view cannot be dropped. The migration continues
			// and only logs a warning about database space.
			if (!migration06Views.cleanupViews()) {
				log.warn("Some of the views can not be dropped. This may take extra space on the database server.");
			}
			log.info("Migration-end Dropping migration views.");

			log.info("Migration-begin template refresh.");
			// Project templates are uploaded again after the data migration and view cleanup.
			NewProjectTemplateUtil.uploadProjectTemplates();
			log.info("Migration-end template refresh.");

			// A non-null summary from metrics turns a completed run into a failure. The exception
			// thrown here is caught just below and wrapped again.
			String summary = metrics.getProblemsDetected();

			if (summary != null) {
				String errorMessage = "Migration failed: " + summary;
				throw new TeamRepositoryException(errorMessage);
			}

		} catch (Exception e) {
			// Every failure, including the RuntimeExceptions from the born-as-0.6 query and the
			// link-validity checks, is logged once and rethrown as a TeamRepositoryException.
			log.error("Migration failed. The full details are included in the \"repotools_rm_upgrade.log\" file", e);
			throw new TeamRepositoryException(e);
		} finally {
			// Runs on success, failure and early return, reporting issues at the configured
			// severity together with the total duration.
			long end = System.currentTimeMillis();
			Duration d = Duration.ofMillis(end - start);
			MigrationIssueUtils.reportIssueSummary(d, metrics, IssueSeverity.getSeverity(summaryReportLevel));
			log.info("End JFS to 0.6 migration at " + end + ".  Migration took " + d.toString());
		}
	}

	/**
	 * Returns the attribute definition's sameAs URI, or null when typeInfo has no such definition
	 * or the definition has no sameAs value.
	 */
	private static String getAttrDefSameAsUri(ITypeInformationProvider typeInfo, String attrDefUri) {

		AttributeDefinition attrDef = typeInfo.getAttributeDefinition(attrDefUri);
		if (attrDef != null) {
			String sameAsUri = attrDef.getSameAs();
			if (sameAsUri != null) {
				return sameAsUri;
			}
		}
		return null;
	}


	/**
	 * Reports that the repository was created on 0.6 when the DBType table has at least one row
	 * and no upgrade mappings exist. For example, 5 rows with no mappings gives true and skips
	 * migration. 0 rows gives false, and so do 5 rows with mappings.
	 */
	private boolean getBornAs06() {
		try {
			// QueryCache builds the count query through the Callable only when the key is not yet
			// cached, then reuses it.
			IDataQuery query = QueryCache.INSTANCE.getDataQuery(GET_TYPE_COUNT, new Callable<IDataQuery>() {
				@Override
				public IDataQuery call() {
					BaseDBTypeQueryModel.DBTypeQueryModel model = BaseDBTypeQueryModel.DBTypeQueryModel.ROOT;
					IDataQuery query = IDataQuery.FACTORY.newInstance(model);
					query.select(query.count());
					return query;
				}
			});

			// try-with-resources closes the query result. Only the first row's column 0, the
			// count, is read.
			try (IDataQueryResult queryResult = queryService.queryData(query, new Object[0])) {
				IDataRow row = queryResult.nextDataRow();
				boolean has06Types = row.getInt(0) > 0;
				// This looks up the mapping service again through getService rather than reusing
				// the mappingQueryService field.
				IUpgradeMappingQueryService mappingService = (IUpgradeMappingQueryService) getService(IUpgradeMappingQueryService.class);
				boolean hasUpgradeMappings = mappingService.getHasUpgradeMappings();
				log.debug("DBType row count " + row.getInt(0));
				return has06Types && !hasUpgradeMappings;
			}
		} catch (ExecutionException | TeamRepositoryException e) {
			log.error("Unable to run query", e);
			throw new RuntimeException(e);
		}
	}

	private void migrateJfsStorage() {
		NamespaceUtil.createNamespace(RRCConstants.Service.OriginalComponent, false);
		OriginalComponentCache.initialize();
	}

	/**
	 * Runs the main migration phases in a fixed order: phase 1 core data, then deletions,
	 * finalisation, annotations, ReqIF mappings, storage reconfiguration, and finally
	 * link-validity phase 2. Shared checkers, change-set utilities and correlators are built once
	 * and passed to each controller that needs them.
	 */
	private void migrateJfsResources(Migration06PerfMetrics metrics, Migration06DAO dao, IConceptInfoProcessor archivedStateAugmentor,
			IInitialConfigurationFinder initialConfigFinder, ITypeInformationProvider typeInfo, ArtifactFormatFinder formatFinder,
			IChangeSetCreationTimeAdjuster changesetCreationAdjuster, Predicate<String> alwaysSubstitute)
			throws Exception

	{

		// The counts of absent change sets and absent configurations are recorded in metrics
		// before any handler runs.
		IChangeSetChecker csChecker = new ChangeSetChecker();
		metrics.recordAbsentChangeSets(csChecker.getNumberOfAbsentChangesets());

		IConfigurationChecker confChecker = new ConfigurationChecker();
		metrics.recordAbsentConfigurations(confChecker.getNumberOfAbsentConfigurations());

		// The same change-set utilities, checkers and adjuster are passed to the primary,
		// deletions and annotations controllers.
		IStarStarChangeSetUtils starStarChangeSetUtils = new StarStarChangeSetUtils(metrics);

		// The type finder is closed automatically when this block ends, so every step that uses
		// it, link-validity phase 2 included, must stay inside.
		try (TypeFinderForMigration typeFinder = new TypeFinderForMigration(
				new ILoadingCacheRegistrar(){
					@Override
					public <K, V> AutoCloseable registerLoadingCache(Cache<K, V> cache, String name)
					{
						return RRSConcurrency.registerLoadingCache(cache, name);
					}}, resourceTypeService))
		{
			//phase 1 - upgrade core artifacts

			MigrationFramework06Controller migrationController = new MigrationFramework06Controller("primary", dao, migrationConfig, metrics,
					starStarChangeSetUtils, csChecker, confChecker, archivedStateAugmentor, typeFinder, changesetCreationAdjuster);

			// The utilities DAO is shared by both correlators and several handlers. metrics reads
			// its URI allocation count through this supplier until the supplier is cleared with
			// null before phase 1.
			final MigrationUtilitiesDAO migrationUtilitiesDAO = MigrationUtilitiesDAO.create(mappingQueryService);
			final MigrationIndexDAO indexDao = MigrationIndexDAO.create();
			metrics.setAllocatedUriCount(() -> migrationUtilitiesDAO.getUriAllocationCount());

			// Maps wrapped resource IDs to their wrapper IDs. It is used here and again in the
			// ReqIF mapping phase.
			final ICorrelator<String, String> wrapperResourceCorrelator =
					new WrappedToWrapperIdCorrelator(resourceTypeService);

			// The standardizing correlator must exist before uriToHandle is built, and uriToHandle
			// before the migrating correlator, since each one is an input to the next.
			final ICorrelator<String, String> standardizingCorrelator = MigrationCorrelator.createStandardizingCorrelator(
					Config.getInstance().getRDMFrontSideURL(),
					migrationUtilitiesDAO,
					alwaysSubstitute,
					wrappedResourceTest,
					wrapperResourceCorrelator);

			IUriToModelItemHandleConverter uriToHandle = MigrationUriConverter.create(registry, typeFinder, standardizingCorrelator, artifactFactory,
					typeFactory, getService(IFolderFactory.class), getService(IViewFactory.class), getService(ITagFactory.class),
					getService(ILinkFactory.class), getService(ILockFactory.class), getService(ILinkConstraintsFactory.class),
					getService(IModuleAssetsParentFactory.class), getService(ICommentFactory.class), getService(IReqIFFactory.class));

			final ICorrelator<String, String> migratingCorrelator = MigrationCorrelator.createTypedUriCorrelator(
					uriToHandle,
					handleToUri,
					Config.getInstance().getRDMFrontSideURL(),
					migrationUtilitiesDAO,
					wrappedResourceTest,
					wrapperResourceCorrelator);

			log.info("Migration-begin dropping indexes");
			// Indexes are dropped before the handlers run and recreated after phase 1, before
			// deletions run.
			indexDao.dropIndexes();
			log.info("Migration-end dropped indexes");

			// Handlers are only registered here. They run when runMigration is called for phase 1.
			migrationController.registerMigrationHandler(new TypeMigrationHandler(uriToHandle, migrationUtilitiesDAO, typeInfo));
			migrationController.registerMigrationHandler(new FolderMigrationHandler(uriToHandle, migrationUtilitiesDAO));
			migrationController.registerMigrationHandler(new TagMigrationHandler());
			migrationController.registerMigrationHandler(new BookmarkMigrationHandler(uriToHandle, migratingCorrelator));
			migrationController.registerMigrationHandler(new ArtifactMigrationHandler(migratingCorrelator, uriToHandle, typeFinder, typeInfo, dao, migrationUtilitiesDAO, metrics,
					archivedStateAugmentor, formatFinder));
			//artifact handler handles all wrapped resources
			migrationController.registerMigrationHandler(new IgnoreStorageAreaMigrationHandler(RRCConstants.Service.WrappedResources.getStorageName()));

			// Lock migration needs the unique lock index on CONFIGURATION and RESOURCE_ITEM_ID
			// removed first. If that removal fails, LockMigrationHandler is not registered and the
			// migration continues without it.
			if (!migrationConfig.getSkipLocksMigration()) {
				try {
					indexDao.dropSpecifiedIndexByColumnNames("DBLock", "com.ibm.rdm.dnglocks", new String[]{"CONFIGURATION", "RESOURCE_ITEM_ID"});
					log.info("Removed the lock constraint for the CONFIGURATION and RESOURCE_ITEM_ID columns.");

					migrationController.registerMigrationHandler(new LockMigrationHandler(uriToHandle, initialConfigFinder));
				} catch (TeamRepositoryException e) {
					log.error("Unable to remove the lock constraint for the CONFIGURATION and RESOURCE_ITEM_ID columns.  Lock migration will be skipped.", e);
				}
			}

			// Link, view, ReqIF, link preference, link constraint and module-assets handlers share
			// uriToHandle or the utilities DAO built above.
			migrationController.registerMigrationHandler(new LinkMigrationHandler(uriToHandle, typeInfo, typeFactory, dao));
			migrationController.registerMigrationHandler(new ViewMigrationHandler(migrationUtilitiesDAO, uriToHandle, typeInfo, metrics));
			migrationController.registerMigrationHandler(new ReqIFMigrationHandler(uriToHandle, metrics));
			migrationController.registerMigrationHandler(new IgnoreStorageAreaMigrationHandler(RRCConstants.Service.Neighbors.getStorageName()));
			migrationController.registerMigrationHandler(new LinkPreferenceMigrationHandler(uriToHandle, typeInfo));
			migrationController.registerMigrationHandler(new LinkConstraintMigrationHandler(uriToHandle, typeInfo));
			migrationController.registerMigrationHandler(new ModuleAssetsParentMigrationHandler(migrationUtilitiesDAO));

			// The comments handler uses the migrating correlator and the comment-number service
			// that was filled during preprocessing.
			migrationController.registerMigrationHandler(new CommentsMigrationHandler(uriToHandle, migratingCorrelator, commentNumberService));

			// Stop reporting the allocated URI count.
			metrics.setAllocatedUriCount(null);

			// Database statistics are refreshed before phase 1 and again after the indexes are
			// recreated.
			dao.updateDatabaseStatistics();

			//set the PLE enablement state of projects that are not CM enabled
			log.info("Migration-begin of opt out projects");
			// Runs before phase 1, so projects that are not configuration-managed already have
			// their PLE state set when core data is migrated.
			migrateOptOutProjects();
			log.info("Migration-end of opt out projects");

			log.info("Migration-begin phase 1 (core data)");
			// Executes every handler registered above against the QueryAll DAO.
			migrationController.runMigration();
			log.info("Migration-end phase 1 (core data)");

			// Runs only when lock migration was not skipped. A failure while restoring the lock
			// index is logged but not rethrown.
			if (!migrationConfig.getSkipLocksMigration()) {
				try {
					//duplicate locks must go before the unique lock constraint is restored
					new LocksPostProcessor(dao).removeDuplicateLocks();
					indexDao.createIndexesForTable("DBLock", "com.ibm.rdm.dnglocks");
					log.info("Adding the lock constraint DBLCK_CFG_RSC_UDX");
				} catch (TeamRepositoryException e) {
					log.error("Unable to add the lock constraint DBLCK_CFG_RSC_UDX.  Lock migration is incomplete.");
				}
			}

			log.info("Migration-begin creating indexes");
			// Recreates the indexes dropped before phase 1.
			indexDao.recreateIndexes();
			log.info("Migration-end created indexes");
			dao.updateDatabaseStatistics();


			//phase 2 - deletions
			// <run deletions>
			log.info("Migration-begin phase 2 (deletions)");
			// Deletions reuse the shared change-set utilities, adjuster and checkers. Duplicate
			// versions are removed right after the deletions run.
			DeletionsController deletionsController = new DeletionsController(dao, migrationConfig, metrics, starStarChangeSetUtils, changesetCreationAdjuster, csChecker,
					confChecker);
			deletionsController.runMigration();
			PostDeletionProcessor postDeletionsProcessor = new PostDeletionProcessor(dao);
			postDeletionsProcessor.removeDuplicateVersions();
			log.info("Migration-end phase 2 (deletions)");
			// </run deletions>

			//phase 3 - finalise mappings
			// <finalise mappings>
			log.info("Migration-begin phase 3 (finalisation)");
			// Any failure here is captured in metrics and logged rather than thrown, so the later
			// phases still run.
			finalizeMappedStates(dao, metrics);
			log.info("Migration-end phase 3 (finalisation)");
			// </finalise mappings>

			//phase 4 - structure annotations

			log.info("Migration-begin phase 4 (structure annotations)");
			// Phase 4 uses its own annotations DAO and passes null as the type finder, and only
			// the annotation handler is registered with it.
			MigrationFramework06Controller annotationsMigrationController = new MigrationFramework06Controller("annotations", new Migration06DAO_QueryAnnotations(metrics),
					migrationConfig, metrics, starStarChangeSetUtils, csChecker, confChecker, archivedStateAugmentor, null, changesetCreationAdjuster);

			annotationsMigrationController.registerMigrationHandler(new AnnotationMigrationHandler());

			annotationsMigrationController.runMigration();
			log.info("Migration-end phase 4 (structure annotations)");

			//phase 5 - ReqIF mapping migration

			log.info("Migration-begin phase 5 (ReqIF Alternate ID to URI mapping migration)");

			// Uses the wrapped-to-wrapper correlator and wrapped-resource predicate built for
			// phase 1.
			migrateReqIfMappings(wrapperResourceCorrelator, wrappedResourceTest, typeInfo);

			log.info("Migration-end phase 5 (ReqIF Alternate ID to URI mapping migration)");

			//phase 6
			log.info("Migration-begin phase 6 (disable RDF and fulltext indexing for upgraded storage areas)");
			// Same call as at the start of upgrade(), repeated after migration so the upgraded
			// storage areas end with this configuration.
			NamespaceUtil.reconfigureJfsStorageAreas(false);
			log.info("Migration-end phase 6 (disable RDF and fulltext indexing for upgraded storage areas)");

			metrics.printProblemDetails();

			metrics.printFinalMetrics("Complete metrics - JFS resource migration completed");

			log.info("Migration-start link validity migration: phase 2");
			// Needs uriToHandle and therefore the still-open type finder, which is why it runs
			// before this block closes.
			startLinkValidityMigrationPhase2(uriToHandle);
			log.info("Migration-end link validity migration: phase 2");

		}
	}

	/**
	 * Visits every project area, archived ones included. Each one without configuration management
	 * is set to the single-stream-per-component PLE opt-in state.
	 */
	private void migrateOptOutProjects() throws Exception {
		IProjectAreaService projectAreaService = (IProjectAreaService) ServiceManager.getService(this, IProjectAreaService.class);

		final List<IJAFProjectArea> projectAreas = projectAreaService.getProjectAreasIncludeArchived();
		IInternalConfigurationManagementService internalCmService = (IInternalConfigurationManagementService) getService(
				IInternalConfigurationManagementService.class);
		for (IJAFProjectArea projectArea : projectAreas) {
			if (!projectArea.isCmEnabled()) {
				IProjectArea jafProjectArea = projectArea.getAdapter(IProjectArea.class);
				internalCmService.setPLEEnablementStateForProjectArea(jafProjectArea, PLEEnablementState.OPT_IN_SINGLE_STREAM_PER_COMPONENT_LITERAL);
			}
		}
	}


	private void migrateReqIfMappings(
			ICorrelator<String, String> wrappedToWrapper,
			Predicate<String> wrappedResourceTest,
			ITypeInformationProvider typeInfo) throws Exception{

		// The legacy-to-current correlator covers only mappings accepted by the ReqIF mapping
		// predicate.
		ICorrelator<String, String> legacyToCurrentUriCorrelator = LegacyToCurrentMigrationCorrelator.create(mappingQueryService, ReqIfMappingsMigrationHandler.getReqIfMappingPredicate()); //legacy RID to current RID
		// The legacy correlator is passed in two argument positions. The wrapped-resource test and
		// the wrapped-to-wrapper correlator are passed as the remaining arguments.
		ICorrelator<String,String> wrappedAwareCorrelator = AlternateIDService.getCorrelator(wrappedResourceTest, legacyToCurrentUriCorrelator, legacyToCurrentUriCorrelator, wrappedToWrapper);

		ReqIfMappingsMigrationHandler mappingMigrationHandler =
				new ReqIfMappingsMigrationHandler(wrappedAwareCorrelator, typeInfo);
		// Runs after annotations (phase 4), so ReqIF mapping migration sees the finalised mapped
		// states.
		mappingMigrationHandler.migrate();
	}



	//phase 3
	private void finalizeMappedStates(IMigrationDAO dao, Migration06PerfMetrics metrics) {
		// Shared by the full run and the finalisation-only rerun. A TeamRepositoryException is
		// recorded as a metrics problem and logged, not rethrown.
		try {
			dao.finalizeMappedStates();
		} catch (TeamRepositoryException e) {
			String msg = "Unable to finalize mapped states";
			metrics.captureProblem(msg, e);
			log.error(msg, e);
		}
	}

	/**
	 * Does nothing when link validity is disabled. When it is enabled, it needs the CSV target
	 * file to exist. It then loads part 1 of the data and throws if loading reports failure.
	 */
	private boolean initializeLinkValidityMigrationPhase1(final Migration06PerfMetrics migrationMetrics) throws TeamRepositoryException {

		boolean linkValidityDataAvailable = false;

		if (migrationConfig.isLinkValidityMigrationEnabled()) {

			// A null or nonexistent target file, with link validity enabled, skips to the error
			// path below and ends in a RuntimeException.
			if (migrationConfig.getLinkValidityCSVToFile() != null && migrationConfig.getLinkValidityCSVToFile().exists()) {
				LinkValidityMigrationDAO linkValidityMigrationDAO = new LinkValidityMigrationDAO(resourceTypeService, migrationConfig.getLinkValidityLenientModeEnabled());
				linkValidityMigrationDAO.setMigrationMetrics(migrationMetrics);
				linkValidityHashcodeRecorder = new LinkValidityHashcodeRecorder(linkValidityMigrationDAO, migrationConfig.getLinkValidityCSVToFile(),
						migrationConfig.getLinkValidityCSVFromFile());
				linkValidityDataAvailable = linkValidityHashcodeRecorder.loadLinkValidityData_Part1();

				if (!linkValidityDataAvailable) {
					throw new TeamRepositoryException("Error fetching link validity data (phase 1). Migration ending");
				}
				return linkValidityDataAvailable;
			}

			// The message names the configuration property and shows its resolved absolute path,
			// or null when no file is configured.
			final String logMessage = String.format(
					"Link validity migration is enabled, but the property %s contributed by teamserver.properties is either not specified or does not refer to a valid file. The property is set to %s",
					"com.ibm.rdm.repotools.06.linkvalidity.migration.toFile",
					migrationConfig.getLinkValidityCSVToFile() == null ? null : migrationConfig.getLinkValidityCSVToFile().getAbsolutePath());
			log.error(logMessage);

			throw new RuntimeException("Link Validity is enabled, but there is no CSV file. Migration is terminating.");
		}
		return linkValidityDataAvailable;
	}

	/**
	 * Loads part 2 through the recorder created in phase 1. It is reached only when link validity
	 * is enabled, and in that case phase 1 has either assigned the recorder or thrown.
	 */
	private boolean initializeLinkValidityMigrationPhase2() throws TeamRepositoryException {
		boolean linkValidityDataAvailable = false;
		if (migrationConfig.isLinkValidityMigrationEnabled()) {
			linkValidityDataAvailable = linkValidityHashcodeRecorder.loadLinkValidityData_Part2();

			if (!linkValidityDataAvailable) {
				throw new TeamRepositoryException("Error fetching link validity data (phase 2). Migration ending");
			}
			return linkValidityDataAvailable;
		}
		return linkValidityDataAvailable;
	}
	/**
	 * Starts link-validity phase 1 with the type information. It throws TeamRepositoryException
	 * when the recorder reports failure.
	 */
	private boolean startLinkValidityMigrationPhase1(ITypeInformationProvider typeInfo) throws TeamRepositoryException {
		boolean linkValidityDataAvailable = false;
		if (migrationConfig.isLinkValidityMigrationEnabled()) {
			linkValidityDataAvailable = linkValidityHashcodeRecorder.startLinkValidityHashcodeMigrationPhase1(typeInfo);
			if (!linkValidityDataAvailable) {
				throw new TeamRepositoryException("Error during link validity migration (phase 1). Migration ending");
			}
		}

		return false;
	}

	/**
	 * Starts link-validity phase 2 with the URI-to-handle converter from migrateJfsResources. A
	 * failure reported by the recorder ends the migration with an exception.
	 */
	private boolean startLinkValidityMigrationPhase2(IUriToModelItemHandleConverter uriToHandle) throws TeamRepositoryException {
		boolean linkValidityDataAvailable = false;
		if (migrationConfig.isLinkValidityMigrationEnabled()) {
			linkValidityDataAvailable = linkValidityHashcodeRecorder.startLinkValidityHashcodeMigrationPhase2(uriToHandle);
			if (!linkValidityDataAvailable) {
				throw new TeamRepositoryException("Error during link validity migration (phase 2). Migration ending");
			}
		}

		return false;
	}

	/**
	 * Schedules MigrationMBeanTask to start right away and repeat every minute.
	 */
	private void startJmxBeanUpdater() {
		Task task = new MigrationMBeanTask();
		task.scheduledAtFixedRate(0, 1, TimeUnit.MINUTES);
		log.debug("Started JMX bean updater task.  Beans will be updated every minute");
	}

	/**
	 * The dump period comes from configuration in minutes. For example, 30 gives a dump every 30
	 * minutes starting right away, while 0 or a negative value schedules nothing.
	 */
	private void startJvmDumpTask() {
		int period = migrationConfig.getDumpCorePeriod();
		if (period > 0) {
			Task task = new MigrationJavaDump();
			task.scheduledAtFixedRate(0, period, TimeUnit.MINUTES);
			log.debug("Started JVM dump task.  A dump will be generated every " + period + " minute(s).");
		}
	}

	/**
	 * NotFoundException means there is no TRS 1.0 storage to erase, so it is logged at debug level
	 * and not treated as a failure.
	 */
	private void ensureTrsResourcesNotPresent() {
		try {
			TrsService.eraseTrs10Storages();
			log.debug("TRS 1.0 storage resources erased");
		} catch (NotFoundException e) {
			log.debug("No TRS 1.0 storage resources found");
		}
	}
}
