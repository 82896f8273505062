/*
 * Presents an Element as an IFragment, taking the location name and id from the element and the
 * resource URI from its EMF resource.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.editor.IFragment;

import java.net.URI;
import java.net.URISyntaxException;

public class FragmentAdapter implements IFragment {

	private final Element element;
	
	public FragmentAdapter(Element element)
	{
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
			// The element must belong to a resource; the EMF URI is re-parsed as a java.net.URI,
			// and a parse failure is logged and gives null.
			return new URI(element.eResource().getURI().toString());
		} catch (URISyntaxException e) {			
			RDMPlatform.log(RDMLinkingPlugin.getPluginId(), e);
			return null;
		}
	}

	public Element getElement()
	{
		return element;
	}
}
