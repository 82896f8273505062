package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IBooleanLiteral;
import com.ibm.team.repository.common.query.ast.IEnumLiteral;
import com.ibm.team.repository.common.query.ast.ILiteral;
import com.ibm.team.repository.common.query.ast.INumericLiteral;
import com.ibm.team.repository.common.query.ast.IStringLiteral;
import com.ibm.team.repository.common.query.ast.IUUIDLiteral;

/**
 * A representation of the model object '<em><b>Literal</b></em>'.
 * @generated
 */
public interface Literal extends QueryDataElement, ILiteral, IStringLiteral, IUUIDLiteral, IBooleanLiteral, INumericLiteral, IEnumLiteral {
	/**
	 * Returns the value of the '<em><b>Kind</b></em>' attribute.
	 * @generated
	 */
	ElementType getKind();

	/**
	 * Sets the value of the '{@link #getKind() <em>Kind</em>}' attribute.
	 * @generated
	 */
	void setKind(ElementType value);

	/**
	 * @generated
	 */
	void unsetKind();

	/**
	 * @generated
	 */
	boolean isSetKind();

	/**
	 * Returns the value of the '<em><b>StringValue</b></em>' attribute.
	 * @generated
	 */
	String getStringValue();

	/**
	 * Sets the value of the '{@link #getStringValue() <em>StringValue</em>}' attribute.
	 * @generated
	 */
	void setStringValue(String value);

	/**
	 * @generated
	 */
	void unsetStringValue();

	/**
	 * @generated
	 */
	boolean isSetStringValue();

	/** @generated NOT */
	boolean isDateTime();
} // Literal
