package com.ibm.rdm.tag;

import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.FetchProperties;
import com.ibm.rdm.repository.client.query.NavigationProperties;
import com.ibm.rdm.repository.client.query.NavigationQuery;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.URI;
import java.net.URL;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An utility class used to model the Tags used by the Tag Query API. A Tag is a plain text name associated with an RDM artifact, 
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
public class Tag extends ResourceImpl {
	
	/**
	 * The enum used to create terms of Tag or Folder
	 */
	public enum Term {
		TAG("tag"),//$NON-NLS-1$
		FOLDER("folder"),//$NON-NLS-1$
		NAME("name");//$NON-NLS-1$
		
		String value;
		Term(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}

		/**
		 * An overload, not an override of Object.equals; it compares the string values and throws
		 * if term is null.
		 */
		public boolean equals(Term term) {
			return value.equals(term.value);
		}
		
		/**
		 * Any value other than "tag", null included, maps to FOLDER.
		 */
		public static Term getTerm(String value) {
			
			if( TAG.value.equals(value) ) {
				return TAG;
			}
			return FOLDER;
		}
	}
	
	/**
	 * The enum used to create scope of Tag. Owner specifies a Tag as a public Tag or private Tag.
	 */
	public enum Scope {
		PUBLIC ("public"),//$NON-NLS-1$
		PRIVATE ("private");//$NON-NLS-1$
		
		String value;
		Scope (String value) {
			this.value = value;
		}
		
		/**
		 * Any value other than "private", null included, maps to PUBLIC.
		 */
		public static Scope getScope( String value ) {
		
			Scope result = PUBLIC;
			if( PRIVATE.value.equals(value) ) {
				result = PRIVATE;
			}
			return result;
		}
		
		public String toString() {
			return value;
		}
	}
	
	protected Term term;
	protected URI uri;
	protected String description;
	protected Scope scope;
	protected long count;
	protected String creatorId;
	
	/**
	 * The relative URI is derived at once so getRelativeUri and getRelativeUrl have a value right
	 * after construction.
	 */
	public Tag(URL url) {
		super(url);
		term = Term.TAG;
		updateURI();
		mimeType = "application/atom+xml;type=entry";//$NON-NLS-1$
	}

	public Tag(URL url, String projectName, String name) {
		super( url, projectName, name );
		this.term = Term.TAG;
		updateURI();
		mimeType = "application/atom+xml;type=entry";//$NON-NLS-1$
	}

	public Tag(Entry entry) {
		this( 
				entry.getUrl(), 
				Term.TAG, 
				entry.getProjectName(), 
				entry.getShortName(), 
				entry.getProperty(NavigationProperties.SUMMARY), 
				Scope.getScope(entry.getProperty(NavigationProperties.SCOPE)), 
				entry.getAuthor());
		mimeType = entry.getMimeType();
	}

	public Tag(URL url, Term term, String projectName, String name, String description, boolean isPublic) {
		this( url, term, projectName, name, description, (isPublic ? Scope.PUBLIC : Scope.PRIVATE), null );
	}

	public Tag(URL url, Term term, String projectName, String name, String description) {
		this( url, term, projectName, name, description, Scope.PUBLIC, null );
	}

	/**
	 * updateURI runs last, once the superclass has stored the URL.
	 */
	public Tag(URL url, Term term, String projectName, String name, String description, Scope scope, String author) {
		super(url, projectName, name);
		
		this.term = term;
		this.description = description;
		mimeType = "application/atom+xml;type=entry";//$NON-NLS-1$
		this.scope = scope;
		this.creatorId = author;
		updateURI();
	}

	/**
	 * Assigning url directly would leave uri stale; this setter recomputes it.
	 */
	public void setUrl(URL url) {
		this.url = url;
		updateURI();
	}
	
	public Term getTerm() {
		return term;
	}

	public void updateURI() {
		if (url != null) {
			String[] segments = getURL().toString().split(RDMConstants.FORWARD_SLASH);
			StringBuffer sb = new StringBuffer();

			// Keep only the last three path segments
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

	public Repository getRepository() {
		return RepositoryList.getInstance().findRepositoryForResource(getURL());
	}

	/**
	 * Throws NullPointerException while url is null, since uri is then never set.
	 */
	public String getRelativeUrl() {
		return uri.toString();
	}

	/**
	 * The properties argument is ignored. Fields are updated only when the fetched entry carries a
	 * URL; otherwise null is returned and nothing changes.
	 */
	public Entry fetchProperties( IProgressMonitor monitor, QueryProperty ... properties ) {
		
		Entry entry = FetchProperties.fetch(url, null, NavigationQuery.instance);
		if (entry != null && entry.getUrl() != null) {
			name = entry.getShortName();
			projectName = entry.getProjectName();
			mimeType = entry.getMimeType();
			return entry;
		} else {
			return null;
		}
	}
	
	public String getDescription() {
		return description;
	}
	
	public Scope getScope() {
		return scope;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTerm(Term term) {
		this.term = term;
	}
	
	public void setScope( Scope scope ) {
		this.scope = scope;
	}
	
	/**
	 * A null count becomes 0; a non-numeric string throws NumberFormatException.
	 */
	public void setCount( String count ) {

		if( count != null ) {
			this.count = Long.valueOf(count);
		}
		else {
			this.count = new Long(0);
		}
	}
	
	public long getCount() {
		return count;
	}
	
	public String getCreatorId() {
		return creatorId;
	}
	
	public void setCreatorId(String userId) {
		creatorId = userId;
	}
	
	/**
	 * Returns True if both objects have the same Tag or Folder URL, name , description and scope
	 * 
	 * @param o
	 * 		- the object to compare to this Tag/Folder
	 * @return
	 * 		- A boolean value indicating whether the objects are equal
	 */
	public boolean equals(Object o) {

		boolean result = o instanceof Tag;

		if( o instanceof Tag) {

			Tag tag = (Tag)o;
			
			if( getURL() == null || tag.getURL() == null ) {
				return false;
			}
			result = result && getURL().toString().equals(tag.getURL().toString());
			result = result && Objects.equals(getName(), tag.getName());
			result = result && Objects.equals(getDescription(), tag.getDescription());
			result = result && getScope() == tag.getScope();
		}
		
		return result;
	}
}
