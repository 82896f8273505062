package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>UnaryConditonalExpression</b></em>'.
 * @generated
 */
public interface UnaryConditonalExpression extends Predicate {
	/**
	 * Returns the value of the '<em><b>Predicate</b></em>' reference.
	 * @generated
	 */
	Predicate getPredicate();

	/**
	 * Sets the value of the '{@link #getPredicate() <em>Predicate</em>}' reference.
	 * @generated
	 */
	void setPredicate(Predicate value);

	/**
	 * @generated
	 */
	void unsetPredicate();

	/**
	 * @generated
	 */
	boolean isSetPredicate();
} // UnaryConditonalExpression
