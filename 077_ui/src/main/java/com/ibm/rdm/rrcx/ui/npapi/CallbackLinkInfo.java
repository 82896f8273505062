/*
 * Adapts a plain target string, display name and relation description to the ILink interface, so
 * that callback data can be handled as a link. The target is kept both as a string and as an EMF
 * URI that is parsed only when first asked for.
 */
package com.ibm.rdm.rrcx.ui.npapi;

import com.ibm.rdm.linking.adapter.ILink;

import org.eclipse.emf.common.util.URI;

public class CallbackLinkInfo implements ILink {
	private String target;
	private String name;
	private String description;
	private URI targetURI = null;
	
	public CallbackLinkInfo(String target, String name, String description) {
		this.target = target;
		this.name = name;
		this.description = description;
	}

	public CallbackLinkInfo(String target, String name) {
		this.target = target;
		this.name = name;
	}

	@Override
	public String getAlternative() {
		return name;
	}

	@Override
	public String getHREF() {
		return target;
	}

	@Override
	public URI getHref() {
		// The string is parsed once and cached, and a null or empty target gives null. setHREF
		// does not clear this cache, so once a URI has been parsed, getHref keeps returning it.
		if(targetURI == null && target != null && target.length() > 0) targetURI = URI.createURI(target);
		return targetURI;
	}

	@Override
	public String getID() {
		return null;
	}

	@Override
	public Object getLinkObject() {
		return null;
	}

	@Override
	public String getRelation() {
		return description;
	}

	@Override
	public void setAlternative(String value) {
		this.name = value;
	}

	@Override
	public void setHREF(String value) {
		this.target = value;
	}

	@Override
	public void setHref(URI value) {
		this.targetURI = value;
		// A null URI clears the cached URI but leaves the target string as it was.
		if(value != null) this.target = value.toString();
	}

	@Override
	public void setID(String value) {
	}

	@Override
	public void setRelation(String value) {
		this.description = value;
	}
}
