package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>LicenseType</b></em>'.
 * @generated
 */
public class LicenseTypeImpl extends SimpleItemImpl implements LicenseType {

	/**
	 * @generated
	 */
	protected LicenseTypeImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.LICENSE_TYPE;
	}


} //LicenseTypeImpl
