package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Helper;
import java.util.List;

/**
 * A representation of the model object '<em><b>ResultSetDTO</b></em>'.
 * @generated
 */
public interface ResultSetDTO extends Helper {
	/**
	 * Returns the value of the '<em><b>Count</b></em>' attribute.
	 * @generated
	 */
	int getCount();

	/**
	 * Sets the value of the '{@link #getCount() <em>Count</em>}' attribute.
	 * @generated
	 */
	void setCount(int value);

	/**
	 * @generated
	 */
	void unsetCount();

	/**
	 * @generated
	 */
	boolean isSetCount();

	/**
	 * Returns the value of the '<em><b>Elements</b></em>' reference.
	 * @generated
	 */
	List getElements();

	/**
	 * @generated
	 */
	void unsetElements();

	/**
	 * @generated
	 */
	boolean isSetElements();
} // ResultSetDTO
