/*
 * Holds the fetched query properties of a repository entry in a map keyed by property, and the
 * typed getters read their values from that map. setProperty fills the map, and its override flag
 * decides whether an existing value is replaced. The project is resolved lazily from the resource
 * context id, but only after setRepository has been called. primCopy moves every property and the
 * repository onto another entry.
 */
package com.ibm.rdm.rrcx.ui.facade.impl.repository.client;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.repository.client.base.facade.EntryFacade;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.IQueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.ResourceUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RRCEditorEntryFacade extends EntryFacade.AbstractEntryFacade implements EntryFacade{
	public RRCEditorEntryFacade(Entry entry){super(entry);}
	/**
	 * getProperty casts values unchecked, so each stored value must match its property's type
	 * parameter; setProperty's generic signature keeps them matched.
	 */
	private Map<QueryProperty,Object> properties = new HashMap<QueryProperty,Object>();
	private Project project;
	private Repository repository;

	public <T> void setProperty( IQueryProperty<T> p, T value, boolean override ){
		// Without override, a value is stored only when the key is absent or maps to null, so the
		// first non-null value wins.
		if(override || properties.get(p)==null){
			properties.put((QueryProperty)p, value);
		}
	}

	public String getLastModifiedBy() {
		User user = getProperty(ResourceProperties.LAST_MODIFIED_BY);
		// Returns null if LAST_MODIFIED_BY was never set.
		return user == null ? null : user.getUserId();
	}

	public Date getLastModifiedDate() {
		return getProperty(ResourceProperties.LAST_MODIFIED);
	}

	public String getMimeType() {
		return getProperty(ResourceProperties.CONTENT_TYPE);
	}

	
	public Date getCreatedDate() {
		return getProperty(ResourceProperties.CREATED);
	}
	
	public String getETag() {
		return getProperty(ResourceProperties.ETAG);
	}

	public String getShortName() {
		// Without a title, the name is the last path segment of the wrapped entry's resource URL,
		// so ".../folder/spec" gives "spec" and a trailing slash gives an empty string.
		String name = getProperty(ResourceProperties.TITLE);
		if( null==name ){
			String url = entry.getResourceUrl();
			if( null==url ){
				name = "internal server error: no url returned";
			} else {
				name = url.substring(url.lastIndexOf("/")+1);
			}
		}
		return name;
	}

	public IQueryProperty[] getPropertiesForDescribe() {
		return ResourceUtil.SUPPORTED_RESOURCE_FETCH_PROPERTIES;
	}

	public <T> T getProperty(IQueryProperty<T> prop) {
		return (T) properties.get(prop);
	}

	public String toString(){
		StringBuffer result = new StringBuffer();
		for( Iterator<Map.Entry<QueryProperty, Object>> it = properties.entrySet().iterator(); 
			it.hasNext();){
			Map.Entry<QueryProperty, Object> e = it.next();
			// Produces one line per property in the form "key ==> value", in the map's iteration
			// order.
			result.append(e.getKey()).append(" ==> ").append(e.getValue().toString()).append("\n");
		}
		return result.toString();
	}

	public void setRepository(Repository r) {
		repository=r;
	}

	public String getProjectName(){
		// The name comes from the wrapped entry's project, not from the project that getProject
		// resolves through this map.
		Project p=entry.getProject();
		return p==null?null:p.getName();
	}

	public Project getProject() {
		// The resolved project is cached. If the repository or context id is missing, or the
		// lookup returns null, the lookup is retried on the next call.
		if( null==project && null!=repository ){
			String id = getProperty(ResourceProperties.RESOURCE_CONTEXT_ID);
			if(null!=id){
				project = ProjectUtil.getInstance().getProjectByResourceContextId( repository, id);
			}
		}
		return project;
	}

	public URL getUrl() {
		URI u = getProperty(ResourceProperties.URL); 
		URL url=null;
		// A URL property that does not form a valid URL prints a stack trace and yields null.
		if(u!=null){ try { url = new URL(u.toString()); } catch (MalformedURLException e) {e.printStackTrace(); }}
		return url;
	}	

	public String getResourceUrl() {
		URI u = getProperty(ResourceProperties.URL);
		return u == null ? null : u.toString();
	}

	public void primCopy(Entry newEntry) {
		for (Map.Entry<QueryProperty, Object> e : properties.entrySet()) {
			// Override is true, so values already in the new entry are replaced by this entry's
			// values.
			newEntry.setProperty(e.getKey(), e.getValue(), true);
		}
		newEntry.setRepository(repository);
	}
	
	
}
