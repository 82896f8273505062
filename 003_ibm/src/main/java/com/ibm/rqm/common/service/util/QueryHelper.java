package com.ibm.rqm.common.service.util;

import com.ibm.rqm.common.item.enhance.impl.EnhancedItemFactory;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class QueryHelper<T extends IQueryModel>
{
	private IQueryModel model = null;
	
	private List<Object> parameterArguments = new ArrayList<Object>();
	
	private IPredicate predicate = null;
	
	/**
	 * Zero until a subclass or setPageSize gives it a value; both helpers shown here set 512.
	 */
	protected int queryPageSize=0;
	
	// Indicates whether only the first page of any query should be processed. 
	// If true, only the first page of any query will be processed. 
	// If false, then all pages will be processed.
	protected boolean processSinglePage = false;
	
	// Indicates if the tool should continue processing if a query expires
	protected boolean continueOnQueryExpired = false;
	
	public QueryHelper (T model)
	{
		this.model = model;
	}
	
	public T model()
	{
		return (T)this.model;
	}
	
	public abstract IQuery query();
	
	protected IPredicate predicate()
	{
		return this.predicate;
	}
	
	protected void setPredicate(IPredicate predicate)
	{
		this.predicate = predicate;
	}
	
	public void addParameter (Object parameterValue)
	{
		parameterArguments.add(parameterValue);
	}

	/**
	 * The live list is returned, and bound predicates append their values to it, so the order of
	 * binding has to match the order of the parameters in the query.
	 */
	public List<Object> getParameters()
	{
		return parameterArguments;
	}
	
	/**
	 * A bound predicate MUST bind a value
	 * so that the query processor will recognize a query has been changed.
	 * Otherwise the query will return a result from the cache, which is often wrong.
	 */
	public IPredicate getBoundInListStringPredicate (IStringField field, String[] strings)
	{
		return CommonUtils.getBoundInListStringPredicate(field, strings, getParameters (), query());
	}

	/**
	 * A bound predicate MUST bind a value
	 * so that the query processor will recognize a query has been changed.
	 * Otherwise the query will return a result from the cache, which is often wrong.
	 */
	public IPredicate getBoundInListUUIDPredicate (IUUIDField field, List<? extends IItemHandle> items)
	{
		// For example, three handles give a three-element UUID array, in list order.
		UUID []uuids = new UUID[items.size()];
		for (int i=0; i<items.size(); i++)
		{
			uuids[i] = items.get (i).getItemId();
		}
		return CommonUtils.getBoundInListUUIDPredicate(field, uuids, getParameters (), query());
	}

	/**
	 * A bound predicate MUST bind a value
	 * so that the query processor will recognize a query has been changed.
	 * Otherwise the query will return a result from the cache, which is often wrong.
	 */
	public IPredicate getBoundInListUUIDPredicate (IUUIDField uuidField, UUID []uuids)
	{
		return CommonUtils.getBoundInListUUIDPredicate(uuidField, uuids, getParameters (), query());
	}
	
	/**
	 * The first call just stores p; later calls combine it with AND onto the predicate built so
	 * far, so the calls nest left to right.
	 */
	public void _and(IPredicate p)
	{
		if (predicate == null)
		{
			predicate = p;
		}
		else
		{
			predicate = predicate._and(p);
		}
	}

	/**
	 * Like _and, but combined with OR; mixing _and and _or calls groups them in call order, not by
	 * operator precedence.
	 */
	public void _or(IPredicate p)
	{
		if (predicate == null)
		{
			predicate = p;
		}
		else
		{
			predicate = predicate._or(p);
		}
	}
	
	public void setPageSize(int size)
	{
		this.queryPageSize = size;
	}
	
	// When a page is returned, this field indicates if all subsequent pages should be processed or just the first page.
	// By default, this is set to false, since queries should process all pages during a processing event.
	public void setProcessSinglePage(boolean processSinglePage)
	{
		this.processSinglePage = processSinglePage;
	}
	
	// When a query expires, continue on by making a new request.
	// Continuing on can cause duplicate rows to be returned if items in the db are changed between query calls.
	public void setContinueOnQueryExpired(boolean continueWhenExpired)
	{
		this.continueOnQueryExpired = continueWhenExpired;
	}
	
	/**
	 * Returns the items matching the query that were added in the current transaction but not yet committed.
	 *  
	 * @param itemService
	 * @return
	 * @throws TeamRepositoryException
	 */
	public List<? extends IItem>getNewUncommittedItems (IRepositoryItemService itemService) throws TeamRepositoryException
	{
		List<IItem> newItems = new ArrayList<IItem>();
		List<IItemHandle> itemsSaved = new ArrayList<IItemHandle>();
		List<IItemHandle> itemsDeleted = new ArrayList<IItemHandle>();
		// Fills the two lists with handles saved and deleted in the current transaction that match
		// this query; deleted items are ignored here.
		itemService.itemsModifiedInTxn(query(), itemsSaved, itemsDeleted ); 
		
		for (IItemHandle itemSaved : itemsSaved)
		{
			// Items added in the txn context could be new items, which don't exist in the database,
			// or new versions of items that don't yet exist.  If it only exists in the txn, then it will
			// throw an exception when the additional attributes are fetched.
			IItem savedItem = EnhancedItemFactory.INSTANCE.enhanceAsSelfFetchingItemHandle(itemSaved, itemService).getFullState();
			// A fetch that fails with ItemNotFoundException shows the item exists only in the
			// transaction, so only those items are returned; items already in the database are
			// skipped.
			try{
				itemService.fetchAllStates((IAuditableHandle)savedItem);
			}catch (ItemNotFoundException e){
				// A new item not available in the database yet
				newItems.add(savedItem);
			}
		}
		
		return newItems;
	}
	
	public static void startSQLLogging ()
	{
		// Level ALL on these two named log4j loggers turns on all query and SQL transaction
		// logging until stopSQLLogging sets them to OFF.
		Logger.getLogger( "ejbQlLogger" ).setLevel( Level.ALL );
	    Logger.getLogger( "sqlTxLogger" ).setLevel( Level.ALL );
	}
	
	public static void stopSQLLogging ()
	{
		Logger.getLogger( "ejbQlLogger" ).setLevel( Level.OFF );
	    Logger.getLogger( "sqlTxLogger" ).setLevel( Level.OFF );
	}
	
}
