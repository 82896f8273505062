package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfoHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>DeliverSessionVersionInfoHandle</b></em>'.
 * @generated
 */
public class DeliverSessionVersionInfoHandleImpl extends SimpleItemHandleImpl implements DeliverSessionVersionInfoHandle {

	/**
	 * @generated
	 */
	protected DeliverSessionVersionInfoHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.DELIVER_SESSION_VERSION_INFO_HANDLE;
	}


} //DeliverSessionVersionInfoHandleImpl
