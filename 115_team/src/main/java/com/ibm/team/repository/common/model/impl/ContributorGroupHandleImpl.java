package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ContributorGroupHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ContributorGroupHandle</b></em>'.
 * @generated
 */
public class ContributorGroupHandleImpl extends AuditableHandleImpl implements ContributorGroupHandle {

	/**
	 * @generated
	 */
	protected ContributorGroupHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CONTRIBUTOR_GROUP_HANDLE;
	}


} //ContributorGroupHandleImpl
