package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>BasicComparison</b></em>'.
 * @generated
 */
public interface BasicComparison extends SimplePredicate {
	/**
	 * Returns the value of the '<em><b>Lhs</b></em>' reference.
	 * @generated
	 */
	QueryDataElement getLhs();

	/**
	 * Sets the value of the '{@link #getLhs() <em>Lhs</em>}' reference.
	 * @generated
	 */
	void setLhs(QueryDataElement value);

	/**
	 * @generated
	 */
	void unsetLhs();

	/**
	 * @generated
	 */
	boolean isSetLhs();

	/**
	 * Returns the value of the '<em><b>Operator</b></em>' attribute.
	 * @generated
	 */
	ComparisonOperator getOperator();

	/**
	 * Sets the value of the '{@link #getOperator() <em>Operator</em>}' attribute.
	 * @generated
	 */
	void setOperator(ComparisonOperator value);

	/**
	 * @generated
	 */
	void unsetOperator();

	/**
	 * @generated
	 */
	boolean isSetOperator();

	/**
	 * Returns the value of the '<em><b>Rhs</b></em>' reference.
	 * @generated
	 */
	QueryDataElement getRhs();

	/**
	 * Sets the value of the '{@link #getRhs() <em>Rhs</em>}' reference.
	 * @generated
	 */
	void setRhs(QueryDataElement value);

	/**
	 * @generated
	 */
	void unsetRhs();

	/**
	 * @generated
	 */
	boolean isSetRhs();
} // BasicComparison
