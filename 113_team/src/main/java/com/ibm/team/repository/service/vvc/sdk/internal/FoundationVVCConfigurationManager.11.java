package com.ibm.team.repository.service.vvc.sdk.internal;

import static com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil.inHandleList;
import static com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil.inStringList;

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
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCacheManager;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil.InClauseObject;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel.ChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseConfigurationQueryModel.ConfigurationQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseDeliveredChangeQueryModel.DeliveredChangeQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel.VersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVersionInfo2;
import com.ibm.team.repository.service.vvc.VersionInfo2;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Service(
        requiredServices={
                ICounterService.class,
                IInternalVVCConfigurationCacheService.class,
                IVVCConfigurationCacheService.class,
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
                IInternalRepositoryItemService.class,
        },configProperties=
            @ConfigProperty(
            name="repairHistoricVersionMode423843",
            type="BOOLEAN",
            defaultValue="false",
            required=false,
            accessPolicy=AccessPolicy.RESTRICTED,
            updatePolicy=UpdatePolicy.NO_RESTART_REQUIRED,
            displayableName="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
            description="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description"
            )
        
        
)
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@SuppressWarnings("nls")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements
		IInternalConfigurationManagementService,
		ILocalConfigurationManagementService {
	
	private LocalConfigMgmtCacheManager cacheManager;

	/**
	 * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getInternalChangeSets(java.util.Collection)
	 */
	public Map<String, ChangeSet> getInternalChangeSets(Collection<String> changeSetIds) throws TeamRepositoryException {
		// The counter is updated in finally, so calls that fail on argument checks are timed as
		// well.
		final long start = startCounter();
		try {

			if (changeSetIds == null) {
				throw new IllegalArgumentException("changeSetIds must not be null");
			}
			if (changeSetIds.isEmpty()) {
				throw new IllegalArgumentException("changeSetIds must not be empty");
			}
			final Map<String,ChangeSet> results = new HashMap<String,ChangeSet>(1);

			final ChangeSetQueryModel model = ChangeSetQueryModel.ROOT;
			final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
			final InClauseObject inStringList = inStringList(model.id(), query, changeSetIds);
			query.filter(inStringList.predicate);

			final IItemQueryResult queryResult = getServerQueryService().queryItems(query, inStringList.values.toArray());
			try {
				while (queryResult.hasNext()) {
					// Handles are fetched in chunks of 2048 to keep each fetchItems call bounded.
					final IItemHandle[] changeSetHandles = queryResult.nextHandles(2048);
					final IItem[] allChangeSets = 
						getRepositoryItemService().fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);

					for (final IItem changeSetItem : allChangeSets) {
						final ChangeSet changeSet = (ChangeSet) changeSetItem;
						// Results are keyed by change set id. Ids that match nothing are simply
						// absent from the map rather than mapped to null.
						results.put(changeSet.getId(), changeSet);
					}
				}
			} finally {
				// The result is closed in finally so that its server query resources are released
				// even if a fetch throws.
				queryResult.close();
			}
			return results;
		} finally {
			updateInternalCounter("getInternalChangeSets", start);
		}
	}

	/**
	 * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getInternalChangeSet(String)
	 */
	public ChangeSet getInternalChangeSet(String changeSetId)
	throws TeamRepositoryException {
		final long start = startCounter();
		try {

			if (changeSetId == null) {
				throw new IllegalArgumentException("changeSetId must not be null");
			}

			ChangeSetHandle result = null;
			final ChangeSetQueryModel model = ChangeSetQueryModel.ROOT;
			final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
			query.filter(model.id()._eq(query.newStringArg()));

			// Any id that matches more than one change set is an error. Zero matches gives a null
			// result rather than an exception.
			final IItemQueryResult queryResult = getServerQueryService().queryItems(query, new String[] {changeSetId});
			try {
				if(queryResult.hasNext()){
					result = (ChangeSetHandle) queryResult.nextHandle();
				}				
				if(queryResult.hasNext()){
					throw new TeamRepositoryException("Too many changesets found for " + changeSetId);
				}			
				
			} finally {
				queryResult.close();
			}

			return (result != null ? (ChangeSet) getRepositoryItemService().fetchItem(result, IRepositoryItemService.COMPLETE) : null);
		} finally {
			updateInternalCounter("getInternalChangeSet", start);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getVersionsInChangeSet(java.util.Collection, boolean, boolean)
	 */
	public Map<String, VersionInfoInternal> getVersionsInChangeSet(
			Collection<String> changeSetIds,
			boolean includeInitialParentVersions,
			boolean includeCommittedChangeSetsOnly)
	throws TeamRepositoryException {
		final long start = startCounter();
		try {
			// Null or empty input throws here. getAllVersionsForAllConceptsInChangeSets returns an
			// empty map for the same input instead.
			if (changeSetIds == null || changeSetIds.isEmpty()) {
				throw new TeamRepositoryException("changeSetIds cannot be null or empty");
			}

			final Map<String,VersionInfoInternal> mappings = new HashMap<String,VersionInfoInternal>(1);

			// Passing includeCommittedChangeSetsOnly here may filter out every id. In that case an
			// empty map is returned rather than an error.
			final List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, includeCommittedChangeSetsOnly, null);
	
			if (changeSetHandles.isEmpty()) {
				return mappings;
			}

			final VersionQueryModel model = VersionQueryModel.ROOT;
			final IDataQuery versionQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
	
			final InClauseObject inHandleList = inHandleList(model.changeSet().itemId(), versionQuery, changeSetHandles);
	
			IPredicate filter = inHandleList.predicate._and(model.internal()._isFalse());
	
			//only keep versions whose configuration exists
			final ConfigurationQueryModel configModel = ConfigurationQueryModel.ROOT;
			// This drops any version whose configuration item no longer exists.
			// getAllVersionsForAllConceptsInChangeSets has no such filter and can return those
			// versions.
			IPredicate exists = model._exists(configModel, configModel.itemId(), model.configuration().itemId(), null);
			filter = filter._and(exists);
	
			versionQuery.filter(filter);
			versionQuery.distinct();
	
			//order by creation time (descending), so newer versions come first
			versionQuery.orderByDsc(model.creationTime());
	
			if (!includeInitialParentVersions) {
				// Columns 0 to 6 are read by index in the loop, so they must stay in this order in
				// both select branches.
				versionQuery.select(new ISelectionElement[] {
						model.concept(),
						model.version(),
						model.storage(),
						model.creationTime(),
						model.itemId(),
						model.internal(),
						model.ignored()
				});
			} else {
				// The parent columns start at index 7 and their order must match the getString,
				// getTimestamp and getUUID indexes read below. Columns 7 to 10 hold the previous
				// version and 11 to 14 hold the merge parent.
				versionQuery.select(new ISelectionElement[] {
						model.concept(),
						model.version(),
						model.storage(),
						model.creationTime(),
						model.itemId(),
						model.internal(),
						model.ignored(),
						model.previousVersion().version(),
						model.previousVersion().storage(),
						model.previousVersion().creationTime(),
						model.previousVersion().itemId(),
						model.previousMergeVersion().version(),
						model.previousMergeVersion().storage(),
						model.previousMergeVersion().creationTime(),
						model.previousMergeVersion().itemId()
				});
			}
	
			final IDataQueryResult versionQueryResult = getServerQueryService().queryData(versionQuery, inHandleList.values.toArray());
			try {
				while (versionQueryResult.hasNext()) {
					//rows are newest first; only the first version found per concept is kept
					final IDataRow row = versionQueryResult.nextDataRow();
					final String concept = row.getString(0);
					// Rows arrive newest first, so the first row seen for a concept is its latest
					// version. Later rows for that concept are dropped, and removing the
					// descending order would change which version is returned.
					if (mappings.containsKey(concept)) {
						continue;
					}
	
					final String version = row.getString(1);
					final String storage = row.getString(2);
					final Timestamp creationTime = row.getTimestamp(3);
					final UUID uuid = row.getUUID(4);			
					boolean internal = row.getBoolean(5);
					boolean ignored = row.getBoolean(6);
	
					VersionInfoInternal previousVersionData = null;
					VersionInfoInternal previousMergeVersionData = null;
	
					if (includeInitialParentVersions) {
						final String previousVersion = row.getString(7);
						final String previousStorage = row.getString(8);
						final Timestamp previousCreationTime = row.getTimestamp(9);
						final UUID previousUuid = row.getUUID(10);
						// A previous version is recorded only when its item id is present, so an
						// initial version with no parent keeps null there. The internal and
						// ignored flags are taken from the current row, not from the parent.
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
	
					mappings.put(concept, new VersionInfoInternal(version, storage, creationTime, uuid, previousVersionData, previousMergeVersionData, internal, ignored));
				}
			} finally {
				versionQueryResult.close();
			}
	
			return mappings;
		} finally {
			updateInternalCounter("getVersionsInChangeSet", start);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService#getAllVersionsForAllConceptsInChangeSets(java.util.Collection, boolean, boolean)
	 */
	public Map<String, List<VersionInfoInternal>> getAllVersionsForAllConceptsInChangeSets(
			Collection<String> changeSetIds,
			boolean includeInitialParentVersions,
			boolean includeCommittedChangeSetsOnly)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			final Map<String,List<VersionInfoInternal>> mappings = new HashMap<String,List<VersionInfoInternal>>(1);

			if (changeSetIds == null || changeSetIds.isEmpty()) {
				return mappings;
			}

			final List<IChangeSetHandle> changeSetHandles = getChangeSetHandles(changeSetIds, includeCommittedChangeSetsOnly, null);
	
			if (changeSetHandles.isEmpty()) {
				return mappings;
			}

			final VersionQueryModel model = VersionQueryModel.ROOT;
			final IDataQuery versionQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
	
			final InClauseObject inHandleList = inHandleList(model.changeSet().itemId(), versionQuery, changeSetHandles);
	
			IPredicate filter = inHandleList.predicate._and(model.internal()._isFalse());
	
			versionQuery.filter(filter);
			versionQuery.distinct();
	
			//order by creation time (descending), so newer versions come first
			versionQuery.orderByDsc(model.creationTime());
	
			if (!includeInitialParentVersions) {
				versionQuery.select(new ISelectionElement[] {
						model.concept(),
						model.version(),
						model.storage(),
						model.creationTime(),
						model.itemId(),
						model.internal(),
						model.ignored()
				});
			} else {
				versionQuery.select(new ISelectionElement[] {
						model.concept(),
						model.version(),
						model.storage(),
						model.creationTime(),
						model.itemId(),
						model.internal(),
						model.ignored(),
						model.previousVersion().version(),
						model.previousVersion().storage(),
						model.previousVersion().creationTime(),
						model.previousVersion().itemId(),
						model.previousMergeVersion().version(),
						model.previousMergeVersion().storage(),
						model.previousMergeVersion().creationTime(),
						model.previousMergeVersion().itemId()
				});
			}
	
			final IDataQueryResult versionQueryResult = getServerQueryService().queryData(versionQuery, inHandleList.values.toArray());
			try {
				while (versionQueryResult.hasNext()) {

					final IDataRow row = versionQueryResult.nextDataRow();
					final String concept = row.getString(0);
					final String version = row.getString(1);
					final String storage = row.getString(2);
					final Timestamp creationTime = row.getTimestamp(3);
					final UUID uuid = row.getUUID(4);			
					boolean internal = row.getBoolean(5);
					boolean ignored = row.getBoolean(6);
	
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
					final VersionInfoInternal versionInfoInternal = new VersionInfoInternal(version, storage, creationTime, uuid,
							previousVersionData, previousMergeVersionData, internal, ignored);
					
					// The list for a concept keeps the query's descending creation-time order, so
					// the newest version comes first.
					if(mappings.containsKey(concept)){
						final List<VersionInfoInternal> versions = mappings.get(concept);
						versions.add(versionInfoInternal);
					}
					else{
						final List<VersionInfoInternal> versions = new ArrayList<VersionInfoInternal>(1);
						versions.add(versionInfoInternal);
						mappings.put(concept, versions);
					}
				}
			} finally {
				versionQueryResult.close();
			}
	
			return mappings;
		} finally {
			updateInternalCounter("getAllVersionsForAllConceptsInChangeSets", start);
		}
	}

	public Map<String, List<IVersionInfo2>> getAllVersionsInChangeSets(
			Collection<String> concepts, Collection<String> changeSetIds)
			throws TeamRepositoryException {
		final long start = startCounter();
		try {
			// A null concepts collection means no concept filter and returns every version. An
			// empty but non-null collection is rejected, so it can never be read as "all".
			if(concepts != null && concepts.isEmpty()) {
				throw new TeamRepositoryException("concepts is empty");
			}
			if(changeSetIds == null || changeSetIds.isEmpty()) {
				throw new TeamRepositoryException("changeSetIds is null or empty");
			}
			
			final Map<String,List<IVersionInfo2>> map = new HashMap<String,List<IVersionInfo2>>();
			
			// large concept collections are queried in batches of 1000
			if(concepts != null && concepts.size() > 1000) {
				// The same set is cleared and reused for every batch, so the callee must not keep
				// a reference to it after it returns. Duplicate concepts collapse inside a batch
				// but still count against remainingConcepts.
				final Set<String> batch = new HashSet<String>(1000);
				int remainingConcepts = concepts.size();
				final Iterator<String> iterator = concepts.iterator();
				while(remainingConcepts > 0) {
					batch.clear();
					// The countdown stops both loops on the last element, so iterator.next() is
					// never called past the end of the collection. A partial last batch is still
					// sent.
					while(remainingConcepts > 0 && batch.size() < 1000) {
						String concept = iterator.next();
						batch.add(concept);
						remainingConcepts--;
					}
					addAllVersionsInChangeSetsBatch(map, batch, changeSetIds);
				}
				return map;
			}
			else {
				return addAllVersionsInChangeSetsBatch(map, concepts, changeSetIds);
			}
		} finally {
			updateExternalCounter("getAllVersionsInChangeSets", start);
		}
	}

	/**
	 * changeSetIds cannot be null
	 * concept can be null, which means all versions are returned. 
	 * @throws TeamRepositoryException 
	 */
	private Map<String, List<IVersionInfo2>> addAllVersionsInChangeSetsBatch(
			Map<String, List<IVersionInfo2>> map,
			Collection<String> concepts, Collection<String> changeSetIds) throws TeamRepositoryException {
		// A concepts collection larger than 1000 must be split by the caller before it reaches
		// this method.
		assert concepts == null || (concepts.size() > 0 &&  concepts.size() <= 1000);
		assert changeSetIds != null && !changeSetIds.isEmpty();
		
		final VersionQueryModel model = VersionQueryModel.ROOT;
		final IDataQuery versionQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

		// The match is on change set id strings, not on item handles, so no handle lookup is
		// needed first.
		final InClauseObject inHandleList = inStringList(model.changeSet().id(), versionQuery, changeSetIds);

		if(concepts == null) {
			versionQuery.filter(inHandleList.predicate._and(model.internal()._isFalse()));
		}
		else {
			final String[] conceptArray = concepts.toArray(new String[concepts.size()]);
			versionQuery.filter(inHandleList.predicate._and(model.concept()._in(conceptArray))._and(model.internal()._isFalse()));
		}
		versionQuery.distinct();

		//order by creation time (descending), so newer versions come first
		versionQuery.orderByDsc(model.creationTime());

		// The versions of each concept are appended to any list already in the map from an earlier
		// batch. A list is therefore ordered newest first only within a single batch.
		versionQuery.select(new ISelectionElement[] {
				model.concept(),
				model.version(),
				model.storage(),
				model.changeSet().id()
		});

		final IDataQueryResult versionQueryResult = getServerQueryService().queryData(versionQuery, inHandleList.values.toArray());
		try {
			while (versionQueryResult.hasNext()) {

				final IDataRow row = versionQueryResult.nextDataRow();
				final String concept = row.getString(0);
				final String version = row.getString(1);
				final String storage = row.getString(2);
				final String changeSetId = row.getString(3);
				
				IVersionInfo2 info = new VersionInfo2(version, storage, changeSetId);
				
				// The shared map is filled in place and also returned, so a caller may use either
				// one.
				List<IVersionInfo2> versionList = map.get(concept);
				if(versionList == null) {
					versionList = new ArrayList<IVersionInfo2>();
					map.put(concept, versionList);
				}
				versionList.add(info);
			}
		} finally {
			versionQueryResult.close();
		}

		return map;
	}

	@Override
	public Collection<String> getAllStreamsChangeSetWasDeliveredTo(
			String changeSetId) throws TeamRepositoryException {
		
		if (changeSetId == null) {
			throw new IllegalArgumentException("changeSetId must not be null"); //$NON-NLS-1$
		}
		
		// The change set is looked up through the cache manager, and a missing one is reported as
		// ItemNotFoundException.
		final ChangeSet changeSet = cacheManager.getChangeSetFromCache(changeSetId);
		if(changeSet == null) {
			throw new ItemNotFoundException("Configuration not found in repository: " + changeSetId);
		}
		final DeliveredChangeQueryModel model = DeliveredChangeQueryModel.ROOT;
		final IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		final List<Object> queryParameters = new LinkedList<Object>();
		final IPredicate filter = model.changeSet()._eq(query.newItemHandleArg());

		query.filter(filter);
		queryParameters.add(changeSet.getItemHandle());
		// Streams are listed in the order of their delivery creation time, oldest first. A stream
		// delivered to more than once appears once per delivery.
		query.orderByAsc(model.creationTime());
		query.select(model.targetStream().id());

		final IDataQueryResult queryResult = getServerQueryService().queryData(query, queryParameters.toArray());

		try {
			
			ArrayList<String> allStreams = new ArrayList<String>();
			
			while (queryResult.hasNext()) {
				
				final IDataRow row = queryResult.nextDataRow();
				final String targetStreamId = row.getString(0);
				allStreams.add(targetStreamId);
			}
			return allStreams;
		} finally {
			queryResult.close();
		}

	}


}
