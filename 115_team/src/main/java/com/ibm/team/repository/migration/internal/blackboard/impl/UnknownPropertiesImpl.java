package com.ibm.team.repository.migration.internal.blackboard.impl;

import com.ibm.team.repository.migration.internal.blackboard.BlackboardPackage;
import com.ibm.team.repository.migration.internal.blackboard.UnknownProperties;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>UnknownProperties</b></em>'.
 * @generated
 */
public class UnknownPropertiesImpl extends ArbitraryPropertiesImpl implements UnknownProperties {

	/**
	 * @generated
	 */
	protected UnknownPropertiesImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return BlackboardPackage.Literals.UNKNOWN_PROPERTIES;
	}


} //UnknownPropertiesImpl
