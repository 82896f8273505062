/*
 * An ILink that reads and writes the rich-text Link directly: the title serves as the alternative
 * text, and the href and relation live on the Link itself, so the inherited fields are bypassed
 * except for id.
 */
package com.ibm.rdm.linking.adapter;

import com.ibm.rdm.richtext.model.Link;

import org.eclipse.emf.common.util.URI;

public class LinkAdapter extends EObjectAdapter<Link> {

	protected LinkAdapter(Link obj) {
		super(obj);
	}

	public String getAlternative() {
		return getLinkObject().getTitle();
	}

	/**
	 * Null when the Link has no href.
	 */
	public String getHREF() {
		return getLinkObject().getHref() == null ? null : getLinkObject()
				.getHref().toString();
	}

	/**
	 * Derived from the container on first call and then cached, so later container changes are not
	 * reflected; setID writes the same field and so overrides it.
	 */
	public String getID() {
		if (id == null) {
			id = getLinkID(getLinkObject());
		}
		return id;
	}
	
	public void setAlternative(String alternative) {
		getLinkObject().setTitle(alternative);
	}

	public void setHREF(String href) {
		// A null href passed here clears the link.
		getLinkObject().setHref(href == null ? null : URI.createURI(href));
	}

	public String getRelation() {
		return getLinkObject().getRelation();
	}

	public void setRelation(String relation) {
		getLinkObject().setRelation(relation);
	}

	public URI getHref() {
		return getLinkObject().getHref();
	}

	public void setHref(URI href) {
		getLinkObject().setHref(href);
	}
}
