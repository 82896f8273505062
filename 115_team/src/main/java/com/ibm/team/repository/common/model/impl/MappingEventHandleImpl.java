package com.ibm.team.repository.common.model.impl;

import com.ibm.team.repository.common.model.MappingEventHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>MappingEventHandle</b></em>'.
 * @generated
 */
public class MappingEventHandleImpl extends SimpleItemHandleImpl implements MappingEventHandle {

	/**
	 * @generated
	 */
	protected MappingEventHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return RepositoryPackage.Literals.MAPPING_EVENT_HANDLE;
	}


} //MappingEventHandleImpl
