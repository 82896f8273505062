/*
 * Manages repository change events: it builds expiration rules from configuration into a
 * ScrubberUtils on activation and stamps expiration and event time before saving. It also runs
 * filtered lookups inside a transaction and deletes events that have expired or that exceed a
 * per-category limit. The _scrubber field is shared state read by save, getScrubTime and the three
 * expiration lookups, so these work only after activate or setExpiration and before deactivate.
 * delete, scrubWithTime and scrubExcessiveEntries first require the JazzAdmins role.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.ItemFetchUtils;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.db.metadata.ChangeEventMediatorService;
import com.ibm.team.repository.service.internal.nls.Messages;
import com.ibm.team.repository.service.internal.util.ScrubberUtils;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChangeEventService extends AbstractService implements IChangeEventService,
        IInternalChangeEventService {

    private static Log _logger = LogFactory.getLog(ChangeEventService.class);

    /**
     * Replaced as a whole by setExpiration and cleared by deactivate; every expiration lookup
     * delegates to it.
     */
    private ScrubberUtils _scrubber;

    // Maximum number of change events fetched by a single scrub query.
    private static final int SCRUB_AT_ONCE = 1000;

    /**
     * Reads the three changeEvent expiration configuration properties and passes them to
     * setExpiration, so each activation picks up the current settings.
     */
    @Override
    protected void activate() {
        Integer expiration = getExpiration();
        String expirationByType = getExpirationByType();
        String expirationByCategory = getExpirationByCategory();
        setExpiration(expiration, expirationByType, expirationByCategory);
    }

    /**
     * A new ScrubberUtils replaces the old one, so a later call changes the rules used by
     * subsequent saves and lookups without reactivation.
     */
    @Override
    public void setExpiration(Integer expiration, String expirationByType,
            String expirationByCategory) {
        this._scrubber = new ScrubberUtils(expiration, expirationByType, expirationByCategory);
    }

    @Override
    public String getExpirationByCategory() {
        return getStringConfigProperty("changeEvent.expirationByCategory");
    }

    @Override
    public String getExpirationByType() {
        return getStringConfigProperty("changeEvent.expirationByType");
    }

    @Override
    public Integer getExpiration() {
        return getIntegerConfigProperty("changeEvent.expirationDefault");
    }

    @Override
    protected void deactivate() {
        this._scrubber = null;
    }

    @Override
    public void delete(IChangeEventHandle event) throws TeamRepositoryException {
        // Permission is checked before the delete, so nothing is removed for a caller the check
        // rejects.
        assertPermission("JazzAdmins");
        getService(IRepositoryItemService.class).deleteItem(event);
    }

    @Override
    public IChangeEvent save(IChangeEvent workingCopy) throws TeamRepositoryException {
    	// The scrub time's millisecond value is used as an offset from now: if getScrubTime
    	// returns a Timestamp whose getTime() is 86400000, expiration lands one day after the
    	// save. An expiration already set is kept.
    	if (workingCopy.getExpiration() == null)
    		workingCopy.setExpiration(new Timestamp(System.currentTimeMillis() + getScrubTime(workingCopy).getTime()));
    	Timestamp time = workingCopy.getTime();
    	IRepositoryItemService repoItemService = getService(IRepositoryItemService.class);
    	// With no time given, the event takes the referenced item's modified time, and falls back
    	// to the current time when there is no item or the fetch fails.
    	if (time == null)
    	{
    		IItemHandle handle = workingCopy.getItem();
    		if (handle != null)
    			try
    			{
    				IItem item = repoItemService.fetchItem(handle, new String[]{IItem.MODIFIED_PROPERTY});
    				time = ((Item)item).getModified();
    			}
    			catch (Exception ex)
    			{
    				// A failed fetch is logged at debug level and not rethrown, so the save still
    				// goes ahead with the current time.
    				String pattern = "Error retrieving item ''{0}'' for ChangeEvent. Message: {1}";
    				_logger.debug(NLS.bind(pattern, handle.getItemId().getUuidValue(), ex.getMessage()));
    				time = new Timestamp(System.currentTimeMillis());
    			}
    		else
    			time = new Timestamp(System.currentTimeMillis());
    	}
    	workingCopy.setTime(time);
        // save the new item
        IItemHandle handle = repoItemService.saveItemInTxn(workingCopy);
        String[] propertiesToFetch = ItemFetchUtils.getFetchItemProperties(workingCopy);
        return (IChangeEvent) repoItemService.fetchItem(handle, propertiesToFetch);
    }

    @Override
    public List findByQuery(final List categories, final IItemType itemType,
            final IContributorHandle author, final IContributorHandle contrib,
            final boolean authorOrContrib, final UUID processAreaId, final Timestamp since,
            final int maxResults) throws TeamRepositoryException {
        if (maxResults < 0)
            throw new IllegalArgumentException("maxResults must not be negative");

        // Runs inside runInTransaction so doFindByQuery gets a mediator bound to that transaction;
        // the untyped result is cast back to List.
        Object finalResult = getService(IInternalPrimitiveTransactionService.class)
                .runInTransaction(true, new IRepositoryRunnable() {
                    @Override
                    public Object run(final IRepositoryDataMediator txMediator)
                            throws TeamRepositoryException {
                        return doFindByQuery(categories, itemType, author, contrib,
                                authorOrContrib, processAreaId, since, maxResults, txMediator);
                    }
                });
        return (List) finalResult;
    }

    private List doFindByQuery(List categories, IItemType itemType, IContributorHandle author,
            IContributorHandle contrib, boolean authorOrContrib, UUID processAreaId,
            Timestamp since, int maxResults, IRepositoryDataMediator txMediator)
            throws TeamRepositoryException {
        // Relies on the mediator registered for the ChangeEvent type being a
        // ChangeEventMediatorService and on txMediator being an IRdbRepositoryDataMediator;
        // otherwise these casts throw ClassCastException.
        ChangeEventMediatorService mediatorService = (ChangeEventMediatorService) txMediator
                .serviceFor(RepositoryPackage.eINSTANCE.getChangeEvent());
        IMappingService mappingService = getService(IMappingService.class);
        return mediatorService.findByQuery((IRdbRepositoryDataMediator) txMediator,
                                                        mappingService, categories, itemType,
                author, contrib, authorOrContrib, processAreaId, since, maxResults);
    }

    @Override
    public int scrub() throws TeamRepositoryException {
        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        return scrubWithTime(currentTime);
    }

    /**
     * Deletes expired change events in batches and returns only the number of successful
     * deletions.
     */
    public int scrubWithTime(Timestamp scrubTime) throws TeamRepositoryException {
        if (scrubTime == null) {
            throw new IllegalArgumentException("scrubTime must not be null");
        }

        assertPermission("JazzAdmins");
        IServerQueryService queryService = getService(IServerQueryService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);

        BaseChangeEventQueryModel.ChangeEventQueryModel c = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(c);
        // Expiration is compared, at or before, with a date-time argument bound to scrubTime on
        // every run, and each run is limited to SCRUB_AT_ONCE rows.
        query.filter(c.eventExpiration()._ltOrEq(query.newDateTimeArg())).setResultLimit(
                SCRUB_AT_ONCE);
        Object[] scrubTimeParam = new Object[] { scrubTime };

        int totalDeleted = 0;
        int notDeleted = 0;

        // Ids whose deletion failed; they still match the query, so their count lets the loop tell
        // a batch of leftovers from new work.
        Set<UUID> changeEventsNotDeleted = new HashSet<UUID>();

        // The same query is re-run each pass because deleted events drop out of it. The loop ends
        // when nothing matches or when the batch is no larger than the number of earlier failures:
        // with 3 failed ids and a 3-row batch it stops instead of retrying them forever.
        while (true) {
            IItemQueryResult aResult = queryService.queryItems(query, scrubTimeParam);
            IItemHandle[] results = aResult.toHandleArray();
            try {
                if (results.length == 0) {
                    break;
                } else if (results.length <= changeEventsNotDeleted.size()) {
                    // We previously tried to delete the remaining items and
                    // failed.
                    // Give up now.
                    break;
                }

                for (IItemHandle handle : results) {
                    boolean deleted = deleteScrubbedItem(itemService, handle, changeEventsNotDeleted);
                    if (deleted) {
                        totalDeleted++;
                    } else {
                        notDeleted++;
                    }
                }
            } finally {
                // In finally so the result is released on both break paths as well as after a full
                // batch.
                aResult.close();
            }
        }

        return totalDeleted;
    }
    

    /**
     * Catches ItemNotFoundException and every other TeamRepositoryException, records the id and
     * returns false, so one bad item does not abort a batch; missing items log at debug level,
     * other failures at error level.
     */
    private boolean deleteScrubbedItem(IRepositoryItemService itemService, IItemHandle itemHandle,
            Set<UUID> changeEventsNotDeleted) {
        try {
            itemService.deleteItem(itemHandle);
            return true;
        } catch (ItemNotFoundException e) {
            // The item may already be gone; record it and only log at debug level.
            changeEventsNotDeleted.add(itemHandle.getItemId());
            _logger.debug(NLS.bind("Item not found while scrubbing: {0}", itemHandle));
        } catch (TeamRepositoryException e) {
            changeEventsNotDeleted.add(itemHandle.getItemId());
            String eventMsg = NLS.bind(Messages.getServerString("ChangeEventService.ExceptionWhileScrubbing"),
            		itemHandle, e.getMessage());
            _logger.error(eventMsg, e);
        }
        
        return false;
    }

    @Override
    public Timestamp changeEventExpirationByCategory(String category) {
        return _scrubber.changeEventExpirationByCategory(category);
    }

    @Override
    public Timestamp changeEventExpirationByType(IItemType itemType) {
        return _scrubber.changeEventExpirationByType(itemType);
    }

    @Override
    public Timestamp changeEventExpirationDefault() {
        return _scrubber.changeEventExpirationDefault();
    }

    private void assertPermission(String roleName) throws PermissionDeniedException {
        IPermissionService permissionService = getService(IPermissionService.class);
        permissionService.assertPermission(roleName); // throws
    }
    
    /**
     * Picks the later of the item-type and category expirations and uses the default only when
     * both are null: if type gives T1 and category gives a later T2, T2 is returned. A null item
     * skips the type lookup.
     */
    public Timestamp getScrubTime(IChangeEvent ce)
    {
    	Timestamp maxTime = null;
    	Timestamp time;
    	if (ce.getItem() != null)
        {
        	time = changeEventExpirationByType(ce.getItem().getItemType());
        	if (time != null)
        		maxTime = time;
        }
        time = changeEventExpirationByCategory(ce.getCategory());
        if (time != null && (maxTime == null || time.after(maxTime)))
        	maxTime = time;
        if (maxTime == null)
        	maxTime = changeEventExpirationDefault();
        return maxTime;		
    }
    
    /**
     * Counts events in the category and, when the count exceeds maxEntries, deletes the oldest
     * first by eventTime: 1200 events with maxEntries 1000 means up to 200 deletions.
     */
    @Override
    public int scrubExcessiveEntries(String category, int maxEntries)
            throws TeamRepositoryException {
        int totalDeleted = 0;
        assertPermission("JazzAdmins");
        IServerQueryService queryService = getService(IServerQueryService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);

        BaseChangeEventQueryModel.ChangeEventQueryModel c = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(c);
        query.select(query.count());
        query.filter(c.eventCategory()._eq(query.newStringArg()));
        Object[] categoryParam = new Object[]{ category };

        IDataQueryResult countResult = queryService.queryData(query, categoryParam);
        try {
            // The query should only return one row and one column
            if (countResult.hasNext()) {
                IDataRow row = countResult.nextDataRow();
                int numRecords = row.getInt(0);
                if (numRecords > maxEntries) {
                    IItemQuery itemQuery = IItemQuery.FACTORY.newInstance(c);
                    // Limited to SCRUB_AT_ONCE rows, so one call handles at most that many events
                    // however large the excess.
                    itemQuery.filter(c.eventCategory()._eq(itemQuery.newStringArg())).
                        setResultLimit(SCRUB_AT_ONCE);
                    itemQuery.orderByAsc(c.eventTime());
                    IItemQueryResult itemQueryResult = queryService.queryItems(itemQuery, new Object[]{ category });
                    try {
                        // totalDeleted counts attempts, since deleteScrubbedItem's result is not
                        // checked; a failed delete still uses one of the numRecords - maxEntries
                        // slots.
                        while (totalDeleted < (numRecords - maxEntries) && itemQueryResult.hasNext()) {
                            IItemHandle itemHandle = itemQueryResult.nextHandle();
                            Set<UUID> notDeleted = new HashSet<UUID>();
                            deleteScrubbedItem(itemService, itemHandle, notDeleted);
                            totalDeleted ++;
                        }
                    }
                    finally {
                        itemQueryResult.close();
                    }
                }
            }
        }
        finally {
            // Closed in finally whether or not the item deletions ran.
            countResult.close();

        }

        return totalDeleted;
    }


}
