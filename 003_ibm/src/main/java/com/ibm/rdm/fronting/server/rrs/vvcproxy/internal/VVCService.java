package com.ibm.rdm.fronting.server.rrs.vvcproxy.internal;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.spi.AbstractOrdinaryService;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.ConfigurationMetadata;
import com.ibm.rdm.fronting.server.services.vvc.GlobalConfigurationParams;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.services.vvc.IVersionMapping;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.services.vvc.VersionMappingParameters;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.gc.sdk.service.exception.GcSdkGcRequestNoResultsException;
import com.ibm.team.jfs.app.xml.binding.Namespace;
import com.ibm.team.jfs.app.xml.binding.Namespaces;
import com.ibm.team.jfs.app.xml.binding.XPathLocation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class VVCService extends AbstractOrdinaryService<CoreParams> implements IVVCService {

	private static final String OSLC_CM_NAMESPACE = "http://open-services.net/ns/cm#";
	private static final PerfLog.ProfilingLogger vvcprofiling = PerfLog.vvcprofiling;

	/**
	 * The type of dng specific link (tracks change set) returned in the payload
	 * of changeset retrieval to determine if it is linked to any approved
	 * change request
	 */
	private static final String CM_TRACKS_CHANGE_SET = OSLC_CM_NAMESPACE + "tracksChangeSet";
	/**
	 * This list will have the types of links that have change set URI as
	 * subject in the approved status required scenarios
	 */
	private List<String> LINK_TYPES = Arrays.asList(CM_TRACKS_CHANGE_SET);

	private static final String CHANGE_SET_REQUIRED = "changesetRequired";

	private static final String APPROVED_CHANGE_SET_REQUIRED = "approvedChangesetRequired";

	/**
	 * Maps a configuration URI to its change management setting. Entries have no expiry, so a
	 * changed setting stays stale until invalidateChangeManagementSettingCacheForConfiguration is
	 * called for that exact URI.
	 */
	private final LoadingCache<String, String> changeManagementSettingsCache = CacheBuilder.newBuilder().recordStats()
			.build(new CacheLoader<String, String>() {
				@Override
				public String load(final String key) throws Exception {

					// Only the last path segment is used as the stream id. For example,
					// ".../cm/stream/_abc" becomes "_abc". A URI with no "/" uses the whole key.
					String streamId = key.substring(key.lastIndexOf("/") + 1);

					final String storageUrl = Config.getInstance().getJFSStorageUrl()
							+ RRCConstants.Service.RmConfigurations.getStorageName() + "/" + streamId;

					StorageParams storageParams = new StorageParams();
					storageParams.setURI(storageUrl);

					IServiceRequest get = IStorageService.RETRIEVE.create(storageParams);
					try {
						IServiceResponse response = get.execute();
						Model model = (Model) response.getAdapter(Model.class);
						ConfigurationMetadata configMetadata = ConfigurationMetadata.fromModel(model, streamId);
						return configMetadata.changeManagementSetting;
					} catch (NotFoundException e) {
						// A stream with no stored metadata is cached as "None". That value matches
						// neither required setting, so change sets count as not required.
						return "None";
					}
				}
			});

	/**
	 * Does nothing when there is no concept URI. Otherwise it replaces the concept URI with a
	 * bookmarks URL built from the front-side URL and the fronting resource name.
	 */
	public void convertConceptUriForBookmark(CoreParams p) {
		String conceptUri = p.getConceptUri();
		if (conceptUri == null)
			return;
		IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance()
				.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(conceptUri);
		conceptUri = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Bookmarks.getFrontingName() + "/"
				+ resourceMapping.getFrontingResourceName();
		p.setConceptUri(conceptUri);
	}

	
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.vvc.IVVCService#isConfigurationMutable(com.ibm.rdm.fronting.server.services.vvc.MappingParameters)
	 */
	public boolean isConfigurationMutable(MappingParameters p) {
		PerfLog perf = PerfLog.getInstanceWithProfiling(vvcprofiling,"isConfigurationMutable");
		try {
			IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance()
					.getService(IConfigurationCacheService.class);

			boolean canUpdate = configurationCacheService.getIsMutable(p.getConfigurationUri());
			perf.endTiming(canUpdate);
			return canUpdate;
		}
		catch (Exception e) {
			perf.endTiming(e);
			// Checked exceptions are rethrown unchecked, after the failure has been timed.
			throw Throwables.propagate(e);
		}
	}

	@Override
	public IVersionMapping getVersionMappingFromConceptConfigUrl(VersionMappingParameters vmp) {
		return ConfigurationVersionMapping.createFromConceptConfigUrl(vmp);
	}

	/**
	 * 
	 * Get the local RDM stream that is the working configuration for this request, chosen from the local
	 * configurations of the request's global configuration.
	 * 
	 * @throws RRSException
	 *           if no suitable configuration can be determined
	 */
	public String getWorkingConfiguration(CoreParams p) {

		// First get configs from Global Configuration
		List<String> contributions = getConfigurationsOfaGlobalConfiguration(p);
		return getWorkingConfiguration(p, contributions);
	}

	/**
	 * Get the working configuration should be the first configuration linked from the given contributions.
	 */
	public String getWorkingConfiguration(CoreParams p, List<String> contributions) {
		PerfLog perf = PerfLog.getInstanceWithProfiling(vvcprofiling,"getWorkingConfiguration");
		String configurationFrontsideUrl = Config.getInstance().getRDMFrontSideURL();
		IConfigurationCacheService vvc = (IConfigurationCacheService) Activator.getInstance().getService(
				IConfigurationCacheService.class);

		// First choice: a local contribution that contains the concept
		for (String contribution : contributions) {
			// The trailing "/" limits the match to URIs under this server's path. A contribution
			// from another server whose URL only begins with the same characters is not counted as
			// local.
			if (contribution.startsWith(configurationFrontsideUrl + "/")) {
				QueryScopeParameters qsp = p.init(new QueryScopeParameters());
				qsp.setConceptUri(p.getConceptUri());
				qsp.setConfigurationUri(contribution);
				if (vvc.isConceptInConfiguration(qsp)) {
					perf.endTiming(contribution);
					return contribution;
				}
			}
		}

		// Next: a local contribution that belongs to the component of the concept
		Collection<String> configsForComponent = Sets.newHashSet();
		// When there is no component, this falls back to every configuration in the project
		// context. When the project context is also null, the set stays empty and the second pass
		// cannot match.
		if (p.getComponent() != null) {
			configsForComponent = vvc.findConfigurationsForComponent(p.getComponent(), true, true, true);
		}
		else {
			logger.warn("getWorkingConfiguration - No Component Defined so attempting to retrieve configs for ALL components in the project context. "
					+ p.toString());
			if (p.getProjectContext() != null) {
				configsForComponent = vvc.findConfigurationsForProject_ComponentAware(p.getProjectContext(), true, true,
						true);
			}
		}

		for (String contribution : contributions) {
			if (contribution.startsWith(configurationFrontsideUrl + "/") && configsForComponent.contains(contribution)) {
				perf.endTiming(contribution);
				return contribution;
			}
		}

		// Timing ends here with no result, because both passes over the contributions found
		// nothing.
		perf.endTiming();
		// If the project is yet to be opted into VVC
		if (p.getProjectContext() != null && !ProjectAreaService.isCMEnabled(p.getProjectContext())) {
			IDefaultConfigurationService defConService = (IDefaultConfigurationService) Activator.getInstance()
					.getService(IDefaultConfigurationService.class);
			String retrievedDefaultConfiguration = defConService.getDefaultProjectConfiguration((RestParams) p
					.copy(new RestParams()));
			if (retrievedDefaultConfiguration != null)
				return retrievedDefaultConfiguration;
		}
		// Thrown as not-found. The cause is a 404 no-results exception, so callers can treat it
		// like an empty global configuration result.
		throw RRSException.newNotFoundException(RRSNLS.getNLS(ServerMessages.class).VvcClient_ArtifactNotFoundInGC)
				.initCause(new GcSdkGcRequestNoResultsException(404));
	}

	public List<String> getConfigurationsOfaGlobalConfiguration(CoreParams p) {

		IGlobalConfigurationService gcs = (IGlobalConfigurationService) Activator.getInstance().getService(
				IGlobalConfigurationService.class);

		GlobalConfigurationParams gcParams = p.init(new GlobalConfigurationParams());
		Optional<List<String>> localConfigs = gcs.getLocalConfigURIsForGC(gcParams);
		// A global configuration with no local configurations gives an empty list. The working
		// configuration lookup then falls straight through to the default or not-found path.
		if (!localConfigs.isPresent()) {
			return Collections.emptyList();
		}

		return localConfigs.get();
	}

	@Override
	protected String getServiceName() {
		return VVCService.class.getName();
	}

	@Override
	/**
	 * This API checks to see if the resource with the given URI is linked to
	 * the given configuration
	 */
	public boolean isResourceVisible(String resourceURI, String configuration, boolean isGlobal) {
		// convert materialized view resource url to view resource url
		if (resourceURI != null && OSLC20ContentHandler.isMaterializedViewURI(resourceURI))
			resourceURI = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(resourceURI).toString();

		boolean isVisible = false;
		IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance()
				.getService(IConfigurationCacheService.class);
		QueryScopeParameters p = new QueryScopeParameters();
		p.setConceptUri(resourceURI);
		// isGlobal decides whether configuration is read as a global or a local configuration URI.
		// Passing the wrong kind gives a lookup against the wrong scope.
		if (isGlobal) {
			p.setGlobalConfigurationUri(configuration);
			isVisible = configurationCacheService.isConceptInGlobalConfiguration(p);
		}
		else {
			p.setConfigurationUri(configuration);
			isVisible = configurationCacheService.isConceptInConfiguration(p);
		}
		return isVisible;
	}

	/**
	 * This method takes a stream uri as request parameter and returns true if
	 * change sets are mandatory for checking in artifact deltas to that stream <br>
	 * Implementation: First check the ConfigMetaData (obtained from the
	 * configuration uri) to see if its a stream - if not return false These
	 * checks are done since change set requirement only works for stream and
	 * also configMetaData is cached and hence avoids any performance hit in
	 * retrieval Then check the cached change management setting of the stream
	 */
	public boolean areManualChangeSetsRequiredForStream(MappingParameters p) {
		String configurationUri = p.getConfigurationUri();
		IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) ServiceManager.getService(
				this, IConfigurationCacheService.class);
		// Only streams can require change sets. The stream check comes from the configuration
		// cache, so the settings storage is read only for streams.
		if (configurationCacheService.getIsStream(configurationUri)) {
			String changeManagementSetting = getChangeManagementSettingForConfiguration(p);

			// Both settings require change sets. Only the approved setting also requires approval
			// before delivery.
			if (CHANGE_SET_REQUIRED.equals(changeManagementSetting)
					|| APPROVED_CHANGE_SET_REQUIRED.equals(changeManagementSetting)) {
				return true;

			}
		}
		return false;
	}

	private String getChangeManagementSettingForConfiguration(MappingParameters p) {
		String configurationUri = p.getConfigurationUri();
		try {
			// A loader failure comes back as ExecutionException and is rethrown unchecked.
			return changeManagementSettingsCache.get(configurationUri);
		} catch (ExecutionException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * This method returns true if delivery of a validated changeset <br>
	 * to a stream is allowed only if that changeset is approved <br>
	 */
	public boolean areApprovedChangeSetsRequiredForDeliveryToStream(MappingParameters p) {
		String configurationUri = p.getConfigurationUri();
		IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) ServiceManager.getService(
				this, IConfigurationCacheService.class);

		if (configurationCacheService.getIsStream(configurationUri)) {

			String changeManagementSetting = getChangeManagementSettingForConfiguration(p);

			if (APPROVED_CHANGE_SET_REQUIRED.equals(changeManagementSetting)) {
				// the change management settings of the stream configuration
				// enables only the delivery of approved changesets to the
				// stream
				return true;
			}
		}
		return false;
	}

	/**
	 * this API checks if the change set link is linked to an approved change request in the tool server
	 */
	@Override
	public boolean isChangeSetLinkedToApprovedChangeRequest(CoreParams p) {
		String changeSetUri = p.getConfigurationUri();
		Set<String> changeSetUrlList = new HashSet<String>();
		changeSetUrlList.add(changeSetUri);
		Map<String, Boolean> approvalStatus = getChangeSetsApprovalStatus(p, changeSetUrlList);
		// The map always has an entry for changeSetUri, because every input URI is seeded with
		// false. The unboxing therefore cannot hit a missing key.
		return approvalStatus.get(changeSetUri);
	}

	/**
	 * this API takes the URI of one or more change sets<br>
	 * and returns a map containing each change set's approval status<br>
	 * Approved change set would have the value 'true', non approved ones 'false'<br>
	 */
	@Override
	public Map<String, Boolean> getChangeSetsApprovalStatus(CoreParams p, Set<String> changeSetUrls) {

		// Every requested change set starts as not approved. Only links found below turn entries
		// to true, so change sets with no links report false.
		final Map<String, Boolean> changeSetApprovalStatus = new HashMap<String, Boolean>();
		for (String changeSetUri : changeSetUrls) // init the approval status
				changeSetApprovalStatus.put(changeSetUri, false);
		ILinkQueryUtil linkQueryUtil = (ILinkQueryUtil) ServiceManager.getService(this, ILinkQueryUtil.class);
		// get the links with subject as the given changeSet

		List<ClientLink> csLinks = linkQueryUtil.getDerivedLinks(changeSetUrls.toArray(new String[changeSetUrls.size()]), p, false, LINK_TYPES);
		for (ClientLink cLink : csLinks) {
			String approvedValue = cLink.getAttributeValues().get(OSLC_CM_NAMESPACE + "approved");
			// An approved value that is not "true", ignoring case, counts as not approved.
			if (approvedValue != null && Boolean.valueOf(approvedValue)) {
				// Only the first target URL is read as the change set. If that target was not
				// among the inputs, a new key is added to the result.
				String approvedChangeSetUrl = cLink.getTargetURLs().get(0);
				changeSetApprovalStatus.put(approvedChangeSetUrl, true);
			}
		}
		return changeSetApprovalStatus;
	}

	@Override
	public void invalidateChangeManagementSettingCacheForConfiguration(MappingParameters p) {
		changeManagementSettingsCache.invalidate(p.getConfigurationUri());
	}
	@Namespaces({ @Namespace(prefix = "soapenv", uri = "http://schemas.xmlsoap.org/soap/envelope/") })
	public interface ResponseBinding {
		@XPathLocation(path = "/soapenv:Envelope/soapenv:Body/response/returnValue/value")
		public String getResponseValue();

	}
}
