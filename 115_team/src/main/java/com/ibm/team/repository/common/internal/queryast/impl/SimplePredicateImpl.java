package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import com.ibm.team.repository.common.internal.queryast.SimplePredicate;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>SimplePredicate</b></em>'.
 * @generated
 */
public abstract class SimplePredicateImpl extends PredicateImpl implements SimplePredicate {

	/**
	 * @generated
	 */
	protected SimplePredicateImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.SIMPLE_PREDICATE;
	}


} //SimplePredicateImpl
