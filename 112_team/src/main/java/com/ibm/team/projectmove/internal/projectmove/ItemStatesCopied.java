package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.SimpleItem;

/**
 * A representation of the model object '<em><b>ItemStatesCopied</b></em>'.
 * @generated
 */
public interface ItemStatesCopied extends SimpleItem, ItemStatesCopiedHandle {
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
	 * Returns the value of the '<em><b>CopiedItemId</b></em>' attribute.
	 * @generated
	 */
	UUID getCopiedItemId();

	/**
	 * Sets the value of the '{@link #getCopiedItemId() <em>CopiedItemId</em>}' attribute.
	 * @generated
	 */
	void setCopiedItemId(UUID value);

	/**
	 * @generated
	 */
	void unsetCopiedItemId();

	/**
	 * @generated
	 */
	boolean isSetCopiedItemId();

	/**
	 * Returns the value of the '<em><b>CopiedStateId</b></em>' attribute.
	 * @generated
	 */
	UUID getCopiedStateId();

	/**
	 * Sets the value of the '{@link #getCopiedStateId() <em>CopiedStateId</em>}' attribute.
	 * @generated
	 */
	void setCopiedStateId(UUID value);

	/**
	 * @generated
	 */
	void unsetCopiedStateId();

	/**
	 * @generated
	 */
	boolean isSetCopiedStateId();

	/**
	 * Returns the value of the '<em><b>ProjectMoveStatus</b></em>' reference.
	 * @generated
	 */
	IProjectMoveStatusHandle getProjectMoveStatus();

	/**
	 * Sets the value of the '{@link #getProjectMoveStatus() <em>ProjectMoveStatus</em>}' reference.
	 * @generated
	 */
	void setProjectMoveStatus(IProjectMoveStatusHandle value);

	/**
	 * @generated
	 */
	void unsetProjectMoveStatus();

	/**
	 * @generated
	 */
	boolean isSetProjectMoveStatus();
} // ItemStatesCopied
