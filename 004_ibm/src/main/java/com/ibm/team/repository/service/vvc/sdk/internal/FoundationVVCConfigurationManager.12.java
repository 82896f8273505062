package com.ibm.team.repository.service.vvc.sdk.internal;

import com.ibm.team.foundation.documentation.annotation.Comment;
import com.ibm.team.foundation.documentation.annotation.ServiceDescription;
import com.ibm.team.foundation.documentation.annotation.ServiceMotivation;
import com.ibm.team.foundation.documentation.annotation.ServiceName;
import com.ibm.team.foundation.documentation.annotation.Visibility;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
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
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVersionInfo2;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The optional repairHistoricVersionMode423843 boolean defaults to false and can change without a
 * restart, so code that reads it should read it on each use rather than cache it.
 */
@Service(requiredServices = { ICounterService.class, IRepositoryItemService.class, IServerQueryService.class,
        ITransactionService.class, IInternalTransactionService.class, IContributorService.class,
        IServerDescriptionService.class, IItemCleanupService.class, IJPIMappingService.class,
        IConfigurationManagementService.class, IComponentMetadataProviderManagerService.class,
        IDeliveredChangeService.class, IInternalRepositoryItemService.class }, configProperties = {
        @ConfigProperty(accessPolicy = AccessPolicy.RESTRICTED, description = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description", displayableName = "%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName", name = "repairHistoricVersionMode423843", required = false, type = "BOOLEAN", updatePolicy = UpdatePolicy.NO_RESTART_REQUIRED, defaultValue = "false") })
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

    /**
     * Finds the change sets in the given stream that depend on any of the given change sets, excluding the given change sets themselves.
     *
     * @param stream
     *            the stream the dependers must belong to
     * @param changeSetIds
     *            the change sets whose dependers are wanted
     * @return ids of the depending change sets
     * @throws TeamRepositoryException
     */
    private Set<String> getDirectDependers(final Configuration stream, final Set<String> changeSetIds) throws TeamRepositoryException {
        final BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
        final IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        final LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inStringList(model.dependents().id(), query, changeSetIds);
        // Only dependers whose parent stream is the given stream count; dependers in other streams
        // are ignored.
        final IPredicate predicate = inHandleList.predicate._and(model.parentStream()._eq(stream));
        query.filter(predicate);
        query.select(new ISelectionElement[] { model.id() });
        // Distinct is needed because one change set that depends on several inputs would otherwise
        // come back once per matched dependency.
        query.distinct();
        final IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
        try {
            // With no rows this returns the shared immutable empty set, so callers must not add to
            // the result.
            if (!result.hasNext()) {
                return Collections.emptySet();
            }
            final Set<String> dependers = new HashSet<String>();
            while (result.hasNext()) {
                final IDataRow row = result.nextDataRow();
                final String depender = row.getString(0);
                // The query matches any change set that depends on one of the inputs, and inputs
                // can depend on each other, so inputs are dropped here to return only outside
                // dependers.
                if (!changeSetIds.contains(depender)) {
                    dependers.add(depender);
                }
            }
            return dependers;
        } finally {
            result.close();
        }
    }

    /**
     * Get the previous versions of the concepts changed in the given committed change sets. For each concept the predecessor of its earliest version is returned.
     *
     * @param changeSetIds
     *            the change sets of which to get the previous versions.
     * @return concept -> previous version info.
     * @throws TeamRepositoryException
     */
    private Map<String, VersionInfoInternal> getPreviousVersions(final Collection<String> changeSetIds) throws TeamRepositoryException {
        // The true flag limits the lookup to committed change sets. If none of the ids qualify,
        // the method returns an empty map without querying.
        final List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, true, null);

        if (changeSetHandles.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<String, VersionInfoInternal> versions = new HashMap<String, VersionInfoInternal>();

        final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
        final IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        final LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.changeSet().itemId(), query, changeSetHandles);
        // Internal versions are excluded from this query and from the other version queries in
        // this class.
        final IPredicate filter = inHandleList.predicate._and(model.internal()._isFalse());
        query.filter(filter);

        query.distinct();
        // sort by creation date to have the first version of each concept
        // at the top
        query.orderByAsc(model.creationTime());
        query.select(new ISelectionElement[] { model.concept(), model.previousVersion().version(), model.previousVersion().storage(), model.previousVersion().creationTime(),
                model.previousVersion().itemId(), model.previousVersion().internal(), model.previousVersion().ignored() });

        // Execute the query
        final IDataQueryResult result = getServerQueryService().queryData(query, inHandleList.values.toArray());
        try {
            // Iterate over the result set
            while (result.hasNext()) {
                final IDataRow row = result.nextDataRow();
                final String concept = row.getString(0);
                // Later rows for a concept already seen are skipped, so this check is what keeps
                // the earliest version's predecessor.
                if (!versions.containsKey(concept)) {
                    final String version = row.getString(1);
                    final String storage = row.getString(2);
                    final Timestamp creationTime = row.getTimestamp(3);
                    final UUID uuid = row.getUUID(4);
                    final boolean internal = row.getBoolean(5);
                    final boolean ignored = row.getBoolean(6);
                    // The internal and ignored flags come from the predecessor's own columns, and
                    // the entry has no further predecessor or merge links.
                    versions.put(concept, new VersionInfoInternal(version, storage, creationTime, uuid, null, null, internal, ignored));
                }
            }
            return versions;
        } finally {
            result.close();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getInternalChangeSets(java.util.Collection)
     */
    @Override
    public Map<String, ChangeSet> getInternalChangeSets(final Collection<String> changeSetIds) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            // Null and empty input are rejected with IllegalArgumentException, while
            // getVersionsInChangeSet uses TeamRepositoryException for the same cases.
            if (changeSetIds == null)
                throw new IllegalArgumentException("changeSetIds must not be null");

            if (changeSetIds.isEmpty())
                throw new IllegalArgumentException("changeSetIds must not be empty");

            final Map<String, ChangeSet> results = new HashMap<String, ChangeSet>(1);
            final BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;

            final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
            final LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(model.id(), query, changeSetIds);
            query.filter(inStringList.predicate);

            final IItemQueryResult queryResult = getServerQueryService().queryItems(query, inStringList.values.toArray());
            try {

                while (queryResult.hasNext()) {
                    // Handles are fetched in blocks of at most 2048, so each fetchItems call stays
                    // bounded. For example, 5000 matches need three fetches: 2048, 2048 and 904.
                    final IItemHandle[] changeSetHandles = queryResult.nextHandles(2048);
                    final IItem[] allChangeSets = getRepositoryItemService().fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);
                    for (final IItem changeSetItem : allChangeSets) {
                        final ChangeSet changeSet = (ChangeSet) changeSetItem;
                        // The map is keyed by change set id. Ids with no match are simply absent,
                        // and duplicate input ids produce one entry.
                        results.put(changeSet.getId(), changeSet);
                    }
                }
            } finally {
                queryResult.close();
            }
            return results;
        } finally {
            updateInternalCounter("getInternalChangeSets", start);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getInternalChangeSet(java.lang.String)
     */
    @Override
    public ChangeSet getInternalChangeSet(final String changeSetId) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            if (changeSetId == null)
                throw new IllegalArgumentException("changeSetId must not be null");
            ChangeSetHandle result = null;
            final BaseChangeSetQueryModel.ChangeSetQueryModel model = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;

            final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
            query.filter(model.id()._eq(query.newStringArg()));
            final IItemQueryResult queryResult = getServerQueryService().queryItems(query, new String[] { changeSetId });
            try {
                if (queryResult.hasNext()) {
                    result = (ChangeSetHandle) queryResult.nextHandle();
                }
                // Finding a second row for one id is an error, so a caller never silently gets an
                // arbitrary one of several matches.
                if (queryResult.hasNext()) {
                    throw new TeamRepositoryException("Too many changesets found for " + changeSetId);
                }
            } finally {
                queryResult.close();
            }
            // The item is fetched only after the result set is closed, and an unknown id returns
            // null rather than throwing.
            return result != null ? (ChangeSet) getRepositoryItemService().fetchItem(result, IRepositoryItemService.COMPLETE) : null;
        } finally {
            updateInternalCounter("getInternalChangeSet", start);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getVersionsInChangeSet(java.util.Collection,boolean,boolean)
     */
    @Override
    public Map<String, VersionInfoInternal> getVersionsInChangeSet(final Collection<String> changeSetIds, final boolean includeInitialParentVersions, final boolean includeCommittedChangeSetsOnly)
            throws TeamRepositoryException {
        final long start = startCounter();
        try {
            // Unlike getAllVersionsForAllConceptsInChangeSets, null or empty input throws here
            // instead of returning an empty map.
            if (changeSetIds == null || changeSetIds.isEmpty()) {
                throw new TeamRepositoryException("changeSetIds cannot be null or empty");
            }
            final Map<String, VersionInfoInternal> mappings = new HashMap<String, VersionInfoInternal>(1);
            final List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, includeCommittedChangeSetsOnly, null);
            // If no handle qualifies (for example, only uncommitted change sets while
            // committed-only was requested), an empty map is returned without running the version
            // query.
            if (changeSetHandles.isEmpty()) {
                return mappings;
            }

            // Query to retrieve the versions
            final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
            final IDataQuery versionQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
            final LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.changeSet().itemId(), versionQuery, changeSetHandles);
            IPredicate filter = inHandleList.predicate._and(model.internal()._isFalse());
            final BaseConfigurationQueryModel.ConfigurationQueryModel configModel = BaseConfigurationQueryModel.ConfigurationQueryModel.ROOT;
            // This keeps only versions whose configuration item still exists. The sibling methods
            // apply no such check.
            final IPredicate exists = model._exists(configModel, configModel.itemId(), model.configuration().itemId(), null);
            filter = filter._and(exists);
            versionQuery.filter(filter);

            // 1) distinct needs to be called otherwise one
            // joined element will return a dataRow for each
            // joined element found
            versionQuery.distinct();
            // 2) sort descending by creationtime so we will
            // get the latest version of each concept a top
            versionQuery.orderByDsc(model.creationTime());
            // 3) Optionally return the 'initial'
            // predecessor information as well.
            if (!includeInitialParentVersions) {
                versionQuery.select(new ISelectionElement[] { model.concept(), model.version(), model.storage(), model.creationTime(), model.itemId(), model.internal(), model.ignored() });
            } else {
                versionQuery.select(new ISelectionElement[] { model.concept(), model.version(), model.storage(), model.creationTime(), model.itemId(), model.internal(), model.ignored(),
                        model.previousVersion().version(), model.previousVersion().storage(), model.previousVersion().creationTime(), model.previousVersion().itemId(),
                        model.previousMergeVersion().version(), model.previousMergeVersion().storage(), model.previousMergeVersion().creationTime(), model.previousMergeVersion().itemId() });
            }
            final IDataQueryResult versionQueryResult = getServerQueryService().queryData(versionQuery, inHandleList.values.toArray());
            try {
                // 4) Iterate over the result set
                while (versionQueryResult.hasNext()) {
                    final IDataRow row = versionQueryResult.nextDataRow();
                    final String concept = row.getString(0);
                    // Rows are newest first, so the first row per concept is its latest version,
                    // and later rows for that concept are ignored.
                    if (!mappings.containsKey(concept)) {
                        final String version = row.getString(1);
                        final String storage = row.getString(2);
                        final Timestamp creationTime = row.getTimestamp(3);
                        final UUID uuid = row.getUUID(4);
                        final boolean internal = row.getBoolean(5);
                        final boolean ignored = row.getBoolean(6);
                        VersionInfoInternal previousVersionData = null;
                        VersionInfoInternal previousMergeVersionData = null;
                        if (includeInitialParentVersions) {
                            final String previousVersion = row.getString(7);
                            final String previousStorage = row.getString(8);
                            final Timestamp previousCreationTime = row.getTimestamp(9);
                            final UUID previousUuid = row.getUUID(10);
                            // A predecessor is recorded only when its item id is present.
                            // Otherwise the link stays null even if other columns hold values.
                            if (previousUuid != null) {
                                // The predecessor entries take the internal and ignored flags of
                                // the current row, not their own columns, because those columns
                                // are not selected.
                                previousVersionData = new VersionInfoInternal(previousVersion, previousStorage, previousCreationTime, previousUuid, internal, ignored);
                            }
                            final String previousMergeVersion = row.getString(11);
                            final String previousMergeStorage = row.getString(12);
                            final Timestamp previousMergeCreationTime = row.getTimestamp(13);
                            final UUID previousMergeUuid = row.getUUID(14);
                            if (previousMergeUuid != null) {
                                previousMergeVersionData = new VersionInfoInternal(previousMergeVersion, previousMergeStorage, previousMergeCreationTime, previousMergeUuid, internal, ignored);
                            }
                        }
                        mappings.put(concept, new VersionInfoInternal(version, storage, creationTime, uuid, previousVersionData, previousMergeVersionData, internal, ignored));
                    }
                }
                return mappings;
            } finally {
                versionQueryResult.close();
            }
        } finally {
            updateInternalCounter("getVersionsInChangeSet", start);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getAllVersionsForAllConceptsInChangeSets(java.util.Collection, boolean, boolean)
     */
    @Override
    public Map<String, List<VersionInfoInternal>> getAllVersionsForAllConceptsInChangeSets(final Collection<String> changeSetIds, final boolean includeInitialParentVersions,
            final boolean includeCommittedChangeSetsOnly) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            final Map<String, List<VersionInfoInternal>> mappings = new HashMap<String, List<VersionInfoInternal>>(1);
            // Null or empty input yields an empty map here rather than an exception.
            if (changeSetIds == null || changeSetIds.isEmpty()) {
                return mappings;
            }
            final List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, includeCommittedChangeSetsOnly, null);
            if (changeSetHandles.isEmpty()) {
                return mappings;
            }

            final BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
            final IDataQuery versionQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
            final LocalConfigMgmtCommonUtil.InClauseObject inHandleList = LocalConfigMgmtCommonUtil.inHandleList(model.changeSet().itemId(), versionQuery, changeSetHandles);
            // This filter has no configuration-exists clause, unlike getVersionsInChangeSet, so
            // versions in any configuration are listed.
            IPredicate filter = inHandleList.predicate._and(model.internal()._isFalse());

            versionQuery.filter(filter);
            versionQuery.distinct();
            // Each concept's list keeps the newest-first order of the rows, because entries are
            // appended as they are read.
            versionQuery.orderByDsc(model.creationTime());
            if (!includeInitialParentVersions) {
                versionQuery.select(new ISelectionElement[] { model.concept(), model.version(), model.storage(), model.creationTime(), model.itemId(), model.internal(), model.ignored() });
            } else {
                versionQuery.select(new ISelectionElement[] { model.concept(), model.version(), model.storage(), model.creationTime(), model.itemId(), model.internal(), model.ignored(),
                        model.previousVersion().version(), model.previousVersion().storage(), model.previousVersion().creationTime(), model.previousVersion().itemId(),
                        model.previousMergeVersion().version(), model.previousMergeVersion().storage(), model.previousMergeVersion().creationTime(), model.previousMergeVersion().itemId() });
            }
            final IDataQueryResult versionQueryResult = getServerQueryService().queryData(versionQuery, inHandleList.values.toArray());
            try {
                // Iterate over the result set
                while (versionQueryResult.hasNext()) {
                    final IDataRow row = versionQueryResult.nextDataRow();
                    final String concept = row.getString(0);
                    final String version = row.getString(1);
                    final String storage = row.getString(2);
                    final Timestamp creationTime = row.getTimestamp(3);
                    final UUID uuid = row.getUUID(4);
                    final boolean internal = row.getBoolean(5);
                    final boolean ignored = row.getBoolean(6);
                    VersionInfoInternal previousVersionData = null;
                    VersionInfoInternal previousMergeVersionData = null;
                    if (includeInitialParentVersions) {
                        final String previousVersion = row.getString(7);
                        final String previousStorage = row.getString(8);
                        final Timestamp previousCreationTime = row.getTimestamp(9);
                        final UUID previousUuid = row.getUUID(10);
                        if (previousUuid != null) {
                            previousVersionData = new VersionInfoInternal(previousVersion, previousStorage, previousCreationTime, previousUuid, internal, ignored);
                        }
                        final String previousMergeVersion = row.getString(11);
                        final String previousMergeStorage = row.getString(12);
                        final Timestamp previousMergeCreationTime = row.getTimestamp(13);
                        final UUID previousMergeUuid = row.getUUID(14);
                        if (previousMergeUuid != null) {
                            previousMergeVersionData = new VersionInfoInternal(previousMergeVersion, previousMergeStorage, previousMergeCreationTime, previousMergeUuid, internal, ignored);
                        }
                    }
                    final VersionInfoInternal versionInfoInternal = new VersionInfoInternal(version, storage, creationTime, uuid, previousVersionData, previousMergeVersionData, internal, ignored);
                    // Every row is kept, so a concept maps to all of its non-internal versions in
                    // the given change sets, not only the latest.
                    if (mappings.containsKey(concept)) {
                        final List<VersionInfoInternal> versions = mappings.get(concept);
                        versions.add(versionInfoInternal);
                    } else {
                        final List<VersionInfoInternal> versions = new ArrayList<VersionInfoInternal>(1);
                        versions.add(versionInfoInternal);
                        mappings.put(concept, versions);
                    }
                }
                return mappings;
            } finally {
                versionQueryResult.close();
            }
        } finally {
            updateInternalCounter("getAllVersionsForAllConceptsInChangeSets", start);
        }
    }

    public Map<String, List<IVersionInfo2>> getAllVersionsInChangeSets(final Collection<String> concepts, final Collection<String> changeSetIds) throws TeamRepositoryException {
        final long start = startCounter();
        try {
            // A null concept collection is allowed and passed to the helper as is, but an empty
            // one is rejected.
            if (concepts != null && concepts.isEmpty()) {
                throw new TeamRepositoryException("concepts is empty");
            }
            if (changeSetIds == null || changeSetIds.isEmpty()) {
                throw new TeamRepositoryException("changeSetIds is null or empty");
            }
            final Map<String, List<IVersionInfo2>> map = new HashMap<String, List<IVersionInfo2>>();
            // for large number of conceptIds we process in smaller blocks
            if (concepts != null && concepts.size() > 1000) {
                // process in batches
                final Set<String> batch = new HashSet<String>(1000);
                int remainingConcepts = concepts.size();
                final Iterator<String> iterator = concepts.iterator();
                while (remainingConcepts > 0) {
                    batch.clear();
                    // The counter counts iterator steps, not distinct values. Because the batch is
                    // a set, a duplicate concept shrinks the batch, but every element is still
                    // consumed exactly once.
                    for (; remainingConcepts > 0 && batch.size() < 1000; remainingConcepts--) {
                        batch.add(iterator.next());
                    }
                    addAllVersionsInChangeSetsBatch(map, batch, changeSetIds);
                }
                // The batched path returns the shared map, while the single-batch path returns
                // whatever the helper returns.
                return map;
            } else {
                // process all in one batch
                return addAllVersionsInChangeSetsBatch(map, concepts, changeSetIds);
            }
        } finally {
            // This public method records an external counter, while the internal methods above
            // record internal ones.
            updateExternalCounter("getAllVersionsInChangeSets", start);
        }
    }

}
