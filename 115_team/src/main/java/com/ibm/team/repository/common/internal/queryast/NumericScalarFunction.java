package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>NumericScalarFunction</b></em>'.
 * @generated
 */
public interface NumericScalarFunction extends ScalarFunction {
} // NumericScalarFunction
