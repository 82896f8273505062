package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseKey;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>LicenseKey</b></em>'.
 * @generated
 */
public class LicenseKeyImpl extends SimpleItemImpl implements LicenseKey {

	/**
	 * @generated
	 */
	protected LicenseKeyImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.LICENSE_KEY;
	}


} //LicenseKeyImpl
