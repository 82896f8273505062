package com.ibm.team.repository.service.internal.rdbmodel;

import com.ibm.team.repository.service.db.provider.IView;


/**
 * A representation of the model object '<em><b>View</b></em>'.
 * @generated
 */
public interface View extends DbElement, IView {
	/**
	 * Returns the value of the '<em><b>DbSelect</b></em>' attribute.
	 * @generated
	 */
	String getDbSelect();

	/**
	 * Sets the value of the '{@link #getDbSelect() <em>DbSelect</em>}' attribute.
	 * @generated
	 */
	void setDbSelect(String value);

	/**
	 * @generated
	 */
	void unsetDbSelect();

	/**
	 * @generated
	 */
	boolean isSetDbSelect();

	/** @generated NOT */
	Schema getSchema();
	/** @generated NOT */
	void setSchema(Schema schema);
} // View
