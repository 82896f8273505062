/*
 * Produces IDs of the form class name, underscore, fresh UUID, as the fallback generator of a
 * document resource that does not use UUIDs.
 */
package com.ibm.rdm.ba.resource;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class CommonIDGenerator implements IIDGenerator {
	public static final CommonIDGenerator INSTANCE = new CommonIDGenerator();
	
	private CommonIDGenerator() {
		// Only create a single one
	}
	
	public String generateID(EObject object) {
		assert object != null;
		return new StringBuilder(String.valueOf(object.eClass().getName())).append('_').append(EcoreUtil.generateUUID()).toString();
	}
}
