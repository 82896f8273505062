package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IAggregateFunction;

/**
 * A representation of the model object '<em><b>AggregateFunction</b></em>'.
 * @generated
 */
public interface AggregateFunction extends QueryDataElement, IAggregateFunction {
	/**
	 * Returns the value of the '<em><b>Function</b></em>' attribute.
	 * @generated
	 */
	AggregateFunctionType getFunction();

	/**
	 * Sets the value of the '{@link #getFunction() <em>Function</em>}' attribute.
	 * @generated
	 */
	void setFunction(AggregateFunctionType value);

	/**
	 * @generated
	 */
	void unsetFunction();

	/**
	 * @generated
	 */
	boolean isSetFunction();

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
	 * Returns the value of the '<em><b>Distinct</b></em>' attribute.
	 * @generated
	 */
	boolean isDistinct();

	/**
	 * Sets the value of the '{@link #isDistinct() <em>Distinct</em>}' attribute.
	 * @generated
	 */
	void setDistinct(boolean value);

	/**
	 * @generated
	 */
	void unsetDistinct();

	/**
	 * @generated
	 */
	boolean isSetDistinct();
} // AggregateFunction
