package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.projectmove.internal.projectmove.ReportItemHandle;
import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ReportItemHandle</b></em>'.
 * @generated
 */
public class ReportItemHandleImpl extends SimpleItemHandleImpl implements ReportItemHandle {

	/**
	 * @generated
	 */
	protected ReportItemHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ProjectmovePackage.Literals.REPORT_ITEM_HANDLE;
	}


} //ReportItemHandleImpl
