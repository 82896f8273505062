package com.ibm.rdm.emf.base.query;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.QueryParameter;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.repository.client.utils.RepositoryList;

public class BaseQueryManager {
	private static BaseQueryManager instance;
	
	//Property URIs of the Base model, exposed for use by other query managers.
	public static final String ID_PARAMETER = "http://galbenia.net/xmlns/alm/rm/Base/v0.1#id";
	public static final String LINK_PARAMETER = "http://galbenia.net/xmlns/alm/rm/Base/v0.1#link";
	public static final String HREF_PARAMETER = "http://galbenia.net/xmlns/alm/rm/Base/v0.1#href";
	public static final String NAME_PARAMETER = "http://galbenia.net/xmlns/alm/rm/Base/v0.1#name";
	
	//Properties read from the entries of the XQuery result set
	public static final QueryProperty<String> ID_PROPERTY = QueryProperty.newStringProperty(ID_PARAMETER);
	public static final QueryProperty<String> LINK_PROPERTY = QueryProperty.newStringProperty(LINK_PARAMETER);
	public static final QueryProperty<String> HREF_PROPERTY = QueryProperty.newStringProperty(HREF_PARAMETER);
	public static final QueryProperty<String> NAME_PROPERTY = QueryProperty.newStringProperty(NAME_PARAMETER);
	
	/**
	 * Lazily creates the single shared instance; synchronized so concurrent first calls cannot
	 * create two.
	 */
	public static synchronized BaseQueryManager getInstance() {
		if (instance == null)
			instance = new BaseQueryManager();
		return instance;
	}
	
	
	private BaseQueryManager() {
		// Nothing to do, since the parameters and properties are already above
	}
	
	// get resource-uri query
	
	/**
	 * Adds the resource URI input to the query and executes the query in the 
	 * default repository to return the ResultSet with matching resources 
	 * @param uriPortion - URI portion to match
	 * @return ResultSet
	 */
	public ResultSet getByResourceURI(String uriPortion) {
		return getByResourceURI(uriPortion, getDefaultRepository());
	}
	
	/**
	 * Adds the resource URI input to the query and executes the query in the 
	 * input repository to return the ResultSet with matching resources
	 * @param uriPortion - URI portion to match
	 * @param repository
	 * @return ResultSet
	 */
	public ResultSet getByResourceURI(String uriPortion, Repository repository) {
		XQuery searchQuery = new XQuery();
		// Entries in the result set are built as BaseEntry so callers can use the typed getters.
		searchQuery.setEntryClass(BaseEntry.class);
		// A null repository falls back to the default repository from RepositoryList instead of
		// leaving the query without one.
		searchQuery.setRepository(ensureNotNull(repository));

		// The match is on the "resource-uri" parameter set to the given portion; the query's root
		// node is this single condition.
		QueryParameter<String> uriParm = QueryParameter.customURIParameter("resource-uri");
		uriParm.is(uriPortion);
		
		searchQuery.setRootNode(uriParm);
		searchQuery.setSortBy(new QueryProperty[] { ResourceProperties.NAME });
		
		// Results come back sorted by resource name, so callers get a stable order regardless of
		// how the repository returns matches.
		return searchQuery.run(null);
	}
	
	private Repository ensureNotNull(Repository repository) {
		if (repository == null)
			return getDefaultRepository();
		return repository;
	}
	
	private Repository getDefaultRepository() {
		return RepositoryList.getInstance().getDefaultRepository();
	}
}
