package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.ItemHandleSet;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchive;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import org.eclipse.emf.ecore.EClass;

@Service(requiredServices=
	{ICounterService.class, IRepositoryItemService.class, IServerQueryService.class, ITransactionService.class,
	IInternalTransactionService.class, IContributorService.class, IServerDescriptionService.class,
	IItemCleanupService.class, IJPIMappingService.class, IConfigurationManagementService.class,
	IComponentMetadataProviderManagerService.class, IDeliveredChangeService.class, IInternalRepositoryItemService.class
	},
	configProperties={
		@ConfigProperty(name="repairHistoricVersionMode423843",
				type="BOOLEAN",
				defaultValue="false",
				required=false,
				accessPolicy=AccessPolicy.RESTRICTED,
				updatePolicy=UpdatePolicy.NO_RESTART_REQUIRED,
				displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
				description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description"
		)
	}
)
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription(
		"This service provides an API to maintain configuration information. "
		+ "The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. "
		+ "See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> "
		+ "and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>."
	)
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService
implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

	/** The eClass of the Version item, needed to create item handles */
	private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc");
	private LocalConfigMgmtCacheManager cacheManager;

	// Selects which versions of a configuration a referenced-flag update applies to.
	public enum UnReferencedActionScope {
		allVersions,
		currentVersions,
		nonCurrentVersions,
		specifiedVersions
	}

	// Archives the component and every configuration archived with it, marking all their versions
	// unreferenced. A null id is rejected and an unknown id throws ItemNotFoundException before
	// any transaction starts.
	public void archiveComponent(final String componentId, final boolean force) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (componentId == null) {
				throw new IllegalArgumentException("componentId must not be null");
			}

			final Component component = getInternalComponent(componentId);
			if (component == null) {
				throw new ItemNotFoundException("componentId does not exist: " + componentId);
			}

			// Retries up to five times; archiving, the referenced-flag updates on versions and the
			// cache updates all happen inside the one transaction.
			runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					getConfigurationManagementService().archiveComponent(component, force);

					List<IItemHandle> savedImplicitArchiveHandles = new ArrayList<IItemHandle>(1);
					List<IItemHandle> deletedImplicitArchiveHandles = new ArrayList<IItemHandle>(1);
					getRepositoryItemService().itemsModifiedInTxn(
							ConfigurationManagementService.IMPLICIT_ARCHIVE_ITEM_TYPE,
							savedImplicitArchiveHandles, deletedImplicitArchiveHandles);

					// Only the first implicit archive saved in this transaction is examined; its
					// listed configurations are those the component archive took down with it.
					if (!savedImplicitArchiveHandles.isEmpty()) {
						ImplicitArchive implicitArchive = (ImplicitArchive) getRepositoryItemService().fetchItem(
								savedImplicitArchiveHandles.get(0), IRepositoryItemService.COMPLETE);
						List<IConfigurationHandle> implicitlyArchivedConfigurationHandles =
								implicitArchive.getImplicitlyArchivedItems();

						for (IConfigurationHandle implicitlyArchivedConfigurationHandle :
							implicitlyArchivedConfigurationHandles) {
							Configuration configuration =
									(Configuration) getRepositoryItemService().fetchItem(
											implicitlyArchivedConfigurationHandle,
											IRepositoryItemService.COMPLETE);
							//In case if some other transaction has changed the state of the archived configurations we need to check for them
							if (configuration.isArchived()) {
								setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null, null);
								cacheManager.handleReplaceConfiguration(configuration);
							}
						}
					}

					// invalidate the bloom filter cache of the component
					cacheManager.invalidateBloomFilterCache(component);

					return null;
				}
			});
		} finally {
			// Timing is recorded whether the call succeeds or throws.
			updateExternalCounter("archiveComponent", start);
		}

	}

	// Returns the ids of the configurations restored along with the component; empty when none
	// were implicitly archived or all were archived again meanwhile.
	public String[] restoreComponent(final String componentId) throws TeamRepositoryException {
		long start = startCounter();
		try {

			if (componentId == null) {
				throw new IllegalArgumentException("componentId must not be null");
			}
			final Component component = getInternalComponent(componentId);
			if (component == null) {
				throw new ItemNotFoundException("componentId does not exist: " + componentId);
			}

			// Same retry and transaction settings as archiveComponent.
			return runInTransaction(5, true, false, new ITransactionRunnable<String[]>() {
				@Override
				public String[] run() throws TeamRepositoryException {
					Set<String> configurationIds = new HashSet<String>();
					// The implicitly archived configurations must be read before unarchiving,
					// because the list is not available from the component after it is restored.
					IConfigurationHandle[] implicitlyArchivedConfigurationHandles = getConfigurationManagementService()
							.getImplicitlyArchivedConfigurations(component);
					getConfigurationManagementService().unarchiveComponent(component);

					if (implicitlyArchivedConfigurationHandles.length != 0) {
						for (IConfigurationHandle implicitlyArchivedConfigurationHandle :
							implicitlyArchivedConfigurationHandles) {
							Configuration configuration =
									(Configuration) getRepositoryItemService().fetchItem(
											implicitlyArchivedConfigurationHandle,
											IRepositoryItemService.COMPLETE);
							//In case if some other transaction has changed the state of the archived configurations we need to check for them
							if (!configuration.isArchived()) {
								setUnReferencedFlag(configuration, UnReferencedActionScope.currentVersions, true, null, null);
								restoreAllBaselineVersionsInConfiguration(configuration);
								configurationIds.add(configuration.getId());
								cacheManager.handleReplaceConfiguration(configuration);
								// invalidate the bloom filter cache of the component
								cacheManager.invalidateBloomFilterCache(configuration.getComponent());
							}
						}
					}
					return configurationIds.toArray(new String[configurationIds.size()]);
				}
			});
		} finally {
			updateExternalCounter("restoreComponent", start);
		}
	}

	public void archiveConfiguration(final String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			// This method signals a null id with TeamRepositoryException, unlike the component
			// methods.
			if (configurationId == null) {
				throw new TeamRepositoryException("configurationId is null");
			}

			runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() throws TeamRepositoryException {
					// Archive the configuration
					Configuration configuration = getConfigurationFromCache(configurationId, "configuration", true, null, null);
					configuration = (Configuration) getConfigurationManagementService().archiveConfiguration(configuration);
					setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null, null);
					cacheManager.handleReplaceConfiguration(configuration);
					return null;
				}
			});
		} finally {
			updateExternalCounter("archiveConfiguration", start);
		}
	}

	// Archives the configuration and all of its baseline and stream descendants.
	public void archiveConfigurationRecursive(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new TeamRepositoryException("configurationId is null");
			}

			Stack<Configuration> configurationsToArchive = new Stack<Configuration>();
			Stack<String> configurationsToProcess = new Stack<String>();
			configurationsToProcess.push(configurationId);

			// Depth-first walk over baseline and stream children, collecting every configuration
			// before any is archived; a change set configuration anywhere in the tree aborts the
			// whole call before anything changes.
			while (!configurationsToProcess.isEmpty()) {
				String currentConfigurationId = configurationsToProcess.pop();

				// Retrieve additional information from configuration
				Configuration configuration = getConfigurationFromCache(currentConfigurationId, "configuration", true,
						null, null);

				if (configuration.isChangeSet()) {
					throw new TeamRepositoryException("Configuration must not be a change set configuration: "
							+ currentConfigurationId);
				}

				configurationsToArchive.push(configuration);

				List<String> children = getChildren2(currentConfigurationId, true, ConfigurationType.BASELINE_LITERAL,
						ConfigurationType.STREAM_LITERAL);

				for (String child : children) {
					configurationsToProcess.push(child);
				}

			}

			// Archives in reverse discovery order, so descendants are archived before their
			// ancestors; each configuration gets its own transaction, so a failure part way leaves
			// the ones already popped archived.
			while (!configurationsToArchive.isEmpty()) {
				runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
					@Override
					public Void run() throws TeamRepositoryException {

						// Archive the configuration
						Configuration configuration = configurationsToArchive.pop();
						configuration = (Configuration) getConfigurationManagementService().archiveConfiguration(
								configuration);
						setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null, null);
						cacheManager.handleReplaceConfiguration(configuration);
						return null;
					}
				});
			}
		} finally {
			updateExternalCounter("archiveConfigurationRecursive", start);
		}
	}

	public boolean canUpdateConfiguration(String configurationId) throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new TeamRepositoryException("configurationId is null");
			}

			// Reads from the cache only; an unknown configuration id returns false rather than
			// throwing.
			Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
			// A configuration is updatable only when it exists, is not archived and is not
			// immutable.
			return configuration != null && !configuration.isArchived() && !isImmutable(configuration);
		} finally {
			updateExternalCounter("canUpdateConfiguration", start);
		}
	}

	private Version getVersionItem(String configurationId, String concept, String version) throws TeamRepositoryException {

		VersionInfoInternal internalVersion = cacheManager.getCurrentVersionForConcept(configurationId, concept);
		if (internalVersion != null && internalVersion.itemId != null) {
			VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS,
					internalVersion.itemId, null);
			// Walks from the configuration's current version back through previousVersion links,
			// fetching one item per step, until a version string equals the requested one. Returns
			// null when the concept has no current version in the configuration or no ancestor
			// matches.
			do {
				Version suspectedVersionItem = (Version) getRepositoryItemService().fetchItem(versionHandle,
						IRepositoryItemService.COMPLETE);
				String suspectedVersion = suspectedVersionItem.getVersion();
				if (suspectedVersion != null && suspectedVersion.equals(version)) {
					return suspectedVersionItem;
				}
				versionHandle = suspectedVersionItem.getPreviousVersion();
			} while (versionHandle != null);
		}
		return null;
	}

	private Version getVersionItem(String configurationUri, String concept, Timestamp historicalCreated) throws TeamRepositoryException {

		Map<String, VersionInfoInternal> conceptToCurrentVersionMapping = cacheManager.getInternalCurrentVersionsForConcepts(configurationUri, Arrays.asList(concept), false, false, true);

		VersionInfoInternal versionInfoInternal = conceptToCurrentVersionMapping.get(concept);
		if (versionInfoInternal != null && versionInfoInternal.itemId != null) {
			VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS,
					versionInfoInternal.itemId, null);
			// Walks the predecessor chain from the current version, returning the first entry
			// whose creation time equals historicalCreated exactly; a timestamp differing by any
			// fraction never matches. Entries whose version string is null are skipped even when
			// their time matches. historicalCreated must not be null.
			do {
				Version suspectedVersionItem = (Version) getRepositoryItemService().fetchItem(versionHandle,
						IRepositoryItemService.COMPLETE);
				String suspectedVersion = suspectedVersionItem.getVersion();
				if (suspectedVersion != null && historicalCreated.equals(suspectedVersionItem.getCreationTime())) {
					return suspectedVersionItem;
				}
				versionHandle = suspectedVersionItem.getPreviousVersion();
			} while (versionHandle != null);
		}
		return null;
	}

	public List<IVersionHistoryEntry> getVersionHistoryInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException {
		long start = startCounter();
		try {

			VersionInfoInternal internalVersion = cacheManager.getCurrentVersionForConcept(configurationId, conceptUri);
			if (internalVersion != null && internalVersion.itemId != null) {
				// Fetch all versions
				List<Version> versions = new ArrayList<Version>();
				Map<UUID, ChangeSet> changeSets = new HashMap<UUID, ChangeSet>();
				Set<IContributorHandle> contributorHandles = new ItemHandleSet();

				VersionHandle versionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS,
						internalVersion.itemId, null);
				// Collects the full history newest first, starting at the current version and
				// following previousVersion until it is null; change sets are keyed by version
				// item id so each entry can find its own later.
				do {
					Version version = (Version) getRepositoryItemService().fetchItem(versionHandle,
							IRepositoryItemService.COMPLETE);
					versions.add(version);
					if (version.getCreator() != null) {
						contributorHandles.add(version.getCreator());
					}

					ChangeSet changeSet = cacheManager.getChangeSetFromCache(version.getChangeSet());
					if (changeSet != null) {
						changeSets.put(version.getItemId(), changeSet);
						if (changeSet.getCreator() != null) {
							contributorHandles.add(changeSet.getCreator());
						}
						if (changeSet.getModifiedBy() != null) {
							contributorHandles.add(changeSet.getModifiedBy());
						}
					}

					versionHandle = version.getPreviousVersion();
				} while (versionHandle != null);

				// Fetch all contributors
				Map<UUID, IContributor> contributors = buildContributorMap(contributorHandles);

				List<IVersionHistoryEntry> versionHistory = new ArrayList<IVersionHistoryEntry>(
						versions.size());
				for (Version version : versions) {
					String userId = null;
					if (version.getCreator() != null) {
						IContributor contributor = contributors.get(version.getCreator()
								.getItemId());
						// A creator handle whose contributor item did not come back leaves the
						// user id null instead of failing.
						if (contributor != null) {
							userId = contributor.getUserId();
						}
					}
					ChangeSetInfo changeSetInfo = null;
					if (version.getChangeSet() != null) {
						ChangeSet changeSet = changeSets.get(version.getItemId());
						// The change set may be absent from the cache even though the version
						// refers to one; getChangeSetInfo then receives null.
						changeSetInfo = getChangeSetInfo(changeSet, contributors);
					}
					versionHistory.add(new VersionHistoryEntry(version.getVersion(), userId, version
							.getCreationTime(), changeSetInfo));
				}
				return versionHistory;
			}
			// A concept with no current version in the configuration yields an empty, immutable
			// list rather than null.
			return Collections.emptyList();
		} finally {
			updateExternalCounter("getVersionHistoryInConfiguration", start);
		}
	}

	// Maps contributor item id to contributor so change set and version creators can be resolved
	// without further fetches. An empty handle set gives an empty map.
	private Map<UUID, IContributor> buildContributorMap(Set<IContributorHandle> contributorHandles) throws TeamRepositoryException {
		IItem[] contributorItems = LocalConfigMgmtCommonUtil.fetchItems(getRepositoryItemService(),
				contributorHandles.toArray(new IContributorHandle[contributorHandles.size()]),
				IRepositoryItemService.COMPLETE);
		Map<UUID, IContributor> contributors = new HashMap<UUID, IContributor>(contributorItems.length);
		for (IItem contributorItem : contributorItems) {
			IContributor contributor = (IContributor) contributorItem;
			contributors.put(contributor.getItemId(), contributor);
		}
		return contributors;
	}

	// The resulting map is keyed by change set id, so two change sets with the same id keep only
	// the last one's info.
	@Override
	public Map<String, ChangeSetInfo> getChangeSetInfosFromChangeSets(Collection<ChangeSet> changeSets) throws TeamRepositoryException {
		long start = startCounter();
		try {
			Set<IContributorHandle> contributorHandles = new ItemHandleSet();
			for (ChangeSet changeSet : changeSets) {
				if (changeSet.getCreator() != null) {
					contributorHandles.add(changeSet.getCreator());
				}
				if (changeSet.getModifiedBy() != null) {
					contributorHandles.add(changeSet.getModifiedBy());
				}
			}
			Map<UUID, IContributor> contributors = buildContributorMap(contributorHandles);
			Map<String, ChangeSetInfo> infos = new HashMap<String, ChangeSetInfo>(changeSets.size());
			for (ChangeSet changeSet : changeSets) {
				infos.put(changeSet.getId(), getChangeSetInfo(changeSet, contributors));
			}
			return infos;
		} finally {
			updateInternalCounter("getChangeSetInfosFromChangeSets", start);
		}
	}

	// Creator and modifier resolve to null when absent from the map. Stream and component ids stay
	// null when the parent stream or its component is not in the cache.
	private ChangeSetInfo getChangeSetInfo(ChangeSet changeSet, Map<UUID, IContributor> contributors)
			throws TeamRepositoryException {
		IContributor creator = null;
		IContributor modifiedBy = null;
		if (changeSet.getCreator() != null) {
			creator = contributors.get(changeSet.getCreator().getItemId());
		}
		if (changeSet.getModifiedBy() != null) {
			modifiedBy = contributors.get(changeSet.getModifiedBy().getItemId());
		}

		String parentStreamId = null;
		String componentId = null;
		Configuration parentStream = cacheManager.getConfigurationFromCache(changeSet.getParentStream());
		if (parentStream != null) {
			parentStreamId = parentStream.getId();
			Component component = cacheManager.getComponentFromCache(parentStream.getComponent());
			if (component != null) {
				componentId = component.getId();
			}
		}

		return new ChangeSetInfo(changeSet, creator, modifiedBy, parentStreamId, componentId);
	}

	public boolean isVersionInConfiguration(String configurationId, String conceptUri, String versionUri)
			throws TeamRepositoryException {
		long start = startCounter();
		try {
			if (configurationId == null) {
				throw new IllegalArgumentException("configurationId must not be null");
			}
			if (versionUri == null) {
				throw new IllegalArgumentException("versionUri must not be null");
			}
			if (conceptUri == null) {
				throw new IllegalArgumentException("conceptUri must not be null");
			}

			// Check if the version uri is in the given configuration
			ArrayList<String> conceptList = new ArrayList<String>(1);
			conceptList.add(conceptUri);
			// Compares against the current version only: a version that is an ancestor of the
			// current one in this configuration returns false.
			Map<String, VersionInfoInternal> versions = cacheManager.getInternalCurrentVersionsForConcepts(
					configurationId, conceptList, true, true, false);
			VersionInfoInternal versionStorage = versions.get(conceptUri);
			// Also false when the concept has no entry in the configuration.
			return versionStorage != null && versionStorage.version.equals(versionUri);
		} finally {
			updateExternalCounter("isVersionInConfiguration", start);
		}
	}

}
