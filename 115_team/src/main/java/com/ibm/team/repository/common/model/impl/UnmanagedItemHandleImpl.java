package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.UnmanagedItemHandle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>UnmanagedItemHandle</b></em>'.
 * @generated
 */
public abstract class UnmanagedItemHandleImpl extends ItemHandleImpl implements UnmanagedItemHandle {

	/**
	 * @generated
	 */
	protected UnmanagedItemHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.UNMANAGED_ITEM_HANDLE;
	}


} //UnmanagedItemHandleImpl
