package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.IItemType;

/**
 * A representation of the model object '<em><b>Exists</b></em>'.
 * @generated
 */
public interface Exists extends SimplePredicate {
	/**
	 * Returns the value of the '<em><b>SubqueryRootItemType</b></em>' attribute.
	 * @generated
	 */
	IItemType getSubqueryRootItemType();

	/**
	 * Sets the value of the '{@link #getSubqueryRootItemType() <em>SubqueryRootItemType</em>}' attribute.
	 * @generated
	 */
	void setSubqueryRootItemType(IItemType value);

	/**
	 * @generated
	 */
	void unsetSubqueryRootItemType();

	/**
	 * @generated
	 */
	boolean isSetSubqueryRootItemType();

	/**
	 * Returns the value of the '<em><b>LhsPath</b></em>' reference.
	 * @generated
	 */
	FeaturePath getLhsPath();

	/**
	 * Sets the value of the '{@link #getLhsPath() <em>LhsPath</em>}' reference.
	 * @generated
	 */
	void setLhsPath(FeaturePath value);

	/**
	 * @generated
	 */
	void unsetLhsPath();

	/**
	 * @generated
	 */
	boolean isSetLhsPath();

	/**
	 * Returns the value of the '<em><b>RhsPath</b></em>' reference.
	 * @generated
	 */
	FeaturePath getRhsPath();

	/**
	 * Sets the value of the '{@link #getRhsPath() <em>RhsPath</em>}' reference.
	 * @generated
	 */
	void setRhsPath(FeaturePath value);

	/**
	 * @generated
	 */
	void unsetRhsPath();

	/**
	 * @generated
	 */
	boolean isSetRhsPath();

	/**
	 * Returns the value of the '<em><b>SubqueryFilter</b></em>' reference.
	 * @generated
	 */
	Predicate getSubqueryFilter();

	/**
	 * Sets the value of the '{@link #getSubqueryFilter() <em>SubqueryFilter</em>}' reference.
	 * @generated
	 */
	void setSubqueryFilter(Predicate value);

	/**
	 * @generated
	 */
	void unsetSubqueryFilter();

	/**
	 * @generated
	 */
	boolean isSetSubqueryFilter();

	/** @generated NOT */
	FeaturePath joinLHS();
	/** @generated NOT */
	FeaturePath joinRHS();
	/** @generated NOT */
	AstQuery createQuery();
	/** @generated NOT */
	Predicate filter();
} // Exists
