package com.ibm.rdm.tag;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.NavigationProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.util.TagUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class provides the in memory information about a bookmark document representing a tag on
 * a resource document Is not a client side facade of the servers bookmark documents, but simply
 * a holder for in memory data
 */
public class Bookmark {

	/**
	 * Only one term exists; the equals overloads compare the string value, not identity.
	 */
	public static enum Term {
		BOOKMARK("bookmark");	 
		
		String value;
		
		Term(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public boolean equals(Term term){
			return value.equals(term.value);
		}

		public boolean equals(String string){
			return value.equals(string);
		}
	}
	
	protected URI resourceUri;
	protected ArrayList<Tag> tags = new ArrayList<Tag>();
	protected URI parentUri;
	protected URL url;
	protected Tag.Scope scope;
	
	/**
	 * A bookmark made this way starts with no tags and public scope.
	 */
	public Bookmark() {
		this.tags = new ArrayList<Tag>();
		scope = Tag.Scope.PUBLIC;
	}
	
	/**
	 * @param resourceUri
	 * @param parent
	 * @param tagUris - a list of Tag uri's. Tags are resolved as public tags
	 */
	public Bookmark(URL resourceUrl, URI resourceUri, URI parent, List<URI> tagUris) {
		this(resourceUrl,resourceUri, parent, tagUris, Tag.Scope.PUBLIC);
	}
	
	
	/**
	 * @param resourceUri
	 * @param parent
	 * @param tagUris - a list of tag uri's. Tags are returned based on the scope passed in, public or private
	 * @param scope
	 */
	public Bookmark(URL resourceUrl, URI resourceUri, URI parent, List<URI> tagUris, Tag.Scope scope) {
		setUrl(resourceUrl);
		setResourceUri(resourceUri);
		setParentUri(parent);
		this.scope = scope;
		// A null tag list leaves the bookmark with no tags; repository and project are then never
		// looked up.
		if (tagUris != null) {
			Map<String, Tag> tagCache = null;
			Map<String, FolderTag> folderCache = null;
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(resourceUrl);
			Project project = ProjectUtil.getInstance().getProject(resourceUrl);
			try {
				tagCache = new HashMap<String, Tag>();
				folderCache = new HashMap<String, FolderTag>();
				// Public tags fill tagCache in place; for private scope the cache is replaced by
				// the map returned for the project.
				if (scope == Tag.Scope.PUBLIC) {
					TagUtil.getInstance().populateTagsAndReturnFolderStructure(project, folderCache, tagCache, true);
				} else {
					tagCache = TagUtil.getInstance().getPrivateTagsMap(project);
				}
				for (Iterator iterator = tagUris.iterator(); iterator.hasNext();) {
					URI current = (URI )iterator.next();
					// Tag URIs may be relative, so each is resolved against the repository URL and
					// looked up by the resulting string. A URI that cannot be made into a URL ends
					// the loop, keeping only the tags added so far.
					URL currentUrl = repo.getUrl().toURI().resolve(current).toURL();
					Tag tag = tagCache.get(currentUrl.toString());
					//Tag has been deleted or does not exist in this project
					if(tag != null)
						addTag(tag);
				}
			} catch (MalformedURLException e) {
			} catch (URISyntaxException e){
			} finally {
				tagCache = null;
				folderCache = null;
			}
		}
	}
	
	/**
	 * Construct from a query result entry
	 * 
	 * @param entry
	 */
	public Bookmark(Entry entry) {
		// The tag property must be a List of URI, or reading the list fails.
		this(entry.getUrl(),
				entry.getProperty(NavigationProperties.ABOUT),
				entry.getProperty(NavigationProperties.PARENT),
				entry.getProperty(NavigationProperties.TAG),
				Tag.Scope.getScope(entry.getProperty(NavigationProperties.SCOPE))); 
	}
	
	public URI getResourceUri() {
		return resourceUri;
	}
	public void setResourceUri(URI resourceUri) {
		this.resourceUri = resourceUri;
	}
	
	/**
	 * Returns the live list, so callers' changes alter this bookmark.
	 */
	public ArrayList<Tag> getTags() {
		return tags;
	}
	
	public void clearTags() {
		tags.clear();
	}
	
	/**
	 * Duplicates are not checked; adding a tag twice stores it twice.
	 */
	public void addTag(Tag tag) {
		tags.add(tag);
	}
	
	public void addTags(ArrayList<Tag> tags) {
		this.tags.addAll(tags);
	}
	
	public URL getUrl() {
		return url;
	}
	
	public void setUrl(URL url) {
		this.url = url;
	}
	
	public URI getParentUri() {
		return parentUri;
	}
	
	public void setParentUri(URI parentUri){
		this.parentUri = parentUri;
	}
	
	public void setScope(Tag.Scope scope){
		this.scope = scope;
	}
	
	public Tag.Scope getScope() {
		return scope;
	}
	
}
