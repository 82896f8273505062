/*
 * Records history change events for repository items and keeps them in one global order across the
 * cluster. The create* entry points pick which numbered change types to emit, based on whether PLE
 * is enabled in the project and whether the item is a configuration. createEvent then either saves
 * each event at once or defers it until the outermost transaction ends. doCreateEvent takes the
 * next order from a distributed counter and saves a TrsChangeEvent. For change types 5, 6 and 7
 * with a configuration, it also links the event to the previous pending order of that
 * configuration through a distributed map of sorted sets. activate must run before any event is
 * created and deactivate destroys the shared objects; the disabling property is checked by the
 * item and project-modified entry points but not by createEvent or createProjectOptInEvents.
 */
package com.ibm.rqm.integration.service.history;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.trs.ITrsBaseContributor;
import com.ibm.rqm.common.trs.TrsBaseContributorRegistry;
import com.ibm.rqm.history.common.ITrsChangeEvent;
import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.rqm.history.common.model.TrsChangeEvent;
import com.ibm.rqm.history.common.model.query.BaseTrsChangeEventQueryModel;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.team.foundation.common.internal.model.AsyncParam;
import com.ibm.team.foundation.common.internal.model.InternalFactory;
import com.ibm.team.jfs.app.distributed.LimitedTypeSerializer;
import com.ibm.team.jfs.app.distributed.LongValueSerializer;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.rdb.UUIDKeySerializer;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;

import org.eclipse.emf.ecore.EObject;

public class TrsEventService extends AbstractService implements
		ITrsEventService {

	/**
	 * Selects the largest order of all saved change events; computeNextOrder uses it only when the
	 * distributed counter is still empty.
	 */
	private static final IDataQuery MAX_CHANGE_EVENT_ORDER_QUERY = createMaxChangeEventOrderQuery();
	/*
	 * Just get the most recent entry
	 */
	private static final IItemQuery LAST_CHANGE_EVENT_QUERY = createLastChangelogEntryQuery();

	/**
	 * Name of the system property that turns off most event creation; it is read once into
	 * isDisabled when the class loads.
	 */
	static final String SYSTEM_PROPERTY_DISABLED = "trs.changelog.disabled";

	/**
	 * Task id used with the com.ibm.rqm.history component when an event is deferred to after the
	 * outermost transaction.
	 */
	private static final String TRS_EVENT_TASK = "TrsEventTask"; //$NON-NLS-1$

	/**
	 * Boolean.getBoolean is true only when the property holds "true", ignoring case; the value is
	 * fixed at class load, so setting the property later changes nothing.
	 */
	private static boolean isDisabled = Boolean
			.getBoolean(SYSTEM_PROPERTY_DISABLED);

	private static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.history"); //$NON-NLS-1$

	private static final Class<TrsEventService> CLAZZ = TrsEventService.class;

	/**
	 * Cluster-wide holder of the last order handed out; it is null until the first computeOrder
	 * call seeds it from the database.
	 */
	private IDistributedOperationService.IDistributedValue<Long> distributedOrder;

	/**
	 * Keyed by configuration UUID; each set holds orders of type 5, 6 or 7 events that are still
	 * waiting for, or waiting to hand on, a before etag.
	 */
	private IDistributedOperationService.IDistributedMap<UUID, ConcurrentSkipListSet<Long>> eTagByConfiguration;

	/*
	 * Whether PLE is enabled in the given project area
	 */
	private boolean isPLEEnabled(IProjectAreaHandle projectAreaHandle)
			throws TeamRepositoryException {
		ISettingsService settingService = (ISettingsService) getService(ISettingsService.class);
		return settingService.isPLEEnabledInProject(projectAreaHandle);
	}

	/**
	 * Builds the max-order query once; it is shared through the static field, so it must not be
	 * changed after creation.
	 */
	private static IDataQuery createMaxChangeEventOrderQuery() {
		BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY
				.newInstance(queryModel);
		query.select(query.max(queryModel.order()));
		return query;
	}

	private static IItemQuery createLastChangelogEntryQuery() {
		BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY
				.newInstance(queryModel);
		// Leaves out change type 8 events, which createProjectModifiedEvents saves with no
		// configuration and no state id.
		IPredicate predicate = queryModel.changeType()._notEq(8);
		query.filter(predicate);
		query.orderByDsc(queryModel.order());
		// Together with the descending sort, the single result is the newest event whose type is
		// not 8.
		query.setResultLimit(1);
		return query;
	}

	/**
	 * Creates or joins the distributed counter and map under names built from the runtime class
	 * name; the checked exception is wrapped because activate cannot throw it.
	 */
	@Override
	protected void activate() {
		super.activate();
		try {
			IDistributedOperationService distributedService = (IDistributedOperationService) getService(IDistributedOperationService.class);
			distributedOrder = distributedService.getValueHolder(getClass()
					.getName() + ".distributedOrder", new LongValueSerializer()); //$NON-NLS-1$

			eTagByConfiguration = distributedService.getMap(getClass()
					.getName() + ".eTagByConfiguration", //$NON-NLS-1$
					new UUIDKeySerializer(), new LimitedTypeSerializer());
		} catch (TeamRepositoryException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Destroys both distributed objects and nulls the fields even when destroy fails, so no event
	 * may be created after deactivation.
	 */
	@Override
	protected void deactivate() {
		try {
			if (distributedOrder != null) {
				distributedOrder.destroy();
			}
			if (eTagByConfiguration != null) {
				eTagByConfiguration.destroy();
			}
		} catch (Throwable e) {
			throw new RuntimeException(e);
		} finally {
			distributedOrder = null;
			eTagByConfiguration = null;
		}
		super.deactivate();
	}

	/**
	 * Optimistic compare-and-set loop. If the counter holds 41, this node proposes 42 and returns
	 * it when the CAS succeeds. If another node moved the counter first, the CAS fails and the
	 * loop rereads, for example 42, and tries 43. A null counter is seeded from the database, and
	 * only one seeding node can win the CAS from null.
	 */
	private long computeOrder() throws TeamRepositoryException {
		while (true) {
			// Checks for interruption before each round so that a caller stuck in contention can
			// leave; the interrupt is reported as a TeamRepositoryException.
			if (Thread.currentThread().isInterrupted()) {
				throw new TeamRepositoryException(new InterruptedException());
			}
			Long oldValue = distributedOrder.get();
			Long newValue;
			if (oldValue == null) {
				newValue = computeNextOrder();
			} else {
				newValue = oldValue + 1L;
			}
			boolean updated = distributedOrder.compareAndSet(oldValue, newValue);
			if (updated) {
				return newValue;
			}
		}
	}

	/**
	 * If the query returns no row, the first order is 1; if the stored maximum is 41, the next
	 * order is 42.
	 */
	private long computeNextOrder() throws TeamRepositoryException {
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IDataQueryPage page = querySvc.queryData(MAX_CHANGE_EVENT_ORDER_QUERY,
				IQueryService.EMPTY_PARAMETERS, 1);
		return (page.getResultSize() == 0) ? 1 : page.getRow(0).getLong(
				0) + 1;
	}

	/**
	 * Saves at once when runOutsideTransaction is false or the current transaction type is 1.
	 * Otherwise it defers the save to a task that runs after the outermost transaction, so the
	 * event is not written inside the caller's transaction.
	 */
	@Override
	public void createEvent(IItemHandle itemHandle, int changeType,
			IProcessAreaHandle processArea, IConfigurationHandle config,
			UUID stateId, boolean runOutsideTransaction)
			throws TeamRepositoryException {
		if (runOutsideTransaction) {
			ITransactionService txnSvc = (ITransactionService) getService(ITransactionService.class);
			if (txnSvc.currentTransactionType() == 1) {
				doCreateEvent(itemHandle, changeType, processArea, config,
						stateId);
			} else {
				createEventPostOutermostTransaction(itemHandle, changeType,
						processArea, config, stateId);
			}
		} else {
			doCreateEvent(itemHandle, changeType, processArea, config, stateId);
		}
	}

	/**
	 * Without PLE, configuration items get no event, and other items get only a type 4 event on
	 * their predecessor state. With PLE, a type 6 event is made on the current state, plus a type
	 * 4 event on the predecessor when no other configuration holds that predecessor state.
	 */
	@Override
	public void createItemArchivedEvent(IItemHandle itemHandle,
			IProcessAreaHandle processArea) throws TeamRepositoryException {
		if (isDisabled)
			return;
		// The configuration comes from the current service context, not from the process area.
		IConfigurationHandle configuration = getCurrentConfiguration();
		UUID stateId = getStateId(itemHandle);

		if (!isPLEEnabled(getProjectArea(processArea))) {
			if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE) {
				UUID previousStateId = getPreviousStateId(itemHandle, stateId,
						configuration);
				if (previousStateId != null) {
					createEvent(itemHandle, 4,
							processArea, configuration, previousStateId, true);
				}
			}

		} else {
			createEvent(itemHandle, 6, processArea, configuration, stateId, true);
			UUID previousStateId = getPreviousStateId(itemHandle, stateId,
					configuration);
			if (previousStateId != null
					&& isOrphanVersion(itemHandle, previousStateId,
							configuration)) {
				createEvent(itemHandle, 4, processArea,
						configuration, previousStateId, true);
			}
		}
	}

	@Override
	public void createItemCreatedEvent(IItemHandle itemHandle,
			IProcessAreaHandle processArea) throws TeamRepositoryException {
		if (isDisabled)
			return;

		IConfigurationHandle configuration = getCurrentConfiguration();
		UUID stateId = getStateId(itemHandle);

		if (!isPLEEnabled(getProjectArea(processArea))) {
			if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE) {
				createEvent(itemHandle, 1, processArea,
						configuration, stateId, true);
			}
		} else {
			createEvent(itemHandle, 1, processArea,
					configuration, stateId, true);
			createEvent(itemHandle, 5,
					processArea, configuration, stateId, true);
		}
	}

	/**
	 * A deletion is recorded exactly like an archive, including the isDisabled check made there.
	 */
	@Override
	public void createItemDeletedEvent(IItemHandle itemHandle,
			IProcessAreaHandle processArea) throws TeamRepositoryException {
		createItemArchivedEvent(itemHandle, processArea);
	}

	/**
	 * Without PLE, non-configuration items get type 10 on the current state and type 9 on the
	 * predecessor. With PLE, configuration items get only type 2; other items get types 1 and 7,
	 * plus type 4 for an orphaned predecessor.
	 */
	@Override
	public void createItemModifiedEvent(IItemHandle itemHandle,
			IProcessAreaHandle processArea) throws TeamRepositoryException {
		if (isDisabled)
			return;
		IConfigurationHandle configuration = getCurrentConfiguration();
		UUID stateId = getStateId(itemHandle);
		if (!isPLEEnabled(getProjectArea(processArea))) {
			if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE) {
				createEvent(itemHandle, 10,
						processArea, configuration, stateId, true);
				UUID previousStateId = getPreviousStateId(itemHandle, stateId,
						configuration);

				if (previousStateId != null) {
					createEvent(itemHandle, 9, processArea,
							configuration, previousStateId, true);
				}
			}
		} else {
			
			if (itemHandle.getItemType() == IConfiguration.ITEM_TYPE) {
				createEvent(itemHandle, 2,
						processArea, configuration, stateId, true);
			} else {
				createEvent(itemHandle, 1, processArea,
						configuration, stateId, true);
				createEvent(itemHandle, 7,
						processArea, configuration, stateId, true);
				UUID previousStateId = getPreviousStateId(itemHandle, stateId,
						configuration);
				if (previousStateId != null
						&& isOrphanVersion(itemHandle, previousStateId,
								configuration)) {
					createEvent(itemHandle, 4,
							processArea, configuration, previousStateId, true);
				}
			}
		}
	}

	/**
	 * Emits nothing when PLE is off. Otherwise events go to the target stream rather than the
	 * current configuration; a new item gets types 1 and 5, while an existing item gets types 1
	 * and 7 and possibly type 4.
	 */
	@Override
	public void createItemMergedEvent(boolean isNewItemInTargetStream,
			IItemHandle itemHandle, IProcessAreaHandle processArea,
			IConfigurationHandle targetStream) throws TeamRepositoryException {
		if (isDisabled)
			return;
		
		if (!isPLEEnabled(getProjectArea(processArea))) {
			return;
		}

		UUID stateId = getStateId(itemHandle);
		if (isNewItemInTargetStream) {
			createEvent(itemHandle, 1, processArea,
					targetStream, stateId, true);
			createEvent(itemHandle, 5,
					processArea, targetStream, stateId, true);
		} else {
			createEvent(itemHandle, 1, processArea,
					targetStream, stateId, true);
			createEvent(itemHandle, 7,
					processArea, targetStream, stateId, true);
			UUID previousStateId = getPreviousStateId(itemHandle, stateId,
					targetStream);
			if (previousStateId != null
					&& isOrphanVersion(itemHandle, previousStateId,
							targetStream)) {
				createEvent(itemHandle, 4, processArea,
						targetStream, previousStateId, true);
			}
		}

	}

	/**
	 * For a project area, one type 8 event is saved for each item type in the base contributor
	 * registry. Each event is tied to a freshly generated handle of that type, so the event
	 * identifies only the type. Both branches save inside the current transaction with no
	 * configuration and no state id.
	 */
	@Override
	public void createProjectModifiedEvents(IItemHandle itemHandle,
			IProcessAreaHandle processArea) throws TeamRepositoryException {
		if (isDisabled)
			return;

		if (itemHandle.getItemType() == IProjectArea.ITEM_TYPE) {
			Map<IItemType, ITrsBaseContributor> baseContributorTypeMap = TrsBaseContributorRegistry
					.getInstance().getBaseContributorTypeMap();
			for (Iterator<IItemType> typeIterator = baseContributorTypeMap
					.keySet().iterator(); typeIterator.hasNext();) {
				IItemType itemType = (IItemType) typeIterator.next();
				createEvent(
						itemType.createItemHandle(UUID.generate(), null),
						8,
						processArea, null, null, false);
			}
		} else {
			createEvent(itemHandle,
					8, processArea,
					null, null, false);
		}
	}

	/**
	 * Records types 1 and 5 on the configuration itself, deferred like the other PLE events, with
	 * no state id; the isDisabled flag is not checked here.
	 */
	@Override
	public void createProjectOptInEvents(IConfiguration configuration,
			IProcessAreaHandle processArea) throws TeamRepositoryException {
		createEvent(configuration, 1, processArea,
				configuration, null, true);
		createEvent(configuration, 5,
				processArea, configuration, null, true);
	}

	/**
	 * Uses the state id carried by the handle when it has one; only otherwise does it fetch the
	 * complete item to read its current state.
	 */
	private UUID getStateId(IItemHandle itemHandle)
			throws TeamRepositoryException {
		UUID stateId = itemHandle.getStateId();
		if (stateId == null) {
			IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IItem item = itemService.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			stateId = item.getStateId();
		}
		return stateId;
	}


	/**
	 * Returns null when no event of a type other than 8 exists. The query's result limit of 1
	 * bounds the page more tightly than the 512 page size does.
	 */
	@Override
	public ITrsChangeEventHandle findLastChangeEvent()
			throws TeamRepositoryException {
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);

		IItemQueryPage page = querySvc.queryItems(LAST_CHANGE_EVENT_QUERY,
				IQueryService.EMPTY_PARAMETERS,
				512);
		List<IItemHandle> items = page.getItemHandles();
		ITrsChangeEventHandle lastChangeEvent = null;
		if (items.size() > 0) {
			lastChangeEvent = (ITrsChangeEventHandle) items.get(0);
		}
		return lastChangeEvent;
	}

	private void createEventPostOutermostTransaction(IItemHandle itemHandle,
			int changeType, IProcessAreaHandle processArea,
			IConfigurationHandle config, UUID stateId)
			throws TeamRepositoryException {
		// create async param
		AsyncParam asyncParam = InternalFactory.eINSTANCE.createAsyncParam();
		// TrsEventData carries all five arguments that doCreateEvent needs once the deferred task
		// runs.
		TrsEventData eventData = new TrsEventData(itemHandle, changeType,
				processArea, config, stateId);
		asyncParam.setParameter(eventData);

		ITransactionService txService = (ITransactionService) getService(ITransactionService.class);
		txService.executeTaskAfterCurrentOutermostTransaction(
				"com.ibm.rqm.history", //$NON-NLS-1$
				TRS_EVENT_TASK, new EObject[] { asyncParam });
	}

	private void doCreateEvent(IItemHandle itemHandle, int changeType,
			IProcessAreaHandle processAreaHandle, IConfigurationHandle config,
			UUID stateId) throws TeamRepositoryException {
		long start = System.currentTimeMillis();
		// These asserts run only with assertions enabled; otherwise change type, handles and state
		// id reach the save unchecked.
		assert (changeType == 3
				|| changeType == 1
				|| changeType == 4
				|| changeType == 2
				|| changeType == 5
				|| changeType == 6
				|| changeType == 7
				|| changeType == 8
				|| changeType == 10 || changeType == 9);
		assert (itemHandle != null);
		assert (processAreaHandle != null);
		assert stateId != null;

		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessArea processArea = null;
		// A handle without full state is fetched with only the projectArea property, which is the
		// only property read below.
		if(processAreaHandle.hasFullState()){
		    processArea = (IProcessArea) processAreaHandle.getFullState();
		}else{
		    processArea = (IProcessArea) itemSvc.fetchItem(processAreaHandle, new String[] {"projectArea"});
		}
		// The order is taken before the save, so it is claimed even if the save later fails.
		long order = computeOrder();
		IItemType itemType= itemHandle.getItemType();

		// The order is put in the configuration's set before the save so that concurrent events
		// for the same key can see it as pending. A configuration item is keyed by its own id; any
		// other item is keyed by the configuration it was changed in.
		if (config != null && (changeType == 5
				|| changeType == 6 || 
				changeType == 7)) {
			if(itemType == IConfiguration.ITEM_TYPE){
				putOrderToEtagCache(itemHandle.getItemId(), order);
			}else{
				putOrderToEtagCache(config.getItemId(), order);
			}
		}

		ITrsChangeEvent event = (ITrsChangeEvent) ITrsChangeEvent.ITEM_TYPE
				.createItem();
		event.setEventItem(itemHandle);
		event.setChangeType(changeType);
		event.setProjectArea(processArea.getProjectArea());
		event.setOrder(order);
		event.setConfiguration(config);
		event.setEventStateId(stateId);
		// -1 is a placeholder; it stays -1 for other change types, and also when updateBeforeEtag
		// fails.
		event.setBeforeEtag(-1L);
		itemSvc.saveItemInTxn(event);

		if (logger.isTraceEnabled()) {
			logger.trace(
					CLAZZ,
					"doCreateEvent", "created a trs change event: event item is:" + itemHandle.getItemId() //$NON-NLS-1$ //$NON-NLS-2$
							+ ",change type is:" + changeType + ",order is:" + order //$NON-NLS-1$ //$NON-NLS-2$
							+ ",configuration is:" + (config != null ? config.getItemId().getUuidValue():null) //$NON-NLS-1$ 
							+ ",stateId is:" + stateId + ", time spent is:" + (System.currentTimeMillis() - start) + " milli seconds."); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The before etag is written in a second save because it depends on which lower orders
		// other events for the same key have already claimed.
		if (config != null && (changeType == 5
				|| changeType == 6 || 
				changeType == 7)) {
			try {
				updateBeforeEtag(itemSvc, event);
			} catch (Exception e) {
				if(itemType == IConfiguration.ITEM_TYPE){
					eTagByConfiguration.remove(itemHandle.getItemId());
				}else{
					eTagByConfiguration.remove(config.getItemId());
				}
				logger.trace(
						CLAZZ,
						"doCreateEvent",
						"failed to update beforeEtag for event order=" + order);//$NON-NLS-1$ //$NON-NLS-2$
			}
		}

	}

	/**
	 * A new set is only put if absent. When two callers both see null, the one that puts second
	 * adds its order to the set the other one put, so neither order is lost.
	 */
	private void putOrderToEtagCache(UUID configId, long order) throws TeamRepositoryException{
		ConcurrentSkipListSet<Long> eTagSet = eTagByConfiguration
				.get(configId);
		if (eTagSet == null) {
			eTagSet = new ConcurrentSkipListSet<Long>();
			eTagSet.add(order);
			// putIfAbsent returns null when this set was stored, or else the set another caller
			// stored first.
			eTagSet = eTagByConfiguration.putIfAbsent(configId, eTagSet);
			if (eTagSet != null) {
				eTagSet.add(order);
			}
		} else {
			eTagSet.add(order);
		}
	}


	/**
	 * Reloads the saved event and writes the before etag on a working copy, choosing the map key
	 * by the same rule as doCreateEvent.
	 */
	private void updateBeforeEtag(IRepositoryItemService itemSvc,
			ITrsChangeEvent event) throws TeamRepositoryException {
		long start = System.currentTimeMillis();
		TrsChangeEvent item = (TrsChangeEvent) itemSvc.fetchItem(event,
				IRepositoryItemService.COMPLETE);
		TrsChangeEvent workingCopy = (TrsChangeEvent) item.getWorkingCopy();
		long beforeEtag;
		IItemHandle itemHandle = event.getEventItem();
		long order = event.getOrder();
		IConfigurationHandle config = event
				.getConfiguration();
		if(itemHandle.getItemType()==IConfiguration.ITEM_TYPE){
			beforeEtag = getBeforeETagFromCache(itemHandle.getItemId(),
					order);
		}else{
			beforeEtag = getBeforeETagFromCache(config.getItemId(),
					order);
		}
		workingCopy.setBeforeEtag(beforeEtag);
		itemSvc.saveItem(workingCopy);
		if (logger.isTraceEnabled()) {
			logger.trace(
					CLAZZ,
					"updateBeforeEtag", "event order is:" + order + ",beforeEtag is:" + beforeEtag + "," + //$NON-NLS-1$ //$NON-NLS-2$
							"time spent is:" + (System.currentTimeMillis() - start ) + " milli seconds."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/*
	 * Spins until at most one lower order is left in the configuration's set,
	 * then takes it as the before etag.
	 */
	private Long getBeforeETagFromCache(UUID configId, Long order)
			throws TeamRepositoryException {
		while (!Thread.currentThread().isInterrupted()) {
			ConcurrentSkipListSet<Long> eTagSet = eTagByConfiguration
					.get(configId);
			// The set can vanish when a failing caller drops it; the order is registered again and
			// the loop retries.
			if (eTagSet == null) {
				putOrderToEtagCache(configId, order);
			} else {
				// headSet is strictly lower than this order. With the set {40, 42, 45}, event 45
				// sees {40, 42} and waits. Event 42 sees {40}, takes 40 and removes it. Event 45
				// then sees {42} and takes 42, while 45 stays in the set for the next event.
				NavigableSet<Long> lowerThanOrder = eTagSet.headSet(order);
				int size = lowerThanOrder.size();

				// With no lower order, this is the first pending event for the key; -1 is returned
				// and nothing is removed.
				if (size == 0) {
					return -1L;
				} else if (size == 1) {
					Long beforeEtag = lowerThanOrder.first();
					eTagSet.remove(beforeEtag);
					if (logger.isTraceEnabled()) {
						logger.trace(
								CLAZZ,
								"getBeforeETagFromCache",//$NON-NLS-1$
								"event with order=" + order + " is getting beforeEtag=" + beforeEtag); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return beforeEtag;
				}
			}
		}
		// The loop busy-waits without sleeping, so interruption is the only exit other than a
		// result.
		throw new TeamRepositoryException(new InterruptedException());
	}

	/**
	 * Reads the configuration of the service context bound to the current thread.
	 */
	private IConfigurationHandle getCurrentConfiguration() {
		return TeamServiceContext.getCurrent().getConfiguration();
	}

	/**
	 * A project area handle is returned as it is; any other process area is fetched complete to
	 * read its project area.
	 */
	private IProjectAreaHandle getProjectArea(IProcessAreaHandle processArea)
			throws TeamRepositoryException {
		IProjectAreaHandle projectAreaHandle = null;
		if (processArea instanceof IProjectAreaHandle) {
			return (IProjectAreaHandle) processArea;
		}
		projectAreaHandle = ((IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class))
				.fetchItem(processArea, IRepositoryItemService.COMPLETE))
				.getProjectArea();
		return projectAreaHandle;
	}

	/**
	 * Fetches the configuration, then reads the item's given state with that configuration active.
	 * It returns null when the item type is not auditable, when the state cannot be found (logged
	 * as a warning), or when the state has no predecessor.
	 */
	private UUID getPreviousStateId(final IItemHandle eventItem,
			final UUID stateId,
			final IConfigurationHandle configurationHandle)
			throws TeamRepositoryException {
		final IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		final IConfiguration configuration = (IConfiguration) repositoryItemService
				.fetchItem(configurationHandle,
						IRepositoryItemService.COMPLETE);
		IAuditable auditable = (IAuditable) runWithActiveConfiguration(
				new Callable<IAuditable>() {
					@Override
					public IAuditable call() throws Exception {
						IItemHandle itemHandle = eventItem.getItemType()
								.createItemHandle(eventItem.getItemId(),
										stateId);
						if (itemHandle.isAuditable()) {
							IAuditableHandle auditableH = (IAuditableHandle) eventItem
									.getItemType().createItemHandle(
											eventItem.getItemId(), stateId);
							try {
								return (IAuditable) repositoryItemService
										.fetchState(
												auditableH,
												IRepositoryItemService.COMPLETE);
							} catch (ItemNotFoundException e) {
								logger.warning(
								        CLAZZ,
								        "getPreviousStateId", e, //$NON-NLS-1$
										"CALM_OSLC_ITEM_NOT_FOUND_ERROR", new Object[] { "itemType=" + auditableH.getItemType().getName() + ", itemId=" + auditableH.getItemId() + ", stateId=" + auditableH.getStateId() }); //$NON-NLS-1$ //$NON-NLS-2$
								return null;
							}
						}
						return null;
					}
				}, configuration);
		if (auditable != null) {
			IAuditableHandle previousState = auditable
					.getPredecessorState();
			if (previousState != null) {
				return previousState.getStateId();
			}
		}
		return null;
	}

	/**
	 * Items that are not configuration-aware always count as orphans. For other items, with the
	 * given configuration A: a predecessor held in [A] or in no configuration is an orphan, while
	 * one held in [B] or in [A, B] is not.
	 */
	private boolean isOrphanVersion(final IItemHandle eventItem,
			final UUID previousStateId,
			IConfigurationHandle configuration)
			throws TeamRepositoryException {
		if (eventItem.isConfigurationAware()) {
			IConfigurationAwareItemHandle configItemHandle = (IConfigurationAwareItemHandle) eventItem
					.getItemType().createItemHandle(eventItem.getItemId(),
							previousStateId);
			IConfigurationAwareRepositoryItemService configItemService = (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class);
			List<IConfigurationHandle> configurations = configItemService
					.getConfigurationsContainingState(configItemHandle, true);
			if (configurations.size() > 1
					|| (configurations.size() == 1 && !configurations.get(0)
							.getItemId().equals(configuration.getItemId()))) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unused")
	private long computeBeforeETag(IConfigurationHandle configuration,
			long order) throws TeamRepositoryException {
		long start = System.currentTimeMillis();
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		IDataQueryPage page = querySvc.queryData(
				getBeforeETagQueryForConfiguration(),
				new Object[] { configuration, order }, 1);
		long previousOrder = (page.getResultSize() == 0) ? -1 : page.getRow(0)
				.getLong(0);
		IDataQueryPage page2 = querySvc.queryData(
				getBeforeETagQueryForNonConfiguration(), new Object[] {
						configuration, order }, 1);
		long previousOrder2 = (page2.getResultSize() == 0) ? -1 : page2
				.getRow(0).getLong(0);
		logger.trace(
				CLAZZ,
				"computeBeforeETag", "time spent:" + String.valueOf(System.currentTimeMillis() - start) + " milli secnds");//$NON-NLS-1$ //$NON-NLS-2$
		if (previousOrder2 >= previousOrder) {
			return previousOrder2;
		}
		return previousOrder;
	}

	private static IDataQuery getBeforeETagQueryForConfiguration() {
		BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY
				.newInstance(queryModel);
		IPredicate predicate = queryModel.eventItem()._isTypeOf(
				IConfiguration.ITEM_TYPE);
		predicate = predicate._and(queryModel.eventItem()._eq(
				query.newItemHandleArg()));
		predicate = predicate._and(queryModel.order()._lt(query.newLongArg()));
		predicate = predicate._and(queryModel.changeType()._in(new Number[] {
				5, 6, 7}));
		query.filter(predicate);
		query.select(query.max(queryModel.order()));
		return query;
	}

	private static IDataQuery getBeforeETagQueryForNonConfiguration() {
		BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY
				.newInstance(queryModel);
		IPredicate predicate = queryModel.eventItem()._isTypeOf(
				IConfiguration.ITEM_TYPE)._not();
		predicate = predicate._and(queryModel.configuration()._eq(
				query.newItemHandleArg()));
		predicate = predicate._and(queryModel.order()._lt(query.newLongArg()));
		predicate = predicate._and(queryModel.changeType()._in(new Number[] {
				5, 6, 7}));
		query.filter(predicate);
		query.select(query.max(queryModel.order()));
		return query;
	}

}
