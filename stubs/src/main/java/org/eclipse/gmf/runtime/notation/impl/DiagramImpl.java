/*
 * Stand-in for the GMF runtime notation model (org.eclipse.gmf.runtime.notation), which no registry
 * serves. Holds only what the client models use: the View class with its semantic element and its
 * diagram, and the Diagram class, under the notation namespace URI the saved documents use.
 */
package org.eclipse.gmf.runtime.notation.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationPackage;

/**
 * An implementation of the model object '<em><b>Diagram</b></em>'.
 * @generated
 */
public class DiagramImpl extends ViewImpl implements Diagram {
	/** @generated */
	protected DiagramImpl() {
		super();
	}

	/** @generated */
	@Override
	protected EClass eStaticClass() {
		return NotationPackage.Literals.DIAGRAM;
	}

} // DiagramImpl
