package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>RoleDTO</b></em>'.
 * @generated
 */
public interface RoleDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 */
	String getItemId();

	/**
	 * Sets the value of the '{@link #getItemId() <em>ItemId</em>}' attribute.
	 * @generated
	 */
	void setItemId(String value);

	/**
	 * @generated
	 */
	void unsetItemId();

	/**
	 * @generated
	 */
	boolean isSetItemId();

	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * @generated
	 */
	void unsetName();

	/**
	 * @generated
	 */
	boolean isSetName();
} // RoleDTO
