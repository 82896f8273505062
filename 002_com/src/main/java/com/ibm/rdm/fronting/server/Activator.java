/*
 * Starts and configures the server bundle as an OSGi activator built on RRSActivator. On start it
 * records itself as the static instance and stores the bundle context. In a development setup it
 * then points the team server configuration property at a working copy of the properties file.
 * After that it hands off to the superclass and starts the task manager. registerServices, which
 * calls registerIServices, and registerEvents create the caches, storage, query, link, navigation,
 * history and other services and listeners, and register each under a class name so other code can
 * look them up by that name. getProjectTypeSystem resolves a project's type system through the
 * provider registered here, reached via the static instance.
 */
package com.ibm.rdm.fronting.server;

import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.ibm.rdm.fronting.server.cache.ICacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheService;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheService;
import com.ibm.rdm.fronting.server.cache.member.projecttemplates.IProjectTemplateUserService;
import com.ibm.rdm.fronting.server.cache.member.projecttemplates.ProjectTemplateUserService;
import com.ibm.rdm.fronting.server.cache.multifetch.IMultiFetchCacheService;
import com.ibm.rdm.fronting.server.cache.multifetch.MultiFetchCacheService;
import com.ibm.rdm.fronting.server.cache.recentfeeds.IRecentFeedsCacheService;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsCacheService;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheService;
import com.ibm.rdm.fronting.server.cache.simple.SimpleDistributedCacheService;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventListener;
import com.ibm.rdm.fronting.server.core.changeevents.handlers.ArtifactTypeEventHandler;
import com.ibm.rdm.fronting.server.core.changeevents.handlers.RecentCommentsEventHandler;
import com.ibm.rdm.fronting.server.core.changeevents.handlers.RecentPublishingItemsEventHandler;
import com.ibm.rdm.fronting.server.core.changeevents.handlers.RecentRequirementsEventHandler;
import com.ibm.rdm.fronting.server.core.changeevents.handlers.TrackedResourceSetEventHandler;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.indexing.IndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.core.jpi.internal.JTSQueryService;
import com.ibm.rdm.fronting.server.core.jpi.internal.JTSStorageService;
import com.ibm.rdm.fronting.server.core.jpi.internal.RMLinkService;
import com.ibm.rdm.fronting.server.core.linkPreferences.ILinkPreferencesService;
import com.ibm.rdm.fronting.server.core.linkPreferences.internal.RMLinkPreferencesService;
import com.ibm.rdm.fronting.server.core.links.ILinkService;
import com.ibm.rdm.fronting.server.core.nav.IBookmarkService;
import com.ibm.rdm.fronting.server.core.nav.IContainedResourcesService;
import com.ibm.rdm.fronting.server.core.nav.folder.IFolderService;
import com.ibm.rdm.fronting.server.core.nav.internal.BookmarkService;
import com.ibm.rdm.fronting.server.core.nav.internal.ContainedResourcesService;
import com.ibm.rdm.fronting.server.core.nav.internal.FolderHelper;
import com.ibm.rdm.fronting.server.core.nav.internal.RMFolderService;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.repository.IRepositoryAccessManager;
import com.ibm.rdm.fronting.server.core.repository.RepositoryAccessManager;
import com.ibm.rdm.fronting.server.core.request.async.internal.AsyncTaskStatusJfsStorageService;
import com.ibm.rdm.fronting.server.core.request.async.internal.IASyncTaskStatusStorageService;
import com.ibm.rdm.fronting.server.core.request.async.internal.ITrackingCommandService;
import com.ibm.rdm.fronting.server.core.request.async.internal.TrackingCommandService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.tasks.TaskManager;
import com.ibm.rdm.fronting.server.counter.internal.jvm.CPUMonitor;
import com.ibm.rdm.fronting.server.counter.internal.jvm.MemoryMonitor;
import com.ibm.rdm.fronting.server.license.ILicenseCheckService;
import com.ibm.rdm.fronting.server.license.LicenseCheckService;
import com.ibm.rdm.fronting.server.redirect.IRedirectHandlerService;
import com.ibm.rdm.fronting.server.redirect.WebUiRedirectHandlerService;
import com.ibm.rdm.fronting.server.rrs.content.internal.ValidationServiceInternal;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.IModuleStructureAnnotationService;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.internal.ModuleStructureAnnotationService;
import com.ibm.rdm.fronting.server.rrs.modules.structure.IModuleStructureService;
import com.ibm.rdm.fronting.server.rrs.modules.structure.internal.ModuleStructureService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.CommentsHelper;
import com.ibm.rdm.fronting.server.services.comments.ICommentsHelper;
import com.ibm.rdm.fronting.server.services.diff.IDiffService;
import com.ibm.rdm.fronting.server.services.diff.internal.DiffService;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.history.ChangeLogFeedHandler;
import com.ibm.rdm.fronting.server.services.history.feed.HistoryFeedServices;
import com.ibm.rdm.fronting.server.services.history.feed.IHistoryFeedServices;
import com.ibm.rdm.fronting.server.services.history.neighbors.INeighborsService;
import com.ibm.rdm.fronting.server.services.history.neighbors.NeighborsService;
import com.ibm.rdm.fronting.server.services.links.IArchivedLinksService;
import com.ibm.rdm.fronting.server.services.mail.ISendMailService;
import com.ibm.rdm.fronting.server.services.mail.SendMailService;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.requirements.AttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.requirements.GlossaryWriteExternalTermsHelper;
import com.ibm.rdm.fronting.server.services.requirements.IArtifactContentSummarizer;
import com.ibm.rdm.fronting.server.services.requirements.IAttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.requirements.IGlossaryWriteExternalTermsHelper;
import com.ibm.rdm.fronting.server.services.requirements.internal.ArtifactContentSummarizer;
import com.ibm.rdm.fronting.server.services.tags.ITagHelper;
import com.ibm.rdm.fronting.server.services.tags.TagHelper;
import com.ibm.rdm.fronting.server.services.tags.internal.ArtifactTagger;
import com.ibm.rdm.fronting.server.services.trs.ITrackedResourceSetBaseService;
import com.ibm.rdm.fronting.server.services.trs.ITrackedResourceSetChangeLogService;
import com.ibm.rdm.fronting.server.services.trs.internal.TrackedResourceSetBaseService;
import com.ibm.rdm.fronting.server.services.trs.internal.TrackedResourceSetChangeLogService;
import com.ibm.rdm.fronting.server.services.types.IMatchingPropertyAppenderHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.MatchingPropertyAppenderHelper;
import com.ibm.rdm.fronting.server.services.types.internal.BaselineTypeSystemVersionCache;
import com.ibm.rdm.fronting.server.services.types.internal.IBaselineTypeSystemVersionCache;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.AlternateIDService;
import com.ibm.rdm.fronting.server.services.uid.IAlternateIDService;
import com.ibm.rdm.fronting.server.services.uid.IReserveURIService;
import com.ibm.rdm.fronting.server.services.uid.IUIDService;
import com.ibm.rdm.fronting.server.services.uid.ReserveURIService;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.services.url.bulk.IBulkUrlAllocator;
import com.ibm.rdm.fronting.server.services.url.bulk.internal.BulkUrlAllocator;
import com.ibm.rdm.fronting.server.services.userPreferences.IUserPreferencesService;
import com.ibm.rdm.fronting.server.services.userPreferences.internal.UserPreferencesService;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import com.ibm.rdm.fronting.server.services.users.JazzUsers;
import com.ibm.rdm.fronting.server.services.vvc.storage.IVVCStorageTransformService;
import com.ibm.rdm.fronting.server.services.vvc.storage.VVCStorageTransform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class Activator extends RRSActivator {

	private boolean debugmode;
	private ServiceTracker debugTracker;
	/**
	 * Set at the first step of start and returned by getInstance; it stays null until start runs,
	 * and getProjectTypeSystem dereferences it through getInstance.
	 */
	private static Activator instance;

	@Override
	 public void start(BundleContext context) throws Exception {
		// Assigned first so that anything reached during the rest of start, including super.start,
		// can already find this activator through getInstance.
		instance = this;
		// registerServices builds the event dispatcher from this field, so it must be set before
		// that method runs.
		this.context = context;
		// Runs before super.start so the team server configuration property already points at the
		// working copy when the superclass starts; outside a development setup it does nothing.
		setupDevTeamServerProperties();
		loadBootstrapProperties(context);
		super.start(context);

		TaskManager.getTaskManager().start();
	}

	/**
	 * Copies the team server properties file named by the configuration URL to the working-copy
	 * location, then points the configuration URL property at the working copy. The copy is made
	 * only when the working file is missing, so edits made to the working copy survive later
	 * starts and are not overwritten from the original.
	 */
	private void setupDevTeamServerProperties() throws IOException {
		if (isDevEnvironment()) {
			// The Closer tracks both streams so they are closed in the finally block whether or
			// not the copy succeeded.
			Closer closer = Closer.create();
			File originalTSP = getFile(System.getProperty("com.ibm.team.server.configURL"));

			OutputStream outputStream = null;
			InputStream inputStream = null;
			try {

				File workingTSP = getWorkingTeamServerProperties();

				// When the working file already exists nothing is copied and no stream is opened,
				// so closing the Closer then has nothing to close.
				if (!workingTSP.exists()) {

					inputStream = closer.register(new FileInputStream(originalTSP));
					outputStream = closer.register(new FileOutputStream(workingTSP));

					ByteStreams.copy(inputStream, outputStream);
				}
				// Set even when the working copy already existed, so every development start reads
				// configuration from the working copy; the value is the file URI form of the
				// working file.
				System.setProperty("com.ibm.team.server.configURL", workingTSP.toURI().toURL().toString());
			} catch (Exception e) {
				// Closer.rethrow records this exception as the primary one, so an exception thrown
				// while closing in the finally block is suppressed instead of replacing it;
				// IOException and unchecked exceptions are rethrown as they are and others are
				// wrapped.
				throw closer.rethrow(e);
			} finally {
				// close all the registered streams
				closer.close();
			}
		}
	}

	// Returns true if running in development environment.
	private boolean isDevEnvironment() {
		// Both properties must be set; having only one of them counts as a normal environment and
		// leaves the configuration untouched.
		if (System.getProperty("com.ibm.team.server.configURL.workingCopy") != null
				&& System.getProperty("com.ibm.team.server.configURL") != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the file corresponding to the value of
	 * com.ibm.team.server.configURL.workingCopy system property, or <code>null</code>
	 * if system property is not set or cannot be represented as a valid file.
	 * This should be used if one modifies values in team server properties.
	 * <p>
	 * Tip: In Eclipse, pass this system property as vm argument using a value
	 * similar to
	 * <code>-Dcom.ibm.team.server.configURL.workingCopy=file:///D:/temp/team.server.properties</code>
	 * </p>
	 * 
	 * @return workingCopy file or null if system property not set
	 */
	public static File getWorkingTeamServerProperties() {
		String path = System.getProperty("com.ibm.team.server.configURL.workingCopy");
		if (path == null)
			return null;
		return getFile(path);
	}

	private static File getFile(String path) {

		// Fix it to work on Windows
		path = path.replace('\\', '/');

		// A single-slash form such as file:/D:/a.properties also has no :// and falls through to
		// null.
		if (path.indexOf("://") != -1) {

			// This is a URI. Get File path out of it.
			try {
				// File(URI) accepts only an absolute file-scheme URI without query or fragment, so
				// an http URI raises IllegalArgumentException here; a malformed string already
				// fails in URI.create.
				return new File(URI.create(path));
			} catch (Exception e) {
				// The conversion failed
				Throwables.propagate(e);
			}
		}
		// Reached only when the path has no ://, because Throwables.propagate in the catch above
		// always throws.
		return null;
	}

	private void loadBootstrapProperties(BundleContext context) {
	}

	/**
	 * Loads key-value pairs from the URL into the given Properties. Any failure to open or parse
	 * is printed and swallowed, so the caller gets whatever entries were read before the failure,
	 * possibly none; the stream is closed if it was opened, and errors while closing are ignored.
	 */
	private void loadProperties(Properties properties, URL url) {
		InputStream stream = null;
		try {
			stream = url.openStream();
			properties.load(stream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Creates each server service and registers it with the framework, mostly under its interface
	 * name. SimpleCacheService, SimpleDistributedCacheService, ValidationServiceInternal,
	 * ArtifactTagger, RRSEventDispatcher, ChangeLogFeedHandler and TaskManager are registered
	 * under their own class names instead, so consumers must look them up by those names.
	 * Registration runs in the order written.
	 */
	public void registerServices() {

		try {
			// START_TRANSIENT starts the event bundle for this run without changing its persistent
			// autostart setting. A missing bundle, for which getBundle returns null, or a start
			// failure is printed, and registration carries on.
			Platform.getBundle("org.eclipse.equinox.event").start(Bundle.START_TRANSIENT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		TaskManager taskManager = new TaskManager();

		// Register server-side task manager
		registerService(TaskManager.class.getName(), taskManager);

		// The JVM memory and CPU monitors register themselves through static calls rather than
		// through registerService here.
		MemoryMonitor.register();
		CPUMonitor.register();

		// The caches are created and registered first, ahead of every other service in this
		// method; several of them, like many services below, receive the activator itself at
		// construction.
		AggregateCacheService aggregateCacheService = new AggregateCacheService(this);
		registerService(IAggregateCacheService.class.getName(), aggregateCacheService);

		RecentFeedsCacheService feedsCacheService = new RecentFeedsCacheService(this);
		registerService(IRecentFeedsCacheService.class.getName(), feedsCacheService);

		SimpleCacheService simpleCacheService = new SimpleCacheService(this);
		registerService(SimpleCacheService.class.getName(), simpleCacheService);

		// The distributed cache is typed for ICacheEntry values but registered under the plain
		// class name, so the type argument plays no part in the lookup key.
		SimpleDistributedCacheService<ICacheEntry> simpleDistributedCacheService = new SimpleDistributedCacheService<ICacheEntry>(this);
		registerService(SimpleDistributedCacheService.class.getName(), simpleDistributedCacheService);

		MultiFetchCacheService multiFetchCacheService = new MultiFetchCacheService(this);
		registerService(IMultiFetchCacheService.class.getName(), multiFetchCacheService);
		
		// Registers the storage, query, folder, diff and neighbors services at this point, after
		// the caches and before the identifier services.
		registerIServices();

		UIDService uidService = new UIDService(this);
		registerService(IUIDService.class.getName(), uidService);

		AlternateIDService alternateIDService = new AlternateIDService(this);
		registerService(IAlternateIDService.class.getName(), alternateIDService);

		ReserveURIService reserveURIService = new ReserveURIService(this);
		registerService(IReserveURIService.class.getName(), reserveURIService);

		ITrackedResourceSetBaseService trsService = new TrackedResourceSetBaseService();
		registerService(ITrackedResourceSetBaseService.class.getName(), trsService);

		ITrackedResourceSetChangeLogService changeLogService = new TrackedResourceSetChangeLogService();
		registerService(ITrackedResourceSetChangeLogService.class.getName(), changeLogService);
		
		// The archived-links service is obtained from the factory on its interface rather than
		// built with a constructor.
		IArchivedLinksService archivedLinksService = IArchivedLinksService.FACTORY.createInstance();
		registerService(IArchivedLinksService.class.getName(), archivedLinksService);

		ISendMailService sendMailService = new SendMailService();
		registerService(ISendMailService.class.getName(), sendMailService);

		IRedirectHandlerService redirectHandlerService = new WebUiRedirectHandlerService(this);
		registerService(IRedirectHandlerService.class.getName(), redirectHandlerService);

		LicenseCheckService licenseCheckService = new LicenseCheckService(this);
		registerService(ILicenseCheckService.class.getName(), licenseCheckService);

		IProjectTemplateUserService projectTemplateService = new ProjectTemplateUserService(this);
		registerService(IProjectTemplateUserService.class.getName(), projectTemplateService);

		IASyncTaskStatusStorageService asyncTaskStatusStorageService = new AsyncTaskStatusJfsStorageService(this);
		registerService(IASyncTaskStatusStorageService.class.getName(), asyncTaskStatusStorageService);

		ITrackingCommandService asyncTaskAnnotationService = new TrackingCommandService(this);
		registerService(ITrackingCommandService.class.getName(), asyncTaskAnnotationService);

		ILinkService jtsLinkService = new RMLinkService();
		registerService(ILinkService.class.getName(), jtsLinkService);

		IProjectTypeSystemProvider projectTypesystem = new ProjectTypeSystemProvider(this);
		registerService(IProjectTypeSystemProvider.class.getName(), projectTypesystem);

		IProjectAreaService projectAreaService = new ProjectAreaService();
		registerService(IProjectAreaService.class.getName(), projectAreaService);

		ContainedResourcesService containedResourcesService = new ContainedResourcesService();
		registerService(IContainedResourcesService.class.getName(), containedResourcesService);

		FolderHelper folderHelper = new FolderHelper();
		registerService(IFolderHelper.class.getName(), folderHelper);

		ServerHelper serverHelper = new ServerHelper();
		registerService(IServerHelper.class.getName(), serverHelper);

		ICommentsHelper commentsHelper = new CommentsHelper();
		registerService(ICommentsHelper.class.getName(), commentsHelper);

		ITagHelper tagHelper = new TagHelper();
		registerService(ITagHelper.class.getName(), tagHelper);

		IInternalExecutionService service = new IInternalExecutionService();
		registerService(IInternalExecutionService.class.getName(), service);

		IJazzUsers users = new JazzUsers();
		registerService(IJazzUsers.class.getName(), users);

		ValidationServiceInternal rrsValidationService = new ValidationServiceInternal();
		registerService(ValidationServiceInternal.class.getName(), rrsValidationService);

		IRepositoryAccessManager repositoryState = new RepositoryAccessManager();
		registerService(IRepositoryAccessManager.class.getName(), repositoryState);
		
		IHistoryFeedServices historyService = new HistoryFeedServices();
		registerService(IHistoryFeedServices.class.getName(), historyService);

		IndexingHelper indexingHelper = new IndexingHelper();
		registerService(IIndexingHelper.class.getName(), indexingHelper);

		AttributeDenormalizerHelper attributeDenormlizerHelper = new AttributeDenormalizerHelper();
		registerService(IAttributeDenormalizerHelper.class.getName(), attributeDenormlizerHelper);

		MatchingPropertyAppenderHelper matchingPropertyAppenderHelper = new MatchingPropertyAppenderHelper();
		registerService(IMatchingPropertyAppenderHelper.class.getName(), matchingPropertyAppenderHelper);

		IGlossaryWriteExternalTermsHelper writeExternalTermsHelper = new GlossaryWriteExternalTermsHelper();
		registerService(IGlossaryWriteExternalTermsHelper.class.getName(), writeExternalTermsHelper);

		// Intentionally retrieving this cache via the get Instance method to
		// ensure consumers using the same instance of cache used by service
		IBaselineTypeSystemVersionCache taxonomyCache = BaselineTypeSystemVersionCache.getInstance();
		registerService(IBaselineTypeSystemVersionCache.class.getName(), taxonomyCache);

		IArtifactContentSummarizer contentSummarizer = new ArtifactContentSummarizer();
		registerService(IArtifactContentSummarizer.class.getName(), contentSummarizer);

		IVVCStorageTransformService vvcStorageTransformService = new VVCStorageTransform(this);
		registerService(IVVCStorageTransformService.class.getName(), vvcStorageTransformService);

		IBookmarkService bookmarkService = new BookmarkService();
		registerService(IBookmarkService.class.getName(), bookmarkService);

		ArtifactTagger artifactTagger = new ArtifactTagger();
		registerService(ArtifactTagger.class.getName(), artifactTagger);

		IUserPreferencesService userPreferences = new UserPreferencesService();
		registerService(IUserPreferencesService.class.getName(), userPreferences);
		
		IBulkUrlAllocator bulkUrlAllocator = new BulkUrlAllocator(this);
		registerService(IBulkUrlAllocator.class.getName(), bulkUrlAllocator);
		
		ILinkPreferencesService linkPreferences = new RMLinkPreferencesService();
		registerService(ILinkPreferencesService.class.getName(), linkPreferences);
		
		IModuleStructureAnnotationService modStructAnnotationService = new ModuleStructureAnnotationService();
		registerService(IModuleStructureAnnotationService.class.getName(), modStructAnnotationService);

		IModuleStructureService modStructService = new ModuleStructureService();
		registerService(IModuleStructureService.class.getName(), modStructService);

		// Built from the bundle context stored in start, so start must have run before this
		// method; the dispatcher is registered after all the services above.
		RRSEventDispatcher dispatcher = new RRSEventDispatcher(context);
		registerService(RRSEventDispatcher.class.getName(), dispatcher);
		
		ChangeLogFeedHandler changeLogHandler = new ChangeLogFeedHandler();
		registerService(ChangeLogFeedHandler.class.getName(), changeLogHandler);
	}

	/**
	 * Registers five event listeners, all under the RRSEventListener name, so a lookup by that
	 * name finds several services rather than one; adding a handler means adding another
	 * registration here.
	 */
	protected void registerEvents() {

		registerService(RRSEventListener.class.getName(), new ArtifactTypeEventHandler());
		registerService(RRSEventListener.class.getName(), new RecentCommentsEventHandler());
		registerService(RRSEventListener.class.getName(), new RecentPublishingItemsEventHandler());
		registerService(RRSEventListener.class.getName(), new RecentRequirementsEventHandler());
		registerService(RRSEventListener.class.getName(), new TrackedResourceSetEventHandler());
	}

	/**
	 * Registers the JTS-backed storage and query services and the folder, diff and neighbors
	 * services, each under its interface name.
	 */
	private void registerIServices() {

		IStorageService storageService = new JTSStorageService();
		registerService(IStorageService.class.getName(), storageService);

		IQueryService queryService = new JTSQueryService();
		registerService(IQueryService.class.getName(), queryService);

		IFolderService folderService = new RMFolderService();
		registerService(IFolderService.class.getName(), folderService);

		IDiffService diffService = new DiffService();
		registerService(IDiffService.class.getName(), diffService);

		INeighborsService neighborsService = new NeighborsService();
		registerService(INeighborsService.class.getName(), neighborsService);
		
	}

	// Creates a service info entry for each known RRC service
	public void registerServiceInfo(IServiceInfoRegistry serviceInfoRegistry) {

		// Walks the enum constants in declaration order and passes each one's toString value,
		// name, namespace, display name, an empty string, index rule and history mode, in that
		// argument order.
		for (RRCConstants.Service service : RRCConstants.Service.values()) {
			
			
			serviceInfoRegistry.createServiceInfo(
					service.toString(), 
					service.getName(),
					service.getNamespace(), 
					service.getDisplayName(), 
					"" , 
					service.getIndexRule(),
					service.getHistoryMode());
		}
	}

	/**
	 * Returns the activator recorded by start, or null if start has not yet run.
	 */
	public static Activator getInstance(){
		return instance;
	}
	

	/**
	 * Convenience method to retrieve appropriate Project Type System
	 * 
	 * @param context the executionContext for this request
	 * @return the appropriate {@link IProjectTypeSystem} instance
	 */
	public IProjectTypeSystem getProjectTypeSystem(InternalHttpExecutionContext context) {
		// Takes the project context and configuration from the request's execution context and
		// delegates to the two-argument overload.
		return getProjectTypeSystem(context.getProjectContext(), context.getConfiguration());
	}

	/**
	 * Convenience method to retrieve appropriate Project Type System
	 * 
	 * @param projectContext the Project that we are interested in
	 * @param configurationUuid the configuration of the appropriate Project that we are interested in
	 * @return the appropriate {@link IProjectTypeSystem} instance
	 */
	public IProjectTypeSystem getProjectTypeSystem(String projectContext, String configurationUuid) {
		// Looks the provider up through the static instance rather than this, so the call relies
		// on start having set it and on registerServices having registered the
		// ProjectTypeSystemProvider.
		IProjectTypeSystemProvider projectTypeSystemProvider = (IProjectTypeSystemProvider) getInstance() // instance of Activator
				.getService(IProjectTypeSystemProvider.class);
		// The provider is asked on every call; this class keeps no cached type system.
		return projectTypeSystemProvider.getProjectTypesystem(projectContext,
				configurationUuid);
	}
	/**
	 * Only delegates to the superclass; the static instance set in start is not cleared here.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
	}
}
