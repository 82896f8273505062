package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseTypeHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>LicenseTypeHandle</b></em>'.
 * @generated
 */
public class LicenseTypeHandleImpl extends SimpleItemHandleImpl implements LicenseTypeHandle {

	/**
	 * @generated
	 */
	protected LicenseTypeHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.LICENSE_TYPE_HANDLE;
	}


} //LicenseTypeHandleImpl
