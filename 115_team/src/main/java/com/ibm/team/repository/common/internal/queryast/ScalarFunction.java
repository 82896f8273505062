package com.ibm.team.repository.common.internal.queryast;

import com.ibm.team.repository.common.query.ast.IScalarFunction;
import java.util.List;

/**
 * A representation of the model object '<em><b>ScalarFunction</b></em>'.
 * @generated
 */
public interface ScalarFunction extends QueryDataElement, IScalarFunction {
	/**
	 * Returns the value of the '<em><b>Function</b></em>' attribute.
	 * @generated
	 */
	ScalarFunctionType getFunction();

	/**
	 * Sets the value of the '{@link #getFunction() <em>Function</em>}' attribute.
	 * @generated
	 */
	void setFunction(ScalarFunctionType value);

	/**
	 * @generated
	 */
	void unsetFunction();

	/**
	 * @generated
	 */
	boolean isSetFunction();

	/**
	 * Returns the value of the '<em><b>Args</b></em>' reference.
	 * @generated
	 */
	List getArgs();

	/**
	 * @generated
	 */
	void unsetArgs();

	/**
	 * @generated
	 */
	boolean isSetArgs();

	/** @generated NOT */
	boolean isLocate();
	/** @generated NOT */
	boolean isConcat();
	/** @generated NOT */
	boolean isMod();
	/** @generated NOT */
	boolean isUpperOrLower();
	/** @generated NOT */
	boolean isSubstring();
} // ScalarFunction
