package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IEnumInputArg;
import com.ibm.team.repository.common.query.ast.IInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemTypeInputArg;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;

/**
 * A representation of the model object '<em><b>InputArg</b></em>'.
 * @generated
 */
public interface InputArg extends QueryDataElement, IInputArg, IStringInputArg, IUUIDInputArg, IBooleanInputArg, IDateTimeInputArg, INumericInputArg, IEnumInputArg, IItemHandleInputArg, IItemTypeInputArg {
	/**
	 * Returns the value of the '<em><b>Num</b></em>' attribute.
	 * @generated
	 */
	int getNum();

	/**
	 * Sets the value of the '{@link #getNum() <em>Num</em>}' attribute.
	 * @generated
	 */
	void setNum(int value);

	/**
	 * @generated
	 */
	void unsetNum();

	/**
	 * @generated
	 */
	boolean isSetNum();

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

	/** @generated NOT */
	boolean isStringArg();
} // InputArg
