/*
 * Represents a repository folder as a resource with the folder MIME type, holding a description,
 * an item count, a creator id and a relative URI made from the last three segments of its URL.
 * Fetching properties reads the folder entry from the repository that owns the URL and links a new
 * parent folder made from the entry's parent URL. getAncestors walks those parent links upward.
 * Equality compares URL strings with any ResourceImpl.
 */
package com.ibm.rdm.tag;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.FolderEntry;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.base.facade.IFolderTag;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class FolderTag extends ResourceImpl implements IFolderTag  {

	protected URI uri;
	protected String description;
	protected long count;
	protected String creatorId;
	
	FolderTag parent;
	public static final String FOLDER_CONTENT_TYPE = "application/x-com.ibm.rdm.folders+xml";
	
	public FolderTag(URL url)
	{
		super(url);
		updateURI();
		mimeType = FOLDER_CONTENT_TYPE;
	}
	
	public FolderTag(URL url, String projectName, String name, String description)
	{
		super(url, projectName, name);
		this.description = description;
		updateURI();
		mimeType = FOLDER_CONTENT_TYPE;
	}
	
	/**
	 * Recursive, nearest first: a parent P whose own parent is G yields [P, G]. A parent made by
	 * fetchProperties2 has no parent until that parent is fetched too, so one fetch adds one
	 * level.
	 */
	public List<FolderTag> getAncestors()
	{
		ArrayList<FolderTag> ancestors = new ArrayList<FolderTag>();
		if (parent != null)
		{
			ancestors.add(parent);
			ancestors.addAll(parent.getAncestors());
		}
			
		return ancestors;
	}
	
	public void setParent(FolderTag parent) {
		this.parent = parent;
	}
	
	@Override
	public Entry fetchProperties2(IProgressMonitor pm,
			QueryProperty... properties) {
		FolderEntry fetchedEntry = (FolderEntry) FetchProperties.fetch(
				RepositoryList.getInstance().findRepositoryForResource(this.url).getJFSRepository(),	url.toString(), FolderEntry.class);
		
		String parentUrl = (String) fetchedEntry.getProperty(ResourceProperties.PARENT_FOLDER); 
		// A missing parent URL leaves any earlier parent in place. A malformed one is logged, and
		// the parent is also left unchanged.
		if (parentUrl != null)
		{
			try {
				FolderTag parent = new FolderTag(new URL(parentUrl));
				setParent(parent);
				
			} catch (MalformedURLException e) {
			   RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
			}
			
		}
		return fetchedEntry;
	}

	@Override
	public FolderTag clone() {
		// Only the URL, project, name and description carry over, so the copy starts with no
		// parent, a zero count and no creator.
		return new FolderTag(url, projectName, name, description);
	}
	
	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof ResourceImpl)
		{
			ResourceImpl resource = (ResourceImpl) o;
			// When either URL is null the result is false, even if both are null.
			if (resource.getURL() != null && getURL() != null)
				result = getURL().toString().equals(resource.getURL().toString());
		}
		
		return result;
	}

	
	public void setUrl(URL url) {
		this.url = url;
		// The relative URI is only rebuilt here and in the constructors, so it tracks the URL only
		// through this setter.
		updateURI();
	}

	public void updateURI()
	{
		if (url != null)
		{	
			// Empty trailing segments are dropped by split. Fewer than three segments make the
			// loop start below zero and throw ArrayIndexOutOfBoundsException.
			String[] segments = getURL().toString().split(RDMConstants.FORWARD_SLASH);
		    StringBuffer sb = new StringBuffer();
		    for (int i = segments.length - 3; i < segments.length; i++) {
		      sb.append(RDMConstants.FORWARD_SLASH);  
		      sb.append(segments[i]);
		    }
		    uri = URI.create(sb.toString());
		}
	}

	public URI getRelativeUri() {
		return uri;
	}
	
	@Override
	public Repository getRepository()
	{
		return RepositoryList.getInstance().findRepositoryForResource(getURL());
	}
	
	
	public String getRelativeUrl()
	{
		// Throws NullPointerException when the URL was null, because uri is then never set.
		return uri.toString();
	}

	public String getDescription() {
		return description;
	}

	public void setName(String name) {
		this.name = name;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setCount(String count) {
		if (count != null)
			this.count = Long.valueOf(count);
		else
			this.count = new Long(0);
	}
	public long getCount() {
		return this.count;
	}
	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String userId) {
		this.creatorId = userId;
	}
	
}
