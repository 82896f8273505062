package com.ibm.team.repository.migration.internal.applicationmigration.impl;

import com.ibm.team.repository.common.model.impl.SimpleItemHandleImpl;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationMigrationStatusHandle;
import com.ibm.team.repository.migration.internal.applicationmigration.ApplicationmigrationPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>ApplicationMigrationStatusHandle</b></em>'.
 * @generated
 */
public class ApplicationMigrationStatusHandleImpl extends SimpleItemHandleImpl implements ApplicationMigrationStatusHandle {

	/**
	 * @generated
	 */
	protected ApplicationMigrationStatusHandleImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ApplicationmigrationPackage.Literals.APPLICATION_MIGRATION_STATUS_HANDLE;
	}


} //ApplicationMigrationStatusHandleImpl
