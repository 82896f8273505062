package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>Like</b></em>'.
 * @generated
 */
public interface Like extends SimplePredicate {
	/**
	 * Returns the value of the '<em><b>Expression</b></em>' reference.
	 * @generated
	 */
	QueryDataElement getExpression();

	/**
	 * Sets the value of the '{@link #getExpression() <em>Expression</em>}' reference.
	 * @generated
	 */
	void setExpression(QueryDataElement value);

	/**
	 * @generated
	 */
	void unsetExpression();

	/**
	 * @generated
	 */
	boolean isSetExpression();

	/**
	 * Returns the value of the '<em><b>Pattern</b></em>' reference.
	 * @generated
	 */
	QueryDataElement getPattern();

	/**
	 * Sets the value of the '{@link #getPattern() <em>Pattern</em>}' reference.
	 * @generated
	 */
	void setPattern(QueryDataElement value);

	/**
	 * @generated
	 */
	void unsetPattern();

	/**
	 * @generated
	 */
	boolean isSetPattern();

	/**
	 * Returns the value of the '<em><b>Escape</b></em>' reference.
	 * @generated
	 */
	QueryDataElement getEscape();

	/**
	 * Sets the value of the '{@link #getEscape() <em>Escape</em>}' reference.
	 * @generated
	 */
	void setEscape(QueryDataElement value);

	/**
	 * @generated
	 */
	void unsetEscape();

	/**
	 * @generated
	 */
	boolean isSetEscape();

	/**
	 * Returns the value of the '<em><b>IgnoreCase</b></em>' attribute.
	 * @generated
	 */
	boolean isIgnoreCase();

	/**
	 * Sets the value of the '{@link #isIgnoreCase() <em>IgnoreCase</em>}' attribute.
	 * @generated
	 */
	void setIgnoreCase(boolean value);

	/**
	 * @generated
	 */
	void unsetIgnoreCase();

	/**
	 * @generated
	 */
	boolean isSetIgnoreCase();
} // Like
