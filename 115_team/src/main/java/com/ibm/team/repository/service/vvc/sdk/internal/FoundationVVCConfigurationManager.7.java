package com.ibm.team.repository.service.vvc.sdk.internal;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.QueryService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;

/**
 * Implements both the public and the internal configuration management services. The counter names
 * are prefixed with whichever interface declares the method.
 */
public class FoundationVVCConfigurationManager extends AbstractService
        implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

    /**
     * The trailing dot lets a method name be appended directly to form a counter key.
     */
    public static final String PUBLIC_CLASS_NAME = new StringBuilder(String.valueOf(ILocalConfigurationManagementService.class.getName())).append(".").toString();
    public static final String PRIVATE_CLASS_NAME = new StringBuilder(String.valueOf(IInternalConfigurationManagementService.class.getName())).append(".").toString();

    private static final EClass CHANGESET_ECLASS = ItemUtil.getEClass("ChangeSet", "com.ibm.team.vvc");
    Logger LOGGER = Logger.getLogger(FoundationVVCConfigurationManager.class);
    private LocalConfigMgmtCacheManager cacheManager;

    @Override
    public void computeChangeSetDependencies(Collection<String> changeSetIds) throws TeamRepositoryException {
        long start = startCounter();
        // A null collection is an error, but an empty one simply returns with no counter update.
        if (changeSetIds == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException("changeSetIds cannot be null or empty");
        }
        if (changeSetIds.isEmpty()) {
            return;
        }
        // only committed change sets whose dependencies have not been computed yet
        List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, false);
        if (changeSetHandles.isEmpty()) {
            return;
        }
        for (IChangeSetHandle changeSetHandle : changeSetHandles) {
            // change sets holding the previous versions of the versions in this change set
            List<IChangeSetHandle> dependencyHandles = calculateDependencies(changeSetHandle);
            ChangeSet changeSet = (ChangeSet) getRepositoryItemService().fetchItem(changeSetHandle,IRepositoryItemService.COMPLETE);
            if (changeSet == null) {
                //this should never happen
                LOGGER.error(new StringBuilder("Changeset does not exist. Cannot update the dependencies: ").append(changeSetHandle.getItemId().getUuidValue()).toString()); //$NON-NLS-1$
                continue;
            }
            // This check is repeated on the freshly fetched item because another caller may have
            // computed the dependencies after the query ran.
            if (changeSet.isDependenciesComputed()) {
                continue;
            }
            final ChangeSet changeSetWorkingCopy = (ChangeSet) changeSet.getWorkingCopy();

            // The result of calculateDependencies is stored in the dependents list of this change
            // set.
            changeSetWorkingCopy.getDependents().addAll(dependencyHandles);
            changeSetWorkingCopy.setDependenciesComputed(true);
            try {
                // Each change set is saved in its own transaction, so one stale save does not roll
                // back the change sets already saved. The cache is updated inside the same
                // transaction, and only after the save succeeds.
                getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
                    @Override
                    public Void run() throws TeamRepositoryException {
                        ChangeSet updatedChangeSet = (ChangeSet) getRepositoryItemService().saveItem(changeSetWorkingCopy);
                        cacheManager.handleReplaceChangeSet(updatedChangeSet);
                        return null;
                    }
                });
            } catch (StaleDataException e) {
                //ignore this as we just want to keep moving onto the next one
                LOGGER.error(new StringBuilder("Changeset dependencies could not be saved for changeset ").append(changeSetWorkingCopy.getId()).toString(), e);
            }

        }
        updateCounter(new StringBuilder(String.valueOf(PRIVATE_CLASS_NAME)).append("computeChangeSetDependencies").toString(), start); //$NON-NLS-1$
    }

    private List<IChangeSetHandle> calculateDependencies(IChangeSetHandle changeSet) throws TeamRepositoryException {
        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        // This selects the non-internal versions in the given change set that have a previous
        // version which is neither internal nor ignored. Each of those previous versions points to
        // a change set that this change set depends on.
        IPredicate predicate = model.changeSet()._eq(query.newItemHandleArg())._and(model.internal()._isFalse())._and(model.previousVersion()._isNull()
                ._not())._and(model.previousVersion().internal()._isFalse())._and(model.previousVersion()
                        .ignored()._isFalse());

        query.filter(predicate);

        // A change set that replaces several versions from the same earlier change set would
        // otherwise yield that dependency once per version.
        query.distinct();

        query.select(new ISelectionElement[] { model.previousVersion().changeSet().itemId() });

        Object[] queryParams = { changeSet };

        List<IChangeSetHandle> result = new ArrayList<IChangeSetHandle>(1);

        IDataQueryResult queryResult = getServerQueryService().queryData(query, queryParams);
        try {
            while (queryResult.hasNext()) {
                IDataRow row = queryResult.nextDataRow();
                UUID uuid = row.getUUID(0);

                IChangeSetHandle changeSetHandle = (IChangeSetHandle) ItemUtil.createItemHandle(CHANGESET_ECLASS, uuid, null);
                result.add(changeSetHandle);
            }
            return result;
        } finally {
            queryResult.close();
        }

    }

    @Override
    public void commitHistoricalChangeSet(String changeSetId) throws TeamRepositoryException {
        if (!isMigrationInProgress()) {
            throw new TeamRepositoryException("This API should be invoked during migration only. Server is not in migration mode");
        }
        // A historical commit is only allowed while migration is in progress. It follows the same
        // path as a normal commit, with no concepts to ignore.
        commitChangeSet(changeSetId, true, null);
    }

    @Override
    public void commitChangeSet(String changeSetId) throws TeamRepositoryException {
        commitChangeSet(changeSetId, false, null);
    }

    @Override
    public void commitChangeSetDuringDelivery(String changeSetId, Set<String> conceptsToIgnore) throws TeamRepositoryException {
        commitChangeSet(changeSetId, false, conceptsToIgnore);
    }

    /**
     * All checks, the parent update and the deletion of the change set's own configuration run in
     * one transaction, so a failure at any step leaves the change set uncommitted. The change set
     * configuration is looked up by the change set id itself.
     */
    private void commitChangeSet(final String changeSetId, final boolean isHistorical, final Set<String> conceptsToIgnore) throws TeamRepositoryException {
        long start = startCounter();
        if (changeSetId == null) {
            throw new TeamRepositoryException("changeSetId is null"); //$NON-NLS-1$
        }
        getTransactionService().runInTransaction(false, new ITransactionRunnable<Void>() {
            @Override
            public Void run() throws TeamRepositoryException {
                ChangeSet changeSet = getInternalChangeSet(changeSetId);
                if (changeSet == null) {
                    throw new ItemNotFoundException(
                            new StringBuilder("changeSetId not found: ").append(changeSetId).toString()); //$NON-NLS-1$
                }

                if (changeSet.getState() == ChangeSetState.COMMITTED_LITERAL) {
                    throw new TeamRepositoryException(new StringBuilder("Changeset has already been committed: ").append(changeSetId).toString());
                }
                Configuration changeSetConfiguration = cacheManager.getConfigurationFromCache(changeSetId);
                if (changeSetConfiguration == null) {
                    throw new ItemNotFoundException(new StringBuilder("changeSet configuration not found for changeset: ").append(changeSetId).toString()); //$NON-NLS-1$
                }
                Configuration parentConfiguration = cacheManager.getConfigurationFromCache(changeSet.getParentStream());
                if (parentConfiguration == null) {
                    throw new ItemNotFoundException(new StringBuilder("changeSet parent configuration not found for changeset: ").append(changeSetId).toString()); //$NON-NLS-1$
                }
                // An archived parent stream cannot take the commit, so the commit is rejected
                // before anything is written.
                if(parentConfiguration.isArchived()) {
                    throw new TeamRepositoryException(new StringBuilder("Parent configuration cannot be updated because it is archived: ").append(parentConfiguration.getId()).toString());
                }
                handleParentUpdateForChangeSetCommit(changeSet, parentConfiguration, changeSetConfiguration, isHistorical, conceptsToIgnore);

                //delete the changeset's configuration
                deleteConfiguration(changeSetConfiguration.getId(), conceptsToIgnore);
                return null;
            }
        });
        updateCounter(new StringBuilder(String.valueOf(PUBLIC_CLASS_NAME)).append("commitChangeSet").toString(), start); //$NON-NLS-1$
    }

    @Override
    public Map<String, ChangeSet> getInternalChangeSets(Collection<String> changeSetIds) throws TeamRepositoryException {
        long start = startCounter();
        if (changeSetIds == null) {
            throw new IllegalArgumentException("changeSetIds must not be null"); //$NON-NLS-1$
        }

        // Unlike getVersionsInChangeSet and computeChangeSetDependencies, this method signals an
        // empty input with IllegalArgumentException. Callers must check for an empty collection
        // first.
        if (changeSetIds.isEmpty()) {
            throw new IllegalArgumentException("changeSetIds must not be empty"); //$NON-NLS-1$
        }

        Map<String, ChangeSet> results = new HashMap<String, ChangeSet>(1);

        BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

        LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(
                model.id(),
                query,
                changeSetIds);

        query.filter(inStringList.predicate);
        IItemQueryResult queryResult = getServerQueryService().queryItems(query,
                inStringList.values.toArray());
        try {
            while (queryResult.hasNext()) {

                // Handles are fetched in batches of up to 2048, so each fetchItems call stays
                // bounded no matter how many ids are passed.
                IItemHandle[] changeSetHandles = queryResult.nextHandles(2048);

                IItem[] allChangeSets = getRepositoryItemService().fetchItems(changeSetHandles,IRepositoryItemService.COMPLETE);

                for (IItem changeSetItem : allChangeSets) {
                    ChangeSet changeSet = (ChangeSet) changeSetItem;

                    // The result is keyed by change set id. Ids with no matching change set are
                    // simply absent from the map.
                    results.put(changeSet.getId(), changeSet);
                }
            }
        } finally {
            queryResult.close();
        }
        updateCounter(new StringBuilder(String.valueOf(PRIVATE_CLASS_NAME)).append("getInternalChangeSets").toString(), start); //$NON-NLS-1$
        return results;
    }

    @Override
    public ChangeSet getInternalChangeSet(String changeSetId) throws TeamRepositoryException {
        long start = startCounter();
        if (changeSetId == null) {
            throw new IllegalArgumentException("changeSetId must not be null"); //$NON-NLS-1$
        }
        ChangeSetHandle result = null;

        BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        query.filter(model.id()._eq(query.newStringArg()));

        IItemQueryResult queryResult = getServerQueryService().queryItems(query, new String[] { changeSetId });
        try {
            // Returns null when no change set has this id. A second match is treated as an error,
            // because ids are expected to be unique.
            if (queryResult.hasNext()) {
                result = (ChangeSetHandle) queryResult.nextHandle();
            }

            if (queryResult.hasNext()) {
                throw new TeamRepositoryException(
                        new StringBuilder("Too many changesets found for ").append(changeSetId).toString()); //$NON-NLS-1$
            }
        } finally {
            queryResult.close();
        }
        updateCounter(new StringBuilder(String.valueOf(PRIVATE_CLASS_NAME)).append("getInternalChangeSet").toString(), start); //$NON-NLS-1$
        return result != null ? (ChangeSet) getRepositoryItemService().fetchItem(result,IRepositoryItemService.COMPLETE) : null;
    }

    @Override
    public Map<String, VersionInfoInternal> getVersionsInChangeSet(Collection<String> changeSetIds,
            boolean includeInitialParentVersions, boolean includeCommittedChangeSetsOnly) throws TeamRepositoryException {

        long start = startCounter();
        if (changeSetIds == null || changeSetIds.isEmpty()) {
            throw new TeamRepositoryException("changeSetIds cannot be null or empty"); //$NON-NLS-1$
        }

        Map<String, VersionInfoInternal> mappings = new HashMap<String, VersionInfoInternal>(1);

        // When includeCommittedChangeSetsOnly is false, change sets in every state are accepted.
        // The null argument puts no condition on whether dependencies are computed.
        List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, includeCommittedChangeSetsOnly, null);
        // If none of the ids match, an empty map is returned and the counter is not updated.
        if (changeSetHandles.isEmpty()) {
            return mappings;
        }

        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery versionQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(
                model.changeSet().itemId(),
                versionQuery,
                changeSetHandles);

        IPredicate filter = inHandleList.predicate;

        filter = filter._and(model.internal()._isFalse());
        versionQuery.filter(filter);
        versionQuery.distinct();
        // Rows come back newest first, and the loop below keeps only the first row it sees per
        // concept. If several of the requested change sets hold the same concept, the newest
        // version wins. Changing this sort order changes which version is returned.
        versionQuery.orderByDsc(model.creationTime()); // newest first, so the
        // first row of each
        // concept is kept
        if (!includeInitialParentVersions) {
            versionQuery.select(new ISelectionElement[] { model.concept(), model.version(), model.storage(),
                    model.creationTime(), model.itemId(), model.internal() });
        } else {
            versionQuery.select(new ISelectionElement[] { model.concept(), model.version(), model.storage(),
                    model.creationTime(), model.itemId(), model.internal(),
                    model.previousVersion().version(), model.previousVersion()
                            .storage(), model.previousVersion().creationTime(),
                    model.previousVersion().itemId() });
        }
        IDataQueryResult versionQueryResult = getServerQueryService().queryData(versionQuery,
                inHandleList.values.toArray());
        try {
            while (versionQueryResult.hasNext()) {
                IDataRow row = versionQueryResult.nextDataRow();
                String concept = row.getString(0);

                // A concept that is already mapped came from a newer row because of the descending
                // order, so later, older rows for that concept are skipped.
                if (mappings.containsKey(concept)) {
                    continue;
                }
                String version = row.getString(1);
                String storage = row.getString(2);
                Timestamp creationTime = row.getTimestamp(3);
                UUID uuid = row.getUUID(4);
                boolean internal = row.getBoolean(5);

                VersionInfoInternal previousVersionData = null;

                // Columns 6 to 9 only exist in the wider select above, so they must be read only
                // under the same flag that chose that select.
                if (includeInitialParentVersions) {
                    String previousVersion = row.getString(6);
                    String previousStorage = row.getString(7);
                    Timestamp previousCreationTime = row.getTimestamp(8);
                    UUID previousUuid = row.getUUID(9);
                    // A null previous UUID means the version has no previous version, so no
                    // previous-version entry is built. The previous entry takes the internal flag
                    // of the current row, which is always false under this filter.
                    if (previousUuid != null) {
                        previousVersionData = new VersionInfoInternal(previousVersion, previousStorage,
                                previousCreationTime, previousUuid, internal);
                    }
                }
                mappings.put(concept, new VersionInfoInternal(version, storage, creationTime, uuid, previousVersionData,
                        internal));
            }
        } finally {
            versionQueryResult.close();
        }
        updateCounter(new StringBuilder(String.valueOf(PRIVATE_CLASS_NAME)).append("getVersionsInChangeSet").toString(), start); //$NON-NLS-1$
        return mappings;
    }

    /**
     * Null for dependenciesComputed leaves that flag out of the filter. True or false restricts
     * the result to change sets with that value.
     */
    private List<IChangeSetHandle> getChangeSetHandles(Collection<String> changeSetIds, boolean onlyCommitted,
            Boolean dependenciesComputed) throws TeamRepositoryException {
        if (changeSetIds == null || changeSetIds.isEmpty()) {
            throw new TeamRepositoryException("changeSetIds cannot be null or empty"); //$NON-NLS-1$
        }
        // first lets query the changesets to make sure they really exist and are valid
        BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        IItemQuery changeSetQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(changeSetModel);

        LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(
                changeSetModel.id(),
                changeSetQuery,
                changeSetIds);

        IPredicate predicate = inStringList.predicate;
        if (onlyCommitted) {
            // change sets that have been commited
            inStringList.values.add(Integer.valueOf(2));
            predicate = predicate._and(changeSetModel.state()._eq(changeSetQuery.newEnumArg()));
        }
        if (dependenciesComputed != null) {
            if (dependenciesComputed) {
                predicate = predicate._and(changeSetModel.dependenciesComputed()._isTrue());
            } else {
                predicate = predicate._and(changeSetModel.dependenciesComputed()._isFalse());
            }
        }
        changeSetQuery.filter(predicate);
        List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();

        IItemQueryResult queryResult = getServerQueryService().queryItems(changeSetQuery,
                inStringList.values.toArray());
        try {
            while (queryResult.hasNext()) {
                IChangeSetHandle handle = (IChangeSetHandle) queryResult.nextHandle();
                changeSetHandles.add(handle);
            }
        } finally {
            queryResult.close();
        }
        return changeSetHandles;
    }

    @Override
    public ChangeSet[] getChangeSetforVersionMapping(String configurationId,
            String versionUrl) throws TeamRepositoryException {

        BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        IDataQuery versionQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        // The version URL and configuration id are compared as literal values in the query, so no
        // parameters are passed. Rows are sorted oldest first, so result[0] is the earliest change
        // set holding this version.
        IPredicate predicate = model.version()._eq(versionUrl)._and(model
                .configuration().id()._eq(configurationId));
        versionQuery.filter(predicate);
        versionQuery.select(new ISelectionElement[] { model.changeSet().itemId() });
        versionQuery.orderByAsc(model.creationTime());

        IDataQueryResult queryResult = getServerQueryService().queryData(versionQuery,
                QueryService.EMPTY_PARAMETERS);
        try {
            // A version that is not found is reported as an exception, never as an empty array.
            if (!queryResult.hasNext()) {
                throw new TeamRepositoryException("Unable to find Version");
            }

            List<ChangeSetHandle> handles = new ArrayList<ChangeSetHandle>();
            while (queryResult.hasNext()) {
                IDataRow data = queryResult.nextDataRow();
                UUID changeSetUuid = data.getUUID(0);
                ChangeSetHandle changeSetHandle = (ChangeSetHandle) ItemUtil.createItemHandle(CHANGESET_ECLASS, changeSetUuid, null);
                handles.add(changeSetHandle);
            }

            IItem[] fetchItems = fetchItems(
                    handles.toArray(new IItemHandle[handles.size()]), null);
            ChangeSet[] result = new ChangeSet[fetchItems.length];
            // The counter starts at -1 so that the first increment gives index 0, keeping each
            // result slot in step with fetchItems.
            int i = -1;
            for (IItem item : fetchItems) {
                i++;
                result[i] = ((ChangeSet) item);
            }

            return result;
        } finally {
            queryResult.close();
        }
    }

    @Override
    public Map<String, Collection<ChangeSet>> getAllChangeSetDependencies(
            Collection<String> changeSetIds, boolean recursive) throws TeamRepositoryException {
        long start = startCounter();
        Map<String, Collection<ChangeSet>> changeSetInfo = internalGetAllChangeSetDependencies(null, changeSetIds, recursive);
        updateCounter(new StringBuilder(String.valueOf(PRIVATE_CLASS_NAME)).append("getAllChangeSetDependencies").toString(), start); //$NON-NLS-1$

        return changeSetInfo;
    }

    @Override
    public Map<String, Collection<ChangeSet>> getAllChangeSetDependenciesNotInStream(String streamId, Collection<String> changeSetIds, boolean recursive) throws TeamRepositoryException {
        long start = startCounter();
        Map<String, Collection<ChangeSet>> changeSetInfo = internalGetAllChangeSetDependencies(streamId, changeSetIds, recursive);
        updateCounter(new StringBuilder(String.valueOf(PRIVATE_CLASS_NAME)).append("getAllChangeSetDependenciesNotInStream").toString(), start); //$NON-NLS-1$

        return changeSetInfo;

    }

    private List<UUID> getChangeSetsDeliveredToSpecifiedStream(
            Configuration stream) throws TeamRepositoryException {
        // The caller must pass a stream. The filter passes true to match change sets delivered to
        // that stream. Duplicates are removed by distinct.
        assert stream.isStream();
        List<UUID> changeSetUuids = new ArrayList<UUID>();

        BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY
                .newInstance(changeSetModel);
        query.filter(getPredicateChangeSetsInConfiguration(stream, true));
        query.distinct();
        query.select(changeSetModel.itemId());

        IDataQueryResult result = getServerQueryService().queryData(query,
                IQueryService.EMPTY_PARAMETERS);
        try {
            while (result.hasNext()) {
                IDataRow row = result.nextDataRow();

                UUID uuid = row.getUUID(0);
                changeSetUuids.add(uuid);
            }
        } finally {
            result.close();
        }

        return changeSetUuids;
    }

}
