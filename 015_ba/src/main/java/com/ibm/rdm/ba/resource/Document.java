/*
 * Titled element pairing a notation object with a semantic element; attaching one sets the
 * resource's media type.
 */
package com.ibm.rdm.ba.resource;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.TitledElement;

import org.eclipse.emf.ecore.EObject;

public interface Document extends TitledElement {
	EObject getNotation();
	void setNotation(EObject value);
	Element getSemantic();
	void setSemantic(Element value);
	String getMediaType();
}
