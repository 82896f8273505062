package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.projectmove.internal.projectmove.URLMappingHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>URLMappingHandle</b></em>'.
 * @generated
 */
public class URLMappingHandleImpl extends SimpleItemHandleImpl implements URLMappingHandle {

	/**
	 * @generated
	 */
	protected URLMappingHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ProjectmovePackage.Literals.URL_MAPPING_HANDLE;
	}


} //URLMappingHandleImpl
