/*
 * Implements the repository client facade by delegating to shared repository utilities for query
 * criteria, revision checks, property fetches, existence checks and HEAD requests. Calls that
 * target a URL first find the repository that owns it through RepositoryList and then work on that
 * repository's JFS repository. The facade also creates an RRCEditorEntryFacade for each entry and
 * exposes the default repository and repository names.
 */
package com.ibm.rdm.rrcx.ui.facade.impl.repository.client;

import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.IRepository;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.base.facade.EntryFacade;
import com.ibm.rdm.repository.client.base.facade.RepositoryClientFacade;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.IResourceQueryCriteria;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeMatcher;

public class RRCEditorRepositoryClientFacadeImpl extends RepositoryClientFacade {


	/**
	 * {@inheritDoc}
	 */
	public IResourceQueryCriteria newResourceQueryCriteria() {
		return ResourceQueryUtil.getInstance().newResourceQueryCriteria();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isRevision(String url) {
		return ResourceUtil.isRevision(url);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Entry fetchProperties(URL resourceUrl) {
		// Passes an empty property array, so no specific properties are requested for the fetch.
		return FetchProperties.fetch(resourceUrl, new NullProgressMonitor(), new QueryProperty[] {});
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean exists( String baseUrl ) throws MalformedURLException{
		// Building the URL can throw MalformedURLException, which propagates to the caller.
		return ResourceUtil.exists(new URL(baseUrl));
	}		

	
	
	
	/**
	 * {@inheritDoc}
	 */
	public String getArtifactName(final String baseUrl)
	{
		// Builds a query for a single URL that asks only for the NAME property.
		ResourceQueryUtil.ResourceQueryCriteria resCriteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
		resCriteria.setUrls(new String[] {baseUrl});
		ArrayList<QueryProperty> props = new ArrayList<QueryProperty>();
		props.add(ResourceProperties.NAME);
		resCriteria.setProperties(props);
		Results res;
		String name;
		try {
			// The repository is looked up for the URL and its first result taken. An unknown
			// repository or empty results yield an empty name.
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(new URL(baseUrl));
			if (repo == null) {
				return ""; //$NON-NLS-1$
			}
			res = ResourceQueryUtil.getInstance().getResources(repo.getJFSRepository(), resCriteria, false, new Query[1]);
			// Only the first result's name is used; any further entries are ignored.
			name = res.getEntries().isEmpty() ? "" : res.getEntries().get(0).getName(); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			// Only a malformed URL is caught here; it is logged and gives an empty name.
			RDMPlatform.log("com.ibm.rdm.rrcx.ui.facade.impl", e);
			name = ""; //$NON-NLS-1$
		}
		return name;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public RestResponse performHead(final String baseUrl) 
		throws MalformedURLException, IOException  {
		
		Repository repo  = RepositoryList.getInstance().findRepositoryForResource(new URL(baseUrl));
		// The HEAD request goes through the caching REST client, using the repository that owns
		// the URL.
		return CachingRRCRestClient.INSTANCE.performHead(repo.getJFSRepository(), baseUrl);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getResponseCode(RestResponse response){
		return response.getResponseCode();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getContentType(RestResponse response){
		// The header map is looked up with the exact key "Content-Type".
		return response.getResponseHeaders().get("Content-Type"); //$NON-NLS-1$
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IContentType getContentTypeFromStream( URL url, IContentTypeMatcher matcher) throws IOException{
		// Always throws, so content type detection from a stream is not available through this
		// facade.
		throw new UnsupportedOperationException("Removed this implementation because I don't think it ever gets called.");
	}		
	
	

	@Override
	public EntryFacade createEntryFacade(Entry entry) {
		// Each call wraps the entry in a new facade, which starts with an empty property map.
		return new RRCEditorEntryFacade(entry);
	}

	public IRepository getDefaultRepository() {
		return RepositoryList.getInstance().getDefaultRepository();
	}

	public String getName(IRepository repo) {
		// The argument must be the concrete Repository class, because the cast fails for any other
		// IRepository implementation.
		return ((Repository)repo).getName();
	}
}
