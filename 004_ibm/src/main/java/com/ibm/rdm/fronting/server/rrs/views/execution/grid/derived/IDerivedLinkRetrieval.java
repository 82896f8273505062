package com.ibm.rdm.fronting.server.rrs.views.execution.grid.derived;

import com.ibm.rdm.fronting.server.common.link.ClientLinkList;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.views.View;

import java.util.Map;

/**
 * Interface for retrieving derived links.
 */
public interface IDerivedLinkRetrieval {

	/**
	 * Returns true if we should add derived links for the view.
	 * @param view
	 */
	boolean shouldAddDerivedLinks(View view);
	
	/**
	 * Returns true if we should request derived links
	 * 
	 * @param view
	 */
	boolean isRequestingDerivedLinks(View view);
	
	/**
	 * Retrieves derived links and returns them as a mapping from link target uri to link list for that link target
	 * 
	 * @param view
	 */
	Map<String, ClientLinkList> retrieveDerivedLinks(View view);
	
	/**
	 * Uses derived links to add derived link results to the query results
	 * 
	 * @param view
	 * @param queryResults
	 * @param derivedLinks
	 */
	void addDerivedLinks(View view, QueryResults queryResults, Map<String, ClientLinkList> derivedLinks);

}
