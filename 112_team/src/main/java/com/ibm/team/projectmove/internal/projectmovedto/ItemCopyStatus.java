package com.ibm.team.projectmove.internal.projectmovedto;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.Helper;

/**
 * A representation of the model object '<em><b>ItemCopyStatus</b></em>'.
 * @generated
 */
public interface ItemCopyStatus extends Helper {
	/**
	 * Returns the value of the '<em><b>CopyStatus</b></em>' attribute.
	 * @generated
	 */
	ItemCopyStatusCode getCopyStatus();

	/**
	 * Sets the value of the '{@link #getCopyStatus() <em>CopyStatus</em>}' attribute.
	 * @generated
	 */
	void setCopyStatus(ItemCopyStatusCode value);

	/**
	 * @generated
	 */
	void unsetCopyStatus();

	/**
	 * @generated
	 */
	boolean isSetCopyStatus();

	/**
	 * Returns the value of the '<em><b>CopiedItem</b></em>' reference.
	 * @generated
	 */
	IItemHandle getCopiedItem();

	/**
	 * Sets the value of the '{@link #getCopiedItem() <em>CopiedItem</em>}' reference.
	 * @generated
	 */
	void setCopiedItem(IItemHandle value);

	/**
	 * @generated
	 */
	void unsetCopiedItem();

	/**
	 * @generated
	 */
	boolean isSetCopiedItem();
} // ItemCopyStatus
