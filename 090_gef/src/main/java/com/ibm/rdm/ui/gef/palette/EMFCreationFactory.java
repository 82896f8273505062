/*
 * Creates new model objects for a GEF creation tool by instantiating the given EMF class through
 * EcoreUtil, and reports that class as the object type.
 */
package com.ibm.rdm.ui.gef.palette;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.requests.CreationFactory;

public class EMFCreationFactory implements CreationFactory {
	protected final EClass eclass;
	
	public EMFCreationFactory(EClass eclass) {
		this.eclass = eclass;
	}

	public Object getNewObject() {
		return EcoreUtil.create(eclass);
	}

	public Object getObjectType() {
		return eclass;
	}
}
