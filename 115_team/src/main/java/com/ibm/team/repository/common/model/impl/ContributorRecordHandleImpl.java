package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ContributorRecordHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ContributorRecordHandle</b></em>'.
 * @generated
 */
public class ContributorRecordHandleImpl extends AuditableHandleImpl implements ContributorRecordHandle {

	/**
	 * @generated
	 */
	protected ContributorRecordHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CONTRIBUTOR_RECORD_HANDLE;
	}


} //ContributorRecordHandleImpl
