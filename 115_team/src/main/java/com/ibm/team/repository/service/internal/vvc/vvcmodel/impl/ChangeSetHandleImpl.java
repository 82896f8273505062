package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ChangeSetHandle</b></em>'.
 * @generated
 */
public class ChangeSetHandleImpl extends SimpleItemHandleImpl implements ChangeSetHandle {

	/**
	 * @generated
	 */
	protected ChangeSetHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.CHANGE_SET_HANDLE;
	}


} //ChangeSetHandleImpl
