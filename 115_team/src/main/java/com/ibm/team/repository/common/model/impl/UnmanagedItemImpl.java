package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.UnmanagedItem;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>UnmanagedItem</b></em>'.
 * @generated
 */
public abstract class UnmanagedItemImpl extends ItemImpl implements UnmanagedItem {

	/**
	 * @generated
	 */
	protected UnmanagedItemImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.UNMANAGED_ITEM;
	}


} //UnmanagedItemImpl
