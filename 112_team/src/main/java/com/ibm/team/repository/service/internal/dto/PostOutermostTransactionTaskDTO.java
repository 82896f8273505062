package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>PostOutermostTransactionTaskDTO</b></em>'.
 * @generated
 */
public interface PostOutermostTransactionTaskDTO extends EObject {
	/**
	 * Returns the value of the '<em><b>TaskId</b></em>' attribute.
	 * @generated
	 */
	String getTaskId();

	/**
	 * Sets the value of the '{@link #getTaskId() <em>TaskId</em>}' attribute.
	 * @generated
	 */
	void setTaskId(String value);

	/**
	 * @generated
	 */
	void unsetTaskId();

	/**
	 * @generated
	 */
	boolean isSetTaskId();

	/**
	 * Returns the value of the '<em><b>State</b></em>' attribute.
	 * @generated
	 */
	TaskStates getState();

	/**
	 * Sets the value of the '{@link #getState() <em>State</em>}' attribute.
	 * @generated
	 */
	void setState(TaskStates value);

	/**
	 * @generated
	 */
	void unsetState();

	/**
	 * @generated
	 */
	boolean isSetState();

	/**
	 * Returns the value of the '<em><b>StackTrace</b></em>' attribute.
	 * @generated
	 */
	String getStackTrace();

	/**
	 * Sets the value of the '{@link #getStackTrace() <em>StackTrace</em>}' attribute.
	 * @generated
	 */
	void setStackTrace(String value);

	/**
	 * @generated
	 */
	void unsetStackTrace();

	/**
	 * @generated
	 */
	boolean isSetStackTrace();
} // PostOutermostTransactionTaskDTO
