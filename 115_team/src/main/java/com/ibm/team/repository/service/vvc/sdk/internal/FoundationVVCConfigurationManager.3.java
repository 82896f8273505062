package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.vvc.ConceptToVersionInfoCache;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.MigrationVersionInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.emf.ecore.EClass;

public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService,
		ILocalConfigurationManagementService {

	public enum UnReferencedActionScope {
		allVersions,
		currentVersions, nonCurrentVersions, specifiedVersions
	};

	public static final String PUBLIC_CLASS_NAME = ILocalConfigurationManagementService.class.getName() + "."; //$NON-NLS-1$

	private LocalConfigMgmtCacheManager cacheManager;

	private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$

	@Override
	public boolean canUpdateConfiguration(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			// Early returns skip the counter update, so only calls that return true are timed
			// under this name.
			return false;
		}

		// Can't update an archived configuration
		if (configuration.isArchived()) {
			return false;
		}

		// Immutable configurations can't be modified
		if (isImmutable(configuration)) {
			return false;
		}

		updateCounter(PUBLIC_CLASS_NAME + "canUpdateConfiguration", start); //$NON-NLS-1$
		return true;
	}

	@Override
	public List<IVersionHistoryEntry> getVersionHistoryInConfiguration(String configurationId, final String conceptUri)
			throws TeamRepositoryException {
		long start = startCounter();
		List<IVersionHistoryEntry> versionHistory = new ArrayList<IVersionHistoryEntry>();
		VersionInfoInternal internalVersion = this.cacheManager.getCurrentVersionForConcept(configurationId, conceptUri);
		if (internalVersion != null && internalVersion.itemId != null) {

			Version previousVersion = null;
			// Walks the version chain backwards from the current version, so entries are added
			// newest first and the loop ends at the version whose previous version is null. Each
			// step costs one repository fetch, plus one more when a creator is set.
			for (VersionHandle version = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, internalVersion.itemId, null); version != null; version = previousVersion
					.getPreviousVersion()) {
				// The fetched version is kept outside the loop because the loop update reads its
				// previous version to pick the next handle.
				previousVersion = (Version) getRepositoryItemService().fetchItem(version, IRepositoryItemService.COMPLETE);

				String userId = null;
				IContributorHandle handle = previousVersion.getCreator();
				// A version with no creator still gets an entry, with a null user id, so no
				// version is dropped from the history.
				if (handle != null) {
					Contributor contributor = (Contributor) getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
					userId = contributor.getUserId();
				}

				IVersionHistoryEntry versionEntry = new VersionHistoryEntry(previousVersion.getVersion(), userId, previousVersion.getCreationTime());
				versionHistory.add(versionEntry);
			}
		}

		updateCounter(PUBLIC_CLASS_NAME + "getVersionHistoryInConfiguration", start); //$NON-NLS-1$
		return versionHistory;
	}

	@Override
	public boolean isVersionInConfiguration(String configurationId, final String conceptUri, final String versionUri)
			throws TeamRepositoryException {
		long start = startCounter();

		boolean result = false;
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		if (versionUri == null) {
			throw new IllegalArgumentException("versionUri must not be null"); //$NON-NLS-1$
		}
		if (conceptUri == null) {
			throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$
		}
		// retrieve the current version for the concept
		ArrayList<String> conceptList = new ArrayList<String>(1);
		conceptList.add(conceptUri);

		// use our helper method to make the query and map the results
		Map<String, VersionInfoInternal> versions = this.cacheManager.getInternalCurrentVersionsForConcepts(configurationId,
				conceptList, true, true, false);
		VersionInfoInternal versionStorage = (VersionInfoInternal) versions.get(conceptUri);
		result = versionStorage != null && versionStorage.version.equals(versionUri);

		updateCounter(PUBLIC_CLASS_NAME + "isVersionInConfiguration", start); //$NON-NLS-1$
		return result;
	}

	@Override
	public boolean isVersionExplicitInConfiguration(String configurationId, final String conceptUri, final String versionUri)
			throws TeamRepositoryException {
		long start = startCounter();
		// 1. validate arguments
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		if (versionUri == null) {
			throw new IllegalArgumentException("versionUri must not be null"); //$NON-NLS-1$
		}
		if (conceptUri == null) {
			throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$
		}

		// 2. get the configuration and its concept cache from the cache manager
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new TeamRepositoryException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
		}
		// 3. Look for our explicit concept in that cache and compare the version
		// 4. Return result
		boolean status;
		// Only the configuration's own concept-to-version cache is consulted here, so a version
		// that is current only through an inherited mapping reports false;
		// isVersionInConfiguration is the one that resolves the effective current version.
		ConceptToVersionInfoCache result = this.cacheManager.getConceptToVersionCache(configuration);
		// A configuration with no concept cache is treated as having no explicit versions rather
		// than as an error.
		VersionInfoInternal versionStorage = result != null ? result.get(conceptUri) : null;
		status = versionStorage != null && versionStorage.version.equals(versionUri);

		updateCounter(PUBLIC_CLASS_NAME + "isVersionExplicitInConfiguration", start); //$NON-NLS-1$
		return status;
	}

	@Override
	public boolean isConceptInConfiguration(String configurationId, final String conceptUri) throws TeamRepositoryException {
		long start = startCounter();
		// check arguments
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		if (conceptUri == null) {
			throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$
		}

		// retrieve the current version for the concept
		ArrayList<String> conceptList = new ArrayList<String>(1);
		conceptList.add(conceptUri);

		// This follows the same lookup as isVersionInConfiguration, so a concept counts as present
		// exactly when it has a current version there, whatever that version is.
		Map<String, VersionInfoInternal> result = this.cacheManager
				.getInternalCurrentVersionsForConcepts(configurationId, conceptList, true, true, false);
		VersionInfoInternal versionStorage = result.get(conceptUri);

		updateCounter(PUBLIC_CLASS_NAME + "isConceptInConfiguration", start); //$NON-NLS-1$
		// The concept is in the configuration if a version was found for it.
		if (versionStorage != null) {
			return true;
		}
		return false;
	}

	@Override
	public String getVersionInConfiguration(String configurationId, final String conceptUri) throws TeamRepositoryException {

		long start = startCounter();

		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		if (conceptUri == null) {
			throw new IllegalArgumentException("conceptUri must not be null"); //$NON-NLS-1$
		}

		// retrieve the current version for the concept
		ArrayList<String> conceptList = new ArrayList<String>(1);
		conceptList.add(conceptUri);

		// Delegating here reuses the null and empty checks of getVersionsInConfiguration. A
		// concept with no version yields null, not an exception.
		Map<String, IVersionInfo> result = getVersionsInConfiguration(configurationId, conceptList);
		String versionURL = null;
		IVersionInfo versionStorage = result.get(conceptUri);
		if (versionStorage != null) {
			versionURL = versionStorage.getVersion();
		}

		updateCounter(PUBLIC_CLASS_NAME + "getVersionInConfiguration", start); //$NON-NLS-1$
		return versionURL;
	}

	@Override
	public Map<String, IVersionInfo> getVersionsInConfiguration(String configurationId, final Collection<String> conceptUris)
			throws TeamRepositoryException {

		long start = startCounter();

		if (configurationId == null) {
			throw new TeamRepositoryException("Configuration must not be null");
		}
		// Unlike the single-concept methods, a null id or an empty list here raises
		// TeamRepositoryException instead of IllegalArgumentException.
		if (conceptUris == null || conceptUris.size() <= 0) {
			throw new TeamRepositoryException("Concept list must not be null or empty");
		}

		Map<String, IVersionInfo> internalResult = this.cacheManager.getExternalCurrentVersionsForConcepts(configurationId,
				conceptUris, true, true, false);

		updateCounter(PUBLIC_CLASS_NAME + "getVersionsInConfiguration", start); //$NON-NLS-1$

		return internalResult;
	}

	@Override
	public Collection<String> getDependencies(String configurationId) throws TeamRepositoryException {

		long start = startCounter();

		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
		}

		// A LinkedHashSet keeps the order in which dependents were found and drops duplicates
		// reached by more than one path.
		Set<Configuration> dependencies = new LinkedHashSet<Configuration>();
		// The configuration's own type literal is passed along, so dependents are collected
		// relative to that type.
		this.cacheManager.getAllDependents(configuration, configuration.getType().getLiteral(), dependencies);
		List<String> dependencyIds = new ArrayList<String>(dependencies.size());
		for (ConfigurationHandle dependencyHandle : dependencies) {
			dependencyIds.add(this.cacheManager.getConfigurationFromCache(dependencyHandle).getId());
		}

		updateCounter(PUBLIC_CLASS_NAME + "getDependencies", start); //$NON-NLS-1$

		return dependencyIds;
	}

	@Override
	public boolean isConfigurationArchived(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
		}

		boolean result = configuration.isArchived();
		updateCounter(PUBLIC_CLASS_NAME + "isConfigurationArchived", start); //$NON-NLS-1$

		return result;
	}

	@Override
	public String getConfigurationType(String configurationId) throws TeamRepositoryException {

		long start = startCounter();

		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}

		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new TeamRepositoryException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
		}

		String result = configuration.getType().getLiteral();
		updateCounter(PUBLIC_CLASS_NAME + "getConfigurationType", start); //$NON-NLS-1$

		return result;
	}

	@Override
	public Collection<String> getExplicitConceptsInConfiguration(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
		}
		// Archived configurations and baselines are rejected before the active-concept query runs.
		if (configuration.isArchived() || configuration.isBaseline()) {
			throw new TeamRepositoryException("Invalid Configuration type: Configuration cannot be a baseline or archived"); //$NON-NLS-1$
		}
		Map<String, VersionInfoInternal> result = ConceptToVersionInfoCache.getActiveConceptsAndVersions(
				getServerQueryService(), configuration);

		// The counter stops before the keys are copied, so the copy loop is not counted in the
		// timing.
		updateCounter(PUBLIC_CLASS_NAME + "getExplicitConceptsInConfiguration", start); //$NON-NLS-1$
		ArrayList<String> concepts = new ArrayList<String>(1);
		for (Map.Entry<String, VersionInfoInternal> entry : result.entrySet()) {
			concepts.add(entry.getKey());
		}
		return concepts;
	}

	@Override
	public String getParent(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		String result = null;
		if (configurationId == null) {
			throw new IllegalArgumentException("configurationId must not be null"); //$NON-NLS-1$
		}
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		// An unknown configuration id gives a null parent instead of an ItemNotFoundException,
		// unlike the other lookups here.
		if (configuration != null) {
			Configuration parent = this.cacheManager.getConfigurationFromCache(configuration.getFullParent());
			result = parent != null ? parent.getId() : null;
		}

		updateCounter(PUBLIC_CLASS_NAME + "getParent", start); //$NON-NLS-1$
		return result;
	}

	@Override
	public Collection<String> getAllConfigurationsForComponent(final String componentId, boolean searchStreams,
			boolean searchBaselines, boolean searchChangesets) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (componentId == null) {
				throw new TeamRepositoryException("ComponentId must not be null");
			}
			// With every search flag off nothing can match, so the query is skipped and an empty
			// set is returned.
			if (!searchStreams && !searchBaselines && !searchChangesets) {
				return Collections.<String> emptySet();
			}

			Component component = this.cacheManager.getComponentFromCache(componentId);

			Collection<String> configIds = new LinkedHashSet<String>(100);
			BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
			IItemQuery query = IItemQuery.FACTORY.newInstance(model);

			IPredicate filter = model.component()._eq(query.newItemHandleArg());

			// filter by component by default, apply type filter only if
			// necessary
			if (!(searchStreams && searchBaselines && searchChangesets)) {

				IPredicate tmp = null;

				if (searchStreams) {
					// The type codes 0, 1, and 2 or 3 are the ones this method uses for streams,
					// baselines and changesets. Changesets map to two codes, which is why they are
					// OR-ed together.
					tmp = model.type()._eq(0);
				}
				if (searchBaselines) {
					IPredicate b = model.type()._eq(1);
					if (tmp == null) {
						tmp = b;
					} else {
						tmp = tmp._or(b);
					}
				}
				if (searchChangesets) {
					IPredicate cs = model.type()._eq(2)._or(
							model.type()._eq(3));
					if (tmp == null) {
						tmp = cs;
					} else {
						tmp = tmp._or(cs);
					}
				}
				// The type clauses are OR-ed with each other and then AND-ed with the component
				// filter. For example, streams plus changesets gives component = c AND (type = 0
				// OR type = 2 OR type = 3).
				filter = filter._and(tmp);
			}

			query.filter(filter);
			query.distinct();
			// The component item is bound to the single handle argument created for the component
			// filter.
			IItemQueryResult queryResult = getServerQueryService().queryItems(query, new Object[] { component });

			try {
				while (queryResult.hasNext()) {
					// Handles are read in batches of up to 2048, so each repository fetch is
					// bounded in size however many configurations match.
					IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
					IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles,
							IRepositoryItemService.COMPLETE);
					for (IItem configurationItem : allConfigurations) {
						Configuration configuration = (Configuration) configurationItem;
						// Null entries from the batch fetch are skipped rather than failing the
						// whole listing.
						if (configuration != null) {
							configIds.add(configuration.getId());
						}
					}
				}
			} finally {
				// The result is always closed, even if a fetch fails partway through the batches.
				queryResult.close();
			}
			return configIds;

		} finally {
			// Because this runs in finally, the timing is recorded even on the early empty return
			// and on exceptions.
			updateCounter(PUBLIC_CLASS_NAME + "getAllConfigurationsForComponent", start); //$NON-NLS-1$
		}
	}

	@Override
	public Collection<String> getAllConfigurations() throws TeamRepositoryException {
		long start = startCounter();
		// A LinkedHashSet keeps query order and discards any repeated id.
		Collection<String> configIds = new LinkedHashSet<String>(1000);

		IItemQueryResult queryResult = getServerQueryService().queryItems(getItemQueryAllConfigurations(),
				new Object[] {});

		try {
			while (queryResult.hasNext()) {
				IItemHandle[] configurationHandles = queryResult.nextHandles(2048);
				IItem[] allConfigurations = getRepositoryItemService().fetchItems(configurationHandles,
						IRepositoryItemService.COMPLETE);
				for (IItem configurationItem : allConfigurations) {
					Configuration configuration = (Configuration) configurationItem;
					if (configuration != null) {
						configIds.add(configuration.getId());
					}
				}
			}
		} finally {
			queryResult.close();
		}
		updateCounter(PUBLIC_CLASS_NAME + "getAllConfigurations", start); //$NON-NLS-1$
		return configIds;
	}

	/**
	 * The query has no filter, so it matches every configuration in the repository.
	 */
	private IItemQuery getItemQueryAllConfigurations() {
		IItemQuery query;
		{
			BaseConfigurationQueryModel.ConfigurationQueryModel model = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
		}
		return query;
	}

	@Override
	public Map<String, IVersionInfo> getNewMappingsSince(String configurationId, long sinceTimestamp) throws TeamRepositoryException {
		long start = startCounter();
		if (configurationId == null) {
			throw new TeamRepositoryException("configurationId must not be null");
		}
		Configuration configuration = this.cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null) {
			throw new TeamRepositoryException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
		}
		// Immutable configurations are refused here, because no mappings can have been added to
		// them since any timestamp.
		if (isImmutable(configuration)) {
			throw new TeamRepositoryException(
					"This configuration is immutable and will not have new mappings: " + configurationId); //$NON-NLS-1$
		}
		Map<String, IVersionInfo> result = queryForRecentVersions(configuration, sinceTimestamp);
		updateCounter(PUBLIC_CLASS_NAME + "getNewMappingsSince", start); //$NON-NLS-1$
		return result;
	}

	@Override
	public boolean doesConfigurationExist(String configId) throws TeamRepositoryException {
		long start = startCounter();
		boolean result = false;
		// A null or unknown id simply reports false; no argument check is made.
		result = this.cacheManager.getConfigurationFromCache(configId) == null ? false : true;
		updateCounter(PUBLIC_CLASS_NAME + "doesConfigurationExist", start); //$NON-NLS-1$
		return result;
	}

	/**
	 * The method returns true only for an archived configuration whose parent is missing or not
	 * archived, so ancestors must be restored top-down.
	 */
	private boolean isConfigurationUnArchiveable(Configuration config) throws TeamRepositoryException {

		// If its not archived, we don't care
		if (!config.isArchived()) {
			return false;
		}
		final Configuration parentConfig = this.cacheManager.getConfigurationFromCache(config.getFullParent());
		// parent config is archived, don't restore. The parent has to be
		// restored first.
		if (parentConfig != null && parentConfig.isArchived()) {
			return false;
		}
		return true;
	}

	/**
	 * Restores an archived, non-changeset configuration whose parent is not
	 * archived, marking its current versions as referenced again.
	 * 
	 * @throws TeamRepositoryException
	 */
	private void internalRestoreConfiguration(final String configurationId) throws TeamRepositoryException {
		// The whole restore runs in one transaction, so the unarchive save and the referenced-flag
		// update on current versions succeed or fail together.
		getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {

			@Override
			public Void run() throws TeamRepositoryException {
				Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
				if (configuration == null) {
					throw new ItemNotFoundException("Configuration not found in repository: " + configurationId); //$NON-NLS-1$
				}
				// Changeset configurations are rejected before any archive checks are made.
				if (isChangeSet(configuration)) {
					throw new TeamRepositoryException("Cannot restore a changeset configuration: " + configurationId); //$NON-NLS-1$
				}
				if (isConfigurationUnArchiveable(configuration)) {
					Configuration configWorkingCopy = (Configuration) configuration.getWorkingCopy();
					configWorkingCopy.setArchived(false);
					// The saved item replaces the local copy, so the flag update and the cache
					// refresh both see the unarchived state.
					configuration = getRepositoryItemService().saveItem(configWorkingCopy);
					setUnReferencedFlag(configuration, UnReferencedActionScope.currentVersions, true, null, null);
					// The cache is refreshed only after the save, so readers of the cache never
					// see an unarchived state that was never stored.
					cacheManager.handleReplaceConfiguration(configuration);
				} else if (configuration.isArchived()) {
					// we tried to restore a configuration with an archived
					// parent, throw an error
					throw new TeamRepositoryException("Ancestor is archived"); //$NON-NLS-1$
				}
				return null;
			}
		});
	}

	@Override
	public void restoreConfiguration(String configurationId) throws TeamRepositoryException {

		long start = startCounter();

		if (configurationId == null) {
			throw new TeamRepositoryException("ConfigurationId cannot be null"); //$NON-NLS-1$
		}
		internalRestoreConfiguration(configurationId);

		updateCounter(PUBLIC_CLASS_NAME + "restoreConfiguration", start); //$NON-NLS-1$
	}

	@Override
	public void updateConfigurationHistorical(String configurationId, String updateTitle,
			Map<String, MigrationVersionInfo> versionAdditions, ConceptFilters conceptFilter) throws TeamRepositoryException {
		// The historical update is forwarded with both trailing arguments null.
		updateConfigurationHistorical2(configurationId, updateTitle, versionAdditions, conceptFilter, null, null);
	}
}
