package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>UsedLicenseInfoDTO</b></em>'.
 * @generated
 */
public class UsedLicenseInfoDTOImpl extends HelperImpl implements UsedLicenseInfoDTO {

	/**
	 * @generated
	 */
	protected UsedLicenseInfoDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.USED_LICENSE_INFO_DTO;
	}


} //UsedLicenseInfoDTOImpl
