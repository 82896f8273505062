package com.ibm.team.repository.migration.internal.blackboard;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;

/**
 * A representation of the model object '<em><b>DynamicItemHandle</b></em>'.
 * @generated
 */
public interface DynamicItemHandle extends DynamicElement, IDynamicItemHandle {
	/**
	 * Returns the value of the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 */
	UUID getItemId();

	/**
	 * Sets the value of the '{@link #getItemId() <em>ItemId</em>}' attribute.
	 * @generated
	 */
	void setItemId(UUID value);

	/**
	 * @generated
	 */
	void unsetItemId();

	/**
	 * @generated
	 */
	boolean isSetItemId();

	/**
	 * Returns the value of the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 */
	UUID getStateId();

	/**
	 * Sets the value of the '{@link #getStateId() <em>StateId</em>}' attribute.
	 * @generated
	 */
	void setStateId(UUID value);

	/**
	 * @generated
	 */
	void unsetStateId();

	/**
	 * @generated
	 */
	boolean isSetStateId();
} // DynamicItemHandle
