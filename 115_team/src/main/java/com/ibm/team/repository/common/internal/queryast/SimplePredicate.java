package com.ibm.team.repository.common.internal.queryast;



/**
 * A representation of the model object '<em><b>SimplePredicate</b></em>'.
 * @generated
 */
public interface SimplePredicate extends Predicate {
} // SimplePredicate
