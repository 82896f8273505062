/*
 * Runs navigation XQueries against a repository's resource query URL and parses the returned feed
 * into navigation entries, and optionally also into resource entries. The repository constructor
 * sets the base URL and declares the nav namespace. The no-arg constructor, used for the shared
 * instance and by newQueryInstance, sets neither.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;

import java.io.InputStream;

import org.w3c.dom.Node;

public class NavigationQuery extends XQuery {

	protected boolean parseResources = false;
	
	public static final String navigation = "http://com.ibm.rdm/navigation#";

	public static final String nav_namspace = "declare namespace nav = \"http://com.ibm.rdm/navigation#\"; \n";
	public static final String x_return_src = "return $index/atom:src";
	
	
	public static NavigationQuery instance = new NavigationQuery();
				
	public NavigationQuery(){
		
	}
	
	public NavigationQuery(Repository repository) {
		//query base URL always points at the resource query URL
		setQueryBaseUrl(repository.getResourceQueryUrl());
		addNamespace(nav_namspace);
		filterAdded=true;
	}

	/**
	 * Sets the return clause of the XQuery.
	 * @param xReturn
	 */
	public void setReturn(String xReturn) {
		super.xQueryReturn = xReturn;
	}


	void parseResults(ResultSet results, InputStream response) {
		try {
			// Parse failures are logged and swallowed, so Query.doRun still goes on to postProcess
			// and marks the results OK.
			Node feed = JRSResultsParser.read(response);
			XQueryNavigationParser.parseFeed(feed, results);
			if (parseResources){
				JRSResultsParser.parseFeed(feed, results);
			}
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
	}

	@Override
	protected void addFilter() {
		
	}

	public void shouldParseForResources(boolean b){
		parseResources = b;		
	}

	@Override
	protected String getSortString(QueryProperty sort) {
		// Only the title property maps to an XQuery order clause; every other property yields an
		// empty string.
		if (sort instanceof NavigationProperties.TitleProperty){
			return "atom:title ascending";
		}
		return "";
	}

	@Override
	public XQuery newQueryInstance() {
		return new NavigationQuery();
	}

	

}
