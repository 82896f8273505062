package com.ibm.rdm.commenting.model;

import org.eclipse.emf.common.util.URI;

/**
 * Category that represents all comments against a specific commentable element.
 *
 */
public class CommentElementGroup extends CommentGroup implements ICommentElement  {
	
	public URI resourceURI;
	public String locationId = "";
	
	/**
	 * Constructor for an element group
	 * @param locationId The id of this group/element.
	 * @param displayName The name of the group.
	 */
	public CommentElementGroup(String locationId, String displayName) {	
		super(CommentsList.GroupBy.ELEMENT, locationId, displayName);
	}

	
	public String getCommentURL()	{
		// resourceURI must be set before this is called.
		String uri = resourceURI.toString();
		// If the marker is missing, indexOf returns -1 and substring throws.
		int length = uri.indexOf("/jazz/resources/");
		// Keeps the path from the marker onward and adds a trailing slash.
		uri = uri.substring(length) + "/";
		return uri;
	}

}
