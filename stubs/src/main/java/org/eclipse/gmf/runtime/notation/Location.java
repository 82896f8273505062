/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;



/**
 * The location of a node.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getLocation()
 * @model
 * @generated
 */
public interface Location extends LayoutConstraint {
	/**
	 * Returns the value of the '<em><b>X</b></em>' attribute.
	 * @model default="0"
	 * @generated
	 */
	int getX();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.Location#getX() <em>X</em>}' attribute.
	 * @generated
	 */
	void setX(int value);

	/**
	 * Returns the value of the '<em><b>Y</b></em>' attribute.
	 * @model default="0"
	 * @generated
	 */
	int getY();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.Location#getY() <em>Y</em>}' attribute.
	 * @generated
	 */
	void setY(int value);

} // Location
