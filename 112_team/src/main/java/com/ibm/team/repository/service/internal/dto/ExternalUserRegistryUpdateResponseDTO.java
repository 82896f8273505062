package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.UUID;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ExternalUserRegistryUpdateResponseDTO</b></em>'.
 * @generated
 */
public interface ExternalUserRegistryUpdateResponseDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>OldContributorState</b></em>' attribute.
	 * @generated
	 */
	UUID getOldContributorState();

	/**
	 * Sets the value of the '{@link #getOldContributorState() <em>OldContributorState</em>}' attribute.
	 * @generated
	 */
	void setOldContributorState(UUID value);

	/**
	 * @generated
	 */
	void unsetOldContributorState();

	/**
	 * @generated
	 */
	boolean isSetOldContributorState();

	/**
	 * Returns the value of the '<em><b>NewContributorState</b></em>' attribute.
	 * @generated
	 */
	UUID getNewContributorState();

	/**
	 * Sets the value of the '{@link #getNewContributorState() <em>NewContributorState</em>}' attribute.
	 * @generated
	 */
	void setNewContributorState(UUID value);

	/**
	 * @generated
	 */
	void unsetNewContributorState();

	/**
	 * @generated
	 */
	boolean isSetNewContributorState();

	/**
	 * Returns the value of the '<em><b>Contributor</b></em>' attribute.
	 * @generated
	 */
	UUID getContributor();

	/**
	 * Sets the value of the '{@link #getContributor() <em>Contributor</em>}' attribute.
	 * @generated
	 */
	void setContributor(UUID value);

	/**
	 * @generated
	 */
	void unsetContributor();

	/**
	 * @generated
	 */
	boolean isSetContributor();
} // ExternalUserRegistryUpdateResponseDTO
