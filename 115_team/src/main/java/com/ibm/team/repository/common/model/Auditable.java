package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.UUID;

/**
 * A representation of the model object '<em><b>Auditable</b></em>'.
 * @generated
 */
public interface Auditable extends ManagedItem, AuditableHandle, IAuditable {
	/**
	 * Returns the value of the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 */
	UUID getPredecessor();

	/**
	 * Sets the value of the '{@link #getPredecessor() <em>Predecessor</em>}' attribute.
	 * @generated
	 */
	void setPredecessor(UUID value);

	/**
	 * @generated
	 */
	void unsetPredecessor();

	/**
	 * @generated
	 */
	boolean isSetPredecessor();

	/**
	 * Returns the value of the '<em><b>MergePredecessor</b></em>' attribute.
	 * @generated
	 */
	UUID getMergePredecessor();

	/**
	 * Sets the value of the '{@link #getMergePredecessor() <em>MergePredecessor</em>}' attribute.
	 * @generated
	 */
	void setMergePredecessor(UUID value);

	/**
	 * @generated
	 */
	void unsetMergePredecessor();

	/**
	 * @generated
	 */
	boolean isSetMergePredecessor();

	/**
	 * Returns the value of the '<em><b>WorkingCopyPredecessor</b></em>' attribute.
	 * @generated
	 */
	UUID getWorkingCopyPredecessor();

	/**
	 * Sets the value of the '{@link #getWorkingCopyPredecessor() <em>WorkingCopyPredecessor</em>}' attribute.
	 * @generated
	 */
	void setWorkingCopyPredecessor(UUID value);

	/**
	 * @generated
	 */
	void unsetWorkingCopyPredecessor();

	/**
	 * @generated
	 */
	boolean isSetWorkingCopyPredecessor();

	/**
	 * Returns the value of the '<em><b>WorkingCopyMergePredecessor</b></em>' attribute.
	 * @generated
	 */
	UUID getWorkingCopyMergePredecessor();

	/**
	 * Sets the value of the '{@link #getWorkingCopyMergePredecessor() <em>WorkingCopyMergePredecessor</em>}' attribute.
	 * @generated
	 */
	void setWorkingCopyMergePredecessor(UUID value);

	/**
	 * @generated
	 */
	void unsetWorkingCopyMergePredecessor();

	/**
	 * @generated
	 */
	boolean isSetWorkingCopyMergePredecessor();

	/**
	 * @generated NOT
	 */
	IAuditableHandle getMergePredecessorState();
} // Auditable
