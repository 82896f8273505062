package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ComponentHandle</b></em>'.
 * @generated
 */
public class ComponentHandleImpl extends AuditableHandleImpl implements ComponentHandle {

	/**
	 * @generated
	 */
	protected ComponentHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.COMPONENT_HANDLE;
	}


} //ComponentHandleImpl
