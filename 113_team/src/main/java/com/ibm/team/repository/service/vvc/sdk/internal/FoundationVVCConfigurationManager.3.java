package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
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
import com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.ItemHandleSet;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchive;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel.VersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.ChangeSetInfo;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

@Service(requiredServices = {ICounterService.class, IInternalVVCConfigurationCacheService.class,
        IVVCConfigurationCacheService.class, IRepositoryItemService.class, IServerQueryService.class,
        ITransactionService.class, IInternalTransactionService.class, IContributorService.class,
        IServerDescriptionService.class, IItemCleanupService.class, IJPIMappingService.class,
        IConfigurationManagementService.class, IComponentMetadataProviderManagerService.class,
        IInternalRepositoryItemService.class}, configProperties = @ConfigProperty(name = "repairHistoricVersionMode423843", type = "BOOLEAN", defaultValue = "false", required = false, accessPolicy = AccessPolicy.RESTRICTED, updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED, displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description"))
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService,
        ILocalConfigurationManagementService {
    private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc");
    private LocalConfigMgmtCacheManager cacheManager;

    // Scope of the action to set or unset versions flagged as unreferenced
    public enum UnReferencedActionScope {
        allVersions, currentVersions, nonCurrentVersions, specifiedVersions;
    }

    private IChangeSetHandle internalPopulateAndSaveChangeSet(ChangeSet workingCopy, Configuration targetConfiguration, String title, boolean userCreated, ChangeSetState state)
            throws TeamRepositoryException {

        workingCopy.setName(title);
        workingCopy.setContextId(IContext.PUBLIC);
        workingCopy.setParentStream(targetConfiguration);
        workingCopy.setUserCreated(userCreated);

        // Creation time and creator are filled only when absent, so a working copy that already
        // carries them keeps its original values.
        if (workingCopy.getCreationTime() == null)
            workingCopy.setCreationTime(getNextTimestamp());

        if (workingCopy.getCreator() == null)
            workingCopy.setCreator(getAuthenticatedContributor());

        // Dependencies are marked as not computed on every save, so any earlier computation is
        // treated as stale after this update.
        workingCopy.setDependenciesComputed(false);

        workingCopy.setState(state);
        IChangeSetHandle changeSetHandle = (IChangeSetHandle) getRepositoryItemService().saveItemInTxn(workingCopy);

        return changeSetHandle;
    }

    private final boolean isOpenChangeSet(Configuration configuration) {
        // Configuration type values as used by these checks: 2 is an open change set, 3 an
        // immutable change set, and 1 or 3 counts as immutable.
        if (configuration.getType().getValue() == 2)
            return true; // openChangeSet
        return false;
    };

    private final boolean isImmutableChangeSet(Configuration configuration) {
        if (configuration.getType().getValue() == 3)
            return true;
        return false;
    };

    // Types 1 and 3 are treated as immutable; canUpdateConfiguration rejects both.
    private final boolean isImmutable(Configuration configuration) {
        int type = configuration.getType().getValue();
        if ((type == 1 || type == 3))
            return true;
        return false;
    };

    // Sets or resets the unreferenced flag on the versions of the configuration selected by the scope,
    // and detaches versions of the given concepts from their change set.
    private void setUnReferencedFlag(Configuration configId, UnReferencedActionScope scope, boolean isReferenceable, Collection<String> versionsToBeSet,
            Collection<String> conceptsToDeleteFromChangeSet) throws TeamRepositoryException {

        IItemQueryResult queryResult = null;
        // specifiedVersions runs the all-versions query; the narrowing to the requested version
        // strings happens per item inside the loop.
        if (scope == UnReferencedActionScope.allVersions || scope == UnReferencedActionScope.specifiedVersions) {
            queryResult = getServerQueryService().queryItems(getItemQueryAllVersionsByConfiguration(), new Object[] { configId });

        } else if (scope == UnReferencedActionScope.nonCurrentVersions) {
            queryResult = getServerQueryService().queryItems(getItemQueryNonCurrentVersionsByConfiguration(), new Object[] { configId });

        } else if (scope == UnReferencedActionScope.currentVersions) {
            queryResult = getServerQueryService().queryItems(getItemQueryCurrentVersionsByConfiguration(), new Object[] { configId });
        }

        // A null scope matches no branch and leaves queryResult null, making the call a no-op.
        if (queryResult == null) {
            return;
        }

        // An empty or null versionsToBeSet means no filtering, so specifiedVersions with an empty
        // collection touches every version of the configuration, the same as allVersions.
        final boolean checkVersionsCollection = (versionsToBeSet != null && !versionsToBeSet.isEmpty());

        final boolean hasDeleteConcepts = (conceptsToDeleteFromChangeSet != null && !conceptsToDeleteFromChangeSet.isEmpty());
        try {
            while (queryResult.hasNext()) {
                // Handles are read in pages of at most 2048 so that each fetchItems call stays
                // bounded however many versions the configuration holds.
                IItemHandle[] versionHandles = queryResult.nextHandles(2048);
                IItem[] items = getRepositoryItemService().fetchItems(versionHandles, IRepositoryItemService.COMPLETE);
                for (IItem item : items) {
                    Version itemInDatabase = (Version) item;
                    if (checkVersionsCollection && !versionsToBeSet.contains(itemInDatabase.getVersion())) {
                        continue;
                    }

                    // update the flag only if the current value is different from the one intended
                    // otherwise just skip it
                    final boolean changeReferenceFlag = (isReferenceable ^ !itemInDatabase.isUnreferenced());
                    // Detaching the change set and changing the flag are combined so that each
                    // version is saved at most once per call.
                    final boolean deleteChangeSetFlag = (hasDeleteConcepts && conceptsToDeleteFromChangeSet.contains(itemInDatabase.getConcept()));
                    if (changeReferenceFlag || deleteChangeSetFlag) {
                        Version workingCopy = (Version) itemInDatabase.getWorkingCopy();
                        if (deleteChangeSetFlag) {
                            workingCopy.setChangeSet(null);
                        }
                        if (changeReferenceFlag) {
                            workingCopy.setUnreferenced(isReferenceable ? false : true); // referenced = not unreferenced
                        }

                        // Saved within the caller's transaction; nothing is committed here, so
                        // callers must run this inside runInTransaction.
                        getRepositoryItemService().saveItemInTxn(workingCopy);
                    }
                }
            }
        } finally {
            // The query result is closed even when a fetch or save throws partway through, so a
            // failed page does not leave the cursor open.
            queryResult.close();
        }
    }

    private IItemQuery getItemQueryAllVersionsByConfiguration() {
        VersionQueryModel Version = VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(Version);
        query.filter(Version.configuration()._eq(query.newItemHandleArg()));
        return query;

    }

    private IItemQuery getItemQueryCurrentVersionsByConfiguration() {
        VersionQueryModel Version = VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(Version);
        query.filter((Version.configuration()._eq(query.newItemHandleArg()))._and(Version.current()._isTrue()));
        return query;

    }

    private IItemQuery getItemQueryNonCurrentVersionsByConfiguration() {
        VersionQueryModel Version = VersionQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(Version);
        query.filter((Version.configuration()._eq(query.newItemHandleArg()))._and(Version.current()._isFalse()));
        return query;

    }

    @Override
    public void archiveComponent(String componentId, boolean force) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            if (componentId == null)
                throw new IllegalArgumentException("componentId must not be null");
            final Component component = getInternalComponent(componentId);
            if (component == null)
                throw new ItemNotFoundException("componentId does not exist: " + componentId);
            // The archive, the unreferenced-flag updates and the cache updates share one
            // transaction, so versions are not left flagged for a component whose archive was
            // rolled back.
            runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
                public Void run() throws TeamRepositoryException {
                    getConfigurationManagementService().archiveComponent(component, force);
                    List<IItemHandle> savedItemHandles = new ArrayList<IItemHandle>(1);
                    List<IItemHandle> deletedItemHandles = new ArrayList<IItemHandle>(1);
                    // The archive call is expected to record an ImplicitArchive item in this
                    // transaction; finding none means nothing was implicitly archived and no
                    // versions are flagged.
                    getRepositoryItemService().itemsModifiedInTxn(ConfigurationManagementService.IMPLICIT_ARCHIVE_ITEM_TYPE, savedItemHandles, deletedItemHandles);
                    // if archive is successful, then there should be an implicit archive object saved
                    if (!savedItemHandles.isEmpty()) {
                        // Only the first saved ImplicitArchive is read; any further ones saved in
                        // this transaction are ignored.
                        ImplicitArchive implicitArchive = (ImplicitArchive) getRepositoryItemService().fetchItem(savedItemHandles.get(0), IRepositoryItemService.COMPLETE);
                        List<IConfigurationHandle> configurationHandles = implicitArchive.getImplicitlyArchivedItems();
                        for (IConfigurationHandle configurationHandle : configurationHandles) {
                            Configuration configuration = (Configuration) getRepositoryItemService().fetchItem(configurationHandle, IRepositoryItemService.COMPLETE);
                            // Only configurations now archived have every version marked
                            // unreferenced, current and historical alike.
                            if (configuration.isArchived()) {
                                setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null, null);
                                // let's update the configuration cache
                                cacheManager.handleReplaceConfiguration(configuration);
                            }
                        }
                    }
                    return null;
                }
            });
        } finally {
            updateExternalCounter("archiveComponent", start);
        }
    }

    @Override
    public void restoreComponent(String componentId) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            if (componentId == null)
                throw new IllegalArgumentException("componentId must not be null");
            final Component component = getInternalComponent(componentId);
            if (component == null)
                throw new ItemNotFoundException("componentId does not exist: " + componentId);
            runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
                public Void run() throws TeamRepositoryException {
                    // The implicitly archived list must be read before unarchiving, because
                    // unarchiving the component can clear that record.
                    IConfigurationHandle[] implicitlyArchivedConfigurations = getConfigurationManagementService().getImplicitlyArchivedConfigurations(component);
                    getConfigurationManagementService().unarchiveComponent(component);

                    if (implicitlyArchivedConfigurations.length != 0) {
                        for (IConfigurationHandle configurationHandle : implicitlyArchivedConfigurations) {
                            Configuration configuration = (Configuration) getRepositoryItemService().fetchItem(configurationHandle, IRepositoryItemService.COMPLETE);
                            // we should not restore the configuration which is explicitly archived.
                            if(!configuration.isArchived())
                            {
                                // Only current versions are marked referenced again; non-current
                                // versions keep the unreferenced flag set during archiving.
                                setUnReferencedFlag(configuration, UnReferencedActionScope.currentVersions, true, null, null);
                                // let's update the configuration cache
                                cacheManager.handleReplaceConfiguration(configuration);
                            }
                        }
                    }
                    return null;

                }
            });
        } finally {
            updateExternalCounter("restoreComponent", start);
        }
    }

    @Override
    public void archiveConfiguration(final String configurationId) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            if (configurationId == null) {
                throw new TeamRepositoryException("configurationId is null");
            }

            runInTransaction(5, true, false, new ITransactionRunnable<Void>() {
                public Void run() throws TeamRepositoryException {
                    // The configuration is loaded inside the transaction so that the archive and
                    // the flag updates act on the same state.
                    Configuration configuration = getConfigurationFromCache(configurationId, "configuration", true, null, null);
                    configuration = (Configuration) getConfigurationManagementService().archiveConfiguration(configuration);
                    // Every version of the archived configuration is flagged unreferenced, and the
                    // cache is then refreshed to the archived state.
                    setUnReferencedFlag(configuration, UnReferencedActionScope.allVersions, false, null, null);
                    // let's update the configuration cache
                    cacheManager.handleReplaceConfiguration(configuration);

                    return null;

                }
            });
        } finally {
            updateExternalCounter("archiveConfiguration", start);
        }
    }

    @Override
    public boolean canUpdateConfiguration(String configurationId) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            if (configurationId == null) {
                throw new TeamRepositoryException("configurationId is null");
            }

            Configuration configuration = cacheManager.getConfigurationFromCache(configurationId);
            // An id missing from the cache yields false rather than an exception.
            return configuration != null && !configuration.isArchived() && !isImmutable(configuration);
        } finally {
            updateExternalCounter("canUpdateConfiguration", start);
        }
    }

    // Returns the version of the concept in the configuration whose version string matches, or null.
    private Version getVersionItem(String configurationId, String concept, String versionString) throws TeamRepositoryException {
        // Looks up the configuration's current version of the concept and walks back through
        // previous versions from there.
        VersionInfoInternal currentVersionforConcept = cacheManager.getCurrentVersionForConcept(configurationId, concept);
        if (currentVersionforConcept == null || currentVersionforConcept.itemId == null) {
            return null;
        }

        // Work our way backwards until we find a versionHandle that has the same version string
        VersionHandle nextVersionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, currentVersionforConcept.itemId, null);

        // Cost grows with the history length: one fetch per version until a match or the oldest
        // version is reached.
        do {
            Version nextVersionItem = (Version) getRepositoryItemService().fetchItem(nextVersionHandle, IRepositoryItemService.COMPLETE);
            // Test to see if it is the Version item handle that we are looking for
            String versionAsString = nextVersionItem.getVersion();
            if (versionAsString != null && versionAsString.equals(versionString)) {
                return nextVersionItem;
            }
            // The oldest version has no previous version, which ends the walk with null.
            nextVersionHandle = (VersionHandle) nextVersionItem.getPreviousVersion();
        } while (nextVersionHandle != null);

        return null;
    }

    // Finds the version of the concept in the configuration whose creation time equals
    // historicalCreated exactly, or null when none does.
    private Version getVersionItem(String configurationUri, String concept, Timestamp historicalCreated) throws TeamRepositoryException {

        Map<String, VersionInfoInternal> conceptToCurrentVersionMapping = cacheManager.getInternalCurrentVersionsForConcepts(configurationUri, Arrays.asList(concept), false, false, true);

        VersionInfoInternal infoInternal = conceptToCurrentVersionMapping.get(concept);
        if (infoInternal == null || infoInternal.itemId == null) {
            return null;
        }

        // Work our way backwards until we find a versionHandle that has the same version Timestamp
        VersionHandle nextVersionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, infoInternal.itemId, null);

        do {
            Version nextVersionItem = (Version) getRepositoryItemService().fetchItem(nextVersionHandle, IRepositoryItemService.COMPLETE);
            // Test to see if it is the Version item handle that we are looking for
            String versionAsString = nextVersionItem.getVersion();
            // The creation time must match to the exact Timestamp; versions without a version
            // string are skipped even when the time matches.
            if (versionAsString != null && historicalCreated.equals(nextVersionItem.getCreationTime())) {
                return nextVersionItem;
            }
            nextVersionHandle = (VersionHandle) nextVersionItem.getPreviousVersion();
        } while (nextVersionHandle != null);

        return null;
    }

    @Override
    public List<IVersionHistoryEntry> getVersionHistoryInConfiguration(String configurationId, String conceptUri) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            // Using the stream and concept we can find version
            VersionInfoInternal currentVersionInfo = cacheManager.getCurrentVersionForConcept(configurationId, conceptUri);

            // A concept with no current version in the configuration yields an empty history, not
            // null.
            if (currentVersionInfo == null || currentVersionInfo.itemId == null) {
                return Collections.emptyList();
            }

            List<Version> versions = new ArrayList<Version>();
            Map<UUID, ChangeSet> changeSets = new HashMap<UUID, ChangeSet>();
            // A set keyed on item handles gathers each contributor only once, so one batch fetch
            // covers the creators and modifiers of all versions.
            Set<IContributorHandle> contributorHandlesSet = new ItemHandleSet<IContributorHandle>();

            VersionHandle nextVersionHandle = (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, currentVersionInfo.itemId, null);

            // The history is built from the current version backwards, so entries run newest
            // first.
            do {
                Version nextVersionItem = (Version) getRepositoryItemService().fetchItem(nextVersionHandle, IRepositoryItemService.COMPLETE);
                versions.add(nextVersionItem);

                if (nextVersionItem.getCreator() != null)
                    contributorHandlesSet.add(nextVersionItem.getCreator());

                ChangeSet changeSet = cacheManager.getChangeSetFromCache(nextVersionItem.getChangeSet());
                if (changeSet != null) {
                    // Change sets are keyed by version item id; a change set missing from the
                    // cache gives a null ChangeSetInfo lookup for that version.
                    changeSets.put(nextVersionItem.getItemId(), changeSet);

                    if (changeSet.getCreator() != null) {
                        contributorHandlesSet.add(changeSet.getCreator());
                    }
                    if (changeSet.getModifiedBy() != null) {
                        contributorHandlesSet.add(changeSet.getModifiedBy());
                    }
                }
                nextVersionHandle = (VersionHandle) nextVersionItem.getPreviousVersion();
            } while (nextVersionHandle != null);

            Map<UUID, IContributor> contributorMap = buildContributorMap(contributorHandlesSet);
            List<IVersionHistoryEntry> versionHistory = new ArrayList<IVersionHistoryEntry>(versions.size());

            for (Version nextVersionItem : versions) {
                String userId = null;
                // The user id stays null when a creator is absent or its contributor item could
                // not be fetched.
                if (nextVersionItem.getCreator() != null) {
                    IContributor contributor = contributorMap.get(nextVersionItem.getCreator().getItemId());
                    if (contributor != null) {
                        userId = contributor.getUserId();
                    }
                }

                ChangeSetInfo changeSetInfo = null;
                if (nextVersionItem.getChangeSet() != null) {
                    ChangeSet changeSet = changeSets.get(nextVersionItem.getItemId());
                    changeSetInfo = getChangeSetInfo(changeSet, contributorMap);
                }

                IVersionHistoryEntry versionEntry = new VersionHistoryEntry(nextVersionItem.getVersion(), userId, nextVersionItem.getCreationTime(), changeSetInfo);
                versionHistory.add(versionEntry);
            }
            return versionHistory;
        } finally {
            updateExternalCounter("getVersionHistoryInConfiguration", start);
        }
    }

    // Maps each fetched contributor by its item id, so lookups match the handles collected from
    // versions and change sets.
    private Map<UUID, IContributor> buildContributorMap(Set<IContributorHandle> contributorHandlesSet) throws TeamRepositoryException {
        // Fetch the contributor items for those handles and map them by item id
        IItem[] contributorItems = LocalConfigMgmtCommonUtil.fetchItems(getRepositoryItemService(), contributorHandlesSet.toArray(new IContributorHandle[contributorHandlesSet.size()]),
                IRepositoryItemService.COMPLETE);

        Map<UUID, IContributor> contributors = new HashMap<UUID, IContributor>(contributorItems.length);
        for (IItem nextItem : contributorItems) {
            IContributor contributor = (IContributor) nextItem;
            contributors.put(contributor.getItemId(), contributor);
        }
        return contributors;
    }
}
