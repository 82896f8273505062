package com.ibm.team.repository.service.diagnostic.diagnostictests.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItemHandle;
import com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>DiagnosticTestResultItemHandle</b></em>'.
 * @generated
 */
public class DiagnosticTestResultItemHandleImpl extends SimpleItemHandleImpl implements DiagnosticTestResultItemHandle {

	/**
	 * @generated
	 */
	protected DiagnosticTestResultItemHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DiagnostictestsPackage.Literals.DIAGNOSTIC_TEST_RESULT_ITEM_HANDLE;
	}


} //DiagnosticTestResultItemHandleImpl
