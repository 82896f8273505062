/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;



/**
 * A node view: a shape or compartment of a diagram, placed by its layout constraint.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getNode()
 * @model
 * @generated
 */
public interface Node extends View {
	/**
	 * Returns the value of the '<em><b>LayoutConstraint</b></em>' reference.
	 * @model containment="true"
	 * @generated
	 */
	LayoutConstraint getLayoutConstraint();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.Node#getLayoutConstraint() <em>LayoutConstraint</em>}' reference.
	 * @generated
	 */
	void setLayoutConstraint(LayoutConstraint value);

} // Node
