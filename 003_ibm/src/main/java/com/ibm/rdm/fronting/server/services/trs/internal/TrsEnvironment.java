/*
 * Builds one shared environment through which the TRS code reaches the configuration cache,
 * project-area, storage, UID, indexing and other services, and through which it builds or
 * recognises fronting URLs. The private constructor reads configuration values, derives
 * slash-terminated URL prefixes from the front-side URL and each service's fronting name, and
 * looks up each service from the Activator. All of this is held in final fields, so the instance
 * state does not change after construction. Callers get the instance from instance(), then use
 * prefix tests and URL builders, or wrappers that forward to a service, some of which add a
 * preauthorized user or drop archived or invalid entries. UriResolver checks resolved relative
 * URLs against a service prefix, and VersionInfo_Workaround carries only a version URI.
 */
package com.ibm.rdm.fronting.server.services.trs.internal;

import com.google.common.base.Optional;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotImplementedException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.trs.TrsCommonHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.IUIDService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;
import com.ibm.team.repository.service.vvc.IVersionInfo;

import java.math.BigInteger;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class <b>centralizes all access</b> from the TRS service to all other
 * services.
 */
public final class TrsEnvironment {
	
	/**
	 * Hardcoded flags: opt-out baselines are not exposed and system types are
	 * excluded from VSHAPES.
	 */
	public static final boolean PROP_DoNotExposeOptOutBaselines = true, 
								PROP_VSHAPES_ExcludeSystemTypes = true;
	/**
	 * HIDDEN SINGLETON INSTANCE
	 */
	private static TrsEnvironment instance = null;
	/**
	 * Creates the instance lazily on the first call. The outer null test skips the lock once the
	 * instance exists, and the inner test is repeated under the class lock so that a thread which
	 * waited for the lock does not build a second instance.
	 */
	public static final TrsEnvironment instance() {
		if (instance == null) {
			synchronized(TrsEnvironment.class) {
				if (instance == null) {
					instance = new TrsEnvironment();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Both flags are read from Config once in the constructor and are logged at startup together
	 * with the hardcoded opt-out flag.
	 */
	public final boolean PROP_RemoveUnusedVersionedResources, PROP_TRS20Enabled;
	
	/**
	 * Only waitForIndexer uses this threshold, comparing it with the measured wait in milliseconds
	 * to decide whether to log a warning.
	 */
	private final int PROP_WaitForIndexingThreshold;
	/**
	 * If the configured value is < 1, 1024 is used as default
	 */
	public final int PROP_TRSBaseMembersPerPageMaxSize;
	
	// ---------------------------------------------------------------------
	
	/**
	 * Fronting operation-urls for storing
	 */
	public final String STORAGEURL_Resources, STORAGEURL_Types, STORAGEURL_Links;
	
	/**
	 * Helpers for resolving relative URLs against the fronting service URLs.
	 * 
	 * @see UriResolver
	 */
	public final UriResolver uriResolver_4Resources, uriResolver_4Types, uriResolver_4Links;
	
	/**
	 * Every prefix here ends in "/", so a startsWith test matches only URIs below that service
	 * path. A URI for a service whose name merely begins with the same letters does not match.
	 */
	private final String 
					RM_SERVER_URL_ ,
					
					RESOURCEPREFIX_Resources_
									,RESOURCEPREFIX_Links_
					
					// for matching Configuration and Baseline URIs coming to TRS
					,RESOURCEPREFIX_Cm_Stream_
					,RESOURCEPREFIX_Cm_Baseline_;
	/**
	 * Prefix of RM component URIs
	 */
private final String RESOURCEPREFIX_Cm_Component_;
					
	
	
	// ---------------------------------------------------------------------
	
	private final IConfig SERVICE_Config = Config.getInstance();
	/**
	 * Each service is looked up once in the constructor, and the wrapper methods below forward to
	 * these fields.
	 */
	private final IConfigurationCacheService SERVICE_ConfigurationCache;
	private final IProjectAreaService SERVICE_ProjectAreaService;
	private final IDefaultConfigurationService SERVICE_DefaultConfiguration;
	private final IProjectTypeSystemProvider SERVICE_ProjectTypeSystemProvider;
	private final IServiceInfoRegistry SERVICE_InfoRegistry;
	private final IUIDService SERVICE_UID;
	private final IStorageService SERVICE_Storage;
	private final RRSEventDispatcher SERVICE_EventDispatcher;
	private final IIndexingHelper SERVICE_IndexingHelper;
	private final IRMComponentService SERVICE_ComponentService;

	/**
	 * Built once and shared by every getProjectForResource call, so those lookups always run with
	 * the preauthorized user.
	 */
	private final RestParams restParamsWithPreauthUser;
	
	// =====================================================================
	// CONSTRUCTION/INITIALIZATION
	// =====================================================================
	
	private TrsEnvironment() {
		// The root URL is the configured front-side URL plus "/". String.valueOf turns a null
		// setting into the text "null". This assignment must come first, because
		// buildRmFrontingServiceUrl, called further down, reads RM_SERVER_URL_ and would see null
		// before it is set.
		RM_SERVER_URL_ = new StringBuilder(String.valueOf(SERVICE_Config.getRDMFrontSideURL()))
			.append("/")
		.toString();
		
		// initialize flag Properties 
		PROP_RemoveUnusedVersionedResources =  SERVICE_Config.getRDMTRSVersionedResourceDeleteUnused();
		PROP_TRS20Enabled = SERVICE_Config.getRDMTRS20Enabled();
		
		// Used as a millisecond limit on the indexer wait time.
		PROP_WaitForIndexingThreshold = SERVICE_Config.getIndexerWarningThreshold();
			
			// A configured page size below 1 falls back to 1024. For example, 0 or -5 gives 1024,
			// while 500 stays 500.
			int nBaseMembersPerPage = SERVICE_Config.getRDMTRSBaseMembersPerPageMaxSize();
			
		PROP_TRSBaseMembersPerPageMaxSize = nBaseMembersPerPage < 1 
				? 1024
				: nBaseMembersPerPage;
			
		// Logged at warn level, so the effective flag values appear in the log whatever trace
		// level is set.
		logFlagValue("TRS20Enabled", PROP_TRS20Enabled);
		logFlagValue("RemoveUnusedVersionedResources", PROP_RemoveUnusedVersionedResources);
		logFlagValue("DoNotExposeOptOutBaselines", PROP_DoNotExposeOptOutBaselines);
		
		// ---------------------------------------------------------------------

		// initialize Resource operation-URLS for Storage
		STORAGEURL_Resources =  buildRmFrontingServiceUrl(RRCConstants.Service.Resources);
		// Each storage URL is the root plus the service's fronting name. With root F and fronting
		// name N, the result is "F/N" with no trailing slash.
		STORAGEURL_Types =  buildRmFrontingServiceUrl(RRCConstants.Service.Types);
		STORAGEURL_Links =  buildRmFrontingServiceUrl(RRCConstants.Service.Links);
		
		// Adding "/" turns the resources URL into the prefix used by versionToVersionedUri,
		// moduleStructureVersionedUri and the resources resolver.
		RESOURCEPREFIX_Resources_ =  new StringBuilder(STORAGEURL_Resources)
			.append("/")
		.toString();
		
		RESOURCEPREFIX_Links_ =  new StringBuilder(STORAGEURL_Links)
			.append("/")
		.toString();
		
		// With root F and configurations fronting name N, the stream prefix is "F/N/stream/", and
		// the baseline prefix below is "F/N/baseline/". isRmStreamOrBaseline tests against both.
		RESOURCEPREFIX_Cm_Stream_ =  new StringBuilder(buildRmFrontingServiceUrl(RRCConstants.Service.RmConfigurations, "stream"))
			.append("/")
		.toString();
		
		RESOURCEPREFIX_Cm_Baseline_ =  new StringBuilder(buildRmFrontingServiceUrl(RRCConstants.Service.RmConfigurations, "baseline"))
			.append("/")
		.toString();
		
		/*
		 * @see {@link RRCConstants.Service.RmComponents}
		 */
		RESOURCEPREFIX_Cm_Component_ =  new StringBuilder(buildRmFrontingServiceUrl(RRCConstants.Service.RmComponents))
			.append("/")
		.toString();
		
		// initialize inner services
		
		SERVICE_ConfigurationCache = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
		// Each of these casts depends on the Activator returning an object of the requested
		// interface type.
		SERVICE_ProjectAreaService = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
		SERVICE_DefaultConfiguration = (IDefaultConfigurationService)Activator.getInstance().getService(IDefaultConfigurationService.class);
		SERVICE_ProjectTypeSystemProvider = (IProjectTypeSystemProvider)Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		
		SERVICE_InfoRegistry = (IServiceInfoRegistry)Activator.getInstance().getService(IServiceInfoRegistry.class);
		
		SERVICE_UID = (IUIDService)Activator.getInstance().getService(IUIDService.class);
		
		SERVICE_Storage = (IStorageService)Activator.getInstance().getService(IStorageService.class);
		
		SERVICE_EventDispatcher = (RRSEventDispatcher)Activator.getInstance().getService(RRSEventDispatcher.class);
		
		SERVICE_IndexingHelper = (IIndexingHelper)Activator.getInstance().getService(IIndexingHelper.class);
		
		SERVICE_ComponentService = (IRMComponentService)Activator.getInstance().getService(IRMComponentService.class);
		
		// A RestParams carrying the preauthorized user, kept for the getProjectForResource
		// wrapper.
		restParamsWithPreauthUser = new RestParams().setPreauthorizedUser();
		
		// ---------------------------------------------------------------------

		uriResolver_4Resources = new UriResolver(RelativeUriHelper.getRequirementUrl(), RESOURCEPREFIX_Resources_);
		// The types resolver gets its slash-terminated prefix built inline, because no separate
		// types prefix field is kept.
		uriResolver_4Types = new UriResolver(RelativeUriHelper.getTypesUrl(), new StringBuilder(STORAGEURL_Types).append("/").toString());
		uriResolver_4Links = new UriResolver(RelativeUriHelper.getLinkUrl(), RESOURCEPREFIX_Links_);
	}
	
	// =====================================================================
	// PUBLIC UTILITY
	// =====================================================================
	
	/**
	 * A storage URL used within {@link IStorageService} related code.
	 */
	public String buildServiceStorageUrl(RRCConstants.Service service) {
		// Appends the storage name straight to the configured JFS storage URL with no separator,
		// so any "/" between them has to come from the configured value.
		return new StringBuilder(String.valueOf(SERVICE_Config.getJFSStorageUrl()))
			.append(service.getStorageName())
		.toString();
	}
	
	public String getJFSProjectAreasUrl() {
		return SERVICE_Config.getJFSProjectAreasUrl();
	}
	
	
	public int getChangeLogSpanDuringRebase() {
		// A negative configured span is clamped to 0. For example, -3 gives 0 and 10 stays 10.
		int nSpan = SERVICE_Config.getRDMTRSRebaseChangeLogPreserving();
		if (nSpan < 0) {
			nSpan = 0;
		}
		
		return nSpan;
	}
	
	/**
	 * RM_SERVER_URL_ already ends in "/", so sUrlPath is expected without a leading slash.
	 * Otherwise the result contains "//".
	 */
	public String buildRmFronfingUrl(String sUrlPath) {
		return new StringBuilder(RM_SERVER_URL_)
			.append(sUrlPath)
		.toString();
	}
	
	/**
	 * Builds the fronting URL of the given service, with the given path
	 * segments appended.
	 */
	public String buildRmFrontingServiceUrl(RRCConstants.Service service, String... sSegments) {
		// Joins the fronting name with each segment, putting "/" before every segment. For
		// example, name N with segment "stream" gives "F/N/stream", and no segments (or a null
		// array) gives "F/N".
		StringBuilder strBuilder = new StringBuilder(service.getFrontingName());
		
			if (sSegments != null && sSegments.length > 0) {
				for (String sSegment : sSegments) {
					strBuilder.append("/")
						.append(sSegment);
				}
			}
			
		return new StringBuilder(RM_SERVER_URL_)
			.append(strBuilder.toString())
		.toString();
	}
	
	/**
	 * Cuts off as many leading characters as RM_SERVER_URL_ has, without checking that the prefix
	 * is actually there. The input must therefore begin with the root URL, and an input shorter
	 * than the root throws StringIndexOutOfBoundsException.
	 */
	public String removeRmFrontingUrl(String sUrl) {
		return sUrl.substring(RM_SERVER_URL_.length());
	}

	/**
	 * True only for a non-null URI that starts with the component prefix, so a null URI gives
	 * false.
	 */
	public boolean isRmComponentUri(String sUri) {
		if (sUri == null) {
			return false;
		}
		
		if (sUri.startsWith(RESOURCEPREFIX_Cm_Component_)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only when the URI lies below the stream prefix or the baseline prefix, so a null URI
	 * gives false.
	 */
	public boolean isRmStreamOrBaseline(String sConfigurationUri) {
		if (sConfigurationUri == null) {
			return false;
		}
		
		if (
			sConfigurationUri.startsWith(RESOURCEPREFIX_Cm_Stream_)
			|| sConfigurationUri.startsWith(RESOURCEPREFIX_Cm_Baseline_) 
		) {
			return true;
		}

		return false;
	}
	
	/**
	 * Both conditions must hold. Because of short-circuit evaluation, the project opt-in test and
	 * the default-configuration lookup run only for stream or baseline URIs. Every rejection is
	 * traced along with both URIs.
	 */
	public boolean isTrs20ExposedContext(String sProjectUri, final String sConfigurationUri) {
		if (isRmStreamOrBaseline(sConfigurationUri) && isOptInProjectOrOptOutDefaultStream(sProjectUri, sConfigurationUri)) {
			return true;
		}
		
		TrsLogger.trace("Configuration <%s> in project <%s> is excluded from TRS 2.0 processing", sConfigurationUri, sProjectUri);

		return false;
	}
	
	/**
	 * For the given Configuration URI fronted by this service, returns the
	 * corresponding Configuration Selections URI. It is assumed that the input
	 * given as <code>sConfigurationUri</code> is already fronted.
	 * 
	 * @param sConfigurationUri
	 *            Fronted stream or baseline Configuration URI
	 * @return the Selections URI, or <code>null</code> if the URI is not an RM stream or baseline
	 */
	public String configurationToSelectionsUri(String sConfigurationUri) {
		// A null input returns null without any trace. A non-stream, non-baseline URI is traced
		// and also returns null.
		if (sConfigurationUri == null) {
			return null;
		}

		if (isRmStreamOrBaseline(sConfigurationUri)) {
			URIUtil.ParsedURI uri = URIUtil.parse(sConfigurationUri);
			String sPath = uri.toPath().toString();

			// String.replace rewrites every occurrence of the CM service path inside the path, and
			// only the path is changed, through setPath.
			sPath = sPath.replace(TrsCommonHelper.SERVICE_PATH_Cm, TrsCommonHelper.SERVICE_PATH_ConfigSelections);
			sConfigurationUri = uri.setPath(sPath).toString();

			return sConfigurationUri;
		}
		
		TrsLogger.trace("configurationToSelectionsUri: Not able to convert provided Configuration URI into Selections URI, <%s>"
				, sConfigurationUri);
		return null;
	}
	
	/**
	 * For provided version URI
	 * <ul>
	 * <li>if it starts with {@link #RESOURCEPREFIX_Resources_} -&gt; call {@link TrsCommonHelper#resourceVersionToVersionedUri(String)}
	 * <li>if it starts with {@link #RESOURCEPREFIX_Links_} -&gt; call {@link TrsCommonHelper#linkVersionToVersionedUri(String)}
	 * </ul>
	 * 
	 * and return its output.
	 * 
	 * <p>
	 * Otherwise return <code>null</code>.
	 */
	public String versionToVersionedUri(String sVersionUri) {
		// The input must not be null. The resources prefix is tested before the links prefix, and
		// a URI that matches neither returns null.
		if (sVersionUri.startsWith(RESOURCEPREFIX_Resources_)) {
			return TrsCommonHelper.resourceVersionToVersionedUri(sVersionUri);
		}
		else if (sVersionUri.startsWith(RESOURCEPREFIX_Links_)) {
			return TrsCommonHelper.linkVersionToVersionedUri(sVersionUri);
		}
		
		return null;
	}
	
	/**
	 * Only modules under the resources prefix are handled. The module and structure-version URIs
	 * are first combined into a TRS module structure URI, which is then converted the same way as
	 * a resource version. Any other module URI returns null.
	 */
	public String moduleStructureVersionedUri(String sModuleUri, String sStructureVersionUri) {
		if (sModuleUri.startsWith(RESOURCEPREFIX_Resources_)) {
			return TrsCommonHelper.resourceVersionToVersionedUri(
							TrsCommonHelper.constructTrsModuleStructureUri(sModuleUri, sStructureVersionUri)
					);
		}
		
		return null;
	}
	
	// =====================================================================
	// PUBLIC WRAPPERS
	// =====================================================================
	
	/**
	 * Returns all RM project areas in the repository.
	 * 
	 * @see IProjectAreaService#getProjectAreas()
	 */
	public List<IJAFProjectArea> getProjectAreas(){
		return SERVICE_ProjectAreaService.getProjectAreas();
	}
	
	/**
	 * Returning a URI of RM ProjectArea for provided ID
	 * 
	 * @see IProjectAreaService#getURIForProjectAreaFromId(String)
	 */
	public Optional<String> getURIForProjectAreaFromId(String sProjectId) {
		// A null ID returns absent without calling the project-area service.
		if (sProjectId == null) {
			return Optional.absent();
		}
		
		return SERVICE_ProjectAreaService.getURIForProjectAreaFromId(sProjectId);
	}
	
	/**
	 * @see IProjectAreaService#getProjectForResource(String, RestParams)
	 */
	public String getProjectForResource(String sUri) {
		return SERVICE_ProjectAreaService.getProjectForResource(sUri, restParamsWithPreauthUser);
	}
	
	/**
	 * @see IProjectAreaService#isValidProject(String)
	 */
	public boolean isValidProject(String sProjectUri) {
		return SERVICE_ProjectAreaService.isValidProject(sProjectUri);
	}
	
	/**
	 * @see IRMComponentService#isValidComponent(String)
	 */
	public boolean isValidComponent(String sComponentUri) {
		return SERVICE_ComponentService.isValidComponent(sComponentUri);
	}
	
	
	/**
	 * @see ProjectAreaService#isCMEnabled(String)
	 */
	public static boolean isProjectOptedIn(String sProjectUri) {
		// Static, so opt-in checks work without the singleton. It forwards to ProjectAreaService's
		// static isCMEnabled.
		return ProjectAreaService.isCMEnabled(sProjectUri);
	}
	
	/**
	 * @see IProjectTypeSystemProvider#getProjectTypesystem(String, String)
	 */
	public IProjectTypeSystem getProjectTypeSystem(String projectUrl, String configuration) {
		return SERVICE_ProjectTypeSystemProvider.getProjectTypesystem(projectUrl, configuration);
	}
	
	/**
	 * Checks whether the link type is one of the restricted OSLC link types.
	 */
	public static boolean isClmLinkType(String sLinkTypeWellKnownUri) {
		// Static membership test against the restricted OSLC link type set held by
		// DiscoveredLinksUtil.
		return DiscoveredLinksUtil.restrictedOSLCLinkTypes.contains(sLinkTypeWellKnownUri);
	}
	
	public boolean configurationExists(String sConfigurationUri) {
		return SERVICE_ConfigurationCache.exists(sConfigurationUri);
	}
	
	/**
	 * @return TRUE, if the provided configuration URI is archived
	 * 
	 * @see IConfigurationCacheService#isConfigurationArchived(String)
	 */
	public boolean isConfigurationArchived(String sConfigurationUri) {
		return SERVICE_ConfigurationCache.isConfigurationArchived(sConfigurationUri);
	}
	
	/**
	 * @see IConfigurationCacheService#getIsBaseline(String)
	 */
	public boolean isBaseline(String sConfigurationUri) {
		return SERVICE_ConfigurationCache.getIsBaseline(sConfigurationUri);
	}
	
	/**
	 * @see IConfigurationCacheService#findProjectForConfiguration(String)
	 */
	public String getProjectForConfiguration(String sConfigurationUri) {
		return SERVICE_ConfigurationCache.findProjectForConfiguration(sConfigurationUri);
		
	}
	
	/**
	 * @see IConfigurationCacheService#getVersionsForConcepts(String, Collection)
	 */
	public Map<String,IVersionInfo> getVersionsForConcepts(String sConfigurationUri, Collection<String> listConceptUris) {
		return SERVICE_ConfigurationCache.getVersionsForConcepts(sConfigurationUri, listConceptUris);
	}
	
	/**
	 * Looks up one concept at a time instead of in bulk. A single CoreParams is reused, and only
	 * its concept URI changes between iterations. Null or empty input returns null rather than an
	 * empty map. Duplicate concept URIs leave one map entry. Every value is a
	 * VersionInfo_Workaround, so callers may only use getVersion.
	 */
	public Map<String,IVersionInfo> getVersionsForConcepts_Workaround(String sConfigurationUri, Collection<String> listConceptUris) {
		if (listConceptUris == null || listConceptUris.isEmpty()) {
			return null;
		}
		
		// Looks up the current version of each concept one by one instead of in bulk

		Map<String, IVersionInfo> mapVersionsForConcepts = new HashMap<String, IVersionInfo>();
		CoreParams coreParamsWConfig = new CoreParams();
						coreParamsWConfig.setConfigurationUri(sConfigurationUri);
		
		String sVersionUri;
		for (String sConceptUri : listConceptUris) {
			coreParamsWConfig.setConceptUri(sConceptUri);
			
			sVersionUri = SERVICE_ConfigurationCache.getVersion(coreParamsWConfig);
			mapVersionsForConcepts.put(sConceptUri, new VersionInfo_Workaround(sVersionUri));
		}
		
		return mapVersionsForConcepts;
	}

	/**
	 * @see IConfigurationCacheService#getParentConfiguration(String)
	 */
	public String getParentConfiguration(String sConfigurationUri) {
		return SERVICE_ConfigurationCache.getParentConfiguration(sConfigurationUri);
	}
	
	/**
	 * @see IConfigurationCacheService#getComponent(String)
	 */
	public String getComponentForConfiguration(String sConfigurationUri) {
		return SERVICE_ConfigurationCache.getComponent(sConfigurationUri);
	}
	
	/**
	 * Returns all non-archived configurations of the project.
	 * 
	 * @see IConfigurationCacheService#findConfigurationsForProject_ComponentAware
	 */
	public Collection<String> getAllConfigurationsForProject(String sProjectUri) {
		// The collection returned by the cache is filtered in place and returned as the same
		// object, so it must support Iterator.remove.
		Collection<String> listConfigurationUris = SERVICE_ConfigurationCache.findConfigurationsForProject_ComponentAware(sProjectUri, true, true, false);
		
		removeArchivedConfigurations(listConfigurationUris);
		
		return listConfigurationUris;
	}
	
	/**
	 * Returns all valid components of the project.
	 * 
	 * @see IConfigurationCacheService#getComponentsForProject(String)
	 */
	public Collection<String> getAllComponentsForProject(String sProjectUri) {
		// Drops components for which isValidComponent is false, in place, making one
		// component-service call per element. A null collection from the cache is returned
		// unchanged.
		Collection<String> listComponentUris = SERVICE_ConfigurationCache.getComponentsForProject(sProjectUri);
		
		if (listComponentUris != null) {
			Iterator<String> iterator = listComponentUris.iterator();
			String sComponentUri;
			while(iterator.hasNext()) {
				sComponentUri = iterator.next();
				
				if (!isValidComponent(sComponentUri)) {
					iterator.remove();
				}
			}
		}
		
		return listComponentUris;
	}
	
	public String getProjectForComponent(String sComponentUri) {
		// The project of a component is taken from the cache's associated context for that
		// component URI.
		return SERVICE_ConfigurationCache.getAssociatedContext(sComponentUri);
	}
	
	public Collection<String> getAllConfigurationsForComponent(String sComponentUri) {
		// Same filtering as getAllConfigurationsForProject, but starting from the configurations
		// of one component.
		Collection<String> listConfigurationUris = SERVICE_ConfigurationCache.findConfigurationsForComponent(sComponentUri, true, true, false);
		
		removeArchivedConfigurations(listConfigurationUris);
		
		return listConfigurationUris;
	}

	public String getCurrentVersionInConfiguration(String sConfigurationUri, String sConceptUri) {
		CoreParams coreParams = new CoreParams();
												// Fresh parameters are built on each call, carrying
												// the preauthorized user, the configuration and the
												// concept.
												coreParams.setPreauthorizedUser();
												coreParams.setConfigurationUri(sConfigurationUri);
												coreParams.setConceptUri(sConceptUri);
		
		return SERVICE_ConfigurationCache.getVersion(coreParams);
	}
	
	/**
	 * @see IConfigurationCacheService#getVersionHistoryInConfiguration(String, String)
	 */
	public List<IVersionHistoryEntry> getVersionHistoryInConfiguration(String sConfigurationUri, String sConceptUri) {
		return SERVICE_ConfigurationCache.getVersionHistoryInConfiguration(sConfigurationUri, sConceptUri);
	}
	
	/**
	 * @see IUIDService#getAndIncrementNextNumber
	 */
	public BigInteger nextOrderNumber(RRCConstants.Service service, int size) {
		// The service's storage name is the counter key. The caller passes size through to
		// getAndIncrementNextNumber and gets back a BigInteger.
		return SERVICE_UID.getAndIncrementNextNumber(service.getStorageName(), null, size);
	}
	
	/**
	 * @see IDefaultConfigurationService#getDefaultProjectConfiguration(RestParams)
	 */
	public String getProjectDefaultConfiguration(String projectArea) {
		
		// A fresh RestParams is built on each call, and only the project context is set on it.
		RestParams restParams = new RestParams();
		restParams.setProjectContext(projectArea);
		
		return SERVICE_DefaultConfiguration.getDefaultProjectConfiguration(restParams);
	}
	
	/**
	 * @param sResourceUrl The RM Resource URI to get the mapping for
	 * 
	 * @see IServiceInfoRegistry#getResourceMapping(String)
	 */
	public IRRSResourceMapping getResourceMapping(String sResourceUrl) {
		return SERVICE_InfoRegistry.getResourceMapping(sResourceUrl);
	}
	
	/**
	 * Fresh storage parameters are built on each call, combining the storage URL, the
	 * preauthorized user and the caller's iterator ID, and the service response is returned
	 * unchanged.
	 */
	public IServiceResponse iterateStorage(String sStorageUrl, String sIteratorId) {
		final StorageParams params = new StorageParams();
									params.setURI(sStorageUrl);
									params.setPreauthorizedUser();
									params.setIteratorId(sIteratorId);
		
		final IServiceResponse response = SERVICE_Storage.iterate(params);
		
		return response;
	}
	
	/**
	 * @see RRSEventDispatcher#getAreTherePendingEvents()
	 */
	public boolean getAreTherePendingEvents() {
		return SERVICE_EventDispatcher.getAreTherePendingEvents();
	}
	/**
	 * @see IIndexingHelper#waitForIndexing()
	 */
	public void waitForIndexer() {
		TrsLogger.debug("[TrsEnvironment] Waiting for the JTS indexer...");
		
		// Measures wall-clock time around the blocking wait. For example, with a threshold of 5000
		// a wait of 7200 ms logs a warning, while a wait of 3000 ms logs only the debug line
		// above.
		long startIndexWait = System.currentTimeMillis();
		SERVICE_IndexingHelper.waitForIndexing();
		
		long waitTime = System.currentTimeMillis()-startIndexWait;
		
		if (waitTime > PROP_WaitForIndexingThreshold) {
			TrsLogger.warn("[TrsEnvironment] Waited %d ms for indexing to complete.", waitTime);
		}
	}

	// =====================================================================
	// PRIVATE UTILITY
	// =====================================================================
	
	/**
	 * Returns <code>true</code> if the project is opted in, or if the given
	 * configuration is the default configuration of the (opted-out) project.
	 */
	private boolean isOptInProjectOrOptOutDefaultStream(String sProjectUri, String sConfigurationUri) {
		// A null project gives false. An opted-in project gives true without looking up its
		// default configuration. Otherwise the configuration must equal the project's default, and
		// sConfigurationUri must be non-null for the equals call, which holds when it is reached
		// from isTrs20ExposedContext.
		if (sProjectUri == null) {
			return false;
		}
		
		boolean bIsOptInProject = isProjectOptedIn(sProjectUri);
		
		if (bIsOptInProject) {
			return true;
		}
		 
		String sDefaultConfigurationUri = getProjectDefaultConfiguration(sProjectUri);
		
		return sConfigurationUri.equals(sDefaultConfigurationUri);
	}
	
	/**
	 * Removes archived configurations from the provided collection of configurations.
	 */
	private void removeArchivedConfigurations(Collection<String> listConfigurationUris) {
		// A null collection is ignored. Each element costs one isConfigurationArchived call, and
		// archived ones are removed through the iterator to avoid a
		// ConcurrentModificationException.
		if (listConfigurationUris != null) {
			
			Iterator<String> iterator = listConfigurationUris.iterator();
			
			String sConfigurationUri;
			while(iterator.hasNext()) {
				sConfigurationUri = iterator.next();
				if (isConfigurationArchived(sConfigurationUri)) {
					iterator.remove();
				}
			}
		}
	}
	
	private static void logFlagValue(String sFlagName, boolean bFlagValue) {
		// Writes lines such as "TRS20Enabled is TRUE".
		TrsLogger.warn("%s is %s", sFlagName, bFlagValue ? "TRUE" : "FALSE");
	}
	
	// =====================================================================
	// UTILITY CLASSES
	// =====================================================================
	
	/**
	 * Helper for resolving relative URLs that we specified
	 */
	public final static class UriResolver {
		/**
		 * The base URI is parsed with URI.create, which throws IllegalArgumentException if the
		 * configured relative URL is not valid URI syntax.
		 */
		private final URI uriResolving;
		private final String sServiceFrontingUrl;
		
		protected UriResolver(String sRelativeUri, String sServiceFrontingUrl) {
			uriResolving = URI.create(sRelativeUri);
			this.sServiceFrontingUrl = sServiceFrontingUrl;
		}
		
		/**
		 * Resolves the argument against the base with java.net.URI rules, so an absolute argument
		 * comes back unchanged and passes only if it already lies under the service prefix. Any
		 * result outside that prefix gives null, and a string that is not a valid URI throws
		 * IllegalArgumentException.
		 */
		public String resolveUri(String uri) {
			URI resolvedURI = uriResolving.resolve(uri);
			
			if (resolvedURI != null) {
				String sResolvedURI = resolvedURI.toString();
				
				if (sResolvedURI.startsWith(sServiceFrontingUrl)) {
					return sResolvedURI;
				}
			}
				
			return null;
		}
	}
	
	/**
	 * Version info holding only the version URI.
	 */
	private final static class VersionInfo_Workaround implements IVersionInfo {

		/**
		 * The only state kept is the version URI, which may be null when the cache had no version
		 * for the concept.
		 */
		private final String sVersionUri;
		
		protected VersionInfo_Workaround(String sVersionUri) {
			this.sVersionUri = sVersionUri;
		}
		
		@Override
		public String getVersion() {
			return sVersionUri;
		}

		/**
		 * Storage is not tracked, so any call to getStorage throws NotImplementedException.
		 */
		public String getStorage() {
			throw new NotImplementedException();
		}
		
	}

	/**
	 * Scans the project areas in list order and returns the URL of the first non-archived one
	 * whose name matches exactly. When archived and live projects share a name, only the live one
	 * can match. If none matches, it returns null.
	 */
	public String getValidProjectUrl(String projectName) {
		List<IJAFProjectArea> projects = getProjectAreas();
		for (IJAFProjectArea ijafProjectArea : projects) {
			if (!ijafProjectArea.isArchived() && ijafProjectArea.getName().equals(projectName)) {
				return ijafProjectArea.getUrl();
			}
		}
		return null;
	}

}
