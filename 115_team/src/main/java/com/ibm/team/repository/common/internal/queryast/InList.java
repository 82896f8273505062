package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IInListValueSource;
import java.util.List;

/**
 * A representation of the model object '<em><b>InList</b></em>'.
 * @generated
 */
public interface InList extends SimplePredicate {
	/**
	 * Returns the value of the '<em><b>Field</b></em>' reference.
	 * @generated
	 */
	QueryDataElement getField();

	/**
	 * Sets the value of the '{@link #getField() <em>Field</em>}' reference.
	 * @generated
	 */
	void setField(QueryDataElement value);

	/**
	 * @generated
	 */
	void unsetField();

	/**
	 * @generated
	 */
	boolean isSetField();

	/**
	 * Returns the value of the '<em><b>Values</b></em>' reference.
	 * @generated
	 */
	List getValues();

	/**
	 * @generated
	 */
	void unsetValues();

	/**
	 * @generated
	 */
	boolean isSetValues();

	/**
	 * Returns the value of the '<em><b>InputValueSource</b></em>' attribute.
	 * @generated
	 */
	IInListValueSource getInputValueSource();

	/**
	 * Sets the value of the '{@link #getInputValueSource() <em>InputValueSource</em>}' attribute.
	 * @generated
	 */
	void setInputValueSource(IInListValueSource value);

	/**
	 * @generated
	 */
	void unsetInputValueSource();

	/**
	 * @generated
	 */
	boolean isSetInputValueSource();
} // InList
