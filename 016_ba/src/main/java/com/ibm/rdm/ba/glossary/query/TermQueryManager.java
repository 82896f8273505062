/*
 * Lazily created singleton that looks up glossary terms by name through TermQuery.getTermsByName,
 * always passing false as the first argument. The URL is either the default repository's or one
 * supplied by the caller. The glossary listing and the in-glossary lookups by name or id return a
 * new ResultSet built from null and TermEntry.class.
 */
package com.ibm.rdm.ba.glossary.query;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.TermEntry;
import com.ibm.rdm.repository.client.query.TermQuery;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.URL;

public class TermQueryManager {
	
	private static TermQueryManager instance;
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized TermQueryManager getInstance(){
		if (instance == null){
			instance = new TermQueryManager();
		}
		return instance;
	}
	
	private TermQueryManager(){	
	}	
	
	public ResultSet getByTermName(String name) throws Exception {
		// Uses the URL of the default repository from RepositoryList at each call, so a change of
		// default takes effect on the next query.
		return TermQuery.getTermsByName(false, name, getDefaultRepository().getUrl()); 
	}	
	
	public ResultSet getPartialTermNameByRepo(String name, URL url) throws Exception {
		return TermQuery.getTermsByName(false, name, url);
	}
	
	public ResultSet getTermNameByRepo(String name, URL url) throws Exception {
		// Pure delegation, so this gives exactly the same results as getPartialTermNameByRepo.
		return getPartialTermNameByRepo( name, url );
	}
	
	public ResultSet getAvailableGlossaries(Repository repository) throws Exception {
		return new ResultSet(null, TermEntry.class);
	}
	
	public ResultSet getTermByNameInGlossary(String name, URL url) {
		return new ResultSet(null, TermEntry.class);
	}

	public ResultSet getTermByIdInGlossary(String id, URL url) {
		return new ResultSet(null, TermEntry.class);
	}
	
	private Repository getDefaultRepository() {
		return RepositoryList.getInstance().getDefaultRepository();
	}
}
