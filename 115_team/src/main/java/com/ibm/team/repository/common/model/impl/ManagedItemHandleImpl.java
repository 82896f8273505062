package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ManagedItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ManagedItemHandle</b></em>'.
 * @generated
 */
public abstract class ManagedItemHandleImpl extends ItemHandleImpl implements ManagedItemHandle {

	/**
	 * @generated
	 */
	protected ManagedItemHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.MANAGED_ITEM_HANDLE;
	}


} //ManagedItemHandleImpl
