package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.JPIMappingHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>JPIMappingHandle</b></em>'.
 * @generated
 */
public class JPIMappingHandleImpl extends SimpleItemHandleImpl implements JPIMappingHandle {

	/**
	 * @generated
	 */
	protected JPIMappingHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.JPI_MAPPING_HANDLE;
	}


} //JPIMappingHandleImpl
