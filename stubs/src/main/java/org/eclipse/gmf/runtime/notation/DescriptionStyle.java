/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;



/**
 * The description of a view.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getDescriptionStyle()
 * @model
 * @generated
 */
public interface DescriptionStyle extends Style {
	/**
	 * Returns the value of the '<em><b>Description</b></em>' attribute.
	 * @model default=""
	 * @generated
	 */
	String getDescription();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.DescriptionStyle#getDescription() <em>Description</em>}' attribute.
	 * @generated
	 */
	void setDescription(String value);

} // DescriptionStyle
