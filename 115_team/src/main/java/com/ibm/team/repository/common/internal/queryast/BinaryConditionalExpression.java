package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>BinaryConditionalExpression</b></em>'.
 * @generated
 */
public interface BinaryConditionalExpression extends Predicate {
	/**
	 * Returns the value of the '<em><b>Lhs</b></em>' reference.
	 * @generated
	 */
	Predicate getLhs();

	/**
	 * Sets the value of the '{@link #getLhs() <em>Lhs</em>}' reference.
	 * @generated
	 */
	void setLhs(Predicate value);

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
	BinaryOp getOperator();

	/**
	 * Sets the value of the '{@link #getOperator() <em>Operator</em>}' attribute.
	 * @generated
	 */
	void setOperator(BinaryOp value);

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
	Predicate getRhs();

	/**
	 * Sets the value of the '{@link #getRhs() <em>Rhs</em>}' reference.
	 * @generated
	 */
	void setRhs(Predicate value);

	/**
	 * @generated
	 */
	void unsetRhs();

	/**
	 * @generated
	 */
	boolean isSetRhs();
} // BinaryConditionalExpression
