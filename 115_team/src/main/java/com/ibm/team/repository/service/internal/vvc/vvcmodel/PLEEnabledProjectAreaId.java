package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.PLEEnablementState;
import com.ibm.team.repository.common.model.SimpleItem;

/**
 * A representation of the model object '<em><b>PLEEnabledProjectAreaId</b></em>'.
 * @generated
 */
public interface PLEEnabledProjectAreaId extends SimpleItem, PLEEnabledProjectAreaIdHandle {
	/**
	 * Returns the value of the '<em><b>ProjectAreaId</b></em>' attribute.
	 * @generated
	 */
	UUID getProjectAreaId();

	/**
	 * Sets the value of the '{@link #getProjectAreaId() <em>ProjectAreaId</em>}' attribute.
	 * @generated
	 */
	void setProjectAreaId(UUID value);

	/**
	 * @generated
	 */
	void unsetProjectAreaId();

	/**
	 * @generated
	 */
	boolean isSetProjectAreaId();

	/**
	 * Returns the value of the '<em><b>EnablementState</b></em>' attribute.
	 * @generated
	 */
	PLEEnablementState getEnablementState();

	/**
	 * Sets the value of the '{@link #getEnablementState() <em>EnablementState</em>}' attribute.
	 * @generated
	 */
	void setEnablementState(PLEEnablementState value);

	/**
	 * @generated
	 */
	void unsetEnablementState();

	/**
	 * @generated
	 */
	boolean isSetEnablementState();
} // PLEEnabledProjectAreaId
