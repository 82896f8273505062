package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>Count</b></em>'.
 * @generated
 */
public interface Count extends AggregateFunction {
} // Count
