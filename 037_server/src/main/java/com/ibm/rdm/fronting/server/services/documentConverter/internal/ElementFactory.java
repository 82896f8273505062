package com.ibm.rdm.fronting.server.services.documentConverter.internal;

import org.w3c.dom.Element;

/**
 * Creates the elements of a converted (X)HTML document, so that helpers building markup for it
 * get elements of the right owner document, set up the way the document needs them.
 */
public interface ElementFactory {

	/** A new element with the given name, owned by the document being built. */
	Element createNewElement(String name);
}
