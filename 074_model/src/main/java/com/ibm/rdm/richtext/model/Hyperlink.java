package com.ibm.rdm.richtext.model;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

/**
 * Shared href and relationship attributes for anchors and links.
 */
public interface Hyperlink extends EObject {
	/**
	 * Returns the value of the '<em><b>Href</b></em>' attribute.
	 * @return the value of the '<em>Href</em>' attribute.
	 */
	public abstract URI getHref();
	
	/**
	 * Sets the value of the '{@link Hyperlink#getHref <em>Href</em>}' attribute.
	 * @param value the new value of the '<em>Href</em>' attribute.
	 */
	public abstract void setHref(URI value);
	
	/**
	 * Returns the value of the '<em><b>Relationship</b></em>' attribute.
	 * @return the value of the '<em>Relationship</em>' attribute.
	 */
	public abstract String getRelationship();
	
	/**
	 * Sets the value of the '{@link Hyperlink#getRelationship <em>Relationship</em>}' attribute.
	 * @param value the new value of the '<em>Relationship</em>' attribute.
	 */
	public abstract void setRelationship(String value);
}
