package com.ibm.team.repository.service.internal.vvc.vvcmodel.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchiveHandle;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ImplicitArchiveHandle</b></em>'.
 * @generated
 */
public class ImplicitArchiveHandleImpl extends SimpleItemHandleImpl implements ImplicitArchiveHandle {

	/**
	 * @generated
	 */
	protected ImplicitArchiveHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return VvcmodelPackage.Literals.IMPLICIT_ARCHIVE_HANDLE;
	}


} //ImplicitArchiveHandleImpl
