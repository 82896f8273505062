/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;



/**
 * An edge view: a connection between a source and a target view.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getEdge()
 * @model
 * @generated
 */
public interface Edge extends View {
	/**
	 * Returns the value of the '<em><b>Source</b></em>' reference.
	 * @model opposite="sourceEdges"
	 * @generated
	 */
	View getSource();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.Edge#getSource() <em>Source</em>}' reference.
	 * @generated
	 */
	void setSource(View value);

	/**
	 * Returns the value of the '<em><b>Target</b></em>' reference.
	 * @model opposite="targetEdges"
	 * @generated
	 */
	View getTarget();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.Edge#getTarget() <em>Target</em>}' reference.
	 * @generated
	 */
	void setTarget(View value);

} // Edge
