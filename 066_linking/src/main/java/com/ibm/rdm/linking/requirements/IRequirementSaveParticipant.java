package com.ibm.rdm.linking.requirements;

import org.eclipse.emf.ecore.resource.Resource;

/**
 * Notified each time a requirement is saved.
 */
public interface IRequirementSaveParticipant {

	/**
	 * Called when a requirement is saved.
	 */
	public void save(Resource requirementResource);
}
