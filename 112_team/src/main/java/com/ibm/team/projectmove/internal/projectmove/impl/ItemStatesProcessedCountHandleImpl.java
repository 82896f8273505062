package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCountHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ItemStatesProcessedCountHandle</b></em>'.
 * @generated
 */
public class ItemStatesProcessedCountHandleImpl extends SimpleItemHandleImpl implements ItemStatesProcessedCountHandle {

	/**
	 * @generated
	 */
	protected ItemStatesProcessedCountHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ProjectmovePackage.Literals.ITEM_STATES_PROCESSED_COUNT_HANDLE;
	}


} //ItemStatesProcessedCountHandleImpl
