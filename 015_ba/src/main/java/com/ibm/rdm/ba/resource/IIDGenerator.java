/*
 * Strategy that returns an ID string for a newly attached object.
 */
package com.ibm.rdm.ba.resource;

import org.eclipse.emf.ecore.EObject;

public interface IIDGenerator {

	public String generateID(EObject object);
	
}
