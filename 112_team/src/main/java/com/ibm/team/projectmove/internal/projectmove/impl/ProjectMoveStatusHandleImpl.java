package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatusHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ProjectMoveStatusHandle</b></em>'.
 * @generated
 */
public class ProjectMoveStatusHandleImpl extends SimpleItemHandleImpl implements ProjectMoveStatusHandle {

	/**
	 * @generated
	 */
	protected ProjectMoveStatusHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ProjectmovePackage.Literals.PROJECT_MOVE_STATUS_HANDLE;
	}


} //ProjectMoveStatusHandleImpl
