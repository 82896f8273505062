/*
 * Records TRS change events as repository items, gives each one an order that rises across the
 * cluster, and purges expired events. The public create methods choose which change types to write
 * from the project area's stream mode and the item type, and each write goes through createEvent.
 * createEvent calls computeOrder, which claims the next order by compare-and-set on a distributed
 * value and seeds it from the highest stored order when it is unset. When the queryable order
 * limit is enabled, each claimed order waits in the distributed unsavedOrders map until
 * notifyEventSaved removes it, and resolveQueryableOrderLimit reports the smallest order still
 * waiting. activate must run before any event is created, since it builds the shared value and
 * map, and deactivate destroys them.
 */
package com.ibm.rqm.integration.service.history;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.service.IEventService;
import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.trs.ITrsBaseContributor;
import com.ibm.rqm.common.trs.TrsBaseContributorRegistry;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.history.common.ITrsChangeEvent;
import com.ibm.rqm.history.common.ITrsChangeEventHandle;
import com.ibm.rqm.history.common.SkippedResourceEvent;
import com.ibm.rqm.history.common.model.query.BaseTrsChangeEventQueryModel.TrsChangeEventQueryModel;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.foundation.common.internal.model.AsyncParam;
import com.ibm.team.foundation.common.internal.model.InternalFactory;
import com.ibm.team.jfs.app.distributed.BooleanValueSerializer;
import com.ibm.team.jfs.app.distributed.LongKeySerializer;
import com.ibm.team.jfs.app.distributed.LongValueSerializer;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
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
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.emf.ecore.EObject;

/**
 * Instances keep no per-event state; the order counter and the pending-order map live in
 * distributed storage, so every node running this service draws from the same sequence.
 */
@SuppressWarnings("restriction")
public class TrsEventService extends AbstractService implements ITrsEventService {
    
    /**
     * Chooses the branch in each create method: false takes the single-stream path, and true takes
     * the multi-stream path that also writes change types 5, 6 and 7. The answer comes from the
     * settings service for the given project area.
     */
    private boolean isPLEMultiStreamEnabled(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        ISettingsService settingService = (ISettingsService)getService(ISettingsService.class);
        return settingService.isPLEMultiStreamEnabled(projectAreaHandle);
    }
    
    // maximum change event order for all events.
    private static final IDataQuery MAX_CHANGE_EVENT_ORDER_QUERY = createMaxChangeEventOrderQuery();
    
    // query to locate the last ITrsChangeEvent from all orders.
    private static final IItemQuery LAST_CHANGE_EVENT_QUERY = createLastChangelogEntryQuery();

    // query to locate the ITrsChangeEvent for the corresponding order.
    private static final IItemQuery CHANGE_EVENT_ORDER_QUERY = createChangeEventOrderQuery();
    
    
    /**
     * Built once when the class loads and reused, with one long argument bound at query time
     * (findChangeEvent passes the order). The limit of 1 means at most one handle comes back, even
     * if two events were to share an order.
     */
    private static IItemQuery createChangeEventOrderQuery() {
    	TrsChangeEventQueryModel trsChangeEventQueryModel = TrsChangeEventQueryModel.ROOT;
        IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(trsChangeEventQueryModel);
        itemQuery.filter(trsChangeEventQueryModel.order()._eq(itemQuery.newLongArg()));
        itemQuery.setResultLimit(1);
        return itemQuery;
    }
    
    /**
     * Selects a single aggregate value, the largest order over all stored events, which
     * computeNextOrder reads from row 0, column 0.
     */
    private static IDataQuery createMaxChangeEventOrderQuery() {
        TrsChangeEventQueryModel queryModel = TrsChangeEventQueryModel.ROOT;
        IDataQuery query =IDataQuery.FACTORY.newInstance(queryModel);
        query.select(query.max(queryModel.order()));
        return query;
    }
    
    /**
     * Leaves out change type 8, the type that createResourceShapeEvent writes, then sorts by
     * order, highest first, and keeps one result. That gives the newest event of any other type.
     */
    private static IItemQuery createLastChangelogEntryQuery() {
        TrsChangeEventQueryModel queryModel = TrsChangeEventQueryModel.ROOT;
        IItemQuery query =IItemQuery.FACTORY.newInstance(queryModel);
        IPredicate predicate = queryModel.changeType()._notEq(8);
        query.filter(predicate);
        query.orderByDsc(queryModel.order());
        query.setResultLimit(1);
        return query;
    }
    
    /**
     * System property key "trs.changelog.disabled", its value when set to true
     * (case insensitive) disables the creation of TRS change events.  The value
     * is read once when the class is loaded.
     */
    private static final String SYSTEM_PROPERTY_DISABLED =
        "trs.changelog.disabled"; //$NON-NLS-1$
    
    /**
     * Read through Boolean.getBoolean, so only the text "true" in any letter case turns it on.
     * Only the create methods that test this flag at entry return early; the others still write
     * events when it is set.
     */
    private static boolean isDisabled =
        Boolean.getBoolean(SYSTEM_PROPERTY_DISABLED);
    
    
    private static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.history"); //$NON-NLS-1$
    private static final Class<TrsEventService> CLAZZ = com.ibm.rqm.integration.service.history.TrsEventService.class;

    /**
     * The last order claimed anywhere in the cluster. A null value means unset, and computeOrder
     * then seeds it from the stored events.
     */
    private IDistributedOperationService.IDistributedValue<Long> distributedOrder;
    
    /**
     * Orders that have been claimed but whose events have not yet been reported saved. Only the
     * keys matter, since every value put is true.
     */
    private IDistributedOperationService.IDistributedMap<Long, Boolean> unsavedOrders;

    private static final String ENABLE_QUERYABLE_ORDER_LIMIT_CONFIGURATION_PROPERTY = "TrsEventService.enableQueryableOrderLimit"; //$NON-NLS-1$
    
    /**
     * Static, so every instance shares it; activate and configurationChanged overwrite it from the
     * configuration property. When it is false, unsavedOrders is not filled and
     * resolveQueryableOrderLimit returns Long.MAX_VALUE.
     */
    private static boolean enableQueryableOrderLimit = true;

    @Override
    protected void activate() {
        super.activate();

        try {
            IDistributedOperationService distributedService = (IDistributedOperationService)getService(IDistributedOperationService.class);
            // The name comes from the class name, so every node running this service attaches to
            // the same distributed value and map rather than making its own.
            distributedOrder = distributedService.getValueHolder(getClass().getName() + ".distributedOrder", //$NON-NLS-1$
                new LongValueSerializer());
            unsavedOrders = distributedService.getMap(getClass().getName() + ".unsavedOrders", //$NON-NLS-1$
                new LongKeySerializer(),
                new BooleanValueSerializer());
        } catch (TeamRepositoryException e) {
            // A failure here ends activation with an unchecked exception, so the service never
            // runs with null distributed fields.
            throw new RuntimeException(e);
        }
        
        // Read after the distributed structures exist, because computeOrder relies on
        // unsavedOrders whenever this flag is true.
        enableQueryableOrderLimit = getBooleanConfigProperty(ENABLE_QUERYABLE_ORDER_LIMIT_CONFIGURATION_PROPERTY);
    }
    
    @Override
    protected void deactivate() {
        // If destroy throws, the finally block still clears both fields and the error is rethrown
        // unchecked. In that case super.deactivate is not reached.
        try {
            if (distributedOrder != null){
                distributedOrder.destroy();
            }
            if(unsavedOrders != null) {
                unsavedOrders.destroy();
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            distributedOrder = null;
            unsavedOrders = null;
        }
        
        super.deactivate();
    }
    
    @Override
    protected void configurationChanged() {
        super.configurationChanged();
        // Keeps the queryable-limit flag in step with the configuration, so a change takes effect
        // for the next order claimed without reactivating the service.
        enableQueryableOrderLimit = getBooleanConfigProperty(ENABLE_QUERYABLE_ORDER_LIMIT_CONFIGURATION_PROPERTY);
    }
    
    private IRepositoryItemService getRepositoryItemService() {
        return (IRepositoryItemService)getService(IRepositoryItemService.class);
    }
    
    /**
     * Loops until a compare-and-set wins. For example, if the value is 41, this call tries 41 to
     * 42; if another node stored 42 first, the set fails, the loop reads 42 again and tries 43. If
     * the value is unset and the highest stored order is 41, it tries null to 42. An interrupt
     * ends the loop with an exception instead of retrying.
     */
    private long computeOrder() throws TeamRepositoryException {
        long order;
        
        while (true) {
            if (Thread.currentThread().isInterrupted()){
                throw new TeamRepositoryException(new InterruptedException());
            }
            
            // the distributed value may be unset; in that case the next order
            // is computed from the stored events
            Long oldValue = distributedOrder.get();
            Long newValue;
            if (oldValue == null) {
                if(logger.isTraceEnabled()) {
                    logger.trace(CLAZZ, "computeOrder", "Computing next order.  Old order: " + oldValue); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // Only the caller whose compare-and-set from null succeeds seeds the value; a
                // caller that loses the race reads the seeded value on its next pass and
                // increments it.
                newValue = computeNextOrder();
                if(logger.isTraceEnabled()) {
                    logger.trace(CLAZZ, "computeOrder", "Computed next order: " + newValue); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            else {
                if(logger.isTraceEnabled()) {
                    logger.trace(CLAZZ, "computeOrder", "Incrementing next order.  Old order: " + oldValue); //$NON-NLS-1$ //$NON-NLS-2$
                }
                newValue = oldValue.longValue() + 1;
                if(logger.isTraceEnabled()) {
                    logger.trace(CLAZZ, "computeOrder", "Incremented next order: " + newValue); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            
            // The atomic step that makes orders unique: a stale oldValue makes it fail, so two
            // callers can never both receive the same newValue.
            boolean updated = distributedOrder.compareAndSet(oldValue, newValue);
            if (updated) {
                if(logger.isTraceEnabled()) {
                    logger.trace(CLAZZ, "computeOrder", "New order updated: " + newValue); //$NON-NLS-1$ //$NON-NLS-2$
                }
                ITransactionService transactionService = (ITransactionService)getService(ITransactionService.class);
                order = newValue.longValue();
                if (enableQueryableOrderLimit){
                    if(logger.isTraceEnabled()) {
                        logger.trace(CLAZZ, "computeOrder", "Saving new order: " + newValue); //$NON-NLS-1$ //$NON-NLS-2$
                        logger.trace(CLAZZ, "computeOrder", "Existing orders: " + StringUtils.serialize(unsavedOrders.getKeys())); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    // Put into the map before the event is saved, so resolveQueryableOrderLimit
                    // already treats this order as pending while the save is still under way.
                    unsavedOrders.put(order, true);
                    // When the transaction type is not 1, the order is handed to the task named
                    // TrsEventTask, queued to run after the outermost transaction. createEvent's
                    // finally block only removes orders itself when the type is 1, so removal on
                    // this path is left to that task.
                    if (transactionService.currentTransactionType() != 1){
                        if(logger.isTraceEnabled()) {
                            logger.trace(CLAZZ, "computeOrder", "New order saved inside a transaction: "+ newValue); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        
                        // order saved inside a transaction, register our task to remove the order at the end.
                        AsyncParam asyncParam = InternalFactory.eINSTANCE.createAsyncParam();
                        asyncParam.setParameter(new TrsEventData(order));
                        transactionService.executeTaskAfterCurrentOutermostTransaction("com.ibm.rqm.history", "TrsEventTask", new EObject[] { (EObject) asyncParam }); //$NON-NLS-1$ //$NON-NLS-2$
                        
                        if(logger.isTraceEnabled()) {
                            logger.trace(CLAZZ, "computeOrder", "Transaction listener registered for new order saved inside a transaction: "+ newValue); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                    else{
                        if(logger.isTraceEnabled()) {
                            logger.trace(CLAZZ, "computeOrder", "New order saved outside a transaction: "+ newValue); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                }
                // Reached only after a successful compare-and-set, so the returned order is the
                // one this call stored.
                break;
            }
            else{
                if(logger.isTraceEnabled()) {
                    logger.trace(CLAZZ, "computeOrder", "New order NOT updated: " + newValue); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        

        return order;
    }
    
    /**
     * Public so that code outside this class can clear an order once its event is stored.
     * createEvent calls it after a save made outside a transaction. Removing an order that is
     * absent does nothing beyond a trace message.
     */
    public void notifyEventSaved(long order) throws TeamRepositoryException{
        if(logger.isTraceEnabled()) {
            logger.trace(CLAZZ, "notifyEventSaved", "Removing order: " + order); //$NON-NLS-1$ //$NON-NLS-2$
            logger.trace(CLAZZ, "notifyEventSaved", "Existing orders: " + StringUtils.serialize(unsavedOrders.getKeys())); //$NON-NLS-1$ //$NON-NLS-2$
        }
        Boolean removedValue = unsavedOrders.remove(order);
        if(logger.isTraceEnabled()) {
            if (removedValue != null){
                logger.trace(CLAZZ, "notifyEventSaved", "Order removed: " + order); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else{
                logger.trace(CLAZZ, "notifyEventSaved", "Order does NOT exist: " + order); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
    
    /**
     * Returns the smallest pending order when any are pending, for example 45 for pending orders
     * {45, 47}. With none pending it returns the next order: 51 when the shared value is 50, or
     * the highest stored order plus one when the value is unset. It returns Long.MAX_VALUE when
     * the limit is disabled.
     */
    @Override
    public long resolveQueryableOrderLimit() throws TeamRepositoryException {
        if (enableQueryableOrderLimit){
            Set<Long> orderKeys = unsavedOrders.getKeys();
            if(logger.isTraceEnabled()) {
                logger.trace(CLAZZ, "resolveQueryableOrderLimit", "Existing orders: " + StringUtils.serialize(orderKeys)); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (!orderKeys.isEmpty()){
                // The smallest pending order is the answer because every order below it has either
                // been removed from the map or was never put there.
                long minimumOrder = Collections.min(orderKeys);
                if(logger.isTraceEnabled()) {
                    logger.trace(CLAZZ, "resolveQueryableOrderLimit", "Minimum order: " + minimumOrder); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return minimumOrder;
            }
            else{
                long nextOrder = -1;
                Long currentOrder = distributedOrder.get();
                
                // the distributed value may be unset; in that case the next order
                // is computed from the stored events
                if (currentOrder != null){
                    if(logger.isTraceEnabled()) {
                        logger.trace(CLAZZ, "resolveQueryableOrderLimit", "Current order: " + currentOrder); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    // Peeks at the next order without claiming it; distributedOrder is left
                    // unchanged here.
                    nextOrder = currentOrder + 1;
                }
                else{
                    nextOrder = computeNextOrder();
                }
                if(logger.isTraceEnabled()) {
                    logger.trace(CLAZZ, "resolveQueryableOrderLimit", "Next order: " + nextOrder); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return nextOrder;
            }
        }
        else{
            if(logger.isTraceEnabled()) {
                logger.trace(CLAZZ, "resolveQueryableOrderLimit", "Resolving the maximum order."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return Long.MAX_VALUE;
        }
    }
        
    /**
     * Queries the max order from the database and uses the increment to compute the next
     * order.
     *
     * @return next order
     * @throws TeamRepositoryException
     */
    private long computeNextOrder() throws TeamRepositoryException {
        IQueryService querySvc = (IQueryService)getService(IQueryService.class);
        IDataQueryPage page = querySvc.queryData(MAX_CHANGE_EVENT_ORDER_QUERY, IQueryService.EMPTY_PARAMETERS, 1);
        long order = (page.getResultSize() == 0) ? 1 : page.getRow(0)
                .getLong(0) + 1;

        return order;
    }

    
    /**
     * The asserts only run when the JVM enables assertions; without them, an unlisted changeType
     * or a null handle goes through unchecked. The state id may be null only for configuration and
     * component items. The event gets a freshly claimed order, the project area of the process
     * area, and a before-etag of -1.
     */
    public void createEvent(IItemHandle itemHandle, int changeType,
            IProcessAreaHandle processAreaHandle,
            IConfigurationHandle config, UUID stateId)
            throws TeamRepositoryException {
        
        long start = System.currentTimeMillis();
        
        assert changeType == 3
            || changeType == 1
            || changeType == 4
            || changeType == 2
            || changeType == 5
            || changeType == 6
            || changeType == 7
            || changeType == 8
            || changeType == 10
            || changeType == 9;
        assert itemHandle != null;
        assert processAreaHandle != null;
        // The project area is resolved before an order is claimed, so a failed lookup uses up no
        // order.
        IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(processAreaHandle);
        if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE && itemHandle.getItemType() != IComponent.ITEM_TYPE){
            assert stateId != null;
        }
        
        IRepositoryItemService itemSvc = getRepositoryItemService();

        // Each call uses up one order even if the save below fails, so the stored orders can have
        // gaps.
        long order = computeOrder();
        ITrsChangeEvent event = (ITrsChangeEvent) ITrsChangeEvent.ITEM_TYPE.createItem();
        
        event.setEventItem(itemHandle);
        event.setChangeType(changeType);
        event.setProjectArea(projectArea);
        event.setOrder(order);
        event.setConfiguration(config);
        event.setEventStateId(stateId);
        event.setBeforeEtag(-1);

        
        try{
        	// The finally block runs whether or not this save throws, so an order claimed with
        	// transaction type 1 never stays in unsavedOrders after a failed save.
        	itemSvc.saveItemInTxn(event);
        }
        finally{
            if (enableQueryableOrderLimit){
                ITransactionService transactionService = (ITransactionService)getService(ITransactionService.class);
                // With any other transaction type the order stays in the map here; the task queued
                // in computeOrder takes it from there.
                if (transactionService.currentTransactionType() == 1){
                    // order saved outside a transaction, remove it from notification list.
                    notifyEventSaved(order);
                    if(logger.isTraceEnabled()) {
                        logger.trace(CLAZZ, "createEvent", "Order removed outside a transaction: "+ order); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
        }
        
        /*
         *  For removal events of non-configuration items, notify the registered listeners
         *  that the state is no longer available, in case it belongs to a skipped resource.
         */
        if( (changeType == 4 || changeType == 9) &&
        		itemHandle.getItemType() != IConfiguration.ITEM_TYPE && itemHandle.getItemType() != IComponent.ITEM_TYPE  ){
        	// This trace call is not guarded and reads stateId, so these change types need a
        	// non-null state id on this path. The skipped-resource notice is posted after the
        	// event is saved.
        	logger.trace(CLAZZ, "createEvent", "Archiving skipped resource for itemId/stateId: " +  itemHandle.getItemId().getUuidValue() + "/" + stateId.getUuidValue());
        	sendSkippedResourceArchiveEvent(itemHandle.getItemType(), itemHandle, stateId, projectArea);
        }
        
        if( logger.isTraceEnabled() ) {
            String changeTypeName = String.valueOf(changeType);
            // Uses the name from CHANGE_TYPE_NAMES when changeType is a valid index into that
            // array; otherwise the plain number is logged.
            if ( changeType > -1 && changeType < ITrsChangeEvent.CHANGE_TYPE_NAMES.length ) {
                changeTypeName = ITrsChangeEvent.CHANGE_TYPE_NAMES[changeType];
            }
            logger.trace(CLAZZ, "createEvent", "Created TRS change event for item handle: " + StringUtils.serialize(itemHandle) + //$NON-NLS-1$ //$NON-NLS-2$
                ", project area: " + StringUtils.serialize(projectArea) + ", change type: " + changeTypeName + //$NON-NLS-1$ //$NON-NLS-2$
                ", order: " + order + ", configuration: " + StringUtils.serialize(config) + //$NON-NLS-1$ //$NON-NLS-2$
                ", state ID: " + StringUtils.serialize(stateId) + ", in " +  //$NON-NLS-1$ //$NON-NLS-2$
                (System.currentTimeMillis() - start) + " milliseconds."); //$NON-NLS-1$
        }        
    }


	/**
	 * Unlike createEvent, this method checks its inputs with exceptions that run in every JVM. It
	 * rejects configuration and component items, stores the caller's itemPatchType as the change
	 * type without checking it, and keeps patchText as the event's RDF patch content.
	 */
	@Override
	public void createPatchEventWithPatchText(IItemHandle itemHandle,
			IProcessAreaHandle processAreaHandle, IConfigurationHandle config, UUID stateId,
			int itemPatchType, String patchText) throws TeamRepositoryException {
	    long start = System.currentTimeMillis();

		if (itemHandle == null){
			throw new TeamRepositoryException("Error creating ITrsChangeEvent patch event, itemHandle cannot be null.");
		}
        
        if(processAreaHandle == null){
            throw new TeamRepositoryException("Error creating ITrsChangeEvent patch event, processAreaHandle cannot be null.");
        }
        
        
        if (itemHandle.getItemType().equals(IComponent.ITEM_TYPE) || itemHandle.getItemType().equals(IConfiguration.ITEM_TYPE)) {
        	throw new TeamRepositoryException("Error creating ITrsChangeEvent patch event, item Patch event not valid for the following type:" + 
        				itemHandle.getItemType().getName());
        }
        
		IRepositoryItemService itemSvc = getRepositoryItemService();
		// Claimed only after all three checks pass, so a rejected call uses up no order.
		long order = computeOrder();
		
		IItemType itemType = itemHandle.getItemType();
		
		ITrsChangeEvent event = (ITrsChangeEvent) ITrsChangeEvent.ITEM_TYPE.createItem();
		event.setEventItem(itemHandle);
		event.setChangeType(itemPatchType);
		event.setProjectArea(makeProcessAreaRepository().readProjectAreaProperty(processAreaHandle));
		event.setOrder(order);
		event.setConfiguration(config);
		event.setEventStateId(stateId);
		event.setRdfPatchContent(patchText);
		event.setBeforeEtag(-1);
        // Saved without a try/finally or any call to notifyEventSaved in this method.
        itemSvc.saveItemInTxn(event);
        
        if (logger.isTraceEnabled()) {
            logger.trace(CLAZZ, "createPatchEventWithPatchText", " created TrsPatchEvent for item " 
            				+ itemType.getName() 
            				+ ":"
            				+ itemHandle.getItemId()
            				+ " order is:"
            				+ order
            				+ ",configuration is:"
            				+ (config != null ? config.getItemId().getUuidValue() : null)
            				+ ",stateId is:"
            				+ stateId
            				+ ", time spent is:"
                            + (System.currentTimeMillis() - start) + " milli seconds.");

        }

		
	}
    
    /**
     * In single-stream mode it writes only change type 4, for the previous state of an ordinary
     * item, and nothing at all for configurations and components. In multi-stream mode it writes
     * type 6 for the current state. It then writes type 4 for the previous state when
     * Util.isOrphanVersion holds in the current configuration, or type 4 for the current state of
     * a configuration or component.
     */
    public void createItemArchivedEvent(IItemHandle itemHandle, IProcessAreaHandle processArea)
            throws TeamRepositoryException {
        if (isDisabled) return;

        // The configuration and state are read before any branch, so getStateId may fetch the full
        // item even when no event ends up being written.
        final IConfigurationHandle configuration = getConfigurationForItem(itemHandle);
        final UUID stateId = getStateId(itemHandle);
        final IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(processArea);

        if (!isPLEMultiStreamEnabled(projectArea)) {
            // single stream project area: only the previous state of a
            // non-configuration item is reported as removed
            if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE &&
                            itemHandle.getItemType() != IComponent.ITEM_TYPE) {
                UUID previousStateId = getPreviousStateId(itemHandle, stateId);
                if (previousStateId != null) {
                    // Skipped when there is no previous state, including when getPreviousStateId
                    // caught ItemNotFoundException and returned null.
                    createEvent(itemHandle, 4, processArea, configuration, previousStateId);
                }
            }
        }
        else {
            // MSPLE project area
            createEvent(itemHandle, 6, processArea, configuration, stateId);

            if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE && itemHandle.getItemType() != IComponent.ITEM_TYPE) {
                UUID previousStateId = getPreviousStateId(itemHandle, stateId);
                if (previousStateId != null) {
                    IConfigurationAwareRepositoryItemService itemSvc =
                            (IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class);
                    
                    if (Util.isOrphanVersion(itemSvc, itemHandle, previousStateId,
                                                    configuration)) {
                        createEvent(itemHandle, 4, processArea, configuration, previousStateId);
                    }
                }
            }
            else {
                createEvent(itemHandle, 4, processArea, configuration, stateId);
            }
        }
    }
    
    /**
     * Unlike createItemArchivedEvent, this always refers to the current state and never asks for
     * the previous one. Type 4 is written only when the state id is not null. In multi-stream mode
     * type 6 is written first either way, and configuration and component items are not treated
     * separately.
     */
    public void createItemArchivedEventForCurrentState(IItemHandle itemHandle, IProcessAreaHandle processArea)
            throws TeamRepositoryException {
        final IConfigurationHandle configuration = getConfigurationForItem(itemHandle);
        final UUID stateId = getStateId(itemHandle);
        final IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(processArea);
        
        if (!isPLEMultiStreamEnabled(projectArea)) {
            // single stream project area
            
            if (stateId != null) {
                createEvent(itemHandle, 4, processArea, configuration, stateId);
            }
        }
        else {
            // MSPLE project area
            createEvent(itemHandle, 6, processArea, configuration, stateId);
            
            if (stateId != null) {
                createEvent(itemHandle, 4, processArea, configuration, stateId);
            }   
        }
    }
    
    /**
     * In single-stream mode only ordinary items get one event, of change type 1. In multi-stream
     * mode every item gets type 1, and everything but a component also gets type 5, so a
     * configuration gets both.
     */
    public void createItemCreatedEvent(IItemHandle itemHandle, IProcessAreaHandle processArea)
            throws TeamRepositoryException {
        if (isDisabled) return;

        final IConfigurationHandle configuration = getConfigurationForItem(itemHandle);
        final UUID stateId = getStateId(itemHandle);
        final IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(processArea);

        if (!isPLEMultiStreamEnabled(projectArea)) {
            if (itemHandle.getItemType() != IConfiguration.ITEM_TYPE &&
                            itemHandle.getItemType() != IComponent.ITEM_TYPE) {
                createEvent(itemHandle, 1, processArea, configuration, stateId);
            }
        }
        else {
            // MSPLE project area
            createEvent(itemHandle, 1, processArea, configuration, stateId);
            if (itemHandle.getItemType() != IComponent.ITEM_TYPE) {
               createEvent(itemHandle, 5, processArea, configuration, stateId);
            }
        }
    }

    public void createItemDeletedEvent(IItemHandle itemHandle, IProcessAreaHandle processArea)
            throws TeamRepositoryException {
        // Deleting an item writes exactly the same events as archiving it.
        createItemArchivedEvent(itemHandle, processArea);
    }

    /**
     * In single-stream mode configurations and components get nothing; other items get type 10 for
     * the current state and type 9 for the previous state, if there is one. In multi-stream mode
     * configurations and components get a single type 2. Other items get types 1 and 7, plus type
     * 4 for the previous state when that state is orphaned in the current configuration.
     */
    public void createItemModifiedEvent(IItemHandle itemHandle, IProcessAreaHandle processArea)
            throws TeamRepositoryException {
        if (isDisabled) return;

        final IConfigurationHandle configuration = getConfigurationForItem(itemHandle);
        final UUID stateId = getStateId(itemHandle);
        final IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(processArea);

        if (!isPLEMultiStreamEnabled(projectArea)) {
            if (itemHandle.getItemType() == IConfiguration.ITEM_TYPE ||
                            itemHandle.getItemType() == IComponent.ITEM_TYPE) {
                return;
            }

            // Type 10 is written before type 9, so the new state's event always has the lower
            // order of the pair.
            createEvent(itemHandle, 10, processArea, configuration, stateId);

            UUID previousStateId = getPreviousStateId(itemHandle, stateId);
            if (previousStateId != null) {
                createEvent(itemHandle, 9, processArea, configuration,
                                previousStateId);
            }
        }
        else {
            // MSPLE project area
            if (itemHandle.getItemType() == IConfiguration.ITEM_TYPE ||
                            itemHandle.getItemType() == IComponent.ITEM_TYPE) {
                createEvent(itemHandle, 2, processArea, configuration, stateId);
            }
            else {
                createEvent(itemHandle, 1, processArea, configuration, stateId);
                createEvent(itemHandle, 7, processArea, configuration, stateId);
                
                final UUID previousStateId = getPreviousStateId(itemHandle, stateId);
                if (previousStateId != null) {
                    IConfigurationAwareRepositoryItemService itemSvc =
                            (IConfigurationAwareRepositoryItemService)getService(IConfigurationAwareRepositoryItemService.class);
                    if (Util.isOrphanVersion(itemSvc, itemHandle, previousStateId,
                            configuration)) {
                        createEvent(itemHandle, 4, processArea, configuration, previousStateId);
                    }

                }
            }
        }
    }
            
    /**
     * Does nothing in single-stream mode. Otherwise all events go to targetStream rather than the
     * current configuration. Type 1 is always written; then type 5 if the item had no earlier
     * state in that stream, or type 7 plus type 4 for priorStateIdInStream when
     * Util.isOrphanVersion holds for it in targetStream.
     */
    public void createItemMergedEvent(UUID priorStateIdInStream, IItemHandle itemHandle, IProcessAreaHandle processArea, IConfigurationHandle targetStream)
                    throws TeamRepositoryException {
        if (isDisabled) return;

        final IProjectAreaHandle projectArea = makeProcessAreaRepository().readProjectAreaProperty(processArea);
        
        if (!isPLEMultiStreamEnabled(projectArea)) {
            // in SSPLE streams are not merged
            return;
        }
        
        // Read only after the stream-mode check, so single-stream calls never fetch the item.
        final UUID stateId = getStateId(itemHandle);
        
        createEvent(itemHandle, 1, processArea, targetStream, stateId);
        if (priorStateIdInStream == null) {
            createEvent(itemHandle, 5, processArea, targetStream, stateId);
        }
        else {
            createEvent(itemHandle, 7, processArea, targetStream, stateId);
            IConfigurationAwareRepositoryItemService itemSvc =
                (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class);
            if (Util.isOrphanVersion(itemSvc, itemHandle, priorStateIdInStream,
                            targetStream)) {
                createEvent(itemHandle, 4, processArea, targetStream, priorStateIdInStream);
            }
        }
    }

    /**
     * Writes one type-8 event for each item type in the contributor registry except configurations
     * and components. Their orders follow the key order of the registry map.
     */
    public void createProjectModifiedEvents(IProjectAreaHandle projectAreaHandle)
            throws TeamRepositoryException {
        if (isDisabled) return;

        // Create resource shape events for the contributed resource types other than configurations and components
        Map<IItemType, ITrsBaseContributor> baseContributorTypeMap = TrsBaseContributorRegistry.getInstance().getBaseContributorTypeMap();
        for (IItemType itemType : baseContributorTypeMap.keySet()) {
            if( !itemType.equals(IConfiguration.ITEM_TYPE) &&
                !itemType.equals(IComponent.ITEM_TYPE)){
                createResourceShapeEvent(itemType, projectAreaHandle);
            }
        }
    }
    
    /**
     * Builds a new handle with a random UUID and no state, so the event is about the type rather
     * than any stored item. It is written with no configuration and no state id.
     */
    public void createResourceShapeEvent(IItemType itemType, IProcessAreaHandle processAreaHandle)
            throws TeamRepositoryException {
        if (isDisabled) return;

        IItemHandle updatedType = itemType.createItemHandle(UUID.generate(), null);
        createEvent(updatedType, 8, processAreaHandle, null, null);
    }

    /**
     * Same as createResourceShapeEvent, except that the caller picks the change type.
     */
    @Override
    public void createCustomResourceShapeEvent(int changeType,IItemType itemType, IProcessAreaHandle processAreaHandle) throws TeamRepositoryException{
    	if (isDisabled) return;

    	IItemHandle updatedType = itemType.createItemHandle(UUID.generate(), null);
    	createEvent(updatedType, changeType, processAreaHandle, null, null);
    }

    /**
     * Writes type 1 for the configuration's component, then types 1 and 5 for the configuration,
     * which also serves as the event's configuration. It then adds the resource-shape events for
     * the project area, so opting in writes three events plus one per contributed type. This
     * method does not check isDisabled.
     */
    @SuppressWarnings("deprecation")
    public void createProjectOptInEvents(IConfiguration configuration, IProcessAreaHandle processArea)
            throws TeamRepositoryException {
        IComponentHandle componentHandle = configuration.getComponent();
        this.createEvent(componentHandle, 1, processArea, configuration, null);
        
        this.createEvent(configuration, 1, processArea, configuration, null);
        this.createEvent(configuration, 5, processArea, configuration, null);
        
        IProjectAreaHandle projectAreaHandle = makeProcessAreaRepository()
        .readProjectAreaProperty(processArea);

        createProjectModifiedEvents(projectAreaHandle);
    }


    public void createConfigurationAddedEvent(IConfigurationHandle configurationHandle,
            IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {

        // The configuration handle is both the event item and the event's configuration, which is
        // what the stream query in deleteExpiredEvents matches on for configuration events.
        createEvent(configurationHandle, 5, projectAreaHandle, configurationHandle, null);

    }

    public void createConfigurationDeletedEvent(IConfigurationHandle configurationHandle,
            IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {

        createEvent(configurationHandle, 6, projectAreaHandle, configurationHandle, null);

    }

    public void createConfigurationModifiedEvent(IConfigurationHandle configurationHandle,
                    IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        // A modification is written as the pair type 6 then type 5, using two consecutive orders;
        // nothing is combined into one event.
        createConfigurationDeletedEvent(configurationHandle, projectAreaHandle);
        createConfigurationAddedEvent(configurationHandle, projectAreaHandle);
    }

    /**
     * First, for each stream, it collects up to five of the newest events of types 5, 6 or 7 about
     * that stream, and keeps them safe from deletion. Then it deletes events modified before
     * expirationDate, oldest first, in batches of at most 5120. The query is rerun until it
     * returns nothing.
     */
    public void deleteExpiredEvents(Timestamp expirationDate)
		throws TeamRepositoryException
    {
        if (logger.isTraceEnabled()) logger.traceEntry(CLAZZ, "deleteExpiredEvents"); //$NON-NLS-1$

        final IQueryService querySvc = (IQueryService)getService(IQueryService.class);
        final IRepositoryItemService itemSvc = getRepositoryItemService();
        IQualityManagerConfigurationExecutionService qualityManagerConfigurationExecutionService = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
        
        // get the last TRS membership change event for each stream
        if (logger.isTraceEnabled()) logger.trace(CLAZZ, "deleteExpiredEvents", "start resolving the last TRS membership change event for each stream"); //$NON-NLS-1$ //$NON-NLS-2$
        Map<IConfigurationHandle, List<UUID>> executionsMap = qualityManagerConfigurationExecutionService.executeForAllStreams(new Callable<List<UUID>>() {
            public List<UUID> call() throws Exception {
                // Each call to this callable reads its stream from the service context it runs in,
                // instead of taking it as a parameter.
                IConfigurationHandle configurationHandle = getTeamServiceContext().getConfiguration();

                TrsChangeEventQueryModel trsChangeEventQueryModel = TrsChangeEventQueryModel.ROOT;
                IDataQuery dataQuery = IDataQuery.FACTORY.newInstance(trsChangeEventQueryModel);

                // Matches configuration events whose item is the stream itself, while the next
                // predicate matches events for ordinary items recorded against that stream. Each
                // predicate binds its own handle argument.
                IPredicate configurationEventPredicate = trsChangeEventQueryModel.eventItem()._isTypeOf(IConfiguration.ITEM_TYPE)
                    ._and(trsChangeEventQueryModel.eventItem()._eq(dataQuery.newItemHandleArg()));
                
                IPredicate nonConfigurationEventPredicate = trsChangeEventQueryModel.eventItem()._isTypeOf(IConfiguration.ITEM_TYPE)._not()
                    ._and(trsChangeEventQueryModel.eventItem()._isTypeOf(IComponent.ITEM_TYPE)._not())
                    ._and(trsChangeEventQueryModel.configuration()._eq(dataQuery.newItemHandleArg()));

                // Only change types 5, 6 and 7 count as membership changes; any other type can be
                // purged once it expires.
                IPredicate eventTypePredicate = trsChangeEventQueryModel.changeType()._in(new Number[] { 5, 6, 7 });
                
                dataQuery.filter(configurationEventPredicate._or(nonConfigurationEventPredicate)._and(eventTypePredicate));
                dataQuery.select(trsChangeEventQueryModel.itemId());
                // Together with the page size of 5 below, at most the five highest-ordered matches
                // are kept per stream.
                dataQuery.setResultLimit(5);
                dataQuery.orderByDsc(trsChangeEventQueryModel.order());
                
                // The same stream handle is passed twice because the filter has two item-handle
                // arguments, one for each branch of the or.
                IDataQueryPage dataQueryPage = querySvc.queryData(dataQuery, new Object[] { configurationHandle, configurationHandle }, 5);

                List<UUID> list = new ArrayList<UUID>();
                if (dataQueryPage.getResultSize() > 0) {
                    for (int i = 0; i < dataQueryPage.getResultSize(); i++) {
                        list.add(dataQueryPage.getRow(i).getUUID(0));
                    }
                    return list;
                }
                else{
                    return list;
                }
            }
        });
        
        Collection<List<UUID>> lastMembershipChangeEventUuids = executionsMap.values();
        if (logger.isTraceEnabled()) logger.trace(CLAZZ, "deleteExpiredEvents", "stop resolving the last TRS membership change event for each stream"); //$NON-NLS-1$ //$NON-NLS-2$
            
        // setup the query to retrieve expired events that should be deleted
        if (logger.isTraceEnabled()) logger.trace(CLAZZ, "deleteExpiredEvents", "start setup to delete TRS change events before " + expirationDate.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        TrsChangeEventQueryModel queryModel = TrsChangeEventQueryModel.ROOT;
        IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(queryModel);
        // The expiration date becomes the first parameter. The exclusion list appends its own
        // arguments after it through the shared parameters list, so the argument positions only
        // line up in this order.
        IPredicate predicate = queryModel.modified()._lt(itemQuery.newDateTimeArg());

        // we want to keep the last TRS membership change events of each stream, 
        // so they are excluded from being deleted for the given expiration date
        List<Object> parameters = new ArrayList<Object>();
        parameters.add(expirationDate);

        if (lastMembershipChangeEventUuids.size() > 0){
            List<UUID> uuidsList = new ArrayList<UUID>();
            
            for(List<UUID> list : lastMembershipChangeEventUuids){
                if(list.size() > 0){
                    uuidsList.addAll(list);
                }
            }
            
            while(uuidsList.remove(null)){};
            if(uuidsList.size() > 0){
                // Applied only when some UUIDs are left; an empty list would add a predicate with
                // nothing to match.
                predicate = predicate._and(CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), uuidsList.toArray(new UUID[uuidsList.size()]), parameters, itemQuery)._not());
            }
        }
            
        itemQuery.filter(predicate);
        // The query is rerun after each batch. Deleted events no longer match, so each pass
        // continues with what is left. A failed delete is traced and ends the purge with an
        // exception.
        itemQuery.setResultLimit(5120);
        // Oldest first, so if a batch stops with an exception, the events already removed are the
        // oldest ones.
        itemQuery.orderByAsc(queryModel.modified());
        itemQuery.distinct();
            
        if (logger.isTraceEnabled()) logger.trace(CLAZZ, "deleteExpiredEvents", "stop setup to delete TRS change events before " + expirationDate.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        if (logger.isTraceEnabled()) logger.trace(CLAZZ, "deleteExpiredEvents", "start deleting TRS change events before " + expirationDate.toString()); //$NON-NLS-1$ //$NON-NLS-2$

        int totalQueryCount = 0;
        // Fetched in pages of 512 within the result limit of 5120. visitAllItemHandlesForPages
        // walks the pages of one query pass.
        IItemQueryPage itemQueryPage = querySvc.queryItems(itemQuery, parameters.toArray(new Object[parameters.size()]), 512);
        while (itemQueryPage.getResultSize() > 0) {
            CommonUtils.visitAllItemHandlesForPages(itemQueryPage, querySvc,
                    new CommonUtils.ItemHandleVisitor() {
                        // Each handle is deleted in its own call; returning true tells the visitor
                        // to go on to the next handle.
                        public boolean visit(IItemHandle itemHandle)
                            throws TeamRepositoryException
                        {
                            try
                            {
                                // A failure is logged at trace level and ends the purge.
                                itemSvc.deleteItemInTxn(itemHandle);
                            }
                            catch (Exception e) {
                                if (logger.isTraceEnabled()) {
                                    logger.trace(CLAZZ, "deleteExpiredEvents", "failed to delete TRS change event: " + itemHandle, e); //$NON-NLS-1$ //$NON-NLS-2$
                                }
                                // Rethrown wrapped, which stops this visit, this query pass and
                                // the whole purge; earlier deletes are not undone here.
                                throw new TeamRepositoryException(e);
                            }
                            return true;
                        }
                    }
            );
            // Counts query passes, not deleted events; each pass handles at most 5120 events.
            totalQueryCount++;
            if (logger.isTraceEnabled()) logger.trace(CLAZZ, "deleteExpiredEvents", "processed query #" + totalQueryCount + " with " + itemQueryPage.getResultSize() + " TRS change events"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            itemQueryPage = querySvc.queryItems(itemQuery, parameters.toArray(new Object[parameters.size()]), 512);
        }
        if (logger.isTraceEnabled()) logger.trace(CLAZZ, "deleteExpiredEvents", "stop deleting TRS change events before " + expirationDate.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        if (logger.isTraceEnabled()) logger.traceExit(CLAZZ, "deleteExpiredEvents"); //$NON-NLS-1$
    }

    /**
     * Prefers the state id carried by the handle, so no fetch is needed. Otherwise it loads the
     * complete item and returns its current state; a missing item makes the fetch throw.
     */
    private UUID getStateId(IItemHandle itemHandle) throws TeamRepositoryException {
        UUID stateId = itemHandle.getStateId();
        if (stateId == null){
            IRepositoryItemService itemService = getRepositoryItemService();
            IItem item = (IItem)itemService.fetchItem(itemHandle,IRepositoryItemService.COMPLETE);
            stateId = item.getStateId();
        }
        return stateId;
    }

    /**
     * Returns null when no event matches. Type-8 events are excluded by the query, so the handle
     * returned is the newest event of any other type.
     */
    @SuppressWarnings("rawtypes")
    public ITrsChangeEventHandle findLastChangeEvent()
    throws TeamRepositoryException {

    	IQueryService querySvc = (IQueryService) getService(IQueryService.class);
    	IItemQueryPage page = querySvc.queryItems(LAST_CHANGE_EVENT_QUERY,
    			IQueryService.EMPTY_PARAMETERS, 512);
    	List items = page.getItemHandles();
    	ITrsChangeEventHandle lastChangeEvent = null;
    	if( items.size() > 0) {
    		lastChangeEvent =   (ITrsChangeEventHandle) items.get(0);
    	}
    	return lastChangeEvent;
    }

    /**
     * Finds the change event with the given order, or null if there is none.
     */
    @SuppressWarnings("rawtypes")
	public ITrsChangeEventHandle findChangeEvent(long order)
    throws TeamRepositoryException {
        IQueryService queryService = (IQueryService)getService(IQueryService.class);
        // The single parameter fills the query's long argument; a page size of 1 matches the
        // query's result limit.
        IItemQueryPage itemQueryPage = queryService.queryItems(CHANGE_EVENT_ORDER_QUERY, new Object[] { order },
        1);

        List itemHandles = itemQueryPage.getItemHandles();
        if (itemHandles.size() > 0){
            return (ITrsChangeEventHandle)itemHandles.get(0);
        }
        else{
            return null;
        }
    }

    /**
     * Taken from the service context of the current thread, so the result depends on the calling
     * thread's context.
     */
    private IConfigurationHandle getCurrentConfiguration() {
        return TeamServiceContext.getCurrent().getConfiguration();
    }

    /*
     * Returns the configuration to record on the event; the current configuration
     * is used for every item.
     */
    private IConfigurationHandle getConfigurationForItem(IItemHandle itemHandle) throws TeamRepositoryException {
        // The item handle is not read; every create method records the same configuration for all
        // of its events.
        return getCurrentConfiguration();
    }
            
    private ProcessAreaRepository makeProcessAreaRepository() {
        // A new repository wrapper is made on each call, built on the repository item service.
        return ProcessAreaRepository.make(getRepositoryItemService());
    }

    /**
     * When we send an archive event, it means this resource isn't available any
     * longer, we want to notify our registered trs contributors if it happens to be a skipped
     * resource
     *
     * @param itemType
     * @param itemHandle
     * @param stateId
     */
    private void sendSkippedResourceArchiveEvent(IItemType itemType, IItemHandle itemHandle, UUID stateId, IProjectAreaHandle projectArea) {
        // Posts an archived SkippedResourceEvent to the project area. The item type, item id,
        // state id and project area id are sent as plain string values, so stateId must not be
        // null.
        IEventService eventService = (IEventService)getService(IEventService.class);
        SkippedResourceEvent event = new SkippedResourceEvent();
        event.setItemTypeName(itemHandle.getItemType().getName());
        event.setItemTypeNamespaceUri(itemHandle.getItemType().getNamespaceURI());
        event.setItemId(itemHandle.getItemId().getUuidValue());
        event.setStateId(stateId.getUuidValue());
        event.setProjectAreaItemId(projectArea.getItemId().getUuidValue());
        event.setArchived(true);
        eventService.postEvent(projectArea, event);
    }

    /**
     * Convenience method to get the previous state id of the item.
     *
     * @param itemHandle
     * @param stateId
     * @return the previous state id, or null if the item cannot be found
     */
    private UUID getPreviousStateId(IItemHandle itemHandle, UUID stateId) throws TeamRepositoryException {
    	// Any ItemNotFoundException is logged as a warning with the item type, the item id and the
    	// handle's own state id, and null is returned. Callers then skip the previous-state event
    	// instead of failing; other repository errors still propagate.
    	try {
    		return Util.getPreviousStateId(
    				(IRepositoryItemService) getService(IRepositoryItemService.class), itemHandle, stateId);
    	}
    	catch (ItemNotFoundException e) {
    		logger.warning(CLAZZ,
    				"getPreviousStateId", e, "CALM_OSLC_ITEM_NOT_FOUND_ERROR", //$NON-NLS-1$ //$NON-NLS-2$
    				new Object[] { "itemType=" //$NON-NLS-1$
    				+ itemHandle.getItemType().getName() + ", itemId=" //$NON-NLS-1$
    				+ itemHandle.getItemId() + ", stateId=" + itemHandle.getStateId() }); //$NON-NLS-1$
    		return null;
    	}
    }

}
