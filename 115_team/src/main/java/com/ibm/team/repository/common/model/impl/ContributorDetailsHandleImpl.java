package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ContributorDetailsHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ContributorDetailsHandle</b></em>'.
 * @generated
 */
public class ContributorDetailsHandleImpl extends AuditableHandleImpl implements ContributorDetailsHandle {

	/**
	 * @generated
	 */
	protected ContributorDetailsHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CONTRIBUTOR_DETAILS_HANDLE;
	}


} //ContributorDetailsHandleImpl
