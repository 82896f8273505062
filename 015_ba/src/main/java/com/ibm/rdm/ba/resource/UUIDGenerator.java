/*
 * Singleton ID generator that returns a bare UUID and ignores the object; it is the only one
 * allowed when the resource uses UUIDs.
 */
package com.ibm.rdm.ba.resource;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class UUIDGenerator implements IIDGenerator {
	public static final UUIDGenerator INSTANCE = new UUIDGenerator();
	
	private UUIDGenerator() {
		// Only create a single one
	}
	
	public String generateID(EObject object) {
		return EcoreUtil.generateUUID();
	}
}
