/*
 * Extends the folder tag with state held only on the client: one reference URI plus lists of child
 * folder, hierarchy and bookmark URIs. Child folders and bookmarks are added only when no equal
 * URI is already present. getSerializableString writes the reference and the bookmarks into an XML
 * fragment, but not the child folders or the hierarchy. fetchProperties is overridden so that it
 * returns null and performs no query.
 */
package com.ibm.rdm.tag.ex;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ExtendedFolderTag extends FolderTag {

	protected URI referenceFolderTag;
	/**
	 * getChildFolders returns this list itself, so changes a caller makes to the returned list
	 * show up here.
	 */
	protected ArrayList<URI> childFolders = new ArrayList<URI>();
	protected ArrayList<URI> folderHierarchy = new ArrayList<URI>();
	protected List<URI> bookmarks = new ArrayList<URI>();
	
	public ExtendedFolderTag(URL url) {
		super(url);
	}

	public ExtendedFolderTag(URL url, String name, String projectName) {
		super(url, name, projectName);
	}

	public ExtendedFolderTag( URL url, Repository repository, Folder folder, String projectName ) {
		super(url, repository, folder, projectName);
	}

	public ExtendedFolderTag(Entry entry) {
		super(entry);
	}

	public ExtendedFolderTag(URL url, Tag.Term term, String team, String name, String description, URI referenceFolderTag) {
		super(url, term, team, name, description);
		this.referenceFolderTag = referenceFolderTag;
	}
	
	public URI getReferenceFolderTag() {
		return referenceFolderTag;
	}

	public void setReferenceFolderTag(URI uri) {
		this.referenceFolderTag = uri;
	}

	public ArrayList<URI> getChildFolders() {
		return childFolders;
	}
	
	public void addChildFolder(URI childFolder) {
		if( !childFolders.contains( childFolder ) ) {
			childFolders.add(childFolder);
		}
	}

	public ArrayList<URI> getFolderHierarchy() {
		return folderHierarchy;
	}
	
	public void clearFolderHierarchy() {
		folderHierarchy.clear();
	}
	
	/**
	 * Stores the caller's list object rather than a copy, so later clear or add calls also change
	 * the caller's list.
	 */
	public void setFolderHierarchy(ArrayList<URI> hierarchy) {
		this.folderHierarchy = hierarchy;
	}

	public void addFolderHierarchy(ArrayList<URI> hierarchy) {
		this.folderHierarchy.addAll(hierarchy);
	}

	public void addFolderHierarchyPath(URI hierarchyPath) {
		this.folderHierarchy.add(hierarchyPath);
	}

	public String getSerializableString()
	{
		StringBuffer sb = new StringBuffer();
		
		// Defaults to an empty string, so a null reference still produces an empty reference
		// element.
		String referenceFolderTagString = "";
		if(getReferenceFolderTag() != null){
			referenceFolderTagString = getReferenceFolderTag().toString();
		}
		sb.append("<extendedTag xmlns=\"http://com.ibm.rdm/navigation/extension\">\r\n" + "<reference>"+referenceFolderTagString+"</reference>\r\n");
		
		// Bookmark info in extendedTag
		for(URI uri : bookmarks)
		{
			// Writes one bookmark element per stored URI, in the order the bookmarks were added.
			sb.append("<bookmark>" + uri.toString() + "</bookmark>\r\n");
		}
		
		sb.append("</extendedTag>\r\n");
		
		return sb.toString();
	}

	/**
	 * @return always null
	 * @see com.ibm.rdm.tag.Tag.fetchProperties
	 */
	public Entry fetchProperties(IProgressMonitor monitor, QueryProperty ... properties) {
		// Unlike FolderTag.fetchProperties, this queries nothing and never sets the parent folder,
		// so callers get null.
		return null;
	}

	/**
	 * @param projectName
	 * 		- the project name to set
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	
	/**
	 * Add bookmark on a folder.
	 * @param bookmark
	 * 			- the add bookmark on folder
	 */
	public void addBookmark(URI bookmark)
	{
		// contains compares with URI.equals, so a URI equal to one already stored is skipped.
		if(! bookmarks.contains(bookmark))
		{
			bookmarks.add(bookmark);
		}
	}
	
	/**
	 * Remove bookmark on a folder.
	 * @param bookmark
	 * 			- the remove bookmark on folder
	 */
	public void removeBookmark(URI bookmark)
	{
		bookmarks.remove(bookmark);
	}
	
	/**
	 * @return The list of bookmarks
	 */
	public List<URI> getBookmarks()
	{
		return bookmarks;
	}
}
