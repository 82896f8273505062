/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds only what the client models use: the View class with its semantic element and its
 * diagram, and the Diagram class, under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation;

/**
 * A diagram: the top view of a notation model.
 * @model
 * @generated
 */
public interface Diagram extends View {
} // Diagram
