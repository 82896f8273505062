package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.internal.projectmove.ItemStatesCopiedHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ItemStatesCopiedHandle</b></em>'.
 * @generated
 */
public class ItemStatesCopiedHandleImpl extends SimpleItemHandleImpl implements ItemStatesCopiedHandle {

	/**
	 * @generated
	 */
	protected ItemStatesCopiedHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ProjectmovePackage.Literals.ITEM_STATES_COPIED_HANDLE;
	}


} //ItemStatesCopiedHandleImpl
