package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ServerRenameStatusDTO</b></em>'.
 * @generated
 */
public interface ServerRenameStatusDTO extends EObject {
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
	 * Returns the value of the '<em><b>State</b></em>' attribute.
	 * @generated
	 */
	ServerRenameState getState();

	/**
	 * Sets the value of the '{@link #getState() <em>State</em>}' attribute.
	 * @generated
	 */
	void setState(ServerRenameState value);

	/**
	 * @generated
	 */
	void unsetState();

	/**
	 * @generated
	 */
	boolean isSetState();

	/**
	 * Returns the value of the '<em><b>PercentComplete</b></em>' attribute.
	 * @generated
	 */
	int getPercentComplete();

	/**
	 * Sets the value of the '{@link #getPercentComplete() <em>PercentComplete</em>}' attribute.
	 * @generated
	 */
	void setPercentComplete(int value);

	/**
	 * @generated
	 */
	void unsetPercentComplete();

	/**
	 * @generated
	 */
	boolean isSetPercentComplete();

	/**
	 * Returns the value of the '<em><b>Result</b></em>' attribute.
	 * @generated
	 */
	StatusCode getResult();

	/**
	 * Sets the value of the '{@link #getResult() <em>Result</em>}' attribute.
	 * @generated
	 */
	void setResult(StatusCode value);

	/**
	 * @generated
	 */
	void unsetResult();

	/**
	 * @generated
	 */
	boolean isSetResult();

	/**
	 * Returns the value of the '<em><b>ResultMessage</b></em>' attribute.
	 * @generated
	 */
	String getResultMessage();

	/**
	 * Sets the value of the '{@link #getResultMessage() <em>ResultMessage</em>}' attribute.
	 * @generated
	 */
	void setResultMessage(String value);

	/**
	 * @generated
	 */
	void unsetResultMessage();

	/**
	 * @generated
	 */
	boolean isSetResultMessage();
} // ServerRenameStatusDTO
