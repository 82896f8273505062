package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>Not</b></em>'.
 * @generated
 */
public interface Not extends UnaryConditonalExpression {
} // Not
