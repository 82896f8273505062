package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ChangeEventHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ChangeEventHandle</b></em>'.
 * @generated
 */
public class ChangeEventHandleImpl extends SimpleItemHandleImpl implements ChangeEventHandle {

	/**
	 * @generated
	 */
	protected ChangeEventHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CHANGE_EVENT_HANDLE;
	}


} //ChangeEventHandleImpl
