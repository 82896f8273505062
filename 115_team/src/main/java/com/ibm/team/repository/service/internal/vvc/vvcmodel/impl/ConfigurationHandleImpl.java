package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ConfigurationHandle</b></em>'.
 * @generated
 */
public class ConfigurationHandleImpl extends SimpleItemHandleImpl implements ConfigurationHandle {

	/**
	 * @generated
	 */
	protected ConfigurationHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.CONFIGURATION_HANDLE;
	}


} //ConfigurationHandleImpl
