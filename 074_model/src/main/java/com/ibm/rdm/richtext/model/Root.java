/*
 * Top document element that holds one Body and names the rich text content type.
 */
package com.ibm.rdm.richtext.model;

import org.eclipse.emf.ecore.EObject;

public interface Root extends EObject {

	public static final String CONTENT_TYPE = "application/x-com.ibm.rdm.richtext+xml";

	public abstract Body getBody();

	public abstract void setBody(Body aBody);

}
