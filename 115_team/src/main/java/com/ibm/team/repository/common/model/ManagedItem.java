package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.UUID;
import java.sql.Timestamp;

/**
 * A representation of the model object '<em><b>ManagedItem</b></em>'.
 * @generated
 */
public interface ManagedItem extends Item, ManagedItemHandle, IManagedItem {
	/**
	 * Returns the value of the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 */
	UUID getRequestedStateId();

	/**
	 * Sets the value of the '{@link #getRequestedStateId() <em>RequestedStateId</em>}' attribute.
	 * @generated
	 */
	void setRequestedStateId(UUID value);

	/**
	 * @generated
	 */
	void unsetRequestedStateId();

	/**
	 * @generated
	 */
	boolean isSetRequestedStateId();

	/**
	 * Returns the value of the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 */
	Timestamp getRequestedModified();

	/**
	 * Sets the value of the '{@link #getRequestedModified() <em>RequestedModified</em>}' attribute.
	 * @generated
	 */
	void setRequestedModified(Timestamp value);

	/**
	 * @generated
	 */
	void unsetRequestedModified();

	/**
	 * @generated
	 */
	boolean isSetRequestedModified();
} // ManagedItem
