package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItemHandle;

/**
 * A representation of the model object '<em><b>Scored</b></em>'.
 * @generated
 */
public interface Scored extends Helper {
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

	/**
	 * Returns the value of the '<em><b>Score</b></em>' attribute.
	 * @generated
	 */
	double getScore();

	/**
	 * Sets the value of the '{@link #getScore() <em>Score</em>}' attribute.
	 * @generated
	 */
	void setScore(double value);

	/**
	 * @generated
	 */
	void unsetScore();

	/**
	 * @generated
	 */
	boolean isSetScore();
} // Scored
