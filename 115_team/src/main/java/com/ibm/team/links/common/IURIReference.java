package com.ibm.team.links.common;

import java.net.URI;

/**
 * A link end that references a URI.
 */
public interface IURIReference extends IReference {

	/**
	 * The referenced URI; ReferenceFactory stores it in its string form.
	 */
	URI getURI();

	/**
	 * @return the content type of the referenced resource, or null when not known
	 */
	String getContentType();
}
