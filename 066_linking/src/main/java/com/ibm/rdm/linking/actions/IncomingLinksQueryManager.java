/*
 * Finds the resources in a repository that link to a given URI and gathers display properties for
 * each. getAllIncomingLinksForURI builds a query limiting resources to the repository's namespace
 * and to a link equal to the URI. It runs the query through the query service and takes each
 * result's "resource" binding. processResultSet then fetches those resources and maps each to an
 * ILink with name, mime type, modifier and formatted date. One shared instance comes from
 * getInstance.
 */
package com.ibm.rdm.linking.actions;

import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkImpl;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.emf.common.util.URI;

public class IncomingLinksQueryManager {
	private static IncomingLinksQueryManager instance;
	/**
	 * Dates are stored as text in this medium style, and LinksIncomingHelper parses them back with
	 * the same format, so the time of day is lost.
	 */
	public static DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM);
	public static final String NAME_KEY = "name";
	public static final String ID_KEY = "id";
	public static final String MIME_TYPE_KEY = "mime_type";
	public static final String MODIFIED_BY_KEY = "modified_by";
	public static final String MODIFIED_DATE = "modified_date";
	public static final String TITLE_KEY = "title";

	
	/**
	 * Created on first use while holding the class lock.
	 */
	public static synchronized IncomingLinksQueryManager getInstance() {
		if (instance == null) {
			instance = new IncomingLinksQueryManager();
		}
		
		return instance;
	}
	
	public Map<ILink, Properties> getAllIncomingLinksForURI(URI uri, Repository repository) {
		String uriString = uri.toString();		
		StringBuffer querySB = new StringBuffer();
		
		querySB.append("dc:isPartOf");
		
		String[] namespacesForIncomingLinks = getNamespacesForIncomingLinks(repository);
		
		// getNamespacesForIncomingLinks returns exactly one URL, so the else branch runs:
		// resources URL R and uri U give "dc:isPartOf=<R> and link=<U>".
		if(1 != namespacesForIncomingLinks.length){
			querySB.append("in [");
			for(int i = 0;i < namespacesForIncomingLinks.length;i++){
				querySB.append("<");
				querySB.append(namespacesForIncomingLinks[i]);
				querySB.append(">");
				if(i != namespacesForIncomingLinks.length -1){
					querySB.append(",");
				}
			}
			querySB.append("]");
		} 
		else{
			querySB.append("=<");
			querySB.append(namespacesForIncomingLinks[0]);
			querySB.append(">");			
		}
		
		querySB.append(" and link=<");
		querySB.append(uriString);
		querySB.append(">");
		
		String[] properties = new String[]{"link"};
		// Binds the prefix h to the HTML 4.0 namespace for the query.
		String[] namespaces = new String[]{"h=http://www.w3.org/TR/REC-html40#"};
		
		RestMethodObject rmo = new RestMethodObject();
		IRequirementsRepository repo = null;
		try {
			// If uriString is not a valid URL, repo stays null and the query still runs with it.
			repo = RepositoryList.getInstance().findRepositoryForResource(new URL(uriString)).getJFSRepository();
		} catch (MalformedURLException ex) {
			
		}
		
		// Scopes the request to the projects of the given repository.
		RepositoryUtil.getInstance().setResourceContextParameter(rmo,repository.getProjects());
		
		QueryResults queryResults = QueryServiceClient.query(querySB.toString(), properties, namespaces, repo,rmo);
		List<Result> results = queryResults.getResults();

		List<String> incomingLinksFrom = new ArrayList<String>(results.size());
		for (Result r : results) {
			// The "resource" binding holds the URI of the resource containing the link.
			Binding b = r.getBindingByName("resource");
			incomingLinksFrom.add(b.getUri());
		}

		return processResultSet(incomingLinksFrom,repo);
	}
	
	private static String[] getNamespacesForIncomingLinks(Repository repo){
		return new String[]{repo.getResourcesUrl()};
	}
	


	private Map<ILink, Properties> processResultSet(List<String> uriList,IRequirementsRepository repo) {		
		Map<ILink, Properties> results = new HashMap<ILink, Properties>();
		// Copies the list into an array because the fetch takes all URIs at once.
		String[] uris = new String[uriList.size()];
		for(int i=0;i<uriList.size();i++)
			uris[i] = uriList.get(i);
		// All URIs are fetched in a single request; a URI without an entry is skipped by the loop
		// below.
		FetchProperties.FetchPropertiesMap resourceEntries = FetchProperties.fetch((Repository) repo, uris);
		
		for (String nextURI : uriList) {
			Entry resourceEntry = resourceEntries.get(nextURI);
			if (resourceEntry == null)
				continue;
			EntryLinkImpl link = new EntryLinkImpl(resourceEntry, resourceEntry.getUrl().toString());
			Properties props = new Properties();
			props.put(NAME_KEY, resourceEntry.getShortName());
			String mimeType = resourceEntry.getMimeType();
			// Drops parameters after ';', so "text/html; charset=UTF-8" becomes "text/html". A ';'
			// at index 0 is kept because pos must be positive.
			int pos = mimeType.indexOf(';');
			if(pos > 0)
				mimeType = mimeType.substring(0, pos);
			props.put(MIME_TYPE_KEY, mimeType);
			props.put(MODIFIED_BY_KEY, resourceEntry.getLastModifiedBy());
			props.put(MODIFIED_DATE, DATE_FORMAT.format(resourceEntry.getLastModifiedDate()));			
			// Results go into a HashMap, so the order of the query results is not kept.
			results.put(link, props);
		}		
		return results;
	}

	/**
	 * Wraps a fetched entry as a link whose href is the entry's URL and whose alternative text
	 * comes from Messages.
	 */
	private static class EntryLinkImpl extends ILinkImpl {
		protected EntryLinkImpl(Entry entry, String href) {		
			super(entry);		
			setHREF(href);		
			 setAlternative(Messages.IncomingLinksQueryManager_Alternative);		
		}		
	}
}
