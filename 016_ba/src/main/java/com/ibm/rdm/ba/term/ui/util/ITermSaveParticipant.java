package com.ibm.rdm.ba.term.ui.util;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Participant in saving a term resource.
 */
public interface ITermSaveParticipant {

	/**
	 * Save action involving the term participant
	 * @param resource
	 * 			the resource being saved
	 */
	void save(Resource resource);
}
