/*
 * Adapts a model element into a commenting fragment: its name is the location description, its id
 * the location id, and its EMF resource URI, converted to java.net.URI, the resource.
 */
package com.ibm.rdm.ba.ui.diagram.decoration;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.ui.gef.editor.IFragment;

import java.net.URI;
import java.net.URISyntaxException;

public class CommentingHelper implements IFragment {

	private final Element element;

	public CommentingHelper(Element element) {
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
			return new URI(element.eResource().getURI().toString());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
	}
}
