package com.ibm.rdm.tag.ex;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.tag.Tag;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An extended utility class used to model the Tags used by the Tag Query API. A Tag is a plain text name associated with an RDM artifact, 
 * it could be an RDM User Id, or a collection description. Tags can be private (only visible to the owner), or public (visible to all users).
 *  <br/><br/>
 * This class encapsulates the following properties from {@link Entry}:
 * <ul>
 * <li><code>URL</code></li>
 * <li><code>URI</code></li>
 * <li><code>Project Name</code></li>
 * <li><code>name</code></li>
 * </ul>
 *
 */
public class ExtendedTag extends Tag {
	
	/**
	 * Not set by the shorter constructors; null until setReferenceTag is called.
	 */
	protected URI referenceTag;

	protected List<URI> bookmarks = new ArrayList<URI>();

	public ExtendedTag(URL url) {
		super(url);
	}

	public ExtendedTag(URL url, String projectName, String name) {
		super(url, projectName, name);
	}

	/**
	 * Count arrives as a string; null gives 0 and non-numeric text throws.
	 */
	public ExtendedTag(URL url, Term term, String projectName, String name, String description, Scope scope, String count, URI referenceTag, String author ) {
		super(url, term, projectName, name, description, scope, author);
		setCount(count);
		this.referenceTag = referenceTag;
	}
	
	public void setReferenceTag(URI uri) {
		this.referenceTag = uri;
	}

	public URI getReferenceTag() {
		return referenceTag;
	}

	/**
	 * @param projectName
	 * 		- the project name to set
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	
	/**
	 * Adds a bookmark carrying this tag; one already added is not added again.
	 */
	public void addBookmark(URI bookmark) {
		if (!bookmarks.contains(bookmark)) {
			bookmarks.add(bookmark);
		}
	}

	/**
	 * @return The list of bookmarks
	 */
	public List<URI> getBookmarks() {
		return bookmarks;
	}

	/**
	 * @return always null
	 * @see com.ibm.rdm.tag.Tag.fetchProperties
	 */
	public Entry fetchProperties(IProgressMonitor monitor, QueryProperty ... properties) {
		return null;
	}
}
