package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>URLChangeEvent</b></em>'.
 * @generated
 */
public interface URLChangeEvent extends Helper {
	/**
	 * Returns the value of the '<em><b>OldURL</b></em>' attribute.
	 * @generated
	 */
	String getOldURL();

	/**
	 * Sets the value of the '{@link #getOldURL() <em>OldURL</em>}' attribute.
	 * @generated
	 */
	void setOldURL(String value);

	/**
	 * @generated
	 */
	void unsetOldURL();

	/**
	 * @generated
	 */
	boolean isSetOldURL();

	/**
	 * Returns the value of the '<em><b>NewURL</b></em>' attribute.
	 * @generated
	 */
	String getNewURL();

	/**
	 * Sets the value of the '{@link #getNewURL() <em>NewURL</em>}' attribute.
	 * @generated
	 */
	void setNewURL(String value);

	/**
	 * @generated
	 */
	void unsetNewURL();

	/**
	 * @generated
	 */
	boolean isSetNewURL();

	/**
	 * Returns the value of the '<em><b>Derived</b></em>' attribute: whether the change was not
	 * asked for itself but follows from another change of the same mapping (such as a URL under a
	 * renamed server URL).
	 * @generated
	 */
	boolean isDerived();

	/**
	 * Sets the value of the '{@link #isDerived() <em>Derived</em>}' attribute.
	 * @generated
	 */
	void setDerived(boolean value);

	/**
	 * @generated
	 */
	void unsetDerived();

	/**
	 * @generated
	 */
	boolean isSetDerived();
} // URLChangeEvent
