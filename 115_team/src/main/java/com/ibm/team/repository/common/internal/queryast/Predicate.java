package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * A representation of the model object '<em><b>Predicate</b></em>'.
 * @generated
 */
public interface Predicate extends FilterElement, IPredicate {
	/**
	 * Returns the value of the '<em><b>Not</b></em>' attribute.
	 * @generated
	 */
	boolean isNot();

	/**
	 * Sets the value of the '{@link #isNot() <em>Not</em>}' attribute.
	 * @generated
	 */
	void setNot(boolean value);

	/**
	 * @generated
	 */
	void unsetNot();

	/**
	 * @generated
	 */
	boolean isSetNot();
} // Predicate
