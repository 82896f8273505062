package com.ibm.team.repository.service.internal.dto;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>ScheduledTaskDTO</b></em>'.
 * @generated
 */
public interface ScheduledTaskDTO extends EObject {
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

	/**
	 * Returns the value of the '<em><b>FixedDelay</b></em>' attribute.
	 * @generated
	 */
	long getFixedDelay();

	/**
	 * Sets the value of the '{@link #getFixedDelay() <em>FixedDelay</em>}' attribute.
	 * @generated
	 */
	void setFixedDelay(long value);

	/**
	 * @generated
	 */
	void unsetFixedDelay();

	/**
	 * @generated
	 */
	boolean isSetFixedDelay();

	/**
	 * Returns the value of the '<em><b>RunAsUserId</b></em>' attribute.
	 * @generated
	 */
	String getRunAsUserId();

	/**
	 * Sets the value of the '{@link #getRunAsUserId() <em>RunAsUserId</em>}' attribute.
	 * @generated
	 */
	void setRunAsUserId(String value);

	/**
	 * @generated
	 */
	void unsetRunAsUserId();

	/**
	 * @generated
	 */
	boolean isSetRunAsUserId();
} // ScheduledTaskDTO
