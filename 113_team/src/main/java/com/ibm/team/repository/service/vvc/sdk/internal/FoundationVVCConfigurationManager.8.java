package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.JazzLog;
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
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.ChangeSetDependencyTaskInput;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.UnReferencedVersionsToConsider;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ConceptFilters;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;
import com.ibm.team.repository.service.vvc.InvalidMappingUpdateException;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

@Service(requiredServices = {
		ICounterService.class, IInternalVVCConfigurationCacheService.class, IVVCConfigurationCacheService.class,
		IRepositoryItemService.class, IServerQueryService.class, 
		ITransactionService.class, IInternalTransactionService.class, IContributorService.class, IServerDescriptionService.class,
		IItemCleanupService.class, IJPIMappingService.class, IConfigurationManagementService.class,
		IComponentMetadataProviderManagerService.class, IInternalRepositoryItemService.class
	},
	configProperties = {
		@ConfigProperty(name = "repairHistoricVersionMode423843",
				type = "BOOLEAN", defaultValue = "false", required = false, accessPolicy = AccessPolicy.RESTRICTED,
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
public class FoundationVVCConfigurationManager extends AbstractService
		implements IInternalConfigurationManagementService, ILocalConfigurationManagementService
{
	private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc");
	private final JazzLog LOGGER = JazzLog.getLog(FoundationVVCConfigurationManager.class);

	private LocalConfigMgmtCacheManager cacheManager;

	enum Type { Stream, Baseline, ChangeSetMutable, ChangeSetImmutable, StreamOrBaseline, ChangeSet, StreamOrChangeSetMutable }

	// Logs a retry while count is below max and rethrows exc once count reaches max, so with max 5
	// the fifth failure is propagated.
	private <T extends Exception> void rethrowIfMaxRetriesReached(int count, int max, T exc) throws T {
		// Below the maximum the retry is only logged; once it is reached the exception is rethrown.
		if (count < max) {
			debug("Retrying after %d retries: %s", count, exc);
		}
		else {
			debug("Rethrowing after %d retries: %s",  count, exc);
			throw exc;
		}
	}

	// Applies the version additions and concept removals to one configuration in a single
	// transaction, creating a change set unless all concepts are internal. It returns the data for
	// the background job, or null if nothing changed.
	private UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(String configurationId,
			Map<String,IVersionInfo> addedVersions,
			Collection<String> removedConcepts,
			ConceptFilters conceptFilter,
			Map<String,Version> previousMergeVersions,
			String title,
			boolean isUpdateDuringDelivery,
			Timestamp changesetCreationTime,
			IContributorHandle changesetCreator
		) throws TeamRepositoryException
	{
		long start = startCounter();
		try {
			if (configurationId == null)
				throw new TeamRepositoryException("configurationId must not be null");
			// One of the two inputs may be null but not both; an empty collection passes here and
			// is handled inside the transaction.
			if (addedVersions == null && removedConcepts == null)
				throw new TeamRepositoryException("either addedVersions or removedVersions must not be null");

			// Holders for the values that are set inside the transaction runnable.
			final UnReferencedVersionsToConsider result[] = new UnReferencedVersionsToConsider[1];
			final String changeSetId[] = new String[1];

			// The work runs in a transaction runnable, whose results travel out through the
			// one-element arrays above.
			runInTransaction( 5, true, false, new ITransactionRunnable<Void>() {
				public Void run() throws TeamRepositoryException
				{
					Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
					if (configuration == null)
						throw new ItemNotFoundException("Configuration not found: " + configurationId);
					// Archived configurations may only be updated during migration, and then with
					// a warning; otherwise the update is refused.
					if (isMigrationInProgress() && configuration.isArchived())
						LOGGER.warn("Allow updating Archived configuration: " + configuration.getId() + " during Migration.");
					else
					if (configuration.isArchived())
						throw new TeamRepositoryException("Configuration cannot be updated because it is archived: " + configurationId);

					if (configuration.isBaseline())
						throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable (baseline)");
					// A completed change set may still take updates during delivery; a baseline
					// never can.
					if (isImmutableChangeSet(configuration) && !isUpdateDuringDelivery)
						throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable (completed change set)");

					// Insertion order is kept, so added concepts come before removed ones. A
					// concept both added and removed appears once here.
					Set<String> allConcepts = new LinkedHashSet<String>(1);
					if (addedVersions != null && !addedVersions.isEmpty())
						allConcepts.addAll(addedVersions.keySet());
					if (removedConcepts != null && ! removedConcepts.isEmpty())
						allConcepts.addAll(removedConcepts);
					// Empty maps or collections on both sides end the update with no change set
					// and no queued tasks, and the method returns null.
					if (allConcepts.isEmpty())
						return null;

					final Timestamp creationTime = getNextTimestamp();
					boolean createChangeSet = true;
					// Internal concepts get no change set. A filter that defines internal concepts
					// needs either all touched concepts internal or none; a mix is rejected.
					if (conceptFilter != null && (conceptFilter.numberOfInternalConcepts() != 0)) {
						if(conceptFilter.areAllConceptsInternal(allConcepts)) {
							createChangeSet = false;
						}
						else {
							throw new InvalidMappingUpdateException("Can not mix and match internal and non-internal artifacts during update");
						}
					}
					// A caller-supplied changeset creation time takes precedence for the change
					// set; the version timestamps still use the fresh creationTime.
					IChangeSetHandle changeSetHandle = createChangeSet ? handleChangeSet(configuration, title,
							(changesetCreationTime != null ? changesetCreationTime : creationTime), changeSetId,
							changesetCreator) : null;
					Timestamp oldestTime = creationTime;

					ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig = new ConcurrentHashMap<String, VersionInfoInternal>();
					Map<String, VersionInfoInternal> currentVersions = cacheManager.getInternalCurrentVersionsForConcepts(configurationId,
							allConcepts, true, false, true);

					// Removals are processed before additions against the same currentVersions and
					// localUpdatesInConfig, and both thread oldestTime through.
					oldestTime = handleRemovedConcepts(configuration, creationTime, 
							removedConcepts, conceptFilter, previousMergeVersions, currentVersions, 
							localUpdatesInConfig, changeSetHandle, oldestTime);

					oldestTime = handleNewVersions(configuration, creationTime, 
							addedVersions, conceptFilter, previousMergeVersions, currentVersions, 
							localUpdatesInConfig, changeSetHandle, oldestTime);

					// Always true at this point, since the null check at entry rejects the case
					// where both inputs are null.
					if (removedConcepts != null || addedVersions != null) {
						if(! localUpdatesInConfig.isEmpty()) {
							// The cache is updated only when some version actually changed; the
							// background job data is still built and queued.
							cacheManager.handleCacheUpdates(configuration, localUpdatesInConfig);
						}
						UnReferencedVersionsToConsider updatedData = new UnReferencedVersionsToConsider(
								oldestTime, creationTime,
								configuration, changeSetHandle,
								changeSetId[0]);
						result[0] = updatedData;

						// This task and the dependency task below run only after the outermost
						// transaction, so they never see an uncommitted update.
						getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc",
								"CreateChangeEventForConfigUpdatesAsyncTask",
								new EObject[] { updatedData });
						
						// Dependencies are computed only for streams and only when a change set
						// was created; internal-only updates leave changeSetId[0] null.
						if (configuration.isStream() && changeSetId[0] != null) {
							List<String> changeSetIds = new ArrayList<String>(1);
							changeSetIds.add(changeSetId[0]);
							if (isMigrationInProgress()) {
								// during migration, change set dependencies are computed synchronously
								computeChangeSetDependencies(changeSetIds);
							}
							else {
								ChangeSetDependencyTaskInput input = new ChangeSetDependencyTaskInput(changeSetIds);
								getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc",
										"ChangeSetDependencyUpdatesAsyncTask",
										new EObject[] { input });
							}
						}
					}
					return null;
				};
			});
			// This is null when nothing was updated, which includes the case where every input
			// collection was empty.
			return result[0];
		}
		finally
		{
			updatePrivateCounter("internalUpdateThatReturnsBackgroundJobData", start);
		}
	}

	// Replaces oldVersionInfo's version in the history of newVersion and returns oldestTime, which
	// may now be earlier. With no previous version, oldestTime is returned unchanged.
	private Timestamp handlePreviousVersion(
			VersionInfoInternal oldVersionInfo, Version mergedVersion,
			Version newVersion, Configuration newVersionConfiguration,
			Timestamp oldestTime) throws TeamRepositoryException
	{
		if (oldVersionInfo == null)
			return oldestTime;
		boolean gotStaleDataException = false;
		VersionHandle oldVersionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, oldVersionInfo.itemId,
				null);
		Version oldVersion = null;
		// The loop runs at most twice: the first StaleDataException from saveVersion triggers one
		// refetch and retry, and any second one is rethrown.
		do
		{
			oldVersion = (Version) getRepositoryItemService().fetchItem(oldVersionHandle,
					IRepositoryItemService.COMPLETE);

			// If this version is not from this configuration 
			// then we cannot just attach it to this configuration
			UUID oldVersionConfigItemId = oldVersion.getConfiguration().getItemId();
			// Only the configuration that owns the old version may change it; a version owned by
			// another configuration is only linked as previous (and merge) version, is left
			// current, and does not move oldestTime.
			if (!oldVersionConfigItemId.equals(newVersionConfiguration.getItemId()))
			{
				// Add this version directly to new version so as to not modify
				// the version from other configuration
				newVersion.setPreviousVersion(oldVersion);
				if (mergedVersion != null)
					newVersion.setPreviousMergeVersion(mergedVersion);
				return oldestTime;
			}

			// This version is from this configuration so we need to mark this
			// version not as current and then add this version to new version
			Timestamp oldVersionTimestamp = oldVersion.getCreationTime();
			// oldestTime only moves back in time; it ends as the earliest creation time among
			// replaced versions of this configuration, or the transaction's creation time if none
			// is older.
			if (oldVersionTimestamp != null && oldVersionTimestamp.before(oldestTime))
				oldestTime = oldVersionTimestamp;
			try
			{
				// A version that is no longer current was already replaced by another writer since
				// the cache was read, so this is treated as stale data at once and is never
				// retried.
				if (!oldVersion.isCurrent())
				{
					gotStaleDataException = true;
					throw new StaleDataException("Save attempt failed for the version: " + oldVersion.getItemId());
				}
				// The fetched item is not changed in place; the working copy is marked not current
				// and saved.
				oldVersion = (Version) oldVersion.getWorkingCopy();
				oldVersion.setCurrent(false);
				oldVersionHandle = saveVersion(oldVersion);
				// In an open change set the new version takes over the old version's predecessor,
				// so repeated edits within one open change set leave a single entry in the history
				// instead of a chain.
				if (isOpenChangeSet(newVersionConfiguration))
				{
					// In an open change set the replaced version is skipped in the history.
					newVersion.setPreviousVersion(oldVersion.getPreviousVersion());
				}
				else
				{
					newVersion.setPreviousVersion(oldVersionHandle);
				}
				debug("Saved version state: %s", oldVersion);
				return oldestTime;
			}
			catch (StaleDataException e)
			{
				// Retry once with a freshly fetched version; a second stale data failure is rethrown.
				if (gotStaleDataException)
					throw e;
				debug("Save attempt failed for version state: %s", oldVersion);
				gotStaleDataException = true;
			}
		} while (true);
	}

	public IQueryFilterExecutor getQueryFilterExecutor(Collection<String> configIds) throws TeamRepositoryException {
		long start = startCounter();
		try {
			return cacheManager.getQueryFilterExecutor(configIds);
		}
		finally {
			updateInternalCounter("getQueryFilterExecutor", start);
		}
	}

	public void addDependency(String configurationId, final String dependencyId) throws TeamRepositoryException
	{
		long start = startCounter();
		try {
			if (configurationId == null)
				throw new IllegalArgumentException("configurationId is null");
			if (dependencyId == null)
				throw new IllegalArgumentException("dependencyId is null");
	
			// Final copy
			final String externalConfigurationId = configurationId;
			runInTransaction( 5, true, false, new ITransactionRunnable<Void>() {
	
				public Void run() throws TeamRepositoryException
				{
					Configuration configuration;
					// Outside migration only a stream can gain dependents; during migration a
					// baseline can too. The dependency itself may be any configuration type.
					if (isMigrationInProgress()) {
						// During Migration, baselines are accepted as well
						configuration = getConfigurationFromRepository(externalConfigurationId, "configuration", true, false, Type.StreamOrBaseline);
					} else {
						configuration = getConfigurationFromRepository(externalConfigurationId, "configuration", true, false, Type.Stream);
					}
					final Configuration dependency = getConfigurationFromRepository(dependencyId, "dependency", true, false, null);
					configuration = (Configuration) configuration.getWorkingCopy();
					// The same dependency is not checked for before adding, so calling this twice
					// adds it twice.
					configuration.getDependents().add(dependency);
					configuration = (Configuration)getRepositoryItemService().saveItem(configuration);
					// The cache is refreshed from the saved item, so it matches the stored state.
					cacheManager.handleReplaceConfiguration(configuration);
					return null;
				};
			});
		} finally {
			updateExternalCounter("addDependency", start);
		}
	}

	public void removeDependency(String configurationId, final String dependencyId) throws TeamRepositoryException
	{
		long start = startCounter();
		try {
			if (configurationId == null)
				throw new IllegalArgumentException("configurationId is");
			if (dependencyId == null)
				throw new IllegalArgumentException("dependencyId is null");
	
			// Final copy
			final String externalConfigurationId = configurationId;
			runInTransaction( 5, true, false, new ITransactionRunnable<Void>() {
	
				public Void run() throws TeamRepositoryException
				{
					Configuration configuration;
					if (isMigrationInProgress()) {
						// During Migration, baselines are accepted as well
						configuration = getConfigurationFromRepository(externalConfigurationId, "configuration", true, false, Type.StreamOrBaseline);
					} else {
						configuration = getConfigurationFromRepository(externalConfigurationId, "configuration", true, false, Type.Stream);
					}
					Configuration dependency = getConfigurationFromRepository(dependencyId, "dependency", true, false, null);
	
					configuration = (Configuration) configuration.getWorkingCopy();
					List<ConfigurationHandle> dependents = configuration.getDependents();
					// This removes every entry with the dependency's item ID, duplicates included;
					// when none match, the configuration is saved unchanged.
					for (Iterator<ConfigurationHandle> i = dependents.iterator(); i.hasNext();)
					{
						ConfigurationHandle configurationHandle = i.next();
						if (configurationHandle.getItemId().equals(dependency.getItemId()))
						{
							i.remove();
						}
					}
					Configuration updatedConfig = (Configuration)getRepositoryItemService().saveItem(configuration);
					cacheManager.handleReplaceConfiguration(updatedConfig);
					return null;
				};
			});
		} finally {
			updateExternalCounter("removeDependency", start);
		}
	}

	// Reads through getConfiguration rather than the cache and applies the same archived and type
	// checks as the cache lookups.
	private Configuration getConfigurationFromRepository(String configurationId,
			String name,
			boolean mustNotBeNull,
			Boolean archivedState,
			Type type) throws TeamRepositoryException
	{
		Configuration configuration = this.getConfiguration(configurationId);
		if (configuration == null)
		{
			if (mustNotBeNull)
				throw new ItemNotFoundException(name + " not found: " + configurationId);
			else
				return null;
		}
		checkConfiguration(configuration, name, archivedState, type);
		return configuration;
	}

	public Configuration getConfigurationFromCache(String configurationId,
			String name,
			boolean mustNotBeNull,
			Boolean archivedState,
			Type type) throws TeamRepositoryException
	{
		// A null ID is rejected even when mustNotBeNull is false; only a missing configuration
		// yields null.
		if (configurationId == null)
			throw new TeamRepositoryException(name + " is null");
		Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
		if (configuration == null)
		{
			if (mustNotBeNull)
				throw new ItemNotFoundException(name + " not found: " + configurationId);
			else
				return null;
		}
		checkConfiguration(configuration, name, archivedState, type);
		return configuration;
	}

	private Configuration getConfigurationFromCache(IConfigurationHandle configurationHandle,
			String name,
			boolean mustNotBeNull,
			Boolean archivedState,
			Type type) throws TeamRepositoryException
	{
		Configuration configuration = cacheManager.getConfigurationFromCache(configurationHandle);
		if (configuration == null)
		{
			if (mustNotBeNull)
				throw new ItemNotFoundException(name + " not found: " + configurationHandle);
			else
				return null;
		}
		checkConfiguration(configuration, name, archivedState, type);
		return configuration;
	}

	// A null archivedState skips the archived check. TRUE requires the configuration to be
	// archived, and FALSE rejects archived ones except during migration. A null type skips the
	// type check.
	private void checkConfiguration(Configuration configuration,
			String name,
			Boolean archivedState,
			Type type) throws TeamRepositoryException
	{
		if (archivedState != null)
		{
			if (archivedState)
			{
				if (!configuration.isArchived())
					throw new TeamRepositoryException(name + " is not archived: " + configuration);
			}
			else
			{
				// During Migration, allow checking Archived configuration
				if (configuration.isArchived() && !isMigrationInProgress())
					throw new TeamRepositoryException(name + " is archived: " + configuration);
			}
		}
		if (type != null)
		{
			switch(type)
			{
			case Stream:
				if (!configuration.isStream())
					throw new TeamRepositoryException(name + " is not a stream: " + configuration);
				break;
			case Baseline:
				if (!configuration.isBaseline())
					throw new TeamRepositoryException(name + " is not a baseline: " + configuration);
				break;
			case ChangeSetMutable:
				if (!configuration.isChangeSet())
					throw new TeamRepositoryException(name + " is not a change set: " + configuration);
				if (isImmutable(configuration))
					throw new TeamRepositoryException(name + " is immutable: " + configuration);
				break;
			case ChangeSetImmutable:
				if (!configuration.isChangeSet())
					throw new TeamRepositoryException(name + " is not a change set: " + configuration);
				if (!isImmutable(configuration))
					throw new TeamRepositoryException(name + " is mutable: " + configuration);
				break;
			case StreamOrBaseline:
				if (configuration.isStream() || configuration.isBaseline())
					break;
				throw new TeamRepositoryException(name + " is not a stream or a baseline: " + configuration);
			case ChangeSet:
				if (!configuration.isChangeSet())
					throw new TeamRepositoryException(name + " is not a change set: " + configuration);
				break;
			// This is the only case that throws ImmutableConfigurationException instead of a plain
			// TeamRepositoryException, so callers can tell a closed configuration apart from a
			// wrong kind.
			case StreamOrChangeSetMutable:
				if (configuration.isStream() || isOpenChangeSet(configuration))
					break;
				throw new ImmutableConfigurationException(name + " is not a stream or an open change set: " + configuration);
			}
		}
	}


}
