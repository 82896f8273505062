package com.ibm.rqm.common.service.util;

import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IQueryModel;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IQueryService;

public class QueryDataHelper<T extends IQueryModel> extends QueryHelper<T>
{
	private IQueryService queryService = null;
	
	private IDataQuery dataQuery = null;
	
	public QueryDataHelper(IQueryService queryService, T model)
	{
		super(model);
		this.queryService = queryService;
		queryPageSize = 512;
	}
	
	public IDataQuery query()
	{
		if (dataQuery == null)
			dataQuery = (IDataQuery)IDataQuery.FACTORY.newInstance(model());
		return dataQuery;
	}
	
	/*
	 * DataQueryCollector is an abstract class that allows the using code to handle data rows individually.
	 * This allows the using code to process large sets of data without having to keep references to all the data items all at once.
	 */
	public static abstract class DataQueryCollector {
		
		/**
		 * Checked by executeDataQuery after every row, so a stop request takes effect before the
		 * next row.
		 */
		boolean continueProcessing = true;
		
		public abstract void handleRow(IDataRow row) throws TeamRepositoryException;
		
		public void stopProcessingRows(){
			continueProcessing = false;
		}
	}
	
	/*
	 * executeDataQuery
	 * @param field: the select field that is executed in the data query and these values are retrieved by caller
	 * @param collector: the collector determines what action is completed for each row of selected data retrieved
	 */
	public void executeDataQuery(ISelectionElement field, DataQueryCollector collector) throws TeamRepositoryException
	{
		executeDataQuery(new ISelectionElement[] {field}, collector);
	}
	
	/*
	 * executeDataQuery
	 * @param selectionElements: the select property tuple is retrieved using these selection elements
	 * @param collector: the collector determines what action is completed for each row of selected data retrieved
	 */
	public void executeDataQuery(ISelectionElement[] selectionElements, DataQueryCollector collector) throws TeamRepositoryException
	{
		// The filter and selection are set on the cached query each time, so calling this method
		// again replaces what the earlier call set.
		query().filter(predicate());
		query().select(selectionElements);

		// The page-size limit is sent with both the first query and each fetchPage call, so every
		// page holds at most queryPageSize rows.
		IDataQueryPage page = queryService.queryData(dataQuery, getParameters().toArray(), queryPageSize);
		while (collector.continueProcessing){
			for (int i = 0; i < page.getSize(); i++) {
				collector.handleRow(page.getRow(i));
				if (!collector.continueProcessing){
					break;
				}
			}
			// Checked after the inner loop so a stop inside handleRow ends paging without another
			// fetch; processSinglePage still lets the whole first page through.
			if (!collector.continueProcessing || !page.hasNext() || processSinglePage)  // no more pages in the query, or stopped processing rows
			{
				break;
			}
			// Read before fetching so the same position can be requested again if the token has
			// expired.
			int nextStartIndex = page.getNextStartPosition(); 
			try
			{
				page = (IDataQueryPage) queryService.fetchPage(page.getToken(), nextStartIndex, queryPageSize);
			}
			catch (QueryExpiredException e)
			{
				if (continueOnQueryExpired)
				{
					//a long query might expire, so start over again and continue from the same position.
					page = queryService.queryData(dataQuery, getParameters().toArray(), queryPageSize);
					page = (IDataQueryPage) queryService.fetchPage(page.getToken(), nextStartIndex, queryPageSize);
				}
				else
				{
					throw e;
				}
			}
		}
		
	}
	
}
