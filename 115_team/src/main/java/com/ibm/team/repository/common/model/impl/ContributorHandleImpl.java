package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ContributorHandle</b></em>'.
 * @generated
 */
public class ContributorHandleImpl extends AuditableHandleImpl implements ContributorHandle {

	/**
	 * @generated
	 */
	protected ContributorHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CONTRIBUTOR_HANDLE;
	}


} //ContributorHandleImpl
