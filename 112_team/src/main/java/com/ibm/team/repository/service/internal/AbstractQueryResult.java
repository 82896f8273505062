package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Abstract class that holds the data and position state of a query result.
 * 
 */
public abstract class AbstractQueryResult {
	final static String QUERY_RESULT_CLOSED_MSG = "Query result has been closed.";
	final static String NO_MORE_ELEMENTS_MSG = "No more elements available";
	static Log LOG;
	
	/* Data Array of the result. May not be used */
	private Object[] fData;

	/* Current position in the data 
	 */
	private int fPos;

	/**
	 * End of current elements kept in fData
	 */
	private int fEnd;
	
	/** 
	 * For logging
	 */
	private Log fLog;	
	
	/**
	 * Used to get rows when working a full query.
	 */
	private QueryFetchRows fFetchRows;
	

	/**
	 * Used to set the data in the query result.
	 * 
	 * sets the end/size of the result, and resets the position to zero.
	 * 
	 * @param data
	 */
	protected void setData(Object[] data){
		// The array is stored without copying, and the position is reset to 0 with the end set to
		// its length, so a new array is read from the start.
		fData = data;
		// get ready for next
		pos(0);
		end(data.length);
	}
	
	protected Object[] getData() {
		return fData;
	}
	
	
	/**
	 * Returns the array of result columns data for the given row
	 * of the data array.
	 * 
	 * @param row
	 * @return the columns of the row
	 * @throws TeamRepositoryException
	 */
	protected Object[] getRow(int row)
			throws TeamRepositoryException {

		// Each element of the data array must itself be an Object[] holding one row's columns; a
		// wrong row index throws ArrayIndexOutOfBoundsException.
		return (Object[]) getData()[row];
	}
	
	public abstract List toList() throws TeamRepositoryException;
	
	public Log getLog() {
		return fLog;
	}

	/**
	 * Used to set the maximum position.  
	 * @param endIndex
	 */
	protected void end(int endIndex){
		fEnd = endIndex;
	}

	/**
	 * return the end position of the data.
	 * 
	 * @return
	 */
	protected int end(){
		return fEnd;
	}
	
	/**
	 * sets the current position into the data array.
	 * 
	 * @param index
	 */
	protected void pos(int index) {
		fPos = index;
	}
	
	/**
	 * Returns the current position in the data array.
	 * @return
	 */
	public int position() {
		return fPos;
	}
	
	/**
	 * returns the current position and increments the position by one.
	 * @return
	 */
	protected int posAndIncr() {
		int current = fPos;
		fPos++;	
		return current;
	}
	
	
	protected boolean isUsingResultSet() {
		if (fFetchRows != null)
			return true;
		return false;
	}
	
	/**
	 * @param fetchRows
	 */
	protected void setFetchRows(QueryFetchRows fetchRows) {
		fFetchRows = fetchRows;
	}
	
	protected QueryFetchRows getFetchRows() {
		return fFetchRows;
	}
	
	/**
	 * Resources of the row fetcher are released first; after both fields are null, isClosed
	 * reports true.
	 */
	public void close() throws TeamRepositoryException {
		if (isUsingResultSet()){
			fFetchRows.closeResources();	
			fFetchRows = null;
		}
		
		fData = null;
	}
	
	public boolean isClosed() {
		if (fData == null && fFetchRows == null)
			return true;
		return false;
	}
	
	public boolean hasNext() throws TeamRepositoryException {

		if (isClosed())
			return false;
		
		if (isUsingResultSet()) {
			// this can be called before next(), so we need to check to make sure next has been called yet
			if (!getFetchRows().hasStarted()) {
				getFetchRows().next();
			}
			return !getFetchRows().hasFinished();
		} 
		// In array mode, position equal to end means every element has been read.
		if (position() < end()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Pulls all remaining rows into the data array and drops the fetcher, switching the result
	 * from row fetching to array mode.
	 */
	protected void emptyResultSet() throws TeamRepositoryException {
		// empty what is left
		setData(getFetchRows().allData().toArray());
		
		// no longer need
		getFetchRows().closeResources();
		setFetchRows(null);		
	}
	
	protected int numberRemaining() {
		// While rows are still being fetched, this counts the whole data array and does not
		// subtract the position.
		if (isUsingResultSet())	{
			return getData().length; 
		} else {
			return (getData().length - position());
		}
	}
}
