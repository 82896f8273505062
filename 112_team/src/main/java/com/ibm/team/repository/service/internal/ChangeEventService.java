/*
 * Stores, finds and deletes change events, and works out when each one expires. On activation,
 * three config properties build the ScrubberUtils held in _scrubber, which deactivate clears.
 * save, getScrubTime and the three expiration lookups read that scrubber, so they need the service
 * to be active. save fills in a missing expiration and time, then saves the event and fetches it
 * back. delete, scrubWithTime and scrubExcessiveEntries first assert the JazzAdmins role. The two
 * scrub methods delete in batches whose size is capped by SCRUB_AT_ONCE.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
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
import com.ibm.team.repository.service.internal.util.ScrubberUtils;

import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the change event service interface.  Defines part of the public interface for
 * the IChangeEventService public service
 * 
 */
public class ChangeEventService extends AbstractService implements IChangeEventService, IInternalChangeEventService
{
	private static Log _logger = LogFactory.getLog(ChangeEventService.class);
	
	/**
	 * Holds the expiration configuration. It is null before activate and after deactivate.
	 */
	private ScrubberUtils _scrubber;
	/**
	 * Result limit for each scrub query, so a scrub never loads more than this many handles in one
	 * pass.
	 */
	private static final int SCRUB_AT_ONCE= 1000;

	/**
	 * Builds the scrubber from the configured properties, so config changes take effect only on
	 * activation or through a later setExpiration call.
	 */
	protected void activate()
    {
		Integer expiration = getExpiration();
        String expirationByType = getExpirationByType();
        String expirationByCategory = getExpirationByCategory();
        setExpiration(expiration, expirationByType, expirationByCategory);
    }
   
    /**
     * Replaces the expiration configuration.
     * @param expiration Default expiration value
     * @param expirationByType Expiration configuration by item type
     * @param expirationByCategory Expiration configuration by category
     */
    public void setExpiration(Integer expiration, String expirationByType, String expirationByCategory)
    {
    	// Swaps in a whole new scrubber instead of changing the existing one, so all three
    	// settings are replaced together.
    	_scrubber= new ScrubberUtils(expiration,expirationByType, expirationByCategory);
    }

    public String getExpirationByCategory()
    {
    	return getStringConfigProperty("changeEvent.expirationByCategory");
    }

    public String getExpirationByType()
    {
        return getStringConfigProperty("changeEvent.expirationByType");
    }

    public Integer getExpiration()
    {
        return getIntegerConfigProperty("changeEvent.expirationDefault");
    }

    protected void deactivate()
    {
        _scrubber = null;
    }
	
	/**
	 * Only allows deletion by JazzAdmins
	 */
	public void delete(IChangeEventHandle ce) throws TeamRepositoryException
	{
		assertPermission("JazzAdmins"); 
		getService(IRepositoryItemService.class).deleteItem(ce);
	}
	
	/**
	 * @see com.ibm.team.repository.common.service.IChangeEventService#save(com.ibm.team.repository.common.IChangeEvent)
	 */
	public IChangeEvent save(IChangeEvent workingCopy) throws TeamRepositoryException
	{
        // The Timestamp from getScrubTime is used as a duration: its milliseconds are added to the
        // current time. For example, a 7-day duration of 604800000 ms gives an expiration seven
        // days from now.
        if (workingCopy.getExpiration() == null)
            workingCopy.setExpiration(
                new Timestamp(
                    System.currentTimeMillis() +
                    getScrubTime(workingCopy).getTime()
                )
            );

        Timestamp time= workingCopy.getTime();
        IRepositoryItemService repoItemService = getService(IRepositoryItemService.class);
        // A missing time falls back to the referenced item's last-modified time. If there is no
        // item, or the fetch fails, the current time is used instead.
        if (time == null)
        {
            IItemHandle handle= workingCopy.getItem();
            if (handle != null)
            {
                try
                {
                    // Only the modified property is requested, because the timestamp is all that
                    // is needed here.
                    IItem item = repoItemService.fetchItem(handle, new String[] { IItem.MODIFIED_PROPERTY });
                    time= ((Item) item).getModified();
                }
                catch (Exception ex)
                {
                    // Any fetch failure is logged only at debug level, so that failure alone does
                    // not stop the save.
                    String pattern= "Error retrieving item ''{0}'' for ChangeEvent. Message: {1}";
                    _logger.debug(NLS.bind(pattern, handle.getItemId().getUuidValue(), new Object[] {ex.getMessage()}));
                    time= new Timestamp(System.currentTimeMillis());
                }
            }
            else
            {
                time= new Timestamp(System.currentTimeMillis());
            }
        }
        workingCopy.setTime(time);

        // The saved handle is fetched again with the properties ItemFetchUtils picks for this
        // event, so the caller gets the stored state rather than its own working copy.
        IItemHandle handle = repoItemService.saveItemInTxn(workingCopy);
        String[] propertiesToFetch = ItemFetchUtils.getFetchItemProperties(workingCopy);
        return (IChangeEvent)repoItemService.fetchItem(handle, propertiesToFetch);
	}
	
    /**
     * Query the database for ChangeEvent objects that match the search criteria
     */
    public List findByQuery(final List categories, final IItemType itemType, 
			final IContributorHandle author, 
			final IContributorHandle contributor, final boolean authorOrContributor, 
			final UUID processAreaId, final Timestamp since, final int maxResults) 
	throws TeamRepositoryException
	{
		// Zero passes this check; what a limit of zero means is up to the mediator service.
		if (maxResults < 0)
		{
			throw new IllegalArgumentException("maxResults must not be negative");
		}

		// The query runs inside a transaction, and the transaction's data mediator is passed to
		// doFindByQuery.
		Object finalResult= getService(IInternalTransactionService.class).runInTransaction(true, new IRepositoryRunnable(){
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException
			{
				return doFindByQuery(categories, itemType, author, contributor, authorOrContributor, 
						processAreaId, since, maxResults, txMediator);
			}
		});
		return (List)finalResult;
	}
	
	private List doFindByQuery(final List categories, final IItemType itemType, final IContributorHandle author, 
			final IContributorHandle contributor, final boolean authorOrContributor, 
			final UUID processAreaId, final Timestamp since, final int maxResults, 
			IRepositoryDataMediator txMediator) 
	throws TeamRepositoryException
	{
		// The mediator must serve ChangeEvent as a ChangeEventMediatorService and must itself be
		// an IRdbRepositoryDataMediator, because both casts below assume this.
		ChangeEventMediatorService mediatorService= (ChangeEventMediatorService)txMediator.serviceFor(RepositoryPackage.eINSTANCE.getChangeEvent());
		IMappingService mappingService= getService(IMappingService.class);
		List changeEvents= mediatorService.findByQuery((IRdbRepositoryDataMediator) txMediator, mappingService, categories, itemType, author, contributor, authorOrContributor, processAreaId, since, maxResults);
		return changeEvents;
	}

	/**
	 * Delete all change events whose expiration time has passed.
	 */
	public int scrub() throws TeamRepositoryException
	{
		final Timestamp currentTime= new Timestamp(System.currentTimeMillis());
        return scrubWithTime(currentTime);
	}

    /**
     * Deletes every change event whose expiration is at or before scrubTime and returns how many
     * were deleted.
     */
    public int scrubWithTime(Timestamp scrubTime) throws TeamRepositoryException
    {
        if (scrubTime == null)
        {
            throw new IllegalArgumentException("scrubTime must not be null");
        }
        assertPermission("JazzAdmins");
        
        
        IServerQueryService queryService = getService(IServerQueryService.class);
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
        
        BaseChangeEventQueryModel.ChangeEventQueryModel changeEventModel = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
        
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(changeEventModel);
        // The date argument is bound to scrubTime when the query runs, and each run returns at
        // most SCRUB_AT_ONCE handles.
        query.filter(changeEventModel.eventExpiration()._ltOrEq(query.newDateTimeArg())).setResultLimit(SCRUB_AT_ONCE);
        
        Object[] scrubTimeParam = new Object[] { scrubTime };
        
        int totalDeleted = 0;
        boolean hasMore = true;
        // Re-run the limited query until no expired events are left
        while (hasMore)
        {
            // Deleted events no longer match, so each pass gets the next batch. For example, 2500
            // expired events take passes of 1000, 1000 and 500, then one empty pass ends the loop,
            // and the method returns 2500.
            IItemQueryResult aResult = queryService.queryItems(query, scrubTimeParam);
            try
            {
                // Reset before each pass so that only a pass which actually deletes something
                // triggers another query.
                hasMore = false;
                while (aResult.hasNext())
                {
                    hasMore = true;
                    itemService.deleteItem(aResult.nextHandle());
                    totalDeleted++;
                }
            }
            finally
            {
                // Closed in finally so the result is released even when a delete throws.
                aResult.close();
            }
        }
        return totalDeleted;
    }

	/**
	 * Return the default expiration duration for the supplied category.
	 */
	public Timestamp changeEventExpirationByCategory(String category)
	{
		// All three expiration lookups delegate to the current scrubber and return a duration, not
		// a point in time.
		return _scrubber.changeEventExpirationByCategory(category);
	}
	
	/**
	 * Return the default expiration duration for the supplied type.
	 */
	public Timestamp changeEventExpirationByType(IItemType itemType)
	{
		return _scrubber.changeEventExpirationByType(itemType);
	}

    /**
     * Return the default expiration duration.
     */
    public Timestamp changeEventExpirationDefault()
    {
    	return _scrubber.changeEventExpirationDefault();
    }
    
	/**
	 * Used before any query or delete, so a caller without the role changes nothing.
	 */
	private void assertPermission(String roleName) throws PermissionDeniedException 
    {
        IPermissionService permissionService = getService(IPermissionService.class);
        permissionService.assertPermission(roleName);
    }
	
	/**
	 * Picks the later of the type and category durations. For example, type 30 days and category
	 * 90 days gives 90 days. The type is checked only when the event references an item, and the
	 * default is used only when neither lookup returns a value.
	 */
	public Timestamp getScrubTime(IChangeEvent ce)
	{
        // Use the later of the type and category expirations, falling back to the default
		Timestamp maxTime= null;
		if (ce.getItem() != null)
		{
			Timestamp time= changeEventExpirationByType(ce.getItem().getItemType());
			if (time != null)
            {
		    	maxTime= time;
        	}
		}
        Timestamp time= changeEventExpirationByCategory(ce.getCategory());
    	// A category value replaces the type value only when it is strictly later.
    	if ((time != null) && ((maxTime == null) || time.after(maxTime)))
    	{
    		maxTime= time;
    	}
    	if (maxTime == null)
    	{
            maxTime= changeEventExpirationDefault();
    	}
		return maxTime;
	}
	
	/**
	 * Deletes the oldest events in a category until at most maxEntries remain, within one limited
	 * pass. For example, 1500 records with a maximum of 200 need 1300 deletions, but the query
	 * returns only 1000 handles, so 1000 are deleted and 1000 is returned.
	 */
	public int scrubExcessiveEntries(String category, int maxEntries) throws TeamRepositoryException {
		int totalDeleted = 0;
		assertPermission("JazzAdmins");
		IServerQueryService queryService = getService(IServerQueryService.class);
		IRepositoryItemService itemService = getService(IRepositoryItemService.class);
		BaseChangeEventQueryModel.ChangeEventQueryModel changeEventModel = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		// See how many records there are
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(changeEventModel);
		query.select(query.count());
		query.filter(changeEventModel.eventCategory()._eq(query.newStringArg()));
		Object[] categoryParam = new Object[] { category };
		IDataQueryResult countResult = queryService.queryData(query, categoryParam);
		try {
			if (countResult.hasNext()) {
				IDataRow row = countResult.nextDataRow();
				// The row's single column is the matching count from query.count().
				int numRecords = row.getInt(0);
				if (numRecords > maxEntries) {
					IItemQuery itemQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(changeEventModel);
					itemQuery.filter(changeEventModel.eventCategory()._eq(itemQuery.newStringArg())).setResultLimit(SCRUB_AT_ONCE);
					// Ascending event time puts the oldest events first, so those are the ones
					// deleted.
					itemQuery.orderByAsc(changeEventModel.eventTime());
					 
					IItemQueryResult itemQueryResult = queryService.queryItems(itemQuery, new Object[] { category });
					try {
						// Stops at the number of excess records or when the limited result runs
						// out, whichever comes first.
						while (totalDeleted < numRecords - maxEntries && itemQueryResult.hasNext()) {
			                    itemService.deleteItem(itemQueryResult.nextHandle());
			                    totalDeleted++;
						}
					} finally {
						itemQueryResult.close();
					}
				}
			}
		} finally {
			// The count result stays open until the item deletions finish and is closed here even
			// on failure.
			countResult.close();
		}
		return totalDeleted;
	}
}
