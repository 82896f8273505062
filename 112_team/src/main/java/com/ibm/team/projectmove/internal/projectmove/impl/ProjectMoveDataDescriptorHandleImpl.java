package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.internal.projectmove.ProjectMoveDataDescriptorHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ProjectMoveDataDescriptorHandle</b></em>'.
 * @generated
 */
public class ProjectMoveDataDescriptorHandleImpl extends SimpleItemHandleImpl implements ProjectMoveDataDescriptorHandle {

	/**
	 * @generated
	 */
	protected ProjectMoveDataDescriptorHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ProjectmovePackage.Literals.PROJECT_MOVE_DATA_DESCRIPTOR_HANDLE;
	}


} //ProjectMoveDataDescriptorHandleImpl
