package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaIdHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>PLEEnabledProjectAreaIdHandle</b></em>'.
 * @generated
 */
public class PLEEnabledProjectAreaIdHandleImpl extends SimpleItemHandleImpl implements PLEEnabledProjectAreaIdHandle {

	/**
	 * @generated
	 */
	protected PLEEnabledProjectAreaIdHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.PLE_ENABLED_PROJECT_AREA_ID_HANDLE;
	}


} //PLEEnabledProjectAreaIdHandleImpl
