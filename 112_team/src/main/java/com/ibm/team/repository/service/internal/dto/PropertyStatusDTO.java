package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>PropertyStatusDTO</b></em>'.
 * @generated
 */
public interface PropertyStatusDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>Message</b></em>' attribute.
	 * @generated
	 */
	String getMessage();

	/**
	 * Sets the value of the '{@link #getMessage() <em>Message</em>}' attribute.
	 * @generated
	 */
	void setMessage(String value);

	/**
	 * @generated
	 */
	void unsetMessage();

	/**
	 * @generated
	 */
	boolean isSetMessage();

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

	/**
	 * Returns the value of the '<em><b>Code</b></em>' attribute.
	 * @generated
	 */
	StatusCode getCode();

	/**
	 * Sets the value of the '{@link #getCode() <em>Code</em>}' attribute.
	 * @generated
	 */
	void setCode(StatusCode value);

	/**
	 * @generated
	 */
	void unsetCode();

	/**
	 * @generated
	 */
	boolean isSetCode();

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

	/**
	 * Returns the value of the '<em><b>Id</b></em>' attribute.
	 * @generated
	 */
	long getId();

	/**
	 * Sets the value of the '{@link #getId() <em>Id</em>}' attribute.
	 * @generated
	 */
	void setId(long value);

	/**
	 * @generated
	 */
	void unsetId();

	/**
	 * @generated
	 */
	boolean isSetId();
} // PropertyStatusDTO
