package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>StatusDTO</b></em>'.
 * @generated
 */
public interface StatusDTO extends EObject {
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
	 * Returns the value of the '<em><b>InterfaceName</b></em>' attribute.
	 * @generated
	 */
	String getInterfaceName();

	/**
	 * Sets the value of the '{@link #getInterfaceName() <em>InterfaceName</em>}' attribute.
	 * @generated
	 */
	void setInterfaceName(String value);

	/**
	 * @generated
	 */
	void unsetInterfaceName();

	/**
	 * @generated
	 */
	boolean isSetInterfaceName();

	/**
	 * Returns the value of the '<em><b>Stacktrace</b></em>' attribute.
	 * @generated
	 */
	String getStacktrace();

	/**
	 * Sets the value of the '{@link #getStacktrace() <em>Stacktrace</em>}' attribute.
	 * @generated
	 */
	void setStacktrace(String value);

	/**
	 * @generated
	 */
	void unsetStacktrace();

	/**
	 * @generated
	 */
	boolean isSetStacktrace();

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

	/**
	 * Marks this status as an error: code ERROR, the message and the stack trace of the given
	 * exception (only the code when it is null).
	 * @generated NOT
	 */
	void setErrorStatus(Throwable exception);
} // StatusDTO
