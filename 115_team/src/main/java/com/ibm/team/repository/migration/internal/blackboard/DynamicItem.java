package com.ibm.team.repository.migration.internal.blackboard;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.migration.blackboard.IDynamicItem;

/**
 * A representation of the model object '<em><b>DynamicItem</b></em>'.
 * @generated
 */
public interface DynamicItem extends DynamicItemHandle, IDynamicItem {
	/**
	 * Returns the value of the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 */
	UUID getContextId();

	/**
	 * Sets the value of the '{@link #getContextId() <em>ContextId</em>}' attribute.
	 * @generated
	 */
	void setContextId(UUID value);

	/**
	 * @generated
	 */
	void unsetContextId();

	/**
	 * @generated
	 */
	boolean isSetContextId();
} // DynamicItem
