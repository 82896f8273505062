/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds only what the client models use: the View class with its semantic element and its
 * diagram, and the Diagram class, under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EObject;

/**
 * A notation view: a node of a diagram that may stand for a semantic element.
 * @model abstract="true"
 * @generated
 */
public interface View extends EObject {
	/**
	 * The semantic element this view shows, or null.
	 * @model
	 * @generated
	 */
	EObject getElement();

	/**
	 * @see #getElement()
	 * @generated
	 */
	void setElement(EObject value);

	/**
	 * The diagram that contains this view: the view itself for a diagram, else the nearest
	 * containing diagram, or null.
	 * @model transient="true" changeable="false" volatile="true" derived="true"
	 * @generated
	 */
	Diagram getDiagram();

} // View
