package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ServiceStatusDTO</b></em>'.
 * @generated
 */
public interface ServiceStatusDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>Status</b></em>' reference.
	 * @generated
	 */
	StatusDTO getStatus();

	/**
	 * Sets the value of the '{@link #getStatus() <em>Status</em>}' reference.
	 * @generated
	 */
	void setStatus(StatusDTO value);

	/**
	 * @generated
	 */
	void unsetStatus();

	/**
	 * @generated
	 */
	boolean isSetStatus();

	/**
	 * Returns the value of the '<em><b>Service</b></em>' reference.
	 * @generated
	 */
	ServiceDTO getService();

	/**
	 * Sets the value of the '{@link #getService() <em>Service</em>}' reference.
	 * @generated
	 */
	void setService(ServiceDTO value);

	/**
	 * @generated
	 */
	void unsetService();

	/**
	 * @generated
	 */
	boolean isSetService();
} // ServiceStatusDTO
