package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Helper;

/**
 * A representation of the model object '<em><b>RepoItem</b></em>'.
 * @generated
 */
public interface RepoItem extends Helper {
	/**
	 * Returns the value of the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 */
	String getItemId();

	/**
	 * Sets the value of the '{@link #getItemId() <em>ItemId</em>}' attribute.
	 * @generated
	 */
	void setItemId(String value);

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
	String getStateId();

	/**
	 * Sets the value of the '{@link #getStateId() <em>StateId</em>}' attribute.
	 * @generated
	 */
	void setStateId(String value);

	/**
	 * @generated
	 */
	void unsetStateId();

	/**
	 * @generated
	 */
	boolean isSetStateId();
} // RepoItem
