package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ExternalRegistryConfigurationDTO;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ExternalRegistryConfigurationDTO</b></em>'.
 * @generated
 */
public class ExternalRegistryConfigurationDTOImpl extends HelperImpl implements ExternalRegistryConfigurationDTO {

	/**
	 * @generated
	 */
	protected ExternalRegistryConfigurationDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.EXTERNAL_REGISTRY_CONFIGURATION_DTO;
	}


} //ExternalRegistryConfigurationDTOImpl
