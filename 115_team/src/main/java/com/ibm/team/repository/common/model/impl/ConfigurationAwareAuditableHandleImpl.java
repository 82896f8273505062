package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ConfigurationAwareAuditableHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ConfigurationAwareAuditableHandle</b></em>'.
 * @generated
 */
public abstract class ConfigurationAwareAuditableHandleImpl extends AuditableHandleImpl implements ConfigurationAwareAuditableHandle {

	/**
	 * @generated
	 */
	protected ConfigurationAwareAuditableHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CONFIGURATION_AWARE_AUDITABLE_HANDLE;
	}


} //ConfigurationAwareAuditableHandleImpl
