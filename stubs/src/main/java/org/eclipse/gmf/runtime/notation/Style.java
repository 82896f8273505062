/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds what the client's diagrams use: views (diagrams, nodes, edges) with their semantic
 * element, children, edges, styles (font, fill, line, description) and layout constraints (location,
 * size, bounds), under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EObject;

/**
 * A style of a view.
 * @see org.eclipse.gmf.runtime.notation.NotationPackage#getStyle()
 * @model abstract="true"
 * @generated
 */
public interface Style extends EObject {

} // Style
