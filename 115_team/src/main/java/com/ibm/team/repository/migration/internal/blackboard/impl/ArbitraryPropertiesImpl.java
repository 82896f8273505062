package com.ibm.team.repository.migration.internal.blackboard.impl;

import com.ibm.team.repository.migration.internal.blackboard.ArbitraryProperties;
import com.ibm.team.repository.migration.internal.blackboard.BlackboardPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ArbitraryProperties</b></em>'.
 * @generated
 */
public class ArbitraryPropertiesImpl extends DynamicElementImpl implements ArbitraryProperties {

	/**
	 * @generated
	 */
	protected ArbitraryPropertiesImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return BlackboardPackage.Literals.ARBITRARY_PROPERTIES;
	}


} //ArbitraryPropertiesImpl
