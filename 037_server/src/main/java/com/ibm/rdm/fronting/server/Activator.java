/*
 * Sets up the server bundle: it keeps a static handle to the running activator, creates the
 * bundle's services and registers each under a class-name key, and registers service info for the
 * RRCConstants.Service entries. Once configuration is loaded, it builds one shared JazzHttpClient
 * with gzip requests, connection limits and a user agent, then registers it. configurationLoaded
 * looks up the IInteractionsLogger that registerServices registers, so that registration must have
 * happened first. Services that take this activator in their constructor get it as their link back
 * to the bundle.
 */
package com.ibm.rdm.fronting.server;

import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheService;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheService;
import com.ibm.rdm.fronting.server.cache.member.projecttemplates.IProjectTemplateUserService;
import com.ibm.rdm.fronting.server.cache.member.projecttemplates.ProjectTemplateUserService;
import com.ibm.rdm.fronting.server.cache.multifetch.IMultiFetchCacheService;
import com.ibm.rdm.fronting.server.cache.multifetch.MultiFetchCacheService;
import com.ibm.rdm.fronting.server.cache.recentfeeds.IRecentFeedsCacheService;
import com.ibm.rdm.fronting.server.cache.recentfeeds.RecentFeedsCacheService;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheService;
import com.ibm.rdm.fronting.server.cache.simple.SimpleTypedCacheService;
import com.ibm.rdm.fronting.server.cache.type.TypeCacheEntry;
import com.ibm.rdm.fronting.server.cache.type.TypeCacheType;
import com.ibm.rdm.fronting.server.core.dashboards.DashboardMigrationHelper;
import com.ibm.rdm.fronting.server.core.dashboards.IDashboardMigrationHelper;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.indexing.IndexingHelper;
import com.ibm.rdm.fronting.server.core.instrumentation.IInteractionsLogger;
import com.ibm.rdm.fronting.server.core.instrumentation.InteractionsLogger;
import com.ibm.rdm.fronting.server.core.internal.CALMHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.HttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IAuthenticationService;
import com.ibm.rdm.fronting.server.core.internal.ICALMAuthenticationService;
import com.ibm.rdm.fronting.server.core.internal.ICALMHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.ICounterService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedAuthenticationService;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.PreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.core.oauth.internal.CALMOauthAuthenticationService;
import com.ibm.rdm.fronting.server.core.oauth.internal.CALMOauthLegacyAuthenticationService;
import com.ibm.rdm.fronting.server.core.oauth.internal.OauthAuthenticationService;
import com.ibm.rdm.fronting.server.core.oauth.internal.PreAuthorizedOauthAuthenticationService;
import com.ibm.rdm.fronting.server.core.repository.IRepositoryAccessManager;
import com.ibm.rdm.fronting.server.core.repository.RepositoryAccessManager;
import com.ibm.rdm.fronting.server.core.request.async.internal.AsyncTaskStatusJfsStorageService;
import com.ibm.rdm.fronting.server.core.request.async.internal.IASyncTaskStatusStorageService;
import com.ibm.rdm.fronting.server.core.request.async.internal.ITrackingCommandService;
import com.ibm.rdm.fronting.server.core.request.async.internal.TrackingCommandService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.license.ILicenseCheckService;
import com.ibm.rdm.fronting.server.license.LicenseCheckService;
import com.ibm.rdm.fronting.server.redirect.IRedirectHandlerService;
import com.ibm.rdm.fronting.server.redirect.WebUiRedirectHandlerService;
import com.ibm.rdm.fronting.server.rrs.content.internal.ValidationServiceInternal;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.CommentsFeedHelper;
import com.ibm.rdm.fronting.server.services.comments.CommentsHelper;
import com.ibm.rdm.fronting.server.services.comments.ICommentsFeedHelper;
import com.ibm.rdm.fronting.server.services.comments.ICommentsHelper;
import com.ibm.rdm.fronting.server.services.configurations.ConfigurationsServiceHelper;
import com.ibm.rdm.fronting.server.services.configurations.ConfigurationsServiceInternal;
import com.ibm.rdm.fronting.server.services.configurations.IConfigurationsServiceHelper;
import com.ibm.rdm.fronting.server.services.counters.internal.CounterService;
import com.ibm.rdm.fronting.server.services.folders.FolderHelper;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.history.feed.HistoryFeedServices;
import com.ibm.rdm.fronting.server.services.history.feed.IHistoryFeedServices;
import com.ibm.rdm.fronting.server.services.mail.internal.ISendMailService;
import com.ibm.rdm.fronting.server.services.mail.internal.SendMailService;
import com.ibm.rdm.fronting.server.services.process.ContributorService;
import com.ibm.rdm.fronting.server.services.process.IContributorService;
import com.ibm.rdm.fronting.server.services.process.internal.IMemberService;
import com.ibm.rdm.fronting.server.services.process.internal.MemberService;
import com.ibm.rdm.fronting.server.services.query.internal.IQueryService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryUtilWrapperService;
import com.ibm.rdm.fronting.server.services.requirements.AttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.requirements.GlossaryWriteExternalTermsHelper;
import com.ibm.rdm.fronting.server.services.requirements.IAttributeDenormalizerHelper;
import com.ibm.rdm.fronting.server.services.requirements.IGlossaryWriteExternalTermsHelper;
import com.ibm.rdm.fronting.server.services.resources.IResourcesHelper;
import com.ibm.rdm.fronting.server.services.resources.ResourcesHelper;
import com.ibm.rdm.fronting.server.services.tags.ITagHelper;
import com.ibm.rdm.fronting.server.services.tags.TagHelper;
import com.ibm.rdm.fronting.server.services.types.IMatchingPropertyAppenderHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.MatchingPropertyAppenderHelper;
import com.ibm.rdm.fronting.server.services.types.internal.BaselineTypeSystemVersionCache;
import com.ibm.rdm.fronting.server.services.types.internal.IBaselineTypeSystemVersionCache;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.IUIDService;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import com.ibm.rdm.fronting.server.services.users.JazzUsers;
import com.ibm.rdm.fronting.server.util.ContainedResourcesService;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IContainedResourcesService;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.ProjectAreaService;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import java.io.IOException;
import java.util.Locale;

import net.galbenia.ajax.BootstrapProperties;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator built on RRSActivator; the start, stop and callback methods below rely on the
 * superclass's getService, registerService and registerInitializableService.
 */
public class Activator extends RRSActivator {
	
	/**
	 * Shared handle to the running activator, written in start and read through getInstance; it
	 * holds null until start has run.
	 */
	private static Activator instance;
		
	public void start(BundleContext context) throws Exception {
		// Assigned before super.start so that any getInstance call made while the superclass
		// starts already returns this activator and not null.
		instance = this;
		super.start(context);
	}

	/**
	 * Configures the interactions logger with the loaded IConfig, then builds and registers the
	 * JazzHttpClient used for outgoing calls. Both lookups at the start expect their service to
	 * exist already; IInteractionsLogger comes from registerServices.
	 */
	public void configurationLoaded() {
		IConfig configService = getService(IConfig.class);
		IInteractionsLogger interactionsLogger = getService(IInteractionsLogger.class);
		// Hands the logger both the config and this activator, so its behaviour can follow the
		// settings just loaded.
		interactionsLogger.onConfigurationSet(configService, this);
		
		JazzHttpClient jazzHttpClient = new JazzHttpClient();
		// Runs on every request this client sends and asks for gzip-compressed responses.
		jazzHttpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(HttpRequest request, HttpContext context)throws HttpException, IOException {
				// A header the caller set is left alone; the check also stops a second
				// Accept-Encoding header being added to the same request.
				if (!request.containsHeader("Accept-Encoding")) { //$NON-NLS-1$
					request.addHeader("Accept-Encoding", "gzip"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		});
		
		// The timeout, connection limits and user agent below are all written into this parameter
		// object before the client is registered, so the client carries them from its first use.
		HttpParams defaultParams = jazzHttpClient.getParams();
		// Each limit is applied only when its configured value is above zero; zero or a negative
		// value keeps the HttpClient default. For example, a getRDMConnectionTimeout of 0 skips
		// the call, while 30000 makes a request wait at most 30000 ms for a free pooled
		// connection.
		if (configService.getRDMConnectionTimeout()>0) {
			ConnManagerParams.setTimeout(defaultParams, configService.getRDMConnectionTimeout());
		}
		if (configService.getRDMMaxConnection()>0) {
			// Caps the total number of pooled connections across all hosts.
			ConnManagerParams.setMaxTotalConnections(defaultParams, configService.getRDMMaxConnection());
		}
		if (configService.getRDMMaxRouteConnection()>0) {
			// ConnPerRouteBean built with one number applies that limit to every route, meaning
			// each target host, unless a route is given its own value.
			ConnManagerParams.setMaxConnectionsPerRoute(defaultParams, new ConnPerRouteBean(configService.getRDMMaxRouteConnection()));
		}
		
		// Name and version are read for the JVM's default locale, so the agent string follows that
		// locale.
		String name = BootstrapProperties.getApplicationName(Locale.getDefault());
		String version = BootstrapProperties.getApplicationVersion(Locale.getDefault());
		// NLS.bind fills the placeholders in order. A name "App" and a version "2.0" give the user
		// agent "App/2.0".
		String agent = NLS.bind("{0}/{1}",name,version); //$NON-NLS-1$
		HttpProtocolParams.setUserAgent(defaultParams,agent);
			
		// Registered under the concrete JazzHttpClient class name, so callers must look it up by
		// that class rather than by an interface.
		registerService(JazzHttpClient.class.getName(),jazzHttpClient);
	}
	
	/**
	 * Creates each service and registers it under a class-name string. Most keys are the interface
	 * name. CALMOauthAuthenticationService, CALMOauthLegacyAuthenticationService,
	 * SimpleCacheService, SimpleTypedCacheService, ValidationServiceInternal and
	 * ConfigurationsServiceInternal are keyed by their concrete class, so lookups for them must
	 * use that class.
	 */
	public void registerServices() {
			
		IAuthenticationService oathAuthenticationService = new OauthAuthenticationService(this);
		registerService(IAuthenticationService.class.getName(), oathAuthenticationService);
		
		IPreAuthorizedAuthenticationService preAuthoOathAuthenticationService = new PreAuthorizedOauthAuthenticationService(this);
		registerService(IPreAuthorizedAuthenticationService.class.getName(), preAuthoOathAuthenticationService);
		
		ICALMAuthenticationService  calmAuthService = new CALMOauthAuthenticationService(this);
		// Both CALM authentication services implement ICALMAuthenticationService, so each is keyed
		// by its implementation class; that lets the standard and legacy variants be told apart by
		// key.
		registerService(CALMOauthAuthenticationService.class.getName(), calmAuthService);
		
		ICALMAuthenticationService  legacyCalmAuthService = new CALMOauthLegacyAuthenticationService(this);
		registerService(CALMOauthLegacyAuthenticationService.class.getName(), legacyCalmAuthService);
		
		// Created before the HTTP client wrappers because all three wrappers below receive this
		// same logger instance.
		IInteractionsLogger interactionsLogger = new InteractionsLogger();
		registerService(IInteractionsLogger.class.getName(), interactionsLogger);
		
		// The plain, pre-authorized and CALM wrappers take the same two arguments and differ only
		// in class; each has its own interface key.
		IHttpClientWrapperService httpClientWrapper = new HttpClientWrapperService(this, interactionsLogger);
		registerService(IHttpClientWrapperService.class.getName(),httpClientWrapper);
		
		IPreAuthorizedHttpClientWrapperService preAuthHttpClientWrapper = new PreAuthorizedHttpClientWrapperService(this, interactionsLogger);
		registerService(IPreAuthorizedHttpClientWrapperService.class.getName(), preAuthHttpClientWrapper);
		
		ICALMHttpClientWrapperService calmHttpClientWrapper = new CALMHttpClientWrapperService(this, interactionsLogger);
		registerService(ICALMHttpClientWrapperService.class.getName(), calmHttpClientWrapper);
		
		IAggregateCacheService aggregateCacheService = new AggregateCacheService(this);
		registerService(IAggregateCacheService.class.getName(), aggregateCacheService);
		
		IRecentFeedsCacheService recentFeedsCacheService = new RecentFeedsCacheService(this);	//service for caching recent feeds
		registerService(IRecentFeedsCacheService.class.getName(), recentFeedsCacheService);
		
		SimpleCacheService simpleCacheService = new SimpleCacheService(this);
		registerService(SimpleCacheService.class.getName(), simpleCacheService);

		// The generic cache is specialised for type entries by its three type arguments and the
		// TypeCacheType instance passed in.
		SimpleTypedCacheService<TypeCacheEntry, 
		TypeCacheEntry.TypeCacheObject, TypeCacheType> typeCacheService = new SimpleTypedCacheService<TypeCacheEntry, TypeCacheEntry.TypeCacheObject, TypeCacheType>(
				this, new TypeCacheType());	//cache service for the type cache
		// The key is the erased class name and carries no type arguments, so a lookup by
		// SimpleTypedCacheService cannot tell which entry type it will get.
		registerService(SimpleTypedCacheService.class.getName(), typeCacheService);
		
		IMultiFetchCacheService multiFetchCacheService = new MultiFetchCacheService(this);
		registerService(IMultiFetchCacheService.class.getName(), multiFetchCacheService);
		
		// These services take this activator in their constructor, unlike the helpers further
		// down, which are built with no arguments.
		ICounterService counterService = new CounterService(this);
		registerService(ICounterService.class.getName(), counterService);
		IUIDService uidService = new UIDService(this);
		registerService(IUIDService.class.getName(),uidService);
		ISendMailService sendMailService = new SendMailService(this);
		registerService(ISendMailService.class.getName(),sendMailService);
		IRedirectHandlerService webUiRedirectService = new WebUiRedirectHandlerService(this);
		registerService(IRedirectHandlerService.class.getName(),webUiRedirectService);
		
		ILicenseCheckService licenseCheckService = new LicenseCheckService(this);
		registerService(ILicenseCheckService.class.getName(), licenseCheckService);
		
		IProjectTemplateUserService projectTemplateUserService = new ProjectTemplateUserService(this);
		registerService(IProjectTemplateUserService.class.getName(), projectTemplateUserService);
		
		IASyncTaskStatusStorageService syncTaskStorageService = new AsyncTaskStatusJfsStorageService(this);
		registerService(IASyncTaskStatusStorageService.class.getName(), syncTaskStorageService);
		
		ITrackingCommandService trackingCommandService = new TrackingCommandService(this);
		registerService(ITrackingCommandService.class.getName(), trackingCommandService);
		
		// QueryUtilWrapperService is built with no activator and registered under IQueryService.
		IQueryService queryService = new QueryUtilWrapperService();
		registerService(IQueryService.class.getName(), queryService);
		
		IProjectTypeSystemProvider projectTypeSystemProvider = new ProjectTypeSystemProvider(this);
		registerService(IProjectTypeSystemProvider.class.getName(), projectTypeSystemProvider);
		
		IMemberService memberService = new MemberService();
		registerService(IMemberService.class.getName(), memberService);
		
		IProjectAreaService projectAreaService = new ProjectAreaService();
		registerService(IProjectAreaService.class.getName(), projectAreaService);
		
		IContainedResourcesService containedResourcesService = new ContainedResourcesService();
		registerService(IContainedResourcesService.class.getName(), containedResourcesService);
		
		IFolderHelper folderHelper = new FolderHelper();
		registerService(IFolderHelper.class.getName(), folderHelper);
		
		// ServerHelper is registered under IServerHelper, whose methods cover storage and
		// front-side locations, mapping a path to an RRCConstants.Service, and updating or
		// serialising RDF models.
		IServerHelper serverHelper = new ServerHelper();
		registerService(IServerHelper.class.getName(), serverHelper);
		
		IResourcesHelper resourcesHelper = new ResourcesHelper();
		registerService(IResourcesHelper.class.getName(), resourcesHelper);
		
		ICommentsHelper commentsHelper = new CommentsHelper();
		registerService(ICommentsHelper.class.getName(), commentsHelper);
		
		ICommentsFeedHelper commentsFeedHelper = new CommentsFeedHelper();
		registerService(ICommentsFeedHelper.class.getName(), commentsFeedHelper);
		
		ITagHelper tagHelper = new TagHelper();
		registerService(ITagHelper.class.getName(), tagHelper);
		
		IInternalExecutionService internalExecutionService = new InternalExecutionService();
		registerService(IInternalExecutionService.class.getName(), internalExecutionService);
		
		IContributorService contributorService = new ContributorService();
		registerService(IContributorService.class.getName(), contributorService);
		
		IJazzUsers jazzUsers = new JazzUsers();
		registerService(IJazzUsers.class.getName(), jazzUsers);
		
		ValidationServiceInternal validationServiceInternal = new ValidationServiceInternal();
		registerService(ValidationServiceInternal.class.getName(), validationServiceInternal);
		
		// ConfigurationsServiceHelper gets the activator and an interface key, while
		// ConfigurationsServiceInternal just below gets neither and is keyed by its own class.
		IConfigurationsServiceHelper configurationsServiceHelper = new ConfigurationsServiceHelper(this);
		registerService(IConfigurationsServiceHelper.class.getName(), configurationsServiceHelper);
		
		ConfigurationsServiceInternal configurationsServiceInternal = new ConfigurationsServiceInternal();
		registerService(ConfigurationsServiceInternal.class.getName(), configurationsServiceInternal);
		
		// Declared as the concrete RepositoryAccessManager but registered under the
		// IRepositoryAccessManager key.
		RepositoryAccessManager repositoryStateManager = new RepositoryAccessManager(this);
		// The only service in this method registered through registerInitializableService instead
		// of registerService, so whatever that superclass call adds applies to this manager alone.
		registerInitializableService(IRepositoryAccessManager.class.getName(), repositoryStateManager);

		IHistoryFeedServices historyFeedServices = new HistoryFeedServices();
		registerService(IHistoryFeedServices.class.getName(), historyFeedServices);
				
		IIndexingHelper indexingHelper = new IndexingHelper();
		registerService(IIndexingHelper.class.getName(), indexingHelper);
		
		IAttributeDenormalizerHelper attributeDenormalizerHelper = new AttributeDenormalizerHelper();
		registerService(IAttributeDenormalizerHelper.class.getName(), attributeDenormalizerHelper);
		
		IMatchingPropertyAppenderHelper matchingPropertyAppenderHelper = new MatchingPropertyAppenderHelper();
		registerService(IMatchingPropertyAppenderHelper.class.getName(), matchingPropertyAppenderHelper);
		
		IGlossaryWriteExternalTermsHelper glossaryWriteExternalTermsHelper = new GlossaryWriteExternalTermsHelper();
		registerService(IGlossaryWriteExternalTermsHelper.class.getName(), glossaryWriteExternalTermsHelper);
		
		IDashboardMigrationHelper dashboardMigrationHelper = new DashboardMigrationHelper();
		registerService(IDashboardMigrationHelper.class.getName(), dashboardMigrationHelper);
		
		// Obtained from the class's getInstance rather than constructed here, so the registered
		// service is the object that call returns.
		IBaselineTypeSystemVersionCache baselineTypeSystemVersionCache = BaselineTypeSystemVersionCache.getInstance();
		registerService(IBaselineTypeSystemVersionCache.class.getName(), baselineTypeSystemVersionCache);
	}

	@Override
	public void registerServiceInfo(IServiceInfoRegistry serviceInfoRegistry) {
		for (RRCConstants.Service service : RRCConstants.Service.values()) {
			// The comparison uses != because enum constants are singletons, so identity tells
			// whether this is the Views constant.
			if(RRCConstants.Service.Views != service) { 
				// the views service is not registered
				serviceInfoRegistry.createServiceInfo(service.toString(), service.getName(), service.getNamespace(), service.getDisplayName(), "", service.getIndexRule(), service.getHistoryMode());
			}
		}
	}
	
	/**
	 * Returns the activator stored by start; callers get null if they run before the bundle has
	 * started.
	 */
	public static Activator getInstance() {
		return instance;
	}
	
	/**
	 * Delegates shutdown to RRSActivator and does not change the static instance.
	 */
	public void stop(BundleContext context) throws Exception {		
		super.stop(context);
	}
	
}
