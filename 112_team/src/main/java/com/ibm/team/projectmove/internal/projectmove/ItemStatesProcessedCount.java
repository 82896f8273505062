package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.repository.common.model.SimpleItem;

/**
 * A representation of the model object '<em><b>ItemStatesProcessedCount</b></em>'.
 * @generated
 */
public interface ItemStatesProcessedCount extends SimpleItem, ItemStatesProcessedCountHandle {
	/**
	 * Returns the value of the '<em><b>ProcessedItemCount</b></em>' attribute.
	 * @generated
	 */
	long getProcessedItemCount();

	/**
	 * Sets the value of the '{@link #getProcessedItemCount() <em>ProcessedItemCount</em>}' attribute.
	 * @generated
	 */
	void setProcessedItemCount(long value);

	/**
	 * @generated
	 */
	void unsetProcessedItemCount();

	/**
	 * @generated
	 */
	boolean isSetProcessedItemCount();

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
} // ItemStatesProcessedCount
