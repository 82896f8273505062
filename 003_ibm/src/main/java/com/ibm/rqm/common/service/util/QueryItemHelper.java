package com.ibm.rqm.common.service.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;

public class QueryItemHelper<T extends IItemQueryModel> extends QueryHelper<T>
{
	private IQueryService queryService = null;
	
	private IItemQuery itemQuery = null;
	
	public QueryItemHelper(IQueryService queryService, T model)
	{
		super(model);
		this.queryService = queryService;
		queryPageSize = 512;
	}
	
	public IItemQuery query()
	{
		if (itemQuery == null)
			itemQuery = (IItemQuery)IItemQuery.FACTORY.newInstance((IItemQueryModel)model());
		return itemQuery;
	}
	
	public void _join(IItemQueryModel existsModel, IField queryField, IField existsField, IPredicate existsPredicate)
	{
		// Replaces any predicate already built with _and or _or instead of combining with it.
		setPredicate(((IItemQueryModel)model())._exists(existsModel, queryField, existsField, existsPredicate));
	}

	// run a new query from the first position
	public ItemQueryResult executeItemQuery() throws TeamRepositoryException{
		return executeItemQuery(null, 0);
	}

	// if fetchQueryToken is given, the page at fetchStartPosition is fetched with that token;
	// otherwise a new query is run using the query helper query.
	// The result holds the query token and next start position to continue with.
	public ItemQueryResult executeItemQuery(UUID fetchQueryToken, int fetchStartPosition) throws TeamRepositoryException
	{
		IItemQueryPage page=null;
		// The filter is set again on every call, including page fetches, so a predicate changed
		// between calls affects only new queries.
		query().filter(predicate());
		
		// With a token, only the page at fetchStartPosition is fetched; the predicate and
		// parameters are not sent again.
		if( fetchQueryToken != null ) // query token to be used to fetch the next page
			page = (IItemQueryPage) queryService.fetchPage(fetchQueryToken, fetchStartPosition, queryPageSize);
		else // new query token needs to be generated
			page = (IItemQueryPage)queryService.queryItems(itemQuery, 
					getParameters().toArray(), 
					queryPageSize);
		
		ItemQueryResult result = new ItemQueryResult( this );
		while( true )
		{
			result.handles.addAll(page.getItemHandles());
			// processSinglePage stops after one page, so the result keeps the token and next
			// position for paging later.
			if (!page.hasNext() || processSinglePage)  // only one page, we are done
			{
				break;
			}

			page = (IItemQueryPage)queryService.fetchPage(page.getToken(), page.getNextStartPosition(), queryPageSize);
		}
		
		// Token, size and position come from the last page read, so a caller can go on from where
		// this call stopped.
		result.queryToken = page.getToken();
		result.totalResultSize = page.getResultSize();
		result.nextStartPosition = page.getNextStartPosition();
		
		return result;
	}
	
	/*
	 * executeItemQuery() executes a query against the repository and returns the handles, plus useful information for paging thru the entire set.
	 */
	public static class ItemQueryResult 
	{
		
		private List<IItemHandle> handles = new ArrayList<IItemHandle>();
		
		private List<IItem> itemList = null;
		
		/**
		 * -1 means not yet set; nextStartPosition stays -1 too when there is no next page, and
		 * processItems uses that to stop.
		 */
		private int totalResultSize = -1;
		
		private int nextStartPosition = -1;
		
		UUID queryToken = null;
		
		QueryItemHelper queryHelper;
		
		public ItemQueryResult( QueryItemHelper queryHelper ){ this.queryHelper = queryHelper; }
		
		public List<?extends IItemHandle>getItemHandles()
		{
			return handles;
		}
		
		public List<?extends IItem> getItems (IRepositoryItemService itemService) throws TeamRepositoryException
		{
			if (itemList == null)
			{
				// Fetched in bulk once and cached; later calls return the same list even if the
				// repository changes.
				itemList = PagedQueryUtil.fetchItemsBulkList(handles.toArray(new IItemHandle[0]), IRepositoryItemService.COMPLETE, itemService);
			}
			return itemList;
		}
		
		/*
		 * Passes every fetched item to the collector, then keeps fetching the following pages
		 * until there are no more items or the collector stops processing.
		 */
		public void processItems(IRepositoryItemService itemService, ItemQueryCollector collector) throws TeamRepositoryException{
			List<?extends IItem> items = getItems(itemService);
			// An empty page ends processing, as does a nextStartPosition of -1.
			while (items.size()>0){
				for (IItem item : items){
					// Null entries in the bulk result are skipped and not passed to the collector.
					if (item != null){
						collector.handleItem(item); // TODO How do you generify the IItem with the collectors requirements?
					}
				}
				
				// Checked only after a whole page, so a stop request inside handleItem still lets
				// the rest of that page through.
				if(!collector.continueProcessing || nextStartPosition == -1){
					break;
				}
				//a long query might expire, in such case start over again and continue from the same position.
				ItemQueryResult result;
				try{
					result = queryHelper.executeItemQuery(this.queryToken, nextStartPosition);
				}catch (QueryExpiredException e){
					if (queryHelper.continueOnQueryExpired){
						// The new query starts at position 0 to get a fresh token, and its first
						// page is then replaced by the page at the saved position.
						result = queryHelper.executeItemQuery(null, 0); // query to get new token
						result = queryHelper.executeItemQuery(result.queryToken, nextStartPosition);
					}else{
						throw e;
					}
				}
				
				queryToken = result.queryToken;
				nextStartPosition = result.nextStartPosition;
				items = result.getItems(itemService);
			}
		}
		
		public UUID getQueryToken(){
			return this.queryToken;
		}
		
		public int getQueryResultSize(){
			return this.totalResultSize;
		}
		
		public int getNextStartPosition(){
			return nextStartPosition;
		}
	}
	
	public static abstract class ItemQueryCollector<T extends IItem> {
		
		boolean continueProcessing = true;
		
		public abstract void handleItem(T item) throws TeamRepositoryException;
		
		public void stopProcessingItems(){
			continueProcessing = false;
		}
		
	}
}
