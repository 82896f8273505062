package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.OAuthConsumerRegistrationHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>OAuthConsumerRegistrationHandle</b></em>'.
 * @generated
 */
public class OAuthConsumerRegistrationHandleImpl extends SimpleItemHandleImpl implements OAuthConsumerRegistrationHandle {

	/**
	 * @generated
	 */
	protected OAuthConsumerRegistrationHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.O_AUTH_CONSUMER_REGISTRATION_HANDLE;
	}


} //OAuthConsumerRegistrationHandleImpl
