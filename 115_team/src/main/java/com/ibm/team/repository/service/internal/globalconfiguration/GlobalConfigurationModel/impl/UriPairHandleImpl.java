package com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.GlobalConfigurationModelPackage;
import com.ibm.team.repository.service.internal.globalconfiguration.GlobalConfigurationModel.UriPairHandle;
import org.eclipse.emf.ecore.EClass;

/**
 * An implementation of the model object '<em><b>UriPairHandle</b></em>'.
 * @generated
 */
public class UriPairHandleImpl extends SimpleItemHandleImpl implements UriPairHandle {

	/**
	 * @generated
	 */
	protected UriPairHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return GlobalConfigurationModelPackage.Literals.URI_PAIR_HANDLE;
	}

} //UriPairHandleImpl
