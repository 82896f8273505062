package com.ibm.team.repository.service.internal.rdbmap.impl;

import com.ibm.team.repository.service.internal.rdbmap.RdbmapPackage;
import com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>SingleValuedFeatureMap</b></em>'.
 * @generated
 */
public class SingleValuedFeatureMapImpl extends FeatureMapImpl implements SingleValuedFeatureMap {

	/**
	 * @generated
	 */
	protected SingleValuedFeatureMapImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RdbmapPackage.Literals.SINGLE_VALUED_FEATURE_MAP;
	}


} //SingleValuedFeatureMapImpl
