package com.ibm.team.links.internal.links.impl;

import com.ibm.team.links.internal.links.AuditableLinkHandle;
import com.ibm.team.links.internal.links.LinksPackage;
import com.ibm.team.repository.common.model.impl.AuditableHandleImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>AuditableLinkHandle</b></em>'.
 * @generated
 */
public class AuditableLinkHandleImpl extends AuditableHandleImpl implements AuditableLinkHandle {

	/**
	 * @generated
	 */
	protected AuditableLinkHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return LinksPackage.Literals.AUDITABLE_LINK_HANDLE;
	}


} //AuditableLinkHandleImpl
