package com.ibm.rdm.fronting.server.services.vvc;

import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IService;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IVVCService extends IService<CoreParams> {

	public void convertConceptUriForBookmark(CoreParams coreParams);

	/**
	 * Check if the specified configuration can be mutated (i.e. changes can be made via bind request).
	 */
	public boolean isConfigurationMutable(MappingParameters params);

	/**
	 * Check if the specified streamConfig requires changesets to be associated with changes made
	 * in the configuration
	 */
	public boolean areManualChangeSetsRequiredForStream(MappingParameters parameters);
	
	/**
	 * Check if the specified stream requires changesets associated with a change request to be approved, 
	 * prior to the changeset being delivered.
	 */
	public boolean areApprovedChangeSetsRequiredForDeliveryToStream(MappingParameters parameters);
	
	/**
	 * If change sets are required for this configuration, check if specified change set has a delivered change
	 * as part of a change request that has a state that is configured to allow changes to be achieved
	 */
	public boolean isChangeSetLinkedToApprovedChangeRequest(CoreParams coreParams);
	
	/**
	 * Check the approval status of change sets
	 * @param changeSetIds IDs of the change sets to check
	 * @return A map of the ID states. Each change set's boolean value is true if it is approved, else false
	 */
	public abstract Map<String, Boolean> getChangeSetsApprovalStatus(CoreParams coreParams, Set<String> changeSetIds);

	/**
	 * Call this after a configuration's change management settings change, so the checks above
	 * read fresh values.
	 */
	public void invalidateChangeManagementSettingCacheForConfiguration(MappingParameters parameters);

	public IVersionMapping getVersionMappingFromConceptConfigUrl(VersionMappingParameters params);

	/**
	 * Returns the working configuration used in given core params.
	 */
	public String getWorkingConfiguration(CoreParams params);
	
	/**
	 * This overload takes the project ids explicitly instead of reading them from the params.
	 */
	public String getWorkingConfiguration(CoreParams coreParams, List<String> projectIds);

	/**
	 * The isVVC flag is passed in by the caller rather than worked out from the project area.
	 */
	public boolean isResourceVisible(String relativeString, String projectAreaUUID, boolean isVVC);

	public List<String> getConfigurationsOfaGlobalConfiguration(CoreParams params);

	/**
	 * Each constant's name is the literal accepted by forLiteral, so renaming a constant changes
	 * which service ids are recognised.
	 */
	public static enum VersionedService {
		Bookmarks, Comments, Folders, LinkByAttribute, 
		LinkPreferences, LinkConstraints, Links, ReqIf, ReqIfPackages, Resources, Tags,
		Types, WrappedResources, Views, Glossary;
				
		/**
		 * Matching is exact and case-sensitive against the constant names, so "links" does not
		 * match Links. Unknown ids return null, and a null serviceId throws a
		 * NullPointerException.
		 */
		public static VersionedService forLiteral(String serviceId){
			for (VersionedService service : VersionedService.values()) {
				if (serviceId.equals(service.name())) {
					return service;
				}
			}
			// Callers must handle null here, as no constant stands for an unknown service.
			return null;
		}
	}


}
