package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationModelPackage;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationHandle;
import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>GlobalConfigurationHandle</b></em>'.
 * @generated
 */
public class GlobalConfigurationHandleImpl extends SimpleItemHandleImpl implements GlobalConfigurationHandle {

	/**
	 * @generated
	 */
	protected GlobalConfigurationHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return GlobalConfigurationModelPackage.Literals.GLOBAL_CONFIGURATION_HANDLE;
	}

} //GlobalConfigurationHandleImpl
