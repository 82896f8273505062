/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;



/**
 * The size of a node; -1 means the preferred size.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getSize()
 * @model
 * @generated
 */
public interface Size extends LayoutConstraint {
	/**
	 * Returns the value of the '<em><b>Width</b></em>' attribute.
	 * @model default="-1"
	 * @generated
	 */
	int getWidth();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.Size#getWidth() <em>Width</em>}' attribute.
	 * @generated
	 */
	void setWidth(int value);

	/**
	 * Returns the value of the '<em><b>Height</b></em>' attribute.
	 * @model default="-1"
	 * @generated
	 */
	int getHeight();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.Size#getHeight() <em>Height</em>}' attribute.
	 * @generated
	 */
	void setHeight(int value);

} // Size
