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
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.annotation.AccessPolicy;
import com.ibm.team.repository.service.annotation.ConfigProperty;
import com.ibm.team.repository.service.annotation.Service;
import com.ibm.team.repository.service.annotation.UpdatePolicy;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.QueryService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.vvc.IInternalVVCConfigurationCacheService;
import com.ibm.team.repository.service.internal.vvc.LocalConfigMgmtCommonUtil;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Version;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseChangeSetQueryModel;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.query.BaseVersionQueryModel;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementService;
import com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

@Service(
	configProperties = { 
		@ConfigProperty(
			name="repairHistoricVersionMode423843", 
			type="BOOLEAN", 
			required=false, 
			defaultValue="false",
			displayableName="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.displayableName",
			description="%localConfigurationManagementService.configurationProperty.repairHistoricVersionMode423843.description",
			accessPolicy=AccessPolicy.RESTRICTED,
			updatePolicy=UpdatePolicy.NO_RESTART_REQUIRED ) 
	},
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
		IInternalRepositoryItemService.class
	})
@ServiceName("FoundationVVCConfigurationManager")
@ServiceDescription("This service provides an API to maintain configuration information. " +
		"The API supports CRUD operations on Configurations, Streams, Baselines, Change Sets, Concepts and Versions. " +
		"See <link>repository:com.ibm.team.repository.service.vvc.ILocalConfigurationManagementService</link> and <link>repository:com.ibm.team.repository.service.vvc.sdk.internal.IInternalConfigurationManagementService</link>.")
@ServiceMotivation("Provides API for the applications to interact with configuration management.")
@Visibility("public")
@Comment("A service to maintain configuration information for the domain resources.")
public class FoundationVVCConfigurationManager extends AbstractService implements IInternalConfigurationManagementService, ILocalConfigurationManagementService {

	// Cache EMF classes
    private static final EClass VERSION_ECLASS = ItemUtil.getEClass("Version", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$
    private static final EClass CHANGESET_ECLASS = ItemUtil.getEClass("ChangeSet", "com.ibm.team.vvc"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Marks which of the two lineages visited a version first while searching for a common ancestor.
	 */
	private enum LineageColor {
		RED,
		BLUE
	}
	
	/**
	 * A simple data structure holding a pair of Version IDs.
	 */
	private static class VersionPair {
		public final UUID versionId1;
		public final UUID versionId2;
		
		public Version version1;
		public Version version2;
		
		public VersionPair(UUID versionId1, UUID versionId2) {
			super();
			this.versionId1 = versionId1;
			this.versionId2 = versionId2;
		}
	}
	
	/**
	 * Get all versions (including internal, ignored, and not on any stream/baseline) of the specified concepts.
	 * 
	 * @param concepts The concepts from which to get Versions
	 * @return A Map of version information keyed by Version item id
	 * @throws TeamRepositoryException If there is an error querying the repository
	 */
	private Map<UUID, VersionInfoInternalIncomplete> getAllVersionsOfConcepts(Collection<String> concepts) throws TeamRepositoryException {
		// Keyed by item id so the walk can follow previous and previous-merge ids with a map
		// lookup.
		Map<UUID, VersionInfoInternalIncomplete> results = new HashMap<UUID, VersionInfoInternalIncomplete>();

		String[] conceptArray = concepts.toArray(new String[concepts.size()]);
		BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(model);
		IPredicate predicate = model.concept()._in(conceptArray);
		query.filter(predicate);
		query.select(new ISelectionElement[] {
			model.version(),
			model.storage(),
			model.creationTime(),
			model.itemId(),
			model.internal(),
			model.ignored(),
			model.previousVersion().itemId(),
			model.previousMergeVersion().itemId()	
		});
		
		// query all distinct versions irrespective if they are in any stream/baseline
		query.setQueryAgainstAllStreamsAndBaselines(true);
		query.distinct();
		IDataQueryResult queryResult = getServerQueryService().queryData(query, IServerQueryService.EMPTY_PARAMETERS);
		try {
			while (queryResult.hasNext()) {
				IDataRow row = queryResult.nextDataRow();
				String version = row.getString(0);
				String storage = row.getString(1);
				Timestamp creationTime = row.getTimestamp(2);
				UUID itemId = row.getUUID(3);
				boolean internal = row.getBoolean(4);
				boolean ignored = row.getBoolean(5);
				UUID prevVersionId = row.getUUID(6);
				UUID prevMergeVersionId = row.getUUID(7);
				
				// The query can return the same version more than once, so only the first row for
				// an item id is kept.
				if (results.containsKey(itemId))
					continue; // ensure distinct versions

				VersionInfoInternalIncomplete viiTemp = new VersionInfoInternalIncomplete(
					version, storage, creationTime, itemId, internal, ignored, prevVersionId, prevMergeVersionId);
				
				results.put(itemId, viiTemp);
			}
		} finally {
			// The result is closed even when reading a row fails.
			queryResult.close();
		}

		return results;
	}

	/**
	 * Walks the previous and previous merge links of both versions of the pair, one depth at a time,
	 * to find the nearest common ancestor (if any).
	 * 
	 * @param allVersions A Map of all versions of the concept, keyed by item id
	 * @param versionsToCompare The pair of versions whose common ancestor is searched
	 * @return The common ancestor VersionInfo or {@code null} if no common ancestor exists
	 */
	private VersionInfo getCommonAncestor(Map<UUID, VersionInfoInternalIncomplete> allVersions, VersionPair versionsToCompare) throws TeamRepositoryException {
		// keep track of visited version IDs along with the lineage that visited them first
		Map<UUID, LineageColor> visitedLog = new HashMap<UUID, LineageColor>();

		// The two start versions come from the full Version items because their links are handles;
		// older versions are then resolved only through allVersions, which must hold every version
		// of the concept.
		Version redVersion = versionsToCompare.version1;
		Version blueVersion = versionsToCompare.version2;

		// mark the "red" start version as visited
		visitedLog.put(redVersion.getItemId(), LineageColor.RED);		

		// if blue has already been seen by red, blue is the common ancestor
		if (visitedLog.get(blueVersion.getItemId()) == LineageColor.RED)
			return allVersions.get(blueVersion.getItemId());

		visitedLog.put(blueVersion.getItemId(), LineageColor.BLUE);
		
		List<VersionInfoInternalIncomplete> redCurrentDepth = new ArrayList<VersionInfoInternalIncomplete>();
		List<VersionInfoInternalIncomplete> redNextDepth = new ArrayList<VersionInfoInternalIncomplete>();
		
		// The first depth is built from fetched items because the start versions are not looked up
		// in allVersions.
		if (redVersion.getPreviousVersion() != null) {
			Version prevForRed = (Version)getRepositoryItemService().fetchItem(redVersion.getPreviousVersion(), IRepositoryItemService.COMPLETE);
			redCurrentDepth.add(new VersionInfoInternalIncomplete(prevForRed));
		}
		if (redVersion.getPreviousMergeVersion() != null) {
			Version prevMergeForRed = (Version)getRepositoryItemService().fetchItem(redVersion.getPreviousMergeVersion(), IRepositoryItemService.COMPLETE);
			redCurrentDepth.add(new VersionInfoInternalIncomplete(prevMergeForRed));
		}

		List<VersionInfoInternalIncomplete> blueCurrentDepth = new ArrayList<VersionInfoInternalIncomplete>();
		List<VersionInfoInternalIncomplete> blueNextDepth = new ArrayList<VersionInfoInternalIncomplete>();
		if (blueVersion.getPreviousVersion() != null) {
			Version prevForBlue = (Version)getRepositoryItemService().fetchItem(blueVersion.getPreviousVersion(), IRepositoryItemService.COMPLETE);
			blueCurrentDepth.add(new VersionInfoInternalIncomplete(prevForBlue));
		}
		if (blueVersion.getPreviousMergeVersion() != null) {
			Version prevMergeForBlue = (Version)getRepositoryItemService().fetchItem(blueVersion.getPreviousMergeVersion(), IRepositoryItemService.COMPLETE);
			blueCurrentDepth.add(new VersionInfoInternalIncomplete(prevMergeForBlue));
		}

		// advance through the tree until a common ancestor is found, or if no ancestor can be found, return null
		while (true) {
			// Red finishes a whole depth before blue advances, so an ancestor at the same distance
			// from both sides is found by whichever side reaches it second in this order.
			for (VersionInfoInternalIncomplete redCurrent : redCurrentDepth) {
				UUID redCurrentId = redCurrent.getItemId();
				
				// have we been seen by blue? If so, this is the common ancestor
				LineageColor existingColor = visitedLog.get(redCurrentId);
				// A version reachable by several paths is expanded only once per lineage, which
				// keeps merge-heavy histories from growing each depth without limit.
				if (existingColor == LineageColor.RED) {
					// red has already visited this node
					continue;
				} else if (existingColor == LineageColor.BLUE) {
					//common ancestor identified
					return allVersions.get(redCurrentId);
				}

				visitedLog.put(redCurrentId, LineageColor.RED);
				
				VersionInfoInternalIncomplete redCurrentVersion = allVersions.get(redCurrentId);
				// An ancestor id missing from allVersions would put null in the next depth and
				// cause a NullPointerException on the next pass, so the map must cover the whole
				// lineage.
				if (redCurrentVersion.getPrevVersionId() != null)
					redNextDepth.add(allVersions.get(redCurrentVersion.getPrevVersionId()));
				if (redCurrentVersion.getPrevMergeVersionId() != null)
					redNextDepth.add(allVersions.get(redCurrentVersion.getPrevMergeVersionId()));
			}
			
			for (VersionInfoInternalIncomplete blueCurrent : blueCurrentDepth) {
				UUID blueCurrentId = blueCurrent.getItemId();
	
				// have we been seen by red? If so, this is the common ancestor
				LineageColor existingColor = visitedLog.get(blueCurrentId);
				// Being reached by blue after red marks this as the nearest shared version at the
				// current depth.
				if (existingColor == LineageColor.RED) {
					//common ancestor identified
					return allVersions.get(blueCurrentId);
				} else if (existingColor == LineageColor.BLUE) {
					// blue has already visited this node
					continue;
				}
	
				visitedLog.put(blueCurrentId, LineageColor.BLUE);	
				VersionInfoInternalIncomplete blueCurrentVersion = allVersions.get(blueCurrentId);
				if (blueCurrentVersion.getPrevVersionId() != null)
					blueNextDepth.add(allVersions.get(blueCurrentVersion.getPrevVersionId()));
				if (blueCurrentVersion.getPrevMergeVersionId() != null)
					blueNextDepth.add(allVersions.get(blueCurrentVersion.getPrevMergeVersionId()));
			}
			
			// The walk ends only when both frontiers are empty, so a lineage that has run out
			// keeps being searched from the other side.
			if (redNextDepth.size() == 0 && blueNextDepth.size() == 0)
				// neither lineage has previous versions left, the complete history is covered and no common ancestor was found
				return null;
			
			// go down one level for red and then for blue
			redCurrentDepth.clear();
			redCurrentDepth.addAll(redNextDepth);
			redNextDepth.clear();
			blueCurrentDepth.clear();
			blueCurrentDepth.addAll(blueNextDepth);
			blueNextDepth.clear();
		}
	}
	
	@Override
	public Map<String, IVersionInfo> getCommonAncestors(Map<String, VersionInfoPair> infoPairs) throws TeamRepositoryException {
		long start = startCounter();		
		// Null input is a failure, but an empty map is a valid request and returns an empty result
		// without touching the repository.
		try {
			if (infoPairs == null)
				throw new TeamRepositoryException("infoPairs is null"); //$NON-NLS-1$
			
			int size = infoPairs.size();
			if (size == 0)
				return Collections.emptyMap();

			// used for the actual result that is returned to the caller
			Map<String,IVersionInfo> result = new HashMap<String, IVersionInfo>();
			
			// initialize Map of version pairs that need to be evaluated
			Map<String, VersionPair> versionPairs = new HashMap<String, VersionPair>();
			
			// version handles are only needed for a short amount of time
			Map<UUID, VersionHandle> versionHandles = new HashMap<UUID, VersionHandle>();

			for (Map.Entry<String, VersionInfoPair> entry : infoPairs.entrySet()) {
				String concept = entry.getKey();
				
				if (concept == null)
					throw new TeamRepositoryException("key (concept) is null"); //$NON-NLS-1$

				VersionInfoPair infoPair = entry.getValue();
				if (infoPair == null)
					throw new TeamRepositoryException("value (VersionInfoPair) is null for concept " + concept); //$NON-NLS-1$
				else if (infoPair.info1 == null)
					throw new TeamRepositoryException("info1 is null for concept " + concept); //$NON-NLS-1$
				else if (infoPair.info2 == null)
					throw new TeamRepositoryException("info2 is null for concept " + concept); //$NON-NLS-1$

				// A version is its own common ancestor, so identical ids are answered directly
				// from the caller's data and never fetched.
				if (infoPair.info1.itemId.equals(infoPair.info2.itemId)) {
					result.put(concept, new VersionInfo(infoPair.info1.version, infoPair.info1.storage));
				} else {
					// Each distinct version id gets one handle even when several concepts share
					// it, so the batch fetch below loads every version only once.
					versionPairs.put(concept, new VersionPair(infoPair.info1.itemId, infoPair.info2.itemId));
					
					if (!versionHandles.containsKey(infoPair.info1.itemId))
						versionHandles.put(infoPair.info1.itemId, (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, infoPair.info1.itemId, null));

					if (!versionHandles.containsKey(infoPair.info2.itemId))
						versionHandles.put(infoPair.info2.itemId, (VersionHandle) ItemUtil.createItemHandle(VERSION_ECLASS, infoPair.info2.itemId, null));
				}
			}

			// Every pair was answered by the identity shortcut, so no fetch or query is needed.
			if (versionPairs.isEmpty())
				return result;
			
			Map<UUID, Version> versionMap = new HashMap<UUID, Version>(versionHandles.size());
			
			IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(getRepositoryItemService(), versionHandles.values().toArray(new VersionHandle[versionHandles.size()]), IRepositoryItemService.COMPLETE);
			while (iterator.hasNext()) {
				Version version = (Version)iterator.next();
				versionMap.put(version.getItemId(), version);
			}

			// handles are no longer needed after fetching the items
			versionHandles = null;
			
			Iterator<Map.Entry<String, VersionPair>> entryIterator = versionPairs.entrySet().iterator();
			while (entryIterator.hasNext()) {
				Map.Entry<String, VersionPair> entry = entryIterator.next();
				VersionPair pair = entry.getValue();
				Version version1 = versionMap.get(pair.versionId1);
				Version version2 = versionMap.get(pair.versionId2);
				
				// Both versions live in the same configuration, so the older one by creation time
				// is taken as the ancestor without walking history. When the creation times are
				// equal, before() is false and version2 is chosen.
				if (version1.getConfiguration().getItemId().equals(version2.getConfiguration().getItemId())) {
					// versions in the same configuration: the older version is the common ancestor
					String concept = entry.getKey();
					Version version = (version1.getCreationTime().before(version2.getCreationTime())) ? version1 : version2;
					result.put(concept, new VersionInfo(version.getVersion(), version.getStorage()));
					
					// no need to attempt to calculate anything any further
					entryIterator.remove();
				} else {
					// getCommonAncestor reads the fetched Version objects from the pair, so these
					// fields have to be set before it is called.
					pair.version1 = version1;
					pair.version2 = version2;
				}
			}
			
			if (versionPairs.isEmpty())
				return result;
			
			// get all versions of the remaining concepts
			List<String> concepts = new ArrayList<String>(versionPairs.keySet());
			// One query loads the history of every remaining concept, so the walks below look up
			// ancestors in memory instead of fetching them one by one.
			Map<UUID, VersionInfoInternalIncomplete> allVersions = getAllVersionsOfConcepts(concepts);
			
			for (Map.Entry<String, VersionPair> entry : versionPairs.entrySet()) {
				String concept = entry.getKey();
				VersionPair versionsToCompare = entry.getValue();
				VersionInfo commonAncestor = getCommonAncestor(allVersions, versionsToCompare);
				// Concepts with no shared history are left out of the result rather than mapped to
				// null.
				if (commonAncestor != null)
					result.put(concept, commonAncestor);
			}
			
			return result;
		} finally {
			updateInternalCounter("getCommonAncestors", start); //$NON-NLS-1$
		}
	}

	private List<IChangeSetHandle> getChangeSetHandles(Collection<String> changeSetIds, boolean onlyCommitted, Boolean dependenciesComputed) throws TeamRepositoryException {
		// Null or empty ids are rejected here, before any query is built.
		if (changeSetIds == null || changeSetIds.isEmpty())
			throw new TeamRepositoryException("changeSetIds cannot be null or empty");  //$NON-NLS-1$
		
		BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		IItemQuery changeSetQuery = IItemQuery.FACTORY.newInstance(changeSetModel);

		LocalConfigMgmtCommonUtil.InClauseObject inStringList = LocalConfigMgmtCommonUtil.inStringList(changeSetModel.id(), changeSetQuery, changeSetIds);

		// combine into one predicate
		IPredicate predicate = inStringList.predicate;
		
		if (onlyCommitted) {
			// The value is added to the argument list in the same order as the enum argument
			// created in the next line, because query parameters are bound by position.
			inStringList.values.add(Integer.valueOf(2));
			predicate = predicate._and(changeSetModel.state()._eq(changeSetQuery.newEnumArg()));
		}
		
		// Null leaves the dependency state unfiltered, while true and false select on it.
		if (dependenciesComputed != null) {
			if (dependenciesComputed)
				predicate = predicate._and(changeSetModel.dependenciesComputed()._isTrue());
			else
				predicate = predicate._and(changeSetModel.dependenciesComputed()._isFalse());
		}
		
		changeSetQuery.filter(predicate);
		changeSetQuery.distinct();
		List<IChangeSetHandle> changeSetHandles = new ArrayList<IChangeSetHandle>();
		
		IItemQueryResult queryResult = getServerQueryService().queryItems(changeSetQuery, inStringList.values.toArray());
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
	public ChangeSet[] getChangeSetforVersionMapping(String configurationId, String versionUrl) throws TeamRepositoryException {
		long start = startCounter();		
		try {
			BaseVersionQueryModel.VersionQueryModel model = BaseVersionQueryModel.VersionQueryModel.ROOT;
			IDataQuery versionQuery = IDataQuery.FACTORY.newInstance(model);
			IPredicate predicate = model.version()._eq(versionUrl)._and(model.configuration().id()._eq(configurationId));
			versionQuery.filter(predicate);
			versionQuery.select(new ISelectionElement[] {
				model.changeSet().itemId()
			});
			// Ordering by creation time makes the returned change sets follow the order in which
			// their versions were created.
			versionQuery.orderByAsc(model.creationTime());

			IDataQueryResult queryResult = getServerQueryService().queryData(versionQuery, QueryService.EMPTY_PARAMETERS);
			try {
				// An unknown version for this configuration is an error, not an empty array.
				if (!queryResult.hasNext())
					throw new TeamRepositoryException("Unable to find Version"); //$NON-NLS-1$

				List<ChangeSetHandle> handles = new ArrayList<ChangeSetHandle>();
				ChangeSetHandle changeSetHandle;
				while (queryResult.hasNext()) {
					IDataRow data = queryResult.nextDataRow();
					// the query selects a single column
					UUID changeSetUuid = data.getUUID(0);
					changeSetHandle = (ChangeSetHandle)ItemUtil.createItemHandle(CHANGESET_ECLASS, changeSetUuid, null);
					handles.add(changeSetHandle);
				}

	            IItem[] fetchItems = fetchItems(handles.toArray(new IItemHandle[handles.size()]), null);
	            ChangeSet[] result = new ChangeSet[fetchItems.length];

	            // i starting at -1 is correct
	            int i = -1;
	            for (IItem item : fetchItems) {
	            	result[++i] = (ChangeSet)item;
	            }
			
	            return result;
			} finally {
				queryResult.close();
			}
		} finally {
			updateInternalCounter("getChangeSetforVersionMapping", start); //$NON-NLS-1$
		}
	}

	@Override
	public Map<String, Collection<ChangeSet>> getAllChangeSetDependencies(Collection<String> changeSetIds,	boolean recursive) throws TeamRepositoryException {
		long start = startCounter();		
		try {
			return internalGetAllChangeSetDependencies(null, changeSetIds, recursive);
		} finally {
			updateInternalCounter("getAllChangeSetDependencies", start); //$NON-NLS-1$
		}
	}

	@Override
	public Map<String, Collection<ChangeSet>> getAllChangeSetDependenciesNotInStream(String streamId, Collection<String> changeSetIds, boolean recursive) throws TeamRepositoryException {
		long start = startCounter();		
		try {
			return internalGetAllChangeSetDependencies(streamId, changeSetIds, recursive);
		} finally {
			updateInternalCounter("getAllChangeSetDependenciesNotInStream", start); //$NON-NLS-1$
		}
	}


	/**
	 * Get a list of all UUIDs of the change sets delivered to the specified {@link Configuration} stream.
	 * @param stream
	 * @return A list of all UUIDs belonging to the change sets delivered to this stream.
	 * @throws TeamRepositoryException
	 */
	private List<UUID> getChangeSetsDeliveredToSpecifiedStream(Configuration stream) throws TeamRepositoryException {
		// The predicate below is built for a stream; this check only runs when assertions are
		// enabled.
		assert stream.isStream();
		
		List<UUID> changeSetUuids = new ArrayList<UUID>();
		BaseChangeSetQueryModel.ChangeSetQueryModel changeSetModel = BaseChangeSetQueryModel.ChangeSetQueryModel.ROOT;
		IDataQuery query = IDataQuery.FACTORY.newInstance(changeSetModel);
		query.filter(getPredicateChangeSetsInConfiguration(stream, true));
		query.distinct();
		query.select(changeSetModel.itemId());
			
		IDataQueryResult result = getServerQueryService().queryData(query, IQueryService.EMPTY_PARAMETERS);
		try {
			while (result.hasNext()) {
				IDataRow row = result.nextDataRow();

				// add it to the list
				changeSetUuids.add(row.getUUID(0));
				
			}
		} finally {
			result.close();
		}
		
		return changeSetUuids;
	}

}
