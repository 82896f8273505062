package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChangeHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>DeliveredChangeHandle</b></em>'.
 * @generated
 */
public class DeliveredChangeHandleImpl extends SimpleItemHandleImpl implements DeliveredChangeHandle {

	/**
	 * @generated
	 */
	protected DeliveredChangeHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.DELIVERED_CHANGE_HANDLE;
	}


} //DeliveredChangeHandleImpl
