package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.ServerVersionRecordHandle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ServerVersionRecordHandle</b></em>'.
 * @generated
 */
public class ServerVersionRecordHandleImpl extends SimpleItemHandleImpl implements ServerVersionRecordHandle {

	/**
	 * @generated
	 */
	protected ServerVersionRecordHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.SERVER_VERSION_RECORD_HANDLE;
	}


} //ServerVersionRecordHandleImpl
