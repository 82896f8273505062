/*
 * Callback that gives a newly attached object a default name.
 */
package com.ibm.rdm.ba.resource;

import org.eclipse.emf.ecore.EObject;

public interface IAutonameHelper {

	public void autoname(EObject object);

}
