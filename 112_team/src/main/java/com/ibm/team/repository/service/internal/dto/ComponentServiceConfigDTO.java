package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Helper;

/**
 * A representation of the model object '<em><b>ComponentServiceConfigDTO</b></em>'.
 * @generated
 */
public interface ComponentServiceConfigDTO extends Helper {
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

	/**
	 * Returns the value of the '<em><b>Config</b></em>' reference.
	 * @generated
	 */
	ServiceConfigurationDTO getConfig();

	/**
	 * Sets the value of the '{@link #getConfig() <em>Config</em>}' reference.
	 * @generated
	 */
	void setConfig(ServiceConfigurationDTO value);

	/**
	 * @generated
	 */
	void unsetConfig();

	/**
	 * @generated
	 */
	boolean isSetConfig();
} // ComponentServiceConfigDTO
