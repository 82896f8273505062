/*
 * Creation factory that also carries a map of extra data for the object it creates;
 * getExtendedData replaces a missing map with an empty one, so callers never receive null.
 */
package com.ibm.rdm.ba.ui.util;

import com.ibm.rdm.ui.gef.palette.EMFCreationFactory;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

public class ExtendedEMFCreationFactory extends EMFCreationFactory {

	private Map extendedData;
	
	public ExtendedEMFCreationFactory(EClass type) {
		this(type, null);
	}
	
	public ExtendedEMFCreationFactory(EClass type, Map extendedData) {
		super(type);
		this.extendedData = extendedData;
	}

	public Map getExtendedData() {
		if(extendedData == null)
			extendedData = new HashMap();
		return extendedData;
	}
}
