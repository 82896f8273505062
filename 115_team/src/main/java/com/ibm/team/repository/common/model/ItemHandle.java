package com.ibm.team.repository.common.model;

import org.eclipse.emf.ecore.EObject;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;

/**
 * A representation of the model object '<em><b>ItemHandle</b></em>'.
 * @generated
 */
public interface ItemHandle extends EObject, IItemHandle {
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

	/**
	 * Returns the value of the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 */
	boolean isImmutable();

	/**
	 * Sets the value of the '{@link #isImmutable() <em>Immutable</em>}' attribute.
	 * @generated
	 */
	void setImmutable(boolean value);

	/**
	 * @generated
	 */
	void unsetImmutable();

	/**
	 * @generated
	 */
	boolean isSetImmutable();
} // ItemHandle
