/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;



/**
 * The style of a connection: line and font together.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getConnectorStyle()
 * @model
 * @generated
 */
public interface ConnectorStyle extends LineStyle, FontStyle {

} // ConnectorStyle
