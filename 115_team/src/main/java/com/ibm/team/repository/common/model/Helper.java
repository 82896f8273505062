package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EObject;
import com.ibm.team.repository.common.IHelper;
import com.ibm.team.repository.common.UUID;

/**
 * A representation of the model object '<em><b>Helper</b></em>'.
 * @generated
 */
public interface Helper extends EObject, IHelper {
	/**
	 * Returns the value of the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 */
	UUID getInternalId();

	/**
	 * Sets the value of the '{@link #getInternalId() <em>InternalId</em>}' attribute.
	 * @generated
	 */
	void setInternalId(UUID value);

	/**
	 * @generated
	 */
	void unsetInternalId();

	/**
	 * @generated
	 */
	boolean isSetInternalId();
} // Helper
