package com.ibm.rdm.fronting.server.start;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.bootstrap.RRSAppInitializer;
import com.ibm.rdm.fronting.server.core.servlet.RestServiceStreamingServlet;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.http.client.impl.HttpClientService;
import com.ibm.team.jfs.app.AppHost;
import com.ibm.team.jfs.app.AppStaticContext;
import com.ibm.team.jfs.app.IRestService;
import com.ibm.team.jfs.app.cache.CommonCache;
import com.ibm.team.jfs.app.cache.ICache;
import com.ibm.team.jfs.server.JfsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import javax.servlet.Servlet;

import net.galbenia.ensemble.catalog.IWidgetCatalog;
import net.galbenia.ensemble.catalog.WidgetCatalogServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the server on this machine: the host's part only. It reads the settings folder
 * (system property {@value #CONF_PROPERTY}, default {@value #DEFAULT_CONF}), serves the storage
 * and foundation server the core calls (at the core's serverBaseUrl, whose host and port are the
 * RDMFrontsideURL's), starts an embedded OSGi
 * framework whose context the core's bundle {@link Activator} registers its services in (with the
 * host's shared cache and HTTP client service; then the other bundles the core needs that are in
 * the build), runs {@link RRSAppInitializer} with the settings
 * and data folders (system property {@value #DATA_PROPERTY}), and serves each REST service under
 * the context root of the core's RDMFrontsideURL at the name {@link RRCConstants.Service} gives
 * it; the converter's servlets are served by {@link ConverterHost} beside them and under the
 * converter's context root.
 */
public final class RRSServer {

	public static final String CONF_PROPERTY = "rrs.conf.dir"; //$NON-NLS-1$
	public static final String DATA_PROPERTY = "rrs.data.dir"; //$NON-NLS-1$
	public static final String CONTEXT_PROPERTY = "rrs.context"; //$NON-NLS-1$
	public static final String DEFAULT_CONF = "037_server/conf"; //$NON-NLS-1$

	private static final String FRONTING_PROPERTIES = "fronting.properties"; //$NON-NLS-1$
	private static final String FRONTING = "com.ibm.rdm.fronting.server."; //$NON-NLS-1$
	private static final String SERVICES = FRONTING + "services."; //$NON-NLS-1$
	private static final String RRS = FRONTING + "rrs."; //$NON-NLS-1$
	private static final String CONVERTER = "com.ibm.rdm.web.htmlgen.servlet."; //$NON-NLS-1$
	private static final String CONVERTER_CONTEXT = "converter"; //$NON-NLS-1$

	/**
	 * The REST service class of each service: {service, class[, class of its members]}. A service
	 * answering both a collection and its members is served at "/name" and its member class at
	 * "/name/*"; otherwise the class answers "/name" and everything below it.
	 */
	private static final String[][] MOUNTS = {
			{ "AdminHome", SERVICES + "adminhome.AdminHomeService" },
			{ "AttributeGroups", SERVICES + "resources.ResourceService" },
			{ "Baselines", SERVICES + "baselines.BaselinesService" },
			{ "BinaryResources", SERVICES + "resources.StrorageBaseService" },
			{ "CalmFilter", SERVICES + "calm.CALMFilterService" },
			{ "CalmQuery", SERVICES + "calm.CALMQueryService" },
			{ "ClientInit", SERVICES + "init.ClientInitService" },
			{ "Comments", SERVICES + "CommentsService" },
			{ "ConverterProxy", SERVICES + "converterproxy.ConverterProxy" },
			{ "Configure", SERVICES + "configure.ConfigureService" },
			{ "ContextRoot", SERVICES + "contextRoot.ContextRootRedirectService" },
			{ "Counters", SERVICES + "counters.CounterContentService" },
			{ "Discovery", SERVICES + "discovery.DiscoveryService" },
			{ "EasyConfigure", SERVICES + "easyConfig.EasyConfigService" },
			{ "Folders", SERVICES + "folders.FoldersService", SERVICES + "folders.FolderService" },
			{ "Friends", SERVICES + "friends.FriendsService" },
			{ "History", SERVICES + "history.HistoryService" },
			{ "Images", SERVICES + "images.ImagesService" },
			{ "Indexing", SERVICES + "indexing.IndexingService" },
			{ "LicenseKey", SERVICES + "licensing.CALProviderService" },
			// the link service of the clients' links?resource= query and rrm:Link posts
			{ "Links", SERVICES + "links.LinkService" },
			{ "LinkTypes", SERVICES + "links.LinkTypeService" },
			{ "Mail", SERVICES + "mail.MailService" },
			{ "Migration", SERVICES + "MigrationService" },
			{ "MultiFetch", SERVICES + "multifetch.MultiFetchService" },
			{ "MultiRequest", SERVICES + "multiRequest.MultiRequestService" },
			{ "Operations", SERVICES + "process.OperationService" },
			{ "OSLC", SERVICES + "oslc.RequirementFactoryService" },
			{ "ProcessSecurity", SERVICES + "process.ProcessSecurityService" },
			{ "ProcessProxy", SERVICES + "process.ProcessProxyService" },
			{ "ProjectResources", SERVICES + "servicedocument.ProjectResourceService" },
			{ "ProjectServiceDocument", SERVICES + "servicedocument.ProjectServiceDocumentService" },
			{ "ProjectTemplates", SERVICES + "projecttemplates.ProjectTemplatesService",
					SERVICES + "projecttemplates.ProjectTemplateService" },
			{ "Properties", SERVICES + "properties.PropertiesService" },
			{ "CLMSampleProject", SERVICES + "projecttemplates.CLMSampleProjectService" },
			{ "Projects", SERVICES + "process.ProjectService" },
			{ "Query", SERVICES + "query.QueryService" },
			{ "StoredQuery", SERVICES + "storedqueries.StoredQueryService" },
			{ "Configurations", SERVICES + "configurations.ConfigurationsService" },
			// any content type the clients upload (the requirement service takes RDF/XML only)
			{ "Resources", SERVICES + "resources.ResourceService" },
			{ "ReqPro", SERVICES + "sync.RqSyncService" },
			{ "RecentFeeds", SERVICES + "RecentFeedsService" },
			{ "Reviews", SERVICES + "reviews.ReviewService" },
			{ "Revisions", SERVICES + "revisions.RevisionService" },
			{ "ServiceDocument", SERVICES + "servicedocument.ServiceDocumentService" },
			{ "Tags", SERVICES + "tags.TagsService", SERVICES + "tags.TagService" },
			{ "TagCount", SERVICES + "tags.TagCountService" },
			{ "TaskTracker", "com.ibm.rdm.fronting.server.core.request.async.TaskTrackerService" },
			{ "Types", SERVICES + "types.TypeService" },
			{ "Warmup", SERVICES + "ServerWarmupService" },
			{ "WrappedResources", SERVICES + "wrappedresources.WrappedResourceService" },
			{ "WrapperResources", SERVICES + "resources.ResourceService" },
			{ "Validation", "com.ibm.rdm.fronting.server.rrs.content.ValidationService" },
			{ "ProjectAreaInitialize", SERVICES + "projectinit.ProjectInitialization" },
			{ "SetupWizardDescriptor", SERVICES + "wizard.SetupWizardDescriptor" },
			{ "ConfigureRegistration", SERVICES + "configure.ConfigureRegistrationService" },
			{ "ConfigureCpaRegistration", SERVICES + "configure.ConfigureCpaRegistrationService" },
			{ "DOORS", SERVICES + "doors.DoorsService" },
			{ "DOORSConfig", SERVICES + "doors.config.DoorsConfigService" },
			{ "DOORSConfiguration", FRONTING + "doors.configuration.DoorsConfigurationService" },
			{ "DOORSMigration", SERVICES + "doors.migration.DoorsMigrationService" },
			{ "DOORSArchive", SERVICES + "doors.archive.DoorsArchiveService" },
			{ "DOORSSession", FRONTING + "doors.session.DoorsSessionService" },
			{ "DOORSSysLock", FRONTING + "doors.syslock.DoorsSysLockService" },
			{ "DOORSDataLock", FRONTING + "doors.datalock.DoorsDataLockService" },
			{ "Glossary", RRS + "glossary.GlossaryService" },
			{ "Modules", RRS + "modules.ModuleService" },
			{ "RRMMigration", RRS + "migration.RRMMigrationService" },
			{ "ReqProMigration", RRS + "migration.reqpro.ReqProMigrationService" },
			{ "Views", RRS + "views.ViewService" },
			{ "Import", RRS + "importer.ImportService" },
			{ "Templates", RRS + "templates.TemplatesService" },
			// the publishing service whose XML template library the reporting client reads and
			// whose initialization the setup runs (052's needs the document engine's files)
			{ "Publish", SERVICES + "publish.PublishService" } };

	/**
	 * The other bundles whose services the core looks up, started in this order after the core's
	 * bundle when their activator is in the build: the migration bundle registers the migration
	 * state manager the core's repository state check asks; the links bundle the link helpers and
	 * link query the core's services call; the others the service information, validators and
	 * helpers of their services.
	 */
	private static final String[] BUNDLE_ACTIVATORS = { RRS + "migration.Activator", //$NON-NLS-1$
			FRONTING + "migration.internal.RRMMigrationActivator", //$NON-NLS-1$
			RRS + "migration.doors.Activator", //$NON-NLS-1$
			RRS + "links.internal.LinksService20Activator", //$NON-NLS-1$
			RRS + "glossary.internal.GlossaryServiceActivator", //$NON-NLS-1$
			RRS + "modules.internal.ModuleServiceActivator", //$NON-NLS-1$
			RRS + "views.ViewServiceActivator", //$NON-NLS-1$
			RRS + "importer.ImporterServiceActivator", //$NON-NLS-1$
			RRS + "templates.internal.TemplateServiceActivator" }; //$NON-NLS-1$

	private static final Log logger = LogFactory.getLog(RRSServer.class);

	private RRSServer() {
	}

	public static void main(String[] args) throws Exception {
		// A relative default is resolved against the working directory.
		File conf = new File(System.getProperty(CONF_PROPERTY, DEFAULT_CONF)).getAbsoluteFile();
		String contextName = System.getProperty(CONTEXT_PROPERTY, RRSAppInitializer.DEFAULT_RM_CONTEXT_NAME);
		File data = new File(System.getProperty(DATA_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "rrs-data").getPath())).getAbsoluteFile(); //$NON-NLS-1$ //$NON-NLS-2$
		// Read from conf/<context name>/fronting.properties. A missing file throws and ends
		// startup.
		Properties fronting = load(new File(new File(conf, contextName), FRONTING_PROPERTIES));
		// URI.create throws when the property is absent or malformed, so both URLs are required.
		URI frontSide = URI.create(fronting.getProperty("com.ibm.rdm.fronting.server.RDMFrontsideURL")); //$NON-NLS-1$
		URI jfsServer = URI.create(fronting.getProperty("com.ibm.rdm.fronting.server.serverBaseUrl")); //$NON-NLS-1$

		// the server the core stores its resources in and asks for users, projects and licences, at
		// serverBaseUrl's path beside the core (the publishing service names the converter at that
		// URL with its /jazz replaced by /converter); it answers from the start
		Server server = new Server(new InetSocketAddress(frontSide.getHost(), port(frontSide)));
		// Contexts are chosen by path, so the storage server, the core and the converter share the
		// one port of RDMFrontsideURL.
		ContextHandlerCollection contexts = new ContextHandlerCollection();
		server.setHandler(contexts);
		contexts.addHandler(JfsServer.context(jfsServer, new File(conf, "jts"))); //$NON-NLS-1$
		try {
			// Started before the framework and the core, so that the core's startup can already
			// call it. Only an IOException, such as a failed bind, triggers the stop; stopping
			// releases what did start before the error is rethrown.
			server.start();
		} catch (IOException e) {
			server.stop();
			throw e;
		}

		// The framework's state is kept under data/osgi.
		BundleContext bundleContext = startFramework(new File(data, "osgi")); //$NON-NLS-1$
		// Registered before any activator starts, so the core's activator finds the shared cache
		// and HTTP client.
		bundleContext.registerService(ICache.class.getName(), new CommonCache(), null);
		bundleContext.registerService(IHttpClientService.class.getName(), new HttpClientService(), null);
		// The core's bundle must start first, because the bundles below register services that
		// depend on it.
		new Activator().start(bundleContext);
		for (String activatorClass : BUNDLE_ACTIVATORS) {
			// An activator missing from the build is skipped. One whose start throws ends startup.
			Class<?> bundleActivator = load(activatorClass);
			if (bundleActivator != null) {
				((BundleActivator) bundleActivator.getDeclaredConstructor().newInstance()).start(bundleContext);
			}
		}
		// Runs only after every bundle's services are registered.
		AppHost.start(new RRSAppInitializer(), new AppStaticContext(contextName, conf, data));

		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath("/" + contextName); //$NON-NLS-1$
		mountServices(handler);
		ConverterHost converter = new ConverterHost(conf, new File(data, CONVERTER_CONTEXT));
		// the image of a converted diagram, at the address its HTML names
		// (ConvertedResource: <repository>/converter/image.png)
		converter.mount(handler, CONVERTER + "ConverterServlet", "/" + CONVERTER_CONTEXT + "/*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// the converter application, on this server under its own context root (the converter
		// proxy's default); the publishing service renders images at its htmlgen
		ServletContextHandler converterHandler = new ServletContextHandler();
		converterHandler.setContextPath("/" + CONVERTER_CONTEXT); //$NON-NLS-1$
		converter.mount(converterHandler, CONVERTER + "HtmlgenServlet", "/htmlgen/*"); //$NON-NLS-1$ //$NON-NLS-2$
		contexts.addHandler(handler);
		contexts.addHandler(converterHandler);
		// The collection is already running, so the two contexts added to it are started here.
		handler.start();
		converterHandler.start();
		logger.info("Serving " + Config.getInstance().getRDMFrontSideURL()); //$NON-NLS-1$
		// Blocks the main thread until the server stops.
		server.join();
	}

	/**
	 * Serves each service of MOUNTS whose class is in the build, plus the SPARQL service, the root
	 * services document, the widget catalog, the viewlets and the logs at the paths the core names
	 * them by.
	 */
	private static void mountServices(ServletContextHandler handler) {
		// One instance per class, shared by every name that maps to it. For example,
		// ResourceService serves AttributeGroups, Resources and WrapperResources, and
		// DiscoveryService also serves /rootservices.
		Map<String, IRestService> instances = new HashMap<String, IRestService>();
		for (String[] mount : MOUNTS) {
			// A name not in RRCConstants.Service throws IllegalArgumentException and ends startup.
			String name = RRCConstants.Service.valueOf(mount[0]).getName();
			// A service named "/" is served at the context root; a name "x" becomes "/x".
			String path = "/".equals(name) ? "" : "/" + name; //$NON-NLS-1$ //$NON-NLS-2$
			if (mount.length > 2) {
				mount(handler, instances, mount[1], path);
				mount(handler, instances, mount[2], path + "/*"); //$NON-NLS-1$
			} else if (path.length() == 0) {
				mount(handler, instances, mount[1], path);
			} else {
				mount(handler, instances, mount[1], path, path + "/*"); //$NON-NLS-1$
			}
		}
		// the status of the template applied to a project, where the core names it
		// (ProjectTemplateUtil.buildStatusUrlForProjectUrl)
		mount(handler, instances, SERVICES + "projecttemplates.ProjectTemplateStatusService", "/" //$NON-NLS-1$ //$NON-NLS-2$
				+ RRCConstants.Service.ProjectTemplates.getName() + "/" + RRCConstants.PROJECT_TEMPLATE_STATUS); //$NON-NLS-1$
		// the core names its SPARQL service by this path (HttpClientWrapperService.query)
		mount(handler, instances, SERVICES + "internal.SparqlQueryService", "/sparqlQuery", "/sparqlQuery/*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// the core names its root services document by this path (DiscoveryServiceInternal)
		mount(handler, instances, SERVICES + "discovery.DiscoveryService", "/rootservices"); //$NON-NLS-1$ //$NON-NLS-2$
		// the widget catalog the core names in its root services document, and the viewlets of its
		// widgets
		Class<?> widgetCatalog = load("com.ibm.rdm.widgetcatalog.internal.WidgetCatalog"); //$NON-NLS-1$
		if (widgetCatalog != null) {
			try {
				handler.addServlet(new ServletHolder(new WidgetCatalogServlet(Config.getInstance().getRDMFrontSideURL(),
						(IWidgetCatalog) widgetCatalog.getDeclaredConstructor().newInstance())), "/WidgetCatalog"); //$NON-NLS-1$
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(widgetCatalog.getName(), e);
			}
		}
		mount(handler, instances, "com.ibm.rdm.web.viewlet.internal.ViewletService", "/ViewletService/*"); //$NON-NLS-1$ //$NON-NLS-2$
		// the logs are dumped while they are written, the exports while they are made
		mount(handler, SERVICES + "logging.internal.LogServiceStreamingServlet", //$NON-NLS-1$
				"/" + RRCConstants.Service.Logging.getName(), "/" + RRCConstants.Service.Logging.getName() + "/*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// These two are servlets rather than REST services, so they use the overload without the
		// instance map.
		mount(handler, RRS + "importer.ExportServiceStreamingServlet", //$NON-NLS-1$
				"/" + RRCConstants.Service.Export.getName(), "/" + RRCConstants.Service.Export.getName() + "/*"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static void mount(ServletContextHandler handler, Map<String, IRestService> instances, String className,
			String... paths) {
		IRestService service = instances.get(className);
		if (service == null) {
			Class<?> serviceClass = load(className);
			if (serviceClass == null) {
				// A class not in the build leaves its paths unserved, and startup continues.
				return;
			}
			try {
				service = (IRestService) serviceClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				// A class that is present but cannot be made through a public no-argument
				// constructor ends startup, with its name as the message.
				throw new IllegalStateException(className, e);
			}
			instances.put(className, service);
		}
		// Each call makes its own holder, even when the service instance is shared.
		ServletHolder holder = new ServletHolder(new ServiceServlet(service));
		for (String path : paths) {
			handler.addServlet(holder, path);
		}
	}

	private static void mount(ServletContextHandler handler, String servletClassName, String... paths) {
		Class<?> servletClass = load(servletClassName);
		if (servletClass == null) {
			return;
		}
		try {
			ServletHolder holder = new ServletHolder((Servlet) servletClass.getDeclaredConstructor().newInstance());
			for (String path : paths) {
				handler.addServlet(holder, path);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(servletClassName, e);
		}
	}

	/** The class, or null when it is not in the build or can't be initialized. */
	private static Class<?> load(String className) {
		// forName also initializes the class. A failing static initializer surfaces as a
		// LinkageError, and the class is skipped like a missing one.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			logger.info("Not in the build: " + className); //$NON-NLS-1$
			return null;
		} catch (LinkageError e) {
			logger.error("Can't be initialized: " + className, e); //$NON-NLS-1$
			return null;
		}
	}

	private static BundleContext startFramework(File storage) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
		// The storage is wiped the first time this framework object initializes, that is, on every
		// process start, so no bundle state carries over between runs.
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		Iterator<FrameworkFactory> factories = ServiceLoader.load(FrameworkFactory.class).iterator();
		// The first factory on the class path is used. With none, next() throws
		// NoSuchElementException.
		Framework framework = factories.next().newFramework(properties);
		framework.start();
		return framework.getBundleContext();
	}

	private static int port(URI uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		return "https".equals(uri.getScheme()) ? 443 : 80; //$NON-NLS-1$
	}

	private static Properties load(File file) throws IOException {
		Properties properties = new Properties();
		// The stream is closed in the finally block even when load throws.
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	/** Hands each request of its path to one REST service. */
	private static final class ServiceServlet extends RestServiceStreamingServlet {

		private static final long serialVersionUID = 1L;

		ServiceServlet(IRestService restService) {
			setRestService(restService);
		}
	}
}
