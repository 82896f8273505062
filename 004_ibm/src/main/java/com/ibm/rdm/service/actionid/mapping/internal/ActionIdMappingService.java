/*
 * Stores and serves, for each component, a mapping from local action ids to remote action ids,
 * where each pair is a repository item. All reads go through one static Guava LoadingCache that
 * every instance shares; the first constructor creates it under cacheLock. Its loader runs a data
 * query that returns the local id, the remote id and the item id of each mapping row.
 * addActionIdMappings updates or creates rows inside a transaction and retries once.
 * deleteAllActionIdMappings deletes all rows for each component it is given. Both methods
 * invalidate the cache entries they touch in finally blocks, so the next read reloads from the
 * repository.
 */
package com.ibm.rdm.service.actionid.mapping.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ibm.rdm.service.actionIdMapping.internal.dngactionidmapping.DBActionIdMapping;
import com.ibm.rdm.service.actionIdMapping.internal.dngactionidmapping.DngactionidmappingPackage;
import com.ibm.rdm.service.actionIdMapping.internal.dngactionidmapping.query.BaseDBActionIdMappingQueryModel;
import com.ibm.rdm.service.actionid.mapping.IActionIdMappingService;
import com.ibm.rdm.service.core.query.util.QueryCache;
import com.ibm.rdm.service.provider.AbstractComponentProviderService;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionIdMappingService extends AbstractComponentProviderService implements IActionIdMappingService {
	/**
	 * Used to create new mapping items and to build handles from the item ids that the query
	 * returns.
	 */
	final static IItemType ACTION_ID_MAPPING_ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(
			DngactionidmappingPackage.eINSTANCE.getDBActionIdMapping().getName(), "com.ibm.rdm.actionidmapping"); //$NON-NLS-1$
	/**
	 * QueryCache keys; the class-name prefix ties them to this class.
	 */
	final static String QUERY_ALL_MAPPINGS = ActionIdMappingService.class.getName() + "queryAllMappings"; //$NON-NLS-1$
	final static String QUERY_MAPPINGS_FOR_DELETE = ActionIdMappingService.class.getName() + "queryMappingsForDelete"; //$NON-NLS-1$

	final static Log logger = LogFactory.getLog(ActionIdMappingService.class);

	/**
	 * Guards the lazy creation of the static cache. Without it, two instances constructed at the
	 * same time could each build a cache, and one of them would be replaced along with its
	 * entries.
	 */
	private static final Object cacheLock = new Object();
	/**
	 * Holds Optional because a Guava cache loader may not return null. absent stands for "no
	 * mappings", and that result is cached like any other.
	 */
	private static LoadingCache<UUID, Optional<Map<String, String>>> actionIdMappingCache = null;

	public ActionIdMappingService() {
		super();
		synchronized (cacheLock) {
			if (actionIdMappingCache == null) {
				// Caches at most 2000 components. An entry not read for 60 minutes is dropped and
				// reloaded on the next get.
				actionIdMappingCache = CacheBuilder.newBuilder().maximumSize(2000)
						.expireAfterAccess(60, TimeUnit.MINUTES)
						.build(new CacheLoader<UUID, Optional<Map<String, String>>>() {
							@Override
							public Optional<Map<String, String>> load(UUID componentItemID) throws Exception {
								// try-with-resources closes the query result on every path out of
								// the loader, including the early return.
								try (IDataQueryResult queryResult = queryAllMappingsForComponent(componentItemID)) {
									if (!queryResult.hasNext()) {
										if (logger.isDebugEnabled())
											logger.debug("No actionID mappings found for component " + componentItemID); //$NON-NLS-1$
										// An empty result is cached as absent, so
										// getAllActionIdMappings returns absent rather than an
										// empty map.
										return Optional.absent();
									}
									Map<String, String> actionIdMap = new HashMap<String, String>();
									while (queryResult.hasNext()) {
										IDataRow dataRow = queryResult.nextDataRow();
										// Columns follow the select order in
										// queryAllMappingsForComponent: 0 is the local id, 1 the
										// remote id and 2 the item id. If two rows share a local
										// id, the later row's remote id wins.
										String localActionId = dataRow.getString(0);
										String remoteActionId = dataRow.getString(1);
										actionIdMap.put(localActionId, remoteActionId);
									}
									return Optional.of(actionIdMap);
								} catch (TeamRepositoryException e) {
									throw new RuntimeException(e);
								}
							}

						});
			}
		}
	}

	/**
	 * Query for all mappings associated to the specified component
	 * 
	 * @param componentItemID
	 *            The item ID of the component
	 * @return IDataQueryResult The result of running the query
	 * @throws TeamRepositoryException
	 */
	private IDataQueryResult queryAllMappingsForComponent(final UUID componentItemID) throws TeamRepositoryException {
		try {
			// Built once per key and then reused. The component is a bound argument rather than
			// part of the query, so one cached query serves every component.
			IDataQuery queryMappings = QueryCache.INSTANCE.getDataQuery(QUERY_ALL_MAPPINGS, new Callable<IDataQuery>() {
				@Override
				public IDataQuery call() {
					// find the mappings that are associated to this component
					BaseDBActionIdMappingQueryModel.DBActionIdMappingQueryModel actionIdMappingQueryModel = BaseDBActionIdMappingQueryModel.DBActionIdMappingQueryModel.ROOT;
					IDataQuery query = IDataQuery.FACTORY.newInstance(actionIdMappingQueryModel);
					IPredicate component_match = actionIdMappingQueryModel.component()._eq(query.newItemHandleArg());
					query.filter(component_match);

					// return the local and remote action ids and the item id
					query.select(actionIdMappingQueryModel.localActionId(), actionIdMappingQueryModel.remoteActionId(),
							actionIdMappingQueryModel.itemId());
					return query;
				}
			});

			IServerQueryService queryService = getService(IServerQueryService.class);
			IComponentHandle compHandle = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(componentItemID,
					null);
			// The one-element array fills the single item-handle argument declared by
			// newItemHandleArg in the query.
			return queryService.queryData(queryMappings, new Object[] { compHandle });
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns all the action id mappings for the specified component.
	 * 
	 * @param component
	 *            The handle of the target component.
	 * 
	 * @return a map of localActionId to remoteActionId mappings for
	 *         the specified component, or Optional.absent if no mappings
	 *         exist for the specified component
	 */
	public Optional<Map<String, String>> getAllActionIdMappings(IComponentHandle component) {
		Preconditions.checkNotNull(component);
		try {
			// The first call for a component runs the loader. Later calls return the cached value
			// until it expires, is evicted or is invalidated by the write methods.
			return actionIdMappingCache.get(component.getItemId());
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * All deletions for all components run in one transaction. A null entry from the iterator is
	 * logged and skipped, and the remaining components are still processed.
	 */
	public void deleteAllActionIdMappings(final Iterator<IComponentHandle> components) {
		Preconditions.checkNotNull(components);

		final IServerQueryService queryService = getService(IServerQueryService.class);
		final IRepositoryItemService itemService = getRepositoryItemService();
		ITransactionService transactionService = getTransactionService();
		// Collects the ids of the components processed so far, so the outer finally can invalidate
		// them whether the transaction succeeds or fails.
		final List<UUID> invalidatedIds = new ArrayList<UUID>();

		try {
			transactionService.runInTransaction(false, new ITransactionRunnable<Void>() {
				@Override
				public Void run() {
					while (components.hasNext()) {
						IComponentHandle component = components.next();
						if (component == null) {
							logger.warn("Null component provided to deleteAllActionIdMappings"); //$NON-NLS-1$
							continue;
						}
						try {
							// Unlike the data query above, this item query returns only handles,
							// which is all deleteItem needs.
							IItemQuery queryMappings = QueryCache.INSTANCE.getItemQuery(QUERY_MAPPINGS_FOR_DELETE,
									new Callable<IItemQuery>() {
										@Override
										public IItemQuery call() {
											BaseDBActionIdMappingQueryModel.DBActionIdMappingQueryModel actionIdMappingQueryModel = BaseDBActionIdMappingQueryModel.DBActionIdMappingQueryModel.ROOT;
											IItemQuery query = IItemQuery.FACTORY.newInstance(actionIdMappingQueryModel);
											IPredicate component_match = actionIdMappingQueryModel.component()._eq(
													query.newItemHandleArg());
											query.filter(component_match);
											return query;
										}
									});
							try (IItemQueryResult queryResult = queryService.queryItems(queryMappings,
									new Object[] { component })) {
								while (queryResult.hasNext()) {
									itemService.deleteItem(queryResult.nextHandle());
								}
							}
						} catch (ExecutionException | TeamRepositoryException ex) {
							// Wrapped because run() declares no checked exceptions; the
							// RuntimeException ends the loop and leaves through runInTransaction.
							throw new RuntimeException(ex);
						} finally {
							// Invalidated after the transaction, even on failure, so the cache
							// cannot keep mappings that may have been partly deleted.
							invalidatedIds.add(component.getItemId());
						}
					}
					return null;
				}
			});
		} catch (TeamRepositoryException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs after runInTransaction returns or throws, so components handled before a
			// failure are still dropped from the cache.
			actionIdMappingCache.invalidateAll(invalidatedIds);
		}
	}

	/**
	 * Existing rows are read once per attempt and keyed by local id. Each entry in mappings then
	 * either updates the matching item's remote id or creates a new item. Rows whose local ids are
	 * not in mappings are left unchanged.
	 */
	@Override
	public void addActionIdMappings(final UUID projectContext, final IComponentHandle component, final Map<String, String> mappings) {
		Preconditions.checkNotNull(component);
		Preconditions.checkNotNull(mappings);

		IRepositoryItemService itemService = getRepositoryItemService();
		ITransactionService transactionService = getTransactionService();

		// Allows at most two attempts. A TeamRepositoryException on the first attempt raises
		// attempts to 1 and the loop runs the whole transaction again; a failure on the second
		// attempt is rethrown wrapped.
		boolean complete = false;
		int attempts = 0;
		while (!complete && attempts < 2) {
			try {
				transactionService.runInTransaction(false, new ITransactionRunnable<Void>() {
					@Override
					public Void run() throws TeamRepositoryException {
						// Query the existing mappings for the component
						try (IDataQueryResult existingMappingsQueryResult = queryAllMappingsForComponent(component
								.getItemId())) {
							Map<String, IDataRow> existingMappings = new HashMap<>();
							while (existingMappingsQueryResult.hasNext()) {
								IDataRow dataRow = existingMappingsQueryResult.nextDataRow();
								// Keyed by local id. Column 2, the item id, is used below to fetch
								// the existing item for an update.
								existingMappings.put(dataRow.getString(0), dataRow);
							}
							for (Map.Entry<String, String> localActionIdEntry : mappings.entrySet()) {
								// See if we already have mappings
								String remoteActionId = localActionIdEntry.getValue();
								IDataRow dataRow = existingMappings.get(localActionIdEntry.getKey());
								DBActionIdMapping actionIdMapping;
								if (dataRow == null) {
									// Create a new mapping
									actionIdMapping = (DBActionIdMapping) ACTION_ID_MAPPING_ITEM_TYPE.createItem();
									actionIdMapping.setComponent(component);
									actionIdMapping.setLocalActionId(localActionIdEntry.getKey());
									// The context id is set only on new items; updated items keep
									// the one they already have.
									actionIdMapping.setContextId(projectContext);
								} else {
									UUID itemId = dataRow.getUUID(2);
									// The fetched item is made into a working copy before its
									// remote id is set and it is saved.
									actionIdMapping = (DBActionIdMapping) itemService.fetchItem(
											ACTION_ID_MAPPING_ITEM_TYPE.createItemHandle(itemId, null), null)
											.getWorkingCopy();
								}
								actionIdMapping.setRemoteActionId(remoteActionId);
								// Each mapping is saved on its own, but all of them are inside the
								// one transaction of this attempt.
								itemService.saveItem(actionIdMapping);

							}
						}
						return null;
					}
				});
				complete = true;
			} catch (TeamRepositoryException e) {
				// attempts is 1 only when the second attempt fails; on the first failure it is
				// still 0.
				if (attempts == 1) {
					// We only retry once
					throw new RuntimeException(e);
				}
				attempts++;
			} finally {
				// Invalidated after each attempt, on success and failure, so the next read reloads
				// from the repository rather than serving stale values.
				actionIdMappingCache.invalidate(component.getItemId());
			}
		}
	}

	@Override
	public String getServiceName() {
		// Name under which this component provider service identifies itself.
		return "actionIdMapping";//$NON-NLS-1$
	}
}
