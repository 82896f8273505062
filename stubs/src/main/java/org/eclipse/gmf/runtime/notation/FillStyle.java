/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;



/**
 * The fill color of a view (an RGB integer).
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getFillStyle()
 * @model
 * @generated
 */
public interface FillStyle extends Style {
	/**
	 * Returns the value of the '<em><b>FillColor</b></em>' attribute.
	 * @model default="16777215"
	 * @generated
	 */
	int getFillColor();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.FillStyle#getFillColor() <em>FillColor</em>}' attribute.
	 * @generated
	 */
	void setFillColor(int value);

} // FillStyle
