/*
 * Records TRS change events for repository items and hands each event a unique, increasing order
 * number held in a distributed counter. The public create methods pick change types and state ids
 * based on item type and on whether the project area has PLE multi-stream enabled, and they all
 * funnel into createEvent. createEvent takes an order from computeOrder, saves the event, and for
 * change types 5, 6 and 7 with a configuration it sets a before-etag taken from a distributed
 * per-configuration set of orders. Orders handed out but not yet confirmed saved are tracked in a
 * distributed map; resolveQueryableOrderLimit reads that map to find the lowest such order.
 * activate must run before any event is created, because it builds the distributed structures that
 * computeOrder, the etag cache and notifyEventSaved use.
 */
package com.ibm.rqm.integration.service.history;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.trs.ITrsBaseContributor;
import com.ibm.rqm.common.trs.TrsBaseContributorRegistry;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.ITrsChangeEvent;
import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.rqm.history.common.model.TrsChangeEvent;
import com.ibm.rqm.history.common.model.query.BaseTrsChangeEventQueryModel;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.foundation.common.internal.model.AsyncParam;
import com.ibm.team.foundation.common.internal.model.InternalFactory;
import com.ibm.team.jfs.app.distributed.BooleanValueSerializer;
import com.ibm.team.jfs.app.distributed.LimitedTypeSerializer;
import com.ibm.team.jfs.app.distributed.LongKeySerializer;
import com.ibm.team.jfs.app.distributed.LongValueSerializer;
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
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentSkipListSet;

import org.eclipse.emf.ecore.EObject;

/**
 * This implementation of <code>{@link ITrsEventService}</code> creates TRS change event records as
 * part of transactions.
 *
 */
public class TrsEventService extends AbstractService implements ITrsEventService
{
	/**
	 * Selects only the largest order of any stored change event; computeNextOrder uses it to seed
	 * the counter when the distributed value is empty.
	 */
	private static final IDataQuery MAX_CHANGE_EVENT_ORDER_QUERY = createMaxChangeEventOrderQuery();
	/**
	 * Newest event by order, skipping change type 8, which is the type createProjectModifiedEvents
	 * records; findLastChangeEvent runs it.
	 */
	private static final IItemQuery LAST_CHANGE_EVENT_QUERY = createLastChangelogEntryQuery();
	/**
	 * Looks up at most one event whose order equals the single long argument; findChangeEvent
	 * binds that argument.
	 */
	private static final IItemQuery CHANGE_EVENT_ORDER_QUERY = createChangeEventOrderQuery();

	static final String SYSTEM_PROPERTY_DISABLED = "trs.changelog.disabled";
	/**
	 * Read once when the class loads; Boolean.getBoolean is true only if the system property is
	 * set to "true", ignoring case. When true, the item and project create methods return without
	 * recording anything.
	 */
	private static boolean isDisabled = Boolean.getBoolean(SYSTEM_PROPERTY_DISABLED);

	private static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.history");
	private static final ITracer eTagLogger = RlmTracer.getTracer("com.ibm.rqm.history.etag");
	private static final Class<TrsEventService> CLAZZ = TrsEventService.class;

	/**
	 * Last order handed out, shared through the distributed operation service; null until seeded
	 * from the database by computeOrder.
	 */
	private IDistributedOperationService.IDistributedValue<Long> distributedOrder;
	/**
	 * Per-configuration sorted set of orders from version-change events (types 5, 6, 7), keyed by
	 * the configuration id, or by the item id when the event item is itself a configuration.
	 * Entries are added before an event's before-etag is resolved and removed as they become some
	 * later event's before-etag.
	 */
	private IDistributedOperationService.IDistributedMap<UUID, ConcurrentSkipListSet<Long>> eTagByConfiguration;
	/**
	 * Orders that computeOrder has handed out and whose events have not yet been reported saved;
	 * only the keys matter.
	 */
	private IDistributedOperationService.IDistributedMap<Long, Boolean> unsavedOrders; // don't care about the value, just the key

	private static final String ENABLE_QUERYABLE_ORDER_LIMIT_CONFIGURATION_PROPERTY = "TrsEventService.enableQueryableOrderLimit";
	/**
	 * Static and true by default; activate and configurationChanged overwrite it from the service
	 * configuration. When false, unsaved orders are not tracked and the queryable limit is
	 * Long.MAX_VALUE.
	 */
	private static boolean enableQueryableOrderLimit = true;

	// returns true if PLE is enabled, false otherwise.
	private boolean isPLEMultiStreamEnabled(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException
	{
		ISettingsService settingService = (ISettingsService) getService(ISettingsService.class);
		return settingService.isPLEMultiStreamEnabled(projectAreaHandle);
	}

	/**
	 * Built once into a static query; the long argument is the order to match and the limit of 1
	 * keeps the lookup to a single row.
	 */
	@SuppressWarnings("unchecked")
	private static IItemQuery createChangeEventOrderQuery() {
		final BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel trsChangeEventQueryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
		final IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(trsChangeEventQueryModel);

		itemQuery.filter(trsChangeEventQueryModel.order()._eq(itemQuery.newLongArg()));
		itemQuery.setResultLimit(1);

		return itemQuery;
	}

	/**
	 * Aggregate query returning one column, the maximum order; it takes no parameters.
	 */
	private static IDataQuery createMaxChangeEventOrderQuery() {
		final BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;

		final IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);
		query.select(query.max(queryModel.order()));

		return query;
	}

	/**
	 * Filters out type 8 and sorts by order descending with a limit of 1, so the first result is
	 * the highest-ordered event of any other type.
	 */
	@SuppressWarnings("unchecked")
	private static IItemQuery createLastChangelogEntryQuery()
	{
		final BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
		final IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		final IPredicate predicate = queryModel.changeType()._notEq(8);
		query.filter(predicate);
		query.orderByDsc(queryModel.order());
		query.setResultLimit(1);

		return query;
	}


    /**
     * Builds the three distributed structures under names derived from the runtime class name, so
     * repeated activations ask for the same names. A failure to obtain them stops activation with
     * a RuntimeException, since every create path depends on them.
     */
    protected void activate() {
        super.activate();

        try {
            final IDistributedOperationService ds = (IDistributedOperationService) getService(IDistributedOperationService.class);
			distributedOrder = ds.getValueHolder(getClass().getName() + ".distributedOrder", new LongValueSerializer());
			eTagByConfiguration = ds.getMap(getClass().getName() + ".eTagByConfiguration", new UUIDKeySerializer(), new LimitedTypeSerializer());
			unsavedOrders = ds.getMap(getClass().getName() + ".unsavedOrders", new LongKeySerializer(), new BooleanValueSerializer());
        } catch (TeamRepositoryException e) {
            throw new RuntimeException(e);
        }

        enableQueryableOrderLimit = getBooleanConfigProperty(ENABLE_QUERYABLE_ORDER_LIMIT_CONFIGURATION_PROPERTY);
    }

    /**
     * Destroys each distributed structure that exists; the finally block clears the fields even
     * when destroy throws, and in that case the error is rethrown wrapped and super.deactivate is
     * not reached.
     */
    protected void deactivate() {
        try {
            if (distributedOrder != null)
            	distributedOrder.destroy();

        	if (eTagByConfiguration != null)
        		eTagByConfiguration.destroy();

        	if (unsavedOrders != null)
        		unsavedOrders.destroy();
        } catch (Throwable t) {
            throw new RuntimeException(t);
        } finally {
        	distributedOrder = null;
        	eTagByConfiguration = null;
        	unsavedOrders = null;
        }

        super.deactivate();
    }

	/**
	 * Rereads the flag so a configuration change takes effect for the next order computed, without
	 * reactivation.
	 */
	protected void configurationChanged() {
		super.configurationChanged();

		enableQueryableOrderLimit = getBooleanConfigProperty(ENABLE_QUERYABLE_ORDER_LIMIT_CONFIGURATION_PROPERTY);
	}

	/**
     * Get the repository service from the service context
     *
     * @return the repository item service
     */
    private IRepositoryItemService getRepositoryItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    /**
     * Hands out the next order with an optimistic compare-and-set loop. Example: stored value 42
     * gives a candidate of 43; if another caller moved the value to 43 first, the CAS fails and
     * the loop retries with 43 giving 44. If the value is null, the candidate comes from the
     * database maximum plus one. The loop ends only on success or on thread interruption.
     */
    private long computeOrder() throws TeamRepositoryException {
		while (!Thread.currentThread().isInterrupted()) {
			final Long oldValue = distributedOrder.get();

			final Long newValue;

			// A null value means nothing has seeded the counter yet, so the next order comes from
			// the stored events rather than from memory.
			if (oldValue == null) {
				if (logger.isTraceEnabled())
                	logger.trace(CLAZZ, "computeOrder", "Computing next order.  Old order: " + oldValue);

				newValue = computeNextOrder();

				if (logger.isTraceEnabled())
                	logger.trace(CLAZZ, "computeOrder", "Computed next order: " + newValue);
			} else {
				if (logger.isTraceEnabled())
                	logger.trace(CLAZZ, "computeOrder", "Incrementing next order.  Old order: " + oldValue);

				newValue = oldValue + 1;

				if (logger.isTraceEnabled())
                	logger.trace(CLAZZ, "computeOrder", "Incremented next order: " + newValue);
			}

			// Only the caller whose CAS wins keeps the candidate; losers reread and try again, so
			// no two callers get the same order.
			final boolean updated = distributedOrder.compareAndSet(oldValue, newValue);

			if (updated) {
				if (logger.isTraceEnabled())
                	logger.trace(CLAZZ, "computeOrder", "New order updated: " + newValue);

				final ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);

				final long order = newValue;

				// With tracking on, the order is recorded as unsaved before it is returned, so
				// resolveQueryableOrderLimit cannot report a limit above an order whose event is
				// still being written.
				if (enableQueryableOrderLimit) {
    				if (logger.isTraceEnabled()) {
    					logger.trace(CLAZZ, "computeOrder", "Saving new order: " + newValue);

    					logger.trace(CLAZZ, "computeOrder", "Existing orders: " + StringUtils.serialize(unsavedOrders.getKeys()));
    				}

    				unsavedOrders.put(order, true);

					// When currentTransactionType() is not 1, removal is deferred to a
					// TrsEventTask scheduled after the outermost transaction, carrying the order
					// in a TrsEventData. When it is 1, no task is scheduled and createEvent calls
					// notifyEventSaved itself once the event is saved.
					if (transactionService.currentTransactionType() != 1) {
	    				if (logger.isTraceEnabled())
	                    	logger.trace(CLAZZ, "computeOrder", "New order saved inside a transaction: " + newValue);

						final AsyncParam asyncParam = InternalFactory.eINSTANCE.createAsyncParam();
						asyncParam.setParameter(new TrsEventData(order));

					    transactionService.executeTaskAfterCurrentOutermostTransaction(
				    		"com.ibm.rqm.history",
				    		"TrsEventTask",
				    		new EObject[] { asyncParam }
					    );

	    				if (logger.isTraceEnabled())
	                    	logger.trace(CLAZZ, "computeOrder", "Transaction listener registered for new order saved inside a transaction: " + newValue);
	        		} else {
	    				if (logger.isTraceEnabled())
	                    	logger.trace(CLAZZ, "computeOrder", "New order saved outside a transaction: " + newValue);
	        		}
				}

        		return order;
			} else {
    			if (logger.isTraceEnabled())
                	logger.trace(CLAZZ, "computeOrder", "New order NOT updated: " + newValue);
        	}
		}

    	// Reached only when the thread is interrupted before any CAS succeeds; the interruption is
    	// reported as a repository exception.
    	throw new TeamRepositoryException(new InterruptedException());
	}

	/**
	 * Drops the order from the unsaved set; removing an order that is absent is harmless and only
	 * shows up in tracing.
	 */
	@Override
	public void notifyEventSaved(final long order) throws TeamRepositoryException {
    	if (logger.isTraceEnabled()) {
    		logger.trace(CLAZZ, "notifyEventSaved", "Removing order: " + order);

    		logger.trace(CLAZZ, "notifyEventSaved", "Existing orders: " + StringUtils.serialize(unsavedOrders.getKeys()));
    	}

		final Boolean removedValue = unsavedOrders.remove(order);

		if (logger.isTraceEnabled()) {
			if (removedValue != null) {
	            logger.trace(CLAZZ, "notifyEventSaved", "Order removed: " + order);
			} else {
	            logger.trace(CLAZZ, "notifyEventSaved", "Order does NOT exist: " + order);
        	}
        }
	}

	/**
	 * Returns the order below which events can be read as complete. Example: unsaved orders {43,
	 * 45} give 43. With none unsaved and the counter at 45, the result is 46. With no counter, the
	 * result is the database maximum plus one. When tracking is off, the result is Long.MAX_VALUE,
	 * so nothing is held back.
	 */
	@Override
	public long resolveQueryableOrderLimit() throws TeamRepositoryException {
		if (enableQueryableOrderLimit) {
			final Set<Long> orderKeys = unsavedOrders.getKeys();

        	if (logger.isTraceEnabled())
                logger.trace(CLAZZ, "resolveQueryableOrderLimit", "Existing orders: " + StringUtils.serialize(orderKeys));

			if (!orderKeys.isEmpty()) {
				final long minimumOrder = Collections.min(orderKeys);

	        	if (logger.isTraceEnabled())
	                logger.trace(CLAZZ, "resolveQueryableOrderLimit", "Minimum order: " + minimumOrder);

				return minimumOrder;
			} else {
				long nextOrder = -1;

				final Long currentOrder = distributedOrder.get();

				if (currentOrder != null) {
		        	if (logger.isTraceEnabled())
		                logger.trace(CLAZZ, "resolveQueryableOrderLimit", "Current order: " + currentOrder);

					nextOrder = currentOrder + 1;
				} else {
					nextOrder = computeNextOrder();
				}

	        	if (logger.isTraceEnabled())
	                logger.trace(CLAZZ, "resolveQueryableOrderLimit", "Next order: " + nextOrder);

				return nextOrder;
			}
		} else {
			if (logger.isTraceEnabled())
                logger.trace(CLAZZ, "resolveQueryableOrderLimit", "Resolving the maximum order.");

			return Long.MAX_VALUE;
		}
	}

	/**
	 * Seeds order numbering from stored events. Example: if the largest stored order is 41, the
	 * result is 42; an empty result gives 1.
	 */
	private long computeNextOrder() throws TeamRepositoryException {
		final IQueryService querySvc = (IQueryService)getService(IQueryService.class);
		final IDataQueryPage page = querySvc.queryData(MAX_CHANGE_EVENT_ORDER_QUERY, IQueryService.EMPTY_PARAMETERS, 1);

		final long order = page.getResultSize() == 0 ? 1 : page.getRow(0).getLong(0) + 1L;

		return order;
	}

    /**
     * Creates and saves one change event with a fresh order, then for version-change types sets
     * its before-etag in a second save. The asserts hold only with assertions enabled. Callers
     * must pass a non-null item and process area, and a state id for any item that is not a
     * configuration or component.
     */
    public void createEvent(IItemHandle itemHandle,
                            int changeType,
                            IProcessAreaHandle processAreaHandle,
                            IConfigurationHandle config,
                            UUID stateId)
    	throws TeamRepositoryException
	{
        final long start = System.currentTimeMillis();

        // Accepted change types are 1 to 10; this method does not check their meaning.
        assert changeType == 3 ||
        	   changeType == 1 ||
        	   changeType == 4 ||
        	   changeType == 2 ||
        	   changeType == 5 ||
        	   changeType == 6 ||
        	   changeType == 7 ||
        	   changeType == 8 ||
        	   changeType == 10 ||
        	   changeType == 9;

        assert itemHandle != null;
        assert processAreaHandle != null;

        // every item except configurations and components must have a state id
        if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE &&
            itemHandle.getItemType() != IComponent.ITEM_TYPE)
        {
            assert stateId != null;
        }

        // fetch repository item service
        final IRepositoryItemService itemSvc = getRepositoryItemService();

        // compute the change order
        final long order = computeOrder();

        // check configuration
        final IItemType itemType = itemHandle.getItemType();

        // update eTag to cache if applicable
        if (config != null &&
        	(changeType == 5 || 
        	 changeType == 6 || 
        	 changeType == 7)) {
        	// if item type is configuration, putting order to key "item id" in eTagByConfig. For non configuration, use config id and put order to Set<order>.
        	if (itemType == IConfiguration.ITEM_TYPE) {
        		putOrderToEtagCache(itemHandle.getItemId(), order);
        	} else {
        		putOrderToEtagCache(config.getItemId(), order);
        	}
        }
                        
        // The before-etag starts at -1 so the event is valid even if the later before-etag step
        // fails or does not apply.
        final ITrsChangeEvent event = (ITrsChangeEvent) ITrsChangeEvent.ITEM_TYPE.createItem();

        event.setEventItem(itemHandle);
        event.setChangeType(changeType);
        event.setProjectArea(makeProcessAreaRepository().readProjectAreaProperty(processAreaHandle));
        event.setOrder(order);
        event.setConfiguration(config);
        event.setEventStateId(stateId);
        event.setBeforeEtag(-1L);
        
        // The event must be saved before updateBeforeEtag, which fetches it back by handle and
        // saves a working copy.
        itemSvc.saveItemInTxn(event);

        if(logger.isTraceEnabled()) {
        	logger.trace(CLAZZ, "createEvent", new StringBuilder().
        			append("created TrsChangeEvent on ").append(itemHandle.getItemType().getName()).append(" ").append(itemHandle.getItemId()).
        			append(",change type is:").append(ITrsChangeEvent.CHANGE_TYPE_NAMES[changeType]).append(",order is:").append(order).
        			append(",configuration is:").append(config != null?config.getItemId().getUuidValue():null).append(",stateId is:").append(stateId).
        			append(", time spent is:").append(System.currentTimeMillis() - start).append(" milli seconds.").toString());
        }
        
        // update before eTag of the event if applicable.
        if (config != null &&
            	(changeType == 5 || 
            	 changeType == 6 || 
            	 changeType == 7)) {
        	// The event's own order was cached above under the same key, so the lookup compares it
        	// against the other orders cached for that configuration.
        	try {
        		// search for the before etag.
        		updateBeforeEtag(itemSvc, event);
        	} catch (Exception ex) {
        		UUID key = null;
        		if (itemType == IConfiguration.ITEM_TYPE) {
        			key = itemHandle.getItemId();
        		} else {
        			key = config.getItemId();
                }
    			// On any failure the whole cached set for that key is dropped, so later events
    			// start a fresh set instead of resolving against a set that may have been left
    			// half-updated; the saved event keeps a before-etag of -1.
    			final ConcurrentSkipListSet<Long> removed = eTagByConfiguration.remove(key);
        		// swallow the exception
        		// caught unexpected exception, clear cache and continue.
        		if (eTagLogger.isTraceEnabled()) {
        			eTagLogger.trace(CLAZZ, "createEvent", "Failed to update the before etag for change event " + event + ".", ex);
            		eTagLogger.trace(CLAZZ, "createEvent", "Cleared etag cache for configuration " + key.getUuidValue() + ": " + removed);
        		}
			}        	
        }

        if (enableQueryableOrderLimit) {
        	final ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);

        	// Matches the case in computeOrder where no after-transaction task was scheduled, so
        	// the order is marked saved here once the event is stored.
        	if (transactionService.currentTransactionType() == 1) {
        		notifyEventSaved(order);

				if (logger.isTraceEnabled())
                	logger.trace(CLAZZ, "createEvent", "Order removed outside a transaction: " + order);
			}
        }
	}

    /**
     * Records removal of an item version. Without PLE multi-stream, only ordinary items get an
     * event: type 4 for the predecessor state, skipped when there is none. With PLE, a type 6
     * event is always written for the current state, followed by type 4 either for the predecessor
     * (ordinary items, when it is orphaned) or for the configuration or component itself.
     */
    public void createItemArchivedEvent(IItemHandle itemHandle, IProcessAreaHandle processArea) throws TeamRepositoryException {
        if (isDisabled)
            return;

        IConfigurationHandle configuration = getConfigurationForItem(itemHandle);
        UUID stateId = getStateId(itemHandle);

        IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(processArea);
        // The PLE setting is read from the project area that owns the process area, so the same
        // item type can follow either branch depending on its project.
        if (!isPLEMultiStreamEnabled(projectArea)) {
            // no events for configurations and components
            if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE && itemHandle.getItemType() != IComponent.ITEM_TYPE) {
                UUID previousStateId = getPreviousStateId(itemHandle, stateId, configuration);
                if (previousStateId != null) {
                    createEvent(itemHandle, 4, processArea, configuration, previousStateId);
                }
            }
        } else {
            createEvent(itemHandle, 6, processArea, configuration, stateId);

            if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE && itemHandle.getItemType() != IComponent.ITEM_TYPE) {
                // check if the version is orphaned. if all configurations containing this version are archived.

                UUID previousStateId = getPreviousStateId(itemHandle, stateId, configuration);
                if (previousStateId != null) {
                    // The type 4 event is written only when no other configuration still contains
                    // the predecessor state; see isOrphanVersion.
                    if (isOrphanVersion(itemHandle, previousStateId, configuration)) {
                        // add an event for the previous version when it is orphaned.
                        createEvent(itemHandle, 4, processArea, configuration, previousStateId);
                    }
                }

            } else {
                // create an event for the configuration or component
                createEvent(itemHandle, 4, processArea, configuration, stateId);
            }

        }
    }

    /**
     * Without PLE, configurations and components get no event and other items get one type 1
     * event. With PLE, every item gets type 1, and all but components also get a type 5 event,
     * which also puts its order in the etag cache when a configuration is present.
     */
    public void createItemCreatedEvent(IItemHandle itemHandle, IProcessAreaHandle processArea) throws TeamRepositoryException {
        if (isDisabled)
            return;
        IConfigurationHandle configuration = getConfigurationForItem(itemHandle);
        UUID stateId = getStateId(itemHandle);

        IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(processArea);
        if (!isPLEMultiStreamEnabled(projectArea)) {
            // create event for all items (include artifact) except Configuration and Component
            if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE && itemHandle.getItemType() != IComponent.ITEM_TYPE) {
                createEvent(itemHandle, 1, processArea, configuration, stateId);
            }
        } else {
            // create an event for all items (include items of Configuration and Component type).
            createEvent(itemHandle, 1, processArea, configuration, stateId);

            // create a version change for the new created version, except for components.
            if (itemHandle.getItemType() != IComponent.ITEM_TYPE) {
                createEvent(itemHandle, 5, processArea, configuration, stateId);
            }
        }
    }

    /**
     * Produces exactly the events of createItemArchivedEvent, including the isDisabled check made
     * there.
     */
    public void createItemDeletedEvent(IItemHandle itemHandle, IProcessAreaHandle processArea) throws TeamRepositoryException {
        // deletion is recorded the same way as archiving
        createItemArchivedEvent(itemHandle, processArea);
    }

    /**
     * Without PLE, an ordinary item gets type 10 for its new state and type 9 for its predecessor,
     * if any. With PLE, an ordinary item gets type 1 and type 7 for the new state, plus type 4 for
     * the predecessor only if it is orphaned; configurations and components get a single type 2
     * event.
     */
    public void createItemModifiedEvent(IItemHandle itemHandle, IProcessAreaHandle processArea) throws TeamRepositoryException {
        if (isDisabled)
            return;

        IConfigurationHandle configuration = getConfigurationForItem(itemHandle);
        UUID stateId = getStateId(itemHandle);

        IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(processArea);
        if (!isPLEMultiStreamEnabled(projectArea)) {
            // legacy - create events for everything except Configuration and Component
            if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE && itemHandle.getItemType() != IComponent.ITEM_TYPE) {
                // create an event for the current version
                createEvent(itemHandle, 10, processArea, configuration, stateId);

                // create an event for the previous version of the artifact
                UUID previousStateId = getPreviousStateId(itemHandle, stateId, configuration);
                if (previousStateId != null) {
                    createEvent(itemHandle, 9, processArea, configuration, previousStateId);
                }
            }
        } else {
            // The type 7 event feeds the etag cache, so its before-etag is the order of the
            // previous version-change event cached for this configuration.
            if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE && itemHandle.getItemType() != IComponent.ITEM_TYPE) {
                // create an event for the current version
                createEvent(itemHandle, 1, processArea, configuration, stateId);

                // create a version change event for the current configuration
                createEvent(itemHandle, 7, processArea, configuration, stateId);

                // create an event for the previous version when it is 
                // not referenced by any configurations except this one.
                UUID previousStateId = getPreviousStateId(itemHandle, stateId, configuration);
                if (previousStateId != null && isOrphanVersion(itemHandle, previousStateId, configuration)) {
                	createEvent(itemHandle, 4, processArea, configuration, previousStateId);
                }
            } else {
                // for configuration and component, only a single event is created
                createEvent(itemHandle, 2, processArea, configuration, stateId);
            }
        }
    }

    /**
     * Only records anything under PLE multi-stream. The merged state always gets type 1 in the
     * target stream. If the item was not in the stream before (null prior state), it gets type 5;
     * otherwise it gets type 7, plus type 4 for the prior state when no other configuration holds
     * it.
     */
    public void createItemMergedEvent(UUID priorStateIdInStream, IItemHandle itemHandle, IProcessAreaHandle processArea, IConfigurationHandle targetStream) throws TeamRepositoryException {
        if (isDisabled)
            return;

        IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(processArea);
        if (!isPLEMultiStreamEnabled(projectArea))
            return;

        UUID stateId = getStateId(itemHandle);
        // add an event for the merged version in the target stream
        createEvent(itemHandle, 1, processArea, targetStream, stateId);

        if (priorStateIdInStream == null) {
            // the item is new to the target stream
            createEvent(itemHandle, 5, processArea, targetStream, stateId);
        } else {
            createEvent(itemHandle, 7, processArea, targetStream, stateId);

            // check if the configuration has any other references to the orignal version.
            if (isOrphanVersion(itemHandle, priorStateIdInStream, targetStream)) {
                // add an event for the removed version.
                createEvent(itemHandle, 4, processArea, targetStream, priorStateIdInStream);
            }
        }
    }

    /**
     * For a project area handle, one type 8 event is written per registered base contributor item
     * type other than configurations and components. Each uses a freshly generated item id and no
     * state or configuration, so the event marks the type rather than a real item. Any other
     * handle gets a single type 8 event.
     */
    public void createProjectModifiedEvents(IItemHandle itemHandle, IProcessAreaHandle processArea) throws TeamRepositoryException {
        if (isDisabled)
            return;

        if (itemHandle.getItemType() == IProjectArea.ITEM_TYPE) {
            // create project modified event for every registered base contributor item type

            Map<IItemType, ITrsBaseContributor> baseContributorTypeMap = TrsBaseContributorRegistry.getInstance()
                    .getBaseContributorTypeMap();
            Iterator<IItemType> typeIterator = baseContributorTypeMap.keySet().iterator();
            while (typeIterator.hasNext()) {
                IItemType itemType = (IItemType) typeIterator.next();
                // Configuration and component types are skipped to match the create methods, which
                // do not report them as ordinary items.
                if (!itemType.equals(IConfiguration.ITEM_TYPE) && !itemType.equals(IComponent.ITEM_TYPE))
                    createEvent(itemType.createItemHandle(UUID.generate(), null), 8, processArea, null,
                                null);
            }

            return;
        }

        // create project modified event.
        createEvent(itemHandle, 8, processArea, null, null);
    }

    /**
     * Writes type 1 for the configuration's component, then type 1 and type 5 for the
     * configuration itself, all with no state id. The type 5 event caches its order under the
     * configuration id because the item is a configuration.
     */
    public void createProjectOptInEvents(IConfiguration configuration, IProcessAreaHandle processArea) throws TeamRepositoryException {
        IComponentHandle componentHandle = configuration.getComponent();
        createEvent(componentHandle, 1, processArea, configuration, null);
        createEvent(configuration, 1, processArea, configuration, null);
        createEvent(configuration, 5, processArea, configuration, null);
    }

    /**
     * Passes the configuration as both the item and the configuration, so the type 7 event caches
     * its order and looks up its before-etag under the configuration's own id.
     */
    public void createConfigurationModifiedEvent(IConfigurationHandle configurationHandle, IProjectAreaHandle projectAreaHandle)
            throws TeamRepositoryException {
		// create configuration modified event.
        createEvent(configurationHandle, 7, projectAreaHandle, configurationHandle, null);

    }

    /**
     * Purges change events modified before the expiration date but keeps, per stream, the newest
     * version-change event, so each stream's latest membership change survives. The stream pass
     * runs first because its ids become an exclusion filter on the delete query.
     */
    public void deleteExpiredEvents(final Timestamp expirationDate) throws TeamRepositoryException {
        if(logger.isTraceEnabled()) {
        	logger.traceEntry(CLAZZ, "deleteExpiredEvents");
        }

        final IQueryService querySvc = (IQueryService) getService(IQueryService.class);
        final IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IQualityManagerConfigurationExecutionService qualityManagerConfigurationExecutionService = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);

        if(logger.isTraceEnabled()) {
            logger.trace(CLAZZ, "deleteExpiredEvents", "start resolving the last TRS membership change event for each stream");
        }

        // resolve last TRS membership change event for each stream
        final Collection<UUID> lastMembershipChangeEventUuids =
        	qualityManagerConfigurationExecutionService.executeForAllStreams(new Callable<UUID>() {
	            // Runs once per stream with that stream as the context configuration, and returns
	            // the id of its newest type 5, 6 or 7 event, or null if it has none.
	            public UUID call() throws Exception {
	                final IConfigurationHandle configurationHandle = getTeamServiceContext().getConfiguration();

	                // build query
	                final BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel trsChangeEventQueryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
	                final IDataQuery dataQuery = (IDataQuery) IDataQuery.FACTORY.newInstance(trsChangeEventQueryModel);

	                // Matches events whose item is the stream configuration itself, the same
	                // keying the etag cache uses for configuration items.
	                final IPredicate configurationEventPredicate =
	                	trsChangeEventQueryModel.eventItem()._isTypeOf(IConfiguration.ITEM_TYPE)._and(
                			trsChangeEventQueryModel.eventItem()._eq(dataQuery.newItemHandleArg()));

	                // Matches events on ordinary items, not configurations or components, that
	                // were recorded in this stream; both handle arguments are bound to the same
	                // stream.
	                final IPredicate nonConfigurationEventPredicate =
	                	trsChangeEventQueryModel.eventItem()._isTypeOf(IConfiguration.ITEM_TYPE)._not()._and(
            				trsChangeEventQueryModel.eventItem()._isTypeOf(IComponent.ITEM_TYPE)._not()._and(
        					trsChangeEventQueryModel.configuration()._eq(dataQuery.newItemHandleArg())));

	                final IPredicate eventTypePredicate =
	                	trsChangeEventQueryModel.changeType()._in(new Number[] {
                			Integer.valueOf(5),
                			Integer.valueOf(6),
                			Integer.valueOf(7)
	                	});

	                dataQuery.filter(
                		configurationEventPredicate._or(nonConfigurationEventPredicate)._and(
                			eventTypePredicate
	                	)
	                );

	                dataQuery.select(trsChangeEventQueryModel.itemId());
	                dataQuery.setResultLimit(1);
	                // Descending order with a limit of 1 keeps only the highest-ordered matching
	                // event.
	                dataQuery.orderByDsc(trsChangeEventQueryModel.order());

	                // execute
	                final IDataQueryPage dataQueryPage = querySvc.queryData(dataQuery, new Object[] { configurationHandle, configurationHandle }, 1);

	                if (dataQueryPage.getSize() > 0) {
                		return dataQueryPage.getRow(0).getUUID(0);
	                } else {
	                    return null;
	                }
	            }
        	}).values();

        // remove null values
        while (lastMembershipChangeEventUuids.remove(null)) {}

        // Nulls come from streams with no version-change events; they are removed so the id list
        // used in the exclusion filter holds only real ids.
        if(logger.isTraceEnabled()) {
            logger.trace(CLAZZ, "deleteExpiredEvents", "stop resolving the last TRS membership change event for each stream");
            logger.trace(CLAZZ, "deleteExpiredEvents", "start setup to delete TRS change events before " + expirationDate.toString());
        }

        // the query is used to get the expired events (except the last membership event for each stream)
        final BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel queryModel = BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel.ROOT;
        final IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
        // The first parameter is the expiration timestamp; the id helper appends its own
        // parameters to the same list in bind order.
        IPredicate predicate = queryModel.modified()._lt(itemQuery.newDateTimeArg());

        final List<Object> parameters = new ArrayList<Object>();
        parameters.add(expirationDate);
        // With no streams to protect, the filter is by date alone.
        if (lastMembershipChangeEventUuids.size() > 0) {
            IPredicate uuidPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), lastMembershipChangeEventUuids.toArray(new UUID[lastMembershipChangeEventUuids.size()]), parameters, itemQuery);
            predicate = predicate._and(uuidPredicate._not());
        }

        itemQuery.filter(predicate);

        // limit the number of result items for each query, so that the memory is under control.
        itemQuery.setResultLimit(5120);
        // Ascending by modified date, so each batch takes the oldest expired events first.
        itemQuery.orderByAsc(queryModel.modified());
        // Items are queried in batches of 5120, and the query is run again until it comes back
        // empty. Each pass deletes what it found; a failed delete is traced and ends the purge
        // with an exception.
        itemQuery.distinct();

        if (logger.isTraceEnabled()) {
        	logger.trace(CLAZZ, "deleteExpiredEvents", "stop setup to delete TRS change events before " + expirationDate.toString());
        	logger.trace(CLAZZ, "deleteExpiredEvents", "start deleting TRS change events before " + expirationDate.toString());
        }

        // query expired TRS change events (maybe more than one query) and delete them
        int totalQueryCount = 0;
        IItemQueryPage itemQueryPage = querySvc.queryItems(
    		itemQuery,
    		parameters.toArray(new Object[parameters.size()]),
    		512
        );

        // Deleting every hit changes the next query's result, so the loop repeats the same query
        // until it returns nothing. Example: 12000 expired events take three passes of 5120, 5120
        // and 1760, then a fourth query returns empty and ends the loop.
        while (itemQueryPage.getResultSize() > 0) {
            CommonUtils.visitAllItemHandlesForPages(itemQueryPage, querySvc, new CommonUtils.ItemHandleVisitor() {
                public boolean visit(IItemHandle itemHandle) throws TeamRepositoryException {
                    try {
                        itemSvc.deleteItemInTxn(itemHandle);
                    } catch (Exception e) {
                        if(logger.isTraceEnabled()) {
                        	logger.trace(CLAZZ, "deleteExpiredEvents", // $NON-NLS-1$
                                "failed to delete TRS change event: " + itemHandle, e); //$NON-NLS-1$
                        }
                        // Rethrowing stops the visitor and leaves the purge unfinished; events
                        // already deleted stay deleted.
                        throw new TeamRepositoryException(e);
                    }

                    return true;
                }
            });

            totalQueryCount++;

            if (logger.isTraceEnabled()) {
            	logger.trace(CLAZZ, "deleteExpiredEvents", // $NON-NLS-1$
            			"processed query #" + totalQueryCount + " with " + itemQueryPage.getResultSize() + " TRS change events");
            }

            itemQueryPage = querySvc.queryItems(
        		itemQuery,
        		parameters.toArray(new Object[parameters.size()]),
        		512
            );
        }

        if (logger.isTraceEnabled()) {
        	logger.trace(CLAZZ, "deleteExpiredEvents", // $NON-NLS-1$
            		"stop deleting TRS change events before " + expirationDate.toString());
        	logger.traceExit(CLAZZ, "deleteExpiredEvents");
        }
    }

    /**
     * Uses the state id carried by the handle and fetches the full item only when the handle has
     * none.
     */
    private UUID getStateId(IItemHandle itemHandle) throws TeamRepositoryException {
        UUID stateId = itemHandle.getStateId();
        if (stateId == null) {
            final IRepositoryItemService itemService = getRepositoryItemService();

            IItem item = itemService.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);

            stateId = item.getStateId();
        }

        return stateId;
    }

	/**
	 * Returns the highest-ordered event that is not of type 8, or null when no such event exists.
	 */
	@Override
	public ITrsChangeEventHandle findLastChangeEvent() throws TeamRepositoryException {
		IQueryService querySvc = (IQueryService)getService(IQueryService.class);
		IItemQueryPage itemQueryPage = querySvc.queryItems(
			LAST_CHANGE_EVENT_QUERY,
			IQueryService.EMPTY_PARAMETERS,
			512
		);

     	List<IItemHandle> items = itemQueryPage.getItemHandles();
     	ITrsChangeEventHandle lastChangeEvent = null;

     	// The static query limits results to 1, so the first handle is the only candidate.
     	if (items.size() > 0)
     		lastChangeEvent = (ITrsChangeEventHandle)items.get(0);

        return lastChangeEvent;
	}

	// Adds the order to the etag set cached for the configuration.
	private void putOrderToEtagCache(UUID configId, long order) throws TeamRepositoryException {
        if (eTagLogger.isTraceEnabled()) {
        	eTagLogger.trace(CLAZZ, "putOrderToEtagCache", "Caching etag " + order + " for configuration " + configId.getUuidValue() + " and change event #" + order + ": " + eTagByConfiguration.get(configId));
        }

		// Either the first caller for a key creates the set, or orders are added to a set that
		// already exists; both paths end with the order stored in whichever set is in the map.
		ConcurrentSkipListSet<Long> eTagSet = eTagByConfiguration.get(configId);
		if (eTagSet == null) {
			eTagSet = new ConcurrentSkipListSet<Long>();
			eTagSet.add(order);
			// Put only if absent, so a set another caller put meanwhile keeps its order and gets
			// this one added.
			eTagSet = eTagByConfiguration.putIfAbsent(configId, eTagSet);
			if (eTagSet != null) {
				eTagSet.add(order);
			}
		} else {
			eTagSet.add(order);
		}

        if (eTagLogger.isTraceEnabled()) {
        	eTagLogger.trace(CLAZZ, "putOrderToEtagCache", "Cached etag " + order + " for configuration " + configId.getUuidValue() + " and change event #" + order + ": " + eTagByConfiguration.get(configId));
        }
	}

	/**
	 * Resolves the event's before-etag from the cache and writes it through a working copy of the
	 * saved event. The key rule matches createEvent: item id for configuration items,
	 * configuration id otherwise.
	 */
	private void updateBeforeEtag(IRepositoryItemService itemSvc, ITrsChangeEvent event) throws TeamRepositoryException {
        final long start = System.currentTimeMillis();
        // Loads the complete saved item, since a working copy has to be taken from a fetched item
        // rather than from the handle passed in.
        TrsChangeEvent item= (TrsChangeEvent) itemSvc.fetchItem(event, IRepositoryItemService.COMPLETE);
        TrsChangeEvent workingCopy = (TrsChangeEvent) item.getWorkingCopy();
        
        IItemHandle itemHandle = event.getEventItem();
        long order = event.getOrder();
        IConfigurationHandle config = event.getConfiguration();
        long beforeEtag;
        // if item type is configuration, in eTagByConfig, the key is item id, not config id.
    	if (itemHandle.getItemType() == IConfiguration.ITEM_TYPE) {
    		beforeEtag = getBeforeETagFromCache(itemHandle.getItemId(), order);
    	} else {
    		beforeEtag = getBeforeETagFromCache(config.getItemId(), order);
        }
        // update beforeEtag and save
        workingCopy.setBeforeEtag(beforeEtag);
        itemSvc.saveItemInTxn(workingCopy);
        
        if(logger.isTraceEnabled()) {
        	logger.trace(CLAZZ, "updateBeforeEtag", new StringBuilder().
        			append("event order is:").append(order).
        			append(",beforeEtag is:").append(beforeEtag).
        			append(",time spent is:").append(System.currentTimeMillis() - start).
        			append(" milli seconds.").toString());
        }

	}
		
	/**
	 * Picks the single cached order below this event's order as its before-etag and removes it
	 * from the set. Example: set {10, 15} and order 15: the lower orders are {10}, so 10 is
	 * removed and returned, leaving {15} for the next event. If nothing is lower, the result is
	 * -1. If two or more are lower, the loop reads the set again until other lookups remove enough
	 * entries to leave exactly one.
	 */
	private Long getBeforeETagFromCache(UUID configId, Long order) throws TeamRepositoryException {
		while (!Thread.currentThread().isInterrupted()) {
			if (eTagLogger.isTraceEnabled()) {
				eTagLogger.trace(CLAZZ, "getBeforeETagFromCache", "Resolving before etag from cache for configuration " + configId.getUuidValue() + " and change event #" + order + ": " + eTagByConfiguration.get(configId));
            }

			ConcurrentSkipListSet<Long> eTagSet = eTagByConfiguration.get(configId);
			if (eTagSet == null) {
				// nothing cached for this configuration yet, cache this order and retry.
				putOrderToEtagCache(configId, order);
				continue;				
			}
			// headSet excludes the order itself, which putOrderToEtagCache added earlier in
			// createEvent.
			NavigableSet<Long> lowerThanOrder = eTagSet.headSet(order);
			int size = lowerThanOrder.size();
			if (size == 0) {
				if (eTagLogger.isTraceEnabled()) {
					eTagLogger.trace(CLAZZ, "getBeforeETagFromCache", "Could not resolve before etag from cache for configuration " + configId.getUuidValue() + " and change event #" + order + ": " + eTagByConfiguration.get(configId));
                }
				return -1L;
			} else if (size == 1) {
				// only remove the eTag if there is only one lower eTag in the set.
				// return valid eTag and update the eTag set by removing its eTag.
				Long beforeEtag = lowerThanOrder.first();
				// Removing the used order means the next event in this configuration sees this
				// event's order as its only lower entry, which chains each event to its
				// predecessor.
				eTagSet.remove(beforeEtag);
				if (eTagLogger.isTraceEnabled()) {
					eTagLogger.trace(CLAZZ, "getBeforeETagFromCache", "Resolved before etag " + beforeEtag + " from cache for configuration " + configId.getUuidValue() + " and change event #" + order + ": " + eTagByConfiguration.get(configId));
                }
				return beforeEtag;
			} else {
				// retry
				continue;
			}
		}
		
		// Reached only on thread interruption; createEvent's catch then clears the cached set for
		// this key.
		throw new TeamRepositoryException(new InterruptedException());
	}

    /**
     * Finds the event with exactly this order, or returns null if none was saved with it.
     */
    public ITrsChangeEventHandle findChangeEvent(long order) throws TeamRepositoryException {
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        IItemQueryPage itemQueryPage = queryService.queryItems(CHANGE_EVENT_ORDER_QUERY,
                                                               new Object[] {order},
                                                               1);
        List<IItemHandle> itemHandles = itemQueryPage.getItemHandles();
        if (itemHandles.size() > 0) {
            return (ITrsChangeEventHandle) itemHandles.get(0);
        }

        return null;
    }

    /**
     * Returns the Configuration on the current team service context.
     */
    private IConfigurationHandle getCurrentConfiguration() {
        return TeamServiceContext.getCurrent().getConfiguration();
    }

    /**
     * With multi-FGC enabled, a configuration-aware handle maps to the subconfiguration that
     * provides it. Any other handle, or any handle when multi-FGC is off, falls back to the
     * configuration on the current team service context.
     */
    private IConfigurationHandle getConfigurationForItem(IItemHandle h) throws TeamRepositoryException {
        if (CommonUtils.isMultiFGCEnabled()) {
            final IConfigurationAwareRepositoryItemService configrSvc = (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class);

            if (h instanceof IConfigurationAwareItemHandle) {
                final IConfigurationAwareItemHandle configItemH = (IConfigurationAwareItemHandle) h;
                // Get the config that provides this property's value.
                // If the property belongs to a leaf subconfig, then that will be the result. Otherwise it will be the default config.
                return configrSvc.getSubconfiguration(configItemH);
            }
        }

        return getCurrentConfiguration();
    }

    /**
     * Looks up the predecessor of the given state inside the given configuration. It returns null
     * when the item is not auditable, when that state cannot be found there (after logging a
     * warning), or when the state has no predecessor.
     */
    private UUID getPreviousStateId(final IItemHandle eventItem, final UUID stateId, IConfigurationHandle configurationHandle)  throws TeamRepositoryException
    {
        final IRepositoryItemService repositoryItemService = getRepositoryItemService();
        IConfiguration configuration = (IConfiguration)repositoryItemService.fetchItem(configurationHandle, IRepositoryItemService.COMPLETE);

        // The fetch runs with the configuration active, so the state is resolved in that
        // configuration rather than the caller's context.
        IAuditable auditable = runWithActiveConfiguration(new Callable<IAuditable>()
        {
            public IAuditable call() throws Exception
            {
                IItemHandle itemHandle = eventItem.getItemType().createItemHandle(eventItem.getItemId(), stateId);
                if (itemHandle.isAuditable()) {
                    IAuditableHandle auditableH = (IAuditableHandle) eventItem.getItemType().createItemHandle(eventItem.getItemId(), stateId);

                    // query current auditable context for the exact item
                    try {
                        return repositoryItemService.fetchState(auditableH, IRepositoryItemService.COMPLETE);
                    } catch (ItemNotFoundException e) {
                        // the state could not be found in the active configuration.
                        logger.warning(CLAZZ, "getPreviousStateId", e, "CALM_OSLC_ITEM_NOT_FOUND_ERROR", new Object[] {"itemType="+auditableH.getItemType().getName()+", itemId="+auditableH.getItemId()+", stateId="+auditableH.getStateId()});
                    }
                }

                return null;
            }
        }, configuration);

        // A null auditable covers both the non-auditable and the not-found cases from the
        // callable.
        if (auditable != null) {
            IAuditableHandle previousState = auditable.getPredecessorState();
            if (previousState != null)
                return previousState.getStateId();
        }

        return null;
    }

    /**
     * Reports whether a prior state is held by no configuration other than the given one. Example:
     * if the state is only in the given configuration, or in none, the result is true. If it is in
     * that configuration plus one more, or only in a different one, the result is false. Items
     * that are not configuration-aware always count as orphaned.
     */
    private boolean isOrphanVersion(IItemHandle eventItem, UUID previousStateId, IConfigurationHandle configuration) throws TeamRepositoryException {

        if (eventItem.isConfigurationAware()) {
            IConfigurationAwareItemHandle configItemHandle = (IConfigurationAwareItemHandle) eventItem.getItemType().createItemHandle(eventItem.getItemId(), previousStateId);

            final IConfigurationAwareRepositoryItemService configItemService = (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class);

            List<IConfigurationHandle> configurations = configItemService.getConfigurationsContainingState(configItemHandle, true);
            // the prior state is still contained in another configuration
            if (configurations.size() > 1 || (configurations.size() == 1 && !configurations.get(0).getItemId().equals(configuration.getItemId())))
                return false;
        }

        return true;
    }

    /**
     * Builds a new repository helper on each call from the current item service; createEvent and
     * the create methods use it to read a process area's project area.
     */
    private ProcessAreaRepository makeProcessAreaRepository() {
        return ProcessAreaRepository.make(getRepositoryItemService());
    }
}
