package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>AuditableHandle</b></em>'.
 * @generated
 */
public abstract class AuditableHandleImpl extends ManagedItemHandleImpl implements AuditableHandle {

	/**
	 * @generated
	 */
	protected AuditableHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.AUDITABLE_HANDLE;
	}


} //AuditableHandleImpl
