package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ExtensionServiceDTO</b></em>'.
 * @generated
 */
public interface ExtensionServiceDTO extends EObject {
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
} // ExtensionServiceDTO
