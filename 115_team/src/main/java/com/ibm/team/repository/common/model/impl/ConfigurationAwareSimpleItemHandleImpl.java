package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ConfigurationAwareSimpleItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ConfigurationAwareSimpleItemHandle</b></em>'.
 * @generated
 */
public abstract class ConfigurationAwareSimpleItemHandleImpl extends SimpleItemHandleImpl implements ConfigurationAwareSimpleItemHandle {

	/**
	 * @generated
	 */
	protected ConfigurationAwareSimpleItemHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.CONFIGURATION_AWARE_SIMPLE_ITEM_HANDLE;
	}


} //ConfigurationAwareSimpleItemHandleImpl
