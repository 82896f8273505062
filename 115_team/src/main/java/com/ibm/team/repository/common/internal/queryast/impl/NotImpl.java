package com.ibm.team.repository.common.internal.queryast.impl;

import com.ibm.team.repository.common.internal.queryast.Not;
import com.ibm.team.repository.common.internal.queryast.QueryastPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Not</b></em>'.
 * @generated
 */
public class NotImpl extends UnaryConditonalExpressionImpl implements Not {

	/**
	 * @generated
	 */
	protected NotImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return QueryastPackage.Literals.NOT;
	}


} //NotImpl
