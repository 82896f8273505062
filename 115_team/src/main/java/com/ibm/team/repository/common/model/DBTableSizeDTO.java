package com.ibm.team.repository.common.model;



/**
 * A representation of the model object '<em><b>DBTableSizeDTO</b></em>'.
 * @generated
 */
public interface DBTableSizeDTO extends Helper {
	/**
	 * Returns the value of the '<em><b>Component</b></em>' attribute.
	 * @generated
	 */
	String getComponent();

	/**
	 * Sets the value of the '{@link #getComponent() <em>Component</em>}' attribute.
	 * @generated
	 */
	void setComponent(String value);

	/**
	 * @generated
	 */
	void unsetComponent();

	/**
	 * @generated
	 */
	boolean isSetComponent();

	/**
	 * Returns the value of the '<em><b>TypeName</b></em>' attribute.
	 * @generated
	 */
	String getTypeName();

	/**
	 * Sets the value of the '{@link #getTypeName() <em>TypeName</em>}' attribute.
	 * @generated
	 */
	void setTypeName(String value);

	/**
	 * @generated
	 */
	void unsetTypeName();

	/**
	 * @generated
	 */
	boolean isSetTypeName();

	/**
	 * Returns the value of the '<em><b>ItemCount</b></em>' attribute.
	 * @generated
	 */
	long getItemCount();

	/**
	 * Sets the value of the '{@link #getItemCount() <em>ItemCount</em>}' attribute.
	 * @generated
	 */
	void setItemCount(long value);

	/**
	 * @generated
	 */
	void unsetItemCount();

	/**
	 * @generated
	 */
	boolean isSetItemCount();

	/**
	 * Returns the value of the '<em><b>StateCount</b></em>' attribute.
	 * @generated
	 */
	long getStateCount();

	/**
	 * Sets the value of the '{@link #getStateCount() <em>StateCount</em>}' attribute.
	 * @generated
	 */
	void setStateCount(long value);

	/**
	 * @generated
	 */
	void unsetStateCount();

	/**
	 * @generated
	 */
	boolean isSetStateCount();

	/**
	 * Returns the value of the '<em><b>ContentSize</b></em>' attribute.
	 * @generated
	 */
	long getContentSize();

	/**
	 * Sets the value of the '{@link #getContentSize() <em>ContentSize</em>}' attribute.
	 * @generated
	 */
	void setContentSize(long value);

	/**
	 * @generated
	 */
	void unsetContentSize();

	/**
	 * @generated
	 */
	boolean isSetContentSize();
} // DBTableSizeDTO
