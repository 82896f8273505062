package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.ExternalUsersDTO;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ExternalUsersDTO</b></em>'.
 * @generated
 */
public class ExternalUsersDTOImpl extends HelperImpl implements ExternalUsersDTO {

	/**
	 * @generated
	 */
	protected ExternalUsersDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.EXTERNAL_USERS_DTO;
	}


} //ExternalUsersDTOImpl
