package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseKeyHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>LicenseKeyHandle</b></em>'.
 * @generated
 */
public class LicenseKeyHandleImpl extends SimpleItemHandleImpl implements LicenseKeyHandle {

	/**
	 * @generated
	 */
	protected LicenseKeyHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.LICENSE_KEY_HANDLE;
	}


} //LicenseKeyHandleImpl
