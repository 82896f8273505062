package com.ibm.team.repository.migration.internal.applicationmigration;

import com.ibm.team.repository.common.model.SimpleItemHandle;

/**
 * A representation of the model object '<em><b>ApplicationMigrationStatusHandle</b></em>'.
 * @generated
 */
public interface ApplicationMigrationStatusHandle extends SimpleItemHandle, IApplicationMigrationStatusHandle {
} // ApplicationMigrationStatusHandle
