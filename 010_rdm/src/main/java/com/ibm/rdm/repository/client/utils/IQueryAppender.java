package com.ibm.rdm.repository.client.utils;

/**
 * Hook for changing a query string before it runs; DEFAULT leaves queries as they are and doesn't
 * merge default results.
 */
public interface IQueryAppender {
	//returns the query with an OSLC query fragment inserted into its query clause
	//default implementation returns the query unchanged
    public String appendToQuery(String query);
    
    //Default implementation returns false
    public boolean mergeDefaultQueryResults();
    
    public static IQueryAppender DEFAULT = new IQueryAppender(){
    	public String appendToQuery(String query){
    		return query;
    	}

    	public boolean mergeDefaultQueryResults() {
			return false;
		}	
    	
    };
}
