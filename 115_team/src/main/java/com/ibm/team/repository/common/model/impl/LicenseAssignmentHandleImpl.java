package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseAssignmentHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>LicenseAssignmentHandle</b></em>'.
 * @generated
 */
public class LicenseAssignmentHandleImpl extends SimpleItemHandleImpl implements LicenseAssignmentHandle {

	/**
	 * @generated
	 */
	protected LicenseAssignmentHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.LICENSE_ASSIGNMENT_HANDLE;
	}


} //LicenseAssignmentHandleImpl
