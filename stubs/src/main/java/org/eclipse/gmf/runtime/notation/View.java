/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;

/**
 * A notation view: an element of a diagram (the diagram itself, a node or an edge) that may stand for a semantic element.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getView()
 * @model abstract="true"
 * @generated
 */
public interface View extends EModelElement {
	/**
	 * Returns the value of the '<em><b>Visible</b></em>' attribute.
	 * @model default="true"
	 * @generated
	 */
	boolean isVisible();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.View#isVisible() <em>Visible</em>}' attribute.
	 * @generated
	 */
	void setVisible(boolean value);

	/**
	 * Returns the value of the '<em><b>Type</b></em>' attribute.
	 * @model default=""
	 * @generated
	 */
	String getType();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.View#getType() <em>Type</em>}' attribute.
	 * @generated
	 */
	void setType(String value);

	/**
	 * Returns the value of the '<em><b>Mutable</b></em>' attribute.
	 * @model default="false"
	 * @generated
	 */
	boolean isMutable();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.View#isMutable() <em>Mutable</em>}' attribute.
	 * @generated
	 */
	void setMutable(boolean value);

	/**
	 * Returns the value of the '<em><b>SourceEdges</b></em>' reference list.
	 * @model opposite="source" resolveProxies="false" transient="true" changeable="false"
	 * @generated
	 */
	EList getSourceEdges();

	/**
	 * Returns the value of the '<em><b>TargetEdges</b></em>' reference list.
	 * @model opposite="target" resolveProxies="false" transient="true" changeable="false"
	 * @generated
	 */
	EList getTargetEdges();

	/**
	 * Returns the value of the '<em><b>PersistedChildren</b></em>' reference list.
	 * @model containment="true"
	 * @generated
	 */
	EList getPersistedChildren();

	/**
	 * Returns the value of the '<em><b>Styles</b></em>' reference list.
	 * @model containment="true"
	 * @generated
	 */
	EList getStyles();

	/**
	 * Returns the value of the '<em><b>Element</b></em>' reference.
	 * @model volatile="true" unsettable="true"
	 * @generated
	 */
	EObject getElement();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.View#getElement() <em>Element</em>}' reference.
	 * @generated
	 */
	void setElement(EObject value);

	/** @generated */
	void unsetElement();

	/** @generated */
	boolean isSetElement();

	/**
	 * Returns the value of the '<em><b>Diagram</b></em>' reference.
	 * @model resolveProxies="false" transient="true" volatile="true" derived="true" changeable="false"
	 * @generated
	 */
	Diagram getDiagram();

	/**
	 * Returns the value of the '<em><b>TransientChildren</b></em>' reference list.
	 * @model containment="true" transient="true"
	 * @generated
	 */
	EList getTransientChildren();

	/**
	 * Returns the children of this view: the persisted ones followed by the transient ones.
	 * @model kind="operation" type="org.eclipse.gmf.runtime.notation.Node"
	 * @generated
	 */
	EList getChildren();

	/**
	 * Returns the visible children of this view.
	 * @model kind="operation"
	 * @generated
	 */
	EList getVisibleChildren();

	/**
	 * Adds a child view at the end of the persisted children.
	 * @model
	 * @generated
	 */
	void insertChild(View child);

	/**
	 * Adds a child view at the given index of the persisted children (-1 for the end).
	 * @model
	 * @generated
	 */
	void insertChildAt(View child, int index);

	/**
	 * Adds a child view to the persisted (or transient) children.
	 * @model
	 * @generated
	 */
	void insertChild(View child, boolean persisted);

	/**
	 * Removes a child view from the persisted or transient children.
	 * @model
	 * @generated
	 */
	void removeChild(View child);

	/**
	 * Moves the transient children to the persisted children.
	 * @model
	 * @generated
	 */
	void persistChildren();

	/**
	 * Returns the first style of this view that is an instance of the given style class, or null.
	 * @model
	 * @generated
	 */
	Style getStyle(EClass eClass);

	/**
	 * Creates a style of the given class and adds it to the styles of this view.
	 * @model
	 * @generated
	 */
	Style createStyle(EClass eClass);

} // View
