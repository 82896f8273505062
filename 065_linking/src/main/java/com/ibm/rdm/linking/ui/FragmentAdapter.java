/*
 * Presents an Element through the IFragment interface, taking the location description from the
 * element's name, the id from its id, and the resource URI from its EMF resource.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.editor.IFragment;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Wraps Element objects in IFragments.
 */
public class FragmentAdapter implements IFragment {

	private final Element element;

	public FragmentAdapter(final Element element) {
		this.element = element;
	}

	public String getLocationDescription() {
		return element.getName();
	}

	public String getLocationId() {
		return element.getId();
	}

	public URI getResourceURI() {
		try {
			// The EMF URI is rebuilt as a java.net.URI from its string; a malformed string is
			// logged and null is returned.
			return new URI(element.eResource().getURI().toString());
		} catch (URISyntaxException e) {
			RDMPlatform.log(RDMLinkingBasePlugin.getPluginId(), e);
		}
		return null;
	}

	public Element getElement() {
		return element;
	}
}
