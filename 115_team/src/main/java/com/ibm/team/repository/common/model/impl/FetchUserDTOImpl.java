package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.FetchUserDTO;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>FetchUserDTO</b></em>'.
 * @generated
 */
public class FetchUserDTOImpl extends HelperImpl implements FetchUserDTO {

	/**
	 * @generated
	 */
	protected FetchUserDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.FETCH_USER_DTO;
	}


} //FetchUserDTOImpl
