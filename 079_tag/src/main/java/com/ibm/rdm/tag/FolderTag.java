package com.ibm.rdm.tag;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.NavigationProperties;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.FolderEntry;
import com.ibm.rdm.repository.client.query.model.properties.FolderProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.base.facade.IFolderTag;
import com.ibm.rdm.tag.ex.ExtendedFolderTag;
import com.ibm.rdm.tag.util.FolderUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A utility class used to model the Folders used by the Tag and Folder Navigation APIs. A folder is a
 * container of link references to RDM artifacts. <br/><br/> This class encapsulates the following properties from
 * {@link Entry}:
 * <ul>
 * <li><code>URL</code></li>
 * <li><code>URI</code></li>
 * <li><code>Project Name</code></li>
 * <li><code>name</code></li>
 * <li><code>description</code></li>
 * <li><code>mimeType</code></li>
 * </ul>
 */
public class FolderTag extends Tag implements IFolderTag {

	/**
	 * Cached parent; filled lazily by getParent, or set directly from an entry's parent property
	 * or by fetchProperties.
	 */
	FolderTag parent;
	private Repository repository;
	protected Folder folder;
	
	/**
	 * 
	 * @param url
	 * 				- the url of the folder
	 */
	public FolderTag(URL url) {
		super(url);
		this.term = Term.FOLDER;
		mimeType = "application/x-com.ibm.rdm.folders+xml"; //$NON-NLS-1$
	}

	public FolderTag(URL url, String projectName, String name) {
		super(url, projectName, name);
		this.term = Term.FOLDER;
		mimeType = "application/x-com.ibm.rdm.folders+xml"; //$NON-NLS-1$
	}

	/**
	 * Unlike the other constructors this leaves term at TAG and mimeType at the Atom entry type
	 * set by Tag; folder must be non-null because its title is read before anything else.
	 */
	public FolderTag(URL url, Repository repository, Folder folder, String projectName) {
		super(url, projectName, folder.getTitle());
		this.repository= repository;
		this.folder = folder;
		setDescription(folder.getDescription());
	}

	/**
	 * Creation never fails because of a bad parent reference: the error is logged and the tag is
	 * left without a parent.
	 */
	public FolderTag(Entry entry) {
		super(entry);
		this.term = Term.FOLDER;
		
		// Extract at least the parent property that's required to build the tree
		URI parentUri = entry.getProperty(NavigationProperties.PARENT);
		if (parentUri != null) {
			try {
				// The parent property may be relative, so it is resolved against this folder's own
				// URL before use.
				URL parentUrl = url.toURI().resolve(parentUri).toURL();
				FolderTag parentTag = new FolderTag(parentUrl);
				setParent(parentTag);
			} catch (MalformedURLException e) { // Don't fail creating the folder if we can't get the parent
				RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
			} catch (URISyntaxException e) {
				RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
			}
		}
	}
	
	/**
	 * Here the parent folder property is used as an absolute URL string, with no resolution
	 * against this folder's URL.
	 */
	public FolderTag(com.ibm.rdm.repository.client.query.model.Entry entry) {
		this(entry.getUrl());
		this.term = Term.FOLDER;
		
		// Extract at least the parent property that's required to build the tree
		String parentUrl = entry.getProperty(ResourceProperties.PARENT_FOLDER);
		if (parentUrl != null) {
			try {
				FolderTag parentTag = new FolderTag(new URL(parentUrl));
				setParent(parentTag);
			} catch (MalformedURLException e) { // Don't fail creating the folder if we can't get the parent
				RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
			}
		}
		
		// Additional known properties
		this.name = entry.getProperty(FolderProperties.NAME);
		this.description = entry.getProperty(FolderProperties.SUMMARY);
		this.scope = Scope.PUBLIC;
	}

	public FolderTag(URL url, Term term, String team, String name, String description) {
		super(url, term, team, name, description, Scope.PUBLIC, null);
	}

	/**
	 * The parent is computed only when none is cached and a Folder is held; a project folder gets
	 * no parent, so null is returned.
	 */
	public FolderTag getParent() {
		try {
			
			 if( parent == null && folder != null ) {
				 
				 Parent temp = folder.getParent();
				 

				 if( !FolderUtil.isProjectFolder(this) ) {		
					// The trailing slash on the folders URL lets the relative parent resource
					// resolve beneath it rather than replacing its last segment; repository must
					// be non-null on this path.
					URL url = new URL( RelativeUriUtil.resolveRelativeUri(repository.getFoldersUrl() + "/", temp.getResource()) ); //$NON-NLS-1$
					parent = new ExtendedFolderTag( url );					
				 }
			 }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		

		return parent;
	}
	
	/**
	 * Walks only cached parents through the field, without calling getParent, so ancestors not yet
	 * loaded are left out; the nearest parent comes first.
	 */
	public List<FolderTag> getAncestors() {
		ArrayList<FolderTag> ancestors = new ArrayList<FolderTag>();
		if (parent != null) {
			ancestors.add(parent);
			ancestors.addAll(parent.getAncestors());
		}
		
		return ancestors;
	}
	
	public void setParent(FolderTag parent) {
		this.parent = parent;
	}
	
	/**
	 * @return An Entry with all specified properties set
	 */
	public Entry fetchProperties(IProgressMonitor monitor, QueryProperty ... properties) {
		// First get the properties from the parent class
		Entry entry = super.fetchProperties(monitor, properties);
		
		// Now get the remaining properties from the full entry
		com.ibm.rdm.repository.client.query.model.Entry fetchedEntry = FetchProperties.fetch(RepositoryList.getInstance().findRepositoryForResource(url).getJFSRepository(), url.toString(), FolderEntry.class);
		String parentUrl = fetchedEntry.getProperty(ResourceProperties.PARENT_FOLDER);
		if (parentUrl != null) {
			try {
				// A malformed parent URL is logged and the cached parent is kept.
				FolderTag parent = new FolderTag(new URL(parentUrl));
				setParent(parent);
			} catch (MalformedURLException e) {
				RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
			}
		}
		
		return entry;
	}

	/**
	 * The properties argument is ignored; the whole folder entry is fetched and returned, with the
	 * parent cached as a side effect.
	 */
	public com.ibm.rdm.repository.client.query.model.Entry fetchProperties2(IProgressMonitor monitor, com.ibm.rdm.repository.client.query.model.properties.QueryProperty ... properties) {
		// Get the remaining properties from the full entry
		com.ibm.rdm.repository.client.query.model.Entry fetchedEntry = FetchProperties.fetch(RepositoryList.getInstance().findRepositoryForResource(url).getJFSRepository(), url.toString(), FolderEntry.class);
		String parentUrl = fetchedEntry.getProperty(ResourceProperties.PARENT_FOLDER);
		if (parentUrl != null) {
			try {
				FolderTag parent = new FolderTag(new URL(parentUrl));
				setParent(parent);
			} catch (MalformedURLException e) {
				RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
			}
		}
		
		return fetchedEntry;
	}
	
	/**
	 * @see com.ibm.rdm.tag.Tag.clone.
	 */
	public FolderTag clone() {
		// The copy holds URL, term, project name, name and description, with scope PUBLIC; parent,
		// repository, folder, count and creator are dropped.
		return new FolderTag(this.url, this.term, this.projectName, this.name, this.description);
	}
	
	/**
	 * Returns true if both objects point to the same URL.
	 * 
	 * @param o
	 * 			- the object to compare this folder to.
	 * @return
	 * 		- a boolean value inidicating whether the objects are equal
	 */
	public boolean equals(Object o) {

		boolean result = false;

		if( o instanceof ResourceImpl ) {

			ResourceImpl resource = (ResourceImpl)o;
			
			if( resource.getURL() != null && getURL() != null ) {
				result = getURL().toString().equals(resource.getURL().toString());
			}
		}
		
		return result;
	}
}
