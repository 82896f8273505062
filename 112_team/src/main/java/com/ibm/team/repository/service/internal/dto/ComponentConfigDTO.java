package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Helper;
import java.util.List;

/**
 * A representation of the model object '<em><b>ComponentConfigDTO</b></em>'.
 * @generated
 */
public interface ComponentConfigDTO extends Helper {
	/**
	 * Returns the value of the '<em><b>ExtensionServices</b></em>' reference.
	 * @generated
	 */
	List getExtensionServices();

	/**
	 * @generated
	 */
	void unsetExtensionServices();

	/**
	 * @generated
	 */
	boolean isSetExtensionServices();

	/**
	 * Returns the value of the '<em><b>Services</b></em>' reference.
	 * @generated
	 */
	List getServices();

	/**
	 * @generated
	 */
	void unsetServices();

	/**
	 * @generated
	 */
	boolean isSetServices();

	/**
	 * Returns the value of the '<em><b>ComponentInfo</b></em>' reference.
	 * @generated
	 */
	ComponentDTO getComponentInfo();

	/**
	 * Sets the value of the '{@link #getComponentInfo() <em>ComponentInfo</em>}' reference.
	 * @generated
	 */
	void setComponentInfo(ComponentDTO value);

	/**
	 * @generated
	 */
	void unsetComponentInfo();

	/**
	 * @generated
	 */
	boolean isSetComponentInfo();
} // ComponentConfigDTO
