package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReportHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ComponentAnalysisReportHandle</b></em>'.
 * @generated
 */
public class ComponentAnalysisReportHandleImpl extends SimpleItemHandleImpl implements ComponentAnalysisReportHandle {

	/**
	 * @generated
	 */
	protected ComponentAnalysisReportHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ProjectmovePackage.Literals.COMPONENT_ANALYSIS_REPORT_HANDLE;
	}


} //ComponentAnalysisReportHandleImpl
