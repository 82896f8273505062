package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.Helper;

/**
 * A representation of the model object '<em><b>ProjectInfo</b></em>'.
 * @generated
 */
public interface ProjectInfo extends Helper {
	/**
	 * Returns the value of the '<em><b>Url</b></em>' attribute.
	 * @generated
	 */
	String getUrl();

	/**
	 * Sets the value of the '{@link #getUrl() <em>Url</em>}' attribute.
	 * @generated
	 */
	void setUrl(String value);

	/**
	 * @generated
	 */
	void unsetUrl();

	/**
	 * @generated
	 */
	boolean isSetUrl();

	/**
	 * Returns the value of the '<em><b>Item</b></em>' reference.
	 * @generated
	 */
	IItemHandle getItem();

	/**
	 * Sets the value of the '{@link #getItem() <em>Item</em>}' reference.
	 * @generated
	 */
	void setItem(IItemHandle value);

	/**
	 * @generated
	 */
	void unsetItem();

	/**
	 * @generated
	 */
	boolean isSetItem();
} // ProjectInfo
