package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItemHandle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>SimpleItemHandle</b></em>'.
 * @generated
 */
public abstract class SimpleItemHandleImpl extends ManagedItemHandleImpl implements SimpleItemHandle {

	/**
	 * @generated
	 */
	protected SimpleItemHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.SIMPLE_ITEM_HANDLE;
	}


} //SimpleItemHandleImpl
