package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseAssignment;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>LicenseAssignment</b></em>'.
 * @generated
 */
public class LicenseAssignmentImpl extends SimpleItemImpl implements LicenseAssignment {

	/**
	 * @generated
	 */
	protected LicenseAssignmentImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.LICENSE_ASSIGNMENT;
	}


} //LicenseAssignmentImpl
