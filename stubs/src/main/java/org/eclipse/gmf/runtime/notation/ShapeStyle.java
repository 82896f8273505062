/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;



/**
 * The style of a shape: font, description, fill and line together.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getShapeStyle()
 * @model
 * @generated
 */
public interface ShapeStyle extends FontStyle, DescriptionStyle, FillStyle, LineStyle {

} // ShapeStyle
