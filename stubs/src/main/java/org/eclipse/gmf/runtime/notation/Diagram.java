/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.common.util.EList;

/**
 * A diagram: the top view of a notation model, holding the edges.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getDiagram()
 * @model
 * @generated
 */
public interface Diagram extends View {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @model
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.Diagram#getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * Returns the value of the '<em><b>MeasurementUnit</b></em>' attribute.
	 * @model default="Himetric"
	 * @generated
	 */
	MeasurementUnit getMeasurementUnit();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.Diagram#getMeasurementUnit() <em>MeasurementUnit</em>}' attribute.
	 * @generated
	 */
	void setMeasurementUnit(MeasurementUnit value);

	/**
	 * Returns the value of the '<em><b>PersistedEdges</b></em>' reference list.
	 * @model containment="true"
	 * @generated
	 */
	EList getPersistedEdges();

	/**
	 * Returns the value of the '<em><b>TransientEdges</b></em>' reference list.
	 * @model containment="true" transient="true"
	 * @generated
	 */
	EList getTransientEdges();

	/**
	 * Returns the edges of this diagram: the persisted ones followed by the transient ones.
	 * @model kind="operation" type="org.eclipse.gmf.runtime.notation.Edge"
	 * @generated
	 */
	EList getEdges();

	/**
	 * Adds an edge to the persisted edges of this diagram.
	 * @model
	 * @generated
	 */
	void insertEdge(Edge edge);

	/**
	 * Removes an edge from the persisted or transient edges of this diagram.
	 * @model
	 * @generated
	 */
	void removeEdge(Edge edge);

} // Diagram
