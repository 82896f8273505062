/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;



/**
 * The line color (an RGB integer) and width of a view.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getLineStyle()
 * @model
 * @generated
 */
public interface LineStyle extends Style {
	/**
	 * Returns the value of the '<em><b>LineColor</b></em>' attribute.
	 * @model default="11579568"
	 * @generated
	 */
	int getLineColor();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.LineStyle#getLineColor() <em>LineColor</em>}' attribute.
	 * @generated
	 */
	void setLineColor(int value);

	/**
	 * Returns the value of the '<em><b>LineWidth</b></em>' attribute.
	 * @model default="-1"
	 * @generated
	 */
	int getLineWidth();

	/**
	 * Sets the value of the '{@link org.eclipse.gmf.runtime.notation.LineStyle#getLineWidth() <em>LineWidth</em>}' attribute.
	 * @generated
	 */
	void setLineWidth(int value);

} // LineStyle
