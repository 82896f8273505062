package com.ibm.team.repository.service.internal.dto;

import java.util.List;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ServiceConfigurationDTO</b></em>'.
 * @generated
 */
public interface ServiceConfigurationDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>Service</b></em>' attribute.
	 * @generated
	 */
	String getService();

	/**
	 * Sets the value of the '{@link #getService() <em>Service</em>}' attribute.
	 * @generated
	 */
	void setService(String value);

	/**
	 * @generated
	 */
	void unsetService();

	/**
	 * @generated
	 */
	boolean isSetService();

	/**
	 * Returns the value of the '<em><b>Properties</b></em>' reference.
	 * @generated
	 */
	List getProperties();

	/**
	 * @generated
	 */
	void unsetProperties();

	/**
	 * @generated
	 */
	boolean isSetProperties();

	/**
	 * Returns the value of the '<em><b>ImplementationClassName</b></em>' attribute.
	 * @generated
	 */
	String getImplementationClassName();

	/**
	 * Sets the value of the '{@link #getImplementationClassName() <em>ImplementationClassName</em>}' attribute.
	 * @generated
	 */
	void setImplementationClassName(String value);

	/**
	 * @generated
	 */
	void unsetImplementationClassName();

	/**
	 * @generated
	 */
	boolean isSetImplementationClassName();
} // ServiceConfigurationDTO
