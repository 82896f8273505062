package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.RetryableDatabaseException;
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
import com.ibm.team.repository.service.cm.internal.IDeliveredChangeService;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.UncheckedRepositoryException;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.ChangeSetDependencyTaskInput;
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
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.ImmutableConfigurationException;
import com.ibm.team.repository.service.vvc.InvalidMappingUpdateException;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

@Service(
          requiredServices = { ICounterService.class, IRepositoryItemService.class,IServerQueryService.class, ITransactionService.class,
          IInternalTransactionService.class, IContributorService.class, IServerDescriptionService.class, IItemCleanupService.class, IJPIMappingService.class,
          IConfigurationManagementService.class, IComponentMetadataProviderManagerService.class, IDeliveredChangeService.class, IInternalRepositoryItemService.class},
          configProperties = {
              @ConfigProperty(
                      name = "repairHistoricVersionMode423843",
                      description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description",
                      displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
                      type = "BOOLEAN",
                      defaultValue = "false",
                      required = false,
                      accessPolicy = AccessPolicy.RESTRICTED,
                      updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED)
              })
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility(value = "public")
@Comment("A service to maintain configuration information for the domain resources.")

public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

    // Kinds of configuration that checkConfiguration can require; the combined constants accept
    // either of the named kinds.
    enum Type {
        Stream,
        Baseline,
        ChangeSetMutable,
        ChangeSetImmutable,
        StreamOrBaseline,
        ChangeSet,
        StreamOrChangeSetMutable
    }

    // Resolved once and reused to build version handles from stored item ids.
    private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc");

    private final JazzLog LOGGER = JazzLog.getLog(FoundationVVCConfigurationManager.class);
    private LocalConfigMgmtCacheManager cacheManager;

    /**
     * Coordinates repeatable execution of a task as a transaction with a bounded number of retries.
     */
    private <T> T runInTransaction(int maxRetries, boolean retryOnStaleData, boolean isReadOnlyTransaction, ITransactionRunnable<T> taskRunner) throws TeamRepositoryException {
        // Coordinates running a task as a transaction, retrying it a bounded number of times.
        // maxRetries counts retries, not attempts: with maxRetries 5 the task runs at most 6
        // times. Only StaleDataException (when retryOnStaleData is set) and
        // RetryableDatabaseException are retried; any other exception propagates on the first
        // failure.
        if (maxRetries < 0)
            throw new IllegalArgumentException("maxRetries must be at least 0");

        // Starts at -1 so that the first attempt is not counted as a retry.
        int numberOfRetries = -1;

        while (true) {
            try {
                return getTransactionService().runInTransaction(isReadOnlyTransaction, taskRunner);
            } catch (StaleDataException e) {
                // When stale data is not retryable the counter is not advanced, so the logged
                // count adds 1 to report attempts made.
                if (retryOnStaleData) {
                    numberOfRetries++;
                    rethrowIfMaxRetriesReached(numberOfRetries, maxRetries, e);
                }
                else {
                    debug("Rethrowing after %d retries: %s", numberOfRetries + 1, e);
                    throw e;
                }
            } catch (RetryableDatabaseException e) {
                numberOfRetries++;
                rethrowIfMaxRetriesReached(numberOfRetries, maxRetries, e);
            } catch (UncheckedRepositoryException uce) {
                // The runnable can only raise checked repository errors wrapped in this unchecked
                // type. The cause is unwrapped so that a retryable database error is retried like
                // a direct one, and any other cause is rethrown as the checked exception.
                TeamRepositoryException teamRepositoryException = uce.getCause();
                if (teamRepositoryException == null) {
                    throw new TeamRepositoryException("UncheckedRepositoryException has no cause", uce);
                }
                if (teamRepositoryException instanceof RetryableDatabaseException) {
                    numberOfRetries++;
                    rethrowIfMaxRetriesReached(numberOfRetries, maxRetries, teamRepositoryException);
                } else {
                    debug("Rethrowing non-retryable after %d retries: %s", numberOfRetries + 1, teamRepositoryException);
                    throw teamRepositoryException;
                }
            }
        }
    }

    // Rethrows t once numberOfRetries has reached maxRetries; otherwise it only logs and returns,
    // so the caller's loop runs another attempt.
    private <T extends Exception> void rethrowIfMaxRetriesReached(int numberOfRetries, int maxRetries, T t) throws T {
        if (numberOfRetries < maxRetries) {
            debug("Retrying after %d retries: %s", numberOfRetries, t);
        } else {
            debug("Rethrowing after %d retries: %s", numberOfRetries, t);
            throw t;
        }
    }

    // Applies added versions and removed concepts to a configuration in one retried transaction,
    // and returns the data needed by the background change-event task. Returns null when nothing
    // was applied, which includes the case where both inputs are empty. At least one of
    // addedVersions or removedConcepts must be non-null.
    private UnReferencedVersionsToConsider internalUpdateThatReturnsBackgroundJobData(final String configurationId, final Map<String, IVersionInfo> addedVersions,
            final Collection<String> removedConcepts, final ConceptFilters conceptFilter, final Map<String, Version> previousMergeVersions,
            final String title, final boolean isUpdateDuringDelivery, final Timestamp changesetCreationTime, final IContributorHandle changesetCreator) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new TeamRepositoryException("configurationId must not be null");
            if (addedVersions == null && removedConcepts == null)
                throw new TeamRepositoryException("either addedVersions or removedVersions must not be null");

            /**
             * We need to return a value from the transactional block, so use an array to pass back the values.
             */
            final UnReferencedVersionsToConsider[] params = new UnReferencedVersionsToConsider[1];
            final String[] changeSetId = new String[1];
            // BEGIN TRANSACTIONAL BLOCK
            runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
                public Void run() throws TeamRepositoryException {

                    // Archived configurations are rejected unless a migration is running.
                    // Baselines are always rejected. Completed change sets are rejected unless the
                    // update is part of a delivery.
                    Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);

                    // Allow the configuration if archived and migration in progress
                    if (configuration == null) {
                        throw new ItemNotFoundException("Configuration not found: " + configurationId);
                    } else if ((isMigrationInProgress()) && configuration.isArchived()) {
                        LOGGER.warn("Allow updating Archived configuration: " + configuration.getId() + " during Migration.");
                    } else if (configuration.isArchived()) {
                        throw new TeamRepositoryException("Configuration cannot be updated because it is archived: " + configurationId);
                    }

                    if (configuration.isBaseline()) {
                        throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable (baseline)");
                    }

                    if (isImmutableChangeSet(configuration) && !isUpdateDuringDelivery) {
                        throw new ImmutableConfigurationException("Configuration " + configurationId + " is immutable (completed change set)");
                    }

                    // we check if one of recently added versions removes a concept.  throw exception in case!
                    Set<String> allConcepts = new LinkedHashSet<String>(1);
                    if (addedVersions != null && !addedVersions.isEmpty()) {
                        allConcepts.addAll(addedVersions.keySet());
                    }
                    // The removed concepts are copied into a set, so duplicates collapse and the
                    // caller's collection is never modified.
                    Collection<String> removedConceptsWithoutAddedVersions = removedConcepts == null ? null : new HashSet<String>(removedConcepts);
                    if (removedConceptsWithoutAddedVersions != null && !removedConceptsWithoutAddedVersions.isEmpty()) {
                        List<String> removedConceptsToIgnore = new ArrayList<String>();
                        for (String removedConcept : removedConceptsWithoutAddedVersions) {
                            // A concept that is both added and removed makes the whole update
                            // fail. Every conflicting concept is listed in the message instead of
                            // just the first one.
                            if (allConcepts.contains(removedConcept)) {
                                removedConceptsToIgnore.add(removedConcept);
                            }
                        }
                        if (!removedConceptsToIgnore.isEmpty()) {
                            throw new IllegalArgumentException("Cannot add and remove the same concept in the same config update. \n[" + StringUtils.join(removedConceptsToIgnore, ", ")
                                    + "]");
                        } else {
                            allConcepts.addAll(removedConceptsWithoutAddedVersions);
                        }
                    }

                    // With no concepts to touch, the method returns before a change set is created
                    // or any task is queued.
                    if (allConcepts.isEmpty()) {
                        return null;
                    }

                    // Collects the updates made in this configuration for the cache.
                    ConcurrentHashMap<String, VersionInfoInternal> localUpdatesInConfig = new ConcurrentHashMap<String, VersionInfoInternal>();
                    
                    // A single timestamp is used for every version created in this update and for
                    // the change set when no explicit creation time is given. It also seeds
                    // oldestTime.
                    Timestamp creationTime = getNextTimestamp();
                    boolean needsChangeSet = true;
                    // An update touching only internal concepts is recorded without a change set.
                    // An update that mixes internal and external concepts is refused, so a change
                    // set never covers only part of an update.
                    if (conceptFilter != null && conceptFilter.numberOfInternalConcepts() != 0) {
                        // External changes can not co-occur with an internal change
                        if (!conceptFilter.areAllConceptsInternal(allConcepts)) {
                            throw new InvalidMappingUpdateException("Can not mix and match internal and non-internal artifacts during update");
                        } else {
                            needsChangeSet = false;
                        }
                    }
                    IChangeSetHandle changeSetHandle = needsChangeSet ? handleChangeSet(configuration, title, changesetCreationTime != null ? changesetCreationTime : creationTime, changeSetId,
                            changesetCreator) : null;
                    // oldestTime can only move earlier than creationTime. Each handler returns the
                    // earliest creation time among the previous versions it replaced.
                    Timestamp oldestTime = creationTime;
                    Map<String, VersionInfoInternal> currentVersions = cacheManager.getInternalCurrentVersionsForConcepts(configurationId, allConcepts, true, false, true);
                    
                    // handle removed concepts
                    oldestTime = handleRemovedConcepts(configuration, creationTime, removedConceptsWithoutAddedVersions, conceptFilter, previousMergeVersions, currentVersions, localUpdatesInConfig, changeSetHandle, oldestTime); 
                    // create and save the new version's state
                    oldestTime = handleNewVersions(configuration, creationTime, addedVersions, conceptFilter, previousMergeVersions, currentVersions, localUpdatesInConfig, changeSetHandle, oldestTime);
                    
                    if (addedVersions != null || removedConceptsWithoutAddedVersions != null) {
                        // The cache is only updated when versions actually changed in this
                        // configuration.
                        if (!localUpdatesInConfig.isEmpty()) {
                            cacheManager.handleCacheUpdates(configuration, localUpdatesInConfig);
                        }

                        UnReferencedVersionsToConsider update = new UnReferencedVersionsToConsider(oldestTime, creationTime, configuration, changeSetHandle, changeSetId[0]);

                        params[0] = update;

                        // The event task is queued to run after the outermost transaction commits,
                        // so it only sees committed data and is dropped if the transaction rolls
                        // back.
                        getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", "CreateChangeEventForConfigUpdatesAsyncTask", new EObject[] {update});

                        // For a stream, compute the change set dependencies of the new change set.
                        // Outside of migration the task is queued to run after the outermost transaction.
                        if (configuration.isStream() && changeSetId[0] != null) {
                            List<String> changeSetIds = new ArrayList<String>(1);
                            changeSetIds.add(changeSetId[0]);
                            // during migration the dependencies are computed inline
                            if (isMigrationInProgress()) {
                                computeChangeSetDependencies(changeSetIds);
                            } else {
                                ChangeSetDependencyTaskInput taskInput = new ChangeSetDependencyTaskInput(changeSetIds);
                                getInternalTransactionService().queuePostOutermostTransactionTask("com.ibm.team.repository.vvc", "ChangeSetDependencyUpdatesAsyncTask",
                                        new EObject[] { taskInput });
                            }
                        }
                    }

                    return null;
                }
            });
            // Holds null when the update returned early because there were no concepts.
            return params[0];
        }
        finally {
            updatePrivateCounter("internalUpdateThatReturnsBackgroundJobData", start);
        }
    }
    
    // Links newVersion to the version it replaces and, if that version belongs to the same
    // configuration, marks it as no longer current. Returns oldestTime, moved earlier if the
    // replaced version is older. Does nothing when oldVersionInfo is null.
    private Timestamp handlePreviousVersion(VersionInfoInternal oldVersionInfo, 
            Version mergedVersion, Version newVersion, Configuration newVersionConfiguration, Timestamp oldestTime) throws TeamRepositoryException {
        // we may need to deactivate the previous version
        if (oldVersionInfo != null) {
            boolean gotStaleDataException = false;
            VersionHandle oldVersionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, oldVersionInfo.itemId, null);
            Version oldVersion = null;
            // The loop refetches the old version before each save attempt. It makes at most two
            // attempts: a second stale-data failure is rethrown to the caller.
            while (true) {
                oldVersion = (Version) getRepositoryItemService().fetchItem(oldVersionHandle, IRepositoryItemService.COMPLETE);

                // If the previous version belongs to another configuration, leave it alone.
                final UUID oldVersionConfigItemId = oldVersion.getConfiguration().getItemId();
                // A previous version from another configuration stays current. It is only recorded
                // as the previous version, and the merge version is set alongside it when one is
                // given.
                boolean currentVersionEqualsNewVersionOrBubbleUpExists = oldVersionConfigItemId.equals(newVersionConfiguration.getItemId());
                if (!currentVersionEqualsNewVersionOrBubbleUpExists) {
                    newVersion.setPreviousVersion(oldVersion);
                    if (mergedVersion != null) {
                        newVersion.setPreviousMergeVersion(mergedVersion);
                    }
                    break;
                }

                Timestamp oldVersionTimestamp = oldVersion.getCreationTime();
                if (oldVersionTimestamp != null && oldVersionTimestamp.before(oldestTime))
                    oldestTime = oldVersionTimestamp;

                try {
                    // If the version is already non-current, another writer has replaced it. This
                    // throws immediately with the flag set, so the catch below rethrows it instead
                    // of retrying.
                    if (!oldVersion.isCurrent()) {
                        gotStaleDataException = true;
                        throw new StaleDataException("Save attempt failed for the version: " + oldVersion.getItemId());
                    }
                    // The fetched item must not be changed directly; the flag is cleared on a
                    // working copy before saving.
                    oldVersion = (Version) oldVersion.getWorkingCopy();
                    oldVersion.setCurrent(false);
                    oldVersionHandle = saveVersion(oldVersion);
                    // Re-wire the previousVersion
                    if (isOpenChangeSet(newVersionConfiguration)) {
                        newVersion.setPreviousVersion(oldVersion.getPreviousVersion());
                    } else {
                        newVersion.setPreviousVersion(oldVersionHandle);
                    }
                    debug("Saved version state: %s", oldVersion);
                    break;
                } catch (StaleDataException e) {
                    if (gotStaleDataException)
                        throw e;
                    debug("Save attempt failed for version state: %s", oldVersion);

                    // We retry in case the object has been changed.
                    gotStaleDataException = true;
                }
            }
        }
        return oldestTime;
    }

    @Override
    public IQueryFilterExecutor getQueryFilterExecutor(Collection<String> configIds) throws TeamRepositoryException {
        // Equivalent to the version-URI variant with no predicate.
        return getQueryFilterExecutorWithVersionUri(configIds, null);
    }

    @Override
    public IQueryFilterExecutor getQueryFilterExecutorWithVersionUri(Collection<String> configIds, Predicate<String> isVersionUri) throws TeamRepositoryException {
        long start = startCounter();
        try {
            return cacheManager.getQueryFilterExecutor(configIds, isVersionUri);
        }
        finally {
            updateInternalCounter("getQueryFilterExecutor", start);
        }
    }

	// Adds dependencyId to the dependents of configurationId. Outside migration the target must be
	// a stream; during migration a baseline is accepted too. Both ids must be non-null and both
	// configurations must exist and be non-archived.
	public void addDependency(final String configurationId, final String dependencyId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId is null");
            if (dependencyId == null)
                throw new IllegalArgumentException("dependencyId is null");

            runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
                public Void run() throws TeamRepositoryException {
                    
                    Configuration configuration;
                    if(isMigrationInProgress()){
                        configuration = getConfigurationFromRepository(configurationId, "configuration", true, false, Type.StreamOrBaseline);
                    }else{
                        configuration = getConfigurationFromRepository(configurationId, "configuration", true, false, Type.Stream);
                    }
                    Configuration dependency = getConfigurationFromRepository(dependencyId, "dependency", true, false, null);
                    // The fetched configuration must not be modified directly; changes go on a
                    // working copy, and the saved result replaces the cached entry.
                    configuration = (Configuration) configuration.getWorkingCopy();
                    configuration.getDependents().add(dependency);
                    configuration = (Configuration) getRepositoryItemService().saveItem(configuration);
                    cacheManager.handleReplaceConfiguration(configuration);
                    return null;
                }
            });

        }
        finally {
            updateExternalCounter("addDependency", start);
        }
    }

    // Removes every dependents entry whose item id matches the dependency's item id. The
    // configuration is saved even when no entry matched. The same type rules as addDependency
    // apply.
    public void removeDependency(final String configurationId, final String dependencyId) throws TeamRepositoryException {
        long start = startCounter();
        try {
            if (configurationId == null)
                throw new IllegalArgumentException("configurationId is null");
            if (dependencyId == null)
                throw new IllegalArgumentException("dependencyId is null");

            runInTransaction(5, true, false, new ITransactionRunnable<Void>() {

                public Void run() throws TeamRepositoryException {
                    Configuration configuration;
                    if(isMigrationInProgress()){
                        configuration = getConfigurationFromRepository(configurationId, "configuration", true, false, Type.StreamOrBaseline);
                    }else{
                        configuration = getConfigurationFromRepository(configurationId, "configuration", true, false, Type.Stream);
                    }
                    Configuration dependency = getConfigurationFromRepository(dependencyId, "dependency", true, false, null);
                    configuration = (Configuration) configuration.getWorkingCopy();
                    List<ConfigurationHandle> dependents = configuration.getDependents();
                    Iterator<ConfigurationHandle> dependentsIterator = dependents.iterator();
                    while (dependentsIterator.hasNext()) {
                        ConfigurationHandle dependent = dependentsIterator.next();
                        if (dependent.getItemId().equals(dependency.getItemId())) {
                            dependentsIterator.remove();
                        }
                    }
                    Configuration updatedConfig = (Configuration) getRepositoryItemService().saveItem(configuration);
                    cacheManager.handleReplaceConfiguration(updatedConfig);
                    return null;
                }
            });
        }
        finally {
            updateExternalCounter("removeDependency", start);
        }
    }

    // Reads from the repository, bypassing the cache. When the configuration does not exist,
    // mustExist decides between throwing and returning null. A found configuration is validated
    // against archivedState and type.
    private Configuration getConfigurationFromRepository(String configurationId, String name, boolean mustExist, Boolean archivedState, Type type) throws TeamRepositoryException {
        Configuration configuration = getConfiguration(configurationId);
        if (configuration == null) {
            if (mustExist)
                throw new ItemNotFoundException(name + " not found: " + configurationId);
            return null;
        }
        checkConfiguration(configuration, name, archivedState, type);
        return configuration;
    }

    @Override
    public Configuration getConfigurationFromCache(String configurationId, String name, boolean mustExist, Boolean archivedState, Type type) throws TeamRepositoryException {
        // Unlike the repository lookup, a null id is rejected here with an exception that includes
        // the caller-supplied name.
        if (configurationId == null)
            throw new TeamRepositoryException(name + " is null");
        Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
        if (configuration == null) {
            if (mustExist)
                throw new ItemNotFoundException(name + " not found: " + configurationId);
            return null;
        }
        checkConfiguration(configuration, name, archivedState, type);
        return configuration;
    }

    // Same contract as the id-based lookup, but keyed by a handle.
    private Configuration getConfigurationFromCache(IConfigurationHandle configurationHandle, String name, boolean mustExist, Boolean archivedState, Type type)
            throws TeamRepositoryException {
        Configuration configuration = cacheManager.getConfigurationFromCache(configurationHandle);
        if (configuration == null) {
            if (mustExist)
                throw new ItemNotFoundException(name + " not found: " + configurationHandle);
            return null;
        }
        checkConfiguration(configuration, name, archivedState, type);
        return configuration;
    }

}
