package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.LicenseTypeDTO;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>LicenseTypeDTO</b></em>'.
 * @generated
 */
public class LicenseTypeDTOImpl extends HelperImpl implements LicenseTypeDTO {

	/**
	 * @generated
	 */
	protected LicenseTypeDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.LICENSE_TYPE_DTO;
	}


} //LicenseTypeDTOImpl
