package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>DeliverSessionHandle</b></em>'.
 * @generated
 */
public class DeliverSessionHandleImpl extends SimpleItemHandleImpl implements DeliverSessionHandle {

	/**
	 * @generated
	 */
	protected DeliverSessionHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.DELIVER_SESSION_HANDLE;
	}


} //DeliverSessionHandleImpl
