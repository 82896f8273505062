package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.RepositoryRootHandle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>RepositoryRootHandle</b></em>'.
 * @generated
 */
public class RepositoryRootHandleImpl extends AuditableHandleImpl implements RepositoryRootHandle {

	/**
	 * @generated
	 */
	protected RepositoryRootHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.REPOSITORY_ROOT_HANDLE;
	}


} //RepositoryRootHandleImpl
