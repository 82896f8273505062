package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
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
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.ConfigurationUpdateLockManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;

@Service(
	        requiredServices={
	                ICounterService.class,
	                IRepositoryItemService.class,
	                IServerQueryService.class,
	                ITransactionService.class,
	                IInternalTransactionService.class,
	                IContributorService.class,
	                IServerDescriptionService.class,
	                IItemCleanupService.class,
	                IJPIMappingService.class,
	                IConfigurationManagementService.class,
	                IComponentMetadataProviderManagerService.class,
	                IDeliveredChangeService.class,
	                IInternalRepositoryItemService.class
	        },
	        configProperties={
	            @ConfigProperty(
	                name = "repairHistoricVersionMode423843", type = "BOOLEAN", defaultValue = "false", required = false,
	                accessPolicy = AccessPolicy.RESTRICTED,
	                updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED,
	                displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
	                description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description")
	        }
)
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {
    private final JazzLog LOGGER = JazzLog.getLog(FoundationVVCConfigurationManager.class);

    private LocalConfigMgmtCacheManager cacheManager;
    private ConfigurationUpdateLockManager lockManager;

	@Override
	public Integer repairMultipleVersionsMarkedAsCurrent() throws TeamRepositoryException {

		final long start = startCounter();
		try {
			final Set<String> configurationsModified = new HashSet<String>();

			IInternalTransactionService txService = getService(IInternalTransactionService.class);

			// The transaction is opened with false, which lets this repair write, unlike the
			// counting methods that pass true. Every configuration is handled inside this one
			// transaction.
			txService.runInTransaction(false, new IRepositoryRunnable<Void>() {
				@Override
				public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {

					LocalVersioningTable versionTable = getVersionTable(txMediator);

					List<UUID> configItems = versionTable.getConfigsWithMultipleVersionsAsCurrent();

					// When no configuration has more than one current version, the method returns
					// early and the result is 0.
					if (configItems.isEmpty()) {
						LOGGER.warn("No configurations found.");
						return null;
					}

					LOGGER.warn(String.format("Processing %s configurations", configItems.size()));

					for (UUID itemId : configItems) {

						IConfigurationHandle handle = (IConfigurationHandle)IConfiguration.ITEM_TYPE.createItemHandle(itemId, null);
						Configuration configuration = null;
						try {
							configuration = (Configuration)getRepositoryItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
						} catch (ItemNotFoundException infe) {}

						Map<String, Integer> problems = versionTable.checkVersions(handle);

						if (problems.size() > 0) {
							Set<String> concepts = problems.keySet();

							// One string argument is created per concept, so the size passed here
							// must equal the length of the array handed to populateItems.
							// Otherwise the query parameters will not line up.
							IItemQuery versionQuery = getVersionQueryForConfiguration(handle, true, concepts.size());

							List<Version> versions = new ArrayList<Version>();

							populateItems(versionQuery, versions, concepts.toArray());

							if (versions.size() > 0) {

								//Stores concepts and their marked as current version
								Map<String, String> versionsMarkedAsCurrent = new HashMap<String, String>();
								Integer versionCounter = 0;

								for (Version version : versions) {
									String versionUri = versionsMarkedAsCurrent.get(version.getConcept());
									if (versionUri == null) {
										/* first version in the list, will be marked as current */
										versionsMarkedAsCurrent.put(version.getConcept(), version.getVersion());
									} else {
										/* mark any other tuple other than the first one as non-current */
										ConfigurationUpdateLockManager.ConceptConfigTuple key = configuration == null ? null : lockManager.acquireLock(version.getConcept(), configuration.getId());
										try {
											// The version is fetched again inside the lock. The
											// copy returned by the query may be stale, and a
											// version that is no longer current must not be saved
											// or counted.
											version = (Version)getRepositoryItemService().fetchItem(version.getItemHandle(), IRepositoryItemService.COMPLETE);

											if (version.isCurrent()) {
												// Versions are changed through a working copy and
												// then passed to saveVersion. The fetched item
												// itself is never modified.
												Version versionCopy = (Version)version.getWorkingCopy();
												versionCopy.setCurrent(false);
												saveVersion(versionCopy);
												versionCounter++;
												LOGGER.warn(String.format("Current version ItemId: %s | Concept: %s | Version: %s updated successfully.", version.getItemId(), version.getConcept(), version.getVersion()));
											}
										} finally {
											if (key != null) {
												lockManager.releaseLock(key);
											}
										}
									}
								}

								// The map is rebuilt for each configuration, so clearing it here
								// does not change the result.
								versionsMarkedAsCurrent.clear();
								LOGGER.warn(String.format("Updating %s current versions in configuration %s.", versionCounter, configuration == null ? handle : configuration.getId()));

								// The cache is dropped and the configuration is counted only when
								// at least one version was actually changed. A configuration with
								// zero updates, or one that could not be fetched, is left out of
								// the returned total.
								if (versionCounter > 0 && configuration != null) {
									cacheManager.handleRemoveConfiguration(configuration);
									configurationsModified.add(configuration.getId());
								}
							}
						}
					}

					return null;
				}

			});
			// Returns how many distinct configurations were repaired, not how many versions. The
			// set ignores repeats, so a configuration counts once however many versions changed.
			return configurationsModified.size();
		} finally {
			updateInternalCounter("repairMultipleVersionsMarkedAsCurrent", start);
		}
	}

	// Builds a query for the versions of one configuration. Results are ordered by concept and
	// then by creation time, both descending, and callers rely on that order.
	private IItemQuery getVersionQueryForConfiguration(IConfigurationHandle configurationHandle, boolean currentsVersionsOnly, int numberOfConcepts) {
		// With currentsVersionsOnly, only versions marked current are matched. numberOfConcepts
		// sets how many string arguments the caller must supply: 0 means no concept filter, 1 uses
		// an equality test, and 2 or more use an IN list.
		BaseVersionQueryModel.VersionQueryModel versionModel = BaseVersionQueryModel.VersionQueryModel.ROOT;

		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(versionModel);
		query.orderByDsc(versionModel.concept()).orderByDsc(versionModel.creationTime());

		IPredicate filter = versionModel.configuration().itemId()._eq(configurationHandle.getItemId());

		if (currentsVersionsOnly) {
			filter = filter._and(versionModel.current()._isTrue());
		}

		IPredicate cfilter = null;
		// For example, 3 concepts give concept IN (?, ?, ?). A count of zero or less adds no
		// concept filter, so every version of the configuration matches.
		if (numberOfConcepts == 1) {
			cfilter = versionModel.concept()._eq(query.newStringArg());
		} else if (numberOfConcepts > 1) {
			IStringInputArg[] concepts = new IStringInputArg[numberOfConcepts];
			for (int index = 0; index < numberOfConcepts; index++) {
				concepts[index] = query.newStringArg();
			}
			cfilter = versionModel.concept()._in(concepts);
		}

		if (cfilter != null) {
			filter = filter._and(cfilter);
		}

		query.filter(filter);

		return query;
	}

	@SuppressWarnings ({"rawtypes", "unchecked"})
	private <T> void populateItems(IItemQuery query, Collection<T> items, Object[] params) throws TeamRepositoryException {
		IItemQueryResult queryResult = getServerQueryService().queryItems(query, params);
		try {
			while (queryResult.hasNext()) {
				IItemHandle[] itemHandles = queryResult.nextHandles(2048);
				IItem fetchedItems[] = getRepositoryItemService().fetchItems(itemHandles, IRepositoryItemService.COMPLETE);

				for (IItem entry : fetchedItems) {
					T item = (T)entry;
					if (item != null)
						items.add(item);
				}
			}
		} finally {
			// The result is always closed, even when a fetch fails partway through.
			queryResult.close();
		}
	}

	@Override
	public List<UUID> getConfigsWithMultipleVersionsAsCurrent() throws TeamRepositoryException {
		final long start = startCounter();
		// The list is filled inside the read-only transaction and returned after it finishes. It
		// is empty when no configuration is affected.
		final List<UUID> configurationsAffected = new ArrayList<UUID>(1);
		try {
			IInternalTransactionService txService = getService(IInternalTransactionService.class);

			txService.runInTransaction(true, new IRepositoryRunnable<Void>() {
				@Override
				public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					LocalVersioningTable versionTable = getVersionTable(txMediator);
					List<UUID> configItems = versionTable.getConfigsWithMultipleVersionsAsCurrent();
					if (!configItems.isEmpty()) {
						configurationsAffected.addAll(configItems);
					}

					return null;
				}

			});

			return configurationsAffected;
		} finally {
			updateInternalCounter("getConfigsWithMultipleVersionsAsCurrent", start);
		}
	}

	@Override
	public void invalidateCacheForConcepts(Collection<String> concepts) {
		// Passing null as the storage argument means each concept is invalidated without naming a
		// storage.
		for (String concept : concepts) {
			cacheManager.invalidateCachesForConceptAndStorage(concept, null);
		}
	}

    /**
     * @param monitor monitor for reporting progress
     *
     * @return set of incorrectly unreferenced versions
     * @throws TeamRepositoryException
     */
    @Override
    public Set<UUID> getIncorrectUnreferencedVersions(IProgressMonitor monitor) throws TeamRepositoryException {
        return getRepairVersions().checkForIncorrectlyUnreferencedVersions(monitor);
    }

    /**
     * @param analyzeOnly If <b>true</b> it does not fix the versions, simply reports the affected versions.
     * @throws TeamRepositoryException
     */
    @Override
    public String[] repairIncorrectlyUnreferencedVersions(boolean analyzeOnly) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            return getRepairVersions().repairIncorrectlyUnreferencedVersions(analyzeOnly);
        } finally {
            updateInternalCounter("repairIncorrectlyUnreferencedVersions", start);
        }
    }

	@Override
	public List<UUID> getConfigsWithMultipleVersionsAtSameTimestamp() throws TeamRepositoryException {
		final long start = startCounter();
		try {
			return getRepairVersions().getConfigsWithMultipleVersionsAtSameTimestamp();
        } finally {
            updateInternalCounter("getConfigsWithMultipleVersionsAtSameTimestamp", start);
        }
	}

	@Override
	public int repairVersionsWithIdenticalTimestamps(boolean analyzeOnly) throws TeamRepositoryException {
		final long start = startCounter();
		try {
			return getRepairVersions().repairVersionsWithIdenticalTimestamps(analyzeOnly);
        } finally {
            updateInternalCounter("repairVersionsWithIdenticalTimestamps", start);
        }
	}

	public long getNumOfActiveVersionMappings(final IConfigurationHandle configuration) throws TeamRepositoryException {
		// Single-element arrays are used so the anonymous runnable can write its result back to
		// this method.
		final long[] cnt = new long[1];

		IInternalTransactionService txService = getService(IInternalTransactionService.class);

		txService.runInTransaction(true, new IRepositoryRunnable<Void>() {
			@Override
			public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				LocalVersioningTable versionTable = getVersionTable(txMediator);
				// The flag false requests the active count. The total-count method below passes
				// true instead.
				cnt[0] = versionTable.getVersionCount(configuration, false);
				return null;
			}

		});

		return cnt[0];
	}

	public long getNumOfTotalVersionMappings(final IConfigurationHandle configuration) throws TeamRepositoryException {
		final long[] cnt = new long[1];

		IInternalTransactionService txService = getService(IInternalTransactionService.class);

		txService.runInTransaction(true, new IRepositoryRunnable<Void>() {
			@Override
			public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				LocalVersioningTable versionTable = getVersionTable(txMediator);
				cnt[0] = versionTable.getVersionCount(configuration, true);
				return null;
			}

		});

		return cnt[0];
	}

	public long getTotalVersionMappings() throws TeamRepositoryException {
		final long[] cnt = new long[1];

		IInternalTransactionService txService = getService(IInternalTransactionService.class);

		txService.runInTransaction(true, new IRepositoryRunnable<Void>() {
			@Override
			public Void run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				LocalVersioningTable versionTable = getVersionTable(txMediator);
				cnt[0] = versionTable.getTotalVersionCount();
				return null;
			}

		});

		return cnt[0];
	}

	static enum Type {
		Stream, Baseline, ChangeSetMutable, ChangeSetImmutable, StreamOrBaseline, ChangeSet, StreamOrChangeSetMutable
	}

	/**
	 *  VersionInfoInternal that also keeps the ids of the previous version and the previous merge version.
	 */
	@SuppressWarnings ("unused")
    private class VersionInfoInternalIncomplete extends VersionInfoInternal {

		private UUID	prevVersionId;
		private UUID	prevMergeVersionId;

		public VersionInfoInternalIncomplete(String version, String storage, Timestamp creationTime, UUID itemId, boolean internal, boolean ignored, UUID prevVersionId, UUID prevMergeVersionId) {
			super(version, storage, creationTime, itemId, internal, ignored);
			setPrevVersionId(prevVersionId);
			setPrevMergeVersionId(prevMergeVersionId);
		}

		// The previous and merge-previous ids are read from the fetched versions. If either fetch
		// throws a TeamRepositoryException, the exception is swallowed and the remaining ids stay
		// null, so callers must accept null ids.
		public VersionInfoInternalIncomplete(final Version version) {
			super(version.getVersion(), version.getStorage(), version.getCreationTime(), version.getItemId(), version.isInternal(), version.isIgnored());

			try {
				if (version.getPreviousVersion() != null) {
					Version prevVersion = (Version)getRepositoryItemService().fetchItem(version.getPreviousVersion(), IRepositoryItemService.COMPLETE);
					setPrevVersionId(prevVersion.getItemId());
				}

				if (version.getPreviousMergeVersion() != null) {
					Version prevMergeVersion = (Version)getRepositoryItemService().fetchItem(version.getPreviousMergeVersion(), IRepositoryItemService.COMPLETE);
					setPrevMergeVersionId(prevMergeVersion.getItemId());
				}
			} catch (TeamRepositoryException e) {
				// Ignore...
			}
		}

		/**
		 * @return prevVersionId
		 */
		public UUID getPrevVersionId() {
			return this.prevVersionId;
		}

		/**
		 * @param prevVersionId The prevVersionId to set.
		 */
		public void setPrevVersionId(UUID prevVersionId) {
			this.prevVersionId = prevVersionId;
		}

		/**
		 * @return prevMergeVersionId
		 */
		public UUID getPrevMergeVersionId() {
			return this.prevMergeVersionId;
		}

		/**
		 * @param prevMergeVersionId The prevMergeVersionId to set.
		 */
		public void setPrevMergeVersionId(UUID prevMergeVersionId) {
			this.prevMergeVersionId = prevMergeVersionId;
		}

		@Override
		public int hashCode() {
			// This override only delegates, so the two extra ids play no part in equality or
			// hashing.
			return super.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return super.equals(obj);
		}
	}

	private enum LineageColor {
		RED,
		BLUE
	}

	public enum UnReferencedActionScope {
	    allVersions, currentVersions, nonCurrentVersions, specifiedVersions
	}

	// The two ids are fixed when the pair is created. The Version fields start as null until a
	// caller fills them in.
	private static class VersionPair {
	    public final UUID versionId1;
	    public final UUID versionId2;
	    public Version version1;
	    public Version version2;

        public VersionPair(UUID versionId1, UUID versionId2) {
            this.versionId1 = versionId1;
            this.versionId2 = versionId2;
        }
	}
}
